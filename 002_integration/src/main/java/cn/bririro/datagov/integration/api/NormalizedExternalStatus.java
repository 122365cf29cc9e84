package cn.bririro.datagov.integration.api;

/** The platform's status of an external run or check, whatever the outside system calls it. */
public enum NormalizedExternalStatus {
    PENDING,
    RUNNING,
    SUCCEEDED,
    FAILED,
    CANCELED,
    PAUSED,
    UNKNOWN
}
