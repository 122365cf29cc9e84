/*
 * Drives an Apache DolphinScheduler server over its REST API to create, release, start and read
 * back workflows. Each public call builds a fresh RestClient with a token resolved through
 * M2SecretReader, resolves the project code from configuration or by name, then issues requests
 * whose JSON answers must pass requireSuccess. ensureAndStart keys a five-stage SHELL chain by run
 * ID and starts a new instance on every call; startOnce keys a caller-built workflow by name and
 * description and reuses its newest instance. status maps the server's instance state onto
 * NormalizedExternalStatus, or runs a deliberate short-timeout probe instead.
 */
package cn.bririro.datagov.integration.m2;

import cn.bririro.common.json.utils.JsonUtils;
import cn.bririro.datagov.integration.api.NormalizedExternalStatus;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * DolphinScheduler工作流适配器。
 *
 * <p>相同Run重试复用既有定义以保持编排幂等，作业状态回读外部实例。</p>
 */
@Component
public class DolphinSchedulerAdapter {
    /**
     * Order matters: ensureAndStart points each task at the previous index, and createDefinition
     * lays tasks out left to right in this order.
     */
    private static final List<String> STAGES = List.of("SEATUNNEL", "HIVE", "DORIS", "OPENMETADATA", "FINALIZE");

    /**
     * Read on every call for API URL, token reference and project code or name; nothing derived
     * from it is cached here.
     */
    private final M2IntegrationProperties properties;
    /**
     * Resolves the token reference each time a client is built.
     */
    private final M2SecretReader secrets;

    public DolphinSchedulerAdapter(M2IntegrationProperties properties, M2SecretReader secrets) {
        this.properties = properties;
        this.secrets = secrets;
    }

    /**
     * The name depends only on runId, so a retried run reuses its stored definition, yet every
     * call posts a new start and yields a new instance. Example: runId 42 looks up aixun_m2_run_42
     * and, if absent, creates tasks m2_seatunnel through m2_finalize, each with timeoutMinutes 10
     * and failRetryTimes 0.
     */
    public StartResult ensureAndStart(long runId, String requestId) {
        RestClient client = client();
        long projectCode = projectCode(client);
        String workflowName = "aixun_m2_run_" + runId;
        JsonNode found = findDefinition(client, projectCode, workflowName);
        // Only absence triggers creation; a definition found under this name is reused whatever
        // its tasks or description.
        String definitionCode = found == null ? null : found.path("code").asText();
        if (definitionCode == null) {
            List<ShellTask> tasks = new ArrayList<>();
            for (int i = 0; i < STAGES.size(); i++) {
                // Every stage after the first waits for the one before it: one chain from SEATUNNEL to FINALIZE.
                tasks.add(new ShellTask("m2_" + STAGES.get(i).toLowerCase(), "M2-GOLDEN-001 " + STAGES.get(i)
                        + " requestId=" + requestId, callbackScript(runId, STAGES.get(i)),
                        i == 0 ? List.of() : List.of(i - 1), 10, 0));
            }
            // The description embeds the run ID, but unlike in startOnce it is never compared when
            // a definition is reused.
            definitionCode = createDefinition(client, projectCode, workflowName,
                    "M2-GOLDEN-001 immutable run " + runId, tasks);
        }
        // Returning the name lets callers look up the same definition again.
        return new StartResult(definitionCode, start(client, projectCode, definitionCode), workflowName);
    }

    /**
     * Runs the workflow of this name once: the first call creates, releases and starts it; a later call with the
     * same description answers its latest instance (and starts it only when none was). Another description under
     * the name is refused with {@link DefinitionConflict}.
     */
    public Started startOnce(String workflowName, String description, List<ShellTask> tasks) {
        // Client and project code are resolved afresh on every call.
        RestClient client = client();
        long projectCode = projectCode(client);
        JsonNode found = findDefinition(client, projectCode, workflowName);
        // A same-named definition counts as this workflow only if its description matches exactly;
        // its tasks are never compared.
        if (found != null && !description.equals(found.path("description").asText())) {
            throw new DefinitionConflict();
        }
        // createDefinition releases the definition before returning, so a start can follow
        // straight away.
        String definitionCode = found != null ? found.path("code").asText()
                : createDefinition(client, projectCode, workflowName, description, tasks);
        // A freshly created definition cannot have instances, so the lookup is skipped; for a
        // found one, no instance leads to a new start reported with reused false.
        String latest = found == null ? null : latestInstance(client, projectCode, definitionCode);
        return latest != null ? new Started(Long.toString(projectCode), definitionCode, latest, true)
                : new Started(Long.toString(projectCode), definitionCode, start(client, projectCode, definitionCode),
                false);
    }

    /**
     * Starts one instance and returns its ID, read as the first element of data; a blank ID, such
     * as from an empty data array, throws rather than returning empty text.
     */
    private String start(RestClient client, long projectCode, String definitionCode) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("workflowDefinitionCode", definitionCode);
        form.add("scheduleTime", "");
        form.add("failureStrategy", "END");
        form.add("warningType", "NONE");
        form.add("workflowInstancePriority", "MEDIUM");
        form.add("workerGroup", "default");
        form.add("tenantCode", "aixun_m2");
        form.add("dryRun", "0");
        JsonNode started = postForm(client,
                "/projects/" + projectCode + "/executors/start-workflow-instance", form);
        String instanceId = started.path("data").path(0).asText();
        if (instanceId.isBlank()) {
            throw new IllegalStateException("DolphinScheduler提交未返回实例ID");
        }
        return instanceId;
    }

    /**
     * The newest instance of a definition (the first of the list, which runs newest first), null when there is none.
     */
    private String latestInstance(RestClient client, long projectCode, String definitionCode) {
        // pageSize 1 suffices because only the first entry is read; an absent entry or id gives
        // blank text, turned into null.
        String id = firstPage(client, "/projects/{projectCode}/workflow-instances", projectCode,
                "workflowDefinitionCode", definitionCode, 1, "DolphinScheduler实例查询失败").path(0).path("id").asText();
        return id.isBlank() ? null : id;
    }

    /** The first page of a project's list filtered by one parameter: the page's totalList. */
    private static JsonNode firstPage(RestClient client, String path, long projectCode, String parameter,
                                      String value, int pageSize, String message) {
        // build(projectCode) fills the {projectCode} placeholder in the path; the filter parameter
        // and paging go in as query parameters.
        JsonNode response = client.get()
                .uri(builder -> builder.path(path)
                        .queryParam(parameter, value)
                        .queryParam("pageNo", 1)
                        .queryParam("pageSize", pageSize)
                        .build(projectCode))
                .retrieve()
                .body(JsonNode.class);
        // The envelope is checked before data is read, so a failed or empty response throws with
        // the caller's message rather than looking like an empty list.
        requireSuccess(response, message);
        // A missing data or totalList yields a Jackson missing node, not null, so callers' path(0)
        // and isArray checks need no null test.
        return response.path("data").path("totalList");
    }

    /**
     * With shortTimeoutProbe false, reads the instance by ID and normalizes its state; with true,
     * the ID is not used and the call only tests whether a 1 ms read timeout trips.
     */
    public InstanceResult status(String instanceId, boolean shortTimeoutProbe) {
        RestClient normalClient = client();
        // Resolved even for the probe, so a failed project lookup throws before the probe starts.
        long projectCode = projectCode(normalClient);
        if (shortTimeoutProbe) {
            try {
                // Uses the 2 ms connect and 1 ms read timeout client; reaching the body means the
                // server answered inside those limits, and an HTTP error status raises an
                // exception this catch does not take.
                shortTimeoutClient().get().uri("/swagger.json").retrieve().body(String.class);
                return new InstanceResult("PROBE_COMPLETED", NormalizedExternalStatus.UNKNOWN,
                        "DOLPHINSCHEDULER_TIMEOUT_NOT_OBSERVED",
                        "短超时探针未产生预期超时");
            } catch (ResourceAccessException expected) {
                // ResourceAccessException wraps I/O failures such as the timeout; status stays
                // UNKNOWN because the instance itself was never read.
                return new InstanceResult("CALLER_TIMEOUT", NormalizedExternalStatus.UNKNOWN,
                        "DOLPHINSCHEDULER_CALLER_TIMEOUT",
                        "调用方超时；外部实例状态待对账");
            }
        }
        JsonNode response = normalClient.get()
                .uri("/projects/{projectCode}/workflow-instances/{instanceId}", projectCode, instanceId)
                .retrieve().body(JsonNode.class);
        requireSuccess(response, "DolphinScheduler实例回读失败");
        // A response without data.state reads as UNKNOWN, which normalize keeps as UNKNOWN.
        String sourceStatus = response.path("data").path("state").asText("UNKNOWN");
        NormalizedExternalStatus normalized = normalize(sourceStatus);
        // Error code and summary are set only for FAILED; every other state, CANCELED and UNKNOWN
        // included, returns both as null.
        String errorCode = normalized == NormalizedExternalStatus.FAILED
                ? "DOLPHINSCHEDULER_FAILURE" : null;
        String summary = normalized == NormalizedExternalStatus.FAILED
                ? "DolphinScheduler依赖任务失败，可按实例ID查看安全日志" : null;
        return new InstanceResult(sourceStatus, normalized, errorCode, summary);
    }

    /**
     * Only the first page of 20 search results is checked, and only an exact name match counts.
     * Returns null when nothing matches, else the definition (code, name, description).
     */
    private JsonNode findDefinition(RestClient client, long projectCode, String name) {
        JsonNode list = firstPage(client, "/projects/{projectCode}/workflow-definition", projectCode, "searchVal",
                name, 20, "DolphinScheduler定义查询失败");
        // A totalList that is not an array counts as no match.
        if (list.isArray()) {
            for (JsonNode item : list) {
                if (name.equals(item.path("name").asText())) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * A configured code made only of digits is used without any request; anything else, null
     * included, falls back to an exact-name search among the first 20 projects. Example: "1234"
     * returns 1234 directly; a digit string too long for a long makes parseLong throw
     * NumberFormatException.
     */
    private long projectCode(RestClient client) {
        String configured = properties.getDolphinscheduler().getProjectCode();
        if (configured != null && configured.matches("[0-9]+")) {
            return Long.parseLong(configured);
        }
        String name = properties.getDolphinscheduler().getProjectName();
        JsonNode response = client.get()
                .uri(builder -> builder.path("/projects")
                        .queryParam("searchVal", name)
                        .queryParam("pageNo", 1)
                        .queryParam("pageSize", 20)
                        .build())
                .retrieve()
                .body(JsonNode.class);
        requireSuccess(response, "DolphinScheduler项目查询失败");
        JsonNode list = response.path("data").path("totalList");
        if (list.isArray()) {
            for (JsonNode item : list) {
                if (name.equals(item.path("name").asText())) {
                    // The first exact name match wins; a missing code field reads as 0.
                    return item.path("code").asLong();
                }
            }
        }
        // Reached when no project on that page carries exactly the configured name.
        throw new IllegalStateException("DolphinScheduler专属项目不存在");
    }

    /**
     * Asks the server for one task code per ShellTask, builds task, relation and location JSON,
     * posts the definition, then releases it ONLINE; the returned definition code is what start
     * and latestInstance use.
     */
    private String createDefinition(RestClient client, long projectCode, String name, String description,
                                    List<ShellTask> shellTasks) {
        JsonNode codesResponse = client.get()
                .uri(builder -> builder.path("/projects/{projectCode}/task-definition/gen-task-codes")
                        .queryParam("genNum", shellTasks.size())
                        .build(projectCode))
                .retrieve()
                .body(JsonNode.class);
        requireSuccess(codesResponse, "DolphinScheduler任务编码生成失败");
        List<Long> codes = new ArrayList<>();
        // Codes are kept in response order and bound to tasks by index, so task i gets codes[i]
        // and the after indexes resolve through the same list.
        codesResponse.path("data").forEach(node -> codes.add(node.asLong()));
        // Each task needs its own code. With five stages exactly five codes must come back.
        if (codes.size() != shellTasks.size()) {
            throw new IllegalStateException("DolphinScheduler任务编码数量不完整");
        }
        ArrayNode tasks = JsonUtils.getObjectMapper().createArrayNode();
        ArrayNode relations = JsonUtils.getObjectMapper().createArrayNode();
        ArrayNode locations = JsonUtils.getObjectMapper().createArrayNode();
        for (int i = 0; i < shellTasks.size(); i++) {
            long code = codes.get(i);
            ShellTask shell = shellTasks.get(i);
            ObjectNode task = tasks.addObject();
            task.put("code", code);
            task.put("name", shell.name());
            task.put("version", 0);
            task.put("description", shell.description());
            task.put("delayTime", 0);
            task.put("taskType", "SHELL");
            ObjectNode params = task.putObject("taskParams");
            params.putArray("localParams");
            params.put("rawScript", shell.script());
            params.putArray("resourceList");
            task.put("flag", "YES");
            task.put("taskPriority", "MEDIUM");
            task.put("workerGroup", "default");
            task.put("environmentCode", -1);
            // Only name, description, script, retries, timeout and dependencies vary between
            // tasks; every other task field is the same for all tasks created here.
            task.put("failRetryTimes", shell.failRetryTimes());
            task.put("failRetryInterval", 1);
            task.put("timeoutFlag", "OPEN");
            task.put("timeoutNotifyStrategy", "WARN");
            task.put("timeout", shell.timeoutMinutes());
            // Code 0 marks a task as having no predecessor; else one relation per task it waits for.
            for (Integer after : shell.after().isEmpty() ? List.<Integer>of(-1) : shell.after()) {
                ObjectNode relation = relations.addObject();
                relation.put("name", "");
                // Example: HIVE at index 1 with after [0] gets one relation from codes[0];
                // SEATUNNEL with an empty after gets one relation whose preTaskCode is 0. An index
                // in after outside the task list makes codes.get throw.
                relation.put("preTaskCode", after < 0 ? 0L : codes.get(after));
                relation.put("preTaskVersion", 0);
                relation.put("postTaskCode", code);
                relation.put("postTaskVersion", 0);
                relation.put("conditionType", "NONE");
                relation.putObject("conditionParams");
            }
            ObjectNode location = locations.addObject();
            location.put("taskCode", code);
            // Tasks sit in one row 220 apart: index 0 at x 100, index 4 at x 980.
            location.put("x", 100 + i * 220);
            location.put("y", 100);
        }
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("name", name);
        form.add("description", description);
        form.add("globalParams", "[]");
        // Locations, relations and tasks travel as JSON text inside form fields, not as a JSON
        // body.
        form.add("locations", locations.toString());
        form.add("timeout", "0");
        form.add("taskRelationJson", relations.toString());
        form.add("taskDefinitionJson", tasks.toString());
        form.add("executionType", "PARALLEL");
        JsonNode created = postForm(client, "/projects/" + projectCode + "/workflow-definition", form);
        // A blank code throws before any release is attempted.
        String code = created.path("data").path("code").asText();
        if (code.isBlank()) {
            throw new IllegalStateException("DolphinScheduler定义创建未返回code");
        }
        MultiValueMap<String, String> release = new LinkedMultiValueMap<>();
        release.add("releaseState", "ONLINE");
        // Release uses the code just returned; a refused release throws through postForm.
        postForm(client, "/projects/" + projectCode + "/workflow-definition/" + code + "/release", release);
        return code;
    }

    /**
     * Each call gets a new client with the token resolved at that moment, so every call sees
     * whatever the properties and secret reader return then; all requests carry the token header.
     */
    private RestClient client() {
        String token = secrets.resolve(properties.getDolphinscheduler().getTokenRef());
        return RestClient.builder()
                .baseUrl(properties.getDolphinscheduler().getApiUrl())
                .defaultHeader("token", token)
                .build();
    }

    private RestClient shortTimeoutClient() {
        String token = secrets.resolve(properties.getDolphinscheduler().getTokenRef());
        // Connect timeout 2 ms on the JDK HttpClient and read timeout 1 ms on the factory; status
        // counts on requests through this client ending in ResourceAccessException.
        JdkClientHttpRequestFactory factory = new JdkClientHttpRequestFactory(HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(2))
                .build());
        factory.setReadTimeout(Duration.ofMillis(1));
        return RestClient.builder()
                .baseUrl(properties.getDolphinscheduler().getApiUrl())
                .requestFactory(factory)
                .defaultHeader("token", token)
                .build();
    }

    /**
     * Every POST in this class goes through here, so all writes share the form encoding, the
     * success check and one failure message.
     */
    private static JsonNode postForm(RestClient client, String uri, MultiValueMap<String, String> form) {
        JsonNode response = client.post()
                .uri(uri)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .body(form)
                .retrieve()
                .body(JsonNode.class);
        requireSuccess(response, "DolphinScheduler写操作失败");
        return response;
    }

    private static void requireSuccess(JsonNode response, String message) {
        // Success needs both code 0 and success true; a missing code reads as -1 and a missing
        // success as false, so either absence fails. Example: code 0 with success false still
        // throws.
        if (response == null || response.path("code").asInt(-1) != 0 || !response.path("success").asBoolean(false)) {
            // The server's msg, or a fixed phrase when absent, passes through safe before it
            // enters the exception text.
            String external = response == null ? "无响应" : response.path("msg").asText("外部拒绝");
            throw new IllegalStateException(message + ": " + safe(external));
        }
    }

    static String callbackScript(long runId, String stage) {
        // Example: runId 42 and stage HIVE give /internal/integration/v1/m2/stages/HIVE?runId=42.
        return callbackScript("/internal/integration/v1/m2/stages/" + stage + "?runId=" + runId);
    }

    /** The worker's curl line that posts to this path (with its query) of this service. */
    public static String callbackScript(String pathAndQuery) {
        // Single quotes make the shell pass the ? and = of the query through literally; the other
        // curl options come from the config file, and --fail gives the script a non-zero exit on
        // an HTTP error status.
        return "/usr/bin/curl --config /run/aixun-datagov/dolphinscheduler/ds-callback-curl.conf --request POST --fail --silent --show-error "
                + "'http://gateway:8080" + pathAndQuery + "'";
    }

    static NormalizedExternalStatus normalize(String value) {
        // Any state not listed below maps to UNKNOWN instead of throwing.
        return switch (value) {
            case "SUBMITTED_SUCCESS", "SERIAL_WAIT", "READY_PAUSE" -> NormalizedExternalStatus.PENDING;
            case "RUNNING_EXECUTION", "DELAY_EXECUTION" -> NormalizedExternalStatus.RUNNING;
            case "SUCCESS" -> NormalizedExternalStatus.SUCCEEDED;
            // NEED_FAULT_TOLERANCE counts as FAILED, so status attaches an error code and summary
            // to it.
            case "FAILURE", "NEED_FAULT_TOLERANCE" -> NormalizedExternalStatus.FAILED;
            case "KILL", "STOP" -> NormalizedExternalStatus.CANCELED;
            case "PAUSE" -> NormalizedExternalStatus.PAUSED;
            default -> NormalizedExternalStatus.UNKNOWN;
        };
    }

    private static String safe(String value) {
        // Case-insensitive: a key such as Password, token or Authorization followed by : or = has
        // its value replaced up to the next comma, semicolon or whitespace. Example: "token: abc,
        // ok" becomes "token=[REDACTED], ok".
        String redacted = value.replaceAll("(?i)(password|token|secret|authorization)\\s*[:=]\\s*[^,;\\s]+",
                "$1=[REDACTED]");
        // Truncation comes after redaction, so values are replaced before the text is cut to at
        // most 384 characters.
        return redacted.substring(0, Math.min(384, redacted.length()));
    }

    /**
     * Result of ensureAndStart, whose instanceId always comes from a new start.
     */
    public record StartResult(String definitionCode, String instanceId, String definitionName) {}

    /** A SHELL task of a workflow; {@code after} holds the indexes of the tasks it waits for. */
    public record ShellTask(String name, String description, String script, List<Integer> after, int timeoutMinutes,
                            int failRetryTimes) {}

    /** A started (or, with {@code reused}, an earlier) instance of a workflow. */
    public record Started(String projectCode, String definitionCode, String instanceId, boolean reused) {}

    /** The workflow's name is taken by a definition of another description. */
    public static final class DefinitionConflict extends IllegalStateException {
        /**
         * Package-private constructor: only code in this package can throw it, while callers
         * anywhere can catch it.
         */
        DefinitionConflict() { super("DolphinScheduler工作流名称已被其他定义占用"); }
    }

    /**
     * sourceStatus holds the server's raw state or a probe marker and status its normalized form;
     * errorCode and errorSummary are null only when an instance read yields a state other than
     * FAILED.
     */
    public record InstanceResult(String sourceStatus, NormalizedExternalStatus status,
                                 String errorCode, String errorSummary) {}
}
