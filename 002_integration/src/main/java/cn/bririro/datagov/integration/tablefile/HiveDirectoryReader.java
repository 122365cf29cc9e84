/*
 * Lists the tables of one schema through JDBC DatabaseMetaData or, when an object name is given,
 * confirms that one table and returns its columns. Names are escaped into metadata search
 * patterns, and each returned row is then rechecked against the exact requested schema and name.
 * An unexpected, malformed or duplicate row, more than 2000 tables or 500 columns, or an interrupt
 * aborts with HIVE_DIRECTORY_INCOMPLETE instead of returning a partial list. Without an object
 * name, the sorted names are keyword-filtered and paged.
 */
package cn.bririro.datagov.integration.tablefile;

import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;

final class HiveDirectoryReader {
  private HiveDirectoryReader() {}

  static TableFileIntegrationService.DirectoryResult read(DatabaseMetaData metadata,
      TableFileIntegrationService.DirectoryCommand command) throws SQLException {
    String e = metadata.getSearchStringEscape();
    String schema = pattern(command.namespaceName(), e);
    // A null object name matches every table with "%". A given name is escaped, so an underscore
    // in it matches only itself.
    String table = command.objectName() == null ? "%" : pattern(command.objectName(), e);
    // Sorted order keeps pages stable, and add returning false exposes duplicate rows.
    TreeSet<String> names = new TreeSet<>();
    try (ResultSet rows = metadata.getTables(null, schema, table, new String[]{"TABLE"})) {
      int scanned = 0;
      while (rows.next()) {
        // The counter rises before any validation, so a 2001st row fails even if it is valid.
        if (++scanned > 2000 || Thread.currentThread().isInterrupted()) throw invalid();
        String name = rows.getString("TABLE_NAME");
        // Pattern matching by the driver can be looser than the request, so each row must carry
        // exactly the requested schema and, if set, the requested name. A name outside the
        // identifier pattern fails the whole read rather than being skipped.
        if (!command.namespaceName().equals(rows.getString("TABLE_SCHEM")) || name == null || !name.matches("[A-Za-z_][A-Za-z0-9_$]{0,127}")
            || !"TABLE".equalsIgnoreCase(rows.getString("TABLE_TYPE")) || command.objectName() != null && !command.objectName().equals(name) || !names.add(name))
          throw invalid();
      }
    }
    if (command.objectName() != null) {
      if (!names.contains(command.objectName())) {
        // A missing table yields REJECTED with empty lists and a zero total, not an exception.
        return new TableFileIntegrationService.DirectoryResult(TableFileIntegrationService.State.REJECTED, List.of(), List.of(), 0, "目标表不存在或不可访问，请重新选择");
      }
      // Keyed by ordinal, so values() come out in column position order.
      TreeMap<Integer, TableFileIntegrationService.DirectoryColumn> columns = new TreeMap<>();
      // Lower-cased names catch columns that differ only by case.
      HashSet<String> lower = new HashSet<>();
      try (ResultSet rows = metadata.getColumns(null, schema, table, "%")) {
        while (rows.next()) {
          if (columns.size() >= 500 || Thread.currentThread().isInterrupted() || !command.namespaceName().equals(rows.getString("TABLE_SCHEM"))
              || !command.objectName().equals(rows.getString("TABLE_NAME"))) throw invalid();
          String name = rows.getString("COLUMN_NAME"), type = rows.getString("TYPE_NAME");
          int ordinal = integer(rows, "ORDINAL_POSITION");
          if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]{0,127}") || type == null || type.isBlank() || type.length() > 128
              || ordinal < 1 || ordinal > 500 || columns.containsKey(ordinal) || !lower.add(name.toLowerCase(Locale.ROOT))) throw invalid();
          int precision = integer(rows, "COLUMN_SIZE"), scale = integer(rows, "DECIMAL_DIGITS"), nullable = integer(rows, "NULLABLE");
          // NULLABLE 0 and 1 map to FALSE and TRUE. A SQL NULL (read as -1) or any other code maps
          // to null.
          Boolean nullValue = nullable == 0 ? Boolean.FALSE : nullable == 1 ? Boolean.TRUE : null;
          columns.put(ordinal, new TableFileIntegrationService.DirectoryColumn(name, type, precision, scale, nullValue, rows.getString("REMARKS")));
        }
      }
      // Ordinals are unique and lie in 1..500, so lastKey equal to size proves they run 1..n
      // without gaps. For example, ordinals 1, 2, 4 give lastKey 4 against size 3 and fail.
      if (columns.isEmpty() || columns.lastKey() != columns.size()) throw invalid();
      return new TableFileIntegrationService.DirectoryResult(TableFileIntegrationService.State.CONFIRMED, List.of(command.objectName()), List.copyOf(columns.values()), 1, null);
    }
    // A null keyword becomes "", which every name contains, so nothing is filtered.
    String keyword = command.keyword() == null ? "" : command.keyword().toLowerCase(Locale.ROOT);
    List<String> filtered = names.stream().filter(v -> v.toLowerCase(Locale.ROOT).contains(keyword)).toList();
    // pageNum counts from 1, and from is clamped so a page past the end is empty. For example, 45
    // names with page 3 of size 20 gives from 40 and entries 40..44, with total 45.
    int from = Math.min(filtered.size(), (command.pageNum() - 1) * command.pageSize());
    return new TableFileIntegrationService.DirectoryResult(TableFileIntegrationService.State.CONFIRMED, filtered.subList(from, Math.min(filtered.size(), from + command.pageSize())), List.of(), filtered.size(), null);
  }

  /**
   * Maps SQL NULL to -1 so callers can tell a missing value from 0.
   */
  private static int integer(ResultSet rows, String key) throws SQLException {
    int value = rows.getInt(key);
    return rows.wasNull() ? -1 : value;
  }

  /**
   * The escape string is doubled first, so escapes added for _ and % are not escaped again. With
   * escape "\", "a_b" becomes "a\_b".
   */
  static String pattern(String input, String escape) {
    if (escape == null || escape.isEmpty()) {
      // Drivers omitting the JDBC escape marker expose no safe wildcard syntax.
      if (input.indexOf('_') >= 0 || input.indexOf('%') >= 0) throw invalid();
      return input;
    }
    return input.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
  }

  /**
   * Returned rather than thrown, so each call site writes throw invalid().
   */
  private static IllegalArgumentException invalid() {
    return new IllegalArgumentException("HIVE_DIRECTORY_INCOMPLETE");
  }
}
