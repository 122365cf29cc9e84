// Stand-in for Apache Doris: a MySQL-protocol front before MariaDB that hands it the Doris statements the code sends.
package stubs.hosts.doris;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens on 127.0.0.1:{@code $DATAGOV_DORIS_PORT} (9030) and opens, for each client, a connection to MariaDB on
 * 127.0.0.1:3306. MariaDB's greeting and authentication pass through (TLS, compression and MariaDB's own extensions
 * are not offered), and so does every command but COM_QUERY and COM_STMT_PREPARE. Their SQL gets the rewrites of
 * {@link #plain} (three-part {@code internal} names, {@code CURRENT_CATALOG()}, {@code table_catalog='internal'}, the
 * Doris JSON functions, REGEXP classes, materialized views, ALTER forms). A COM_QUERY that MariaDB lacks runs as
 * several MariaDB statements on the client's own session (Doris CREATE TABLE, INSERT OVERWRITE, a UNIQUE KEY table's
 * INSERT), or is answered from MariaDB's facts (SHOW CREATE TABLE, SHOW [FULL] COLUMNS, SHOW INDEX, CREATE INDEX ...
 * USING INVERTED, BUILD INDEX, SHOW BUILD INDEX, SHOW BACKENDS). The Doris DDL, inverted indexes and build jobs are
 * kept in the MariaDB database {@value #SIDE}. Started by {@code stubs/hosts/bin/doris-front.sh} with the JDK's
 * source launcher; uses the JDK only.
 */
public final class DorisFront {
    static final String SIDE = "doris_front";
    static final int CLIENT_COMPRESS = 0x20, CLIENT_SSL = 0x800, DEPRECATE_EOF = 0x01000000;
    static final int IN_TRANS = 0x1, MORE_RESULTS = 0x8;
    static final String ID = "(?:`(?:[^`]|``)+`|[A-Za-z_][A-Za-z0-9_$]*)";
    static final String NAME = ID + "(?:\\s*\\.\\s*" + ID + ")?";
    static final String PH = "\u0001(\\d+)\u0001";
    static final Pattern ID_PATTERN = Pattern.compile(ID);
    static final Pattern PLACEHOLDER = Pattern.compile(PH);
    static final Pattern THREE_PART = Pattern.compile(
            "(?i)(?<![\\w`$.])(?:`internal`|internal)\\s*\\.\\s*(?=" + ID + "\\s*\\.\\s*" + ID + ")");
    static final Pattern CURRENT_CATALOG = Pattern.compile("(?is)\\s*SELECT\\s+CURRENT_CATALOG\\s*\\(\\s*\\)\\s*;?\\s*");
    static final Pattern TABLE_CATALOG = Pattern.compile("(?i)\\b(table_catalog\\s*=\\s*)" + PH);
    static final Pattern TABLE_CATALOG_PARAMETER = Pattern.compile("(?i)(?<![\\w.`$])table_catalog(?=\\s*=\\s*\\?)");
    static final Pattern JSON_EXTRACT_STRING = Pattern.compile("(?i)\\bJSON_EXTRACT_STRING\\s*\\(");
    static final Pattern EXPLODE = Pattern.compile(
            "(?i)\\bLATERAL\\s+VIEW\\s+EXPLODE_JSON_ARRAY_JSON\\s*\\(([^()]*)\\)\\s+(" + ID + ")\\s+AS\\s+(" + ID + ")");
    static final Pattern MATERIALIZED = Pattern.compile("(?i)\\bCREATE\\s+MATERIALIZED\\s+VIEW\\b");
    static final Pattern ALTER = Pattern.compile("(?is)\\s*ALTER\\s+TABLE\\b");
    static final Pattern RENAME_COLUMN = Pattern.compile("(?i)\\bRENAME\\s+COLUMN\\s+(" + ID + ")\\s+(?!TO\\b)(" + ID + ")");
    static final String DORIS_TYPE = "((?:STRING|LARGEINT|JSONB|DATEV2|DATETIMEV2|DECIMALV[23])\\b|VARCHAR\\s*\\(\\s*\\d+\\s*\\))";
    static final Pattern ALTER_TYPE = Pattern.compile("(?i)(\\b(?:ADD|MODIFY)\\s+COLUMN\\s+" + ID + "\\s+)" + DORIS_TYPE);
    static final Pattern COLUMN_TYPE = Pattern.compile("(?is)^(\\s*" + ID + "\\s+)" + DORIS_TYPE);
    static final Pattern KEY_MARKER = Pattern.compile("(?i)\\s+KEY(?=\\s+(?:NOT\\s+)?NULL\\b)");
    /** A Doris session variable MariaDB lacks, answered with OK (a Doris JDBC sink sets it through sessionVariables). */
    static final Pattern DORIS_SESSION_SET = Pattern.compile("(?is)\\s*SET\\s+(?:SESSION\\s+)?enable_insert_strict\\s*=\\s*\\w+\\s*;?\\s*");
    static final Pattern SHOW_BACKENDS = Pattern.compile("(?is)\\s*SHOW\\s+BACKENDS\\s*;?\\s*");
    static final Pattern SHOW_COLUMNS = Pattern.compile(
            "(?is)\\s*SHOW\\s+(?:FULL\\s+)?(?:COLUMNS|FIELDS)\\s+(?:FROM|IN)\\s+(" + NAME + ")(?:\\s+(?:FROM|IN)\\s+(" + ID + "))?.*");
    static final Pattern SHOW_CREATE = Pattern.compile("(?is)\\s*SHOW\\s+CREATE\\s+TABLE\\s+(" + NAME + ")\\s*;?\\s*");
    static final Pattern SHOW_INDEX = Pattern.compile(
            "(?is)\\s*SHOW\\s+(?:INDEX|INDEXES|KEYS)\\s+(?:FROM|IN)\\s+(" + NAME + ")(?:\\s+(?:FROM|IN)\\s+(" + ID + "))?\\s*;?\\s*");
    static final Pattern SHOW_BUILD = Pattern.compile("(?is)\\s*SHOW\\s+BUILD\\s+INDEX(?:\\s+(?:FROM|IN)\\s+(" + ID + "))?(.*)");
    static final Pattern TABLE_NAME_FILTER = Pattern.compile("(?i)\\bTableName\\s*=\\s*" + PH);
    static final Pattern BUILD_INDEX = Pattern.compile("(?is)\\s*BUILD\\s+INDEX\\s+(" + ID + ")\\s+ON\\s+(" + NAME + ")\\s*;?\\s*");
    static final Pattern CREATE_INDEX = Pattern.compile("(?is)\\s*CREATE\\s+INDEX\\s+(IF\\s+NOT\\s+EXISTS\\s+)?(" + ID
            + ")\\s+ON\\s+(" + NAME + ")\\s*\\(([^()]*)\\)\\s*USING\\s+(INVERTED|NGRAM_BF|BITMAP|ANN)\\b(.*)");
    static final Pattern INDEX_ITEM = Pattern.compile(
            "(?is)\\s*INDEX\\s+(" + ID + ")\\s*\\(([^()]*)\\)\\s*USING\\s+(INVERTED|NGRAM_BF|BITMAP|ANN)\\b(.*)");
    static final Pattern INDEX_PROPERTIES = Pattern.compile("(?is)\\bPROPERTIES\\s*(\\(.*?\\))");
    static final Pattern COMMENT = Pattern.compile("(?i)\\bCOMMENT\\s+" + PH);
    static final Pattern CREATE_TABLE = Pattern.compile("(?is)\\s*CREATE\\s+TABLE\\s+(IF\\s+NOT\\s+EXISTS\\s+)?(" + NAME + ")\\s*\\(");
    static final Pattern DORIS_TAIL = Pattern.compile(
            "(?i)\\b(?:ENGINE\\s*=\\s*OLAP|(?:DUPLICATE|UNIQUE|AGGREGATE)\\s+KEY|DISTRIBUTED\\s+BY|PROPERTIES)\\b");
    static final Pattern KEY_MODEL = Pattern.compile("(?i)\\b(DUPLICATE|UNIQUE|AGGREGATE)\\s+KEY\\s*\\(([^()]*)\\)");
    static final Pattern CREATE_LIKE = Pattern.compile(
            "(?is)\\s*CREATE\\s+TABLE\\s+(IF\\s+NOT\\s+EXISTS\\s+)?(" + NAME + ")\\s+LIKE\\s+(" + NAME + ")\\s*;?\\s*");
    static final Pattern RENAME = Pattern.compile(
            "(?is)\\s*ALTER\\s+TABLE\\s+(" + NAME + ")\\s+RENAME\\s+COLUMN\\s+(" + ID + ")\\s+TO\\s+(" + ID + ")\\s*;?\\s*");
    static final Pattern OVERWRITE = Pattern.compile(
            "(?is)(.*?)\\bINSERT\\s+OVERWRITE\\s+TABLE\\s+(" + NAME + ")\\s*(\\([^()]*\\))?\\s*(.*)");
    static final Pattern INSERT = Pattern.compile("(?is)\\s*(INSERT)\\s+INTO\\s+(" + NAME + ")");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String STARTED = LocalDateTime.now().format(TIME);
    static volatile boolean sideReady;

    private final InputStream clientIn;
    private final OutputStream clientOut;
    private final InputStream upIn;
    private final OutputStream upOut;
    private final int port;
    private int seq;
    private int clientSeq;
    private int status;
    private boolean deprecateEof;

    DorisFront(Socket client, Socket upstream, int port) throws IOException {
        this.port = port;
        clientIn = client.getInputStream();
        clientOut = client.getOutputStream();
        upIn = upstream.getInputStream();
        upOut = upstream.getOutputStream();
    }

    public static void main(String[] args) throws IOException {
        String configured = System.getenv("DATAGOV_DORIS_PORT");
        int port = Integer.parseInt(configured == null || configured.isBlank() ? "9030" : configured);
        try (ServerSocket server = new ServerSocket(port, 100, InetAddress.getLoopbackAddress())) {
            log("Doris stand-in on 127.0.0.1:" + port + " before MariaDB 127.0.0.1:3306");
            while (true) {
                Socket client = server.accept();
                Thread thread = new Thread(() -> {
                    try (client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), 3306)) {
                        client.setTcpNoDelay(true);
                        upstream.setTcpNoDelay(true);
                        new DorisFront(client, upstream, port).run();
                    } catch (EOFException | java.net.SocketException ignored) {
                        // the client or MariaDB closed the connection
                    } catch (IOException | RuntimeException e) {
                        log("connection failed: " + e);
                    }
                }, "doris-front");
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    private void run() throws IOException {
        byte[] greeting = read(upIn);
        if (greeting[0] != 0x0A) {
            write(clientOut, seq, greeting);
            return;
        }
        int caps = greetingCapsOffset(greeting);
        int lower = (greeting[caps] & 0xff | (greeting[caps + 1] & 0xff) << 8) & ~(CLIENT_SSL | CLIENT_COMPRESS);
        greeting[caps] = (byte) lower;
        greeting[caps + 1] = (byte) (lower >> 8);
        // MariaDB's own extensions (extended metadata, bulk execution) stay off: answers built here lack them.
        if ((lower & 1) == 0) Arrays.fill(greeting, caps + 14, caps + 18, (byte) 0);
        write(clientOut, seq, greeting);
        byte[] response = read(clientIn);
        deprecateEof = (le(response, 0, 4) & DEPRECATE_EOF) != 0;
        write(upOut, seq, response);
        while (true) {
            byte[] answer = read(upIn);
            write(clientOut, seq, answer);
            if (answer.length == 0 || answer[0] == (byte) 0xFF) return;
            if (answer[0] == 0) break;
            // An auth switch or more-data request waits for the client, except a fast-auth success notice.
            if (!(answer[0] == 1 && answer.length == 2 && answer[1] == 3)) write(upOut, seq, read(clientIn));
        }
        while (true) {
            byte[] command = read(clientIn);
            clientSeq = seq + 1;
            if (command.length == 0) continue;
            try {
                switch (command[0]) {
                    case 0x01 -> {
                        write(upOut, 0, command);
                        return;
                    }
                    case 0x03 -> query(new String(command, 1, command.length - 1, StandardCharsets.UTF_8), command);
                    case 0x16 -> {
                        Sql sql = new Sql(new String(command, 1, command.length - 1, StandardCharsets.UTF_8));
                        String rewritten = plain(sql);
                        write(upOut, 0, sql.changed(rewritten) ? packet(0x16, sql.unmask(rewritten)) : command);
                        relay(0x16);
                    }
                    default -> {
                        write(upOut, 0, command);
                        relay(command[0]);
                    }
                }
            } catch (Upstream error) {
                send(error.packet);
            }
        }
    }

    /** The rewrites that keep one statement one statement; the result is still masked. */
    static String plain(Sql sql) {
        String text = THREE_PART.matcher(sql.masked).replaceAll("");
        if (CURRENT_CATALOG.matcher(text).matches()) return "SELECT 'internal' AS `CURRENT_CATALOG()`";
        text = rep(text, TABLE_CATALOG, r -> "'internal'".equalsIgnoreCase(sql.literal(r.group(2)))
                ? r.group(1) + "'def'" : r.group());
        // A catalog bound as a parameter is compared with MariaDB's def read as Doris's internal.
        text = TABLE_CATALOG_PARAMETER.matcher(text).replaceAll("IF(table_catalog = 'def', 'internal', table_catalog)");
        text = JSON_EXTRACT_STRING.matcher(text).replaceAll("JSON_VALUE(");
        text = rep(text, EXPLODE, r -> ", JSON_TABLE(" + r.group(1) + ", '$[*]' COLUMNS (" + r.group(3)
                + " JSON PATH '$')) " + r.group(2));
        text = MATERIALIZED.matcher(text).replaceAll("CREATE VIEW");
        if (ALTER.matcher(text).lookingAt()) {
            text = rep(text, ALTER_TYPE, r -> r.group(1) + mariaType(r.group(2)));
            text = KEY_MARKER.matcher(text).replaceAll("");
            text = rep(text, RENAME_COLUMN, r -> "RENAME COLUMN " + r.group(1) + " TO " + r.group(2));
        }
        if (text.toUpperCase(Locale.ROOT).contains("REGEXP_REPLACE")) {
            // Doris (RE2) reads POSIX classes as ASCII; MariaDB's PCRE would take in every Unicode punctuation.
            for (int i = 0; i < sql.literals.size(); i++) {
                String value = sql.literals.get(i);
                String ascii = value.replace("[:punct:]", "!-/:-@\\\\[-`{-~").replace("[:space:]", "\\\\t\\\\n\\\\x0B\\\\f\\\\r ");
                if (!ascii.equals(value)) {
                    sql.literals.set(i, ascii);
                    sql.literalsChanged = true;
                }
            }
        }
        return text;
    }

    static String mariaType(String doris) {
        String type = doris.toUpperCase(Locale.ROOT).replaceAll("\\s+", "");
        if (type.startsWith("VARCHAR(")) {
            // MariaDB caps a utf8mb4 VARCHAR at 16383 characters; Doris allows 65533 bytes.
            return Integer.parseInt(type.substring(8, type.length() - 1)) > 16383 ? "MEDIUMTEXT" : doris;
        }
        return switch (type) {
            case "STRING" -> "TEXT";
            case "LARGEINT" -> "DECIMAL(39,0)";
            case "JSONB" -> "JSON";
            case "DATEV2" -> "DATE";
            case "DATETIMEV2" -> "DATETIME";
            default -> "DECIMAL";
        };
    }

    private void query(String text, byte[] original) throws IOException {
        Sql sql = new Sql(text);
        String m = plain(sql);
        Matcher x;
        if (SHOW_BACKENDS.matcher(m).matches()) {
            backends();
        } else if (DORIS_SESSION_SET.matcher(m).matches()) {
            send(ok(0, 0));
        } else if ((x = SHOW_COLUMNS.matcher(m)).matches()) {
            columns(sql.unmask(m), table(x.group(1), x.group(2)));
        } else if ((x = SHOW_CREATE.matcher(m)).matches()) {
            showCreate(table(x.group(1), null));
        } else if ((x = SHOW_INDEX.matcher(m)).matches()) {
            showIndex(table(x.group(1), x.group(2)));
        } else if ((x = SHOW_BUILD.matcher(m)).matches()) {
            Matcher filter = TABLE_NAME_FILTER.matcher(x.group(2));
            showBuild(x.group(1) == null ? currentDb() : unquote(x.group(1)),
                    filter.find() ? unquoteLiteral(sql.literal(filter.group(1))) : null);
        } else if ((x = BUILD_INDEX.matcher(m)).matches()) {
            buildIndex(unquote(x.group(1)), table(x.group(2), null));
        } else if ((x = CREATE_INDEX.matcher(m)).matches()) {
            createIndex(sql, x);
        } else if ((x = CREATE_TABLE.matcher(m)).lookingAt() && isDorisTable(m, x.end() - 1)) {
            createTable(sql, m, x);
        } else if ((x = CREATE_LIKE.matcher(m)).matches()) {
            createLike(sql.unmask(m), table(x.group(2), null), table(x.group(3), null));
        } else if ((x = RENAME.matcher(m)).matches()) {
            rename(sql.unmask(m), table(x.group(1), null), unquote(x.group(2)), unquote(x.group(3)));
        } else if ((x = OVERWRITE.matcher(m)).matches()) {
            overwrite(sql, x);
        } else if ((x = INSERT.matcher(m)).lookingAt() && "UNIQUE".equals(side(table(x.group(2), null), "model"))) {
            write(upOut, 0, packet(0x03, sql.unmask(m.substring(0, x.start(1)) + "REPLACE" + m.substring(x.end(1)))));
            relay(0x03);
        } else {
            if (sql.changed(m)) log("rewrote: " + brief(m));
            write(upOut, 0, sql.changed(m) ? packet(0x03, sql.unmask(m)) : original);
            relay(0x03);
        }
    }

    // ---- statements answered or run as several MariaDB statements ----

    private void backends() throws IOException {
        Res usage = exec("SELECT COUNT(*), COALESCE(SUM(data_length + index_length), 0), @@datadir, @@version"
                + " FROM information_schema.tables WHERE table_schema NOT IN"
                + " ('mysql', 'information_schema', 'performance_schema', 'sys')");
        String[] row = usage.rows.get(0);
        File disk = new File(row[2]);
        if (disk.getTotalSpace() == 0) disk = new File("/");
        long total = disk.getTotalSpace();
        long available = disk.getUsableSpace();
        String usedPct = String.format(Locale.ROOT, "%.2f %%", total == 0 ? 0.0 : 100.0 * (total - available) / total);
        String now = LocalDateTime.now().format(TIME);
        String p = Integer.toString(port);
        sendRows(List.of("BackendId", "Host", "HeartbeatPort", "BePort", "HttpPort", "BrpcPort", "ArrowFlightSqlPort",
                "LastStartTime", "LastHeartbeat", "Alive", "SystemDecommissioned", "TabletNum", "DataUsedCapacity",
                "TrashUsedCapacity", "AvailCapacity", "TotalCapacity", "UsedPct", "MaxDiskUsedPct", "RemoteUsedCapacity",
                "Tag", "ErrMsg", "Version", "Status", "HeartbeatFailureCounter", "NodeRole", "CpuCores", "Memory"),
                List.<String[]>of(new String[]{"1", "127.0.0.1", p, p, p, p, "-1", STARTED, now, "true", "false",
                        row[0], bytes(Long.parseLong(row[1])), "0", bytes(available), bytes(total), usedPct, usedPct,
                        "0", "{\"location\" : \"default\"}", "", "doris-stand-in (MariaDB " + row[3] + ")",
                        "{\"lastSuccessReportTabletsTime\":\"" + now + "\",\"isQueryDisabled\":false,\"isLoadDisabled\":false}",
                        "0", "mix", Integer.toString(Runtime.getRuntime().availableProcessors()),
                        bytes(Runtime.getRuntime().maxMemory())}));
    }

    /** MariaDB's own SHOW COLUMNS, with Doris's Key column: YES for the key columns of the table's key model. */
    private void columns(String statement, String[] table) throws IOException {
        Res result = exec(statement);
        String keys = side(table, "key_cols");
        Set<String> keySet = keys == null ? null : new HashSet<>(Arrays.asList(keys.split(",")));
        int field = result.columns.indexOf("Field");
        int key = result.columns.indexOf("Key");
        for (String[] row : result.rows) {
            row[key] = (keySet == null ? "PRI".equals(row[key]) : keySet.contains(row[field])) ? "YES" : "NO";
        }
        sendRows(result.columns, result.rows);
    }

    private void showCreate(String[] table) throws IOException {
        Res maria = exec("SHOW CREATE TABLE " + qualified(table));
        List<String[]> rows = maria.rows;
        if (!maria.columns.isEmpty() && "Table".equals(maria.columns.get(0)) && !rows.isEmpty()) {
            String body = side(table, "body");
            String ddl = body == null ? rows.get(0)[1].replaceFirst("(?m)^\\) ENGINE=\\w+", ") ENGINE=OLAP")
                    : "CREATE TABLE " + quote(table[1]) + " " + body;
            rows = List.<String[]>of(new String[]{rows.get(0)[0], ddl});
        }
        sendRows(maria.columns, rows);
    }

    private void showIndex(String[] table) throws IOException {
        requireTable(table);
        Res indexes = exec("SELECT name, seq, col, type, properties, comment FROM " + SIDE + ".indexes WHERE "
                + key(table) + " ORDER BY name, seq");
        List<String[]> rows = new ArrayList<>();
        for (String[] index : indexes.rows) {
            rows.add(new String[]{table[1], "1", index[0], index[1], index[2], null, null, null, null, "", index[3],
                    index[5], index[4]});
        }
        sendRows(List.of("Table", "Non_unique", "Key_name", "Seq_in_index", "Column_name", "Collation", "Cardinality",
                "Sub_part", "Packed", "Null", "Index_type", "Comment", "Properties"), rows);
    }

    private void showBuild(String db, String tableName) throws IOException {
        ensureSide();
        Res jobs = exec("SELECT job_id, tbl, tbl, CONCAT('[ADD INDEX ', name, ' (', cols, ') USING INVERTED]'),"
                + " created, created, job_id, 'FINISHED', '', '100%' FROM " + SIDE + ".builds WHERE db = " + lit(db)
                + (tableName == null ? "" : " AND tbl = " + lit(tableName)) + " ORDER BY job_id");
        sendRows(List.of("JobId", "TableName", "PartitionName", "AlterInvertedIndexes", "CreateTime", "FinishTime",
                "TransactionId", "State", "Msg", "Progress"), jobs.rows);
    }

    /** MariaDB has nothing to build: the job is recorded as finished when the index exists. */
    private void buildIndex(String index, String[] table) throws IOException {
        requireTable(table);
        Res inserted = exec("INSERT INTO " + SIDE + ".builds (db, tbl, name, cols, created) SELECT db, tbl, name,"
                + " GROUP_CONCAT(CONCAT('`', col, '`') ORDER BY seq SEPARATOR ', '), NOW() FROM " + SIDE + ".indexes"
                + " WHERE " + key(table) + " AND name = " + lit(index) + " GROUP BY db, tbl, name");
        if (inserted.affected == 0) {
            throw new Upstream(err(1176, "42000", "Key '" + index + "' doesn't exist in table '" + table[1] + "'"));
        }
        send(ok(0, 0));
    }

    private void createIndex(Sql sql, Matcher x) throws IOException {
        String[] table = table(x.group(3), null);
        String name = unquote(x.group(2));
        List<String> columns = identifiers(x.group(4));
        Set<String> existing = new HashSet<>();
        for (String column : requireTable(table)) existing.add(column.toLowerCase(Locale.ROOT));
        for (String column : columns) {
            if (!existing.contains(column.toLowerCase(Locale.ROOT))) {
                throw new Upstream(err(1072, "42000", "Key column '" + column + "' doesn't exist in table"));
            }
        }
        if (!exec("SELECT 1 FROM " + SIDE + ".indexes WHERE " + key(table) + " AND name = " + lit(name)).rows.isEmpty()) {
            if (x.group(1) == null) throw new Upstream(err(1061, "42000", "Duplicate key name '" + name + "'"));
        } else {
            storeIndex(sql, table, name, columns, x.group(5), x.group(6));
        }
        send(ok(0, 0));
    }

    private void storeIndex(Sql sql, String[] table, String name, List<String> columns, String type, String rest)
            throws IOException {
        Matcher properties = INDEX_PROPERTIES.matcher(rest);
        Matcher comment = COMMENT.matcher(rest);
        String props = properties.find() ? sql.unmask(properties.group(1)) : "";
        String text = comment.find() ? unquoteLiteral(sql.literal(comment.group(1))) : "";
        for (int i = 0; i < columns.size(); i++) {
            exec("INSERT INTO " + SIDE + ".indexes VALUES (" + lit(table[0]) + ", " + lit(table[1]) + ", " + lit(name)
                    + ", " + (i + 1) + ", " + lit(columns.get(i)) + ", " + lit(type.toUpperCase(Locale.ROOT)) + ", "
                    + lit(props) + ", " + lit(text) + ")");
        }
    }

    static boolean isDorisTable(String m, int open) {
        int close = close(m, open);
        return close > 0 && (DORIS_TAIL.matcher(m.substring(close + 1)).find()
                || m.substring(open, close).toUpperCase(Locale.ROOT).matches("(?s).*\\bUSING\\s+INVERTED\\b.*"));
    }

    /** A plain InnoDB table; a UNIQUE KEY model gets a unique index so that its INSERTs replace rows. */
    private void createTable(Sql sql, String m, Matcher x) throws IOException {
        String[] table = table(x.group(2), null);
        int open = x.end() - 1;
        int close = close(m, open);
        String tail = m.substring(close + 1);
        List<String> items = new ArrayList<>();
        List<String> doris = new ArrayList<>();
        List<Matcher> indexes = new ArrayList<>();
        for (String item : split(m.substring(open + 1, close))) {
            doris.add(sql.unmask(item.strip()));
            Matcher index = INDEX_ITEM.matcher(item);
            if (index.matches()) indexes.add(index);
            else items.add(rep(item.strip(), COLUMN_TYPE, r -> r.group(1) + mariaType(r.group(2))));
        }
        Matcher keyModel = KEY_MODEL.matcher(tail);
        boolean keyed = keyModel.find();
        String model = keyed ? keyModel.group(1).toUpperCase(Locale.ROOT) : "DUPLICATE";
        // Without a key clause Doris keys the table on its leading column.
        List<String> keys = keyed ? identifiers(keyModel.group(2)) : identifiers(items.get(0)).subList(0, 1);
        if (model.equals("UNIQUE")) items.add("UNIQUE KEY `doris_unique_key` (" + keyModel.group(2) + ")");
        Matcher comment = COMMENT.matcher(tail);
        String maria = "CREATE TABLE " + (x.group(1) == null ? "" : "IF NOT EXISTS ") + qualified(table) + " ("
                + String.join(", ", items) + ")" + (comment.find() ? " COMMENT=" + sql.literal(comment.group(1)) : "");
        boolean existed = exists(table);
        log("doris create table: " + brief(m));
        Res created = exec(sql.unmask(maria));
        if (!existed) {
            ensureSide();
            forget(table);
            String body = "(\n  " + String.join(",\n  ", doris) + "\n) ENGINE=OLAP\n"
                    + sql.unmask(tail).strip().replaceFirst("(?i)^ENGINE\\s*=\\s*OLAP\\s*", "");
            exec("INSERT INTO " + SIDE + ".tables VALUES (" + lit(table[0]) + ", " + lit(table[1]) + ", " + lit(model)
                    + ", " + lit(String.join(",", keys)) + ", " + lit(body) + ")");
            for (Matcher index : indexes) {
                storeIndex(sql, table, unquote(index.group(1)), identifiers(index.group(2)), index.group(3), index.group(4));
            }
        }
        send(created.packet);
    }

    private void createLike(String statement, String[] table, String[] source) throws IOException {
        boolean existed = exists(table);
        Res created = exec(statement);
        if (!existed) {
            ensureSide();
            forget(table);
            for (String side : List.of("tables", "indexes")) {
                String columns = side.equals("tables") ? "model, key_cols, body" : "name, seq, col, type, properties, comment";
                exec("INSERT INTO " + SIDE + "." + side + " SELECT " + lit(table[0]) + ", " + lit(table[1]) + ", "
                        + columns + " FROM " + SIDE + "." + side + " WHERE " + key(source));
            }
        }
        send(created.packet);
    }

    private void rename(String statement, String[] table, String from, String to) throws IOException {
        Res altered = exec(statement);
        ensureSide();
        exec("UPDATE " + SIDE + ".indexes SET col = " + lit(to) + " WHERE " + key(table) + " AND col = " + lit(from));
        exec("UPDATE " + SIDE + ".tables SET key_cols = TRIM(BOTH ',' FROM REPLACE(CONCAT(',', key_cols, ','), "
                + lit("," + from + ",") + ", " + lit("," + to + ",") + ")) WHERE " + key(table));
        send(altered.packet);
    }

    /** Doris replaces the table's rows at once: the rows go to a temporary table, then DELETE and INSERT commit together. */
    private void overwrite(Sql sql, Matcher x) throws IOException {
        log("insert overwrite: " + brief(x.group()));
        String[] table = table(x.group(2), null);
        // In the table's own database: the session may have none selected.
        String temporary = qualified(new String[]{table[0], "doris_front_overwrite"});
        exec("DROP TEMPORARY TABLE IF EXISTS " + temporary);
        exec("CREATE TEMPORARY TABLE " + temporary + " AS " + sql.unmask(x.group(1) + x.group(4)));
        boolean own = (status & IN_TRANS) == 0;
        try {
            if (own) exec("START TRANSACTION");
            exec("DELETE FROM " + qualified(table));
            String verb = "UNIQUE".equals(side(table, "model")) ? "REPLACE" : "INSERT";
            Res inserted = exec(verb + " INTO " + qualified(table) + (x.group(3) == null ? "" : " " + x.group(3))
                    + " SELECT * FROM " + temporary);
            if (own) exec("COMMIT");
            send(ok(0, inserted.affected));
        } catch (Upstream error) {
            if (own) exec("ROLLBACK");
            throw error;
        } finally {
            exec("DROP TEMPORARY TABLE IF EXISTS " + temporary);
        }
    }

    // ---- the side tables and MariaDB look-ups ----

    private void ensureSide() throws IOException {
        if (sideReady) return;
        exec("CREATE DATABASE IF NOT EXISTS " + SIDE);
        exec("CREATE TABLE IF NOT EXISTS " + SIDE + ".tables (db VARCHAR(128) NOT NULL, tbl VARCHAR(128) NOT NULL,"
                + " model VARCHAR(16) NOT NULL, key_cols TEXT NOT NULL, body MEDIUMTEXT NOT NULL, PRIMARY KEY (db, tbl))");
        exec("CREATE TABLE IF NOT EXISTS " + SIDE + ".indexes (db VARCHAR(128) NOT NULL, tbl VARCHAR(128) NOT NULL,"
                + " name VARCHAR(128) NOT NULL, seq INT NOT NULL, col VARCHAR(128) NOT NULL, type VARCHAR(16) NOT NULL,"
                + " properties TEXT NOT NULL, comment TEXT NOT NULL, PRIMARY KEY (db, tbl, name, seq))");
        exec("CREATE TABLE IF NOT EXISTS " + SIDE + ".builds (job_id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + " db VARCHAR(128) NOT NULL, tbl VARCHAR(128) NOT NULL, name VARCHAR(128) NOT NULL, cols TEXT NOT NULL,"
                + " created DATETIME NOT NULL)");
        sideReady = true;
    }

    private void forget(String[] table) throws IOException {
        for (String side : List.of("tables", "indexes", "builds")) exec("DELETE FROM " + SIDE + "." + side + " WHERE " + key(table));
    }

    /** A column (model, key_cols or body) of the table's Doris DDL record, or null for a table made otherwise. */
    private String side(String[] table, String column) throws IOException {
        ensureSide();
        Res side = exec("SELECT " + column + " FROM " + SIDE + ".tables WHERE " + key(table));
        return side.rows.isEmpty() ? null : side.rows.get(0)[0];
    }

    private boolean exists(String[] table) throws IOException {
        return !columnsOf(table).rows.isEmpty();
    }

    private Res columnsOf(String[] table) throws IOException {
        return exec("SELECT column_name FROM information_schema.columns WHERE table_schema = " + lit(table[0])
                + " AND table_name = " + lit(table[1]) + " ORDER BY ordinal_position");
    }

    /** The table's column names; a missing table is MariaDB's error 1146. */
    private List<String> requireTable(String[] table) throws IOException {
        Res columns = columnsOf(table);
        if (columns.rows.isEmpty()) {
            throw new Upstream(err(1146, "42S02", "Table '" + table[0] + "." + table[1] + "' doesn't exist"));
        }
        ensureSide();
        return columns.rows.stream().map(row -> row[0]).toList();
    }

    private String currentDb() throws IOException {
        String db = exec("SELECT DATABASE()").rows.get(0)[0];
        if (db == null) throw new Upstream(err(1046, "3D000", "No database selected"));
        return db;
    }

    /** {db, table} of a one- or two-part name, the current database standing in for a missing one. */
    private String[] table(String name, String db) throws IOException {
        List<String> parts = ID_PATTERN.matcher(name).results().map(r -> unquote(r.group())).toList();
        String schema = parts.size() == 2 ? parts.get(0) : db != null ? unquote(db) : currentDb();
        return new String[]{schema, parts.get(parts.size() - 1)};
    }

    static String key(String[] table) {
        return "db = " + lit(table[0]) + " AND tbl = " + lit(table[1]);
    }

    /** A string literal MariaDB reads the same under any sql_mode. */
    static String lit(String value) {
        return "_utf8mb4 X'" + HexFormat.of().formatHex(value.getBytes(StandardCharsets.UTF_8)) + "'";
    }

    // ---- SQL text helpers ----

    /** The statement with its string literals replaced by placeholders and its comments dropped. */
    static final class Sql {
        final List<String> literals = new ArrayList<>();
        final String masked;
        boolean literalsChanged;

        Sql(String text) {
            StringBuilder out = new StringBuilder();
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                int end;
                if (c == '\'' || c == '"') {
                    end = i + 1;
                    while (end < text.length() && text.charAt(end) != c) end += text.charAt(end) == '\\' ? 2 : 1;
                    while (end + 1 < text.length() && text.charAt(end + 1) == c) {
                        end += 2;
                        while (end < text.length() && text.charAt(end) != c) end += text.charAt(end) == '\\' ? 2 : 1;
                    }
                    end = Math.min(end + 1, text.length());
                    out.append('\u0001').append(literals.size()).append('\u0001');
                    literals.add(text.substring(i, end));
                } else if (c == '`') {
                    end = text.indexOf('`', i + 1);
                    while (end > 0 && end + 1 < text.length() && text.charAt(end + 1) == '`') end = text.indexOf('`', end + 2);
                    end = end < 0 ? text.length() : end + 1;
                    out.append(text, i, end);
                } else if (text.startsWith("/*", i) || c == '#' || text.startsWith("--", i)
                        && (i + 2 == text.length() || Character.isWhitespace(text.charAt(i + 2)))) {
                    end = c == '/' ? text.indexOf("*/", i + 2) : text.indexOf('\n', i);
                    end = end < 0 ? text.length() : c == '/' ? end + 2 : end;
                    out.append(' ');
                } else {
                    end = i + 1;
                    out.append(c);
                }
                i = end;
            }
            masked = out.toString();
        }

        String literal(String index) {
            return literals.get(Integer.parseInt(index));
        }

        String unmask(String text) {
            return rep(text, PLACEHOLDER, r -> literal(r.group(1)));
        }

        boolean changed(String rewritten) {
            return literalsChanged || !rewritten.equals(masked);
        }
    }

    static String rep(String text, Pattern pattern, Function<MatchResult, String> replacement) {
        return pattern.matcher(text).replaceAll(r -> Matcher.quoteReplacement(replacement.apply(r)));
    }

    /** Index of the parenthesis closing the one at {@code open}, or -1. */
    static int close(String text, int open) {
        int depth = 0;
        boolean quoted = false;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '`') quoted = !quoted;
            else if (!quoted && c == '(') depth++;
            else if (!quoted && c == ')' && --depth == 0) return i;
        }
        return -1;
    }

    /** Splits at the commas outside parentheses and backticks. */
    static List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '`') quoted = !quoted;
            else if (!quoted && c == '(') depth++;
            else if (!quoted && c == ')') depth--;
            else if (!quoted && c == ',' && depth == 0) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    static List<String> identifiers(String list) {
        return ID_PATTERN.matcher(list).results().map(r -> unquote(r.group())).toList();
    }

    static String unquote(String identifier) {
        return identifier.startsWith("`") ? identifier.substring(1, identifier.length() - 1).replace("``", "`") : identifier;
    }

    static String unquoteLiteral(String literal) {
        char q = literal.charAt(0);
        return literal.substring(1, literal.length() - 1).replace("" + q + q, "" + q).replace("\\" + q, "" + q);
    }

    static String quote(String identifier) {
        return "`" + identifier.replace("`", "``") + "`";
    }

    static String qualified(String[] table) {
        return quote(table[0]) + "." + quote(table[1]);
    }

    /** Doris's way of writing a byte count: a plain number below 1 KB, else three decimals and a unit. */
    static String bytes(long value) {
        if (value < 1024) return Long.toString(value);
        int unit = Math.min(5, (63 - Long.numberOfLeadingZeros(value)) / 10);
        return String.format(Locale.ROOT, "%.3f %cB", value / Math.pow(1024, unit), " KMGTP".charAt(unit));
    }

    // ---- protocol ----

    /** Runs one statement on the client's MariaDB session and reads its whole answer; an ERR becomes {@link Upstream}. */
    private Res exec(String statement) throws IOException {
        write(upOut, 0, packet(0x03, statement));
        byte[] first = read(upIn);
        if (first[0] == (byte) 0xFF) throw new Upstream(first);
        if (first[0] == 0) {
            status(first);
            return new Res(List.of(), List.of(), first, lenenc(first, new int[]{1}));
        }
        int count = (int) lenenc(first, new int[]{0});
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte[] definition = read(upIn);
            int[] at = {0};
            for (int skip = 0; skip < 4; skip++) string(definition, at);
            names.add(string(definition, at));
        }
        if (!deprecateEof) read(upIn);
        List<String[]> rows = new ArrayList<>();
        while (true) {
            byte[] row = read(upIn);
            if (end(row)) {
                if (row[0] == (byte) 0xFF) throw new Upstream(row);
                status(row);
                return new Res(names, rows, row, 0);
            }
            int[] at = {0};
            String[] values = new String[count];
            for (int i = 0; i < count; i++) {
                if (row[at[0]] == (byte) 0xFB) at[0]++;
                else values[i] = string(row, at);
            }
            rows.add(values);
        }
    }

    /** Hands the client MariaDB's whole answer to the command just sent. */
    private void relay(int command) throws IOException {
        switch (command) {
            case 0x18, 0x19 -> { } // COM_STMT_SEND_LONG_DATA and COM_STMT_CLOSE have no answer
            case 0x16 -> {
                byte[] first = forward();
                if (first[0] == 0) {
                    int columns = (int) le(first, 5, 2);
                    int params = (int) le(first, 7, 2);
                    for (int n : new int[]{params, columns}) {
                        for (int i = 0; i < n + (n > 0 && !deprecateEof ? 1 : 0); i++) forward();
                    }
                }
            }
            case 0x03, 0x17 -> {
                byte[] last;
                do {
                    last = forward();
                    if (last[0] != 0 && last[0] != (byte) 0xFF && last[0] != (byte) 0xFB) {
                        long columns = lenenc(last, new int[]{0});
                        for (long i = 0; i < columns + (deprecateEof ? 0 : 1); i++) forward();
                        do last = forward(); while (!end(last));
                    }
                    status(last);
                } while (last[0] != (byte) 0xFF && (status & MORE_RESULTS) != 0);
            }
            case 0x04, 0x1C -> { // COM_FIELD_LIST and COM_STMT_FETCH: packets up to an EOF
                byte[] last;
                do last = forward(); while (!end(last));
            }
            default -> status(forward());
        }
    }

    private byte[] forward() throws IOException {
        byte[] packet = read(upIn);
        send(packet);
        return packet;
    }

    private boolean end(byte[] packet) {
        return packet[0] == (byte) 0xFF || packet[0] == (byte) 0xFE && packet.length < 0xFFFFFF;
    }

    /** Keeps the server status flags of an OK or EOF packet. */
    private void status(byte[] packet) {
        if (packet.length == 0 || packet[0] == (byte) 0xFF || packet[0] != 0 && packet[0] != (byte) 0xFE) return;
        if (packet[0] == (byte) 0xFE && !deprecateEof) {
            if (packet.length >= 5) status = (int) le(packet, 3, 2);
            return;
        }
        int[] at = {1};
        lenenc(packet, at);
        lenenc(packet, at);
        if (at[0] + 2 <= packet.length) status = (int) le(packet, at[0], 2);
    }

    private void sendRows(List<String> names, List<String[]> rows) throws IOException {
        send(lenencBytes(names.size()));
        for (String name : names) {
            ByteArrayOutputStream definition = new ByteArrayOutputStream();
            for (String part : new String[]{"def", "", "", "", name, name}) writeString(definition, part);
            definition.writeBytes(new byte[]{0x0C, 45, 0, (byte) 0xFF, (byte) 0xFF, 0, 0, (byte) 0xFD, 0, 0, 0, 0, 0});
            send(definition.toByteArray());
        }
        if (!deprecateEof) send(eof());
        for (String[] row : rows) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (String value : row) {
                if (value == null) out.write(0xFB);
                else writeString(out, value);
            }
            send(out.toByteArray());
        }
        send(deprecateEof ? ok(0xFE, 0) : eof());
    }

    private byte[] ok(int header, long affected) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header);
        out.writeBytes(lenencBytes(affected));
        out.writeBytes(new byte[]{0, (byte) status, (byte) (status >> 8), 0, 0});
        return out.toByteArray();
    }

    private byte[] eof() {
        return new byte[]{(byte) 0xFE, 0, 0, (byte) status, (byte) (status >> 8)};
    }

    static byte[] err(int code, String state, String message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0xFF, (byte) code, (byte) (code >> 8), '#'});
        out.writeBytes((state + message).getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private void send(byte[] payload) throws IOException {
        clientSeq = write(clientOut, clientSeq, payload);
    }

    static byte[] packet(int command, String sql) {
        byte[] text = sql.getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[text.length + 1];
        packet[0] = (byte) command;
        System.arraycopy(text, 0, packet, 1, text.length);
        return packet;
    }

    /** Reads one packet, joining the 16 MB pieces of a long one; {@link #seq} is the id of its last piece. */
    private byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length;
        do {
            byte[] header = in.readNBytes(4);
            if (header.length < 4) throw new EOFException();
            length = (int) le(header, 0, 3);
            seq = header[3] & 0xff;
            byte[] body = in.readNBytes(length);
            if (body.length < length) throw new EOFException();
            out.writeBytes(body);
        } while (length == 0xFFFFFF);
        return out.toByteArray();
    }

    /** Writes one packet in 16 MB pieces from sequence id {@code first}; returns the next id. */
    private static int write(OutputStream out, int first, byte[] payload) throws IOException {
        int offset = 0;
        int next = first;
        int length;
        do {
            length = Math.min(0xFFFFFF, payload.length - offset);
            out.write(new byte[]{(byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) next});
            out.write(payload, offset, length);
            offset += length;
            next = (next + 1) & 0xff;
        } while (length == 0xFFFFFF);
        out.flush();
        return next;
    }

    static int greetingCapsOffset(byte[] greeting) {
        int versionEnd = 1;
        while (greeting[versionEnd] != 0) versionEnd++;
        return versionEnd + 1 + 4 + 8 + 1;
    }

    static long le(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) value |= (data[offset + i] & 0xffL) << (8 * i);
        return value;
    }

    static long lenenc(byte[] data, int[] at) {
        int first = data[at[0]++] & 0xff;
        int size = first < 0xFB ? 0 : first == 0xFC ? 2 : first == 0xFD ? 3 : 8;
        long value = size == 0 ? first : le(data, at[0], size);
        at[0] += size;
        return value;
    }

    static String string(byte[] data, int[] at) {
        int length = (int) lenenc(data, at);
        String value = new String(data, at[0], length, StandardCharsets.UTF_8);
        at[0] += length;
        return value;
    }

    static byte[] lenencBytes(long value) {
        int size = value < 0xFB ? 0 : value < 0x10000 ? 2 : value < 0x1000000 ? 3 : 8;
        byte[] out = new byte[size + 1];
        out[0] = (byte) (size == 0 ? value : size == 2 ? 0xFC : size == 3 ? 0xFD : 0xFE);
        for (int i = 0; i < size; i++) out[i + 1] = (byte) (value >> (8 * i));
        return out;
    }

    static void writeString(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeBytes(lenencBytes(bytes.length));
        out.writeBytes(bytes);
    }

    static String brief(String sql) {
        String flat = sql.replaceAll(PH, "?").replaceAll("\\s+", " ").strip();
        return flat.length() > 200 ? flat.substring(0, 200) + "..." : flat;
    }

    static void log(String message) {
        System.out.println(LocalDateTime.now().format(TIME) + " " + message);
    }

    /** A statement's answer read from MariaDB: column names and rows, or the OK packet's affected rows. */
    record Res(List<String> columns, List<String[]> rows, byte[] packet, long affected) {
    }

    /** MariaDB's (or this front's) ERR packet, handed to the client as the statement's answer. */
    static final class Upstream extends IOException {
        private static final long serialVersionUID = 1L;
        final byte[] packet;

        Upstream(byte[] packet) {
            super("ERR");
            this.packet = packet;
        }
    }
}
