/*
 * Checks that the actuator health endpoint answers 200 without a token and reports UP overall,
 * with an integrationContext indicator that is UP and whose unit is integration.
 */
package cn.bririro.datagov.integration.health;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;

import org.junit.jupiter.api.Test;

class IntegrationHealthTest extends IntegrationTestSupport {

    @Test
    void healthIsUpWithTheIntegrationContextIndicator() {
        var health = call("GET", "/actuator/health", null, null);

        assertThat(health.status()).isEqualTo(200);
        assertThat(health.body().path("status").asText()).isEqualTo("UP");
        var indicator = health.body().path("components").path("integrationContext");
        assertThat(indicator.path("status").asText()).isEqualTo("UP");
        assertThat(indicator.path("details").path("unit").asText()).isEqualTo("integration");
    }
}
