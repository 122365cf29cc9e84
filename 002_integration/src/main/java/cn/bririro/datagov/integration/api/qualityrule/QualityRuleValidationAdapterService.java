package cn.bririro.datagov.integration.api.qualityrule;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/** Runs one quality rule as a bounded read-only count on a registered Doris or Hive source; answers counts only. */
public interface QualityRuleValidationAdapterService {

    Result validate(Command command);

    enum State { SUCCEEDED, FAILED, UNKNOWN }

    enum RuleKind { NOT_NULL, UNIQUE, RANGE, ROW_COUNT, CUSTOM_SQL, NOT_IMPLEMENTED }

    record Target(String catalog, String schema, String table, String column) implements Serializable {}

    /** {@code minimum} and {@code maximum} bound a RANGE rule, both inclusive. */
    record RuleDefinition(int version, RuleKind kind, BigDecimal minimum, BigDecimal maximum)
            implements Serializable {}

    /** {@code templateType} is FIELD, TIME_SERIES, CUSTOM_SQL, CROSS_TABLE or BUSINESS. */
    record Command(String requestId, long attemptId, long actorId, long departmentId, long dataSourceId, long ruleId,
                   long snapshotId, String configSha256, String templateType, RuleDefinition definition,
                   Target target, String customSql) implements Serializable {}

    record Result(State state, BigDecimal observedValue, Long violationCount, long rows, long bytes,
                  boolean truncated, String evidenceRef, String errorCode, String errorSummary,
                  LocalDateTime observedAt) implements Serializable {}
}
