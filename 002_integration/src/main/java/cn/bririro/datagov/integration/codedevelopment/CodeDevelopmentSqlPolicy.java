/*
 * Checks debug SQL requests, rewrites them into JDBC-ready form, and builds JDBC URLs for the two
 * engine types. prepare runs in a fixed order: command limits, digest match on the raw text,
 * single-statement and forbidden-token checks, replacing :name placeholders with ? while recording
 * bindings in order of appearance, parsing as a select, then checking each referenced table
 * against the allowed list. analyze reuses the text checks and parsing but binds no parameters,
 * and it returns the qualified tables and the rewritten select text. Each rejection is an
 * IllegalArgumentException whose message is a fixed code.
 */
package cn.bririro.datagov.integration.codedevelopment;

import cn.bririro.datagov.integration.api.codedevelopment.CodeDevelopmentIntegrationService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Select;

import org.springframework.stereotype.Component;

/** Strict select-only SQL validation, binding, and JDBC URL construction. */
@Component
class CodeDevelopmentSqlPolicy {

    /**
     * Matched case-insensitively against the whole text, including quoted literals, so a literal
     * containing 'for update' is rejected as well.
     */
    private static final Pattern FORBIDDEN_TOKEN = Pattern.compile(
            "(?is)\\b(sleep|pg_sleep|benchmark|load_file|get_lock|release_lock)\\s*\\(|\\binto\\s+(outfile|dumpfile)\\b|\\bfor\\s+update\\b|\\block\\s+in\\s+share\\s+mode\\b");
    /**
     * A letter or underscore, then up to 127 letters, digits, underscores or dollars, so at most
     * 128 characters.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]{0,127}");
    /**
     * Up to 253 characters, starting with a letter or digit; characters such as ':', '/', ';' or
     * '?' cannot appear in the host.
     */
    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9][A-Za-z0-9.-]{0,252}");

    PreparedSql prepare(CodeDevelopmentIntegrationService.DebugCommand command) {
        requireCommand(command);
        // The digest covers the untrimmed text as given, so even added trailing whitespace or a
        // semicolon gives SQL_DIGEST_MISMATCH.
        if (!command.sqlSha256().equals(sha256(command.sql()))) {
            throw new IllegalArgumentException("SQL_DIGEST_MISMATCH");
        }
        String sql = singleSql(command.sql());
        // Binding runs before parsing, so the parser sees ? markers rather than :name tokens; this
        // bound text is what gets returned.
        BoundSql bound = bindNamedParameters(sql, command.parameters());
        Select select = parseSelect(bound.sql());
        // Table checks run with no defaults, so each real table must carry both catalog and schema
        // in the query itself.
        validateTables(select, command.allowedTables());
        return new PreparedSql(bound.sql(), bound.orderedBindings());
    }

    CodeDevelopmentIntegrationService.SqlAnalysis analyze(
            CodeDevelopmentIntegrationService.SqlAnalysisCommand command) {
        // The length limit counts UTF-16 chars, not bytes.
        if (command == null || command.defaultNamespace() == null || command.sql() == null
                || command.sql().isBlank() || command.sql().length() > 1_048_576) {
            throw new IllegalArgumentException("SQL_DEBUG_COMMAND_INVALID");
        }
        String sql = singleSql(command.sql());
        // An empty parameter list makes any :name placeholder fail as SQL_PARAMETER_MISSING.
        Select select = parseSelect(bindNamedParameters(sql, List.of()).sql());
        List<CodeDevelopmentIntegrationService.QueryTable> tables = CodeDevelopmentSqlTables.collect(
                select,
                command.defaultNamespace());
        // A non-null namespace makes the table collector write quoted catalog.schema.table names
        // back into the tree, so this text shows them fully qualified.
        return new CodeDevelopmentIntegrationService.SqlAnalysis(select.toString(), tables, null, null);
    }

    /**
     * Only one trailing semicolon is dropped: 'select 1;;' keeps a ';' and is rejected as not a
     * single statement.
     */
    private static String singleSql(String original) {
        String sql = original.trim();
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1).trim();
        }
        if (containsCommentOrSeparator(sql)) {
            throw new IllegalArgumentException("SQL_SINGLE_STATEMENT_REQUIRED");
        }
        if (FORBIDDEN_TOKEN.matcher(sql).find()) {
            throw new IllegalArgumentException("SQL_UNSAFE_SELECT_REJECTED");
        }
        return sql;
    }

    /**
     * Every parser failure collapses into one code, with no cause attached. Statements such as
     * INSERT parse but fail as SQL_SELECT_ONLY.
     */
    private static Select parseSelect(String sql) {
        Statement statement;
        try {
            statement = CCJSqlParserUtil.parse(sql);
        } catch (Exception exception) {
            throw new IllegalArgumentException("SQL_PARSE_REJECTED");
        }
        if (statement instanceof Select select) {
            return select;
        }
        throw new IllegalArgumentException("SQL_SELECT_ONLY");
    }

    /**
     * Hive gets the hive2 scheme with database default and an ssl flag. Doris goes through the
     * MySQL driver with identity verification when TLS is on, multi-statement queries off and
     * server-side prepared statements on.
     */
    String jdbcUrl(
            CodeDevelopmentIntegrationService.EngineType engineType,
            String host,
            int port,
            boolean tlsEnabled) {
        if (engineType == null || host == null || !HOST.matcher(host).matches()
                || port < 1 || port > 65_535) {
            throw new IllegalArgumentException("CONNECTION_PROFILE_INVALID");
        }
        return switch (engineType) {
            case HIVE -> "jdbc:hive2://" + host + ":" + port + "/default;ssl=" + tlsEnabled;
            case DORIS -> "jdbc:mysql://" + host + ":" + port + "/?sslMode=" + (tlsEnabled ? "VERIFY_IDENTITY" : "DISABLED")
                    + "&allowMultiQueries=false&useServerPrepStmts=true";
        };
    }

    /**
     * The bounds are: requestId exactly 32 lowercase hex chars, actorId positive, at most 64
     * allowed tables, rows 1..100, bytes 1..1,048,576, timeout 1..5 seconds, and a connection
     * marked read-only.
     */
    private static void requireCommand(CodeDevelopmentIntegrationService.DebugCommand command) {
        if (command == null || command.connection() == null || !command.connection().readOnly()
                || command.requestId() == null || !command.requestId().matches("[0-9a-f]{32}")
                || command.actorId() <= 0 || command.sql() == null || command.sqlSha256() == null
                || command.parameters() == null || command.allowedTables() == null
                || command.allowedTables().size() > 64 || command.maximumRows() < 1
                || command.maximumRows() > 100 || command.maximumBytes() < 1
                || command.maximumBytes() > 1_048_576 || command.timeoutSeconds() < 1
                || command.timeoutSeconds() > 5) {
            throw new IllegalArgumentException("SQL_DEBUG_COMMAND_INVALID");
        }
    }

    private static boolean containsCommentOrSeparator(String sql) {
        boolean single = false;
        boolean doubleQuoted = false;
        boolean backtick = false;
        for (int index = 0; index < sql.length(); index++) {
            char current = sql.charAt(index);
            char next = index + 1 < sql.length() ? sql.charAt(index + 1) : 0;
            if (!doubleQuoted && !backtick && current == '\'' && (index == 0 || sql.charAt(index - 1) != '\\')) {
                single = !single;
            } else if (!single && !backtick && current == '"' && (index == 0 || sql.charAt(index - 1) != '\\')) {
                doubleQuoted = !doubleQuoted;
            } else if (!single && !doubleQuoted && current == '`') {
                backtick = !backtick;
            } else if (!single && !doubleQuoted && !backtick
                    && (current == ';' || current == '#' || (current == '-' && next == '-')
                    || (current == '/' && next == '*') || (current == '*' && next == '/'))) {
                return true;
            }
        }
        // A quote still open at the end also counts, e.g. select 'abc.
        return single || doubleQuoted || backtick;
    }

    /**
     * Each :name occurrence outside quotes becomes ? and appends its binding, so :id used twice
     * gives two markers and two list entries. Supplied names must be valid, unique, and each used
     * at least once.
     */
    private static BoundSql bindNamedParameters(
            String sql,
            List<CodeDevelopmentIntegrationService.ParameterBinding> parameters) {
        Map<String, CodeDevelopmentIntegrationService.ParameterBinding> supplied = new HashMap<>();
        for (CodeDevelopmentIntegrationService.ParameterBinding parameter : parameters) {
            if (parameter == null || parameter.name() == null
                    || !IDENTIFIER.matcher(parameter.name()).matches()
                    || parameter.valueType() == null
                    || supplied.put(parameter.name(), parameter) != null) {
                throw new IllegalArgumentException("SQL_PARAMETER_INVALID");
            }
        }
        StringBuilder jdbcSql = new StringBuilder(sql.length());
        List<CodeDevelopmentIntegrationService.ParameterBinding> ordered = new ArrayList<>();
        Set<String> used = new HashSet<>();
        boolean single = false;
        boolean doubleQuoted = false;
        boolean backtick = false;
        // Quote tracking matches containsCommentOrSeparator, so ':x' inside a literal or quoted
        // identifier is copied unchanged.
        for (int index = 0; index < sql.length();) {
            char current = sql.charAt(index);
            if (!doubleQuoted && !backtick && current == '\''
                    && (index == 0 || sql.charAt(index - 1) != '\\')) {
                single = !single;
                jdbcSql.append(current);
                index++;
                continue;
            }
            if (!single && !backtick && current == '"'
                    && (index == 0 || sql.charAt(index - 1) != '\\')) {
                doubleQuoted = !doubleQuoted;
                jdbcSql.append(current);
                index++;
                continue;
            }
            if (!single && !doubleQuoted && current == '`') {
                backtick = !backtick;
                jdbcSql.append(current);
                index++;
                continue;
            }
            if (!single && !doubleQuoted && !backtick && current == '?') {
                throw new IllegalArgumentException("SQL_POSITIONAL_PARAMETER_REJECTED");
            }
            // A name must start with a letter or underscore. ':1' or ': x' is copied as is. A
            // non-ASCII letter can never match a supplied ASCII name, so it fails as missing.
            if (!single && !doubleQuoted && !backtick && current == ':'
                    && index + 1 < sql.length()
                    && (Character.isLetter(sql.charAt(index + 1)) || sql.charAt(index + 1) == '_')) {
                // The first name char is already checked, so the scan resumes after it. For
                // ':user_id)' the name is user_id and end points at ')'.
                int end = index + 2;
                while (end < sql.length()
                        && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_'
                        || sql.charAt(end) == '$')) {
                    end++;
                }
                String name = sql.substring(index + 1, end);
                CodeDevelopmentIntegrationService.ParameterBinding binding = supplied.get(name);
                if (binding == null) {
                    throw new IllegalArgumentException("SQL_PARAMETER_MISSING");
                }
                ordered.add(binding);
                used.add(name);
                jdbcSql.append('?');
                index = end;
                continue;
            }
            jdbcSql.append(current);
            index++;
        }
        // Set equality catches supplied names that never appear in the text.
        if (!used.equals(supplied.keySet())) {
            throw new IllegalArgumentException("SQL_PARAMETER_UNUSED");
        }
        return new BoundSql(jdbcSql.toString(), List.copyOf(ordered));
    }

    /**
     * Builds catalog.namespace.object keys from the allowed list and requires each table found in
     * the select to match one of them.
     */
    private static void validateTables(
            Select select,
            List<CodeDevelopmentIntegrationService.AllowedTable> allowedTables) {
        Set<String> allowed = new LinkedHashSet<>();
        for (CodeDevelopmentIntegrationService.AllowedTable table : allowedTables) {
            // tableFileId must be positive, though only the names take part in matching.
            if (table == null || table.tableFileId() <= 0) {
                throw new IllegalArgumentException("SQL_ALLOWED_TABLE_INVALID");
            }
            allowed.add(normalize(table.catalogName() + "." + table.namespaceName()
                    + "." + table.objectName()));
        }
        for (CodeDevelopmentIntegrationService.QueryTable table
                : CodeDevelopmentSqlTables.collect(select, null)) {
            if (!allowed.contains(normalize(table.qualifiedName()))) {
                throw new IllegalArgumentException("SQL_TABLE_OUTSIDE_SCOPE");
            }
        }
    }

    private static String normalize(String identifier) {
        if (identifier == null || identifier.isBlank()) {
            throw new IllegalArgumentException("SQL_IDENTIFIER_INVALID");
        }
        // Quotes are removed anywhere in the string and case is folded, so `Db`."S".t and db.s.t
        // both give db.s.t.
        return identifier.replace("`", "").replace("\"", "").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Two lowercase hex digits per byte, 64 chars in all. The comparison uses equals, so an
     * uppercase digest fails the match.
     */
    private static String sha256(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(64);
            for (byte item : bytes) {
                result.append(String.format(Locale.ROOT, "%02x", item));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException exception) {
            // SHA-256 support is required on every Java platform, so this only wraps the checked
            // exception.
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Bindings are held as an immutable copy, and toString hides both the SQL and the bindings.
     */
    record PreparedSql(
            String sql,
            List<CodeDevelopmentIntegrationService.ParameterBinding> bindings) {
        PreparedSql {
            bindings = List.copyOf(bindings);
        }

        @Override
        public String toString() {
            return "PreparedSql[sql=<redacted>, bindings=<redacted>]";
        }
    }

    private record BoundSql(
            String sql,
            List<CodeDevelopmentIntegrationService.ParameterBinding> orderedBindings) {
    }
}
