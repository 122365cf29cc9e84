package cn.bririro.datagov.integration.api.tablefile;

import java.io.Serializable;

/**
 * A tracked analytics run started by an actor: while it runs, the Redis key {@link #key()} holds {@code RUNNING};
 * the caller cancels the run by clearing it.
 */
public record AnalyticsExecution(String executionId, long actorId, long departmentId) implements Serializable {

    /** The Redis key holding the run's state. */
    public String key() {
        if (executionId == null || !executionId.matches("[A-Za-z0-9_-]{1,64}")) {
            throw new IllegalArgumentException("QUERY_EXECUTION_INVALID");
        }
        return "datagov:analytics-execution:v1:" + executionId;
    }

    /** Refuses a run started by another actor or department. */
    public void requireActor(long actor, long department) {
        if (actorId <= 0 || actorId != actor || departmentId != department) {
            throw new IllegalArgumentException("QUERY_EXECUTION_FORBIDDEN");
        }
    }
}
