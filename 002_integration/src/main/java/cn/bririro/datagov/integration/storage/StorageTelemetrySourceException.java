package cn.bririro.datagov.integration.storage;

/** A telemetry source failure with the metric status it leads to and a code and summary safe to report. */
final class StorageTelemetrySourceException extends RuntimeException {
    private final String metricStatus;
    private final String safeErrorCode;

    private StorageTelemetrySourceException(String metricStatus, String safeErrorCode, String safeSummary) {
        super(safeSummary);
        this.metricStatus = metricStatus;
        this.safeErrorCode = safeErrorCode;
    }

    static StorageTelemetrySourceException unknown(String code, String summary) {
        return new StorageTelemetrySourceException("UNKNOWN", code, summary);
    }

    static StorageTelemetrySourceException failed(String code, String summary) {
        return new StorageTelemetrySourceException("FAILED", code, summary);
    }

    String metricStatus() { return metricStatus; }

    String safeErrorCode() { return safeErrorCode; }

    String safeSummary() { return getMessage(); }
}
