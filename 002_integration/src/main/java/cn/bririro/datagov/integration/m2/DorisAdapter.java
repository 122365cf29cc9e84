/*
 * Loads one batch's approved Hive rows into a Doris table and reads them back under limits on
 * rows, bytes, time, rate and concurrency. loadAndVerify gets the rows from HiveAdapter and
 * creates the database and table if they are absent. It batch-inserts every row with the loading
 * credentials, then calls boundedQuery with the configured maxima and fails unless the read-back
 * count equals the Hive count. boundedQuery can also be called alone: it checks a one-minute
 * sliding window, takes a non-blocking permit from a fair semaphore shared by every caller, and
 * releases that permit in finally. SQL errors leave as IllegalStateException carrying a redacted,
 * truncated message.
 */
package cn.bririro.datagov.integration.m2;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component
public class DorisAdapter {

    private final M2IntegrationProperties properties;

    private final M2SecretReader secrets;

    private final HiveAdapter hiveAdapter;

    /**
     * Holds the configured maximum concurrency, at least 1, in permits; boundedQuery uses
     * tryAcquire, so a caller beyond the limit fails at once instead of waiting.
     */
    private final Semaphore concurrency;

    /**
     * Start times in epoch milliseconds of the queries admitted in the last minute, oldest first;
     * it is read and changed only inside the synchronized enforceRate.
     */
    private final Deque<Long> queryTimes = new ArrayDeque<>();

    public DorisAdapter(
            M2IntegrationProperties properties,
            M2SecretReader secrets,
            HiveAdapter hiveAdapter
    ) {
        this.properties = properties;
        this.secrets = secrets;
        this.hiveAdapter = hiveAdapter;
        this.concurrency = new Semaphore(Math.max(1, properties.getDoris().getMaxConcurrency()), true);
    }

    public DorisResult loadAndVerify(String batchNo) {
        List<HiveAdapter.OrderRow> rows = hiveAdapter.readValid(batchNo);
        // An empty batch is rejected before any connection opens, so nothing is created or
        // inserted for it.
        if (rows.isEmpty()) {
            throw new IllegalStateException("Hive批准分区没有可装载到Doris的数据");
        }
        String password = secrets.resolve(properties.getDoris().getPasswordRef());
        try (Connection connection = DriverManager.getConnection(
                properties.getDoris().getJdbcUrl(),
                properties.getDoris().getUser(),
                password
        ); Statement statement = connection.createStatement()) {
            // Both DDL statements are idempotent, so every call may run them; rows are keyed by
            // (record_id, batch_no) under the unique-key model, so loading the same batch again
            // overwrites by key instead of adding duplicates.
            statement.execute("CREATE DATABASE IF NOT EXISTS aixun_m2");
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS aixun_m2.m2_orders (
                        record_id BIGINT NOT NULL,
                        batch_no VARCHAR(64) NOT NULL,
                        order_no VARCHAR(128) NULL,
                        customer_code VARCHAR(128) NULL,
                        amount DECIMAL(18,2) NULL,
                        event_time DATETIME NULL,
                        quality_flag VARCHAR(32) NOT NULL,
                        scope_code VARCHAR(16) NOT NULL DEFAULT 'M2',
                        internal_note VARCHAR(64) NULL
                    ) UNIQUE KEY(record_id, batch_no)
                    DISTRIBUTED BY HASH(record_id) BUCKETS 1
                    PROPERTIES("replication_num"="1")
                    """);
            // scope_code is fixed to 'M2' in the SQL and internal_note is not listed, so it stays
            // NULL.
            try (PreparedStatement insert = connection.prepareStatement("""
                    INSERT INTO aixun_m2.m2_orders(
                        record_id, batch_no, order_no, customer_code, amount, event_time, quality_flag, scope_code
                    ) VALUES (?, ?, ?, ?, ?, ?, ?, 'M2')
                    """)) {
                for (HiveAdapter.OrderRow row : rows) {
                    insert.setLong(1, row.recordId());
                    insert.setString(2, batchNo);
                    insert.setString(3, row.orderNo());
                    insert.setString(4, row.customerCode());
                    insert.setBigDecimal(5, row.amount());
                    insert.setTimestamp(6, row.eventTime());
                    insert.setString(7, row.qualityFlag());
                    insert.addBatch();
                }
                // All rows are sent as one JDBC batch; a failure surfaces as SQLException and is
                // wrapped in the catch below.
                insert.executeBatch();
            }
            // Verification uses the configured maxima and a cancelAfterMillis of 0, so no cancel
            // timer is scheduled; a batch larger than the row cap makes boundedQuery throw an
            // IllegalStateException, which passes the SQLException catch unwrapped.
            BoundedQueryResult query = boundedQuery(
                    batchNo,
                    properties.getDoris().getMaxRows(),
                    properties.getDoris().getMaxBytes(),
                    properties.getDoris().getTimeoutSeconds(),
                    0
            );
            // Only the counts are compared, not the contents; for example, 120 Hive rows read back
            // as 118 fails the load.
            if (query.rows().size() != rows.size()) {
                throw new IllegalStateException("Doris有界查询行数与Hive批准分区不一致");
            }
            // batchIdentity for batch B7 reads "aixun_m2.m2_orders/batch_no=B7".
            return new DorisResult(rows.size(), query.rows().size(), query.bytes(),
                    "aixun_m2.m2_orders/batch_no=" + batchNo);
        } catch (SQLException exception) {
            throw new IllegalStateException("Doris装载或回读失败: " + safe(exception.getMessage()), exception);
        }
    }

    /**
     * Reads one batch ordered by record_id and returns an immutable row list with its estimated
     * byte total; truncated is false and timeoutSeconds echoes the clamped timeout actually
     * applied.
     */
    public BoundedQueryResult boundedQuery(
            String batchNo,
            int requestedRows,
            long requestedBytes,
            int timeoutSeconds,
            long cancelAfterMillis
    ) {
        // Caller values can lower the limits but never raise them; with maxRows 1000 and
        // maxPageSize 200, a request for 500 gives min(500, min(1000, 200)) = 200, and a request
        // of 0 or less gives 1.
        int maxRows = Math.min(
                Math.max(1, requestedRows),
                Math.min(properties.getDoris().getMaxRows(), properties.getDoris().getMaxPageSize())
        );
        long maxBytes = Math.min(Math.max(1L, requestedBytes), properties.getDoris().getMaxBytes());
        int timeout = Math.min(Math.max(1, timeoutSeconds), properties.getDoris().getTimeoutSeconds());
        // The rate check comes before the permit; a call rejected here is not recorded, but an
        // admitted call counts even if it later fails.
        enforceRate();
        // Reads use the separate query user and password reference, not the loading credentials.
        // It is resolved before the permit is taken, so a secret that can't be read holds no permit.
        String password = secrets.resolve(properties.getDoris().getQueryPasswordRef());
        if (!concurrency.tryAcquire()) {
            throw new IllegalStateException("DORIS_CONCURRENCY_LIMIT");
        }
        // A fresh single-thread timer is made per call and shut down in finally, so a cancel still
        // pending when the query ends never fires.
        ScheduledExecutorService cancelExecutor = Executors.newSingleThreadScheduledExecutor();
            try (Connection connection = DriverManager.getConnection(
                    properties.getDoris().getJdbcUrl(),
                    properties.getDoris().getQueryUser(),
                    password
            ); PreparedStatement statement = connection.prepareStatement("""
                    SELECT record_id, batch_no, order_no, customer_code, amount, event_time, quality_flag
                    FROM aixun_m2.m2_orders WHERE batch_no=? ORDER BY record_id
                    """)) {
            statement.setString(1, batchNo);
            statement.setQueryTimeout(timeout);
            // Rows are fetched at most 50 per round trip, or fewer when maxRows is smaller.
            statement.setFetchSize(Math.min(50, maxRows));
            // A positive delay cancels the statement from the timer thread, ignoring any error
            // from cancel itself; the running query then fails with a cancel SQL state handled in
            // the catch below.
            if (cancelAfterMillis > 0) {
                cancelExecutor.schedule(() -> {
                    try {
                        statement.cancel();
                    } catch (SQLException ignored) {
                    }
                }, cancelAfterMillis, TimeUnit.MILLISECONDS);
            }
            List<BoundedRow> rows = new ArrayList<>();
            long bytes = 0;
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // Checked before the next row is mapped, so exactly maxRows rows pass and the
                    // throw comes on row maxRows+1; cancel stops the server from streaming the
                    // rest.
                    if (rows.size() >= maxRows) {
                        statement.cancel();
                        throw new IllegalStateException("DORIS_RESULT_ROW_LIMIT");
                    }
                    BoundedRow row = new BoundedRow(
                            resultSet.getLong(1),
                            resultSet.getString(2),
                            resultSet.getString(3),
                            resultSet.getString(4),
                            resultSet.getBigDecimal(5),
                            resultSet.getTimestamp(6),
                            resultSet.getString(7)
                    );
                    // Size is estimated as the UTF-8 length of the record's toString text, not its
                    // wire size; the row that crosses maxBytes is never added.
                    bytes += row.toString().getBytes(StandardCharsets.UTF_8).length;
                    if (bytes > maxBytes) {
                        statement.cancel();
                        throw new IllegalStateException("DORIS_RESULT_BYTE_LIMIT");
                    }
                    rows.add(row);
                }
            }
            return new BoundedQueryResult(List.copyOf(rows), bytes, false, timeout);
        } catch (SQLException exception) {
            String state = exception.getSQLState();
            // SQL states 70100 and HY008 are treated as a cancel, whether from the timer or the
            // query timeout, and are reported without the driver message.
            if (state != null && (state.equals("70100") || state.equals("HY008"))) {
                throw new IllegalStateException("DORIS_QUERY_CANCELED");
            }
            throw new IllegalStateException("DORIS_QUERY_FAILED: " + safe(exception.getMessage()), exception);
        } finally {
            // Release pairs with the tryAcquire above; it is only reached after a permit was
            // taken, since a failed tryAcquire throws before the try begins.
            cancelExecutor.shutdownNow();
            concurrency.release();
        }
    }

    /**
     * Drops entries older than 60 seconds, rejects when the remaining count is at least
     * queriesPerMinute, and otherwise records now; with a limit of 30 and 30 admitted in the last
     * minute, the 31st call fails until the oldest ages out, and a limit of 0 or below rejects
     * every call.
     */
    private synchronized void enforceRate() {
        long cutoff = System.currentTimeMillis() - 60_000;
        while (!queryTimes.isEmpty() && queryTimes.peekFirst() < cutoff) {
            queryTimes.removeFirst();
        }
        if (queryTimes.size() >= properties.getDoris().getQueriesPerMinute()) {
            throw new IllegalStateException("DORIS_RATE_LIMIT");
        }
        queryTimes.addLast(System.currentTimeMillis());
    }

    /**
     * Masks the value after password, token, secret or authorization (any case) followed by ':' or
     * '=' up to a comma, semicolon or whitespace, so "Token: abc;x" becomes "Token=[REDACTED];x",
     * then cuts the result to 384 characters; null becomes a fixed fallback text.
     */
    private static String safe(String value) {
        if (value == null) {
            return "未知错误";
        }
        String redacted = value.replaceAll("(?i)(password|token|secret|authorization)\\s*[:=]\\s*[^,;\\s]+",
                "$1=[REDACTED]");
        return redacted.substring(0, Math.min(384, redacted.length()));
    }

    /**
     * When loadAndVerify returns, hiveRows and queryRows are equal.
     */
    public record DorisResult(int hiveRows, int queryRows, long queryBytes, String batchIdentity) {
    }

    public record BoundedRow(
            long recordId,
            String batchNo,
            String orderNo,
            String customerCode,
            BigDecimal amount,
            Timestamp eventTime,
            String qualityFlag
    ) {
    }

    public record BoundedQueryResult(List<BoundedRow> rows, long bytes, boolean truncated, int timeoutSeconds) {
    }
}
