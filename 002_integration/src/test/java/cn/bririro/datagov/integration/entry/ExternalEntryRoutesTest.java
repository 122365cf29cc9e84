/*
 * Checks the external-entry routes over HTTP. Viewers list five entries in a fixed order with
 * OpenMetadata launchable, and a missing login gets 401 while a missing permission gets 403. Only
 * OpenMetadata launches, and it answers with the URL from configuration.
 */
package cn.bririro.datagov.integration.entry;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

class ExternalEntryRoutesTest extends IntegrationTestSupport {
    private static final String ENTRIES = "/api/integration/v1/external-entries";

    @Value("${datagov.external-entry.openmetadata-url}")
    String openMetadataUrl;

    @Test
    void viewerListsTheEntriesWithOpenMetadataLaunchable() {
        var list = call("GET", ENTRIES, login("viewer", "viewer123"), null);

        assertThat(list.status()).isEqualTo(200);
        assertThat(list.body().path("data").findValuesAsString("componentKey"))
                .containsExactly("seatunnel", "dolphinscheduler", "openmetadata", "hive", "doris");
        // Index 2 is openmetadata in the order asserted above.
        var openMetadata = list.body().path("data").get(2);
        assertThat(openMetadata.path("availabilityStatus").asText()).isEqualTo("AVAILABLE");
        assertThat(openMetadata.path("launchable").asBoolean()).isTrue();
    }

    @Test
    void listIsRefusedWithoutTokenAndWithoutPermission() {
        assertThat(call("GET", ENTRIES, null, null).status()).isEqualTo(401);
        // A signed-in user without the listing permission gets 403, which is distinct from the 401
        // for no token.
        assertThat(call("GET", ENTRIES, login("guest", "guest123"), null).status()).isEqualTo(403);
        // Viewing does not grant launching.
        assertThat(call("POST", ENTRIES + "/openmetadata/launch", login("viewer", "viewer123"), null).status())
                .isEqualTo(403);
    }

    @Test
    void launchAnswersTheConfiguredOpenMetadataUrlAndRefusesOtherComponents() {
        String admin = login("admin", "admin123");

        // The mixed-case key still launches, so the component key is matched regardless of case.
        var launch = call("POST", ENTRIES + "/OpenMetadata/launch", admin, null);
        assertThat(launch.body().path("code").asInt()).isEqualTo(200);
        assertThat(launch.body().path("data").path("url").asText()).isEqualTo(openMetadataUrl);

        var refused = call("POST", ENTRIES + "/seatunnel/launch", admin, null);
        // A refusal comes back as HTTP 200 with business code 110001 in the body, not as an HTTP
        // error.
        assertThat(refused.status()).isEqualTo(200);
        assertThat(refused.body().path("code").asInt()).isEqualTo(110001);
    }
}
