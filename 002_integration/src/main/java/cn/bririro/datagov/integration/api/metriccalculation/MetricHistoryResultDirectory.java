package cn.bririro.datagov.integration.api.metriccalculation;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/** Reads a metric run's stored, verified result, as the history pages and exports show it. */
public interface MetricHistoryResultDirectory {

    Result read(Request query);

    /** action is READ or EXPORT. */
    record Request(long actorId, long departmentId, long calculationId, long runId, long snapshotId,
                   String evidenceSha256, String summarySha256, String action) implements Serializable {}

    record Field(String name, String label, String type) implements Serializable {}

    record Result(Request query, LocalDate businessDate, LocalDateTime observedAt, String evidenceRef,
                  String evidenceSha256, String resultSummarySha256, String policyFingerprint, List<Field> fields,
                  MetricCalculationIntegrationService.ResultSummary summary) implements Serializable {}
}
