package cn.bririro.datagov.integration.api.datatesting;

import java.io.Serializable;
import java.util.List;

/** Observation of a data test (unit, assertion or integration) run against one owner snapshot. */
public interface DataTestingObservationService {

    Outcome observe(ObservationCommand command);

    record Target(String ownerType, long targetId, String ownerVersion, String ownerSha256) implements Serializable {}

    record ObservationCommand(long requestId, long actorId, long orgId, long snapshotId, String snapshotSha256,
                              String testType, Target target, int fixtureRowCount, int assertionCount,
                              List<String> assertionTypes, List<String> integrationChecks) implements Serializable {}

    /** status is UNKNOWN or UNSUPPORTED, with a stable code and a readable message. */
    record Outcome(String status, String code, String message) implements Serializable {
        public static Outcome unknown(String code, String message) {
            return new Outcome("UNKNOWN", code, message);
        }

        public static Outcome unsupported(String code, String message) {
            return new Outcome("UNSUPPORTED", code, message);
        }
    }
}
