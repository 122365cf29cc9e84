/*
 * Probes one SeaTunnel entry point by sending GET /overview with basic auth from a resolved
 * secret, and maps the outcome to an ObservationResult. Runtime exceptions inside observe become
 * failure results that carry a status and an error code. A reply is accepted only if the version
 * and commit are short non-blank strings and all eight counters parse as non-negative ints. It is
 * ONLINE only when the version equals APPROVED_VERSION and the node is not a declared WORKER.
 */
package cn.bririro.datagov.integration.collectionnode;

import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.DeclaredRole;
import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.ObservationStatus;
import cn.bririro.datagov.integration.m2.M2SecretReader;

import java.net.http.HttpClient;
import java.time.Duration;
import java.time.LocalDateTime;

import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientResponseException;

import tools.jackson.databind.JsonNode;

@Component
public class SeaTunnelNodeObserver {

    private static final String APPROVED_VERSION = "2.3.13";
    private static final String OVERVIEW_PATH = "/overview";

    private final M2SecretReader secrets;

    public SeaTunnelNodeObserver(M2SecretReader secrets) {
        this.secrets = secrets;
    }

    public ObservationResult observe(NodeEndpoint node) {
        // Taken before the call, so success and failure results both carry the time the probe
        // started.
        LocalDateTime observedAt = LocalDateTime.now();
        try {
            // Resolved on every call; a runtime failure here falls into the generic
            // RuntimeException branch.
            String password = secrets.resolve(node.secretRef());
            // A new client is built per observation with 5 s connect and read timeouts, and
            // transport failures surface as ResourceAccessException.
            JdkClientHttpRequestFactory factory = new JdkClientHttpRequestFactory(HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .build());
            factory.setReadTimeout(Duration.ofSeconds(5));
            RestClient client = RestClient.builder()
                    .baseUrl(node.entryUrl())
                    .requestFactory(factory)
                    .defaultHeaders(headers -> headers.setBasicAuth(node.servicePrincipal(), password))
                    .build();
            JsonNode response = client.get()
                    .uri(OVERVIEW_PATH)
                    .retrieve()
                    .body(JsonNode.class);
            return parse(node, response, observedAt);
        } catch (RestClientResponseException exception) {
            var status = exception.getStatusCode();
            // Rejected credentials leave the status UNKNOWN, not UNREACHABLE.
            if (status.value() == 401 || status.value() == 403) {
                return failure(node, ObservationStatus.UNKNOWN, "SEATUNNEL_AUTH_REJECTED",
                        "SeaTunnel服务主体认证失败", observedAt);
            }
            if (status.value() == 429) {
                return failure(node, ObservationStatus.UNKNOWN, "SEATUNNEL_RATE_LIMITED",
                        "SeaTunnel请求受限，请稍后刷新", observedAt);
            }
            // Only 5xx replies and transport failures map to UNREACHABLE; any other error status
            // is a rejected request.
            if (status.is5xxServerError()) {
                return failure(node, ObservationStatus.UNREACHABLE, "SEATUNNEL_UNAVAILABLE",
                        "SeaTunnel暂时不可用，请稍后刷新", observedAt);
            }
            return failure(node, ObservationStatus.UNKNOWN, "SEATUNNEL_REQUEST_REJECTED",
                    "SeaTunnel拒绝观测请求", observedAt);
        } catch (ResourceAccessException exception) {
            return failure(node, ObservationStatus.UNREACHABLE, "SEATUNNEL_UNREACHABLE",
                    "SeaTunnel不可达或响应超时", observedAt);
        } catch (RuntimeException exception) {
            return failure(node, ObservationStatus.UNKNOWN, "SEATUNNEL_OBSERVATION_FAILED",
                    "当前无法获取节点状态，请稍后刷新", observedAt);
        }
    }

    static ObservationResult parse(NodeEndpoint node, JsonNode response, LocalDateTime observedAt) {
        String sourceEndpoint = node.entryUrl() + OVERVIEW_PATH;
        // A null body or a missing version or commit text fails as incomplete before any counter
        // is read.
        if (response == null || !text(response, "projectVersion") || !text(response, "gitCommitAbbrev")) {
            return failure(node, ObservationStatus.UNKNOWN, "SEATUNNEL_RESPONSE_INCOMPLETE",
                    "SeaTunnel观测响应不完整", observedAt);
        }
        Integer totalSlot = nonNegativeInteger(response, "totalSlot");
        Integer unassignedSlot = nonNegativeInteger(response, "unassignedSlot");
        Integer runningJobs = nonNegativeInteger(response, "runningJobs");
        Integer finishedJobs = nonNegativeInteger(response, "finishedJobs");
        Integer failedJobs = nonNegativeInteger(response, "failedJobs");
        Integer pendingJobs = nonNegativeInteger(response, "pendingJobs");
        Integer cancelledJobs = nonNegativeInteger(response, "cancelledJobs");
        Integer workers = nonNegativeInteger(response, "workers");
        // One missing or invalid counter makes the whole reply incomplete, and no partial overview
        // is kept.
        if (totalSlot == null || unassignedSlot == null || runningJobs == null
                || finishedJobs == null || failedJobs == null || pendingJobs == null
                || cancelledJobs == null || workers == null) {
            return failure(node, ObservationStatus.UNKNOWN, "SEATUNNEL_RESPONSE_INCOMPLETE",
                    "SeaTunnel观测响应不完整", observedAt);
        }
        String projectVersion = response.path("projectVersion").asText();
        Overview overview = new Overview(projectVersion,
                response.path("gitCommitAbbrev").asText(), totalSlot, unassignedSlot,
                runningJobs, finishedJobs, failedJobs, pendingJobs, cancelledJobs, workers);
        // Any other projectVersion still returns the parsed overview, but with verifiedResponse
        // false, status UNKNOWN and SEATUNNEL_VERSION_MISMATCH.
        if (!APPROVED_VERSION.equals(projectVersion)) {
            return new ObservationResult(ObservationStatus.UNKNOWN, false, sourceEndpoint,
                    overview, "SEATUNNEL_VERSION_MISMATCH",
                    "SeaTunnel版本不在已批准范围内", observedAt);
        }
        // A WORKER's reply is verified, yet the entry point cannot prove that the worker is
        // online, so the status stays UNKNOWN.
        if (node.declaredRole() == DeclaredRole.WORKER) {
            return new ObservationResult(ObservationStatus.UNKNOWN, true, sourceEndpoint,
                    overview, "WORKER_SIGNAL_UNAVAILABLE",
                    "当前入口无法证明该worker在线", observedAt);
        }
        return new ObservationResult(ObservationStatus.ONLINE, true,
                sourceEndpoint, overview, null, null, observedAt);
    }

    /**
     * Failures carry no overview and verifiedResponse false, and the summary passes through
     * CollectionNodePolicy.safeSummary.
     */
    private static ObservationResult failure(NodeEndpoint node, ObservationStatus status,
                                             String errorCode, String summary, LocalDateTime observedAt) {
        return new ObservationResult(status, false, node.entryUrl() + OVERVIEW_PATH, null,
                errorCode, CollectionNodePolicy.safeSummary(summary), observedAt);
    }

    /**
     * True only for a textual, non-blank value of at most 128 characters; numbers and missing
     * fields fail.
     */
    private static boolean text(JsonNode root, String name) {
        JsonNode value = root.path(name);
        return value.isTextual() && !value.asText().isBlank()
                && value.asText().length() <= 128;
    }

    /**
     * Accepts a JSON integer of 0 or more that fits an int, or a string of ASCII digits that fits
     * an int. For example, 7 and "7" give 7, while "-7", 7.0, "" and "99999999999" give null.
     */
    private static Integer nonNegativeInteger(JsonNode root, String name) {
        JsonNode value = root.path(name);
        if (value.isIntegralNumber() && value.canConvertToInt() && value.asInt() >= 0) {
            return value.asInt();
        }
        if (!value.isTextual()) return null;
        String text = value.asText();
        if (text.isEmpty() || !text.chars().allMatch(character ->
                character >= '0' && character <= '9')) return null;
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    public record NodeEndpoint(long nodeId, String entryUrl, DeclaredRole declaredRole,
                               String servicePrincipal, String secretRef) { }

    /**
     * verifiedResponse is true only for replies that passed parsing and the version check.
     */
    public record ObservationResult(ObservationStatus status, boolean verifiedResponse,
                                    String sourceEndpoint, Overview overview, String errorCode,
                                    String errorSummary, LocalDateTime observedAt) { }

    public record Overview(String projectVersion, String gitCommitAbbrev, int totalSlot,
                           int unassignedSlot, int runningJobs, int finishedJobs,
                           int failedJobs, int pendingJobs, int cancelledJobs,
                           int workers) { }
}
