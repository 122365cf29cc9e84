// Stand-in for the dataops service's alert-occurrence evidence directory API, called members only.
package cn.bririro.datagov.dataops.api.alertevent;

import java.io.Serializable;
import java.util.List;

public interface AlertOccurrenceEvidenceDirectory {

    /** The frozen evidence of each selected alert occurrence, in the order of the references. */
    Evidence current(Selection selection);

    record Reference(long eventId, long occurrenceId) implements Serializable {}

    record Selection(List<Reference> references) implements Serializable {}

    enum RunStatus { SUCCESS, FAILED, RUNNING, UNKNOWN }

    /** One run in the occurrence's window and the metric roles it carries. */
    record Run(RunStatus status, List<String> metricRoles) implements Serializable {}

    /** The rule as it stood when the occurrence was evaluated. */
    record RuleSnapshot(String source, String metric, String operator, double threshold, int version,
                        int triggerCount) implements Serializable {}

    record Payload(String state, RuleSnapshot rule, String appliedFrom, String appliedTo, String zoneId,
                   String timeBasis, String projectRef, String dataDomainCode, int ownerRowCount,
                   int metricSampleCount, int unknownStatusCount, Double metricValue, String streakEvidenceState,
                   List<Run> runs) implements Serializable {}

    /** state BOUND when the occurrence is found and readable; payload null otherwise. */
    record View(Reference reference, String state, Payload payload) implements Serializable {}

    record Evidence(Selection selection, List<View> occurrences, String fingerprint) implements Serializable {}
}
