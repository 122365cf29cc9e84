/*
 * Runs a quality-rule validation for a remote caller and returns only a structured verdict.
 * validate builds the query before looking up the data source. It accepts only Doris or Hive
 * sources whose last connection test succeeded, resolves the password, and opens a connection:
 * through HiveJdbcRuntime for Hive, through DriverManager for Doris. execute then gates read-only
 * mode, runs the aggregate and checks the shape of the result. A DiagnosticContext records the
 * current stage and engine through these steps, so failures log only those fields. Each exception
 * type maps to a FAILED or UNKNOWN result with a fixed code.
 */
package cn.bririro.datagov.integration.qualityrule;

import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.NormalizedExternalStatus;
import cn.bririro.datagov.integration.api.qualityrule.QualityRuleValidationAdapterService;
import cn.bririro.datagov.integration.datasource.DataSourceAccessScope;
import cn.bririro.datagov.integration.m2.DataSourceRegistry;
import cn.bririro.datagov.integration.m2.HiveJdbcRuntime;
import cn.bririro.datagov.integration.secret.SecretMaterial;
import cn.bririro.datagov.integration.secret.SecretResolutionException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.dubbo.config.annotation.DubboService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 质量规则验证的 Dubbo 入口：只返回结构化结论，不返回源端数据。 */
@DubboService(version = "1.0.0", group = "aixun-datagov-quality-rule-validation",
    timeout = 30_000, retries = 0)
@RequiredArgsConstructor
public class QualityRuleValidationDubboService implements QualityRuleValidationAdapterService {
  /**
   * requireReadOnly tolerates only this exact Hive driver message.
   */
  private static final String HIVE_READ_ONLY_UNSUPPORTED = "Enabling read-only mode not supported";
  private static final Logger LOG = LoggerFactory.getLogger(QualityRuleValidationDubboService.class);
  private final DataSourceRegistry registry;
  private final HiveJdbcRuntime hive;
  private final QualityRuleSqlPolicy sql;
  private final QualityRuleSecretResolver secrets;

  @Override
  public Result validate(Command command) {
    // A new context is made for each call and starts at SOURCE_GATE with engine UNKNOWN.
    DiagnosticContext diagnostics = new DiagnosticContext();
    try {
      // 先校验命令并生成查询，再查找数据源。
      QualityRuleSqlPolicy.Query query = sql.query(command);
      DataSourceView source = registry.find(new DataSourceAccessScope(
          command.actorId(), command.departmentId()), command.dataSourceId());
      // A null type becomes an empty string, which then fails the engine check below.
      String engine = source.type() == null ? ""
          : source.type().toUpperCase(Locale.ROOT);
      diagnostics.engine = diagnosticEngine(engine);
      // 仅接受 Doris/Hive 且最近一次连接测试成功的数据源。
      if (!"DORIS".equals(engine) && !"HIVE".equals(engine)
          || source.status() != NormalizedExternalStatus.SUCCEEDED
          || source.lastTestedAt() == null) {
        // This is UNKNOWN rather than FAILED, because an untested source gives no reliable verdict
        // on the rule.
        warn(LOG, diagnostics, null);
        return failed(State.UNKNOWN, "QUALITY_RULE_SOURCE_UNRELIABLE");
      }
      // Only the text "true", in any case, enables TLS. A missing key means false.
      boolean tls = Boolean.parseBoolean(
          source.connectionParameters().getOrDefault("tls", "false"));
      String jdbcUrl = sql.jdbcUrl(engine, source.host(), source.port(),
          source.databaseName(), tls);
      // Each stage is set before its step, so a failure is logged with the step it happened in.
      diagnostics.stage = Stage.SECRET_RESOLUTION;
      try (SecretMaterial material = secrets.resolve(command.actorId(),
          source.secretRef())) {
        // The copy is zeroed in the finally block below. The password String built from it cannot
        // be wiped.
        char[] chars = material.copy();
        try {
          String password = new String(chars);
          // Hive 经 HiveJdbcRuntime 获取连接；Doris 直接使用 JDBC 连接。
          diagnostics.stage = Stage.CONNECTION;
          if ("HIVE".equals(engine)) {
            return hive.withConnection(jdbcUrl, source.userName(), password, connection ->
                execute(connection, engine, query, command, diagnostics));
          }
          // Doris connections are closed here after execute returns or throws.
          try (Connection connection = DriverManager.getConnection(jdbcUrl,
              source.userName(), password)) {
            return execute(connection, engine, query, command, diagnostics);
          }
        } finally {
          Arrays.fill(chars, '\0');
        }
      }
    } catch (IllegalArgumentException exception) {
      warn(LOG, diagnostics, exception);
      // Policy codes such as QUALITY_RULE_SQL_REJECTED pass through. Other messages fall back to
      // QUALITY_RULE_REQUEST_REJECTED.
      return failed(State.FAILED, safeCode(exception.getMessage(),
          "QUALITY_RULE_REQUEST_REJECTED"));
    } catch (SecretResolutionException exception) {
      diagnostics.stage = Stage.SECRET_RESOLUTION;
      warn(LOG, diagnostics, exception);
      return failed(State.UNKNOWN, "QUALITY_RULE_SECRET_UNAVAILABLE");
    } catch (SQLTimeoutException exception) {
      warn(LOG, diagnostics, exception);
      return failed(State.UNKNOWN, "QUALITY_RULE_TIMEOUT");
    } catch (SQLException exception) {
      warn(LOG, diagnostics, exception);
      // Only SQLSTATE class 42 gives FAILED. The byte-limit state 54000, the invalid-count state
      // 22000 and a null state all end as UNKNOWN with QUALITY_RULE_QUERY_UNKNOWN.
      String state = exception.getSQLState();
      return failed(state != null && state.startsWith("42") ? State.FAILED : State.UNKNOWN,
          state != null && state.startsWith("42") ? "QUALITY_RULE_READ_REJECTED"
              : "QUALITY_RULE_QUERY_UNKNOWN");
    } catch (RuntimeException exception) {
      warn(LOG, diagnostics, exception);
      // 其他运行期异常的结果视为未知。
      return failed(State.UNKNOWN, "QUALITY_RULE_RESULT_UNKNOWN");
    }
  }

  Result execute(Connection connection, String engine,
      QualityRuleSqlPolicy.Query query, Command command,
      DiagnosticContext diagnostics) throws SQLException {
    // Hive 驱动不支持 setReadOnly，requireReadOnly 仅放行该特定异常。
    diagnostics.stage = Stage.READ_ONLY_GATE;
    requireReadOnly(connection, engine);
    long rows = 0;
    long bytes = 0;
    BigDecimal observedValue = null;
    Long violationCount = null;
    diagnostics.stage = Stage.STATEMENT_EXECUTION;
    // A forward-only, read-only cursor with at most 2 rows is enough to see whether a second row
    // exists.
    try (Statement statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
        ResultSet.CONCUR_READ_ONLY)) {
      statement.setQueryTimeout(8);
      statement.setFetchSize(2);
      // 两行上限用于发现并拒绝多行结果。
      statement.setMaxRows(2);
      try (ResultSet resultSet = statement.executeQuery(query.statement())) {
        diagnostics.stage = Stage.RESULT_SHAPE;
        // The column count must be 2 when the query provides a violation count, and 1 otherwise.
        int columns = resultSet.getMetaData().getColumnCount();
        int expectedColumns = query.providesViolationCount() ? 2 : 1;
        if (columns != expectedColumns || !resultSet.next()) {
          warn(LOG, diagnostics, null);
          return failed(State.UNKNOWN, "QUALITY_RULE_AGGREGATE_EVIDENCE_INVALID");
        }
        rows = 1;
        observedValue = decimal(resultSet, 1);
        // 第二列为违规数量，必须是非负整数。
        if (query.providesViolationCount()) {
          BigDecimal rawViolationCount = decimal(resultSet, 2);
          // A fractional, negative, null or oversized count throws SQLException 22000.
          violationCount = nonNegativeLong(rawViolationCount);
        }
        // 观测值为空、为负或结果多于一行时视为无效证据。
        if (observedValue == null || observedValue.signum() < 0
            || resultSet.next()) {
          warn(LOG, diagnostics, null);
          return failed(State.UNKNOWN, "QUALITY_RULE_AGGREGATE_EVIDENCE_INVALID");
        }
        // bytes is the UTF-8 length of the values as text. An observed value of 42 and a violation
        // count of 3 give 2+1=3 bytes.
        for (int index = 1; index <= columns; index++) {
          String value = index == 1 ? observedValue.toPlainString()
              : Long.toString(violationCount == null ? 0 : violationCount);
          bytes += value.getBytes(StandardCharsets.UTF_8).length;
        }
        if (bytes > 1_048_576) {
          throw new SQLException("QUALITY_RULE_RESULT_BYTE_LIMIT", "54000");
        }
      }
    }
    diagnostics.stage = Stage.EVIDENCE;
    // The evidence reference is built only from the rule, snapshot and attempt ids, never from
    // source data.
    String evidence = "quality-rule://" + command.ruleId() + "/snapshot/"
        + command.snapshotId() + "/attempt/" + command.attemptId() + "/semantics/v1";
    return new Result(State.SUCCEEDED, observedValue, violationCount, rows, bytes, false,
        evidence, null, null, LocalDateTime.now());
  }

  static void requireReadOnly(Connection connection, String engine) throws SQLException {
    // 仅接受 Hive 驱动精确的“不支持只读模式”异常，其余异常继续抛出。
    connection.setAutoCommit(true);
    try {
      connection.setReadOnly(true);
    } catch (SQLException exception) {
      // The class must be exactly SQLException, with a null SQLSTATE and this exact message. A
      // subclass or any other text is rethrown.
      if ("HIVE".equals(engine) && exception.getClass() == SQLException.class
          && exception.getSQLState() == null
          && HIVE_READ_ONLY_UNSUPPORTED.equals(exception.getMessage())) {
        // no-op：Hive 的只读约束由 SQL 策略保证。
      } else {
        throw exception;
      }
    }
    // This confirmation applies only to engines other than HIVE and DORIS, and validate passes
    // only those two.
    if (!Set.of("HIVE", "DORIS").contains(engine) && !connection.isReadOnly()) {
      throw new SQLException("READ_ONLY_CONNECTION_NOT_CONFIRMED", "25006");
    }
  }

  /**
   * The counts and evidence are empty, and the message text depends only on the state.
   */
  private static Result failed(State state, String code) {
    return new Result(state, null, null, 0, 0, false, null, code,
        state == State.UNKNOWN ? "质量规则验证结果未知" : "质量规则验证失败",
        LocalDateTime.now());
  }

  /** Read as text: the Hive driver answers getBigDecimal only for DECIMAL columns, and counts are BIGINT. */
  private static BigDecimal decimal(ResultSet resultSet, int column) throws SQLException {
    String value = resultSet.getString(column);
    // Text that is not numeric throws NumberFormatException, which is an IllegalArgumentException.
    return value == null ? null : new BigDecimal(value);
  }

  private static long nonNegativeLong(BigDecimal value) throws SQLException {
    try {
      // null maps to -1 so that it takes the negative path. longValueExact throws for 2.5 or for
      // values outside the long range.
      long count = value == null ? -1L : value.longValueExact();
      if (count < 0L) {
        throw new ArithmeticException("negative");
      }
      return count;
    } catch (ArithmeticException exception) {
      throw new SQLException("QUALITY_RULE_AGGREGATE_EVIDENCE_INVALID", "22000", exception);
    }
  }

  private static String safeCode(String value, String fallback) {
    // Only codes of 3–64 upper-case letters, digits or underscores pass, so driver text never
    // reaches the caller.
    return value != null && value.matches("[A-Z0-9_]{3,64}") ? value : fallback;
  }

  /** 用低基数阶段定位外部失败，避免输出连接串、SQL、凭据或 Driver Message。 */
  enum Stage { SOURCE_GATE, SECRET_RESOLUTION, CONNECTION, READ_ONLY_GATE,
      STATEMENT_EXECUTION, RESULT_SHAPE, EVIDENCE }

  /**
   * Mutable, and owned by a single validate call.
   */
  static final class DiagnosticContext {
    private Stage stage = Stage.SOURCE_GATE;
    private String engine = "UNKNOWN";
  }

  static void warn(Logger logger, DiagnosticContext diagnostics, Throwable exception) {
    // Logs only the stage, the engine, the SQLSTATE class and an exception category, never
    // messages, SQL or connection data.
    logger.warn("quality-rule-validation failure stage={} engine={} sqlStateClass={} exceptionType={}",
        diagnostics.stage.name(), diagnostics.engine, sqlStateClass(exception),
        exceptionType(exception));
  }

  /**
   * Other values are logged as UNKNOWN, so the log field keeps a small fixed set of values.
   */
  static String diagnosticEngine(String engine) {
    return "DORIS".equals(engine) || "HIVE".equals(engine) ? engine : "UNKNOWN";
  }

  static String sqlStateClass(Throwable exception) {
    if (exception instanceof SQLException sqlException) {
      String state = sqlException.getSQLState();
      // "42S02" gives 42. A null or one-character state gives ABSENT.
      if (state == null || state.length() < 2) {
        return "ABSENT";
      }
      String category = state.substring(0, 2).toUpperCase(Locale.ROOT);
      return category.matches("[0-9A-Z]{2}") ? category : "ABSENT";
    }
    return "ABSENT";
  }

  static String exceptionType(Throwable exception) {
    if (exception == null) {
      return "NONE";
    }
    // SQLTimeoutException 是 SQLException 子类，需先判断。
    if (exception instanceof SQLTimeoutException) {
      return "SQL_TIMEOUT";
    }
    if (exception instanceof SQLException) {
      return "SQL_EXCEPTION";
    }
    if (exception instanceof SecretResolutionException) {
      return "SECRET_RESOLUTION";
    }
    if (exception instanceof IllegalArgumentException) {
      return "ILLEGAL_ARGUMENT";
    }
    if (exception instanceof RuntimeException) {
      return "RUNTIME_EXCEPTION";
    }
    return "OTHER";
  }

}
