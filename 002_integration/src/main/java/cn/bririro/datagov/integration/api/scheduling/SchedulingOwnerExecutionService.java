package cn.bririro.datagov.integration.api.scheduling;

import java.io.Serializable;
import java.time.LocalDate;

/** Runs, or observes, a scheduled node's work for the object that owns it, as the scheduler's node callback asks. */
public interface SchedulingOwnerExecutionService {

    Outcome execute(Command command);

    Outcome observe(Command command);

    /** One node of a schedule run: the frozen snapshot it belongs to and the owner object it runs. */
    record Command(long runId, long scheduleId, long snapshotId, String snapshotSha256, String nodeKey,
                   String nodeType, long referenceId, String ownerVersion, String ownerSha256,
                   LocalDate businessDate) implements Serializable {}

    record Outcome(State state) implements Serializable {}

    enum State { RUNNING, SUCCEEDED, FAILED, UNKNOWN, UNSUPPORTED }
}
