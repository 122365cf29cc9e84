/*
 * Posts node callbacks to the internal stages endpoint and checks the HTTP answers for owner,
 * trigger and signal callbacks. Owner callbacks are built directly from query strings. Trigger
 * callbacks must name a finished workflow instance, so runWorkflow creates and starts a one-node
 * workflow through the scheduler's REST routes. That node makes the owner callback itself, and the
 * test polls the instance until it has ended.
 */
package cn.bririro.datagov.integration.scheduling;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

import tools.jackson.databind.JsonNode;

/**
 * The scheduler's node callbacks (SC1) forwarded to the dataops owner and trigger execution stand-ins, and their
 * outcomes as HTTP answers; the trigger and signal callbacks name an instance the DolphinScheduler stand-in ran.
 */
class SchedulingCallbacksTest extends IntegrationTestSupport {
    static final String STAGES = "/internal/integration/v1/m2/stages/";
    /**
     * Used as both the snapshot and the owner hash; a different owner hash for the same run is a
     * 422.
     */
    static final String SHA = "b".repeat(64);

    @Value("${stubs.callback-token}")
    String callbackToken;

    @Value("${stubs.dolphinscheduler.token}")
    String schedulerToken;

    static String owner(long runId, String nodeType, String ownerSha256) {
        // Only runId, nodeType and ownerSha256 vary; every other field is fixed.
        return "SCHEDULING?runId=" + runId + "&scheduleId=1&snapshotId=2&snapshotSha256=" + SHA + "&nodeKey=load&nodeType="
                + nodeType + "&referenceId=3&ownerVersion=1&ownerSha256=" + ownerSha256 + "&businessDate=2024-01-01";
    }

    static long newRun() {
        // Random positive run ids keep runs of different tests and reruns apart; the bounds are 1
        // inclusive to Long.MAX_VALUE exclusive.
        return ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    }

    @Test
    void ownerCallbackForwardsToTheOwnerExecutionAndAnswersItsOutcome() {
        long runId = newRun();
        // A wrong token is refused before any forwarding.
        assertThat(callback(owner(runId, "DATA_TEST", SHA), "wrong")).isEqualTo(403);
        // Observing a run that was never forwarded is a conflict.
        assertThat(callback(owner(runId, "DATA_TEST", SHA) + "&observe=true", callbackToken)).isEqualTo(409);
        assertThat(callback(owner(runId, "DATA_TEST", SHA), callbackToken)).isEqualTo(200);
        assertThat(callback(owner(runId, "DATA_TEST", SHA) + "&observe=true", callbackToken)).isEqualTo(200);
        // Same run, different owner hash: 422 rather than a replay of the earlier outcome.
        assertThat(callback(owner(runId, "DATA_TEST", "c".repeat(64)), callbackToken)).isEqualTo(422);
        // A node type that is not handled answers 501.
        assertThat(callback(owner(runId, "METRIC_CALCULATION", SHA), callbackToken)).isEqualTo(501);
    }

    @Test
    void triggerAndSignalCallbacksAnswerFromTheOriginalInstance() {
        // runWorkflow returns once the state is SUCCESS or FAILURE.
        String succeeded = runWorkflow(owner(newRun(), "DATA_TEST", SHA));
        // curl --fail exits non-zero on the 501 answer, so this node fails, and the trigger later
        // answers 422 for it.
        String failed = runWorkflow(owner(newRun(), "METRIC_CALCULATION", SHA));
        String trigger = "SCHEDULING_TRIGGER?registrationId=7&nodeKey=load&externalInstanceId=";

        assertThat(callback(trigger + succeeded, "wrong")).isEqualTo(403);
        assertThat(callback(trigger + succeeded, callbackToken)).isEqualTo(200);
        assertThat(callback(trigger + failed, callbackToken)).isEqualTo(422);
        // Instance id 0 names no instance the scheduler ran, so the signal is a conflict.
        assertThat(callback("SCHEDULING_SIGNAL?registrationId=7&runId=5&nodeKey=load&externalInstanceId=0",
                callbackToken)).isEqualTo(409);
    }

    private int callback(String path, String token) {
        // The callback token travels in its own header, with no login token.
        return call("POST", STAGES + path, null, null, "X-Aixun-Callback-Token", token).status();
    }

    /** Starts a one-node workflow whose SHELL node curls the callback back, as a schedule's node does; answers its instance once it ended. */
    private String runWorkflow(String callback) {
        // The project is found by name, and its code prefixes every later scheduler path.
        String project = scheduler("GET", "?searchVal=sample_m2_golden_project").path("totalList").get(0).path("code")
                .asText();
        // Asks the scheduler for one fresh task code, which also gives the workflow a unique name.
        long task = scheduler("GET", "/" + project + "/task-definition/gen-task-codes?genNum=1").get(0).asLong();
        // The curl config path is passed as-is; the URL reaches the stages endpoint through the
        // gateway host.
        String script = "curl --config /run/aixun-datagov/dolphinscheduler/ds-callback-curl.conf --request POST --fail "
                + "'http://gateway:8080" + STAGES + callback + "'";
        String tasks = JSON.writeValueAsString(List.of(Map.of("code", task, "name", "node", "taskType", "SHELL",
                "taskParams", Map.of("rawScript", script))));
        // The definition and relations travel as URL-encoded query parameters; preTaskCode 0 makes
        // the task the workflow's only root.
        String definition = scheduler("POST", "/" + project + "/workflow-definition?name=sc1_" + task
                + "&taskDefinitionJson=" + encode(tasks) + "&taskRelationJson="
                + encode("[{\"preTaskCode\":0,\"postTaskCode\":" + task + "}]")).path("code").asText();
        // The definition has to be released online before an instance can be started.
        scheduler("POST", "/" + project + "/workflow-definition/" + definition + "/release?releaseState=ONLINE");
        // The start answer is an array whose first element is the instance id.
        String instance = scheduler("POST", "/" + project + "/executors/start-workflow-instance?workflowDefinitionCode="
                + definition).get(0).asText();
        // Polls at most 100 times, 200 ms apart, so about 20 seconds before giving up.
        for (int i = 0; i < 100; i++) {
            String state = scheduler("GET", "/" + project + "/workflow-instances/" + instance).path("state").asText();
            if (state.equals("SUCCESS") || state.equals("FAILURE")) return instance;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling.
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("workflow instance " + instance + " did not end");
    }

    private JsonNode scheduler(String method, String path) {
        // Scheduler answers are unwrapped from their data field, authenticated by the scheduler
        // token header.
        return call(method, "/stubs/dolphinscheduler/projects" + path, null, null, "token", schedulerToken).body()
                .path("data");
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
