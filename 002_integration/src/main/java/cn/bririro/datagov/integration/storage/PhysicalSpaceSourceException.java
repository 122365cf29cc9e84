/*
 * An unchecked exception that carries a code beside its message, plus a flag: failed sets it false
 * and unknown sets it true. Because the constructor is private, these two factories are the only
 * way to build one.
 */
package cn.bririro.datagov.integration.storage;

final class PhysicalSpaceSourceException extends RuntimeException {
    private final String safeCode;
    private final boolean unknown;
    private PhysicalSpaceSourceException(String safeCode, String message, boolean unknown) {
        super(message);
        this.safeCode = safeCode;
        this.unknown = unknown;
    }
    static PhysicalSpaceSourceException failed(String code, String message) {
        return new PhysicalSpaceSourceException(code, message, false);
    }
    static PhysicalSpaceSourceException unknown(String code, String message) {
        return new PhysicalSpaceSourceException(code, message, true);
    }
    String safeCode() {
        return safeCode;
    }
    boolean unknown() {
        return unknown;
    }
}
