/*
 * Checks a quality-rule validation command and turns it into one aggregate SELECT, and builds JDBC
 * URLs for Doris and Hive sources. query first runs require, which checks ids, hashes, the pairing
 * of template type and kind, identifiers and range bounds. It then either wraps the caller's
 * filtered custom SQL in a COUNT, or builds a template query. Template queries use only
 * backtick-quoted whitelisted identifiers and decimals limited in size. Every rejection is an
 * IllegalArgumentException whose message is an upper-case code, which the caller passes back as
 * the result code.
 */
package cn.bririro.datagov.integration.qualityrule;

import cn.bririro.datagov.integration.api.qualityrule.QualityRuleValidationAdapterService;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/** 只生成单条 SELECT 查询语句。 */
@Component
class QualityRuleSqlPolicy {
  /**
   * Allows a letter or underscore followed by up to 127 word characters, so at most 128
   * characters. Dots, spaces and backticks never match, which lets quote wrap a name in backticks
   * without escaping.
   */
  private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,127}");
  /**
   * Case-insensitive, and dot also matches newlines. After trimming, custom SQL must start with
   * the whole word SELECT or WITH.
   */
  private static final Pattern SQL_START = Pattern.compile("(?is)^(SELECT\\b|WITH\\b).*");
  /**
   * Matches any comment marker anywhere in the text, even inside a string literal.
   */
  private static final Pattern COMMENT = Pattern.compile("(?s).*(--|/\\*|\\*/|#).*");
  /**
   * Matches whole words only. A column named set is rejected, but OFFSET passes, because there is
   * no word boundary before its SET.
   */
  private static final Pattern FORBIDDEN = Pattern.compile(
      "(?is).*\\b(INSERT|UPDATE|DELETE|MERGE|REPLACE|CREATE|ALTER|DROP|TRUNCATE|GRANT|REVOKE|CALL|EXEC|EXECUTE|SET|USE|SHOW|DESCRIBE|EXPLAIN|ANALYZE|OPTIMIZE|REPAIR|LOAD|EXPORT|COPY|INTO|OUTFILE|KILL|SHUTDOWN|VACUUM|FLUSH|RESET|LOCK|UNLOCK|ADMIN|SYSTEM)\\b.*");
  /**
   * require upper-cases the template type before this lookup, but its later switch compares
   * exactly. A lower-case "field" passes here and then fails as a template/kind mismatch.
   */
  private static final Set<String> TYPES =
      Set.of("FIELD", "CROSS_TABLE", "TIME_SERIES", "BUSINESS", "CUSTOM_SQL");

  /** providesViolationCount 表示结果是否包含第二列 violation_count。 */
  record Query(String statement, boolean providesViolationCount) {}

  Query query(QualityRuleValidationAdapterService.Command command) {
    require(command);
    if ("CUSTOM_SQL".equals(command.templateType())) {
      // Trimming lets leading whitespace pass SQL_START, and the 10,000-character limit applies to
      // the trimmed text.
      String sql = command.customSql().trim();
      // Any semicolon is rejected, even one inside a literal, so only one statement can be
      // submitted.
      if (sql.length() > 10_000 || sql.indexOf(';') >= 0 || !SQL_START.matcher(sql).matches()
          || COMMENT.matcher(sql).matches() || FORBIDDEN.matcher(sql).matches()) {
        throw new IllegalArgumentException("QUALITY_RULE_SQL_REJECTED");
      }
      // 自定义 SQL 包入 COUNT 聚合，只返回计数。
      return new Query("SELECT COUNT(*) AS observed_value, COUNT(*) AS violation_count FROM ("
          + sql + ") aixun_quality_validation", true);
    }
    QualityRuleValidationAdapterService.Target target = command.target();
    // Produces `catalog`.`schema`.`table`, with each part checked by quote.
    String table = quote(target.catalog()) + "." + quote(target.schema()) + "."
        + quote(target.table());
    QualityRuleValidationAdapterService.RuleDefinition definition = command.definition();
    // Kind CUSTOM_SQL passes require only with template CUSTOM_SQL, and that template has already
    // returned above.
    return switch (definition.kind()) {
      case NOT_NULL -> countViolations(table, requireColumn(target) + " IS NULL");
      // Counts the surplus copies of each non-null value. The values a,a,a,b,b,c give
      // (3-1)+(2-1)=3. COALESCE turns the empty sum into 0 when no value is repeated.
      case UNIQUE -> new Query("SELECT COALESCE(SUM(duplicate_count - 1), 0) AS observed_value, "
          + "COALESCE(SUM(duplicate_count - 1), 0) AS violation_count FROM (SELECT "
          + requireColumn(target) + ", COUNT(*) AS duplicate_count FROM " + table + " WHERE "
          + requireColumn(target) + " IS NOT NULL GROUP BY " + requireColumn(target)
          + " HAVING COUNT(*) > 1) aixun_quality_duplicates", true);
      // Nulls are not counted, and both bounds are inclusive. With bounds 0 and 100, only values
      // below 0 or above 100 are violations.
      case RANGE -> countViolations(table, requireColumn(target) + " IS NOT NULL AND ("
          + requireColumn(target) + " < " + decimal(definition.minimum()) + " OR "
          + requireColumn(target) + " > " + decimal(definition.maximum()) + ")");
      // Returns only observed_value. With providesViolationCount false, the executor expects one
      // column and leaves the violation count null.
      case ROW_COUNT -> new Query("SELECT COUNT(*) AS observed_value FROM " + table, false);
      case NOT_IMPLEMENTED -> throw new IllegalArgumentException(
          "QUALITY_RULE_DEFINITION_NOT_IMPLEMENTED");
      case CUSTOM_SQL -> throw new IllegalArgumentException("QUALITY_RULE_TEMPLATE_KIND_MISMATCH");
    };
  }

  String jdbcUrl(String engine, String host, int port, String database, boolean tls) {
    // The host must be 1–253 letters, digits, dots or hyphens, and must start and end with a
    // letter or digit. Colons are rejected, so IPv6 literals and an embedded port never get
    // through.
    if (host == null || !host.matches("[A-Za-z0-9](?:[A-Za-z0-9.-]{0,251}[A-Za-z0-9])?")
        || port < 1 || port > 65_535) {
      throw new IllegalArgumentException("QUALITY_RULE_SOURCE_ENDPOINT_INVALID");
    }
    identifier(database);
    return switch (engine) {
      // With TLS, Doris uses sslMode VERIFY_IDENTITY. Without TLS, sslMode is DISABLED.
      case "DORIS" -> "jdbc:mysql://" + host + ":" + port + "/" + database
          + "?useUnicode=true&characterEncoding=utf8&sslMode=" + (tls ? "VERIFY_IDENTITY" : "DISABLED");
      case "HIVE" -> "jdbc:hive2://" + host + ":" + port + "/" + database
          + (tls ? ";ssl=true" : "");
      default -> throw new IllegalArgumentException("QUALITY_RULE_SOURCE_TYPE_REJECTED");
    };
  }

  private static void require(QualityRuleValidationAdapterService.Command value) {
    // Every id must be positive, requestId must be 32 lower-case hex characters, configSha256 must
    // be 64, and the definition version must be exactly 1.
    if (value == null || value.requestId() == null || !value.requestId().matches("[0-9a-f]{32}")
        || value.attemptId() <= 0 || value.actorId() <= 0 || value.departmentId() <= 0
        || value.dataSourceId() <= 0 || value.ruleId() <= 0 || value.snapshotId() <= 0
        || value.configSha256() == null
        || !value.configSha256().matches("[0-9a-f]{64}") || value.templateType() == null
        || !TYPES.contains(value.templateType().toUpperCase(Locale.ROOT))
        || value.definition() == null || value.definition().version() != 1
        || value.definition().kind() == null || value.target() == null) {
      throw new IllegalArgumentException("QUALITY_RULE_COMMAND_INVALID");
    }
    // The names are checked before any SQL text is built. column may be null here, and
    // requireColumn enforces it for the kinds that use it.
    identifier(value.target().catalog());
    identifier(value.target().schema());
    identifier(value.target().table());
    if (value.target().column() != null) {
      identifier(value.target().column());
    }
    // Custom SQL is allowed only when the template type is exactly CUSTOM_SQL, and then it is
    // required.
    if (!"CUSTOM_SQL".equals(value.templateType()) && value.customSql() != null) {
      throw new IllegalArgumentException("QUALITY_RULE_SQL_NOT_ALLOWED");
    }
    if ("CUSTOM_SQL".equals(value.templateType())
        && (value.customSql() == null || value.customSql().isBlank())) {
      throw new IllegalArgumentException("QUALITY_RULE_SQL_REQUIRED");
    }
    var kind = value.definition().kind();
    // 模板类型必须与规则种类匹配。
    boolean compatible = switch (value.templateType()) {
      case "FIELD" -> kind == QualityRuleValidationAdapterService.RuleKind.NOT_NULL
          || kind == QualityRuleValidationAdapterService.RuleKind.UNIQUE
          || kind == QualityRuleValidationAdapterService.RuleKind.RANGE;
      case "TIME_SERIES" ->
          kind == QualityRuleValidationAdapterService.RuleKind.ROW_COUNT;
      case "CUSTOM_SQL" -> kind == QualityRuleValidationAdapterService.RuleKind.CUSTOM_SQL;
      case "CROSS_TABLE", "BUSINESS" ->
          kind == QualityRuleValidationAdapterService.RuleKind.NOT_IMPLEMENTED;
      default -> false;
    };
    if (!compatible) {
      throw new IllegalArgumentException("QUALITY_RULE_TEMPLATE_KIND_MISMATCH");
    }
    // Equal bounds are allowed. decimal later limits their size.
    if (kind == QualityRuleValidationAdapterService.RuleKind.RANGE
        && (value.definition().minimum() == null || value.definition().maximum() == null
        || value.definition().minimum().compareTo(value.definition().maximum()) > 0)) {
      throw new IllegalArgumentException("QUALITY_RULE_RANGE_INVALID");
    }
  }

  /**
   * Both columns carry the same count, because each row that matches the predicate is one
   * violation.
   */
  private static Query countViolations(String table, String predicate) {
    return new Query("SELECT COUNT(*) AS observed_value, COUNT(*) AS violation_count FROM "
        + table + " WHERE " + predicate, true);
  }

  private static String requireColumn(QualityRuleValidationAdapterService.Target target) {
    if (target.column() == null) {
      throw new IllegalArgumentException("QUALITY_RULE_COLUMN_REQUIRED");
    }
    return quote(target.column());
  }

  private static String decimal(BigDecimal value) {
    // The scale is checked before trailing zeros are stripped. 1.00000 has scale 5 and is rejected
    // even though it equals 1.
    if (value == null || value.precision() > 18 || value.scale() > 4) {
      throw new IllegalArgumentException("QUALITY_RULE_RANGE_INVALID");
    }
    // Plain text keeps exponent notation out of the SQL: 1E+3 becomes 1000, and 2.5000 becomes
    // 2.5.
    return value.stripTrailingZeros().toPlainString();
  }

  private static String quote(String value) {
    identifier(value);
    return "`" + value + "`";
  }

  private static void identifier(String value) {
    if (value == null || !IDENTIFIER.matcher(value).matches()) {
      throw new IllegalArgumentException("QUALITY_RULE_IDENTIFIER_INVALID");
    }
  }
}
