/*
 * HTTP tests of the regulatory-reporting routes, run as seeded users. Configurations are upserted
 * by id with optimistic versions: -1 creates, and later writes must carry the current version.
 * Standards import an XML template, start as drafts with computed differences, and need a reason
 * to be published over those differences. Each step is checked against the audit trail. A final
 * test checks authentication, per-action permissions and organisation isolation.
 */
package cn.bririro.datagov.integration.regulatoryreporting;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import tools.jackson.databind.JsonNode;

class ReportingRoutesTest extends IntegrationTestSupport {
    private static final String BASE = "/api/integration/v1/regulatory-reporting";
    /**
     * Placeholders are version, code and enabled.
     */
    private static final String DEPARTMENT = """
            {"version":%d,"kind":"DEPARTMENT","code":"%s","name":"人民银行","enabled":%b,
             "department":{"shortName":"人行","level":"国家","supervisor":"国务院"}}""";
    /**
     * Placeholders are version, code, name, parent department id and a raw JSON credential
     * reference, so callers pass either a quoted string or null.
     */
    private static final String SYSTEM = """
            {"version":%d,"kind":"SYSTEM","code":"%s","name":"%s","parentId":"%s","enabled":true,
             "system":{"endpoint":"https://report.example.test/api","environment":"TEST","transport":"HTTP_POST",
                       "authentication":"SECRET_REF","timeoutSeconds":30,"maxRetries":1,"attachments":false,
                       "batchSupport":true,"receiptQuery":false},"credentialReference":%s}""";

    private static String code(String prefix) {
        // Eight UUID characters after the prefix, e.g. "D" plus 8, keep codes unique across runs.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    private static JsonNode data(Response response) {
        // Checks status 200 with the body as the failure text, then unwraps the data envelope.
        assertThat(response.status()).as(response.body().toString()).isEqualTo(200);
        return response.body().path("data");
    }

    @Test
    void configurationsAreCreatedListedReadUpdatedAndAudited() {
        String admin = login("admin", "admin123");
        String dept = UUID.randomUUID().toString(), system = UUID.randomUUID().toString();
        String deptCode = code("D"), systemCode = code("S");
        // Version -1 creates the department that the system below names as its parent.
        data(call("PUT", BASE + "/configs/" + dept, admin, DEPARTMENT.formatted(-1, deptCode, true)));

        var created = data(call("PUT", BASE + "/configs/" + system, admin,
                SYSTEM.formatted(-1, systemCode, "报送系统", dept, "\"env://AIXUN_DATAGOV_SECRET_REPORT\"")));
        assertThat(created.path("credentialConfigured").asBoolean()).isTrue();
        assertThat(created.path("parentName").asString()).isEqualTo("人民银行");
        // The response only reports that a credential is bound and never echoes the reference
        // name.
        assertThat(created.toString()).doesNotContain("AIXUN_DATAGOV_SECRET_REPORT");

        // Version 0 is current after the create; a null reference keeps the existing binding, as
        // the later read shows.
        String update = SYSTEM.formatted(0, systemCode, "报送系统二", dept, "null");
        // A successful update raises the version from 0 to 1.
        assertThat(data(call("PUT", BASE + "/configs/" + system, admin, update)).path("version").asLong()).isEqualTo(1);
        // Replaying the identical body with the old version answers the stored result instead of a
        // conflict.
        assertThat(data(call("PUT", BASE + "/configs/" + system, admin, update)).path("version").asLong()).isEqualTo(1);
        // A different body with the stale version 0 is a 409 conflict.
        assertThat(call("PUT", BASE + "/configs/" + system, admin,
                SYSTEM.formatted(0, systemCode, "旧版本", dept, "null")).status()).isEqualTo(409);

        var list = data(call("GET", BASE + "/configs?kind=SYSTEM&parentId=" + dept, admin, null));
        assertThat(list.path("total").asLong()).isEqualTo(1);
        assertThat(list.path("rows").get(0).path("name").asString()).isEqualTo("报送系统二");
        var read = data(call("GET", BASE + "/configs/" + system, admin, null));
        assertThat(read.path("version").asLong()).isEqualTo(1);
        assertThat(read.path("credentialConfigured").asBoolean()).isTrue();
        // Exactly three audit entries, so the replayed update recorded nothing.
        assertThat(data(call("GET", BASE + "/configs/" + system + "/audit", admin, null)).path("rows")
                .findValuesAsString("action")).containsExactlyInAnyOrder("CREATE", "CREDENTIAL_BINDING_CHANGED", "UPDATE");
        // Counts all systems visible to the admin, not just this test's, hence only positivity is
        // checked.
        assertThat(data(call("GET", BASE + "/overview", admin, null)).path("systems").asLong()).isPositive();

        // A department with an enabled system under it can not be disabled.
        assertThat(call("PUT", BASE + "/configs/" + dept, admin, DEPARTMENT.formatted(0, deptCode, false)).status())
                .isEqualTo(409);
    }

    @Test
    void standardsImportTemplatesAndMoveFromDraftToPublishedToDisabled() {
        String admin = login("admin", "admin123");
        // Namespaced template whose first Loan record has fields amount, loanId and branch in that
        // order.
        String template = """
                {"xml":"<r:report xmlns:r=\\"urn:loans\\"><r:rows><r:Loan><r:amount>1</r:amount><r:loanId>L1</r:loanId><r:branch>B</r:branch></r:Loan></r:rows></r:report>","recordElement":"Loan"}""";
        var imported = data(call("POST", BASE + "/templates", admin, template));
        // Field names come back without prefixes and in document order.
        assertThat(imported.path("fields").valueStream().map(JsonNode::asString)).containsExactly("amount", "loanId", "branch");
        String templateId = imported.path("id").asString();
        // Importing the same XML again answers the existing template id.
        assertThat(data(call("POST", BASE + "/templates", admin, template)).path("id").asString()).isEqualTo(templateId);

        String id = UUID.randomUUID().toString(), standardCode = code("STD_");
        // The standard lists loanId before amount and omits branch, so both an order difference
        // and an extra template field are expected.
        var draft = data(call("PUT", BASE + "/standards/" + id, admin, """
                {"version":-1,"definition":{"code":"%s","name":"贷款报送","versionLabel":"v1","publisher":"人行",
                 "resources":[{"code":"LOAN","name":"贷款","templateId":"%s","fields":[
                   {"name":"loanId","label":"贷款编号","type":"STRING","required":true,"maxLength":32},
                   {"name":"amount","label":"金额","type":"DECIMAL","required":true,"precision":18,"scale":2}]}]}}"""
                .formatted(standardCode, templateId)));
        assertThat(draft.path("status").asString()).isEqualTo("DRAFT");
        // Differences are reported per resource; the single LOAN resource is first.
        var result = draft.path("differences").get(0).path("result");
        assertThat(result.path("extraInTemplate").valueStream().map(JsonNode::asString)).containsExactly("branch");
        assertThat(result.path("orderMismatch").asBoolean()).isTrue();

        String publish = BASE + "/standards/" + id + "/publish";
        // Publishing over differences with an empty reason is refused.
        assertThat(call("POST", publish, admin, "{\"version\":0,\"reason\":\"\"}").status()).isEqualTo(409);
        // The reason is stored as the difference confirmation and the audit action records a
        // confirmed difference.
        var published = data(call("POST", publish, admin, "{\"version\":0,\"reason\":\"模板多出分行字段，已核对\"}"));
        assertThat(published.path("status").asString()).isEqualTo("PUBLISHED");
        assertThat(published.path("differenceConfirmation").asString()).isEqualTo("模板多出分行字段，已核对");
        assertThat(data(call("GET", BASE + "/standards?keyword=" + standardCode, admin, null)).path("total").asLong())
                .isEqualTo(1);

        // Publishing moved the version to 1, so disabling sends 1 and ends at 2.
        var disabled = data(call("POST", BASE + "/standards/" + id + "/disable", admin, "{\"version\":1,\"reason\":\"停用旧版\"}"));
        assertThat(disabled.path("status").asString()).isEqualTo("DISABLED");
        assertThat(disabled.path("version").asLong()).isEqualTo(2);
        assertThat(data(call("GET", BASE + "/standards/" + id + "/audit", admin, null)).path("rows").findValuesAsString("action"))
                .containsExactlyInAnyOrder("STANDARD_CREATE", "STANDARD_PUBLISH_CONFIRMED_DIFF", "STANDARD_DISABLE");
        // Unclosed elements make the import a 400.
        assertThat(call("POST", BASE + "/templates", admin, "{\"xml\":\"<r><Loan>\",\"recordElement\":\"Loan\"}").status())
                .isEqualTo(400);
    }

    @Test
    void eachActionNeedsItsPermissionAndObjectsStayInTheirOrganisation() {
        String viewer = login("viewer", "viewer123"), guest = login("guest", "guest123");
        // No token gives 401, before any permission check.
        assertThat(call("GET", BASE + "/overview", null, null).status()).isEqualTo(401);
        // A viewer is refused both listing routes, and a guest is refused both write routes.
        assertThat(call("GET", BASE + "/configs?kind=TOPIC", viewer, null).status()).isEqualTo(403);
        assertThat(call("GET", BASE + "/standards", viewer, null).status()).isEqualTo(403);
        assertThat(call("PUT", BASE + "/configs/" + UUID.randomUUID(), guest, "{}").status()).isEqualTo(403);
        assertThat(call("POST", BASE + "/templates", guest, "{}").status()).isEqualTo(403);

        String admin = login("admin", "admin123"), operator = login("operator", "operator123");
        String dept = UUID.randomUUID().toString();
        data(call("PUT", BASE + "/configs/" + dept, admin, DEPARTMENT.formatted(-1, code("D"), true)));
        // The admin's department and its audit are 403 for the operator, per the test's name
        // because objects stay in their organisation.
        assertThat(call("GET", BASE + "/configs/" + dept, operator, null).status()).isEqualTo(403);
        assertThat(call("GET", BASE + "/configs/" + dept + "/audit", operator, null).status()).isEqualTo(403);
    }
}
