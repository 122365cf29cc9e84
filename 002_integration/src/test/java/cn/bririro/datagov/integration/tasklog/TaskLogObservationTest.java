/*
 * Calls the task-log observation service through the test support's dubbo client and checks its
 * answers by code. A node or log command with its required id gets UNSUPPORTED because no runtime
 * is configured, and one without that id gets an evidence-missing code. A log command with a bound
 * past its limit gets UNKNOWN.
 */
package cn.bririro.datagov.integration.tasklog;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.api.tasklog.TaskLogObservationService;
import cn.bririro.datagov.integration.api.tasklog.TaskLogObservationService.LogCommand;
import cn.bririro.datagov.integration.api.tasklog.TaskLogObservationService.NodeCommand;

import org.junit.jupiter.api.Test;

class TaskLogObservationTest extends IntegrationTestSupport {

    @Test
    void completeCommandsAreUnsupportedAndIncompleteOrUnboundedOnesUnknown() {
        var service = dubbo(TaskLogObservationService.class, null, null);

        // A node command needs its third argument; with only the fourth set, it lacks evidence.
        var nodes = service.observeNodes(new NodeCommand("SCHEDULING", 7, "ds-42", null));
        assertThat(nodes.status()).isEqualTo("UNSUPPORTED");
        assertThat(nodes.code()).isEqualTo("TASK_NODE_RUNTIME_NOT_CONFIGURED");
        assertThat(service.observeNodes(new NodeCommand("SCHEDULING", 7, null, "st-1")).code())
                .isEqualTo("TASK_NODE_EVIDENCE_MISSING");

        // A log command needs its fourth argument instead. Its bounds 2,000 and 262,144 pass,
        // while 2,001 does not.
        var logs = service.observeLogs(new LogCommand("M2_GOLDEN", 7, null, "st-1", 2_000, 262_144));
        assertThat(logs.status()).isEqualTo("UNSUPPORTED");
        assertThat(logs.code()).isEqualTo("TASK_LOG_RUNTIME_NOT_CONFIGURED");
        assertThat(service.observeLogs(new LogCommand("BATCH_INGESTION", 7, "ds-42", null, 10, 10)).code())
                .isEqualTo("TASK_LOG_EVIDENCE_MISSING");
        var unbounded = service.observeLogs(new LogCommand("FILE_INGESTION", 7, null, "st-1", 2_001, 10));
        assertThat(unbounded.status()).isEqualTo("UNKNOWN");
        assertThat(unbounded.code()).isEqualTo("TASK_LOG_BOUND_INVALID");
    }
}
