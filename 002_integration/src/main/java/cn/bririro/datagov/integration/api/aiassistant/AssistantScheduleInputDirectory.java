package cn.bririro.datagov.integration.api.aiassistant;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * The business objects a scheduled assistant plan may read, served per domain (group governance, dataops or
 * dataproduct): candidates to pick from, the current observation of a chosen object for its user, and the
 * observation read in the background for a running schedule.
 */
public interface AssistantScheduleInputDirectory {

    List<Candidate> candidates(String kind, String keyword);

    Snapshot current(Input input, Instant at, String timezone);

    /** Read for the owner of a running schedule; the domain checks the run through {@link AssistantScheduleContext}. */
    Snapshot background(String scheduleId, String runId, Input input);

    /** kind is METADATA_TABLE, QUALITY_RULE, WORKFLOW, METRIC or DATASET. */
    record Input(String kind, String id) implements Serializable {}

    record Candidate(String kind, String id, String name, String path, long version) implements Serializable {}

    /** Read-only facts of one object as observed at observedAt; path is the page the object belongs to. */
    record Snapshot(Input input, String path, String name, long version, Map<String, String> facts,
                    Instant observedAt) implements Serializable {}
}
