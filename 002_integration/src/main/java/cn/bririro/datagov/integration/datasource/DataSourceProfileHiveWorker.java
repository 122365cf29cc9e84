/*
 * Runs as a short-lived child JVM that reads one length-prefixed request from stdin, checks it,
 * queries Hive over JDBC and writes one length-prefixed reply to stdout before halting. The same
 * class holds both ends of the wire format: encode and decode, the two response writers and their
 * byte-array parsers, and writeFrame and readFrame, which add and check the int length prefix. A
 * request without a Browse scope yields a sorted, cursor-paged row listing; a request with one
 * yields an ObjectResult of rows, column fields or preview samples. Both ends hash their
 * TLS-related security setup with securityFingerprint, and the child refuses to run when the two
 * hashes differ. A watchdog thread and a stdin lifeline halt the process after 12 seconds, when
 * the parent dies or when stdin closes.
 */
package cn.bririro.datagov.integration.datasource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Short-lived Hive profiling child.
 * The request arrives as a single frame on stdin, never in argv, and the
 * child answers with one bounded frame on stdout.
 */
public final class DataSourceProfileHiveWorker {

    /**
     * Caps the encoded request through WipingBuffer and bounds the length readFrame accepts in
     * main; RESPONSE_LIMIT likewise caps both response writers and the input
     * objectResponse(byte[]) parses.
     */
    static final int REQUEST_LIMIT = 64 * 1024;
    static final int RESPONSE_LIMIT = 256 * 1024;

    /**
     * MAGIC leads requests and list replies; OBJECT_MAGIC leads object replies, so each parser
     * rejects the other reply shape at its first int.
     */
    private static final int MAGIC = 0x44474831;
    private static final int OBJECT_MAGIC = 0x44474832;

    /**
     * The order is part of the wire format: encode writes and decode reads one nullable slot per
     * key in this order, and main copies the present values into system properties and clears all
     * four on exit.
     */
    static final List<String> TRUST_KEYS = List.of(
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType",
            "javax.net.ssl.trustStoreProvider", "javax.net.ssl.trustStorePassword");

    /**
     * Rows sort by catalog, then schema with null first, then name, then kind; query's TreeSet,
     * add's cursor test and the strictly-increasing check in response(byte[]) all depend on this
     * single ordering.
     */
    private static final java.util.Comparator<Row> ORDER =
            java.util.Comparator.comparing(Row::catalog)
                    .thenComparing(Row::schema, java.util.Comparator.nullsFirst(java.util.Comparator.naturalOrder()))
                    .thenComparing(Row::name).thenComparing(Row::kind);

    /**
     * Every parser in this class rejects a Row whose schema is non-null, so schema is always null
     * on the wire.
     */
    public record Row(String catalog, String schema, String name, String kind) {}

    /** Exact Hive metadata scope for the bounded child-process browser. */
    record Browse(String table, int page, int limit) {}

    /**
     * nullable is null when the driver reported unknown nullability; precision, scale and octets
     * are null when the driver's value was SQL NULL; masked columns carry "***" in every preview
     * cell.
     */
    record Field(String name, int jdbcType, int ordinal, Boolean nullable,
                 boolean masked, String nativeType, Integer precision, Integer scale,
                 java.lang.Long octets, String comment) {
    }

    /**
     * objects is filled for the CATALOG, SCHEMA and TABLE levels, fields for the column levels and
     * PREVIEW, and samples only for PREVIEW; total counts matches before paging, or the number of
     * samples for a preview.
     */
    record ObjectResult(List<Row> objects, List<Field> fields,
                        List<List<String>> samples, int total) {
    }

    private DataSourceProfileHiveWorker() {
    }

    /**
     * decode sets securityFingerprint and browse after construction; the password array belongs to
     * the Request and is zeroed by erase.
     */
    static final class Request {
        final String host;
        final String database;
        final String user;
        final String level;
        final String catalog;
        final String schema;
        final String keyword;
        final String position;
        final int port;
        final int size;
        final boolean tls;
        final char[] password;
        final Map<String, String> trust;
        String securityFingerprint;
        Browse browse;

        Request(String host, int port, String database, String user, char[] password,
                boolean tls, String level, String catalog, String schema,
                String keyword, String position, int size, Map<String, String> trust) {
            this.host = host;
            this.port = port;
            this.database = database;
            this.user = user;
            this.password = password;
            this.tls = tls;
            this.level = level;
            this.catalog = catalog;
            this.schema = schema;
            this.keyword = keyword;
            this.position = position;
            this.size = size;
            // The copy means erase empties only this Request's map, not the caller's.
            this.trust = new java.util.LinkedHashMap<>(trust);
        }

        /**
         * Only the password chars and trust values are cleared; host, user and the other strings
         * stay reachable until the Request is dropped.
         */
        void erase() {
            java.util.Arrays.fill(password, '\0');
            trust.clear();
        }
    }

    /**
     * Fields go out in exactly the order decode reads them, so any change must be made in both.
     * The fingerprint written is the encoder's own runtime hash, which the child compares with its
     * own.
     */
    static byte[] encode(Request r) throws IOException {
        try (WipingBuffer buffer = new WipingBuffer(REQUEST_LIMIT);
             DataOutputStream out = new DataOutputStream(buffer)) {
            out.writeInt(MAGIC);
            out.writeUTF(r.host);
            out.writeInt(r.port);
            out.writeUTF(r.database);
            out.writeUTF(r.user);
            // Mirrors decode's 8192-char bound, so an over-long password fails here instead of in
            // the child.
            if (r.password.length > 8192) throw new IOException("Invalid frame");
            out.writeInt(r.password.length);
            // Each char is written as two bytes, so the password never becomes a String on this
            // side.
            for (char c : r.password) out.writeChar(c);
            out.writeBoolean(r.tls);
            out.writeUTF(r.level);
            nullable(out, r.catalog);
            nullable(out, r.schema);
            nullable(out, r.keyword);
            nullable(out, r.position);
            out.writeInt(r.size);
            for (String key : TRUST_KEYS) nullable(out, r.trust.get(key));
            out.writeUTF(securityFingerprint());
            // decode reads the table, page and limit only when this flag is true.
            out.writeBoolean(r.browse != null);
            if (r.browse != null) {
                nullable(out, r.browse.table);
                out.writeInt(r.browse.page);
                out.writeInt(r.browse.limit);
            }
            // Closing the resources zeroes WipingBuffer's array, so the copy must be taken inside
            // the try.
            return buffer.toByteArray();
        }
    }

    /**
     * Reads every field in encode's order and only then validates them all in one check, so every
     * malformed input, whatever its cause, fails with the same "Invalid frame" message. secret is
     * declared outside the try so the catch can zero it.
     */
    static Request decode(byte[] bytes) throws IOException {
        char[] secret = null;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) throw new IOException("Invalid frame");
            String host = in.readUTF();
            int port = in.readInt();
            String database = in.readUTF();
            String user = in.readUTF();
            int count = in.readInt();
            // The bound is checked before the array is allocated, so a bad count cannot request a
            // huge buffer.
            if (count < 0 || count > 8192) throw new IOException("Invalid frame");
            secret = new char[count];
            for (int i = 0; i < count; i++) secret[i] = in.readChar();
            boolean tls = in.readBoolean();
            String level = in.readUTF();
            String catalog = nullable(in);
            String schema = nullable(in);
            String keyword = nullable(in);
            String position = nullable(in);
            int size = in.readInt();
            Map<String, String> trust = new java.util.LinkedHashMap<>();
            for (String key : TRUST_KEYS) {
                String value = nullable(in);
                if (value != null) trust.put(key, value);
            }
            String fingerprint = in.readUTF();
            // Java evaluates arguments left to right, so the table, page and limit are read in the
            // order encode wrote them.
            Browse browse = in.readBoolean()
                    ? new Browse(nullable(in), in.readInt(), in.readInt()) : null;
            // Trailing bytes are rejected. Port must be 1–65535 and size 1–100. The level must be
            // CATALOG, SCHEMA or TABLE, and may also be a column level or PREVIEW when browsing.
            // Schema must be null. CATALOG needs a null catalog; every other level needs catalog
            // equal to database, e.g. database "sales" with catalog "sales". A browse request
            // forbids a cursor, needs page and limit within 1–100, and needs a valid table name
            // only for column levels and PREVIEW.
            if (in.available() != 0 || port < 1 || port > 65535
                    || size < 1 || size > 100
                    || !host.matches("[A-Za-z0-9.:-]{1,253}")
                    || !database.matches("[A-Za-z0-9_]{1,128}")
                    || user.length() > 512
                    || !(browse == null ? Set.of("CATALOG", "SCHEMA", "TABLE")
                            : Set.of("CATALOG", "SCHEMA", "TABLE",
                                    "COLUMN", "METADATA_COLUMN", "PREVIEW")).contains(level)
                    || schema != null
                    || ("CATALOG".equals(level) ? catalog != null
                            : !database.equals(catalog))
                    || keyword != null && (keyword.length() > 512
                            || keyword.chars().anyMatch(Character::isISOControl))
                    || position != null && position.length() > 8192
                    || browse != null && (position != null || browse.page < 1
                    || browse.page > 100 || browse.limit < 1 || browse.limit > 100
                    || (Set.of("COLUMN", "METADATA_COLUMN", "PREVIEW").contains(level)
                    ? !objectName(browse.table) : browse.table != null))) {
                throw new IOException("Invalid frame");
            }
            Request request = new Request(host, port, database, user, secret,
                    tls, level, catalog, schema, keyword, position, size, trust);
            request.securityFingerprint = fingerprint;
            request.browse = browse;
            return request;
        } catch (IOException | RuntimeException e) {
            if (secret != null) Arrays.fill(secret, '\0');
            throw e;
        }
    }

    /**
     * Writes a 4-byte big-endian length followed by the payload; the wrapper is flushed but not
     * closed, so the underlying stream stays open.
     */
    static void writeFrame(OutputStream stream, byte[] bytes) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    /**
     * The length is checked before allocation, so 0, negative values or values above limit fail at
     * once. readFully throws on a short stream, and the partly filled buffer is zeroed before
     * rethrowing.
     */
    static byte[] readFrame(InputStream stream, int limit) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int length = in.readInt();
        if (length < 1 || length > limit) throw new IOException("Invalid frame");
        byte[] result = new byte[length];
        try {
            in.readFully(result);
            return result;
        } catch (IOException e) {
            java.util.Arrays.fill(result, (byte) 0);
            throw e;
        }
    }

    /**
     * A false flag after the magic is the failure reply main sends, reported as "Worker
     * unavailable". The count can reach 101 because add keeps size + 1 rows and size is at most
     * 100. Each row must sort strictly after the previous one, so duplicates and out-of-order rows
     * fail.
     */
    static List<Row> response(byte[] bytes) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC || !in.readBoolean()) throw new IOException("Worker unavailable");
            int count = in.readInt();
            if (count < 0 || count > 101) throw new IOException("Invalid frame");
            List<Row> rows = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                Row row = new Row(in.readUTF(), nullable(in), in.readUTF(), in.readUTF());
                if (!name(row.catalog) || row.schema != null || !name(row.name)
                        || !Set.of("CATALOG", "TABLE", "VIEW").contains(row.kind)
                        || i > 0 && ORDER.compare(rows.getLast(), row) >= 0) {
                    throw new IOException("Invalid frame");
                }
                rows.add(row);
            }
            if (in.available() != 0) throw new IOException("Invalid frame");
            return List.copyOf(rows);
        }
    }

    /**
     * A null list produces just the magic and false, the failure reply; rows are written without
     * checks, because response(byte[]) does the checking.
     */
    private static byte[] response(List<Row> rows) throws IOException {
        try (WipingBuffer buffer = new WipingBuffer(RESPONSE_LIMIT);
             DataOutputStream out = new DataOutputStream(buffer)) {
            out.writeInt(MAGIC);
            out.writeBoolean(rows != null);
            if (rows != null) {
                out.writeInt(rows.size());
                for (Row row : rows) {
                    out.writeUTF(row.catalog);
                    nullable(out, row.schema);
                    out.writeUTF(row.name);
                    out.writeUTF(row.kind);
                }
            }
            return buffer.toByteArray();
        }
    }

    /**
     * Order of work: start the watchdog, take over stdio, let the lifeline read the request, wait
     * for it, install trust properties, compare fingerprints, query, wipe, reply, then halt. halt
     * skips shutdown hooks, so the finally block does all cleanup.
     */
    public static void main(String[] args) {
        // One 12-second budget bounds both the watchdog and the wait for the request.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(12);
        java.lang.ProcessHandle parent = java.lang.ProcessHandle.current().parent().orElse(null);
        // Polls every 50 ms; when no parent handle is available, only the deadline ends the loop.
        Thread.ofPlatform().daemon().name("hive-profile-watchdog").start(() -> {
            while (System.nanoTime() < deadline
                    && (parent == null || parent.isAlive())) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                    // The bounded watchdog must continue after interruption.
                }
            }
            // Reached only once the deadline has passed or the parent is gone; code 124 marks that
            // case.
            Runtime.getRuntime().halt(124);
        });
        InputStream payload = System.in;
        // The protocol stream writes straight to file descriptor 1, so it still reaches the parent
        // after System.out is replaced below; silencing out and err keeps driver logging from
        // corrupting the reply frame.
        OutputStream protocol = new java.io.FileOutputStream(java.io.FileDescriptor.out);
        System.setOut(new java.io.PrintStream(OutputStream.nullOutputStream()));
        System.setErr(new java.io.PrintStream(OutputStream.nullOutputStream()));
        System.setIn(InputStream.nullInputStream());
        CompletableFuture<Request> incoming = new CompletableFuture<>();
        // Reads exactly one request frame, then blocks on stdin. Any further byte or EOF halts
        // with 125, so the parent must keep the pipe open until it has read the reply. A frame
        // that fails to read or decode completes the future exceptionally and then halts with 125.
        Thread.ofPlatform().daemon().name("hive-profile-lifeline").start(() -> {
            byte[] frame = null;
            try {
                frame = readFrame(payload, REQUEST_LIMIT);
                incoming.complete(decode(frame));
                // The raw frame is zeroed once decoded; after that the password exists only in the
                // Request's array.
                Arrays.fill(frame, (byte) 0);
                frame = null;
                // Any further input or the parent closing the pipe ends the child.
                payload.read();
                Runtime.getRuntime().halt(125);
            } catch (Throwable ignored) {
                incoming.completeExceptionally(new IOException("Invalid frame"));
                Runtime.getRuntime().halt(125);
            } finally {
                if (frame != null) {
                    Arrays.fill(frame, (byte) 0);
                }
            }
        });
        Request request = null;
        int exit = 1;
        try {
            // The request is accepted only through stdin; any argument counts as a failure.
            if (args.length != 0) throw new IOException("Invalid invocation");
            // A timeout or exceptional completion lands in the catch below, which sends the
            // failure reply.
            request = incoming.get(12, TimeUnit.SECONDS);
            // The properties are set before securityFingerprint first calls SSLContext.getDefault,
            // because JSSE reads javax.net.ssl.* when it builds the default context.
            for (String key : TRUST_KEYS) {
                String value = request.trust.get(key);
                if (value != null) System.setProperty(key, value);
            }
            if (!securityFingerprint().equals(request.securityFingerprint)) {
                throw new IOException("TLS runtime mismatch");
            }
            // No Browse scope selects the row listing; a Browse scope selects the object browser
            // and its reply shape.
            byte[] bytes = request.browse == null
                    ? response(query(request)) : objectResponse(queryObjects(request));
            // Nulling the reference after erasing keeps the finally block from erasing again.
            request.erase();
            request = null;
            try {
                writeFrame(protocol, bytes);
            } finally {
                java.util.Arrays.fill(bytes, (byte) 0);
            }
            exit = 0;
        } catch (Throwable ignored) {
            try {
                // The cast picks the private list writer instead of the byte-array parser.
                writeFrame(protocol, response((List<Row>) null));
            } catch (Throwable ignoredToo) {
                // Nothing more can be reported to the parent.
            }
        } finally {
            if (request != null) request.erase();
            for (String key : TRUST_KEYS) System.clearProperty(key);
            // Exit is 0 only when a full reply was written; halt also ends the daemon threads.
            Runtime.getRuntime().halt(exit);
        }
    }

    /**
     * Instantiates the Hive driver by reflection and calls connect directly, without
     * DriverManager. The CATALOG level yields one row named after the database, the TABLE level
     * lists tables and views, and the SCHEMA level matches neither branch and returns an empty
     * list. The password becomes a String only here, inside Properties.
     */
    private static List<Row> query(Request r) throws Exception {
        Driver driver = (Driver)
                Class.forName("org.apache.hive.jdbc.HiveDriver")
                        .getDeclaredConstructor().newInstance();
        Properties properties = new Properties();
        properties.setProperty("user", r.user);
        properties.setProperty("password", new String(r.password));
        String url = "jdbc:hive2://" + r.host + ":" + r.port + "/" + r.database
                + (r.tls ? ";ssl=true" : "") + ";socketTimeout=5000;retries=1";
        try (Connection connection = driver.connect(url, properties)) {
            // A JDBC Driver returns null from connect when it does not accept the URL.
            if (connection == null) throw new SQLException("Unavailable");
            TreeSet<Row> rows = new TreeSet<>(ORDER);
            Row after = position(r.position);
            // An absent keyword becomes "", and every name contains "", so all names pass add's
            // filter.
            String keyword = r.keyword == null ? "" : r.keyword.trim().toLowerCase(Locale.ROOT);
            if ("CATALOG".equals(r.level)) {
                add(rows, new Row(r.database, null, r.database, "CATALOG"), after, keyword, r.size);
            }
            if ("TABLE".equals(r.level)) {
                DatabaseMetaData metadata = connection.getMetaData();
                String escape = metadata.getSearchStringEscape();
                if (escape == null || escape.isEmpty()) throw new SQLException("Unavailable");
                // The escape character is doubled first, so the escapes added for % and _ are not
                // escaped again; with escape "\" the name "a_b" becomes "a\_b" and matches only
                // literally.
                String pattern = r.database.replace(escape, escape + escape)
                        .replace("%", escape + "%").replace("_", escape + "_");
                try (ResultSet tables = metadata.getTables(
                        null, pattern, "%", new String[] {"TABLE", "VIEW"})) {
                    while (tables.next()) {
                        // Rows whose schema is not exactly the database are dropped, whatever the
                        // pattern matched.
                        if (!r.database.equals(tables.getString("TABLE_SCHEM"))) {
                            continue;
                        }
                        String name = tables.getString("TABLE_NAME");
                        String kind = tables.getString("TABLE_TYPE");
                        // One malformed name aborts the whole listing rather than being skipped.
                        if (!name(name)) {
                            throw new IOException("Invalid metadata");
                        }
                        // "BASE TABLE" is reported as TABLE; any other type is skipped.
                        if (!"TABLE".equals(kind) && !"BASE TABLE".equals(kind)
                                && !"VIEW".equals(kind)) {
                            continue;
                        }
                        add(rows, new Row(r.database, null, name,
                                "VIEW".equals(kind) ? "VIEW" : "TABLE"), after, keyword, r.size);
                    }
                }
            }
            return List.copyOf(rows);
        } finally {
            // Clearing drops the Properties' reference to the password String.
            properties.clear();
        }
    }

    /**
     * Connects the same way query does, then leaves all scoping and reading to browse.
     */
    private static ObjectResult queryObjects(Request r) throws Exception {
        Driver driver = (Driver)
                Class.forName("org.apache.hive.jdbc.HiveDriver")
                        .getDeclaredConstructor().newInstance();
        Properties properties = new Properties();
        properties.setProperty("user", r.user);
        properties.setProperty("password", new String(r.password));
        String url = "jdbc:hive2://" + r.host + ":" + r.port + "/" + r.database
                + (r.tls ? ";ssl=true" : "") + ";socketTimeout=5000;retries=1";
        try (Connection connection = driver.connect(url, properties)) {
            if (connection == null) {
                throw new SQLException("Unavailable");
            }
            return browse(connection, r);
        } finally {
            properties.clear();
        }
    }

    /**
     * Works in stages: CATALOG and SCHEMA answer with one synthetic row without touching metadata.
     * TABLE lists matching tables. The column levels and PREVIEW first require exactly one table,
     * then read its columns, and PREVIEW finally samples its rows.
     */
    static ObjectResult browse(Connection connection, Request r)
            throws SQLException, IOException {
        // Repeats decode's scope rules because browse is package-visible and takes any Request.
        if (r.browse == null || r.schema != null
                || r.catalog != null && !r.database.equals(r.catalog)) {
            throw new IOException("Invalid scope");
        }
        if ("CATALOG".equals(r.level)) {
            return objectPage(List.of(new Row(r.database, null, r.database, "CATALOG")), r);
        }
        // Every level past CATALOG requires an explicit catalog equal to the database.
        if (!r.database.equals(r.catalog)) {
            throw new IOException("Invalid scope");
        }
        if ("SCHEMA".equals(r.level)) {
            return objectPage(List.of(new Row(r.database, null, "--", "SCHEMA")), r);
        }
        DatabaseMetaData md = connection.getMetaData();
        List<Row> tables = new ArrayList<>();
        // The table name is escaped so that "_" in it matches only itself; without a table, every
        // table is listed.
        try (ResultSet rows = md.getTables(null, escaped(md, r.database),
                r.browse.table == null ? "%" : escaped(md, r.browse.table),
                new String[] {"TABLE", "VIEW"})) {
            int scan = 0;
            while (rows.next()) {
                // Every returned row counts toward the cap, including rows skipped below: 10000
                // for METADATA_COLUMN, 2000 otherwise.
                if (++scan > ("METADATA_COLUMN".equals(r.level) ? 10000 : 2000)) {
                    throw new IOException("Directory limit");
                }
                if (!r.database.equals(rows.getString("TABLE_SCHEM"))) {
                    continue;
                }
                String name = rows.getString("TABLE_NAME");
                String kind = rows.getString("TABLE_TYPE");
                if (!objectName(name)) {
                    throw new IOException("Invalid metadata");
                }
                // A null kind becomes "" because Set.of(...).contains(null) throws
                // NullPointerException.
                if (r.browse.table != null && !r.browse.table.equals(name)
                        || !Set.of("TABLE", "BASE TABLE", "VIEW")
                        .contains(kind == null ? "" : kind)) {
                    continue;
                }
                tables.add(new Row(r.database, null, name,
                        "VIEW".equals(kind) ? "VIEW" : "TABLE"));
            }
        }
        tables.sort(ORDER);
        // Two entries with the same name, such as a TABLE and a VIEW, cannot be told apart by
        // name, so the result is refused.
        if (tables.stream().map(Row::name).distinct().count() != tables.size()) {
            throw new IOException("Ambiguous metadata");
        }
        if ("TABLE".equals(r.level)) {
            return objectPage(tables, r);
        }
        // Column levels and PREVIEW need exactly one table whose name equals the requested one.
        if (tables.size() != 1 || !tables.getFirst().name().equals(r.browse.table)) {
            throw new IOException("Object unavailable");
        }
        List<Field> fields = new ArrayList<>();
        try (ResultSet rows = md.getColumns(null, escaped(md, r.database),
                escaped(md, r.browse.table), "%")) {
            int scan = 0;
            while (rows.next()) {
                if (++scan > ("METADATA_COLUMN".equals(r.level) ? 10000 : 2000)) {
                    throw new IOException("Directory limit");
                }
                if (!r.database.equals(rows.getString("TABLE_SCHEM"))
                        || !r.browse.table.equals(rows.getString("TABLE_NAME"))) {
                    continue;
                }
                // At most 128 fields are allowed outside METADATA_COLUMN, the same bound
                // objectResponse(byte[]) sets on columns.
                if (fields.size() >= ("METADATA_COLUMN".equals(r.level) ? 10000 : 128)) {
                    throw new IOException("Column limit");
                }
                String name = rows.getString("COLUMN_NAME");
                if (!objectName(name)) {
                    throw new IOException("Invalid metadata");
                }
                int type = rows.getInt("DATA_TYPE");
                int ordinal = rows.getInt("ORDINAL_POSITION");
                int nullability = rows.getInt("NULLABLE");
                // wasNull must follow the getInt it checks. JDBC codes nullability as 0 (no
                // nulls), 1 (nullable) and 2 (unknown), so 2 or SQL NULL maps to null, 1 to true
                // and 0 to false.
                boolean unknown = rows.wasNull();
                Boolean nullable = unknown || nullability == 2 ? null : nullability == 1;
                String nativeType = rows.getString("TYPE_NAME");
                // A type name outside this pattern is dropped rather than failing;
                // objectResponse(byte[]) applies the same pattern.
                if (nativeType != null
                        && !nativeType.matches("[A-Za-z0-9_ () ,<>:.`-]{1,2048}")) {
                    nativeType = null;
                }
                int precision = rows.getInt("COLUMN_SIZE");
                Integer precisionValue = rows.wasNull() ? null : precision;
                int scale = rows.getInt("DECIMAL_DIGITS");
                Integer scaleValue = rows.wasNull() ? null : scale;
                long bytes = rows.getLong("CHAR_OCTET_LENGTH");
                java.lang.Long octets = rows.wasNull() ? null : bytes;
                // masked is computed from the name and the JDBC type; the reader recomputes it and
                // rejects any field whose flag disagrees.
                fields.add(new Field(name, type, ordinal, nullable, masked(name, type),
                        nativeType, precisionValue, scaleValue, octets,
                        comment(rows.getString("REMARKS"))));
            }
        }
        // Fields are sorted by ordinal; an empty list, an ordinal below 1, or a duplicate name or
        // ordinal rejects the table.
        fields.sort(java.util.Comparator.comparingInt(Field::ordinal));
        if (fields.isEmpty() || fields.stream().anyMatch(field -> field.ordinal() < 1)
                || fields.stream().map(Field::name).distinct().count() != fields.size()
                || fields.stream().map(Field::ordinal).distinct().count() != fields.size()) {
            throw new IOException("Invalid metadata");
        }
        // The keyword filters by name; the page is cut by browse.page and the request's size, and
        // total is the count after filtering.
        if (Set.of("COLUMN", "METADATA_COLUMN").contains(r.level)) {
            List<Field> filtered = fields.stream()
                    .filter(field -> matches(field.name(), r.keyword)).toList();
            return new ObjectResult(List.of(), page(filtered, r), List.of(), filtered.size());
        }
        if (!"PREVIEW".equals(r.level)) {
            throw new IOException("Invalid operation");
        }
        StringJoiner projection = new StringJoiner(",");
        for (Field field : fields) {
            // A masked column's value is never selected: NULL is returned under the same quoted
            // label, so the label check below still holds.
            projection.add((field.masked() ? "NULL AS " : "") + quoted(field.name()));
        }
        // One row beyond the limit is fetched, e.g. page 3 with limit 20 gives OFFSET 40 and LIMIT
        // 21, so up to limit + 1 samples come back.
        int offset = (r.browse.page - 1) * r.browse.limit;
        int fetch = r.browse.limit + 1;
        String sql = "SELECT " + projection + " FROM " + quoted(r.database)
                + "." + quoted(r.browse.table) + " LIMIT " + fetch
                + " OFFSET " + offset;
        List<List<String>> samples = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(
                sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
            // Five-second timeout; maxRows and fetch size equal fetch, so the driver is asked for
            // no more rows than are kept.
            statement.setQueryTimeout(5);
            statement.setMaxRows(fetch);
            statement.setFetchSize(fetch);
            try (ResultSet rows = statement.executeQuery()) {
                ResultSetMetaData actual = rows.getMetaData();
                // The live result must still match the metadata: the same column count, the same
                // labels, and the same JDBC types for unmasked columns. Masked columns are exempt
                // because NULL AS changes their type.
                if (actual.getColumnCount() != fields.size()) {
                    throw new IOException("Structure changed");
                }
                for (int i = 0; i < fields.size(); i++) {
                    Field field = fields.get(i);
                    if (!field.name().equals(actual.getColumnLabel(i + 1))
                            || !field.masked() && actual.getColumnType(i + 1)
                            != field.jdbcType()) {
                        throw new IOException("Structure changed");
                    }
                }
                while (samples.size() < fetch && rows.next()) {
                    List<String> sample = new ArrayList<>();
                    for (int i = 0; i < fields.size(); i++) {
                        if (fields.get(i).masked()) {
                            sample.add("***");
                        } else {
                            String value = rows.getString(i + 1);
                            // Longer values keep 255 characters (254 when a surrogate pair would be
                            // split) plus an ellipsis, at most 256 in all, which is the most
                            // objectResponse(byte[]) accepts per cell.
                            sample.add(value != null && value.length() > 256
                                    ? value.substring(0, Character.isHighSurrogate(value.charAt(254)) ? 254 : 255)
                                    + "\u2026" : value);
                        }
                    }
                    samples.add(java.util.Collections.unmodifiableList(sample));
                    // Encoding each step enforces the response size limit early.
                    byte[] bounded = objectResponse(new ObjectResult(
                            List.of(), fields, samples, samples.size()));
                    // Encoding throws IllegalArgumentException from WipingBuffer once the result
                    // would exceed RESPONSE_LIMIT, and main treats that as a failure; the trial
                    // bytes are only zeroed.
                    Arrays.fill(bounded, (byte) 0);
                }
            }
        }
        return new ObjectResult(List.of(), List.copyOf(fields), List.copyOf(samples),
                samples.size());
    }

    /**
     * Filters rows by keyword, then pages them; total is the filtered count.
     */
    private static ObjectResult objectPage(List<Row> rows, Request r) {
        List<Row> filtered = rows.stream()
                .filter(row -> matches(row.name(), r.keyword)).toList();
        return new ObjectResult(page(filtered, r), List.of(), List.of(), filtered.size());
    }

    /**
     * The start is clamped to the list size, so pages past the end come back empty; with 5 rows
     * and size 3, page 2 gives rows 3–4 and page 3 gives none.
     */
    private static <T> List<T> page(List<T> rows, Request r) {
        int from = Math.min(rows.size(), (r.browse.page - 1) * r.size);
        return List.copyOf(rows.subList(from, Math.min(rows.size(), from + r.size)));
    }

    /**
     * A null keyword matches everything; otherwise a case-insensitive substring test with
     * Locale.ROOT, on the keyword as sent and untrimmed.
     */
    private static boolean matches(String name, String keyword) {
        return keyword == null
                || name.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
    }

    /**
     * Requires an escape string of exactly one char, then doubles it before escaping % and _, the
     * same order query uses.
     */
    private static String escaped(DatabaseMetaData md, String name)
            throws SQLException, IOException {
        String escape = md.getSearchStringEscape();
        if (escape == null || escape.length() != 1) {
            throw new IOException("Invalid metadata");
        }
        return name.replace(escape, escape + escape)
                .replace("%", escape + "%").replace("_", escape + "_");
    }

    /**
     * A name(...) check tightened to at most 128 chars.
     */
    private static boolean objectName(String value) {
        return name(value) && value.length() <= 128;
    }

    /**
     * Validates first, then wraps the name in backticks with inner backticks doubled: a`b becomes
     * `a``b`.
     */
    private static String quoted(String value) throws IOException {
        if (!objectName(value)) {
            throw new IOException("Invalid metadata");
        }
        return "`" + value.replace("`", "``") + "`";
    }

    /**
     * Masks a column when its name contains any listed term, case-insensitively and anywhere in
     * the name, or when its JDBC type is not one of the listed scalar types. So "user_email"
     * VARCHAR is masked, "age" INTEGER is not, and a BINARY column is always masked. Both ends
     * call this, so the rule must match on both sides.
     */
    static boolean masked(String name, int type) {
        return name.matches("(?i).*(password|passwd|pwd|secret|token|credential|"
                + "private[_-]?key|api[_-]?key|access[_-]?key|email|phone|mobile|"
                + "address|ssn|identity|idcard|bank[_-]?(account|card)|salary|birth|"
                + "姓名|证件|身份|电话|密码|密钥).*")
                || !Set.of(
                Types.BIT, Types.BOOLEAN, Types.TINYINT,
                Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.NUMERIC,
                Types.DECIMAL, Types.FLOAT, Types.REAL, Types.DOUBLE,
                Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.NCHAR,
                Types.NVARCHAR, Types.LONGNVARCHAR, Types.DATE, Types.TIME, Types.TIMESTAMP,
                Types.TIME_WITH_TIMEZONE, Types.TIMESTAMP_WITH_TIMEZONE
        ).contains(type);
    }

    private static String comment(String value) {
        if (value == null) {
            return null;
        }
        // Runs of control and whitespace chars collapse to one space; longer results keep 511
        // chars plus an ellipsis, 512 in all, the reader's bound.
        String cleaned = value.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
        return cleaned.length() > 512 ? cleaned.substring(0, 511) + "\u2026" : cleaned;
    }

    /**
     * Layout: magic, total, the rows, the fields (nullable ints as decimal strings), then the
     * samples, each needing one cell per field. Other bounds are left to objectResponse(byte[]).
     */
    static byte[] objectResponse(ObjectResult result) throws IOException {
        try (WipingBuffer buffer = new WipingBuffer(RESPONSE_LIMIT);
             DataOutputStream out = new DataOutputStream(buffer)) {
            out.writeInt(OBJECT_MAGIC);
            out.writeInt(result.total);
            out.writeInt(result.objects.size());
            for (Row row : result.objects) {
                out.writeUTF(row.catalog);
                nullable(out, row.schema);
                out.writeUTF(row.name);
                out.writeUTF(row.kind);
            }
            out.writeInt(result.fields.size());
            for (Field f : result.fields) {
                out.writeUTF(f.name);
                out.writeInt(f.jdbcType);
                out.writeInt(f.ordinal);
                // Nullability is encoded as one byte: -1 for unknown, 1 for nullable, 0 for not
                // null.
                out.writeByte(f.nullable == null ? -1 : f.nullable ? 1 : 0);
                out.writeBoolean(f.masked);
                nullable(out, f.nativeType);
                nullable(out, f.precision == null ? null : f.precision.toString());
                nullable(out, f.scale == null ? null : f.scale.toString());
                nullable(out, f.octets == null ? null : f.octets.toString());
                nullable(out, f.comment);
            }
            out.writeInt(result.samples.size());
            for (List<String> row : result.samples) {
                if (row.size() != result.fields.size()) {
                    throw new IOException("Invalid frame");
                }
                for (String cell : row) {
                    nullable(out, cell);
                }
            }
            return buffer.toByteArray();
        }
    }

    /**
     * Parses an object reply with caps of 10000 on total, 100 rows, 128 columns and 101 samples.
     * Integer.valueOf and Long.valueOf throw NumberFormatException, an IllegalArgumentException,
     * which the final catch turns into "Invalid frame".
     */
    static ObjectResult objectResponse(byte[] bytes) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // Oversized input is refused before any field is read.
            if (bytes.length > RESPONSE_LIMIT || in.readInt() != OBJECT_MAGIC) {
                throw new IOException("Invalid frame");
            }
            int total = count(in, 10000);
            int objects = count(in, 100);
            List<Row> rows = new ArrayList<>();
            for (int i = 0; i < objects; i++) {
                Row row = new Row(in.readUTF(), nullable(in), in.readUTF(), in.readUTF());
                if (!objectName(row.catalog) || row.schema != null
                        || !objectName(row.name)
                        || !Set.of("CATALOG", "SCHEMA", "TABLE", "VIEW")
                        .contains(row.kind)) {
                    throw new IOException("Invalid frame");
                }
                rows.add(row);
            }
            int columns = count(in, 128);
            List<Field> fields = new ArrayList<>();
            for (int i = 0; i < columns; i++) {
                String name = in.readUTF();
                int type = in.readInt();
                int ordinal = in.readInt();
                int nullable = in.readByte();
                boolean masked = in.readBoolean();
                String nativeType = nullable(in);
                String precision = nullable(in);
                String scale = nullable(in);
                String octets = nullable(in);
                String comment = nullable(in);
                // Recomputing masked(name, type) rejects a field whose masking flag disagrees with
                // the rule.
                if (!objectName(name) || ordinal < 1 || nullable < -1 || nullable > 1
                        || masked != masked(name, type)
                        || nativeType != null && !nativeType
                        .matches("[A-Za-z0-9_ () ,<>:.`-]{1,2048}")
                        || comment != null && comment.length() > 512) {
                    throw new IOException("Invalid frame");
                }
                fields.add(new Field(name, type, ordinal,
                        nullable == -1 ? null : nullable == 1, masked, nativeType,
                        precision == null ? null : Integer.valueOf(precision),
                        scale == null ? null : Integer.valueOf(scale),
                        octets == null ? null : java.lang.Long.valueOf(octets), comment));
            }
            // A preview fetches at most 101 rows: limit 100 and the row beyond it.
            int samples = count(in, 101);
            List<List<String>> values = new ArrayList<>();
            for (int i = 0; i < samples; i++) {
                List<String> row = new ArrayList<>();
                for (Field field : fields) {
                    String cell = nullable(in);
                    // Cells are limited to the 256 chars browse emits, and a masked column must
                    // hold exactly "***".
                    if (cell != null && cell.length() > 256
                            || field.masked && !"***".equals(cell)) {
                        throw new IOException("Invalid frame");
                    }
                    row.add(cell);
                }
                values.add(java.util.Collections.unmodifiableList(row));
            }
            // Trailing bytes and duplicate field names or ordinals reject the whole reply.
            if (in.available() != 0 || fields.stream().map(Field::name).distinct().count()
                    != columns || fields.stream().map(Field::ordinal).distinct().count()
                    != columns) {
                throw new IOException("Invalid frame");
            }
            return new ObjectResult(List.copyOf(rows), List.copyOf(fields),
                    List.copyOf(values), total);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid frame");
        }
    }

    /**
     * Reads a count and bounds it to 0..max.
     */
    private static int count(DataInputStream in, int max) throws IOException {
        int count = in.readInt();
        if (count < 0 || count > max) throw new IOException("Invalid frame");
        return count;
    }

    /**
     * The cursor is exclusive: a row is kept only if it sorts strictly after `after` and its
     * lowercased name contains the keyword. Evicting the largest row keeps the size + 1 smallest;
     * with size 2, inserting a, b, c, d keeps a, b, c.
     */
    private static void add(TreeSet<Row> rows, Row row, Row after, String keyword, int size) {
        if ((after == null || ORDER.compare(row, after) > 0)
                && row.name().toLowerCase(Locale.ROOT).contains(keyword)) {
            rows.add(row);
            if (rows.size() > size + 1) rows.pollLast();
        }
    }

    /**
     * Decodes a URL-safe Base64 cursor holding one Row (catalog, nullable schema, name, kind) and
     * applies the same checks as response(byte[]). Bad Base64 throws IllegalArgumentException from
     * the decoder.
     */
    static Row position(String value) throws IOException {
        if (value == null) return null;
        byte[] bytes = java.util.Base64.getUrlDecoder().decode(value);
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            Row row = new Row(in.readUTF(), nullable(in), in.readUTF(), in.readUTF());
            if (in.available() != 0 || !name(row.catalog()) || row.schema() != null
                    || !name(row.name()) || !Set.of("CATALOG", "TABLE", "VIEW").contains(row.kind())) {
                throw new IOException("Invalid cursor");
            }
            return row;
        }
    }

    /**
     * Valid names are non-null, 1 to 512 chars, and contain no ISO control chars.
     */
    private static boolean name(String value) {
        return value != null && !value.isEmpty() && value.length() <= 512
                && value.chars().noneMatch(Character::isISOControl);
    }

    /**
     * The default SSLContext must be the JDK's "Default" one. The SHA-256 covers nine security
     * properties as key=value lines ("null" when unset), then each installed provider's name,
     * class and version in provider order, returned as hex. Any difference in these between the
     * two ends makes main refuse the request.
     */
    private static String securityFingerprint() throws IOException {
        try {
            javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getDefault();
            if (!"Default".equals(context.getProtocol())) {
                throw new IOException("Unsupported TLS context");
            }
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            for (String key : List.of("jdk.tls.disabledAlgorithms",
                    "jdk.tls.legacyAlgorithms", "jdk.certpath.disabledAlgorithms",
                    "jdk.security.caDistrustPolicies", "keystore.type",
                    "ssl.TrustManagerFactory.algorithm",
                    "ssl.KeyManagerFactory.algorithm",
                    "ocsp.enable", "ssl.SocketFactory.provider")) {
                String value = key + "=" + Security.getProperty(key) + "\n";
                digest.update(value.getBytes(StandardCharsets.UTF_8));
            }
            for (java.security.Provider provider : Security.getProviders()) {
                String value = provider.getName() + ":"
                        + provider.getClass().getName() + ":"
                        + provider.getVersionStr() + "\n";
                digest.update(value.getBytes(StandardCharsets.UTF_8));
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException("TLS runtime unavailable");
        }
    }

    /**
     * A boolean presence flag, then modified UTF-8 only when present.
     */
    private static String nullable(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void nullable(DataOutputStream out, String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) out.writeUTF(value);
    }

    /**
     * Because the initial capacity equals the limit and writes beyond it throw, the array never
     * grows, so close zeroes the only copy the buffer ever held.
     */
    private static final class WipingBuffer extends ByteArrayOutputStream {
        private final int limit;

        WipingBuffer(int limit) {
            super(limit);
            this.limit = limit;
        }

        @Override
        public synchronized void write(int value) {
            if (count >= limit) {
                throw new IllegalArgumentException("Frame too large");
            }
            super.write(value);
        }

        @Override
        public synchronized void write(byte[] bytes, int offset, int length) {
            // Written as length > limit - count so the sum count + length cannot overflow.
            if (length > limit - count) {
                throw new IllegalArgumentException("Frame too large");
            }
            super.write(bytes, offset, length);
        }

        @Override
        public void close() {
            // Zeroes the whole array and resets the count; toByteArray copies taken earlier are
            // not affected.
            Arrays.fill(buf, (byte) 0);
            reset();
        }
    }
}
