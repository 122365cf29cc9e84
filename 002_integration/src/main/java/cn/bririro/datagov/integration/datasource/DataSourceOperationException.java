/*
 * Unchecked error for data source operations that carries a Kind and, for a version conflict, the
 * current version. The validation and conflict factories take the caller's message, while
 * forbidden, notFound and versionConflict use fixed messages.
 */
package cn.bririro.datagov.integration.datasource;

public final class DataSourceOperationException extends RuntimeException {
  private final Kind kind;
  /**
   * This is set only by versionConflict; it is null for every other factory.
   */
  private final Long currentVersion;

  private DataSourceOperationException(Kind kind, String message, Long currentVersion) {
    super(message);
    this.kind = kind;
    this.currentVersion = currentVersion;
  }

  public Kind kind() {
    return kind;
  }

  public Long currentVersion() {
    return currentVersion;
  }

  public static DataSourceOperationException validation(String message) {
    return new DataSourceOperationException(Kind.VALIDATION, message, null);
  }

  public static DataSourceOperationException conflict(String message) {
    return new DataSourceOperationException(Kind.CONFLICT, message, null);
  }

  /**
   * The Kind is CONFLICT, the same as plain conflict. Callers can tell the two apart because only
   * this one has a non-null currentVersion.
   */
  public static DataSourceOperationException versionConflict(long currentVersion) {
    return new DataSourceOperationException(Kind.CONFLICT, "数据源版本已变化，请刷新后重试", currentVersion);
  }

  public static DataSourceOperationException forbidden() {
    return new DataSourceOperationException(Kind.FORBIDDEN, "无权访问数据源资源", null);
  }

  public static DataSourceOperationException notFound() {
    return new DataSourceOperationException(Kind.NOT_FOUND, "数据源不存在或不可访问", null);
  }

  public enum Kind {
    NOT_FOUND,
    VALIDATION,
    CONFLICT,
    FORBIDDEN
  }
}
