/*
 * Formats warning lines for the physical directory so that a log entry carries a stage, a coarse
 * reason class, the source id and version, and a SHA-256 digest in place of the referenced text.
 * Callers pass exceptions to reasonClass and pass any identifier through referenceSha256, so only
 * fixed labels, numbers and hashes appear in the output.
 */
package cn.bririro.datagov.integration.profilephysical;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

/** 诊断记录只允许引用摘要，凭据、主机、异常正文和结构载荷均不得入日志。 */
public final class ProfilePhysicalDiagnostics {
    private ProfilePhysicalDiagnostics() {}

    public static void warn(Logger log, String stage, String reasonClass,
                            long sourceId, long sourceVersion, String reference) {
        log.warn("profile-physical failure stage={} reasonClass={} sourceId={} sourceVersion={} referenceSha256={}",
                stage, reasonClass, sourceId, sourceVersion, referenceSha256(reference));
    }

    /**
     * Checked in order, with SecurityException before the generic fallback. A TimeoutException
     * gives TIMEOUT, while an unmatched IllegalArgumentException gives RUNTIME_EXCEPTION.
     */
    public static String reasonClass(Throwable failure) {
        if (failure instanceof TimeoutException) {
            return "TIMEOUT";
        }
        if (failure instanceof ExecutionException) {
            return "EXECUTION_EXCEPTION";
        }
        if (failure instanceof InterruptedException) {
            return "INTERRUPTED";
        }
        if (failure instanceof SecurityException) {
            return "AUTHORIZATION_EXCEPTION";
        }
        return "RUNTIME_EXCEPTION";
    }

    /**
     * Returns the literal NULL for null, else 64 lowercase hex characters of the UTF-8 SHA-256
     * digest. Every Java platform must provide SHA-256, so the catch below should not be reached.
     */
    public static String referenceSha256(String value) {
        if (value == null) {
            return "NULL";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256不可用", exception);
        }
    }
}
