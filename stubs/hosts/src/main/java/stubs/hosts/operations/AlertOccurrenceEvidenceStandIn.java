// Stand-in provider of the dataops service's alert-occurrence evidence directory, answering from the operations seed.
package stubs.hosts.operations;

import cn.bririro.datagov.dataops.api.alertevent.AlertOccurrenceEvidenceDirectory;

import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;

import tools.jackson.databind.JsonNode;

/**
 * Each occurrence's metric is computed from its frozen runs: the runs with a SAMPLE role and a final status are the
 * samples, FAILED_RUN_COUNT counts the failed ones, FAILURE_RATE divides them by the samples.
 */
@DubboService(version = "1.0.0")
public class AlertOccurrenceEvidenceStandIn implements AlertOccurrenceEvidenceDirectory {
    private final OperationsSeed seed;

    public AlertOccurrenceEvidenceStandIn(OperationsSeed seed) { this.seed = seed; }

    @Override
    public Evidence current(Selection selection) {
        List<View> views = new ArrayList<>();
        for (Reference reference : selection.references()) {
            JsonNode occurrence;
            try {
                JsonNode event = seed.find("alerts", "eventId", Long.toString(reference.eventId()));
                occurrence = OperationsSeed.find(event.path("occurrences"), "occurrenceId", Long.toString(reference.occurrenceId()));
            } catch (IllegalArgumentException notFound) {
                views.add(new View(reference, "NOT_FOUND", null));
                continue;
            }
            views.add(new View(reference, "BOUND", payload(occurrence)));
        }
        return new Evidence(selection, List.copyOf(views), OperationsSeed.hash(selection, views));
    }

    private static Payload payload(JsonNode occurrence) {
        JsonNode r = occurrence.path("rule");
        RuleSnapshot rule = new RuleSnapshot(r.path("source").asString(), r.path("metric").asString(),
                r.path("operator").asString(), r.path("threshold").asDouble(), r.path("version").asInt(),
                r.path("triggerCount").asInt());
        List<Run> runs = OperationsSeed.items(occurrence.path("runs")).stream().map(run -> new Run(
                RunStatus.valueOf(run.path("status").asString()), OperationsSeed.strings(run, "metricRoles"))).toList();
        List<Run> samples = runs.stream().filter(run -> run.metricRoles().contains("SAMPLE")
                && (run.status() == RunStatus.SUCCESS || run.status() == RunStatus.FAILED)).toList();
        long failed = samples.stream().filter(run -> run.status() == RunStatus.FAILED).count();
        Double value = switch (rule.metric()) {
            case "FAILED_RUN_COUNT" -> (double) failed;
            case "FAILURE_RATE" -> samples.isEmpty() ? null : (double) failed / samples.size();
            default -> null;
        };
        return new Payload("BOUND", rule, OperationsSeed.text(occurrence, "appliedFrom"),
                OperationsSeed.text(occurrence, "appliedTo"), OperationsSeed.text(occurrence, "zoneId"),
                OperationsSeed.text(occurrence, "timeBasis"), OperationsSeed.text(occurrence, "projectRef"),
                OperationsSeed.text(occurrence, "dataDomainCode"), runs.size(), samples.size(),
                (int) runs.stream().filter(run -> run.status() == RunStatus.UNKNOWN).count(), value,
                OperationsSeed.text(occurrence, "streakEvidenceState"), runs);
    }
}
