package cn.bririro.datagov.integration.api.chainmetric;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;

/** Resource, cost and topology observation of owner runs over a time range. */
public interface ChainMetricObservationService {

    ObservationResult observe(ObservationCommand command);

    record OwnerRunReference(String source, long runId, String ownerReference, String normalizedStatus)
            implements Serializable {}

    record ObservationCommand(long observationRequestId, long actorId, long orgId, Instant startedFrom,
                              Instant startedTo, String sourceFilter, List<OwnerRunReference> ownerRuns)
            implements Serializable {}

    /** status is UNKNOWN or UNSUPPORTED, with a stable code and a readable message. */
    record ObservationResult(String status, String code, String message) implements Serializable {
        public static ObservationResult unknown(String code, String message) {
            return new ObservationResult("UNKNOWN", code, message);
        }

        public static ObservationResult unsupported(String code, String message) {
            return new ObservationResult("UNSUPPORTED", code, message);
        }
    }
}
