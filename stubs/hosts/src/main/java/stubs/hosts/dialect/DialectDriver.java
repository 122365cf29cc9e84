// Stand-in: JDBC driver before MariaDB that hands it the metadata DB's Oracle and MySQL 8 constructs in MariaDB's form.
package stubs.hosts.dialect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts {@code jdbc:dialect:<url>} and connects to {@code jdbc:<url>} (MariaDB Connector/J). Each SQL text
 * handed to the connection or its statements is rewritten before MariaDB sees it:
 * <ul>
 *   <li>{@code CAST(? AS JSON)} becomes the plain parameter; MariaDB's JSON columns check validity;</li>
 *   <li>{@code CAST(SYS_EXTRACT_UTC(SYSTIMESTAMP) AS TIMESTAMP(n))} becomes {@code UTC_TIMESTAMP(n)};</li>
 *   <li>an {@code INSERT} with the Oracle hint {@code IGNORE_ROW_ON_DUPKEY_INDEX(t)} becomes {@code INSERT IGNORE};</li>
 *   <li>{@code JSON_SEARCH(doc,'one',?,NULL,'$**')} becomes {@code JSON_SEARCH(doc,'one',?)};</li>
 *   <li>a prepared {@code MERGE INTO ... USING ... ON (...) WHEN MATCHED ... WHEN NOT MATCHED ...} runs as an
 *       {@code UPDATE ... JOIN} of the matching rows followed by an {@code INSERT ... SELECT} of the source rows
 *       that match none, each bound with the MERGE's parameters.</li>
 * </ul>
 * Everything else goes to MariaDB's own connection and statements untouched.
 */
public final class DialectDriver implements Driver {
    private static final String PREFIX = "jdbc:dialect:";
    private static final int I = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern CAST_JSON = Pattern.compile("CAST\\s*\\(\\s*\\?\\s*AS\\s+JSON\\s*\\)", I);
    private static final Pattern UTC_NOW = Pattern.compile(
            "CAST\\s*\\(\\s*SYS_EXTRACT_UTC\\s*\\(\\s*SYSTIMESTAMP\\s*\\)\\s*AS\\s+TIMESTAMP\\s*(?:\\(\\s*(\\d)\\s*\\))?\\s*\\)", I);
    private static final Pattern IGNORE_DUP = Pattern.compile(
            "INSERT\\s*/\\*\\+\\s*IGNORE_ROW_ON_DUPKEY_INDEX\\s*\\([^)]*\\)\\s*\\*/\\s*INTO\\b", I);
    private static final Pattern SEARCH_ALL = Pattern.compile(
            "(JSON_SEARCH\\s*\\([^()]*?)\\s*,\\s*NULL\\s*,\\s*'\\$\\*\\*'\\s*\\)", I);
    // Matched against the top-level shape of the statement (see Merge.parse), so each group is one clause.
    private static final Pattern MERGE = Pattern.compile("\\s*MERGE\\s+INTO\\s+(?<target>\\S+?)"
            + "(?:\\s+(?:AS\\s+)?(?!USING\\b)(?<ta>\\w+))?\\s+USING\\s+(?<src>.+?)\\s+(?:AS\\s+)?(?<sa>\\w+)\\s+ON\\s*(?<on>\\(.*?\\))\\s*"
            + "(?:WHEN\\s+MATCHED\\s+THEN\\s+UPDATE\\s+SET\\s+(?<set>.+?)(?:\\s+WHERE\\s+(?<uw>.+?))?\\s*)?"
            + "(?:WHEN\\s+NOT\\s+MATCHED\\s+THEN\\s+INSERT\\s*(?<cols>\\(.*?\\))?\\s*VALUES\\s*\\((?<vals>.*?)\\)"
            + "(?:\\s+WHERE\\s+(?<iw>.+?))?)?\\s*;?\\s*", I);

    static {
        try {
            DriverManager.registerDriver(new DialectDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        Connection real = DriverManager.getConnection(delegateUrl(url), info);
        Connection[] self = new Connection[1];
        self[0] = proxy(Connection.class, (p, m, a) -> switch (m.getName()) {
            case "createStatement" -> statement(self[0], (Statement) call(real, m, a));
            case "prepareStatement", "prepareCall" -> {
                Merge merge = m.getName().equals("prepareStatement") ? Merge.parse(self[0], real, m, a) : null;
                if (merge != null) yield proxy(PreparedStatement.class, merge);
                a[0] = rewrite((String) a[0]);
                yield call(real, m, a);
            }
            default -> call(real, m, a);
        });
        return self[0];
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return acceptsURL(url) ? DriverManager.getDriver(delegateUrl(url)).getPropertyInfo(delegateUrl(url), info)
                : new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    private static String delegateUrl(String url) {
        return "jdbc:" + url.substring(PREFIX.length());
    }

    /** A plain statement gets its SQL with each call that carries it (execute, executeQuery, addBatch...). */
    private static Statement statement(Connection connection, Statement real) {
        return proxy(Statement.class, (p, m, a) -> {
            if (m.getName().equals("getConnection")) return connection;
            if (a != null && a.length > 0 && a[0] instanceof String sql
                    && (m.getName().startsWith("execute") || m.getName().equals("addBatch"))) a[0] = rewrite(sql);
            return call(real, m, a);
        });
    }

    private static String rewrite(String sql) {
        sql = replace(sql, CAST_JSON, x -> "?");
        sql = replace(sql, UTC_NOW, x -> "UTC_TIMESTAMP(" + (x.group(1) == null ? "6" : x.group(1)) + ")");
        sql = replace(sql, IGNORE_DUP, x -> "INSERT IGNORE INTO");
        return replace(sql, SEARCH_ALL, x -> x.group(1) + ")");
    }

    /** Replaces each match that starts in code, not in a string literal or comment. */
    private static String replace(String sql, Pattern pattern, Function<Matcher, String> replacement) {
        byte[] kind = null;
        Matcher m = pattern.matcher(sql);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            if (kind == null) kind = kinds(sql);
            if (kind[m.start()] != LITERAL) m.appendReplacement(out, Matcher.quoteReplacement(replacement.apply(m)));
        }
        return m.appendTail(out).toString();
    }

    private static final byte TOP = 0, NESTED = 1, LITERAL = 2;

    /** Marks each character as code at parenthesis depth 0, code inside parentheses, or literal / comment. */
    private static byte[] kinds(String s) {
        byte[] kind = new byte[s.length()];
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int end = -1;
            if (c == '\'' || c == '"' || c == '`') {
                end = i + 1;
                while (end < s.length()) {
                    char d = s.charAt(end);
                    if (d == '\\' && c != '`' || d == c && end + 1 < s.length() && s.charAt(end + 1) == c) end += 2;
                    else if (d == c) break;
                    else end++;
                }
            } else if (s.startsWith("/*", i)) {
                end = s.indexOf("*/", i + 2) < 0 ? s.length() : s.indexOf("*/", i + 2) + 1;
            } else if (c == '#' || s.startsWith("-- ", i) || s.startsWith("--\n", i)) {
                end = s.indexOf('\n', i) < 0 ? s.length() : s.indexOf('\n', i);
            }
            if (end >= 0) {
                end = Math.min(end, s.length() - 1);
                Arrays.fill(kind, i, end + 1, LITERAL);
                i = end;
                continue;
            }
            if (c == ')') depth--;
            kind[i] = depth > 0 ? NESTED : TOP;
            if (c == '(') depth++;
        }
        return kind;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(DialectDriver.class.getClassLoader(), new Class<?>[]{type}, handler);
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * A prepared MERGE: the UPDATE of the matched rows and the INSERT of the unmatched source rows, each prepared on
     * the real connection with the list of the MERGE's parameter numbers it takes, in its own order.
     */
    private record Merge(Connection connection, List<PreparedStatement> statements, List<int[]> params, long[] count)
            implements InvocationHandler {

        static Merge parse(Connection connection, Connection real, Method prepare, Object[] args) throws Throwable {
            String sql = (String) args[0];
            byte[] kind = kinds(sql);
            char[] shape = sql.toCharArray();
            List<Integer> marks = new ArrayList<>();
            for (int i = 0; i < shape.length; i++) {
                if (kind[i] != LITERAL && shape[i] == '?') marks.add(i);
                if (kind[i] != TOP) shape[i] = '\u0001';
            }
            Matcher m = MERGE.matcher(new String(shape));
            if (!m.matches()) return null;
            Function<String, int[]> part = g -> m.start(g) < 0 ? null : new int[]{m.start(g), m.end(g)};
            int[] target = part.apply("target"), ta = part.apply("ta"), src = part.apply("src"), sa = part.apply("sa"),
                    on = part.apply("on");
            List<Object> update = m.start("set") < 0 ? null : new ArrayList<>(List.of("UPDATE ", target, " ",
                    ta == null ? "" : ta, " JOIN ", src, " ", sa, " ON ", on, " SET ", part.apply("set")));
            if (update != null && m.start("uw") >= 0) update.addAll(List.of(" WHERE ", part.apply("uw")));
            List<Object> insert = m.start("vals") < 0 ? null : new ArrayList<>(List.of("INSERT INTO ", target, " ",
                    m.start("cols") < 0 ? "" : part.apply("cols"), " SELECT ", part.apply("vals"), " FROM ", src, " ",
                    sa, " WHERE NOT EXISTS (SELECT 1 FROM ", target, " ", ta == null ? "" : ta, " WHERE ", on, ")"));
            if (insert != null && m.start("iw") >= 0) insert.addAll(List.of(" AND (", part.apply("iw"), ")"));
            Merge merge = new Merge(connection, new ArrayList<>(), new ArrayList<>(), new long[]{-1});
            for (List<Object> pieces : Arrays.asList(update, insert)) {
                if (pieces == null) continue;
                StringBuilder text = new StringBuilder();
                List<Integer> numbers = new ArrayList<>();
                for (Object piece : pieces) {
                    if (piece instanceof int[] range) {
                        int from = range[0], to = range[1];
                        text.append(sql, from, to);
                        for (int n = 0; n < marks.size(); n++) if (marks.get(n) >= from && marks.get(n) < to) numbers.add(n + 1);
                    } else text.append(piece);
                }
                Object[] prepared = args.clone();
                prepared[0] = rewrite(text.toString());
                merge.statements.add((PreparedStatement) call(real, prepare, prepared));
                merge.params.add(numbers.stream().mapToInt(Integer::intValue).toArray());
            }
            return merge;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
            String name = m.getName();
            if (m.getDeclaringClass() == PreparedStatement.class && name.startsWith("set")) {
                // A parameter of the MERGE goes to each place where a statement takes it.
                for (int s = 0; s < statements.size(); s++) {
                    int[] numbers = params.get(s);
                    for (int j = 0; j < numbers.length; j++) {
                        if (numbers[j] != (int) a[0]) continue;
                        Object[] moved = a.clone();
                        moved[0] = j + 1;
                        call(statements.get(s), m, moved);
                    }
                }
                return null;
            }
            if (a == null && (name.equals("executeUpdate") || name.equals("executeLargeUpdate") || name.equals("execute"))) {
                // MERGE reports the rows it updated and inserted together.
                count[0] = 0;
                for (PreparedStatement statement : statements) count[0] += statement.executeLargeUpdate();
                if (name.equals("execute")) return false;
                return name.equals("executeUpdate") ? (Object) (int) count[0] : (Object) count[0];
            }
            if (name.equals("getUpdateCount")) return (int) count[0];
            if (name.equals("getLargeUpdateCount")) return count[0];
            if (name.equals("getConnection")) return connection;
            // Settings, clearing and closing go to each statement; the first one answers.
            Object first = null;
            for (int s = statements.size() - 1; s >= 0; s--) first = call(statements.get(s), m, a);
            return first;
        }
    }
}
