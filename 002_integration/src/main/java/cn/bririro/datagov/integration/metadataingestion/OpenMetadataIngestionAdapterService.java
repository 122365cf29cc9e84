/*
 * Adapts the metadata-ingestion service contract to the OpenMetadata REST API and exposes it as a
 * Dubbo provider. verify runs a test-connection workflow (health check, create, trigger, poll) and
 * reads its steps. submit creates a database service and a metadata ingestion pipeline and then
 * deploys it, while submitBound reuses an existing dg_md_ service and its pipeline by name.
 * trigger starts a run, status picks one run by run id or by a start-time window, and
 * resolveBoundIdentity makes only GET requests to check service, table schema and pipeline state.
 * Remote and parsing failures come back as an AdapterResult holding a status and an error code,
 * while invalid direct input throws IllegalArgumentException before any request is made.
 */
package cn.bririro.datagov.integration.metadataingestion;

import cn.bririro.datagov.governance.api.metadataingestion.MetadataIngestionAdapterService;
import cn.bririro.datagov.integration.datasource.MetadataIngestionDataSourceResolver;
import cn.bririro.datagov.integration.metamodel.OpenMetadataProperties;
import cn.bririro.datagov.integration.secret.ReadOnlyFileSecretResolver;
import cn.bririro.datagov.integration.secret.SecretMaterial;
import cn.bririro.datagov.integration.secret.SecretRef;
import cn.bririro.datagov.integration.secret.SecretResolveContext;

import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.dubbo.config.annotation.DubboService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Dubbo registers nothing here because register is false, and retries is 0, so a call that passes
 * the 8000 ms timeout is not repeated by the framework. verify alone can sleep up to 9 x 400 =
 * 3600 ms while polling, on top of its own requests.
 */
@DubboService(interfaceClass = MetadataIngestionAdapterService.class, version = "1.1.0",
        group = "aixun-datagov-openmetadata", timeout = 8000, retries = 0, register = false)
public class OpenMetadataIngestionAdapterService implements MetadataIngestionAdapterService {
    private static final Logger LOG = LoggerFactory.getLogger(OpenMetadataIngestionAdapterService.class);
    /**
     * Sent as the limit on pipelineStatus requests. completeStatus rejects more than 20 samples,
     * and discover treats exactly 20 as a possibly truncated page.
     */
    static final int STATUS_RESULT_LIMIT = 20;
    /**
     * 15 minutes is 900000 ms. This is the widest start-time window that validateStatusQuery and
     * discover accept when no run id is given.
     */
    static final long MAX_DISCOVERY_WINDOW_MILLIS = Duration.ofMinutes(15).toMillis();
    /**
     * Limits how deep message objects are followed. The root is depth 0, its message object is
     * read at depth 1 and that object's message object at depth 2. A third nested object is not
     * opened, but a text value at that level is still classified.
     */
    private static final int MAX_MESSAGE_DEPTH = 2;
    /**
     * Order matters: the first field in this list that yields a category wins, so "message" takes
     * precedence over "error".
     */
    private static final List<String> MESSAGE_FIELDS = List.of("message", "detail", "description", "error");

    private final OpenMetadataProperties properties;
    /**
     * Can be null. resolver() then throws IllegalStateException, and the callers' catch blocks
     * turn that into a failure result.
     */
    private final MetadataIngestionDataSourceResolver dataSources;
    /**
     * When non-null, every client(...) call returns this instance and ignores the requested read
     * timeout. No token or secret file is read in that case.
     */
    private final RestClient injectedClient;

    /**
     * This is the constructor Spring uses. It passes a null client, so each request builds a fresh
     * RestClient from the properties.
     */
    @Autowired
    public OpenMetadataIngestionAdapterService(OpenMetadataProperties properties,
                                               MetadataIngestionDataSourceResolver dataSources) {
        this(properties, dataSources, null);
    }

    /**
     * Package-private constructor that takes a ready RestClient in place of the one built per
     * request.
     */
    OpenMetadataIngestionAdapterService(OpenMetadataProperties properties,
                                        MetadataIngestionDataSourceResolver dataSources,
                                        RestClient client) {
        this.properties = properties;
        this.dataSources = dataSources;
        this.injectedClient = client;
    }

    /**
     * The four VerifyStage steps run in order, and stage is advanced before each request so the
     * catch blocks know which step failed. A null command or an invalid connection throws before
     * the try block instead of returning a result.
     */
    @Override
    public AdapterResult verify(VerifyCommand command) {
        validate(command == null ? null : command.connection());
        // This timestamp is used for every failure. A successful verification stamps a fresh time
        // after polling.
        LocalDateTime now = LocalDateTime.now();
        VerifyStage stage = VerifyStage.HEALTH_STATUS;
        try {
            // Availability is judged by the "code" and "reason" fields of the response body. A
            // non-2xx HTTP status never reaches this check, because retrieve() throws for it.
            JsonNode health = client().get().uri("/services/ingestionPipelines/status")
                    .retrieve().body(JsonNode.class);
            if (!clientAvailable(health)) {
                logVerify(stage, command, responseCode(health), "PIPELINE_UNAVAILABLE");
                // A reason containing "disabled" gives FAILED with PIPELINE_CLIENT_DISABLED. Any
                // other unavailable body gives UNKNOWN.
                return pipelineUnavailable(health, now);
            }
            logVerify(stage, command, responseCode(health), "SUCCESS");
            stage = VerifyStage.WORKFLOW_CREATE;
            // The workflow body embeds the connection config built by databaseConfig, including
            // the password read from the connection's secretRef file.
            JsonNode created = client().post().uri("/automations/workflows")
                    .body(testConnectionWorkflow(command))
                    .retrieve().body(JsonNode.class);
            // uuid() returns null unless the text is 32 to 36 hex digits or dashes, so a missing
            // or malformed id stops the flow as UNKNOWN.
            String workflowId = uuid(created, "id");
            if (workflowId == null) {
                logVerify(stage, command, responseCode(created), "RESPONSE_INCOMPLETE");
                return failure(AdapterStatus.UNKNOWN, "OPENMETADATA_TEST_WORKFLOW_INCOMPLETE", now);
            }
            logVerify(stage, command, responseCode(created), "SUCCESS");
            stage = VerifyStage.WORKFLOW_TRIGGER;
            // Even with a 2xx HTTP status, the trigger body's own "code" must be 2xx and its
            // reason must not mention "disabled".
            JsonNode status = client().post().uri("/automations/workflows/trigger/{id}", workflowId)
                    .retrieve().body(JsonNode.class);
            if (!successfulClientResponse(status)) {
                logVerify(stage, command, responseCode(status), "REJECTED");
                LOG.info("metadata-ingestion verify trigger-category={}", triggerCategory(status));
                // The status comes from the body's code. For example 400 gives FAILED, while 408,
                // 503 or a missing code (read as 0) give UNKNOWN.
                return failure(clientFailureStatus(status),
                        "OPENMETADATA_TEST_CONNECTION_REJECTED", now);
            }
            logVerify(stage, command, responseCode(status), "SUCCESS");
            stage = VerifyStage.WORKFLOW_POLL;
            // awaitWorkflow may return a non-terminal or null body after ten attempts.
            // verificationResult then returns UNKNOWN instead of throwing.
            status = awaitWorkflow(client(), workflowId);
            logVerify(stage, command, responseCode(status),
                    workflowTerminal(status) ? "TERMINAL" : "INCOMPLETE");
            // A READY result carries the connector name in the service-name slot and the workflow
            // id in the run-id slot.
            AdapterResult result = verificationResult(status, command.connectorName(),
                    workflowId, LocalDateTime.now());
            // Only non-READY outcomes log a failure category, which is searched in the workflow,
            // then its response, then each step.
            if (result.status() != AdapterStatus.READY) {
                LOG.info("metadata-ingestion verify workflow-category={}",
                        workflowFailureCategory(status));
            }
            return result;
        } catch (RestClientResponseException exception) {
            logVerify(stage, command, exception.getStatusCode().value(), "HTTP_REJECTED");
            if (stage == VerifyStage.WORKFLOW_TRIGGER) {
                LOG.info("metadata-ingestion verify trigger-category={}",
                        triggerCategory(exception.getResponseBodyAsString()));
            }
            // At the trigger stage a 400 is reported as TEST_CONNECTION_REJECTED. Every other
            // stage and status uses the generic httpError mapping.
            return failure(httpFailureStatus(exception.getStatusCode()),
                    httpError(stage, exception.getStatusCode()), now);
        } catch (ResourceAccessException exception) {
            logVerify(stage, command, null, "UNREACHABLE_OR_TIMEOUT");
            return failure(AdapterStatus.UNKNOWN, "OPENMETADATA_TIMEOUT_OR_UNREACHABLE", now);
        } catch (RuntimeException exception) {
            logVerify(stage, command, null, "UNKNOWN");
            return failure(AdapterStatus.UNKNOWN, "OPENMETADATA_VERIFY_UNKNOWN", now);
        }
    }

    /**
     * Used for log text and so httpError can tell the trigger step apart. It does not affect the
     * requests that are sent.
     */
    enum VerifyStage {
        HEALTH_STATUS,
        WORKFLOW_CREATE,
        WORKFLOW_TRIGGER,
        WORKFLOW_POLL
    }

    /**
     * The request id is logged only when it is exactly 32 hex characters. Anything else is logged
     * as NOT_AVAILABLE.
     */
    private static void logVerify(VerifyStage stage, VerifyCommand command,
                                  Integer statusCode, String outcome) {
        LOG.info("metadata-ingestion verify {}",
                diagnosticMessage(stage, safeRequestId(command), statusCode, outcome));
    }

    /**
     * Example: stage WORKFLOW_CREATE, status 200 and outcome SUCCESS give
     * "stage=WORKFLOW_CREATE,requestId=NOT_AVAILABLE,httpStatus=200,outcome=SUCCESS" when the id
     * is rejected. A null status prints NOT_AVAILABLE.
     */
    static String diagnosticMessage(VerifyStage stage, String requestId,
                                    Integer statusCode, String outcome) {
        return "stage=" + stage
                + ",requestId=" + requestId
                + ",httpStatus=" + (statusCode == null ? "NOT_AVAILABLE" : statusCode)
                + ",outcome=" + outcome;
    }

    /**
     * The code must match letters, digits and _.:- and be at most 128 characters. The field path
     * is taken from "field" or else "path" and may use brackets instead of colons. For example
     * {"code":"E_1","field":"a b","path":"steps[0].name"} gives
     * "triggerCode=E_1,triggerFieldPath=steps[0].name", because the space disqualifies "field".
     */
    static String triggerDiagnostic(JsonNode trigger) {
        return "triggerCode=" + safeDiagnosticValue(trigger == null ? null : trigger.path("code"), false)
                + ",triggerFieldPath=" + safeDiagnosticValue(
                trigger == null ? null : trigger.path("field"), true,
                trigger == null ? null : trigger.path("path"));
    }

    static String triggerDiagnostic(String responseText) {
        // Bodies that are blank or over 16384 characters are not parsed, and both values are
        // reported as NOT_AVAILABLE.
        if (responseText == null || responseText.isBlank() || responseText.length() > 16384) {
            return triggerDiagnostic((JsonNode) null);
        }
        try {
            // A new ObjectMapper is created for each call. Any parse failure is treated the same
            // as an absent body.
            return triggerDiagnostic(new ObjectMapper().readTree(responseText));
        } catch (RuntimeException exception) {
            return triggerDiagnostic((JsonNode) null);
        }
    }

    static String triggerCategory(JsonNode trigger) {
        return categoryFromObject(trigger);
    }

    /**
     * Unlike triggerDiagnostic(String), a body that is not JSON is still scanned as plain text.
     * For example, a body reading "Connection refused" yields CONNECTION, although text over 512
     * characters yields nothing.
     */
    static String triggerCategory(String responseText) {
        if (responseText == null || responseText.isBlank() || responseText.length() > 16384) {
            return "NOT_AVAILABLE";
        }
        try {
            return triggerCategory(new ObjectMapper().readTree(responseText));
        } catch (RuntimeException exception) {
            return categoryFromMessageText(responseText);
        }
    }

    /**
     * The first category found wins, in this order: the workflow object, then its "response", then
     * each entry of response.steps in array order. A non-object workflow gives NOT_AVAILABLE.
     */
    static String workflowFailureCategory(JsonNode workflow) {
        if (workflow == null || !workflow.isObject()) {
            return "NOT_AVAILABLE";
        }
        String workflowCategory = categoryFromObject(workflow);
        if (!"NOT_AVAILABLE".equals(workflowCategory)) {
            return workflowCategory;
        }
        JsonNode response = workflow.path("response");
        String responseCategory = categoryFromObject(response);
        if (!"NOT_AVAILABLE".equals(responseCategory)) {
            return responseCategory;
        }
        JsonNode steps = response.path("steps");
        if (steps.isArray()) {
            for (JsonNode step : steps) {
                String category = categoryFromObject(step);
                if (!"NOT_AVAILABLE".equals(category)) {
                    return category;
                }
            }
        }
        return "NOT_AVAILABLE";
    }

    private static String categoryFromObject(JsonNode node) {
        return categoryFromObject(node, 0);
    }

    /**
     * The exact-value fields are tried before the free-text message fields, and the first hit
     * wins. For example {"code":"X","message":"Access denied"} gives AUTHORIZATION, because "X" is
     * not a known value and the message text matches.
     */
    private static String categoryFromObject(JsonNode node, int depth) {
        if (node == null || !node.isObject()) {
            return "NOT_AVAILABLE";
        }
        // Only textual values count here. A numeric "code" such as 400 is skipped, and the message
        // fields are tried next.
        for (String field : List.of("code", "errorCode", "type", "errorType", "reason")) {
            JsonNode value = node.path(field);
            if (value.isTextual()) {
                String category = categoryForValue(value.asText());
                if (!"NOT_AVAILABLE".equals(category)) {
                    return category;
                }
            }
        }
        for (String field : MESSAGE_FIELDS) {
            String category = categoryFromMessageValue(node.path(field), depth);
            if (!"NOT_AVAILABLE".equals(category)) return category;
        }
        return "NOT_AVAILABLE";
    }

    private static String categoryFromMessageValue(JsonNode value, int depth) {
        // Missing and JSON-null values are treated alike as no information.
        if (value == null || value.isMissingNode() || value.isNull()) return "NOT_AVAILABLE";
        if (value.isTextual()) return categoryFromMessageText(value.asText());
        // Non-object, non-text values such as arrays or numbers are never searched.
        if (depth >= MAX_MESSAGE_DEPTH || !value.isObject()) return "NOT_AVAILABLE";
        return categoryFromObject(value, depth + 1);
    }

    /**
     * Rules are checked in order, so overlapping text goes to the earlier class. "validation
     * error: invalid configuration" gives VALIDATION, not PARSING_CONFIGURATION, and "connection
     * timed out" gives TIMEOUT because no CONNECTION phrase occurs in it. Matching uses a
     * lower-cased, Locale.ROOT copy.
     */
    private static String categoryFromMessageText(String text) {
        if (text == null || text.isBlank() || text.length() > 512) return "NOT_AVAILABLE";
        String value = text.trim().toLowerCase(Locale.ROOT);
        if (containsAny(value, "authentication failed", "authentication error", "unauthenticated",
                "invalid credentials", "credentials rejected")) return "AUTHENTICATION";
        if (containsAny(value, "authorization failed", "authorization denied", "forbidden",
                "permission denied", "access denied", "unauthorized")) return "AUTHORIZATION";
        if (containsAny(value, "not found", "does not exist", "unknown resource")) return "NOT_FOUND";
        if (containsAny(value, "invalid request", "bad request", "malformed request",
                "validation error")) return "VALIDATION";
        if (containsAny(value, "invalid configuration", "configuration error", "malformed configuration",
                "parse error")) return "PARSING_CONFIGURATION";
        if (containsAny(value, "state conflict", "already running", "already exists", "conflict"))
            return "STATE_CONFLICT";
        if (containsAny(value, "connection refused", "connection error", "network error",
                "could not connect", "unreachable")) return "CONNECTION";
        if (containsAny(value, "timed out", "timeout")) return "TIMEOUT";
        if (containsAny(value, "driver not supported", "unsupported driver",
                "unsupported protocol", "unsupported scheme", "protocol not supported"))
            return "DRIVER_OR_PROTOCOL_UNSUPPORTED";
        if (containsAny(value, "pipeline service error")) return "PIPELINE_SERVICE_ERROR";
        return "NOT_AVAILABLE";
    }

    private static boolean containsAny(String value, String... fragments) {
        for (String fragment : fragments) {
            if (value.contains(fragment)) return true;
        }
        return false;
    }

    /**
     * This is an exact match after trimming and upper-casing, so " forbidden " maps to
     * AUTHORIZATION but "TIMED_OUT" maps to NOT_AVAILABLE. Values over 128 characters are rejected
     * before they are trimmed.
     */
    private static String categoryForValue(String value) {
        if (value == null || value.length() > 128) return "NOT_AVAILABLE";
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "AUTHENTICATION", "AUTHENTICATION_ERROR", "AUTHENTICATION_FAILED", "UNAUTHENTICATED",
                 "INVALID_CREDENTIALS", "CREDENTIALS_REJECTED" -> "AUTHENTICATION";
            case "AUTHORIZATION", "AUTHORIZATION_ERROR", "AUTHORIZATION_FAILED", "AUTHORIZATION_DENIED",
                 "FORBIDDEN", "PERMISSION_DENIED", "ACCESS_DENIED" -> "AUTHORIZATION";
            case "NOT_FOUND", "WORKFLOW_NOT_FOUND", "RESOURCE_NOT_FOUND", "DATABASE_NOT_FOUND",
                 "SCHEMA_NOT_FOUND", "TABLE_NOT_FOUND", "OBJECT_NOT_FOUND",
                 "DATABASE_OR_SCHEMA_NOT_FOUND" -> "NOT_FOUND";
            case "VALIDATION_ERROR", "INVALID_REQUEST", "BAD_REQUEST" -> "VALIDATION";
            case "STATE_CONFLICT", "ALREADY_RUNNING", "CONFLICT" -> "STATE_CONFLICT";
            case "CONNECTION_ERROR", "CONNECTION_REFUSED", "UNREACHABLE", "NETWORK_ERROR",
                 "NETWORK_UNREACHABLE" -> "CONNECTION";
            case "TIMEOUT", "REQUEST_TIMEOUT", "CONNECT_TIMEOUT", "CONNECTION_TIMEOUT",
                 "NETWORK_TIMEOUT" -> "TIMEOUT";
            case "DRIVER_NOT_SUPPORTED", "UNSUPPORTED_DRIVER", "PROTOCOL_NOT_SUPPORTED",
                 "UNSUPPORTED_PROTOCOL", "UNSUPPORTED_SCHEME",
                 "DRIVER_OR_PROTOCOL_UNSUPPORTED" -> "DRIVER_OR_PROTOCOL_UNSUPPORTED";
            case "PARSING_CONFIGURATION", "PARSE_ERROR", "CONFIGURATION_ERROR" ->
                    "PARSING_CONFIGURATION";
            case "PIPELINE_SERVICE_ERROR" -> "PIPELINE_SERVICE_ERROR";
            default -> "NOT_AVAILABLE";
        };
    }

    /**
     * The primary value is used if it passes the pattern chosen by pathValue. Otherwise the first
     * fallback that passes the path pattern is returned. If none pass, the result is
     * NOT_AVAILABLE.
     */
    private static String safeDiagnosticValue(JsonNode node, boolean pathValue,
                                              JsonNode... fallbacks) {
        String value = textValue(node);
        if ((value == null || !diagnosticValue(value, pathValue)) && fallbacks != null) {
            for (JsonNode fallback : fallbacks) {
                value = textValue(fallback);
                if (value != null && diagnosticValue(value, true)) {
                    return value;
                }
            }
        }
        return value != null && diagnosticValue(value, pathValue) ? value : "NOT_AVAILABLE";
    }

    /**
     * Uses the same trimming and length rules as text(): non-text, empty, or over 200 characters
     * after trimming gives null.
     */
    private static String textValue(JsonNode node) {
        if (node == null || !node.isTextual()) {
            return null;
        }
        String value = node.asText().trim();
        return value.isEmpty() || value.length() > 200 ? null : value;
    }

    /**
     * Path values allow square brackets but not ':', and other values allow ':' but not brackets.
     * Both allow 1 to 128 characters from letters, digits, '_', '.' and '-'.
     */
    private static boolean diagnosticValue(String value, boolean pathValue) {
        return value != null
                && value.length() <= 128
                && value.matches(pathValue
                ? "[A-Za-z0-9_.\\[\\]-]{1,128}"
                : "[A-Za-z0-9_.:-]{1,128}");
    }

    /**
     * Only a 32-hex-digit id passes, so a dashed 36-character UUID is logged as NOT_AVAILABLE. The
     * Submit and Trigger overloads below apply the same rule.
     */
    private static String safeRequestId(VerifyCommand command) {
        String value = command == null ? null : command.requestId();
        return value != null && value.matches("[0-9a-fA-F]{32}")
                ? value : "NOT_AVAILABLE";
    }

    private static String safeRequestId(SubmitCommand command) {
        String value = command == null ? null : command.requestId();
        return value != null && value.matches("[0-9a-fA-F]{32}") ? value : "NOT_AVAILABLE";
    }

    private static String safeRequestId(TriggerCommand command) {
        String value = command == null ? null : command.requestId();
        return value != null && value.matches("[0-9a-fA-F]{32}") ? value : "NOT_AVAILABLE";
    }

    /**
     * Reads the "code" field of the response body, not the HTTP status. An absent or non-integer
     * code returns null and is logged as NOT_AVAILABLE.
     */
    private static Integer responseCode(JsonNode node) {
        JsonNode code = node == null ? null : node.path("code");
        return code != null && code.canConvertToInt() ? code.asInt() : null;
    }

    /**
     * Resolves the binding to a connection and delegates to verify. verify's validate() throws
     * outside verify's own try block, so a resolved connection that fails validation is also
     * caught here as DATA_SOURCE_BINDING_INVALID.
     */
    @Override
    public AdapterResult verifyBound(BoundVerifyCommand command) {
        LocalDateTime now = LocalDateTime.now();
        try {
            MetadataIngestionDataSourceResolver.Resolved resolved = resolver().resolve(
                    command == null ? null : command.binding());
            return verify(new VerifyCommand(command.requestId(), command.connectorName(),
                    resolved.connection()));
        } catch (RuntimeException exception) {
            return failure(AdapterStatus.FAILED, "DATA_SOURCE_BINDING_INVALID", now);
        }
    }

    /**
     * Runs a chain of GET checks: find the pipeline by the given id or by discovery, confirm its
     * service is a registered Doris service whose connection matches the binding, find the
     * expected table with 18 complete columns, then require a complete status history with nothing
     * running or queued. A binding failure inside this try is reported as
     * OPENMETADATA_IDENTITY_UNKNOWN, not as a binding error.
     */
    @Override
    public AdapterResult resolveBoundIdentity(BoundIdentityCommand command) {
        LocalDateTime now = LocalDateTime.now();
        try {
            MetadataIngestionDataSourceResolver.Resolved resolved =
                    resolver().resolve(command == null ? null : command.binding());
            // A pipeline id is optional, but when it is given it must parse as a UUID and must
            // come with an FQN. Database and table are always required and must not be blank.
            if (command == null || (command.expectedPipelineId() != null
                    && !validUuid(command.expectedPipelineId()))
                    || (command.expectedPipelineId() != null
                    && command.expectedPipelineFqn() == null)
                    || command.expectedDatabase() == null || command.expectedTable() == null
                    || command.expectedDatabase().isBlank() || command.expectedTable().isBlank()) {
                return failure(AdapterStatus.FAILED, "CANONICAL_IDENTITY_INPUT_INVALID", now);
            }
            String expectedPipelineId = command.expectedPipelineId();
            String expectedPipelineFqn = command.expectedPipelineFqn();
            String requestedPipelineId = expectedPipelineId;
            // With no expected id, discovery searches by connection and table. It returns null
            // when there are zero or several matches, and the identity check below then fails as a
            // mismatch.
            JsonNode pipeline = requestedPipelineId == null
                    ? discoverPipelineForSource(resolved.connection(), command.expectedDatabase(),
                    command.expectedTable())
                    : client().get().uri(uri -> uri.path("/services/ingestionPipelines/{id}")
                            .queryParam("fields", "service").build(requestedPipelineId))
                    .retrieve().body(JsonNode.class);
            // A discovered pipeline supplies its own id and FQN. The identity check then only
            // confirms both fields are present, and the status lookup uses that FQN.
            if (expectedPipelineId == null) {
                expectedPipelineId = uuid(pipeline, "id");
                expectedPipelineFqn = text(pipeline, "fullyQualifiedName");
            }
            if (!pipelineIdentityMatches(pipeline, expectedPipelineId, expectedPipelineFqn)) {
                return failure(AdapterStatus.FAILED, "OPENMETADATA_PIPELINE_IDENTITY_MISMATCH", now);
            }
            // The service reference is embedded because the pipeline was fetched with
            // fields=service, or through discovery pages that request the same expansion.
            JsonNode service = pipeline.path("service");
            String serviceId = uuid(service, "id");
            String serviceName = text(service, "name");
            // The service name must have the dg_md_ form with 32 lower-case hex digits. Any other
            // service makes the result UNKNOWN.
            if (!validUuid(serviceId) || !validRegisteredServiceName(serviceName)) {
                return failure(AdapterStatus.UNKNOWN, "OPENMETADATA_PIPELINE_SERVICE_INCOMPLETE", now);
            }
            // The service is fetched a second time with fields=connection, so its hostPort and
            // databaseSchema can be compared with the bound connection.
            JsonNode existing = client().get().uri(uri -> uri.path("/services/databaseServices/{id}")
                            .queryParam("fields", "connection").build(serviceId))
                    .retrieve().body(JsonNode.class);
            // Only Doris services are accepted on this path, whatever connector type the binding
            // resolves to.
            String expectedType = "Doris";
            if (!existingServiceIdentityMatches(existing, serviceName, expectedType)
                    || !serviceId.equals(uuid(existing, "id"))) {
                return failure(AdapterStatus.FAILED, "OPENMETADATA_SERVICE_IDENTITY_MISMATCH", now);
            }
            String canonicalServiceId = uuid(existing, "id");
            String canonicalServiceFqn = text(existing, "fullyQualifiedName");
            if (canonicalServiceId == null || canonicalServiceFqn == null
                    || !serviceConnectionMatches(existing, resolved.connection())) {
                return failure(AdapterStatus.UNKNOWN,
                        "OPENMETADATA_SERVICE_CONNECTION_IDENTITY_INCOMPLETE", now);
            }
            // resolveAuthorizedTable pages through every table of the service and returns null
            // unless exactly one table matches the database and name.
            JsonNode table = resolveAuthorizedTable(serviceName, canonicalServiceFqn,
                    command.expectedDatabase(), command.expectedTable());
            JsonNode columns = table == null ? null : table.path("columns");
            // Exactly 18 columns, each with a name and a dataType, must be present. The same 18 is
            // returned as the first trailing count of the READY result.
            if (table == null || !tableIdentityMatches(table, canonicalServiceId,
                    canonicalServiceFqn, command.expectedDatabase(), command.expectedTable())
                    || !completeColumns(columns, 18)) {
                return failure(AdapterStatus.UNKNOWN, "OPENMETADATA_PRODUCT_SCHEMA_INCOMPLETE", now);
            }
            String resolvedPipelineId = expectedPipelineId;
            String resolvedPipelineFqn = expectedPipelineFqn;
            // limit is STATUS_RESULT_LIMIT (20). completeStatus then requires the whole history to
            // fit on this single page.
            JsonNode status = client().get().uri(uri -> uri.path(
                            "/services/ingestionPipelines/{fqn}/pipelineStatus")
                    .queryParam("limit", STATUS_RESULT_LIMIT)
                    .build(resolvedPipelineFqn))
                    .retrieve().body(JsonNode.class);
            if (!completeStatus(status, resolvedPipelineId)) {
                return failure(AdapterStatus.UNKNOWN, "OPENMETADATA_PIPELINE_STATUS_INCOMPLETE", now);
            }
            // completeStatus has already limited states to the known list, so any "running" or
            // "queued" sample makes the pipeline count as busy.
            long active = 0;
            if (status.path("data").isArray()) for (JsonNode sample : status.path("data")) {
                if ("running".equalsIgnoreCase(text(sample, "pipelineState"))
                        || "queued".equalsIgnoreCase(text(sample, "pipelineState"))) active++;
            }
            if (active != 0) return failure(AdapterStatus.FAILED, "OPENMETADATA_PIPELINE_ACTIVE", now);
            // The trailing values are 18, the column count required above, and 0, the active-run
            // count that allows success.
            return new AdapterResult(AdapterStatus.READY, canonicalServiceId, serviceName,
                    resolvedPipelineId, resolvedPipelineFqn, null, null,
                    "规范外部服务身份与product schema已通过只读校验", now, 18L, 0L);
        } catch (RestClientResponseException exception) {
            // Only 401 and 403 are final FAILED results. Every other HTTP error, including 404,
            // stays UNKNOWN with the generic httpError code.
            return failure(exception.getStatusCode().value() == 401
                    || exception.getStatusCode().value() == 403
                    ? AdapterStatus.FAILED : AdapterStatus.UNKNOWN,
                    httpError(exception.getStatusCode()), now);
        } catch (ResourceAccessException exception) {
            return failure(AdapterStatus.UNKNOWN, "OPENMETADATA_TIMEOUT_OR_UNREACHABLE", now);
        } catch (RuntimeException exception) {
            return failure(AdapterStatus.UNKNOWN, "OPENMETADATA_IDENTITY_UNKNOWN", now);
        }
    }

    /**
     * This works in two passes. First it collects pipelines whose service is a Doris service with
     * the bound hostPort and databaseSchema. Then discoverPipelineByTable keeps the single one
     * whose service holds the expected table. Any paging irregularity returns null. Each metadata
     * pipeline with a service id costs one extra service request, and an HTTP error from it escapes to the
     * caller's handlers.
     */
    private JsonNode discoverPipelineForSource(MySqlConnection source, String database, String table) {
        List<BoundPipelineCandidate> candidates = new ArrayList<>();
        Set<String> seenCursors = new HashSet<>();
        Set<String> seenEntityIds = new HashSet<>();
        String after = null;
        int pages = 0;
        // -1 marks that no page has been read yet. The first page's total then becomes the value
        // every later page must repeat.
        int expectedTotal = -1;
        do {
            // after changes on each pass. The lambda below captures this per-iteration copy,
            // because Java allows lambdas to capture only effectively final locals.
            String cursor = after;
            JsonNode page = client().get().uri(uri -> {
                var builder = uri.path("/services/ingestionPipelines")
                        .queryParam("fields", "service").queryParam("limit", 100);
                if (cursor != null) {
                    builder.queryParam("after", cursor);
                }
                return builder.build();
            }).retrieve().body(JsonNode.class);
            JsonNode data = page == null ? null : page.path("data");
            JsonNode paging = page == null ? null : page.path("paging");
            // keep page-local source candidates until pagination has proven to be stable and exhausted
            if (data == null || !data.isArray() || paging == null || !paging.isObject()
                    || !paging.has("total") || !paging.path("total").canConvertToInt()
                    || data.size() > 100) return null;
            // Example: the first page reports total 150, so a second page reporting 151 makes
            // discovery return null.
            if (expectedTotal < 0) expectedTotal = paging.path("total").asInt(-1);
            if (expectedTotal < 0 || paging.path("total").asInt(-1) != expectedTotal) return null;
            for (JsonNode pipeline : data) {
                String pipelineId = uuid(pipeline, "id");
                String fullyQualifiedName = text(pipeline, "fullyQualifiedName");
                if (!validUuid(pipelineId) || fullyQualifiedName == null) {
                    return null;
                }
                // The same pipeline id appearing twice, on one page or across pages, means the
                // pages overlap, and discovery returns null.
                if (!seenEntityIds.add(pipelineId)) {
                    return null;
                }
                String serviceId = uuid(pipeline.path("service"), "id");
                // A pipeline that is not a metadata pipeline, or has no usable service id, is
                // skipped. It still counts towards the total check because its id was already recorded.
                if (!"metadata".equals(text(pipeline, "pipelineType")) || !validUuid(serviceId)) {
                    continue;
                }
                JsonNode fullService = client().get().uri(uri -> uri.path("/services/databaseServices/{id}")
                        .queryParam("fields", "connection").build(serviceId)).retrieve().body(JsonNode.class);
                // The name comes from the pipeline's embedded service reference, and the FQN from
                // the full service fetch. existingServiceIdentityMatches requires the full
                // service's name and FQN to both equal that name, and its type to be Doris.
                String serviceName = text(pipeline.path("service"), "name");
                String serviceFqn = text(fullService, "fullyQualifiedName");
                if (existingServiceIdentityMatches(fullService, serviceName, "Doris")
                        && serviceConnectionMatches(fullService, source) && serviceFqn != null) {
                    candidates.add(new BoundPipelineCandidate(pipeline, serviceId, serviceFqn));
                }
            }
            // text() returns null for a missing, non-text, empty or over-200-character cursor, and
            // any of these ends paging. The total check below then catches a premature end.
            String next = paging.path("after").isNull() ? null : text(paging, "after");
            // repeated cursors and bounded scans make misconfigured pagination fail closed
            if (next != null && (next.isBlank() || !seenCursors.add(next))) {
                return null;
            }
            after = next;
            // the scan is bounded and must account for every reported entity
            if (++pages > 20 || after == null && seenEntityIds.size() != expectedTotal) return null;
        } while (after != null);
        // With no Doris pipeline on the bound host and schema, no table scan is made.
        if (candidates.isEmpty()) return null;
        return discoverPipelineByTable(candidates, database, table);
    }

    /**
     * This scan lists the tables of each candidate service in turn, under the same limits per
     * service: 100 per page, at most 20 pages, a stable total, and no duplicate ids.
     */
    private JsonNode discoverPipelineByTable(List<BoundPipelineCandidate> candidates,
                                             String database, String table) {
        List<JsonNode> matches = new ArrayList<>();
        Set<String> matchedPipelineIds = new HashSet<>();
        Set<String> seenTableIds = new HashSet<>();
        Set<String> seenCursors = new HashSet<>();
        String after = null;
        int pages = 0;
        int expectedTotal = -1;
        // Index of the candidate service whose tables are being paged. It only advances once that
        // service's pages are exhausted.
        int scope = 0;
        do {
            String cursor = after;
            String scopeFqn = candidates.get(scope).serviceFqn();
            JsonNode page = client().get().uri(uri -> {
                var builder = uri.path("/tables").queryParam("service", scopeFqn)
                        .queryParam("limit", 100);
                if (cursor != null) {
                    builder.queryParam("after", cursor);
                }
                return builder.build();
            }).retrieve().body(JsonNode.class);
            JsonNode data = page == null ? null : page.path("data");
            JsonNode paging = page == null ? null : page.path("paging");
            if (data == null || !data.isArray() || paging == null || !paging.isObject()
                    || !paging.has("total") || !paging.path("total").canConvertToInt()
                    || data.size() > 100) {
                return null;
            }
            if (expectedTotal < 0) {
                expectedTotal = paging.path("total").asInt(-1);
            }
            if (expectedTotal < 0 || paging.path("total").asInt(-1) != expectedTotal) {
                return null;
            }
            for (JsonNode candidate : data) {
                String tableId = uuid(candidate, "id");
                String tableFqn = text(candidate, "fullyQualifiedName");
                if (!validUuid(tableId) || tableFqn == null || !seenTableIds.add(tableId)) {
                    return null;
                }
                // Each table is checked against every candidate, not only the one being paged.
                // tableIdentityMatches requires the candidate's own service id and FQN, and
                // matchedPipelineIds stops a pipeline being counted twice. Two candidate pipelines
                // on the same service both match one table, so the result is ambiguous and becomes
                // null.
                for (BoundPipelineCandidate source : candidates) {
                    if (tableIdentityMatches(candidate, source.serviceId(), source.serviceFqn(),
                            database, table) && completeColumns(candidate.path("columns"), 18)
                            && matchedPipelineIds.add(uuid(source.pipeline(), "id"))) {
                        matches.add(source.pipeline());
                    }
                }
            }
            String next = paging.path("after").isNull() ? null : text(paging, "after");
            if (next != null && (next.isBlank() || !seenCursors.add(next))) {
                return null;
            }
            after = next;
            if (++pages > 20 || after == null && seenTableIds.size() != expectedTotal) {
                return null;
            }
            if (after == null) {
                // the next candidate service is scanned with fresh paging state
                seenTableIds.clear();
                seenCursors.clear();
                pages = 0;
                expectedTotal = -1;
            }
        } while (after != null || ++scope < candidates.size());
        return matches.size() == 1 ? matches.getFirst() : null;
    }

    /**
     * Compares trimmed text for an exact, case-sensitive match, so "HOST:9030" does not match
     * "host:9030". A missing hostPort or databaseSchema in the service config never matches.
     */
    static boolean serviceConnectionMatches(JsonNode service, MySqlConnection source) {
        if (service == null || source == null) {
            return false;
        }
        JsonNode config = service.path("connection").path("config");
        String hostPort = text(config, "hostPort");
        String database = text(config, "databaseSchema");
        return hostPort != null && database != null
                && hostPort.equals(source.hostPort())
                && database.equals(source.databaseSchema());
    }

    /**
     * Uses the same paging limits as the discovery scans: 100 per page, at most 20 pages, a stable
     * total, no repeated ids or cursors. Any breach returns null.
     */
    private JsonNode resolveAuthorizedTable(String serviceName, String serviceFqn,
                                            String database, String table) {
        List<JsonNode> matches = new ArrayList<>();
        Set<String> seenIds = new HashSet<>();
        Set<String> seenCursors = new HashSet<>();
        String after = null;
        int pages = 0;
        int expectedTotal = -1;
        do {
            String cursor = after;
            JsonNode page = client().get().uri(uri -> {
                var builder = uri.path("/tables")
                        .queryParam("service", serviceFqn)
                        .queryParam("limit", 100);
                if (cursor != null) {
                    builder.queryParam("after", cursor);
                }
                return builder.build();
            }).retrieve().body(JsonNode.class);
            JsonNode data = page == null ? null : page.path("data");
            JsonNode paging = page == null ? null : page.path("paging");
            if (data == null || !data.isArray() || paging == null || !paging.isObject()
                    || !paging.has("total") || !paging.path("total").canConvertToInt()
                    || data.size() > 100) {
                return null;
            }
            if (expectedTotal < 0) {
                expectedTotal = paging.path("total").asInt(-1);
            }
            if (expectedTotal < 0 || paging.path("total").asInt(-1) != expectedTotal) {
                return null;
            }
            for (JsonNode candidate : data) {
                String id = uuid(candidate, "id");
                String fullyQualifiedName = text(candidate, "fullyQualifiedName");
                if (!validUuid(id) || fullyQualifiedName == null || !seenIds.add(id)) {
                    return null;
                }
                // A null serviceId skips the id comparison. The table must still belong to
                // serviceFqn by its service FQN and its schema FQN prefix.
                if (tableIdentityMatches(candidate, null, serviceFqn, database, table)) {
                    matches.add(candidate);
                }
            }
            String next = paging.path("after").isNull() ? null : text(paging, "after");
            if (next != null && (next.isBlank() || !seenCursors.add(next))) {
                return null;
            }
            after = next;
            if (++pages > 20 || after == null && seenIds.size() != expectedTotal) {
                return null;
            }
        } while (after != null);
        return matches.size() == 1 ? matches.getFirst() : null;
    }

    /**
     * The count is exact, so 17 or 19 columns fail even when every column is well formed. A column
     * without a textual name or dataType also fails.
     */
    static boolean completeColumns(JsonNode columns, int expectedCount) {
        if (columns == null || !columns.isArray() || columns.size() != expectedCount) {
            return false;
        }
        for (JsonNode column : columns) {
            if (text(column, "name") == null || text(column, "dataType") == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * The history is complete only when it fits on one page: total equals the number of samples,
     * there is no before or after cursor, and there are at most 20 samples. For example, total 25
     * with 20 samples fails. Every state must be one of the listed values, compared in lower case.
     */
    static boolean completeStatus(JsonNode status, String pipelineId) {
        JsonNode data = status == null ? null : status.path("data");
        JsonNode paging = status == null ? null : status.path("paging");
        if (data == null || !data.isArray() || paging == null || !paging.isObject()
                || !paging.has("total") || !paging.path("total").canConvertToInt()
                || paging.hasNonNull("after") || paging.hasNonNull("before")
                || data.size() > STATUS_RESULT_LIMIT
                || paging.path("total").asInt(-1) != data.size()) {
            return false;
        }
        for (JsonNode sample : data) {
            String state = text(sample, "pipelineState");
            if (!Set.of("running", "queued", "success", "successful", "failed", "failure",
                    "partialsuccess", "stopped").contains(state == null ? "" : state.toLowerCase())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The schema FQN is taken from "databaseSchema", or else from "schema". It must start with
     * serviceFqn plus "." and end with "." plus database. With serviceFqn "svc" and database
     * "sales", "svc.default.sales" matches but "svc2.default.sales" does not. name must be
     * non-null, since it is dereferenced.
     */
    static boolean tableIdentityMatches(JsonNode table, String serviceId, String serviceFqn,
                                        String database, String name) {
        JsonNode service = table == null ? null : table.path("service");
        JsonNode schema = table == null ? null : table.path("databaseSchema");
        String schemaFqn = text(schema, "fullyQualifiedName");
        boolean scopeMatches = schemaFqn != null && schemaFqn.endsWith("." + database)
                && schemaFqn.startsWith(serviceFqn + ".");
        if (!scopeMatches) {
            schema = table == null ? null : table.path("schema");
            schemaFqn = text(schema, "fullyQualifiedName");
            scopeMatches = schemaFqn != null && schemaFqn.endsWith("." + database)
                    && schemaFqn.startsWith(serviceFqn + ".");
        }
        return table != null && name.equals(text(table, "name")) && validUuid(text(table, "id"))
                && text(table, "fullyQualifiedName") != null && scopeMatches
                && serviceFqn.equals(text(service, "fullyQualifiedName"))
                && (serviceId == null || serviceId.equals(uuid(service, "id")));
    }

    /**
     * pathSegment percent-encodes the table id as a single segment, and withApiBase then places it
     * under the API base path.
     */
    static URI tableLookupUri(URI apiBase, String tableId) {
        return withApiBase(apiBase, UriComponentsBuilder.newInstance().path("/tables/")
                .pathSegment(tableId).build().toUri());
    }

    /**
     * Accepts what UUID.fromString parses, with null rejected through the caught exception. This
     * is a different rule from uuid()'s character check, which is why some callers apply both.
     */
    static boolean validUuid(String value) {
        try {
            UUID.fromString(value);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Creates a service named dg_md_ plus the lower-cased request id, then a metadata pipeline for
     * it, then deploys that pipeline with the longer deploy read timeout. The ids gathered so far
     * are kept in locals, so every failure result can report what already exists remotely.
     */
    @Override
    public AdapterResult submit(SubmitCommand command) {
        validate(command == null ? null : command.connection());
        LocalDateTime now = LocalDateTime.now();
        String serviceId = null;
        String serviceName = null;
        String pipelineId = null;
        String pipelineFqn = null;
        SubmitStage stage = SubmitStage.HEALTH_STATUS;
        try {
            JsonNode status = client().get().uri("/services/ingestionPipelines/status")
                    .retrieve().body(JsonNode.class);
            if (!clientAvailable(status)) {
                // A failed health body is classified by its code, type, reason and message fields
                // for the log line.
                logSubmit(stage, command, responseCode(status), "REJECTED",
                        categoryFromObject(status));
                return pipelineUnavailable(status, now);
            }
            logSubmit(stage, command, responseCode(status), "SUCCESS", "NOT_AVAILABLE");
            stage = SubmitStage.DATABASE_SERVICE_CREATE;
            // databaseService reads the password from the connection's secretRef and embeds it in
            // the request body.
            JsonNode service = client().post().uri("/services/databaseServices")
                    .body(databaseService(command))
                    .retrieve().body(JsonNode.class);
            logSubmit(stage, command, responseCode(service), "SUCCESS", "NOT_AVAILABLE");
            serviceId = uuid(service, "id");
            serviceName = text(service, "name");
            // The creation call was accepted, but without an id and name the result cannot be
            // confirmed, so it is UNKNOWN rather than FAILED.
            if (serviceId == null || serviceName == null) {
                logSubmit(stage, command, responseCode(service), "INCOMPLETE", "NOT_AVAILABLE");
                return failure(AdapterStatus.UNKNOWN, "OPENMETADATA_SERVICE_RESPONSE_INCOMPLETE", now);
            }
            stage = SubmitStage.INGESTION_PIPELINE_CREATE;
            JsonNode pipeline = client().post().uri("/services/ingestionPipelines")
                    .body(ingestionPipeline(command, serviceId))
                    .retrieve().body(JsonNode.class);
            logSubmit(stage, command, responseCode(pipeline), "SUCCESS", "NOT_AVAILABLE");
            pipelineId = uuid(pipeline, "id");
            pipelineFqn = text(pipeline, "fullyQualifiedName");
            if (pipelineId == null || pipelineFqn == null) {
                logSubmit(stage, command, responseCode(pipeline), "INCOMPLETE", "NOT_AVAILABLE");
                return failure(AdapterStatus.UNKNOWN, "OPENMETADATA_PIPELINE_RESPONSE_INCOMPLETE", now);
            }
            stage = SubmitStage.PIPELINE_DEPLOY;
            // Uses a client whose read timeout is pipeline-deploy-read-timeout instead of the
            // general read timeout.
            JsonNode deploy = pipelineDeployClient().post()
                    .uri("/services/ingestionPipelines/deploy/{id}", pipelineId)
                    .retrieve().body(JsonNode.class);
            if (!successfulClientResponse(deploy)) {
                logSubmit(stage, command, responseCode(deploy), "REJECTED",
                        categoryFromObject(deploy));
                // Keeps the service and pipeline identities in the result, so the caller can refer
                // to the registered pipeline even though the deploy is unconfirmed.
                return new AdapterResult(AdapterStatus.UNKNOWN, serviceId, serviceName, pipelineId,
                        pipelineFqn, null, "OPENMETADATA_PIPELINE_DEPLOY_REJECTED", "采集部署结果暂不可确认", now);
            }
            logSubmit(stage, command, responseCode(deploy), "SUCCESS", "NOT_AVAILABLE");
            return new AdapterResult(AdapterStatus.SUBMITTED, serviceId, serviceName, pipelineId,
                    pipelineFqn, null, null, "采集管道已登记并部署", now);
        } catch (RestClientResponseException exception) {
            logSubmit(stage, command, exception.getStatusCode().value(), "HTTP_REJECTED",
                    triggerCategory(exception.getResponseBodyAsString()));
            // Once a pipeline id exists, HTTP errors other than 401 and 403 become UNKNOWN. For
            // example, 409 on service creation is FAILED, 409 on deploy is UNKNOWN, and 403 on
            // deploy is FAILED.
            AdapterStatus status = pipelineId != null
                    && exception.getStatusCode().value() != 401
                    && exception.getStatusCode().value() != 403
                    ? AdapterStatus.UNKNOWN : httpFailureStatus(exception.getStatusCode());
            // The identities echoed here are those known when the error occurred. They are null
            // for any step that was not yet reached.
            return submissionFailure(status, httpError(exception.getStatusCode()), now,
                    serviceId, serviceName, pipelineId, pipelineFqn);
        } catch (ResourceAccessException exception) {
            logSubmit(stage, command, null, "UNREACHABLE_OR_TIMEOUT", "NOT_AVAILABLE");
            return submissionFailure(AdapterStatus.UNKNOWN,
                    "OPENMETADATA_TIMEOUT_OR_UNREACHABLE", now,
                    serviceId, serviceName, pipelineId, pipelineFqn);
        } catch (RuntimeException exception) {
            logSubmit(stage, command, null, "UNKNOWN", "NOT_AVAILABLE");
            return submissionFailure(AdapterStatus.UNKNOWN, "OPENMETADATA_SUBMIT_UNKNOWN", now,
                    serviceId, serviceName, pipelineId, pipelineFqn);
        }
    }

    enum SubmitStage {
        HEALTH_STATUS,
        DATABASE_SERVICE_CREATE,
        INGESTION_PIPELINE_CREATE,
        PIPELINE_DEPLOY
    }

    private static void logSubmit(SubmitStage stage, SubmitCommand command,
                                  Integer statusCode, String outcome, String category) {
        LOG.info("metadata-ingestion submit {}", submitDiagnostic(
                stage, safeRequestId(command), statusCode, outcome, category));
    }

    /**
     * Only the health stage is a GET, and every other submit stage is a POST. A category is
     * printed only if it has 1 to 64 upper-case letters or underscores, so "CONNECTION" passes and
     * "Connection" prints NOT_AVAILABLE.
     */
    static String submitDiagnostic(SubmitStage stage, String requestId,
                                   Integer statusCode, String outcome, String category) {
        String method = stage == SubmitStage.HEALTH_STATUS ? "GET" : "POST";
        String safeId = requestId == null || !requestId.matches("[0-9a-fA-F]{32}")
                ? "NOT_AVAILABLE" : requestId;
        return "method=" + method
                + ",endpointKind=" + stage
                + ",requestId=" + safeId
                + ",httpStatus=" + (statusCode == null ? "NOT_AVAILABLE" : statusCode)
                + ",outcome=" + outcome
                + ",category=" + (category == null || !category.matches("[A-Z_]{1,64}")
                ? "NOT_AVAILABLE" : category);
    }

    /**
     * The registered service name is checked before the binding is resolved. A resolver error, a
     * null command, or validate() throwing inside submitExisting all end as FAILED
     * DATA_SOURCE_BINDING_INVALID.
     */
    @Override
    public AdapterResult submitBound(BoundSubmitCommand command) {
        LocalDateTime now = LocalDateTime.now();
        String requestId = safeRequestId(command);
        logBound(BoundSubmitStage.DATA_SOURCE_BINDING, requestId, null, "STARTED", "NOT_AVAILABLE");
        String serviceName = command == null ? null : command.registeredExternalServiceName();
        if (!validRegisteredServiceName(serviceName)) {
            logBound(BoundSubmitStage.DATA_SOURCE_BINDING, requestId, null,
                    "REJECTED", "CONTRACT_INVALID");
            return failure(AdapterStatus.FAILED, "DATA_SOURCE_BINDING_INVALID", now);
        }
        try {
            MetadataIngestionDataSourceResolver.Resolved resolved = resolver().resolve(
                    command == null ? null : command.binding());
            logBound(BoundSubmitStage.DATA_SOURCE_BINDING, requestId, null,
                    "SUCCESS", "NOT_AVAILABLE");
            // The rebuilt command carries the resolved connection and the caller's filters and
            // schedule. Only the deploy step in submitExisting uses them indirectly, through the
            // pipeline it finds.
            return submitExisting(new SubmitCommand(command.requestId(), command.connectorName(),
                    resolved.connection(), command.databaseFilter(), command.schemaFilter(),
                    command.tableFilter(), command.incremental(), command.scheduleInterval(),
                    command.timezone()), serviceName, requestId);
        } catch (RuntimeException exception) {
            logBound(BoundSubmitStage.DATA_SOURCE_BINDING, requestId, null,
                    "REJECTED", "BINDING_INVALID");
            return failure(AdapterStatus.FAILED, "DATA_SOURCE_BINDING_INVALID", now);
        }
    }

    /**
     * Package-private entry that skips the binding resolution. The request id used for logging is
     * filtered from the command itself.
     */
    AdapterResult submit(SubmitCommand command, String existingServiceName) {
        return submitExisting(command, existingServiceName, safeRequestId(command));
    }

    /**
     * Creates nothing. It looks up the existing service by name, checks that its type fits the
     * connection, looks up the pipeline at the expected FQN and confirms that it points back at
     * the service, then deploys it.
     */
    private AdapterResult submitExisting(SubmitCommand command, String existingServiceName,
                                         String requestId) {
        validate(command == null ? null : command.connection());
        LocalDateTime now = LocalDateTime.now();
        String serviceId = null;
        String serviceName = existingServiceName;
        String pipelineId = null;
        String pipelineFqn = null;
        BoundSubmitStage stage = BoundSubmitStage.DATABASE_SERVICE_LOOKUP;
        try {
            logBound(stage, requestId, null, "STARTED", "NOT_AVAILABLE");
            // The absolute URI is built from apiBaseUri(), so the service name is sent as one
            // encoded path segment under the API path.
            JsonNode service = client().get()
                    .uri(existingServiceLookupUri(apiBaseUri(), existingServiceName))
                    .retrieve().body(JsonNode.class);
            logBound(stage, requestId, null, "SUCCESS", "NOT_AVAILABLE");
            // DORIS maps to "Doris" and HIVE to "Hive", while every other connector type expects
            // "Mysql".
            String expectedType = serviceType(command.connection());
            if (!existingServiceIdentityMatches(service, existingServiceName, expectedType)) {
                logBound(stage, requestId, null, "REJECTED", "IDENTITY_MISMATCH");
                return failure(AdapterStatus.FAILED, "OPENMETADATA_SERVICE_IDENTITY_MISMATCH", now);
            }
            serviceId = uuid(service, "id");
            String serviceFqn = text(service, "fullyQualifiedName");
            if (serviceId == null || serviceFqn == null) {
                logBound(stage, requestId, null, "INCOMPLETE", "RESPONSE_INCOMPLETE");
                return failure(AdapterStatus.UNKNOWN, "OPENMETADATA_SERVICE_RESPONSE_INCOMPLETE", now);
            }
            // For service dg_md_<hex>, the pipeline name is metadata_dg_md_<hex> and its FQN is
            // dg_md_<hex>.metadata_dg_md_<hex>.
            String pipelineName = "metadata_" + existingServiceName;
            String pipelineLookupFqn = existingPipelineFqn(existingServiceName);
            // Recorded before the lookup, so failure results after this point echo the expected
            // FQN even if the pipeline lookup fails.
            pipelineFqn = pipelineLookupFqn;
            stage = BoundSubmitStage.INGESTION_PIPELINE_LOOKUP;
            logBound(stage, requestId, null, "STARTED", "NOT_AVAILABLE");
            JsonNode pipeline = client().get().uri(existingPipelineLookupUri(apiBaseUri(), pipelineLookupFqn))
                    .retrieve().body(JsonNode.class);
            logBound(stage, requestId, null, "SUCCESS", "NOT_AVAILABLE");
            if (!existingPipelineIdentityMatches(pipeline, pipelineName, pipelineFqn,
                    serviceId, serviceFqn)) {
                logBound(stage, requestId, null, "REJECTED", "IDENTITY_MISMATCH");
                return failure(AdapterStatus.FAILED, "OPENMETADATA_PIPELINE_IDENTITY_MISMATCH", now);
            }
            pipelineId = uuid(pipeline, "id");
            if (pipelineId == null) {
                logBound(stage, requestId, null, "INCOMPLETE", "RESPONSE_INCOMPLETE");
                return failure(AdapterStatus.UNKNOWN, "OPENMETADATA_PIPELINE_RESPONSE_INCOMPLETE", now);
            }
            stage = BoundSubmitStage.PIPELINE_DEPLOY;
            logBound(stage, requestId, null, "STARTED", "NOT_AVAILABLE");
            JsonNode deploy = pipelineDeployClient().post()
                    .uri("/services/ingestionPipelines/deploy/{id}", pipelineId)
                    .retrieve().body(JsonNode.class);
            if (!successfulClientResponse(deploy)) {
                logBound(stage, requestId, null, "REJECTED", boundedReasonClass(deploy));
                return new AdapterResult(AdapterStatus.UNKNOWN, serviceId, serviceName, pipelineId,
                        pipelineFqn, null, "OPENMETADATA_PIPELINE_DEPLOY_REJECTED",
                        "采集部署结果暂不可确认", now);
            }
            logBound(stage, requestId, null, "SUCCESS", "NOT_AVAILABLE");
            return new AdapterResult(AdapterStatus.SUBMITTED, serviceId, serviceName, pipelineId,
                    pipelineFqn, null, null, "采集管道已复用并部署", now);
        } catch (RestClientResponseException exception) {
            logBound(stage, requestId, exception.getStatusCode().value(), "HTTP_REJECTED",
                    boundedReasonClass(exception.getResponseBodyAsString()));
            // On this path a 404, meaning the service or pipeline is absent, is FAILED. Every
            // other HTTP status, including 401 and 403, is UNKNOWN.
            return submissionFailure(exception.getStatusCode().value() == 404
                    ? AdapterStatus.FAILED : AdapterStatus.UNKNOWN,
                    httpError(exception.getStatusCode()), now,
                    serviceId, serviceName, pipelineId, pipelineFqn);
        } catch (ResourceAccessException exception) {
            logBound(stage, requestId, null, "UNREACHABLE_OR_TIMEOUT", "TIMEOUT");
            return submissionFailure(AdapterStatus.UNKNOWN,
                    "OPENMETADATA_TIMEOUT_OR_UNREACHABLE", now,
                    serviceId, serviceName, pipelineId, pipelineFqn);
        } catch (RuntimeException exception) {
            logBound(stage, requestId, null, "UNKNOWN", "NOT_AVAILABLE");
            return submissionFailure(AdapterStatus.UNKNOWN, "OPENMETADATA_SUBMIT_UNKNOWN", now,
                    serviceId, serviceName, pipelineId, pipelineFqn);
        }
    }

    enum BoundSubmitStage {
        DATA_SOURCE_BINDING,
        DATABASE_SERVICE_LOOKUP,
        INGESTION_PIPELINE_LOOKUP,
        PIPELINE_DEPLOY
    }

    private static void logBound(BoundSubmitStage stage, String requestId,
                                 Integer statusCode, String outcome, String reasonClass) {
        LOG.info("metadata-ingestion bound-submit {}", boundSubmitDiagnostic(
                stage, requestId, statusCode, outcome, reasonClass));
    }

    /**
     * The method is INTERNAL for binding, POST for deploy, and GET for both lookups. The stage
     * name is printed both as stage and as endpointKind.
     */
    static String boundSubmitDiagnostic(BoundSubmitStage stage, String requestId,
                                        Integer statusCode, String outcome,
                                        String reasonClass) {
        String method = stage == BoundSubmitStage.DATA_SOURCE_BINDING
                ? "INTERNAL"
                : stage == BoundSubmitStage.PIPELINE_DEPLOY ? "POST" : "GET";
        String safeId = requestId == null || !requestId.matches("[0-9a-fA-F]{32}")
                ? "NOT_AVAILABLE" : requestId;
        String safeClass = reasonClass == null || !reasonClass.matches("[A-Z_]{1,64}")
                ? "NOT_AVAILABLE" : reasonClass;
        return "stage=" + stage
                + ",method=" + method
                + ",endpointKind=" + stage
                + ",requestId=" + safeId
                + ",httpStatus=" + (statusCode == null ? "NOT_AVAILABLE" : statusCode)
                + ",outcome=" + outcome
                + ",reasonClass=" + safeClass;
    }

    /**
     * Used by submitBound, which logs its first line before any other field of the command is
     * checked.
     */
    private static String safeRequestId(BoundSubmitCommand command) {
        String value = command == null ? null : command.requestId();
        return value != null && value.matches("[0-9a-fA-F]{32}")
                ? value : "NOT_AVAILABLE";
    }

    private static String boundedReasonClass(JsonNode response) {
        return triggerCategory(response);
    }

    private static String boundedReasonClass(String responseText) {
        return triggerCategory(responseText);
    }

    /**
     * Requires a top-level service whose name and FQN both equal the expected name. The type
     * comparison is exact and case-sensitive, so "doris" does not match "Doris".
     */
    static boolean existingServiceIdentityMatches(JsonNode response, String expectedName,
                                                  String expectedType) {
        return response != null && expectedName != null && expectedType != null
                && uuid(response, "id") != null
                && expectedName.equals(text(response, "name"))
                && expectedName.equals(text(response, "fullyQualifiedName"))
                && expectedType.equals(text(response, "serviceType"));
    }

    /**
     * Only lower-case hex is allowed after dg_md_. runServiceName lower-cases request ids, so the
     * names it builds pass this check.
     */
    private static boolean validRegisteredServiceName(String value) {
        return value != null && value.matches("dg_md_[0-9a-f]{32}");
    }

    /**
     * Called after the name has already been checked. A name outside the dg_md_ pattern throws,
     * and submitExisting reports that as SUBMIT_UNKNOWN.
     */
    static String existingPipelineFqn(String serviceName) {
        if (serviceName == null || !serviceName.matches("dg_md_[0-9a-f]{32}")) {
            throw new IllegalArgumentException("受控元数据服务身份无效");
        }
        return serviceName + ".metadata_" + serviceName;
    }

    static URI existingServiceLookupUri(String serviceName) {
        if (serviceName == null || !serviceName.matches("dg_md_[0-9a-f]{32}")) {
            throw new IllegalArgumentException("受控元数据服务身份无效");
        }
        return UriComponentsBuilder.newInstance()
                .path("/services/databaseServices/name/").pathSegment(serviceName)
                .build().toUri();
    }

    static URI existingServiceLookupUri(URI apiBase, String serviceName) {
        return withApiBase(apiBase, existingServiceLookupUri(serviceName));
    }

    /**
     * The FQN is encoded as a single segment, so its dots stay literal in the path.
     */
    static URI existingPipelineLookupUri(String pipelineFqn) {
        if (pipelineFqn == null || pipelineFqn.isBlank()) {
            throw new IllegalArgumentException("受控元数据管道FQN无效");
        }
        return UriComponentsBuilder.newInstance().path("/services/ingestionPipelines/name/")
                .pathSegment(pipelineFqn).build().toUri();
    }

    static URI existingPipelineLookupUri(URI apiBase, String pipelineFqn) {
        return withApiBase(apiBase, existingPipelineLookupUri(pipelineFqn));
    }

    /**
     * Appends the target's raw, already percent-encoded path to the API base. A base path ending
     * in /api/v1 plus /services/databaseServices/name/dg_md_x gives
     * /api/v1/services/databaseServices/name/dg_md_x.
     */
    private static URI withApiBase(URI apiBase, URI relativeAndEncodedTarget) {
        if (apiBase == null || relativeAndEncodedTarget == null) {
            throw new IllegalArgumentException("OpenMetadata URI无效");
        }
        String encodedPath = relativeAndEncodedTarget.getRawPath();
        return UriComponentsBuilder.fromUri(apiBase).path(encodedPath).build().toUri();
    }

    /**
     * The pipeline's embedded service must match both the id and the FQN of the service found by
     * name. A pipeline with the right name on another service is rejected.
     */
    static boolean existingPipelineIdentityMatches(JsonNode response, String expectedName,
                                                   String expectedFqn, String expectedServiceId,
                                                   String expectedServiceFqn) {
        return response != null && expectedName != null && expectedFqn != null
                && expectedServiceId != null && expectedServiceFqn != null
                && uuid(response, "id") != null
                && expectedName.equals(text(response, "name"))
                && expectedFqn.equals(text(response, "fullyQualifiedName"))
                && expectedServiceId.equals(uuid(response.path("service"), "id"))
                && expectedServiceFqn.equals(text(response.path("service"), "fullyQualifiedName"));
    }

    @Override
    public AdapterResult trigger(TriggerCommand command) {
        // An id outside 32 to 36 hex-or-dash characters throws IllegalArgumentException before any
        // request is sent.
        requireUuid(command == null ? null : command.externalPipelineId(), "pipeline id");
        LocalDateTime now = LocalDateTime.now();
        try {
            JsonNode status = client().post().uri(
                            "/services/ingestionPipelines/trigger/{id}", command.externalPipelineId())
                    .retrieve().body(JsonNode.class);
            if (!successfulClientResponse(status)) {
                logTrigger(command, responseCode(status), "REJECTED", triggerCategory(status));
                return failure(AdapterStatus.UNKNOWN, "OPENMETADATA_TRIGGER_REJECTED", now);
            }
            // runId is read from the trigger response body. Without it, the run cannot later be
            // matched by id.
            String runId = text(status, "runId");
            logTrigger(command, responseCode(status), runId == null
                    ? "RESPONSE_INCOMPLETE" : "SUCCESS", runId == null
                    ? triggerCategory(status) : "NOT_AVAILABLE");
            // A missing runId gives UNKNOWN with STATUS_INCOMPLETE, while a present runId gives
            // RUNNING. Both echo the pipeline id so status can be queried afterwards.
            return new AdapterResult(runId == null ? AdapterStatus.UNKNOWN : AdapterStatus.RUNNING,
                    null, null, command.externalPipelineId(), null, runId,
                    runId == null ? "OPENMETADATA_STATUS_INCOMPLETE" : null,
                    runId == null ? "采集请求已受理，运行标识暂未确认" : "采集运行已由官方执行客户端接受", now);
        } catch (RestClientResponseException exception) {
            logTrigger(command, exception.getStatusCode().value(), "HTTP_REJECTED",
                    triggerCategory(exception.getResponseBodyAsString()));
            return failure(exception.getStatusCode().value() == 401
                            || exception.getStatusCode().value() == 403
                            ? AdapterStatus.FAILED : AdapterStatus.UNKNOWN,
                    httpError(exception.getStatusCode()), now);
        } catch (ResourceAccessException exception) {
            logTrigger(command, null, "UNREACHABLE_OR_TIMEOUT", "TIMEOUT");
            return failure(AdapterStatus.UNKNOWN, "OPENMETADATA_TIMEOUT_OR_UNREACHABLE", now);
        } catch (RuntimeException exception) {
            logTrigger(command, null, "UNKNOWN", "NOT_AVAILABLE");
            return failure(AdapterStatus.UNKNOWN, "OPENMETADATA_TRIGGER_UNKNOWN", now);
        }
    }

    /**
     * This enum only labels trigger log lines. It does not choose which request is made.
     */
    enum TriggerStage {
        DATA_SOURCE_BINDING_RESOLVE,
        PIPELINE_TRIGGER
    }

    private static void logTrigger(TriggerCommand command, Integer statusCode,
                                   String outcome, String category) {
        LOG.info("metadata-ingestion trigger {}", triggerStageDiagnostic(
                TriggerStage.PIPELINE_TRIGGER, safeRequestId(command),
                statusCode, outcome, category));
    }

    private static void logBinding(String requestId, Integer statusCode,
                                   String outcome, String category) {
        LOG.info("metadata-ingestion trigger {}", triggerStageDiagnostic(
                TriggerStage.DATA_SOURCE_BINDING_RESOLVE, requestId,
                statusCode, outcome, category));
    }

    /**
     * Example: PIPELINE_TRIGGER with status 200, outcome SUCCESS and category NOT_AVAILABLE logs
     * method POST and endpointKind PIPELINE_TRIGGER. The request id and category are filtered just
     * as in the submit diagnostics.
     */
    static String triggerStageDiagnostic(TriggerStage stage, String requestId,
                                         Integer statusCode, String outcome,
                                         String category) {
        String safeRequestId = requestId == null || !requestId.matches("[0-9a-fA-F]{32}")
                ? "NOT_AVAILABLE" : requestId;
        String safeCategory = category == null || !category.matches("[A-Z_]{1,64}")
                ? "NOT_AVAILABLE" : category;
        String method = stage == TriggerStage.DATA_SOURCE_BINDING_RESOLVE
                ? "INTERNAL" : "POST";
        return "stage=" + stage
                + ",method=" + method
                + ",endpointKind=" + (stage == TriggerStage.DATA_SOURCE_BINDING_RESOLVE
                ? "DATA_SOURCE_BINDING_RESOLVE" : "PIPELINE_TRIGGER")
                + ",requestId=" + safeRequestId
                + ",httpStatus=" + (statusCode == null ? "NOT_AVAILABLE" : statusCode)
                + ",outcome=" + outcome
                + ",category=" + safeCategory;
    }

    /**
     * The resolved binding is not used, only checked for validity. trigger's own
     * IllegalArgumentException for a bad pipeline id is caught here too, and reported as
     * DATA_SOURCE_BINDING_INVALID.
     */
    @Override
    public AdapterResult triggerBound(BoundTriggerCommand command) {
        LocalDateTime now = LocalDateTime.now();
        try {
            resolver().resolve(command == null ? null : command.binding());
            // Passes the raw request id, which triggerStageDiagnostic filters to 32 hex digits
            // before logging.
            logBinding(command == null ? null : command.requestId(), null,
                    "SUCCESS", "NOT_AVAILABLE");
            return trigger(new TriggerCommand(command.requestId(), command.externalPipelineId()));
        } catch (RuntimeException exception) {
            logBinding(command == null ? null : command.requestId(), null, "REJECTED", "VALIDATION");
            return failure(AdapterStatus.FAILED, "DATA_SOURCE_BINDING_INVALID", now);
        }
    }

    private MetadataIngestionDataSourceResolver resolver() {
        if (dataSources == null) {
            throw new IllegalStateException("data source resolver unavailable");
        }
        return dataSources;
    }

    /**
     * validateStatusQuery throws for bad input before any request is sent. The identity check must
     * pass before the status history is read.
     */
    @Override
    public AdapterResult status(StatusQuery query) {
        validateStatusQuery(query);
        LocalDateTime now = LocalDateTime.now();
        // failure results echo the queried pipeline only once its identity has been confirmed
        boolean identityConfirmed = false;
        try {
            // A single client serves both requests here, so the secret is read once per status
            // call.
            RestClient client = client();
            JsonNode identity = client.get().uri(uri -> uri
                            .path("/services/ingestionPipelines/{id}")
                            .queryParam("fields", "service").build(query.externalPipelineId()))
                    .retrieve().body(JsonNode.class);
            // A mismatch does not echo the queried identity, because the pipeline returned belongs
            // to something else.
            if (!pipelineIdentityMatches(identity, query)) {
                return failure(AdapterStatus.UNKNOWN, "OPENMETADATA_PIPELINE_IDENTITY_MISMATCH", now);
            }
            identityConfirmed = true;
            JsonNode status = client.get().uri(uri -> uri
                            .path("/services/ingestionPipelines/{fqn}/pipelineStatus")
                            .queryParam("limit", STATUS_RESULT_LIMIT)
                            .build(query.externalPipelineFqn()))
                    .retrieve().body(JsonNode.class);
            return parseStatus(status, query, now);
        } catch (RestClientResponseException exception) {
            return failure(AdapterStatus.UNKNOWN, httpError(exception.getStatusCode()),
                    now, identityConfirmed ? query : null);
        } catch (ResourceAccessException exception) {
            return failure(AdapterStatus.UNKNOWN, "OPENMETADATA_STATUS_UNREACHABLE",
                    now, identityConfirmed ? query : null);
        } catch (RuntimeException exception) {
            return failure(AdapterStatus.UNKNOWN, "OPENMETADATA_STATUS_UNKNOWN",
                    now, identityConfirmed ? query : null);
        }
    }

    /**
     * Selects one run, either by exact run id or by discover's time window, and maps its state to
     * an adapter status. Empty or missing data gives STATUS_INCOMPLETE, and the query's pipeline
     * identity is echoed on every failure.
     */
    static AdapterResult parseStatus(JsonNode root, StatusQuery query, LocalDateTime now) {
        JsonNode data = root == null ? null : root.path("data");
        if (query == null || data == null || !data.isArray() || data.isEmpty()) {
            return failure(AdapterStatus.UNKNOWN, "OPENMETADATA_STATUS_INCOMPLETE", now, query);
        }
        JsonNode candidate;
        if (query.externalRunId() != null && !query.externalRunId().isBlank()) {
            candidate = null;
            // Only the first 20 samples are scanned. Two samples with the same run id are treated
            // as an incomplete, untrustworthy history.
            for (int index = 0; index < Math.min(STATUS_RESULT_LIMIT, data.size()); index++) {
                JsonNode sample = data.get(index);
                if (query.externalRunId().equals(runId(sample))) {
                    if (candidate != null) {
                        return failure(AdapterStatus.UNKNOWN, "OPENMETADATA_STATUS_INCOMPLETE", now, query);
                    }
                    candidate = sample;
                }
            }
        } else {
            Discovery discovery = discover(data, query);
            if (discovery.errorCode() != null) {
                return failure(AdapterStatus.UNKNOWN, discovery.errorCode(), now, query);
            }
            candidate = discovery.item();
        }
        // When no sample matched the run id, candidate is null, runId(null) is null, and the check
        // below returns STATUS_INCOMPLETE.
        String runId = runId(candidate);
        String state = text(candidate, "pipelineState");
        if (runId == null || state == null || (query.externalRunId() != null
                && !query.externalRunId().isBlank() && !query.externalRunId().equals(runId))) {
            return failure(AdapterStatus.UNKNOWN, "OPENMETADATA_STATUS_INCOMPLETE", now, query);
        }
        // Matching is case-insensitive, so "PartialSuccess" and "Stopped" both map to FAILED. An
        // unlisted state gives UNKNOWN with STATUS_UNRECOGNIZED.
        AdapterStatus adapterStatus = switch (state.toLowerCase()) {
            case "running", "queued" -> AdapterStatus.RUNNING;
            case "success", "successful" -> AdapterStatus.SUCCEEDED;
            case "failed", "failure", "partialsuccess", "stopped" -> AdapterStatus.FAILED;
            default -> AdapterStatus.UNKNOWN;
        };
        String code = adapterStatus == AdapterStatus.UNKNOWN
                ? "OPENMETADATA_STATUS_UNRECOGNIZED"
                : adapterStatus == AdapterStatus.FAILED ? "OPENMETADATA_RUN_FAILED" : null;
        return new AdapterResult(adapterStatus, null, null, query.externalPipelineId(),
                query.externalPipelineFqn(), runId, code,
                adapterStatus == AdapterStatus.UNKNOWN ? "外部运行状态暂不可识别" : "外部运行状态已同步", now,
                maximumMetric(candidate.path("status"), "records"), null);
    }

    /**
     * Exactly one run with a usable id must start in the half-open window [start, end). With start
     * 1000 and end 2000, timestamps 1000 and 1999 qualify, while 999 and 2000 do not. Samples
     * without a valid run id are skipped before their timestamps are read.
     */
    private static Discovery discover(JsonNode data, StatusQuery query) {
        Long start = query.startedAfterEpochMillis();
        Long end = query.startedBeforeEpochMillis();
        if (start == null || end == null || start <= 0 || end <= start
                || end - start > MAX_DISCOVERY_WINDOW_MILLIS) {
            return Discovery.failure("OPENMETADATA_RUN_TIME_UNTRUSTED");
        }
        // 19 samples can be trusted as the whole history, but 20 may mean the limit cut off older
        // runs, so the window is reported as incomplete.
        if (data.size() >= STATUS_RESULT_LIMIT) {
            return Discovery.failure("OPENMETADATA_RUN_WINDOW_INCOMPLETE");
        }
        List<TimedCandidate> candidates = new ArrayList<>();
        boolean untrustedTimestamp = false;
        for (int index = 0; index < data.size(); index++) {
            JsonNode sample = data.get(index);
            String runId = runId(sample);
            if (runId == null) {
                continue;
            }
            Long timestamp = positiveLong(sample, "timestamp");
            // A single kept sample without a positive integer timestamp makes the whole response
            // untrusted, even if another sample falls cleanly inside the window.
            if (timestamp == null) {
                untrustedTimestamp = true;
            } else if (timestamp >= start && timestamp < end) {
                candidates.add(new TimedCandidate(sample, timestamp, runId));
            }
        }
        if (untrustedTimestamp) {
            return Discovery.failure("OPENMETADATA_RUN_TIME_UNTRUSTED");
        }
        candidates.sort(Comparator.comparingLong(TimedCandidate::timestamp)
                .thenComparing(TimedCandidate::runId));
        if (candidates.isEmpty()) return Discovery.failure("OPENMETADATA_RUN_NOT_FOUND");
        if (candidates.size() != 1) return Discovery.failure("OPENMETADATA_RUN_AMBIGUOUS");
        return new Discovery(candidates.getFirst().item(), null);
    }

    /**
     * The id comparison is exact and case-sensitive, so an upper-case id in the query does not
     * match a lower-case id in the response.
     */
    static boolean pipelineIdentityMatches(JsonNode response, StatusQuery query) {
        return query != null && query.externalPipelineId() != null && query.externalPipelineFqn() != null
                && query.externalPipelineId().equals(uuid(response, "id"))
                && query.externalPipelineFqn().equals(text(response, "fullyQualifiedName"));
    }

    static boolean pipelineIdentityMatches(JsonNode response, String expectedId, String expectedFqn) {
        return response != null && expectedId != null && expectedFqn != null
                && expectedId.equals(uuid(response, "id"))
                && expectedFqn.equals(text(response, "fullyQualifiedName"));
    }

    /**
     * The time window is required only when no run id is given. The same window limits are checked
     * again in discover.
     */
    private static void validateStatusQuery(StatusQuery query) {
        if (query == null || query.externalPipelineFqn() == null || query.externalPipelineFqn().isBlank()) {
            throw new IllegalArgumentException("pipeline fqn无效");
        }
        requireUuid(query.externalPipelineId(), "pipeline id");
        if (query.externalRunId() == null || query.externalRunId().isBlank()) {
            Long start = query.startedAfterEpochMillis();
            Long end = query.startedBeforeEpochMillis();
            if (start == null || end == null || start <= 0 || end <= start
                    || end - start > MAX_DISCOVERY_WINDOW_MILLIS) {
                throw new IllegalArgumentException("运行发现时间窗无效");
            }
        }
    }

    /**
     * A run id must be 1 to 64 characters from letters, digits and _.:+-. Anything else is treated
     * as absent.
     */
    private static String runId(JsonNode sample) {
        String runId = text(sample, "runId");
        return runId != null && runId.matches("[A-Za-z0-9_.:+-]{1,64}") ? runId : null;
    }

    /**
     * Only integral JSON numbers greater than zero count. The text "1700" and the number 0 both
     * give null.
     */
    private static Long positiveLong(JsonNode sample, String field) {
        JsonNode node = sample == null ? null : sample.path(field);
        return node != null && node.isIntegralNumber() && node.canConvertToLong()
                && node.asLong() > 0 ? node.asLong() : null;
    }

    private static Long maximumMetric(JsonNode records, String metric) {
        if (records == null || !records.isArray()) {
            return null;
        }
        Long result = null;
        for (JsonNode value : records) {
            JsonNode metricNode = value.path(metric);
            if (metricNode.isIntegralNumber() && metricNode.canConvertToLong()
                    && metricNode.asLong() >= 0) {
                result = result == null ? metricNode.asLong() : Math.max(result, metricNode.asLong());
            }
        }
        return result;
    }

    private record TimedCandidate(JsonNode item, long timestamp, String runId) {
    }

    /**
     * Keeps the discovered pipeline together with its service id and FQN, which the table scan
     * needs for tableIdentityMatches.
     */
    private record BoundPipelineCandidate(JsonNode pipeline, String serviceId, String serviceFqn) {
    }

    /**
     * In the shown uses, exactly one of item and errorCode is set.
     */
    private record Discovery(JsonNode item, String errorCode) {
        static Discovery failure(String errorCode) {
            return new Discovery(null, errorCode);
        }
    }

    /**
     * Ordinary API calls use the configured general read timeout.
     */
    private RestClient client() {
        return client(properties.getReadTimeoutMillis());
    }

    private RestClient pipelineDeployClient() {
        return client(properties.getPipelineDeployReadTimeoutMillis());
    }

    /**
     * Without an injected client, each call builds a new HttpClient and RestClient and reads the
     * token file again. The connect timeout comes from properties, and the read timeout from the
     * argument.
     */
    private RestClient client(int readTimeoutMillis) {
        if (injectedClient != null) {
            return injectedClient;
        }
        // A malformed api-url fails here before the token file is read.
        URI.create(required(properties.getApiUrl(), "OpenMetadata api-url"));
        JdkClientHttpRequestFactory requestFactory = new JdkClientHttpRequestFactory(HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(properties.getConnectTimeoutMillis())).build());
        requestFactory.setReadTimeout(Duration.ofMillis(readTimeoutMillis));
        String token = resolveSecret(required(properties.getTokenRef(), "OpenMetadata token-ref"));
        // The token is sent as a Bearer Authorization header on every request made through this
        // client.
        return RestClient.builder()
                .baseUrl(apiBaseUri().toString())
                .requestFactory(requestFactory)
                .defaultHeader("Authorization", "Bearer " + token)
                .build();
    }

    /**
     * Only http or https URLs with a host and no user info are accepted. Trailing slashes are
     * removed before /api/v1 is appended, so a base path of /om/ becomes /om/api/v1.
     */
    private URI apiBaseUri() {
        URI apiUrl = URI.create(required(properties.getApiUrl(), "OpenMetadata api-url"));
        if (!"http".equals(apiUrl.getScheme()) && !"https".equals(apiUrl.getScheme())
                || apiUrl.getHost() == null || apiUrl.getUserInfo() != null) {
            throw new IllegalStateException("OpenMetadata api-url无效");
        }
        return URI.create(apiUrl.toString().replaceAll("/+$", "") + "/api/v1");
    }

    /**
     * A resolver is rooted at secret-root and limited to this reference's fingerprint. The
     * character copy is zeroed after the String is built, and stripTrailing removes a trailing
     * newline from the file.
     */
    private String resolveSecret(String reference) {
        SecretRef ref = new SecretRef(reference);
        ReadOnlyFileSecretResolver resolver =
                new ReadOnlyFileSecretResolver(Path.of(properties.getSecretRoot()));
        try (SecretMaterial material = resolver.resolve(ref,
                new SecretResolveContext(0L, Set.of(ref.fingerprint())))) {
            char[] value = material.copy();
            try {
                return new String(value).stripTrailing();
            } finally {
                Arrays.fill(value, '\0');
            }
        }
    }

    /**
     * Map.of throws NullPointerException for null values. Inside submit, that surfaces as
     * SUBMIT_UNKNOWN.
     */
    Map<String, Object> databaseService(SubmitCommand command) {
        return Map.of(
                "name", runServiceName(command.requestId()),
                "serviceType", serviceType(command.connection()),
                "connection", Map.of("config", databaseConfig(command.connection())));
    }

    /**
     * Example: a 32-hex id written in upper case becomes "dg_md_" followed by the same digits in
     * lower case. Any other format throws.
     */
    static String runServiceName(String requestId) {
        if (requestId == null || !requestId.matches("[0-9a-fA-F]{32}")) {
            throw new IllegalArgumentException("运行请求标识无效");
        }
        return "dg_md_" + requestId.toLowerCase(Locale.ROOT);
    }

    /**
     * The pipeline name is "metadata_" plus the service name, which is what existingPipelineFqn
     * expects later. A null scheduleInterval or timezone makes Map.of throw.
     */
    static Map<String, Object> ingestionPipeline(SubmitCommand command, String serviceId) {
        return Map.of(
                "name", "metadata_" + runServiceName(command.requestId()),
                "pipelineType", "metadata",
                "service", Map.of("id", serviceId, "type", "databaseService"),
                "sourceConfig", Map.of("config", Map.of(
                        "type", "DatabaseMetadata",
                        "incremental", Map.of("enabled", command.incremental()),
                        "markDeletedTables", true,
                        "databaseFilterPattern", pattern(command.databaseFilter()),
                        "schemaFilterPattern", pattern(command.schemaFilter()),
                        "tableFilterPattern", pattern(command.tableFilter()))),
                "airflowConfig", Map.of(
                        "scheduleInterval", command.scheduleInterval(),
                        "pipelineTimezone", command.timezone()),
                "loggerLevel", "INFO");
    }

    /**
     * A null filter, or null include or exclude lists, are sent as empty lists, so the pattern
     * keys are always present.
     */
    private static Map<String, Object> pattern(FilterPattern source) {
        return Map.of(
                "includes", source == null || source.includes() == null ? List.of() : source.includes(),
                "excludes", source == null || source.excludes() == null ? List.of() : source.excludes());
    }

    /**
     * The request id goes into the workflow name without filtering. A null connectorName makes
     * Map.of throw, which verify reports as VERIFY_UNKNOWN.
     */
    private Map<String, Object> testConnectionWorkflow(VerifyCommand command) {
        return Map.of(
                "name", "verify_" + command.requestId(),
                "workflowType", "TEST_CONNECTION",
                "request", Map.of(
                        "serviceType", "Database",
                        "connectionType", serviceType(command.connection()),
                        "serviceName", command.connectorName(),
                        "connection", Map.of("config", databaseConfig(command.connection()))));
    }

    /**
     * Builds three body shapes. DORIS sends scheme doris, databaseSchema and a top-level password.
     * MYSQL sends databaseName with the password under authType. Every other type sends
     * databaseSchema with the password under authType and a scheme chosen by the switch below.
     */
    Map<String, Object> databaseConfig(MySqlConnection connection) {
        String serviceType = serviceType(connection);
        if ("DORIS".equals(connection.connectorType())) {
            return Map.of(
                    "type", serviceType,
                    "scheme", "doris",
                    "hostPort", connection.hostPort(),
                    "databaseSchema", connection.databaseSchema(),
                    "username", connection.username(),
                    "password", resolveSecret(connection.secretRef()));
        }
        String scheme = switch (connection.connectorType()) {
            case "DORIS" -> "mysql+pymysql";
            case "HIVE" -> "hive";
            default -> "mysql+pymysql";
        };
        if ("MYSQL".equals(connection.connectorType())) {
            return Map.of(
                    "type", serviceType,
                    "scheme", "mysql+pymysql",
                    "hostPort", connection.hostPort(),
                    "databaseName", connection.databaseSchema(),
                    "username", connection.username(),
                    "authType", Map.of("password", resolveSecret(connection.secretRef())));
        }
        return Map.of(
                "type", serviceType,
                "scheme", scheme,
                "hostPort", connection.hostPort(),
                "databaseSchema", connection.databaseSchema(),
                "username", connection.username(),
                "authType", Map.of("password", resolveSecret(connection.secretRef())));
    }

    /**
     * DORIS and HIVE map to their service types, and every other value maps to "Mysql". A null
     * connectorType throws NullPointerException, because Java rejects switching on a null String.
     */
    static String serviceType(MySqlConnection connection) {
        return switch (connection.connectorType()) {
            case "DORIS" -> "Doris";
            case "HIVE" -> "Hive";
            default -> "Mysql";
        };
    }

    /**
     * Requires an object body whose code is in the 2xx range and whose reason does not mention
     * "disabled". For example {"code":200,"reason":"client disabled"} fails, and
     * pipelineUnavailable then reports CLIENT_DISABLED.
     */
    static boolean clientAvailable(JsonNode status) {
        if (status == null || !status.isObject()) return false;
        String reason = text(status, "reason");
        Integer code = status.path("code").canConvertToInt() ? status.path("code").asInt() : null;
        return code != null && code >= 200 && code < 300
                && (reason == null || !reason.toLowerCase().contains("disabled"));
    }

    /**
     * Uses the same rule as clientAvailable without requiring an object. A non-object node has no
     * code, so it fails.
     */
    static boolean successfulClientResponse(JsonNode response) {
        return response != null && response.path("code").canConvertToInt()
                && response.path("code").asInt() >= 200 && response.path("code").asInt() < 300
                && (text(response, "reason") == null
                || !text(response, "reason").toLowerCase().contains("disabled"));
    }

    /**
     * Both the workflow status and its response status must be exactly "Successful". A null
     * workflow fails at the first comparison, before path() is reached.
     */
    static boolean workflowSuccessful(JsonNode workflow) {
        return "Successful".equals(text(workflow, "status"))
                && "Successful".equals(text(workflow.path("response"), "status"));
    }

    /**
     * Checks are made in order, and anything inconclusive gives UNKNOWN. Both statuses must be
     * Successful or Failed, a Failed workflow needs a Failed response, and the steps must be well
     * formed with at least one mandatory step. A failed mandatory step gives FAILED, while
     * Successful and Successful with every mandatory step passed gives READY.
     */
    static AdapterResult verificationResult(JsonNode workflow, String connectorName,
                                            String workflowId, LocalDateTime now) {
        if (workflow == null || !workflow.isObject()) {
            return failure(AdapterStatus.UNKNOWN,
                    "OPENMETADATA_TEST_CONNECTION_NOT_SUCCESSFUL", now);
        }
        String workflowStatus = text(workflow, "status");
        if (!"Successful".equals(workflowStatus) && !"Failed".equals(workflowStatus)) {
            return failure(AdapterStatus.UNKNOWN,
                    "OPENMETADATA_TEST_CONNECTION_NOT_SUCCESSFUL", now);
        }
        JsonNode testResult = workflow.path("response");
        String resultStatus = text(testResult, "status");
        if (!"Successful".equals(resultStatus) && !"Failed".equals(resultStatus)) {
            return failure(AdapterStatus.UNKNOWN,
                    "OPENMETADATA_TEST_CONNECTION_NOT_SUCCESSFUL", now);
        }
        if ("Failed".equals(workflowStatus) && !"Failed".equals(resultStatus)) {
            return failure(AdapterStatus.UNKNOWN,
                    "OPENMETADATA_TEST_CONNECTION_NOT_SUCCESSFUL", now);
        }
        MandatoryStepResult mandatory = mandatoryStepResult(testResult.path("steps"));
        if (mandatory == MandatoryStepResult.INCOMPLETE) {
            return failure(AdapterStatus.UNKNOWN,
                    "OPENMETADATA_TEST_CONNECTION_NOT_SUCCESSFUL", now);
        }
        if (mandatory == MandatoryStepResult.FAILED) {
            return failure(AdapterStatus.FAILED,
                    "OPENMETADATA_TEST_CONNECTION_REJECTED", now);
        }
        return new AdapterResult(AdapterStatus.READY, null, connectorName, null, null,
                workflowId, null, "连接验证已由官方工作流确认成功", now);
    }

    private enum MandatoryStepResult {
        SUCCEEDED,
        FAILED,
        INCOMPLETE
    }

    /**
     * One malformed step before any failed mandatory step gives INCOMPLETE. The first failed
     * mandatory step returns FAILED at once, and later steps are not examined.
     * [{"name":"A","mandatory":false,"passed":false}] gives INCOMPLETE, because it has no
     * mandatory step.
     */
    private static MandatoryStepResult mandatoryStepResult(JsonNode steps) {
        if (steps == null || !steps.isArray() || steps.isEmpty()) {
            return MandatoryStepResult.INCOMPLETE;
        }
        boolean hasMandatoryStep = false;
        for (JsonNode step : steps) {
            if (step == null || !step.isObject() || !step.path("name").isTextual()
                    || step.path("name").asText().isBlank()
                    || !step.path("mandatory").isBoolean()
                    || !step.path("passed").isBoolean()) {
                return MandatoryStepResult.INCOMPLETE;
            }
            if (!step.path("mandatory").asBoolean()) {
                continue;
            }
            hasMandatoryStep = true;
            if (!step.path("passed").asBoolean()) {
                return MandatoryStepResult.FAILED;
            }
        }
        return hasMandatoryStep
                ? MandatoryStepResult.SUCCEEDED : MandatoryStepResult.INCOMPLETE;
    }

    private static boolean workflowTerminal(JsonNode workflow) {
        String status = text(workflow, "status");
        return "Successful".equals(status) || "Failed".equals(status);
    }

    /**
     * There is no sleep after the last attempt, so waiting totals at most 9 x 400 = 3600 ms plus
     * the ten request times. An interrupt restores the thread's flag and returns the latest body
     * seen.
     */
    private static JsonNode awaitWorkflow(RestClient client, String workflowId) {
        JsonNode latest = null;
        // poll up to ten times, 400 ms apart, until the workflow reaches a terminal status
        for (int attempt = 0; attempt < 10; attempt++) {
            latest = client.get().uri("/automations/workflows/{id}", workflowId)
                    .retrieve().body(JsonNode.class);
            if (workflowTerminal(latest)) {
                return latest;
            }
            if (attempt < 9) {
                try {
                    TimeUnit.MILLISECONDS.sleep(400);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return latest;
                }
            }
        }
        return latest;
    }

    /**
     * Blank fields throw required()'s own message from outside the try. Pattern failures and
     * secretRef problems throw the generic message. hostPort must be a host of letters, digits and
     * ._- with a port of 1 to 5 digits, and secretRef must use the file scheme with no ".." in its
     * raw path.
     */
    static void validate(MySqlConnection connection) {
        if (connection == null
                || !required(connection.hostPort(), "hostPort").matches("[A-Za-z0-9._-]+:[0-9]{1,5}")
                || connection.hostPort().contains("@")
                || !required(connection.databaseSchema(), "databaseSchema").matches("[A-Za-z0-9_$-]{1,128}")
                || !required(connection.username(), "username").matches("[^:@/\\s]{1,128}")) {
            throw new IllegalArgumentException("MySQL连接配置无效");
        }
        try {
            SecretRef secretRef = new SecretRef(required(connection.secretRef(), "secretRef"));
            if (!"file".equals(secretRef.scheme()) || secretRef.uri().getRawPath().contains("..")) {
                throw new IllegalArgumentException("MySQL连接配置无效");
            }
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("MySQL连接配置无效");
        }
    }

    /**
     * 401, 403 and 429 get their own codes, and every 5xx is UNAVAILABLE. Any other status, such
     * as 400, 404 or 409, is REQUEST_REJECTED.
     */
    private static String httpError(org.springframework.http.HttpStatusCode status) {
        if (status.value() == 401) return "OPENMETADATA_AUTH_REJECTED";
        if (status.value() == 403) return "OPENMETADATA_PERMISSION_DENIED";
        if (status.value() == 429) return "OPENMETADATA_RATE_LIMITED";
        if (status.is5xxServerError()) return "OPENMETADATA_UNAVAILABLE";
        return "OPENMETADATA_REQUEST_REJECTED";
    }

    private static String httpError(VerifyStage stage,
                                    org.springframework.http.HttpStatusCode status) {
        if (stage == VerifyStage.WORKFLOW_TRIGGER && status.value() == 400) {
            return "OPENMETADATA_TEST_CONNECTION_REJECTED";
        }
        return httpError(status);
    }

    /**
     * 5xx and 408 may succeed if retried, so they are UNKNOWN. Every other error status, for
     * example 400 or 409, is FAILED.
     */
    private static AdapterStatus httpFailureStatus(
            org.springframework.http.HttpStatusCode status) {
        return status.is5xxServerError() || status.value() == 408
                ? AdapterStatus.UNKNOWN : AdapterStatus.FAILED;
    }

    /**
     * Reads the body code, with a missing code read as 0. Only 4xx codes other than 408 are
     * FAILED.
     */
    private static AdapterStatus clientFailureStatus(JsonNode response) {
        int code = response == null ? 0 : response.path("code").asInt(0);
        return code >= 400 && code < 500 && code != 408
                ? AdapterStatus.FAILED : AdapterStatus.UNKNOWN;
    }

    private static AdapterResult pipelineUnavailable(JsonNode status, LocalDateTime now) {
        String reason = text(status, "reason");
        return reason != null && reason.toLowerCase(Locale.ROOT).contains("disabled")
                ? failure(AdapterStatus.FAILED, "OPENMETADATA_PIPELINE_CLIENT_DISABLED", now)
                : failure(AdapterStatus.UNKNOWN, "OPENMETADATA_STATUS_INCOMPLETE", now);
    }

    /**
     * The summary text is chosen by failureSummary from the code, and all identity fields are
     * null.
     */
    private static AdapterResult failure(AdapterStatus status, String code, LocalDateTime now) {
        return new AdapterResult(status, null, null, null, null, null, code, failureSummary(code), now);
    }

    /**
     * With a query, the result echoes its pipeline id and FQN so the caller can still tell which
     * pipeline the failure concerns.
     */
    private static AdapterResult failure(AdapterStatus status, String code,
                                         LocalDateTime now, StatusQuery query) {
        return query == null
                ? failure(status, code, now)
                : new AdapterResult(status, null, null, query.externalPipelineId(),
                query.externalPipelineFqn(), null, code, failureSummary(code), now);
    }

    private static AdapterResult submissionFailure(AdapterStatus status, String code,
                                                   LocalDateTime now, String serviceId,
                                                   String serviceName, String pipelineId,
                                                   String pipelineFqn) {
        return new AdapterResult(status, serviceId, serviceName, pipelineId, pipelineFqn,
                null, code, failureSummary(code), now);
    }

    /**
     * Codes for unconfirmable runs share one message. Codes not listed, such as REQUEST_REJECTED
     * or TIMEOUT_OR_UNREACHABLE, fall back to the generic message.
     */
    private static String failureSummary(String code) {
        return switch (code) {
            case "OPENMETADATA_AUTH_REJECTED" -> "OpenMetadata服务凭据无效或已过期，请联系管理员更新服务凭据";
            case "OPENMETADATA_PERMISSION_DENIED" -> "OpenMetadata服务账号权限不足，请联系管理员检查采集权限";
            case "OPENMETADATA_PIPELINE_CLIENT_DISABLED" -> "OpenMetadata采集执行服务未启用，请联系管理员检查执行器";
            case "OPENMETADATA_PIPELINE_IDENTITY_MISMATCH", "OPENMETADATA_RUN_TIME_UNTRUSTED",
                    "OPENMETADATA_RUN_AMBIGUOUS", "OPENMETADATA_RUN_WINDOW_INCOMPLETE" ->
                    "外部运行无法唯一确认，请稍后同步状态，勿重复执行";
            case "OPENMETADATA_RUN_NOT_FOUND" -> "尚未发现可确认的外部运行，请稍后同步状态，勿重复执行";
            case "DATA_SOURCE_BINDING_INVALID" -> "已选数据源不可用或已变化，请重新选择";
            default -> "采集操作未完成，请刷新详情并检查执行服务与配置";
        };
    }

    /**
     * Only textual nodes count, so {"id":5} gives null. Values are trimmed, and an empty result or
     * one over 200 characters also gives null.
     */
    private static String text(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.path(field);
        if (value == null || !value.isTextual()) {
            return null;
        }
        String text = value.asText().trim();
        return text.isEmpty() || text.length() > 200 ? null : text;
    }

    /**
     * Checks only the character set and a length of 32 to 36. This is looser than validUuid, so an
     * undashed 32-hex id passes here.
     */
    private static String uuid(JsonNode node, String field) {
        String value = text(node, field);
        return value != null && value.matches("[0-9a-fA-F-]{32,36}") ? value : null;
    }

    /**
     * Applies the same character and length rule as uuid(), but throws IllegalArgumentException
     * with the given label instead of returning null.
     */
    private static void requireUuid(String value, String label) {
        if (value == null || !value.matches("[0-9a-fA-F-]{32,36}")) {
            throw new IllegalArgumentException(label + "无效");
        }
    }

    /**
     * Returns the value trimmed, so callers such as validate test the pattern against the trimmed
     * text and not the raw field.
     */
    private static String required(String value, String label) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(label + "不能为空");
        }
        return value.trim();
    }
}
