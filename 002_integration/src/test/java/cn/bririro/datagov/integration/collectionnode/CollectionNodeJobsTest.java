/*
 * Exercises the collection-node HTTP API end to end through the support class's login and call
 * helpers. A JdbcTemplate seeds or inspects rows, and the configured secret root is used to check
 * stored passwords. Helpers build registration bodies, random idempotency keys and unique names.
 * They can register a node at an entry nothing answers, or find or create a node at the local
 * SeaTunnel port that is kept across runs. Most writes carry the node's current version, read from
 * the detail or from an earlier answer, and a stale version is refused with 409.
 */
package cn.bririro.datagov.integration.collectionnode;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.common.mybatis.utils.IdGeneratorUtil;
import cn.bririro.datagov.integration.IntegrationTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;

/**
 * Collection nodes: the registry (N1), authorizations and role candidates (N2), the live observation of a node's
 * overview through the SeaTunnel node stand-in and its history (N3), the recorded external-component observation
 * (N4) and the node-task context against the dataops task stand-in (N5), with the rules they rest on.
 */
public class CollectionNodeJobsTest extends IntegrationTestSupport {
    /**
     * Base path of the node registry routes.
     */
    static final String NODES = "/api/integration/v1/collection-nodes";
    /**
     * Base path of the recorded-observation routes.
     */
    static final String OBSERVATIONS = "/api/integration/v1/external-component-observations";
    /** Credential input is accepted over HTTPS, which a proxy in front of the service announces so. */
    public static final String[] HTTPS = {"X-Forwarded-Proto", "https"};

    @Autowired
    JdbcTemplate jdbc;

    /**
     * Directory where a registered password is kept as a file, located through the node's secret
     * reference.
     */
    @Value("${datagov.m2.secret-root}")
    Path secretRoot;

    /**
     * A fresh Idempotency-Key value; tests reuse one only to check a replay or a conflict.
     */
    public static String key() {
        return "test-" + UUID.randomUUID();
    }

    /**
     * node- plus eight hex characters of a random UUID, so names do not collide with nodes left by
     * earlier runs.
     */
    static String unique() {
        return "node-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Registration JSON with a fixed cluster, a declared MASTER role, a principal and the label
     * env=test; only name, entry and password vary.
     */
    public static String body(String name, String entry, String password) {
        return """
                {"name":"%s","clusterCode":"local","entryUrl":"%s","declaredRole":"MASTER",
                 "servicePrincipal":"seatunnel","password":"%s","labels":{"env":"test"}}"""
                .formatted(name, entry, password);
    }

    JsonNode register(String token, String body) {
        // Sends the HTTPS forwarding header because a registration carrying a password without it
        // is refused with 400, as a later test checks.
        var created = call("POST", NODES, token, body, "Idempotency-Key", key(), HTTPS[0], HTTPS[1]);
        // Fails the calling test with the response body instead of returning an empty node.
        if (created.status() != 200) throw new IllegalStateException(created.body().toString());
        return created.body().path("data");
    }

    /** A node of this run with an entry nothing answers at. */
    long fresh(String token) {
        String name = unique();
        // A .invalid host never resolves, so observing this node cannot reach anything.
        return register(token, body(name, "http://" + name + ".invalid", "secret-value")).path("id").asLong();
    }

    /** The node at the SeaTunnel node stand-in on this port ({@code host} 127.0.0.1 or localhost), kept across runs. */
    long standInNode(String token, String host, String password) {
        String name = "local-seatunnel-" + host + "-" + port;
        var found = call("GET", NODES + "?keyword=" + name, token, null).body().path("data").path("items");
        // Registers on the first run and reuses the first keyword match afterwards, so the
        // password matters only when the node is created.
        return found.isEmpty() ? register(token, body(name, "http://" + host + ":" + port, password)).path("id").asLong()
                : found.get(0).path("id").asLong();
    }

    JsonNode detail(String token, long id) {
        return call("GET", NODES + "/" + id, token, null).body().path("data");
    }

    Response refresh(String token, long id) {
        // Reads the current version first, since the observation request is refused for a stale
        // one.
        long version = detail(token, id).path("node").path("version").asLong();
        return call("POST", NODES + "/" + id + "/observations", token, "{\"version\":" + version + "}",
                "Idempotency-Key", key());
    }

    /** A fresh SUPPORTED batch-source capability, as a capability probe records it (no code here writes one). */
    public static void supportedSource(JdbcTemplate jdbc, long nodeId) {
        // Inserts the row with a fresh id, not stale and observed now, because a grant is refused
        // with 422 until the node has such a capability.
        jdbc.update("INSERT INTO dg_collection_node_capability(capability_id, node_id, capability_key, connector_type,"
                + " direction, run_mode, capability_status, stale, observed_at) VALUES (?, ?, 'BATCH_SOURCE', 'JDBC',"
                + " 'SOURCE', 'BATCH', 'SUPPORTED', '0', NOW(6))", IdGeneratorUtil.nextLongId(), nodeId);
    }

    Response authorize(String token, long nodeId, long version, long roleId, String idempotencyKey) {
        // Grants USE_FOR_JOB on the batch source in organisation scope 100; the key is sent in
        // lower case and comes back as BATCH_SOURCE.
        return call("PUT", NODES + "/" + nodeId + "/authorizations", token, """
                {"version":%d,"roleId":%d,"orgScopeId":100,"capabilityKey":"batch_source","actions":["USE_FOR_JOB"],
                 "status":"ENABLED"}""".formatted(version, roleId), "Idempotency-Key", idempotencyKey);
    }

    // N1 and the registry's rules

    @Test
    void registersListsReadsUpdatesAndDisablesNodesAndRefusesDeletingOneWithHistory() throws Exception {
        String admin = login("admin", "admin123");
        String name = unique();
        String key = key();
        // Upper-case scheme and host with a trailing slash, which registration normalises away.
        String body = body(name, "HTTP://" + name.toUpperCase() + ".invalid/", "secret-value");
        var created = call("POST", NODES, admin, body, "Idempotency-Key", key, HTTPS[0], HTTPS[1]).body().path("data");
        long id = created.path("id").asLong();
        // Lower-case scheme and host, no trailing slash; the UUID part of the name is already
        // lower case, so this equals the generated name.
        assertThat(created.path("entryUrl").asText()).isEqualTo("http://" + name + ".invalid");
        assertThat(created.path("platformStatus").asText()).isEqualTo("ENABLED");
        // A node never observed starts stale.
        assertThat(created.path("observationStale").asBoolean()).isTrue();
        String ref = jdbc.queryForObject("SELECT secret_ref FROM dg_collection_node WHERE node_id=?", String.class, id);
        // The text between the reference's eighth character and its first '?' is a path under the
        // secret root whose file holds the password.
        assertThat(Files.readString(secretRoot.resolve(ref.substring(8, ref.indexOf('?'))))).isEqualTo("secret-value");
        // The same body under the same key returns the first answer, recognised by its requestId,
        // instead of a second node.
        var again = call("POST", NODES, admin, body, "Idempotency-Key", key, HTTPS[0], HTTPS[1]).body().path("data");
        assertThat(again.path("requestId").asText()).isEqualTo(created.path("requestId").asText());

        var page = call("GET", NODES + "?keyword=" + name, admin, null).body().path("data");
        assertThat(page.path("total").asLong()).isEqualTo(1);
        assertThat(detail(admin, id).path("node").path("labels").path("env").asText()).isEqualTo("test");
        assertThat(call("GET", NODES + "/" + id + "/capabilities", admin, null).status()).isEqualTo(200);

        // The edit changes the cluster code, blanks the password and prepends the version 0 the
        // node was created with.
        var updated = call("PUT", NODES + "/" + id, admin, body.replace("\"local\"", "\"edited\"")
                .replace("secret-value", "").replaceFirst("\\{", "{\"version\":0,"), "Idempotency-Key", key())
                .body().path("data");
        assertThat(updated.path("clusterCode").asText()).isEqualTo("edited");
        // The accepted edit raised the version from 0 to 1.
        assertThat(updated.path("version").asLong()).isEqualTo(1);
        // A blank password leaves the secret reference unchanged.
        assertThat(jdbc.queryForObject("SELECT secret_ref FROM dg_collection_node WHERE node_id=?", String.class, id))
                .isEqualTo(ref);

        // Only a disabled node may go, and this one has a request history beyond its registration.
        assertThat(call("DELETE", NODES + "/" + id + "?version=1", admin, null, "Idempotency-Key", key()).status())
                .isEqualTo(409);
        // Disabling at version 1 moves the node to version 2.
        var disabled = call("PUT", NODES + "/" + id + "/platform-status", admin,
                "{\"version\":1,\"status\":\"DISABLED\"}", "Idempotency-Key", key()).body().path("data");
        assertThat(disabled.path("platformStatus").asText()).isEqualTo("DISABLED");
        var refused = call("DELETE", NODES + "/" + id + "?version=2", admin, null, "Idempotency-Key", key());
        assertThat(refused.status()).isEqualTo(409);
        assertThat(refused.body().path("msg").asText()).contains("请求历史");
        // The refused delete did not raise the version.
        assertThat(detail(admin, id).path("node").path("version").asLong()).isEqualTo(2);

        // A node that was only registered and then disabled goes.
        long unused = fresh(admin);
        // Disabling the registration's version 0 raises it to 1, which the delete then presents.
        assertThat(call("PUT", NODES + "/" + unused + "/platform-status", admin,
                "{\"version\":0,\"status\":\"DISABLED\"}", "Idempotency-Key", key()).status()).isEqualTo(200);
        assertThat(call("DELETE", NODES + "/" + unused + "?version=1", admin, null, "Idempotency-Key", key()).status())
                .isEqualTo(200);
        // The deleted node can no longer be read.
        assertThat(call("GET", NODES + "/" + unused, admin, null).status()).isNotEqualTo(200);
    }

    @Test
    void duplicateNameOrEntryReusedKeysStaleVersionsAndPlainHttpAreRefused() {
        String admin = login("admin", "admin123");
        String name = unique();
        String key = key();
        String body = body(name, "http://" + name + ".invalid", "secret-value");
        assertThat(call("POST", NODES, admin, body, "Idempotency-Key", key, HTTPS[0], HTTPS[1]).status()).isEqualTo(200);
        String other = unique();
        // The first duplicate reuses the name; the second writes the existing entry in upper case
        // with a trailing slash, which normalises to the same entry.
        for (String duplicate : List.of(body(name, "http://" + other + ".invalid", "x"),
                body(other, "http://" + name.toUpperCase() + ".invalid/", "x"))) {
            var refused = call("POST", NODES, admin, duplicate, "Idempotency-Key", key(), HTTPS[0], HTTPS[1]);
            assertThat(refused.status()).isEqualTo(409);
            assertThat(refused.body().path("msg").asText()).isEqualTo("节点名称或入口已存在");
        }
        // This body is valid on its own, but its key was already used for another body.
        assertThat(call("POST", NODES, admin, body(other, "http://" + other + ".invalid", "x"), "Idempotency-Key", key,
                HTTPS[0], HTTPS[1]).status()).isEqualTo(409);
        long id = call("GET", NODES + "?keyword=" + name, admin, null).body().path("data").path("items").get(0)
                .path("id").asLong();
        // Version 7 is not the node's version 0; the 409 carries the current version.
        var stale = call("PUT", NODES + "/" + id + "/platform-status", admin, "{\"version\":7,\"status\":\"DISABLED\"}",
                "Idempotency-Key", key());
        assertThat(stale.status()).isEqualTo(409);
        assertThat(stale.body().path("data").path("currentVersion").asLong()).isZero();
        // Without the HTTPS forwarding header a registration carrying a password is refused with
        // 400.
        assertThat(call("POST", NODES, admin, body(unique(), "http://" + unique() + ".invalid", "x"),
                "Idempotency-Key", key()).status()).isEqualTo(400);
    }

    @Test
    void eachActionNeedsItsOwnPermissionAndNodesStayInTheirOrganisation() {
        String admin = login("admin", "admin123");
        long id = fresh(admin);
        String viewer = login("nodeviewer", "nodeviewer123");
        // The node viewer may list nodes and read one.
        assertThat(call("GET", NODES, viewer, null).status()).isEqualTo(200);
        assertThat(call("GET", NODES + "/" + id, viewer, null).status()).isEqualTo(200);
        // Every other route answers 403 for the viewer, including the reads of capabilities,
        // authorizations and role candidates; each call sends an empty body and a fresh key.
        for (String[] route : new String[][] {{"GET", "/" + id + "/capabilities"}, {"GET", "/" + id + "/authorizations"},
                {"GET", "/role-candidates"}, {"POST", ""}, {"PUT", "/" + id}, {"PUT", "/" + id + "/platform-status"},
                {"POST", "/" + id + "/observations"}, {"PUT", "/" + id + "/authorizations"}, {"DELETE", "/" + id}}) {
            assertThat(call(route[0], NODES + route[1], viewer, "{}", "Idempotency-Key", key()).status())
                    .as(route[0] + " " + route[1]).isEqualTo(403);
        }
        // A guest may not list nodes, and the operator may not read the admin's node.
        assertThat(call("GET", NODES, login("guest", "guest123"), null).status()).isEqualTo(403);
        assertThat(call("GET", NODES + "/" + id, login("operator", "operator123"), null).status()).isEqualTo(403);
    }

    // N2

    @Test
    void grantsUseForJobToActiveRolesOfTheOrganisationOnAFreshCapability() {
        String admin = login("admin", "admin123");
        // Exactly these two roles are offered as grantees.
        assertThat(call("GET", NODES + "/role-candidates", admin, null).body().path("data").findValuesAsString("roleKey"))
                .containsExactlyInAnyOrder("integration_admin", "entry_viewer");
        // The keyword narrows the candidates to a single role, id 1.
        assertThat(call("GET", NODES + "/role-candidates?keyword=admin", admin, null).body().path("data")
                .findValuesAsString("roleId")).containsExactly("1");
        long id = fresh(admin);
        // Without a fresh supported capability even role 1 cannot be granted.
        assertThat(authorize(admin, id, 0, 1, key()).status()).isEqualTo(422);
        supportedSource(jdbc, id);
        // With the capability present, roles 3 and 4 are still refused; none of the refusals
        // raised the version, since the grant below uses 0.
        assertThat(authorize(admin, id, 0, 3, key()).status()).isEqualTo(422);
        assertThat(authorize(admin, id, 0, 4, key()).status()).isEqualTo(422);
        String key = key();
        var granted = authorize(admin, id, 0, 1, key).body().path("data");
        assertThat(granted.path("roleName").asText()).isEqualTo("集成管理员");
        assertThat(granted.path("capabilityKey").asText()).isEqualTo("BATCH_SOURCE");
        // Replaying the key returns the same authorization rather than a second one.
        assertThat(authorize(admin, id, 0, 1, key).body().path("data").path("id").asLong())
                .isEqualTo(granted.path("id").asLong());
        assertThat(call("GET", NODES + "/" + id + "/authorizations", admin, null).body().path("data").get(0)
                .path("actions").get(0).asText()).isEqualTo("USE_FOR_JOB");
    }

    // N3 and the stale observation

    @Test
    void refreshesTheLiveObservationOfTheNodeAndReadsItsHistory() {
        String admin = login("admin", "admin123");
        // This node's password is the one the local SeaTunnel node verifies, so the observation
        // succeeds.
        long id = standInNode(admin, "127.0.0.1", "seatunnel-local");
        long version = detail(admin, id).path("node").path("version").asLong();
        String key = key();
        var observed = call("POST", NODES + "/" + id + "/observations", admin, "{\"version\":" + version + "}",
                "Idempotency-Key", key).body().path("data");
        // A verified observation marks the node ONLINE and no longer stale.
        assertThat(observed.path("node").path("observationStatus").asText()).isEqualTo("ONLINE");
        assertThat(observed.path("node").path("observationStale").asBoolean()).isFalse();
        var latest = observed.path("latestObservation");
        // totalSlot only has to be positive, while the project version must match exactly.
        assertThat(latest.path("projectVersion").asText()).isEqualTo("2.3.13");
        assertThat(latest.path("totalSlot").asInt()).isPositive();
        assertThat(latest.path("stale").asBoolean()).isFalse();
        // A repeated key answers the node as it is, without observing it again.
        assertThat(call("POST", NODES + "/" + id + "/observations", admin, "{\"version\":" + version + "}",
                "Idempotency-Key", key).body().path("data").path("latestObservation").path("id").asLong())
                .isEqualTo(latest.path("id").asLong());

        // The observation raised the node version, so history is requested for the new one over
        // 168 hours.
        long now = observed.path("node").path("version").asLong();
        var history = call("GET", NODES + "/" + id + "/observations?nodeVersion=" + now + "&hours=168", admin, null)
                .body().path("data");
        // The last point is the observation just made, verified and taken at the node's current
        // endpoint.
        var last = history.path("points").get(history.path("points").size() - 1);
        assertThat(last.path("observationId").asText()).isEqualTo(latest.path("id").asText());
        assertThat(last.path("verified").asBoolean()).isTrue();
        assertThat(last.path("currentEndpoint").asBoolean()).isTrue();
        // History for the version before the observation is refused as stale.
        assertThat(call("GET", NODES + "/" + id + "/observations?nodeVersion=" + version, admin, null).status())
                .isEqualTo(409);
        // A 5-hour window is refused with 400, while 168 was accepted above.
        assertThat(call("GET", NODES + "/" + id + "/observations?nodeVersion=" + now + "&hours=5", admin, null)
                .status()).isEqualTo(400);
    }

    @Test
    void anUnverifiedObservationStaysStaleAndAnEditMakesTheLastOneStale() {
        String admin = login("admin", "admin123");
        // A separate localhost node whose password the SeaTunnel node rejects.
        long wrong = standInNode(admin, "localhost", "not-the-password");
        var rejected = refresh(admin, wrong).body().path("data");
        assertThat(rejected.path("node").path("observationStatus").asText()).isEqualTo("UNKNOWN");
        assertThat(rejected.path("node").path("observationStale").asBoolean()).isTrue();
        assertThat(rejected.path("latestObservation").path("errorCode").asText()).isEqualTo("SEATUNNEL_AUTH_REJECTED");
        // A rejected observation is no success, so lastSuccessfulAt stays null.
        assertThat(rejected.path("node").path("lastSuccessfulAt").isNull()).isTrue();

        long id = standInNode(admin, "127.0.0.1", "seatunnel-local");
        var online = refresh(admin, id).body().path("data").path("node");
        assertThat(online.path("observationStale").asBoolean()).isFalse();
        // An edit with a blank password that keeps name and entry still resets the observation to
        // UNKNOWN and stale.
        var edited = call("PUT", NODES + "/" + id, admin, body(online.path("name").asText(), online.path("entryUrl")
                .asText(), "").replaceFirst("\\{", "{\"version\":" + online.path("version").asLong() + ","),
                "Idempotency-Key", key()).body().path("data");
        assertThat(edited.path("observationStatus").asText()).isEqualTo("UNKNOWN");
        assertThat(edited.path("observationStale").asBoolean()).isTrue();
    }

    // N4

    @Test
    void externalComponentObservationReadsTheRecordedObservationOfTheOrganisationsNodes() {
        String admin = login("admin", "admin123");
        long unobserved = fresh(admin);
        // The node just registered and never observed is expected at the head of the first page of
        // five.
        var nodes = call("GET", OBSERVATIONS + "/nodes?page=1&size=5", admin, null).body().path("data");
        assertThat(nodes.path("items").get(0).path("nodeId").asText()).isEqualTo(Long.toString(unobserved));

        long id = standInNode(admin, "127.0.0.1", "seatunnel-local");
        long version = refresh(admin, id).body().path("data").path("node").path("version").asLong();
        // Context is requested for the version the refresh returned.
        var context = call("POST", OBSERVATIONS + "/context", admin,
                "{\"nodeId\":\"" + id + "\",\"nodeVersion\":" + version + "}").body().path("data");
        assertThat(context.path("state").asText()).isEqualTo("RECORDED");
        assertThat(context.path("explainable").asBoolean()).isTrue();
        // Expects 64 lower-case hex characters.
        assertThat(context.path("fingerprint").asText()).matches("[0-9a-f]{64}");
        // The fact values begin with 2.3.13 twice, then MATCH, MASTER, ONLINE and true, in that
        // order.
        assertThat(context.path("facts").findValuesAsString("value")).startsWith("2.3.13", "2.3.13", "MATCH", "MASTER",
                "ONLINE", "true");

        // A node never observed answers NOT_RECORDED rather than an error.
        assertThat(call("POST", OBSERVATIONS + "/context", admin, "{\"nodeId\":\"" + unobserved + "\",\"nodeVersion\":0}")
                .body().path("data").path("state").asText()).isEqualTo("NOT_RECORDED");
        // A version one below the current one is refused with 409.
        assertThat(call("POST", OBSERVATIONS + "/context", admin,
                "{\"nodeId\":\"" + id + "\",\"nodeVersion\":" + (version - 1) + "}").status()).isEqualTo(409);
        // The viewer may see external entries but holds no purpose to read observations.
        assertThat(call("GET", OBSERVATIONS + "/nodes", login("viewer", "viewer123"), null).status()).isEqualTo(403);
    }

    // N5

    @Test
    void nodeTaskContextComparesTheTaskRequirementsWithTheNodeAndItsGrants() {
        String admin = login("admin", "admin123");
        long id = fresh(admin);
        supportedSource(jdbc, id);
        assertThat(authorize(admin, id, 0, 1, key()).status()).isEqualTo(200);
        // Node version 1 is one above the version 0 the grant was made at; task id and version are
        // filled in per call.
        String selection = "{\"nodeId\":\"" + id + "\",\"nodeVersion\":1,\"taskId\":\"%s\",\"taskVersion\":%d}";
        String path = "/api/integration/v1/collection-node-task-assist/context";

        // Task 7001 at version 3 is the accepted selection, yet the conclusion is NOT_CONFIRMED.
        var context = call("POST", path, admin, selection.formatted("7001", 3)).body().path("data");
        assertThat(context.path("conclusion").asText()).isEqualTo("NOT_CONFIRMED");
        assertThat(context.path("fingerprint").asText()).matches("[0-9a-f]{64}");
        var facts = context.path("facts");
        // Twelve facts are returned and read by position: 0 holds the required connector, 7 the
        // recorded one, and 9 and 10 states.
        assertThat(facts.findValuesAsString("key")).hasSize(12);
        assertThat(facts.get(0).path("required").asText()).isEqualTo("JDBC");
        assertThat(facts.get(7).path("recorded").asText()).isEqualTo("JDBC");
        assertThat(facts.get(9).path("state").asText()).isEqualTo("CURRENT_CONDITIONS_MET");
        assertThat(facts.get(10).path("state").asText()).isEqualTo("NOT_GRANTED");

        // Another actor's task, a stale task version, and a user without the purpose are refused.
        assertThat(call("POST", path, admin, selection.formatted("7002", 1)).status()).isEqualTo(400);
        // Task 7001 at version 2, below version 3, is refused with 400 like task 7002, not with
        // 409.
        assertThat(call("POST", path, admin, selection.formatted("7001", 2)).status()).isEqualTo(400);
        // The node viewer gets 403 for the same selection that succeeds for the admin.
        assertThat(call("POST", path, login("nodeviewer", "nodeviewer123"), selection.formatted("7001", 3)).status())
                .isEqualTo(403);
    }
}
