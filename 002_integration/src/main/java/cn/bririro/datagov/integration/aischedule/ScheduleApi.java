/*
 * Holds the records that carry schedule data between this module's layers: plan definitions with
 * cadence and knowledge references, the create, update, preview and run commands, and the plan and
 * run views with their list wrapper. Definition and Run normalise their input lists in compact
 * constructors, and shorter constructors fill trailing components with defaults.
 */
package cn.bririro.datagov.integration.aischedule;

import cn.bririro.datagov.integration.api.aiassistant.AiProviderApi;
import cn.bririro.datagov.integration.api.aiassistant.AssistantScheduleInputDirectory;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/** 调度模块内部契约。 */
final class ScheduleApi {
    /**
     * Only a namespace for the nested records, so it cannot be instantiated.
     */
    private ScheduleApi() {}

    /**
     * Points at one knowledge fragment by id, version, fragment number and hash.
     */
    record KnowledgeRef(String id, long version, int fragmentId, String hash) {}
    /**
     * Cadence fields are all nullable wrappers, so one record can describe periodic, weekday,
     * day-of-month, anchored-date or fixed-interval timing.
     */
    record Cadence(String period, String time, List<Integer> weekdays, Integer day, Integer month,
                   LocalDate anchorDate, Integer intervalMinutes, Instant anchorAt) {}
    record Definition(String name, String description, String mode, String trigger, String timezone,
                      String misfirePolicy, String cron, Instant onceAt, Instant validFrom, Instant validUntil,
                      String promptTemplate, Map<String, String> parameters, List<KnowledgeRef> knowledge,
                      int maxTokens, long totalTokenBudget, int maximumRuns, int timeoutSeconds,
                      Cadence cadence, List<AssistantScheduleInputDirectory.Input> inputs) {
        /**
         * A null inputs list becomes empty and any other list is copied immutably, so readers
         * never see null or later outside edits.
         */
        Definition {
            inputs = inputs == null ? List.of() : List.copyOf(inputs);
        }

        /**
         * Same as the canonical constructor with no input list.
         */
        Definition(String name, String description, String mode, String trigger, String timezone,
                   String misfirePolicy, String cron, Instant onceAt, Instant validFrom, Instant validUntil,
                   String promptTemplate, Map<String, String> parameters, List<KnowledgeRef> knowledge,
                   int maxTokens, long totalTokenBudget, int maximumRuns, int timeoutSeconds,
                   Cadence cadence) {
            this(name, description, mode, trigger, timezone, misfirePolicy, cron, onceAt, validFrom,
                    validUntil, promptTemplate, parameters, knowledge, maxTokens, totalTokenBudget,
                    maximumRuns, timeoutSeconds, cadence, List.of());
        }

        /**
         * Omits both cadence and inputs: cadence is left null and inputs is empty.
         */
        Definition(String name, String description, String mode, String trigger, String timezone,
                   String misfirePolicy, String cron, Instant onceAt, Instant validFrom, Instant validUntil,
                   String promptTemplate, Map<String, String> parameters, List<KnowledgeRef> knowledge,
                   int maxTokens, long totalTokenBudget, int maximumRuns, int timeoutSeconds) {
            this(name, description, mode, trigger, timezone, misfirePolicy, cron, onceAt, validFrom,
                    validUntil, promptTemplate, parameters, knowledge, maxTokens, totalTokenBudget,
                    maximumRuns, timeoutSeconds, null, List.of());
        }
    }
    /**
     * Create carries a caller-chosen id with the definition, while Update and Version carry a
     * boxed version number that may be null.
     */
    record Create(String id, Definition definition) {}
    record Update(Long version, Definition definition) {}
    record Version(Long version) {}
    record Preview(Definition definition) {}
    /**
     * A stored plan view: the definition together with its owner, department, status, next run
     * time, reserved tokens, run count and pause reason.
     */
    record Plan(String id, long version, String ownerId, String departmentId, String status,
                Definition definition, Instant nextRunAt, long reservedTokens, int runCount,
                String pauseReason, Instant updatedAt) {}
    /**
     * A run view that also carries the plan name and version it ran under, its timing, token
     * figures, unread flag and input snapshots.
     */
    record Run(String id, String scheduleId, String scheduleName, long scheduleVersion, String state,
               Instant scheduledAt, Instant startedAt, Instant finishedAt, String title, String summary,
               String model, String code, long reservedTokens, Long actualTokens, boolean unread,
               List<KnowledgeRef> knowledge, Instant deadlineAt,
               List<AssistantScheduleInputDirectory.Input> inputs,
               List<AssistantScheduleInputDirectory.Snapshot> inputSnapshots,
               @JsonInclude(JsonInclude.Include.NON_NULL) AiProviderApi.ModelUsage usage) {
        /**
         * Both input lists are normalised the same way as in Definition: null becomes empty, and
         * anything else is copied.
         */
        Run {
            inputs = inputs == null ? List.of() : List.copyOf(inputs);
            inputSnapshots = inputSnapshots == null ? List.of() : List.copyOf(inputSnapshots);
        }

        /**
         * Leaves usage null, which the annotation on that component keeps out of the JSON output.
         */
        Run(String id, String scheduleId, String scheduleName, long scheduleVersion, String state,
            Instant scheduledAt, Instant startedAt, Instant finishedAt, String title, String summary,
            String model, String code, long reservedTokens, Long actualTokens, boolean unread,
            List<KnowledgeRef> knowledge, Instant deadlineAt,
            List<AssistantScheduleInputDirectory.Input> inputs,
            List<AssistantScheduleInputDirectory.Snapshot> inputSnapshots) {
            this(id, scheduleId, scheduleName, scheduleVersion, state, scheduledAt, startedAt,
                    finishedAt, title, summary, model, code, reservedTokens, actualTokens, unread,
                    knowledge, deadlineAt, inputs, inputSnapshots, null);
        }

        /**
         * Also leaves inputs and input snapshots empty, besides null usage.
         */
        Run(String id, String scheduleId, String scheduleName, long scheduleVersion, String state,
            Instant scheduledAt, Instant startedAt, Instant finishedAt, String title, String summary,
            String model, String code, long reservedTokens, Long actualTokens, boolean unread,
            List<KnowledgeRef> knowledge, Instant deadlineAt) {
            this(id, scheduleId, scheduleName, scheduleVersion, state, scheduledAt, startedAt,
                    finishedAt, title, summary, model, code, reservedTokens, actualTokens, unread,
                    knowledge, deadlineAt, List.of(), List.of());
        }
    }
    /**
     * RunCommand pairs a version with a request id, and Cancel pairs a version with the run it
     * targets.
     */
    record RunCommand(Long version, String requestId) {}
    record Cancel(Long version, String runId) {}
    /**
     * One page of runs, with the total row count and the unread count carried beside it.
     */
    record RunList(List<Run> rows, long total, long unreadCount) {}
}
