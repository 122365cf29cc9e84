// OpenMetadata stand-in helper: reads the source a database service's connection names, over JDBC, for connection tests and ingestion runs.
package stubs.hosts.openmetadata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * A connection config is OpenMetadata's: {@code type} (Mysql, Doris, Hive), {@code hostPort}, {@code username}, the
 * password at top level or under {@code authType}, and optionally {@code databaseSchema}, the one schema to read.
 * Without it every schema but the server's own is read. Filter patterns are regular expressions matched from the
 * start of a name, ignoring case; with includes a name must match one, and it must match no exclude.
 */
final class SourceReader {
    private static final JsonMapper JSON = JsonMapper.builder().build();
    private static final Set<String> SYSTEM_SCHEMAS = Set.of("information_schema", "mysql", "performance_schema", "sys");

    private SourceReader() {}

    static Connection connect(JsonNode config) throws SQLException {
        String hostPort = config.path("hostPort").asText();
        if (!hostPort.matches("[A-Za-z0-9._-]+:[0-9]{1,5}")) throw new SQLException("invalid configuration: hostPort");
        String url = switch (config.path("type").asText()) {
            case "Mysql", "Doris" -> "jdbc:mysql://" + hostPort + "/?connectTimeout=5000&socketTimeout=60000";
            case "Hive" -> "jdbc:hive2://" + hostPort + "/default";
            // Only the Mysql, Doris and Hive types get a JDBC URL here, and every other type fails
            // with an SQLException, whereas OpenMetadata itself supports many more database
            // service types.
            default -> throw new SQLException("unsupported driver: " + config.path("type").asText());
        };
        Properties properties = new Properties();
        properties.setProperty("user", config.path("username").asText());
        JsonNode password = config.has("password") ? config.path("password") : config.path("authType").path("password");
        properties.setProperty("password", password.asText());
        return DriverManager.getConnection(url, properties);
    }

    /** OpenMetadata's test-connection steps, each really run against the source. */
    static ArrayNode testConnection(JsonNode config) {
        ArrayNode steps = JSON.createArrayNode();
        try (Connection connection = connect(config)) {
            step(steps, "CheckAccess", true, null);
            List<String> schemas;
            try {
                schemas = schemas(connection, config);
                step(steps, "GetSchemas", true, schemas.isEmpty()
                        ? "schema " + config.path("databaseSchema").asText("") + " not found" : null);
            } catch (SQLException exception) {
                step(steps, "GetSchemas", true, exception.getMessage());
                return steps;
            }
            for (String type : List.of("TABLE", "VIEW")) {
                String name = type.equals("TABLE") ? "GetTables" : "GetViews";
                try (ResultSet ignored = tables(connection, config, schemas.isEmpty() ? null : schemas.getFirst(), type)) {
                    step(steps, name, type.equals("TABLE"), null);
                } catch (SQLException exception) {
                    step(steps, name, type.equals("TABLE"), exception.getMessage());
                }
            }
        } catch (SQLException exception) {
            step(steps, "CheckAccess", true, exception.getMessage());
        }
        return steps;
    }

    record Table(String schema, ObjectNode entity) {}

    /** The tables and views of the schemas and tables the filters let in, as OpenMetadata table entities (no parent). */
    static List<Table> tables(JsonNode config, JsonNode schemaFilter, JsonNode tableFilter) throws SQLException {
        List<Table> found = new ArrayList<>();
        try (Connection connection = connect(config)) {
            DatabaseMetaData meta = connection.getMetaData();
            boolean hive = "Hive".equals(config.path("type").asText());
            for (String schema : schemas(connection, config)) {
                if (!included(schemaFilter, schema)) continue;
                List<ObjectNode> tables = new ArrayList<>();
                try (ResultSet rs = tables(connection, config, schema, null)) {
                    while (rs.next()) {
                        if (!included(tableFilter, rs.getString("TABLE_NAME"))) continue;
                        ObjectNode table = JSON.createObjectNode().put("name", rs.getString("TABLE_NAME"))
                                .put("tableType", "VIEW".equalsIgnoreCase(rs.getString("TABLE_TYPE")) ? "View" : "Regular");
                        String remarks = rs.getString("REMARKS");
                        if (remarks != null && !remarks.isBlank()) table.put("description", remarks);
                        tables.add(table);
                    }
                }
                for (ObjectNode table : tables) {
                    String catalog = hive ? null : schema, schemaPattern = hive ? schema : null;
                    ArrayNode key = JSON.createArrayNode();
                    try (ResultSet rs = meta.getPrimaryKeys(catalog, schemaPattern, table.path("name").asText())) {
                        while (rs.next()) key.add(rs.getString("COLUMN_NAME"));
                    }
                    ArrayNode columns = table.putArray("columns");
                    try (ResultSet rs = meta.getColumns(catalog, schemaPattern, table.path("name").asText(), "%")) {
                        while (rs.next()) columns.add(column(rs, key));
                    }
                    if (!key.isEmpty()) table.putArray("tableConstraints").addObject().put("constraintType", "PRIMARY_KEY")
                            .set("columns", key);
                    found.add(new Table(schema, table));
                }
            }
        }
        return found;
    }

    static boolean included(JsonNode filter, String name) {
        return (filter.path("includes").isEmpty() || matches(filter.path("includes"), name))
                && !matches(filter.path("excludes"), name);
    }

    private static boolean matches(JsonNode patterns, String name) {
        for (JsonNode pattern : patterns) {
            if (Pattern.compile(pattern.asText(), Pattern.CASE_INSENSITIVE).matcher(name).lookingAt()) return true;
        }
        return false;
    }

    private static ObjectNode column(ResultSet rs, ArrayNode key) throws SQLException {
        String name = rs.getString("COLUMN_NAME");
        String type = rs.getString("TYPE_NAME").toUpperCase(Locale.ROOT).replaceAll("[ (].*", "");
        int size = rs.getInt("COLUMN_SIZE");
        boolean primary = false;
        for (JsonNode part : key) primary |= part.asText().equals(name);
        ObjectNode column = JSON.createObjectNode().put("name", name).put("dataType", type)
                .put("dataTypeDisplay", type.toLowerCase(Locale.ROOT) + (size > 0 ? "(" + size + ")" : ""))
                .put("constraint", primary ? "PRIMARY_KEY"
                        : rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls ? "NOT_NULL" : "NULL")
                .put("ordinalPosition", rs.getInt("ORDINAL_POSITION"));
        if (size > 0) column.put("dataLength", size);
        String remarks = rs.getString("REMARKS");
        if (remarks != null && !remarks.isBlank()) column.put("description", remarks);
        return column;
    }

    private static List<String> schemas(Connection connection, JsonNode config) throws SQLException {
        String configured = config.path("databaseSchema").asText("");
        List<String> names = new ArrayList<>();
        boolean hive = "Hive".equals(config.path("type").asText());
        try (ResultSet rs = hive ? connection.getMetaData().getSchemas() : connection.getMetaData().getCatalogs()) {
            while (rs.next()) {
                String name = rs.getString(1);
                if (configured.isEmpty() ? !SYSTEM_SCHEMAS.contains(name.toLowerCase(Locale.ROOT)) : configured.equals(name)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    /** The tables ({@code type} TABLE or VIEW, or both when null) of one schema. */
    private static ResultSet tables(Connection connection, JsonNode config, String schema, String type) throws SQLException {
        boolean hive = "Hive".equals(config.path("type").asText());
        return connection.getMetaData().getTables(hive ? null : schema, hive ? schema : null, "%",
                type == null ? new String[] {"TABLE", "VIEW"} : new String[] {type});
    }

    private static void step(ArrayNode steps, String name, boolean mandatory, String failure) {
        ObjectNode step = steps.addObject().put("name", name).put("mandatory", mandatory).put("passed", failure == null);
        if (failure != null) step.put("message", failure);
    }
}
