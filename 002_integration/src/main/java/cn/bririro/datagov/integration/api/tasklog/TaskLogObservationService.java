package cn.bririro.datagov.integration.api.tasklog;

import java.io.Serializable;

/** Observation of the nodes and logs of one owner run in the scheduler or the collection engine. */
public interface TaskLogObservationService {

    NodeObservation observeNodes(NodeCommand command);

    LogObservation observeLogs(LogCommand command);

    record NodeCommand(String source, long ownerRunId, String dolphinSchedulerInstanceId, String seaTunnelJobId)
            implements Serializable {}

    record LogCommand(String source, long ownerRunId, String dolphinSchedulerInstanceId, String seaTunnelJobId,
                      int maxLines, int maxBytes) implements Serializable {}

    /** status is UNKNOWN or UNSUPPORTED, with a stable code and a readable message. */
    record NodeObservation(String status, String code, String message) implements Serializable {
        public static NodeObservation unknown(String code, String message) {
            return new NodeObservation("UNKNOWN", code, message);
        }

        public static NodeObservation unsupported(String code, String message) {
            return new NodeObservation("UNSUPPORTED", code, message);
        }
    }

    /** status is UNKNOWN or UNSUPPORTED, with a stable code and a readable message. */
    record LogObservation(String status, String code, String message) implements Serializable {
        public static LogObservation unknown(String code, String message) {
            return new LogObservation("UNKNOWN", code, message);
        }

        public static LogObservation unsupported(String code, String message) {
            return new LogObservation("UNSUPPORTED", code, message);
        }
    }
}
