/*
 * Carries a collection-node failure with a Kind, which the exception handler maps to an HTTP
 * status, plus an optional current version. The constructor is private, so instances come only
 * from the static factories.
 */
package cn.bririro.datagov.integration.collectionnode;

public final class CollectionNodeOperationException extends RuntimeException {
    public enum Kind { VALIDATION, UNPROCESSABLE, CONFLICT, FORBIDDEN }

    private final Kind kind;
    /**
     * Non-null only when built by versionConflict; the handler puts it into the response body.
     */
    private final Long currentVersion;

    private CollectionNodeOperationException(Kind kind, String message, Long currentVersion) {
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

    public static CollectionNodeOperationException validation(String message) {
        return new CollectionNodeOperationException(Kind.VALIDATION, message, null);
    }

    public static CollectionNodeOperationException unprocessable(String message) {
        return new CollectionNodeOperationException(Kind.UNPROCESSABLE, message, null);
    }

    /**
     * Plain conflicts carry no version, so their response has no data.
     */
    public static CollectionNodeOperationException conflict(String message) {
        return new CollectionNodeOperationException(Kind.CONFLICT, message, null);
    }

    public static CollectionNodeOperationException versionConflict(long currentVersion) {
        return new CollectionNodeOperationException(Kind.CONFLICT, "节点版本已变化，请刷新后重试",
                currentVersion);
    }

    public static CollectionNodeOperationException forbidden() {
        return new CollectionNodeOperationException(Kind.FORBIDDEN, "无权访问采集节点资源", null);
    }
}
