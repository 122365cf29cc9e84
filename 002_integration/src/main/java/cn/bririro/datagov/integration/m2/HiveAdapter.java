package cn.bririro.datagov.integration.m2;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The golden chain's Hive stage: loads a batch's approved rows from the SeaTunnel stage table into the batch's
 * partition of the ORC table {@code aixun_m2.m2_orders_valid}, and proves the partition, its location and its
 * row count by reading them back.
 */
@Component
public class HiveAdapter {

    private static final String TABLE = "aixun_m2.m2_orders_valid";

    private final M2IntegrationProperties properties;
    private final M2SecretReader secrets;
    private final HiveJdbcRuntime hive;

    public HiveAdapter(M2IntegrationProperties properties, M2SecretReader secrets, HiveJdbcRuntime hive) {
        this.properties = properties;
        this.secrets = secrets;
        this.hive = hive;
    }

    public HiveResult loadAndVerify(String batchNo) {
        requireBatch(batchNo);
        List<OrderRow> staged = readStaged(batchNo);
        try {
            return hive.withConnection(properties.getHive().getJdbcUrl(), properties.getHive().getUser(),
                    secrets.resolve(properties.getHive().getPasswordRef()), connection -> {
                        try (Statement statement = connection.createStatement()) {
                            statement.execute("CREATE DATABASE IF NOT EXISTS aixun_m2");
                            statement.execute("CREATE TABLE IF NOT EXISTS " + TABLE + " (record_id BIGINT, "
                                    + "order_no STRING, customer_code STRING, amount DECIMAL(18,2), "
                                    + "event_time TIMESTAMP, quality_flag STRING) PARTITIONED BY (batch_no STRING) "
                                    + "STORED AS ORC");
                            // The partition is replaced as a whole, so a repeated stage loads the batch once.
                            statement.execute("ALTER TABLE " + TABLE + " DROP IF EXISTS PARTITION (batch_no='"
                                    + batchNo + "')");
                        }
                        if (!staged.isEmpty()) {
                            insert(connection, batchNo, staged);
                        } else {
                            try (Statement statement = connection.createStatement()) {
                                statement.execute("ALTER TABLE " + TABLE + " ADD IF NOT EXISTS PARTITION (batch_no='"
                                        + batchNo + "')");
                            }
                        }
                        String location = partitionLocation(connection, batchNo);
                        int loaded = read(connection, batchNo).size();
                        if (location == null || loaded != staged.size()) {
                            throw new SQLException("Hive partition read-back does not match the staged batch");
                        }
                        return new HiveResult(loaded, TABLE + "/batch_no=" + batchNo, location);
                    });
        } catch (SQLException exception) {
            throw new IllegalStateException("Hive装载或回读失败: " + SeaTunnelAdapter.safe(exception.getMessage()),
                    exception);
        }
    }

    /** The batch's approved rows, ordered by record id. */
    public List<OrderRow> readValid(String batchNo) {
        requireBatch(batchNo);
        try {
            return hive.withConnection(properties.getHive().getJdbcUrl(), properties.getHive().getUser(),
                    secrets.resolve(properties.getHive().getPasswordRef()), connection -> read(connection, batchNo));
        } catch (SQLException exception) {
            throw new IllegalStateException("Hive批准分区读取失败: " + SeaTunnelAdapter.safe(exception.getMessage()),
                    exception);
        }
    }

    /** The rows SeaTunnel copied into the stage table whose quality flag is VALID. */
    private List<OrderRow> readStaged(String batchNo) {
        try (Connection connection = DriverManager.getConnection(properties.getSource().getJdbcUrl(),
                properties.getSource().getUser(), secrets.resolve(properties.getSource().getPasswordRef()));
             PreparedStatement statement = connection.prepareStatement("""
                     SELECT record_id, order_no, customer_code, amount, event_time, quality_flag
                     FROM aixun_m2_source.m2_orders_stage WHERE batch_no=? AND quality_flag='VALID'
                     ORDER BY record_id
                     """)) {
            statement.setString(1, batchNo);
            return rows(statement);
        } catch (SQLException exception) {
            throw new IllegalStateException("M2暂存表读取失败: " + SeaTunnelAdapter.safe(exception.getMessage()),
                    exception);
        }
    }

    private static void insert(Connection connection, String batchNo, List<OrderRow> rows) throws SQLException {
        StringBuilder sql = new StringBuilder("INSERT INTO " + TABLE + " PARTITION (batch_no='" + batchNo
                + "') VALUES ");
        for (int i = 0; i < rows.size(); i++) sql.append(i == 0 ? "" : ", ").append("(?, ?, ?, ?, ?, ?)");
        try (PreparedStatement insert = connection.prepareStatement(sql.toString())) {
            int index = 1;
            for (OrderRow row : rows) {
                insert.setLong(index++, row.recordId());
                insert.setString(index++, row.orderNo());
                insert.setString(index++, row.customerCode());
                insert.setBigDecimal(index++, row.amount());
                insert.setTimestamp(index++, row.eventTime());
                insert.setString(index++, row.qualityFlag());
            }
            insert.executeUpdate();
        }
    }

    private static List<OrderRow> read(Connection connection, String batchNo) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT record_id, order_no, customer_code, "
                + "amount, event_time, quality_flag FROM " + TABLE + " WHERE batch_no=? ORDER BY record_id")) {
            statement.setString(1, batchNo);
            return rows(statement);
        }
    }

    /** The partition's storage location from DESCRIBE FORMATTED, or null when the partition is missing. */
    private static String partitionLocation(Connection connection, String batchNo) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("DESCRIBE FORMATTED " + TABLE + " PARTITION (batch_no='"
                     + batchNo + "')")) {
            while (rows.next()) {
                String name = rows.getString(1);
                if (name != null && name.trim().startsWith("Location:")) {
                    String location = rows.getString(2);
                    return location == null || location.isBlank() ? null : location.trim();
                }
            }
            return null;
        }
    }

    private static List<OrderRow> rows(PreparedStatement statement) throws SQLException {
        List<OrderRow> rows = new ArrayList<>();
        try (ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                rows.add(new OrderRow(resultSet.getLong(1), resultSet.getString(2), resultSet.getString(3),
                        resultSet.getBigDecimal(4), resultSet.getTimestamp(5), resultSet.getString(6)));
            }
        }
        return rows;
    }

    /** Batch numbers go into partition specs, so only the golden chain's own batch form is taken. */
    private static void requireBatch(String batchNo) {
        if (batchNo == null || !batchNo.matches("[A-Za-z0-9._-]{8,64}")) {
            throw new IllegalArgumentException("M2批次号无效");
        }
    }

    public record OrderRow(long recordId, String orderNo, String customerCode, BigDecimal amount,
                           Timestamp eventTime, String qualityFlag) {
    }

    /** The rows loaded, the partition's identity and its verified storage location. */
    public record HiveResult(int rows, String partitionIdentity, String validLocation) {
    }
}
