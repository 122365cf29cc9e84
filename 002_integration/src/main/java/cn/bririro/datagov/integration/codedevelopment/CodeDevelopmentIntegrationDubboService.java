/*
 * Runs read-only debug queries and SQL analysis for code development over Dubbo. On execute, the
 * SQL policy prepares the statement and the guard grants a permit. A read-only connection is
 * opened with resolved credentials, and the query runs with row and byte limits while the permit
 * holds the statement so cancel can reach it. A per-call SqlTrace records the step reached, so a
 * SQLException can be mapped to a result code for that phase. Exceptions from these steps become
 * FAILED or UNKNOWN results instead of propagating to the caller.
 */
package cn.bririro.datagov.integration.codedevelopment;

import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService;
import cn.bririro.datagov.integration.m2.HiveJdbcRuntime;
import cn.bririro.datagov.integration.secret.SecretMaterial;
import cn.bririro.datagov.integration.secret.SecretResolutionException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLTimeoutException;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.dubbo.config.annotation.DubboService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With retries set to 0, Dubbo does not resend a call that failed or timed out, so one debug
 * request reaches at most one provider.
 */
@DubboService(timeout = 7000, retries = 0)
public class CodeDevelopmentIntegrationDubboService implements CodeDevelopmentIntegrationService {
  /**
   * Compared by exact equality with the message of a plain SQLException from setReadOnly; a
   * different wording is not tolerated.
   */
  private static final String HIVE_READ_ONLY_UNSUPPORTED = "Enabling read-only mode not supported";
  private static final Logger LOG =
      LoggerFactory.getLogger(CodeDevelopmentIntegrationDubboService.class);

  private final HiveJdbcRuntime hiveJdbcRuntime;
  private final CodeDevelopmentSqlPolicy sqlPolicy;
  private final CodeDevelopmentSecretResolver secrets;
  private final CodeDevelopmentExecutionGuard guard;

  public CodeDevelopmentIntegrationDubboService(HiveJdbcRuntime hiveJdbcRuntime,
      CodeDevelopmentSqlPolicy sqlPolicy, CodeDevelopmentSecretResolver secrets,
      CodeDevelopmentExecutionGuard guard) {
    this.hiveJdbcRuntime = hiveJdbcRuntime;
    this.sqlPolicy = sqlPolicy;
    this.secrets = secrets;
    this.guard = guard;
  }

  /**
   * Analysis failures are returned as an SqlAnalysis instead of thrown. An
   * IllegalArgumentException message is reused as the code only if safeCode accepts it; any other
   * runtime exception gets the generic parse code, so its message never reaches the caller.
   */
  @Override
  public SqlAnalysis analyze(SqlAnalysisCommand command) {
    try {
      return sqlPolicy.analyze(command);
    } catch (IllegalArgumentException exception) {
      var code = safeCode(exception.getMessage(), "SQL_PARSE_REJECTED");
      return new SqlAnalysis(null, List.of(), code, rejectionSummary(code));
    } catch (RuntimeException exception) {
      return new SqlAnalysis(null, List.of(), "SQL_PARSE_REJECTED",
          rejectionSummary("SQL_PARSE_REJECTED"));
    }
  }

  /**
   * Preview has no separate path: it gets the same validation, permit, limits and error mapping as
   * execute.
   */
  @Override
  public DebugResult preview(DebugCommand command) {
    return execute(command);
  }

  @Override
  public DebugResult execute(DebugCommand command) {
    // Created before prepare so the SQLException handler can read the last phase reached, which
    // starts at CONNECT.
    var trace = new SqlTrace();
    try {
      var prepared = sqlPolicy.prepare(command);
      // The permit wraps the whole connection lifetime: withReadOnlyConnection closes the
      // connection first, then the permit is closed.
      try (var permit = guard.acquire(command.actorId(), command.requestId())) {
        return withReadOnlyConnection(command, trace,
            connection -> query(connection, prepared, command, permit, trace));
      }
    } catch (CodeDevelopmentExecutionGuard.Rejected exception) {
      return failed(exception.getMessage(), "调试请求过于频繁或已有执行中的请求");
    } catch (IllegalArgumentException exception) {
      var code = safeCode(exception.getMessage(), "SQL_DEBUG_REJECTED");
      return failed(code, rejectionSummary(code));
    } catch (SecretResolutionException exception) {
      return failed(safeCode(exception.code(), "SQL_DEBUG_SECRET_UNAVAILABLE"), "只读连接凭据引用不可用");
    } catch (SQLException exception) {
      // Logs only the sanitized diagnostic line, never the SQL text or the driver message.
      LOG.warn("{}", sqlDiagnostic(command, trace.phase, exception));
      return sqlFailure(exception, command.connection().engineType(), trace.phase);
    } catch (RuntimeException exception) {
      return unknown("SQL_DEBUG_RESULT_UNKNOWN");
    }
  }

  /**
   * Maps a rejection code to a user-facing summary; codes that are not listed, including fallbacks
   * from safeCode such as SQL_DEBUG_REJECTED, get the generic validation message.
   */
  static String rejectionSummary(String code) {
    return switch (code) {
      case "SQL_SELECT_ONLY" -> "预览仅支持SELECT或WITH查询，不允许执行写入语句";
      case "SQL_SINGLE_STATEMENT_REQUIRED" -> "预览仅支持一条查询语句，请移除SQL注释和多余分号";
      case "SQL_TABLE_OUTSIDE_SCOPE" -> "SQL引用了未授权的表，请检查表的访问权限";
      case "SQL_TABLE_LIMIT" -> "一次预览最多支持64张不同的表";
      case "SQL_IDENTIFIER_INVALID" -> "表名或数据库名称格式不支持，请使用有效的表标识符";
      case "SQL_TABLE_FUNCTION_REJECTED" -> "预览暂不支持表函数，请使用已登记的表或子查询";
      case "SQL_PARSE_REJECTED", "SQL_TABLE_ANALYSIS_REJECTED" -> "无法解析SQL，请检查语法及当前引擎支持的查询写法";
      case "SQL_UNSAFE_SELECT_REJECTED" -> "预览不允许锁定、文件读写或其他有副作用的查询";
      case "SQL_PARAMETER_MISSING", "SQL_POSITIONAL_PARAMETER_REJECTED" -> "预览SQL包含未绑定参数，请填写查询值后执行";
      case "READ_ONLY_CONNECTION_REQUIRED", "CONNECTION_PROFILE_INVALID" ->
          "查询连接未配置或不可用，请检查存储资源的只读连接";
      default -> "SQL预览请求校验失败，请检查查询内容和参数";
    };
  }

  @Override
  public CancelResult cancel(CancelCommand command) {
    // Request ids must be exactly 32 lowercase hex characters, the same form sqlDiagnostic
    // accepts; anything else fails without asking the guard.
    if (command == null || command.actorId() <= 0 || command.requestId() == null
        || !command.requestId().matches("[0-9a-f]{32}")) {
      return new CancelResult(State.FAILED, false, LocalDateTime.now());
    }
    // A false answer from the guard is reported as UNKNOWN, not FAILED.
    var canceled = guard.cancel(command.requestId(), command.actorId());
    return new CancelResult(canceled ? State.CANCELED : State.UNKNOWN, canceled,
        LocalDateTime.now());
  }

  /**
   * Package-visible overload that supplies its own trace, so its caller cannot see which phase
   * failed.
   */
  DebugResult query(Connection connection, CodeDevelopmentSqlPolicy.PreparedSql prepared,
      DebugCommand command, CodeDevelopmentExecutionGuard.Permit permit) throws SQLException {
    return query(connection, prepared, command, permit, new SqlTrace());
  }

  private DebugResult query(Connection connection, CodeDevelopmentSqlPolicy.PreparedSql prepared,
      DebugCommand command, CodeDevelopmentExecutionGuard.Permit permit, SqlTrace trace)
      throws SQLException {
    // Read-only setup runs before anything is prepared, so a connection that cannot be put in
    // read-only mode never receives the SQL.
    requireReadOnly(connection, command, trace);
    trace.phase = SqlPhase.PREPARE;
    try (var statement = connection.prepareStatement(prepared.sql(),
        ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
      trace.phase = SqlPhase.CONFIGURE_STATEMENT;
      statement.setQueryTimeout(command.timeoutSeconds());
      // One row beyond the limit is allowed so the read loop can detect truncation; with
      // maximumRows 100 the driver may return 101.
      statement.setMaxRows(command.maximumRows() + 1);
      // The fetch size follows the row cap but never exceeds 101, so maximumRows 500 still fetches
      // 101 rows per round trip.
      statement.setFetchSize(Math.min(command.maximumRows() + 1, 101));
      trace.phase = SqlPhase.BIND;
      bind(statement, prepared.bindings());
      // Registered before executeQuery so a cancel can reach a running statement; the finally
      // below unregisters it even if executeQuery throws.
      permit.register(statement);
      trace.phase = SqlPhase.EXECUTE;
      try (var resultSet = statement.executeQuery()) {
        trace.phase = SqlPhase.READ_RESULT;
        var metadata = resultSet.getMetaData();
        var columnCount = metadata.getColumnCount();
        // The statement is canceled before each early return so the server stops producing rows
        // that would never be read.
        if (columnCount < 1 || columnCount > 256) {
          statement.cancel();
          return failed("SQL_DEBUG_COLUMN_LIMIT", "结果列数超过安全限制");
        }
        var columns = new ArrayList<String>(columnCount);
        var used = new HashSet<String>();
        // Column key bytes count toward the same byte budget as the row values.
        long bytes = 0L;
        for (int index = 1; index <= columnCount; index++) {
          var label = metadata.getColumnLabel(index);
          if (label == null || label.length() > 256) {
            statement.cancel();
            return failed("SQL_DEBUG_COLUMN_INVALID", "结果列名不满足安全限制");
          }
          // Rows are maps keyed by column, so a repeated label (a join selecting id twice) gets a
          // counter suffix, id then id1, instead of overwriting the earlier value. The base is cut
          // so the key stays within 256 characters.
          var key = label;
          for (int duplicate = 1; !used.add(key); duplicate++) {
            var suffix = Integer.toString(duplicate);
            // The suffix is added to the original label, not the previous key, so a third id
            // becomes id2; a 256-character label becomes its first 255 characters plus 1.
            key = label.substring(0, Math.min(label.length(), 256 - suffix.length())) + suffix;
          }
          columns.add(key);
          bytes += key.getBytes(StandardCharsets.UTF_8).length;
        }
        var rows = new ArrayList<Map<String, String>>();
        boolean truncated = false;
        while (resultSet.next()) {
          // Checked before the row is read: with maximumRows 2, the third next() sets truncated
          // and stops, leaving two rows.
          if (rows.size() >= command.maximumRows()) {
            truncated = true;
            statement.cancel();
            break;
          }
          var row = new LinkedHashMap<String, String>();
          long rowBytes = 0L;
          for (int index = 1; index <= columnCount; index++) {
            // Every value is taken as the driver's string form; SQL NULL stays a null map value
            // and adds no bytes.
            var value = resultSet.getString(index);
            row.put(columns.get(index - 1), value);
            if (value != null) {
              rowBytes += value.getBytes(StandardCharsets.UTF_8).length;
            }
          }
          // A row that would exceed the budget is dropped whole and earlier rows are kept: with 10
          // header bytes, 50-byte rows and maximumBytes 100, the second row makes 110, so one row
          // is returned.
          if (bytes + rowBytes > command.maximumBytes()) {
            truncated = true;
            statement.cancel();
            break;
          }
          // Each row is copied into an unmodifiable map that keeps the column order.
          rows.add(Collections.unmodifiableMap(new LinkedHashMap<>(row)));
          bytes += rowBytes;
        }
        return new DebugResult(State.SUCCEEDED, List.copyOf(columns), List.copyOf(rows),
            rows.size(), bytes, truncated, null, null, LocalDateTime.now());
      } finally {
        permit.unregister();
      }
    }
  }

  /**
   * Requires a profile marked read-only with a non-blank secret reference and service account,
   * otherwise the request is rejected before any secret is resolved. The secret material is closed
   * by try-with-resources, and its copied characters are zeroed in finally whether the work
   * succeeds or throws.
   */
  private <T> T withReadOnlyConnection(DebugCommand command, SqlTrace trace, SqlWork<T> work)
      throws SQLException {
    var profile = command.connection();
    if (profile == null || !profile.readOnly() || profile.secretRef() == null
        || profile.secretRef().isBlank() || profile.serviceAccount() == null
        || profile.serviceAccount().isBlank()) {
      throw new IllegalArgumentException("READ_ONLY_CONNECTION_REQUIRED");
    }
    try (var material = secrets.resolve(command.actorId(), profile.secretRef())) {
      var passwordChars = material.copy();
      try {
        var password = new String(passwordChars);
        var jdbcUrl = sqlPolicy.jdbcUrl(profile.engineType(), profile.endpointHost(),
            profile.endpointPort(), profile.tlsEnabled());
        // Set only once the URL is built, so a failure in the connect attempt itself is classified
        // as CONNECT.
        trace.phase = SqlPhase.CONNECT;
        // Hive connections go through the shared Hive runtime; other engines open a DriverManager
        // connection that is closed once the work returns.
        if (profile.engineType() == EngineType.HIVE) {
          return hiveJdbcRuntime.withConnection(jdbcUrl, profile.serviceAccount(), password,
              work::apply);
        }
        try (var connection = DriverManager.getConnection(jdbcUrl, profile.serviceAccount(),
            password)) {
          return work.apply(connection);
        }
      } finally {
        Arrays.fill(passwordChars, '\0');
      }
    }
  }

  @FunctionalInterface
  private interface SqlWork<T> {
    T apply(Connection connection) throws SQLException;
  }

  /**
   * Auto-commit is enabled first, then read-only mode is requested and, except for Doris, read
   * back. Each step sets the trace phase so sqlFailure can tell a setup failure from a query
   * failure.
   */
  private static void requireReadOnly(Connection connection, DebugCommand command, SqlTrace trace)
      throws SQLException {
    var engineType = command.connection().engineType();
    trace.phase = SqlPhase.AUTO_COMMIT;
    connection.setAutoCommit(true);
    trace.phase = SqlPhase.SET_READ_ONLY;
    try {
      connection.setReadOnly(true);
    } catch (SQLException exception) {
      // Only the exact Hive capability exception is tolerated; Hive then returns without the
      // read-back check, and every other failure, including other Hive errors, is rethrown.
      if (engineType == EngineType.HIVE && isOfficialHiveReadOnlyCapability(exception)) {
        /* The Hive driver cannot enable read-only mode; skip the confirmation. */
        return;
      } else {
        throw exception;
      }
    }
    trace.phase = SqlPhase.CONFIRM_READ_ONLY;
    if (engineType == EngineType.DORIS) {
      return;
    }
    if (!connection.isReadOnly()) {
      // Vendor code 0 and SQLState 25006 let sqlFailure recognize this exception as the
      // unconfirmed read-only case.
      throw new SQLException("READ_ONLY_CONNECTION_NOT_CONFIRMED", "25006");
    }
  }

  private static boolean isOfficialHiveReadOnlyCapability(SQLException exception) {
    // Exact class comparison excludes subclasses such as SQLFeatureNotSupportedException, and a
    // non-null SQLState also disqualifies the exception.
    return exception.getClass() == SQLException.class
        && exception.getSQLState() == null
        && HIVE_READ_ONLY_UNSUPPORTED.equals(exception.getMessage());
  }

  /**
   * Bindings are positional: list index 0 binds JDBC parameter 1. A null value is bound as a null
   * object whatever its declared type, and type names are matched case-insensitively.
   */
  private static void bind(PreparedStatement statement, List<ParameterBinding> bindings)
      throws SQLException {
    for (int index = 0; index < bindings.size(); index++) {
      var binding = bindings.get(index);
      var jdbcIndex = index + 1;
      if (binding.value() == null) {
        statement.setObject(jdbcIndex, null);
        continue;
      }
      try {
        switch (binding.valueType().toUpperCase(Locale.ROOT)) {
          case "STRING" -> statement.setString(jdbcIndex, binding.value());
          case "LONG" -> statement.setLong(jdbcIndex, Long.parseLong(binding.value()));
          case "DECIMAL" -> statement.setBigDecimal(jdbcIndex, new BigDecimal(binding.value()));
          case "BOOLEAN" -> statement.setBoolean(jdbcIndex, parseBoolean(binding.value()));
          case "DATE" -> statement.setDate(jdbcIndex, Date.valueOf(LocalDate.parse(binding.value())));
          // A T separator is replaced with a space because Timestamp.valueOf expects the form
          // yyyy-mm-dd hh:mm:ss.
          case "TIMESTAMP" -> statement.setTimestamp(jdbcIndex,
              Timestamp.valueOf(binding.value().replace('T', ' ')));
          default -> throw new IllegalArgumentException("SQL_PARAMETER_TYPE_REJECTED");
        }
      } catch (NumberFormatException | DateTimeException exception) {
        throw new IllegalArgumentException("SQL_PARAMETER_VALUE_REJECTED");
      }
    }
  }

  /**
   * Stricter than Boolean.parseBoolean: only true, false, 1 and 0 are accepted, and anything else
   * is rejected instead of becoming false.
   */
  private static boolean parseBoolean(String value) {
    if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
      return true;
    }
    if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
      return false;
    }
    throw new IllegalArgumentException("SQL_PARAMETER_VALUE_REJECTED");
  }

  /**
   * Checks run in a fixed order, so a timeout or a connection-class state wins over the phase.
   * Doris vendor codes are interpreted only during PREPARE or EXECUTE: state 42S02 with code 1146
   * at EXECUTE gives TABLE_NOT_FOUND, while the same error at READ_RESULT falls through to
   * UNKNOWN.
   */
  static DebugResult sqlFailure(SQLException exception, EngineType engine, SqlPhase phase) {
    if (exception instanceof SQLTimeoutException) {
      return failed("SQL_DEBUG_TIMEOUT", "SQL调试超时，请查看请求状态后重试");
    }
    var state = exception.getSQLState();
    if (state != null && state.startsWith("08")) {
      return unknown("SQL_DEBUG_CONNECTION_UNKNOWN");
    }
    if ("28000".equals(state)) {
      return failed("SQL_DEBUG_CONNECTION_AUTH_FAILED", "调试连接认证失败，请联系管理员检查连接凭据");
    }
    // Matches the exception thrown by requireReadOnly during CONFIRM_READ_ONLY; other errors in
    // the setup phases get the general setup failure below.
    if (phase == SqlPhase.CONFIRM_READ_ONLY && "25006".equals(state)
        && exception.getErrorCode() == 0) {
      return failed("SQL_DEBUG_READ_ONLY_UNCONFIRMED",
          "调试连接未能确认只读状态，请联系管理员检查只读连接配置");
    }
    if (phase == SqlPhase.AUTO_COMMIT || phase == SqlPhase.SET_READ_ONLY
        || phase == SqlPhase.CONFIRM_READ_ONLY) {
      return failed("SQL_DEBUG_READ_ONLY_SETUP_FAILED", "无法建立只读调试连接，请联系管理员检查连接配置");
    }
    if (phase == SqlPhase.CONNECT) {
      return unknown("SQL_DEBUG_CONNECTION_UNKNOWN");
    }
    if (engine == EngineType.DORIS
        && (phase == SqlPhase.PREPARE || phase == SqlPhase.EXECUTE)) {
      var code = exception.getErrorCode();
      if ("42000".equals(state) && code == 1064) {
        return failed("SQL_DEBUG_SYNTAX_ERROR", "查询语法不正确，请检查当前引擎支持的SQL语法");
      }
      if ("42S02".equals(state) && (code == 1051 || code == 1109 || code == 1146)) {
        return failed("SQL_DEBUG_TABLE_NOT_FOUND", "查询表不存在，请检查表名及已选调试表");
      }
      if ("42S22".equals(state) && code == 1054) {
        return failed("SQL_DEBUG_COLUMN_NOT_FOUND", "查询字段不存在，请检查字段名");
      }
      if ("42000".equals(state) && (code == 1044 || code == 1142 || code == 1143
          || code == 1221 || code == 1224 || code == 1225 || code == 1227)) {
        return failed("SQL_DEBUG_QUERY_FORBIDDEN", "调试连接没有所需查询权限，请联系管理员检查表和字段授权");
      }
    }
    if (exception instanceof SQLFeatureNotSupportedException) {
      return failed("SQL_DEBUG_FEATURE_UNSUPPORTED", "当前引擎不支持此调试操作，请检查查询方式");
    }
    return unknown("SQL_DEBUG_RESULT_UNKNOWN");
  }

  /**
   * Builds the log line only from checked fields: an SQLState that is not five uppercase letters
   * or digits, or a malformed request id, is logged as UNAVAILABLE, and no message or SQL text is
   * included.
   */
  static String sqlDiagnostic(DebugCommand command, SqlPhase phase, SQLException exception) {
    var state = exception.getSQLState();
    state = state != null && state.matches("[A-Z0-9]{5}") ? state : "UNAVAILABLE";
    var requestId = command.requestId();
    requestId = requestId != null && requestId.matches("[0-9a-f]{32}") ? requestId : "UNAVAILABLE";
    return "code_debug_sql_failure requestId=" + requestId
        + " engine=" + command.connection().engineType()
        + " phase=" + phase
        + " sqlState=" + state
        + " vendorCode=" + exception.getErrorCode();
  }

  /**
   * Mutable and created once per execute call, so the connection lambda and the exception handlers
   * read the same phase without sharing state across requests.
   */
  private static final class SqlTrace {
    private SqlPhase phase = SqlPhase.CONNECT;
  }

  /**
   * Declared in the order the steps run; sqlFailure branches on these values, so a new step needs
   * a matching case there.
   */
  enum SqlPhase {
    CONNECT,
    AUTO_COMMIT,
    SET_READ_ONLY,
    CONFIRM_READ_ONLY,
    PREPARE,
    CONFIGURE_STATEMENT,
    BIND,
    EXECUTE,
    READ_RESULT
  }

  /**
   * The code passes through safeCode, so an unsafe code from an exception message becomes
   * SQL_DEBUG_REJECTED.
   */
  private static DebugResult failed(String code, String summary) {
    return new DebugResult(State.FAILED, List.of(), List.of(), 0, 0L, false,
        safeCode(code, "SQL_DEBUG_REJECTED"), summary, LocalDateTime.now());
  }

  /**
   * Callers pass fixed codes, so no sanitizing is applied here.
   */
  private static DebugResult unknown(String code) {
    return new DebugResult(State.UNKNOWN, List.of(), List.of(), 0, 0L, false, code, "SQL调试结果未知",
        LocalDateTime.now());
  }

  /**
   * Accepts 3 to 64 uppercase letters, digits or underscores; SQL_TABLE_LIMIT passes, while a
   * driver message such as a syntax error sentence is replaced by the fallback.
   */
  private static String safeCode(String value, String fallback) {
    return value == null || !value.matches("[A-Z0-9_]{3,64}") ? fallback : value;
  }
}
