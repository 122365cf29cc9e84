/*
 * Static factories for the fifteen-argument StorageTelemetryDimension constructor: each sets only
 * the slots its dimension uses and leaves the rest null. result wraps a copied list of dimensions.
 * Capacity and growth can also carry a scope fingerprint and the name of its method. The
 * fingerprint comes from comparisonFingerprint, so two observations can be checked for covering
 * the same scope.
 */
package cn.bririro.datagov.integration.storage;

import cn.bririro.datagov.integration.api.storage.StorageTelemetryDimension;
import cn.bririro.datagov.integration.api.storage.StorageTelemetryResult;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.HexFormat;
import java.util.List;

/** Builds the telemetry dimensions the storage adapters report. */
final class StorageTelemetrySupport {

    /**
     * The name() of each constant is the dimension string that gets reported, so renaming a
     * constant changes the output.
     */
    enum Dimension { CAPACITY, GROWTH, HOT, FRAGMENTATION, USAGE }

    /**
     * The class holds only static factories and is never instantiated.
     */
    private StorageTelemetrySupport() {}

    static StorageTelemetryResult result(List<StorageTelemetryDimension> dimensions) {
        // List.copyOf rejects a null list or null elements and keeps the result unaffected by
        // later changes to the caller's list.
        return new StorageTelemetryResult(List.copyOf(dimensions));
    }

    static StorageTelemetryDimension capacity(String status, String source, String identity, LocalDateTime observedAt,
                                              String freshness, String code, String summary, Long total, Long used,
                                              Long available, String fingerprint, String fingerprintMethod) {
        // Total, used and available fill slots nine to eleven, and both single-value slots stay
        // null.
        return new StorageTelemetryDimension(Dimension.CAPACITY.name(), status, source, identity, observedAt,
                freshness, code, summary, total, used, available, null, null, fingerprint, fingerprintMethod);
    }

    static StorageTelemetryDimension capacity(String status, String source, String identity, LocalDateTime observedAt,
                                              String freshness, String code, String summary, Long total, Long used,
                                              Long available) {
        // This shorter form leaves the fingerprint and its method null.
        return capacity(status, source, identity, observedAt, freshness, code, summary, total, used, available,
                null, null);
    }

    /**
     * Always reported as USAGE, with the BigDecimal in the thirteenth slot, the percentage slot.
     */
    static StorageTelemetryDimension percent(String status, String source, String identity, LocalDateTime observedAt,
                                             String freshness, String code, String summary, BigDecimal value) {
        return new StorageTelemetryDimension(Dimension.USAGE.name(), status, source, identity, observedAt, freshness,
                code, summary, null, null, null, null, value, null, null);
    }

    /**
     * The caller chooses the dimension, such as HOT or FRAGMENTATION, and the long goes in the
     * twelfth slot.
     */
    static StorageTelemetryDimension bytes(Dimension dimension, String status, String source, String identity,
                                           LocalDateTime observedAt, String freshness, String code, String summary,
                                           Long value) {
        return new StorageTelemetryDimension(dimension.name(), status, source, identity, observedAt, freshness, code,
                summary, null, null, null, value, null, null, null);
    }

    /** Growth needs an earlier snapshot of the same scope, which a first observation never has. */
    static StorageTelemetryDimension noBaseline(String source, String identity, LocalDateTime observedAt,
                                                String fingerprint, String fingerprintMethod) {
        // Status and freshness are both UNKNOWN; the fingerprint is kept so a later observation
        // has something to compare against.
        return new StorageTelemetryDimension(Dimension.GROWTH.name(), "UNKNOWN", source, identity, observedAt,
                "UNKNOWN", "NON_COMPARABLE_BASELINE", "No comparable historical snapshot is available", null, null,
                null, null, null, fingerprint, fingerprintMethod);
    }

    static StorageTelemetryDimension noBaseline(String source, String identity, LocalDateTime observedAt) {
        return noBaseline(source, identity, observedAt, null, null);
    }

    static StorageTelemetryDimension unavailable(Dimension dimension) {
        // UNSUPPORTED, with no source, identity or time, since nothing was observed.
        return new StorageTelemetryDimension(dimension.name(), "UNSUPPORTED", null, null, null, "UNKNOWN",
                "METRIC_UNAVAILABLE", "The source does not report this dimension", null, null, null, null, null,
                null, null);
    }

    /** SHA-256 over the scope items in the given order, one per line. */
    static String comparisonFingerprint(List<String> items) {
        // Each item is followed by a newline, so ["ab", "c"] and ["a", "bc"] hash differently.
        // Order matters, so ["a", "b"] and ["b", "a"] also differ. An empty list gives the digest
        // of empty input.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String item : items) {
                digest.update(item.getBytes(StandardCharsets.UTF_8));
                digest.update((byte) '\n');
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this only turns a checked exception
            // into an unchecked one.
            throw new IllegalStateException(exception);
        }
    }
}
