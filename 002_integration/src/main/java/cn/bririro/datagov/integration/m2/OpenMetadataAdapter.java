/*
 * Registers a fixed three-table metadata chain for a job run and returns the chain's identifiers
 * and lineage counts. When the native registration service is present and reports itself active,
 * the whole job goes to that service. Otherwise the adapter calls the OpenMetadata REST API
 * directly. It walks down through service, database, schema and tables, and creates each level
 * only when a lookup by fully qualified name returns 404. It then writes two lineage edges, reads
 * lineage back around the middle table, and records that table through the governance projection
 * service, failing unless the projection returns the same entity id.
 */
package cn.bririro.datagov.integration.m2;

import cn.bririro.common.json.utils.JsonUtils;
import cn.bririro.datagov.governance.api.MetadataProjectionCommand;
import cn.bririro.datagov.governance.api.MetadataProjectionService;
import cn.bririro.datagov.governance.api.MetadataProjectionView;
import cn.bririro.datagov.governance.api.NativeMetadataRegistrationService;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;

import tools.jackson.databind.JsonNode;

@Component
public class OpenMetadataAdapter {

    /**
     * Both values are injected through the constructor; the two remote services below are injected
     * into fields by Dubbo, so they are not yet set while the constructor runs.
     */
    private final M2IntegrationProperties properties;
    private final M2SecretReader secrets;
    /**
     * With zero retries each upsert is a single call that fails after 30 seconds without an
     * answer; check = false lets the bean start while the provider is down.
     */
    @DubboReference(url = "dubbo://governance:20880", check = false, timeout = 30000, retries = 0)
    private MetadataProjectionService projectionService;
    /**
     * Uses the same direct address as the projection service but a shorter 15 second limit; only
     * the native branch below uses it.
     */
    @DubboReference(interfaceClass = NativeMetadataRegistrationService.class,
            version = "1.0.0", group = "aixun-datagov-native-metadata",
            url = "dubbo://governance:20880", check = false, timeout = 15000, retries = 0)
    private NativeMetadataRegistrationService nativeMetadata;

    public OpenMetadataAdapter(M2IntegrationProperties properties, M2SecretReader secrets) {
        this.properties = properties;
        this.secrets = secrets;
    }

    public MetadataResult synchronize(long runId, String requestId) {
        // A null reference and an inactive native service both fall through to the REST path;
        // nativeActive is itself a remote call, so it can throw.
        if (nativeMetadata != null && nativeMetadata.nativeActive()) {
            NativeMetadataRegistrationService.GoldenResult result =
                    nativeMetadata.registerGolden(runId, requestId);
            // A null result counts as a failure, not as an empty registration.
            if (result == null) {
                throw new IllegalStateException("元数据登记未返回结果");
            }
            // The explicit provider tag marks this result as native, unlike the default set by the
            // six-argument constructor.
            return new MetadataResult(result.tableId(), result.tableFqn(), result.upstreamCount(),
                    result.downstreamCount(), result.sourceTableId(), result.targetTableId(),
                    "DATAGOV_METADATA");
        }
        // The token is resolved and a new client is built on every call, so a changed token
        // reference or URL takes effect on the next run.
        String token = secrets.resolve(properties.getOpenmetadata().getTokenRef());
        RestClient client = RestClient.builder()
                .baseUrl(properties.getOpenmetadata().getApiUrl() + "/api/v1")
                .defaultHeader("Authorization", "Bearer " + token)
                .defaultHeader("Content-Type", "application/json")
                .build();
        String service = "aixun_m2_golden";
        // Only this first lookup waits for the server to become ready; later lookups fail at once
        // on connection or 5xx errors.
        JsonNode serviceEntity = getByNameWhenReady(client, "/services/databaseServices/name/{name}",
                service, properties.getOpenmetadata().getReadinessTimeoutSeconds());
        // Only a 404 on the service leads to creation; other client errors propagate out of
        // synchronize.
        if (serviceEntity == null) {
            serviceEntity = post(client, "/services/databaseServices", Map.of(
                    "name", service,
                    "displayName", "AiXun M2 Golden Chain",
                    "description", "M2-GOLDEN-001 formal metadata hierarchy",
                    "serviceType", "CustomDatabase"));
        }
        // Each child FQN is the parent FQN plus a dot and the child name, so the schema lookup
        // uses three segments and tables use four.
        String databaseFqn = service + ".golden_database";
        JsonNode database = getByName(client, "/databases/name/{name}", databaseFqn);
        if (database == null) {
            database = post(client, "/databases", Map.of(
                    "name", "golden_database",
                    "displayName", "M2 Golden Database",
                    "description", "M2 MySQL Hive Doris logical database",
                    "service", service));
        }
        String schemaFqn = databaseFqn + ".golden_schema";
        JsonNode schema = getByName(client, "/databaseSchemas/name/{name}", schemaFqn);
        if (schema == null) {
            schema = post(client, "/databaseSchemas", Map.of(
                    "name", "golden_schema",
                    "displayName", "M2 Golden Schema",
                    "description", "M2 golden chain schema",
                    "database", databaseFqn));
        }
        // The three tables share one schema and the same column layout; only name and description
        // differ.
        JsonNode source = table(client, schemaFqn, "mysql_orders_source", "MySQL source table");
        JsonNode hive = table(client, schemaFqn, "hive_orders_valid", "Hive ORC partitioned table");
        JsonNode doris = table(client, schemaFqn, "doris_orders", "Doris bounded query table");
        // Edges run from the first table to the middle one and from the middle one to the last,
        // using ids taken from lookup or creation.
        putLineage(client, source.path("id").asText(), hive.path("id").asText(),
                "SeaTunnel batch and DolphinScheduler orchestration");
        putLineage(client, hive.path("id").asText(), doris.path("id").asText(),
                "Approved Hive partition to bounded Doris table");
        // Depth 2 in both directions around the middle table covers both edges written above.
        JsonNode lineage = client.get().uri(builder -> builder
                        .path("/lineage/table/{id}")
                        .queryParam("upstreamDepth", 2)
                        .queryParam("downstreamDepth", 2)
                        .build(hive.path("id").asText()))
                .retrieve()
                .body(JsonNode.class);
        // A fresh chain yields one upstream and one downstream edge here; a null body counts as
        // zero instead of failing, and a missing edge array also reads as size zero.
        int upstream = lineage == null ? 0 : lineage.path("upstreamEdges").size();
        int downstream = lineage == null ? 0 : lineage.path("downstreamEdges").size();
        String fqn = hive.path("fullyQualifiedName").asText();
        // 回读成功后仍须由治理投影确认同一个外部实体。
        MetadataProjectionCommand projection = new MetadataProjectionCommand(
                "JOB_RUN", runId, hive.path("id").asText(), "table", fqn, upstream, downstream,
                "SUCCEEDED", requestId);
        // The upsert runs only after all server writes and the read-back; if it throws or does not
        // match, the entities and edges already written stay on the server.
        MetadataProjectionView projected = projectionService.upsert(projection);
        if (projected == null || !hive.path("id").asText().equals(projected.openMetadataEntityId())) {
            throw new IllegalStateException("OpenMetadata实体已回读但治理投影失败");
        }
        // The middle table is reported as the result table, with the first and last tables as
        // source and target ids.
        return new MetadataResult(hive.path("id").asText(), fqn, upstream, downstream,
                source.path("id").asText(), doris.path("id").asText());
    }

    /**
     * Creates the table only when the lookup returns 404, so a table that already exists keeps its
     * current columns and description.
     */
    private static JsonNode table(RestClient client, String schemaFqn, String name, String description) {
        String fqn = schemaFqn + "." + name;
        JsonNode found = getByName(client, "/tables/name/{name}", fqn);
        if (found != null) {
            return found;
        }
        return post(client, "/tables", Map.of(
                "name", name,
                "displayName", name,
                "description", description,
                "tableType", "Regular",
                "databaseSchema", schemaFqn,
                "columns", List.of(
                        Map.of("name", "record_id", "dataType", "BIGINT", "constraint", "PRIMARY_KEY"),
                        Map.of("name", "batch_no", "dataType", "STRING"),
                        Map.of("name", "order_no", "dataType", "STRING"),
                        Map.of("name", "customer_code", "dataType", "STRING"),
                        Map.of("name", "amount", "dataType", "DECIMAL", "dataLength", 18),
                        Map.of("name", "quality_flag", "dataType", "STRING"))));
    }

    /**
     * Writes one directed table-to-table edge with PUT and discards the response body; an HTTP
     * error surfaces as an exception.
     */
    private static void putLineage(RestClient client, String fromId, String toId, String description) {
        JsonNode body = JsonUtils.getObjectMapper().valueToTree(Map.of("edge", Map.of(
                "fromEntity", Map.of("id", fromId, "type", "table"),
                "toEntity", Map.of("id", toId, "type", "table"),
                "description", description,
                "lineageDetails", Map.of("sqlQuery", "M2_GOLDEN_CHAIN_APPROVED_TRANSFORM"))));
        client.put().uri("/lineage").body(body).retrieve().toBodilessEntity();
    }

    /**
     * Turns only a 404 into null; every other status or transport error is thrown to the caller.
     */
    private static JsonNode getByName(RestClient client, String path, String name) {
        try {
            return client.get().uri(path, name).retrieve().body(JsonNode.class);
        } catch (HttpClientErrorException.NotFound ignored) {
            return null;
        }
    }

    // 对连接被拒、5xx按秒重试，最多等待timeoutSeconds次，不伪造实体或血缘边。
    private static JsonNode getByNameWhenReady(RestClient client, String path, String name,
                                               int timeoutSeconds) {
        RuntimeException last = null;
        // Makes one attempt per second of the limit, at least one: a limit of 0 gives 1 attempt,
        // and a limit of 30 gives up to 30 attempts with a one-second pause after each failure.
        int attempts = Math.max(1, timeoutSeconds);
        for (int attempt = 0; attempt < attempts; attempt++) {
            try {
                return getByName(client, path, name);
            } catch (ResourceAccessException | HttpServerErrorException exception) {
                last = exception;
                try {
                    // Restoring the interrupt flag before throwing lets callers further up still
                    // see the cancellation.
                    Thread.sleep(Duration.ofSeconds(1));
                } catch (InterruptedException interruption) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("OpenMetadata就绪等待被取消，状态需对账",
                            interruption);
                }
            }
        }
        // Reached only after every attempt failed with a retryable error; the last such error
        // becomes the cause.
        throw new IllegalStateException("OpenMetadata在限定时间内未就绪", last);
    }

    /**
     * Accepts a creation only when the reply carries a non-blank id; a missing id field reads as
     * an empty string and is rejected.
     */
    private static JsonNode post(RestClient client, String path, Object body) {
        JsonNode response = client.post().uri(path).body(body).retrieve().body(JsonNode.class);
        if (response == null || response.path("id").asText().isBlank()) {
            throw new IllegalStateException("OpenMetadata创建未返回实体ID");
        }
        return response;
    }

    /**
     * The counts are the lineage edges seen around the result table; provider records which path
     * produced the result.
     */
    public record MetadataResult(String tableId,
                                 String tableFqn,
                                 int upstreamCount,
                                 int downstreamCount,
                                 String sourceTableId,
                                 String targetTableId,
                                 String provider) {
        /**
         * Sets provider to the value that marks the direct REST path, as used by the non-native
         * return.
         */
        public MetadataResult(String tableId,
                              String tableFqn,
                              int upstreamCount,
                              int downstreamCount,
                              String sourceTableId,
                              String targetTableId) {
            this(tableId, tableFqn, upstreamCount, downstreamCount, sourceTableId, targetTableId,
                    "OPENMETADATA");
        }
    }
}
