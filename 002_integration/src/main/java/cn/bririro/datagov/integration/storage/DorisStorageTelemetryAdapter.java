/*
 * Validates a Doris backend capacity observation and turns it into a five-entry storage telemetry
 * result: capacity, a no-baseline entry, hot, fragmentation and usage percent. observe reads one
 * observation from the source and rejects the whole scope if any backend is missing, duplicated,
 * not alive, decommissioned, off the approved version, not freshly heartbeated or holding
 * impossible byte values. Otherwise it sums total and available bytes across backends. Rejections,
 * overflow and other runtime errors all become a failure result rather than a thrown exception.
 * Hot and fragmentation are always reported unavailable.
 */
package cn.bririro.datagov.integration.storage;

import cn.bririro.datagov.integration.api.storage.StorageTelemetryCommand;
import cn.bririro.datagov.integration.api.storage.StorageTelemetryDimension;
import cn.bririro.datagov.integration.api.storage.StorageTelemetryResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
final class DorisStorageTelemetryAdapter {
    private static final Duration FRESHNESS = Duration.ofMinutes(10);
    private static final BigDecimal PERCENT_TOLERANCE = new BigDecimal("0.01");
    /**
     * More rows than this is treated as an incomplete scope rather than truncated, so totals never
     * cover part of the cluster.
     */
    private static final int MAX_BACKENDS = 1024;
    /**
     * Requires either 4.0.8 with an optional dash suffix, or doris-4.0.8 with a required dash
     * suffix. 4.0.80 and 4.0.9 do not match.
     */
    private static final Pattern APPROVED_VERSION = Pattern.compile(
            "(?:4\\.0\\.8(?:-[0-9A-Za-z][0-9A-Za-z._-]*)?|doris-4\\.0\\.8-[0-9A-Za-z][0-9A-Za-z._-]*)");

    private final DorisStorageTelemetrySource source;
    private final Clock clock;

    @Autowired
    DorisStorageTelemetryAdapter(DorisStorageTelemetrySource source) {
        this(source, Clock.systemUTC());
    }

    DorisStorageTelemetryAdapter(DorisStorageTelemetrySource source, Clock clock) {
        this.source = source;
        this.clock = clock;
    }

    StorageTelemetryResult observe(StorageTelemetryCommand command) {
        try {
            DorisSourceObservation observation = source.observe(command);
            // Null or empty evidence is UNKNOWN rather than zero capacity, so an empty reply can
            // never succeed with 0 bytes.
            if (observation == null || observation.backends() == null || observation.backends().isEmpty()) {
                throw StorageTelemetrySourceException.unknown("SOURCE_RESPONSE_EMPTY",
                        "Doris returned no backend capacity evidence");
            }
            if (observation.backends().size() > MAX_BACKENDS) {
                throw StorageTelemetrySourceException.unknown("SOURCE_SCOPE_INCOMPLETE",
                        "Doris backend row budget was exceeded");
            }
            Set<String> backendIds = new HashSet<>();
            long total = 0L;
            long available = 0L;
            boolean usageConflict = false;
            LocalDateTime oldestHeartbeat = null;
            for (DorisBackendCapacity backend : observation.backends()) {
                // HashSet.add returns false for a repeated id, so a null or duplicate id fails
                // before any bytes are summed.
                if (backend.backendId() == null || !backendIds.add(backend.backendId())) {
                    throw StorageTelemetrySourceException.failed("SOURCE_IDENTITY_MISMATCH",
                            "Doris returned a duplicate or missing backend identity");
                }
                // A backend that is not alive makes the scope UNKNOWN. Decommissioned or
                // wrong-version backends are FAILED identity mismatches instead.
                if (!backend.alive()) {
                    throw StorageTelemetrySourceException.unknown("SOURCE_SCOPE_INCOMPLETE",
                            "Doris backend membership is not fully observable");
                }
                if (backend.decommissioned()) {
                    throw StorageTelemetrySourceException.failed("SOURCE_IDENTITY_MISMATCH",
                            "Doris returned a decommissioned backend in the capacity scope");
                }
                if (!isApprovedVersion(backend.version())) {
                    throw StorageTelemetrySourceException.failed("SOURCE_IDENTITY_MISMATCH",
                            "Doris backend version does not match the approved source identity");
                }
                // A null, stale or future-dated heartbeat all fail here, so oldestHeartbeat below
                // is never null once the loop completes.
                String heartbeatFreshness = freshness(backend.lastHeartbeat());
                if (!"FRESH".equals(heartbeatFreshness)) {
                    throw StorageTelemetrySourceException.unknown("SOURCE_STALE",
                            "Doris backend heartbeat evidence is not fresh");
                }
                // Every byte value must lie in 0..total. Data and trash are range-checked even
                // though only total and available feed the sums.
                if (backend.totalBytes() < 0L || backend.availableBytes() < 0L || backend.dataUsedBytes() < 0L
                        || backend.trashUsedBytes() < 0L
                        || backend.availableBytes() > backend.totalBytes()
                        || backend.dataUsedBytes() > backend.totalBytes()
                        || backend.trashUsedBytes() > backend.totalBytes()) {
                    throw StorageTelemetrySourceException.failed("SOURCE_VALUE_INVALID",
                            "Doris returned invalid capacity values");
                }
                // addExact throws ArithmeticException on overflow, reported below as
                // SOURCE_VALUE_INVALID, instead of wrapping to a negative sum.
                total = Math.addExact(total, backend.totalBytes());
                available = Math.addExact(available, backend.availableBytes());
                // Example: total 1000 and available 250 give used 750 and derived 75.0000. A
                // reported 75.02 differs by 0.02, which is above 0.01, so it flags a conflict. A
                // reported 75.01 does not.
                long backendUsed = backend.totalBytes() - backend.availableBytes();
                BigDecimal derived = percent(backendUsed, backend.totalBytes());
                // A conflict on any backend fails only the usage entry, and capacity still
                // succeeds. A null reported percent or a zero-total backend skips the comparison.
                if (backend.reportedUsedPercent() != null && derived != null
                        && derived.subtract(backend.reportedUsedPercent()).abs().compareTo(PERCENT_TOLERANCE) > 0) {
                    usageConflict = true;
                }
                // The least recent heartbeat dates the whole result, so it is never newer than its
                // oldest evidence.
                if (oldestHeartbeat == null || backend.lastHeartbeat().isBefore(oldestHeartbeat)) {
                    oldestHeartbeat = backend.lastHeartbeat();
                }
            }
            // Cannot be negative, because available never exceeds total for any backend.
            long used = total - available;
            String identity = observation.sourceIdentity();
            // Sorting makes the fingerprint input independent of row order, so the same backend
            // set gives the same input.
            List<String> normalizedBackendIds = new ArrayList<>(backendIds);
            Collections.sort(normalizedBackendIds);
            String fingerprint = StorageTelemetrySupport.comparisonFingerprint(normalizedBackendIds);
            StorageTelemetryDimension capacity = StorageTelemetrySupport.capacity("SUCCEEDED",
                    "DORIS_SHOW_BACKENDS", identity, oldestHeartbeat, "FRESH", null, null,
                    total, used, available, fingerprint, "SCOPE_SHA256_V1");
            // On conflict the usage entry carries no value. Otherwise the percent is derived from
            // the summed bytes, not from any reported figure.
            StorageTelemetryDimension usage = usageConflict
                    ? StorageTelemetrySupport.percent("FAILED", "DORIS_SHOW_BACKENDS", identity,
                            oldestHeartbeat, "FRESH", "SOURCE_VALUE_CONFLICT",
                            "Doris reported usage conflicts with deterministic capacity", null)
                    : usage(identity, oldestHeartbeat, used, total);
            return StorageTelemetrySupport.result(List.of(
                    capacity,
                    StorageTelemetrySupport.noBaseline("DORIS_SHOW_BACKENDS", identity, oldestHeartbeat,
                            fingerprint, "SCOPE_SHA256_V1"),
                    StorageTelemetrySupport.unavailable(StorageTelemetrySupport.Dimension.HOT),
                    StorageTelemetrySupport.unavailable(StorageTelemetrySupport.Dimension.FRAGMENTATION),
                    usage));
        } catch (ArithmeticException exception) {
            // ArithmeticException is a RuntimeException, so it is handled ahead of the generic
            // catch below.
            return failure("FAILED", "SOURCE_VALUE_INVALID",
                    "Doris capacity exceeds the supported byte range");
        } catch (StorageTelemetrySourceException exception) {
            // Validation failures supply their own status, code and summary.
            return failure(exception.metricStatus(), exception.safeErrorCode(),
                    exception.safeSummary());
        } catch (RuntimeException exception) {
            // Any other runtime error from the source is reported as UNKNOWN and unreachable, and
            // the exception's message is not exposed.
            return failure("UNKNOWN", "SOURCE_UNREACHABLE", "Doris telemetry source is unavailable");
        }
    }

    /**
     * A cluster total of zero gives UNKNOWN with no value, instead of dividing by zero.
     */
    private StorageTelemetryDimension usage(String identity, LocalDateTime observedAt, long used, long total) {
        BigDecimal value = percent(used, total);
        if (value == null) {
            return StorageTelemetrySupport.percent("UNKNOWN", "DORIS_SHOW_BACKENDS", identity, observedAt,
                    "FRESH", "SOURCE_VALUE_INVALID", "Doris usage cannot be derived from zero total capacity", null);
        }
        return StorageTelemetrySupport.percent("SUCCEEDED", "DORIS_SHOW_BACKENDS", identity, observedAt,
                "FRESH", null, null, value);
    }

    /**
     * Returns null for zero total. Otherwise it returns four decimals rounded HALF_UP, so used 1
     * of total 3 gives 33.3333.
     */
    private static BigDecimal percent(long used, long total) {
        if (total == 0L) {
            return null;
        }
        return BigDecimal.valueOf(used).multiply(BigDecimal.valueOf(100L))
                .divide(BigDecimal.valueOf(total), 4, RoundingMode.HALF_UP);
    }

    static boolean isApprovedVersion(String version) {
        // Surrounding whitespace is trimmed before the full match, and null is rejected.
        return version != null && APPROVED_VERSION.matcher(version.trim()).matches();
    }

    private String freshness(LocalDateTime observedAt) {
        if (observedAt == null) {
            return "UNKNOWN";
        }
        LocalDateTime now = LocalDateTime.ofInstant(clock.instant(), ZoneOffset.UTC);
        // Evidence more than one minute ahead of the clock is UNKNOWN, which tolerates small skew.
        // Otherwise an age of up to 10 minutes inclusive is FRESH, and anything older is STALE.
        if (observedAt.isAfter(now.plusMinutes(1))) {
            return "UNKNOWN";
        }
        return Duration.between(observedAt, now).compareTo(FRESHNESS) <= 0 ? "FRESH" : "STALE";
    }

    /**
     * Capacity takes the given status with null identity, time and values. Growth and usage are
     * UNKNOWN, and usage repeats the capacity code because it is derived from capacity.
     */
    private static StorageTelemetryResult failure(String status, String code, String summary) {
        StorageTelemetryDimension capacity = StorageTelemetrySupport.capacity(status,
                "DORIS_SHOW_BACKENDS", null, null, "UNKNOWN", code, summary, null, null, null);
        return StorageTelemetrySupport.result(List.of(capacity,
                StorageTelemetrySupport.bytes(StorageTelemetrySupport.Dimension.GROWTH, "UNKNOWN",
                        "DORIS_SHOW_BACKENDS", null, null, "UNKNOWN", "NON_COMPARABLE_BASELINE",
                        "No comparable historical snapshot is available", null),
                StorageTelemetrySupport.unavailable(StorageTelemetrySupport.Dimension.HOT),
                StorageTelemetrySupport.unavailable(StorageTelemetrySupport.Dimension.FRAGMENTATION),
                StorageTelemetrySupport.percent("UNKNOWN", "DORIS_SHOW_BACKENDS", null, null,
                        "UNKNOWN", code, "Usage depends on trusted capacity", null)));
    }
}
