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
     * Execution order of the generated workflow. Its size also sets how many task codes are
     * requested, so adding a stage adds a task and a chain link.
     */
    private static final List<String> STAGES = List.of("SEATUNNEL", "HIVE", "DORIS", "OPENMETADATA", "FINALIZE");

    private final M2IntegrationProperties properties;
    private final M2SecretReader secrets;

    public DolphinSchedulerAdapter(M2IntegrationProperties properties, M2SecretReader secrets) {
        this.properties = properties;
        this.secrets = secrets;
    }

    public StartResult ensureAndStart(long runId, String requestId) {
        RestClient client = client();
        long projectCode = projectCode(client);
        // The name depends only on runId, so a retry of the same run finds and reuses the
        // definition it created earlier instead of making a second one.
        String workflowName = "aixun_m2_run_" + runId;
        String definitionCode = findDefinition(client, projectCode, workflowName);
        if (definitionCode == null) {
            definitionCode = createDefinition(client, projectCode, workflowName, runId, requestId);
        }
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
        // A missing data[0] gives an empty string, which the blank check turns into an error.
        String instanceId = started.path("data").path(0).asText();
        if (instanceId.isBlank()) {
            throw new IllegalStateException("DolphinScheduler提交未返回实例ID");
        }
        return new StartResult(definitionCode, instanceId, workflowName);
    }

    public InstanceResult status(String instanceId, boolean shortTimeoutProbe) {
        RestClient normalClient = client();
        // The project code is resolved before the probe, so a failed project lookup throws even in
        // probe mode.
        long projectCode = projectCode(normalClient);
        if (shortTimeoutProbe) {
            // With 2 ms connect and 1 ms read timeouts a timeout is the expected outcome. Either
            // way the status is UNKNOWN and the instance itself is not read.
            try {
                shortTimeoutClient().get().uri("/swagger.json").retrieve().body(String.class);
                return new InstanceResult("PROBE_COMPLETED", NormalizedExternalStatus.UNKNOWN,
                        "DOLPHINSCHEDULER_TIMEOUT_NOT_OBSERVED",
                        "短超时探针未产生预期超时");
            } catch (ResourceAccessException expected) {
                return new InstanceResult("CALLER_TIMEOUT", NormalizedExternalStatus.UNKNOWN,
                        "DOLPHINSCHEDULER_CALLER_TIMEOUT",
                        "调用方超时；外部实例状态待对账");
            }
        }
        JsonNode response = normalClient.get()
                .uri("/projects/{projectCode}/workflow-instances/{instanceId}", projectCode, instanceId)
                .retrieve().body(JsonNode.class);
        requireSuccess(response, "DolphinScheduler实例回读失败");
        // A missing state becomes "UNKNOWN", which normalize also maps to UNKNOWN.
        String sourceStatus = response.path("data").path("state").asText("UNKNOWN");
        NormalizedExternalStatus normalized = normalize(sourceStatus);
        String errorCode = normalized == NormalizedExternalStatus.FAILED
                ? "DOLPHINSCHEDULER_FAILURE" : null;
        String summary = normalized == NormalizedExternalStatus.FAILED
                ? "DolphinScheduler依赖任务失败，可按实例ID查看安全日志" : null;
        return new InstanceResult(sourceStatus, normalized, errorCode, summary);
    }

    /**
     * Only the first page of 20 search results is checked, and only an exact name match counts.
     * Returns null when nothing matches.
     */
    private String findDefinition(RestClient client, long projectCode, String name) {
        JsonNode response = client.get()
                .uri(builder -> builder.path("/projects/{projectCode}/workflow-definition")
                        .queryParam("searchVal", name)
                        .queryParam("pageNo", 1)
                        .queryParam("pageSize", 20)
                        .build(projectCode))
                .retrieve()
                .body(JsonNode.class);
        requireSuccess(response, "DolphinScheduler定义查询失败");
        JsonNode list = response.path("data").path("totalList");
        if (list.isArray()) {
            for (JsonNode item : list) {
                if (name.equals(item.path("name").asText())) {
                    return item.path("code").asText();
                }
            }
        }
        return null;
    }

    /**
     * A purely numeric configured code is used as is. Anything else, including null or blank,
     * falls back to a lookup by project name that throws if no exact match is found.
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
                    return item.path("code").asLong();
                }
            }
        }
        throw new IllegalStateException("DolphinScheduler专属项目不存在");
    }

    private String createDefinition(RestClient client, long projectCode, String name, long runId, String requestId) {
        JsonNode codesResponse = client.get()
                .uri(builder -> builder.path("/projects/{projectCode}/task-definition/gen-task-codes")
                        .queryParam("genNum", STAGES.size())
                        .build(projectCode))
                .retrieve()
                .body(JsonNode.class);
        requireSuccess(codesResponse, "DolphinScheduler任务编码生成失败");
        List<Long> codes = new ArrayList<>();
        codesResponse.path("data").forEach(node -> codes.add(node.asLong()));
        // Each stage needs its own code. With five stages exactly five codes must come back.
        if (codes.size() != STAGES.size()) {
            throw new IllegalStateException("DolphinScheduler任务编码数量不完整");
        }
        ArrayNode tasks = JsonUtils.getObjectMapper().createArrayNode();
        ArrayNode relations = JsonUtils.getObjectMapper().createArrayNode();
        ArrayNode locations = JsonUtils.getObjectMapper().createArrayNode();
        for (int i = 0; i < STAGES.size(); i++) {
            long code = codes.get(i);
            String stage = STAGES.get(i);
            ObjectNode task = tasks.addObject();
            task.put("code", code);
            task.put("name", "m2_" + stage.toLowerCase());
            task.put("version", 0);
            task.put("description", "M2-GOLDEN-001 " + stage + " requestId=" + requestId);
            task.put("delayTime", 0);
            task.put("taskType", "SHELL");
            ObjectNode params = task.putObject("taskParams");
            params.putArray("localParams");
            params.put("rawScript", callbackScript(runId, stage));
            params.putArray("resourceList");
            task.put("flag", "YES");
            task.put("taskPriority", "MEDIUM");
            task.put("workerGroup", "default");
            task.put("environmentCode", -1);
            task.put("failRetryTimes", 0);
            task.put("failRetryInterval", 1);
            task.put("timeoutFlag", "OPEN");
            task.put("timeoutNotifyStrategy", "WARN");
            task.put("timeout", 10);
            ObjectNode relation = relations.addObject();
            relation.put("name", "");
            // Code 0 marks the first task as having no predecessor. Every later task depends on
            // the one before it, giving a single chain from SEATUNNEL to FINALIZE.
            relation.put("preTaskCode", i == 0 ? 0L : codes.get(i - 1));
            relation.put("preTaskVersion", 0);
            relation.put("postTaskCode", code);
            relation.put("postTaskVersion", 0);
            relation.put("conditionType", "NONE");
            relation.putObject("conditionParams");
            ObjectNode location = locations.addObject();
            location.put("taskCode", code);
            // Places the tasks left to right at x = 100, 320, 540, 760, 980.
            location.put("x", 100 + i * 220);
            location.put("y", 100);
        }
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("name", name);
        form.add("description", "M2-GOLDEN-001 immutable run " + runId);
        form.add("globalParams", "[]");
        form.add("locations", locations.toString());
        form.add("timeout", "0");
        form.add("taskRelationJson", relations.toString());
        form.add("taskDefinitionJson", tasks.toString());
        form.add("executionType", "PARALLEL");
        JsonNode created = postForm(client, "/projects/" + projectCode + "/workflow-definition", form);
        String code = created.path("data").path("code").asText();
        if (code.isBlank()) {
            throw new IllegalStateException("DolphinScheduler定义创建未返回code");
        }
        // A newly created definition is released ONLINE before its code is returned.
        MultiValueMap<String, String> release = new LinkedMultiValueMap<>();
        release.add("releaseState", "ONLINE");
        postForm(client, "/projects/" + projectCode + "/workflow-definition/" + code + "/release", release);
        return code;
    }

    /**
     * Builds a new client on every call, so the token is resolved again each time.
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
        // Success needs both code 0 and success true. A missing code reads as -1 and a missing
        // success flag reads as false, so either one counts as failure.
        if (response == null || response.path("code").asInt(-1) != 0 || !response.path("success").asBoolean(false)) {
            String external = response == null ? "无响应" : response.path("msg").asText("外部拒绝");
            throw new IllegalStateException(message + ": " + safe(external));
        }
    }

    /**
     * For example, run 42 and stage HIVE post to .../m2/stages/HIVE?runId=42. Because of --fail,
     * curl exits non-zero on an HTTP error status, which makes the shell task fail. The config
     * file supplies any further curl options.
     */
    static String callbackScript(long runId, String stage) {
        return "/usr/bin/curl --config /run/aixun-datagov/dolphinscheduler/ds-callback-curl.conf --request POST --fail --silent --show-error "
                + "'http://gateway:8080/internal/integration/v1/m2/stages/" + stage + "?runId=" + runId + "'";
    }

    /**
     * Every unlisted state maps to UNKNOWN. The value must not be null, because switching on a
     * null string throws.
     */
    static NormalizedExternalStatus normalize(String value) {
        return switch (value) {
            case "SUBMITTED_SUCCESS", "SERIAL_WAIT", "READY_PAUSE" -> NormalizedExternalStatus.PENDING;
            case "RUNNING_EXECUTION", "DELAY_EXECUTION" -> NormalizedExternalStatus.RUNNING;
            case "SUCCESS" -> NormalizedExternalStatus.SUCCEEDED;
            case "FAILURE", "NEED_FAULT_TOLERANCE" -> NormalizedExternalStatus.FAILED;
            case "KILL", "STOP" -> NormalizedExternalStatus.CANCELED;
            case "PAUSE" -> NormalizedExternalStatus.PAUSED;
            default -> NormalizedExternalStatus.UNKNOWN;
        };
    }

    /**
     * Case-insensitive; e.g. "Token: abc, x" becomes "Token=[REDACTED], x". The result is cut to
     * at most 384 characters.
     */
    private static String safe(String value) {
        String redacted = value.replaceAll("(?i)(password|token|secret|authorization)\\s*[:=]\\s*[^,;\\s]+",
                "$1=[REDACTED]");
        return redacted.substring(0, Math.min(384, redacted.length()));
    }

    public record StartResult(String definitionCode, String instanceId, String definitionName) {}

    public record InstanceResult(String sourceStatus, NormalizedExternalStatus status,
                                 String errorCode, String errorSummary) {}
}
