/*
 * Turns a Hive S3A content-summary observation into a five-entry storage telemetry result that
 * reports only used bytes. observe first checks the observation's single timestamp for freshness.
 * normalize then canonicalizes every location, rejects any outside the scope root and drops
 * locations nested under another, so the byte and file sums count each subtree once. Total and
 * available stay null and usage is unavailable, because only used bytes are known. Any failure is
 * returned as a failure result rather than thrown.
 */
package cn.bririro.datagov.integration.storage;

import cn.bririro.datagov.integration.api.storage.StorageTelemetryCommand;
import cn.bririro.datagov.integration.api.storage.StorageTelemetryDimension;
import cn.bririro.datagov.integration.api.storage.StorageTelemetryResult;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
final class HiveStorageTelemetryAdapter {
    private static final Duration FRESHNESS = Duration.ofMinutes(10);
    /**
     * Limits on location rows and on the running file count. Exceeding either gives an UNKNOWN
     * incomplete scope instead of a partial total.
     */
    private static final int MAX_ROOTS = 512;
    private static final long MAX_OBJECTS = 100_000L;
    private final HiveStorageTelemetrySource source;
    private final Clock clock;

    @Autowired
    HiveStorageTelemetryAdapter(HiveStorageTelemetrySource source) {
        this(source, Clock.systemUTC());
    }

    HiveStorageTelemetryAdapter(HiveStorageTelemetrySource source, Clock clock) {
        this.source = source;
        this.clock = clock;
    }

    StorageTelemetryResult observe(StorageTelemetryCommand command) {
        try {
            HiveSourceObservation observation = source.observe(command);
            // Null is checked before freshness, because freshness reads observedAt.
            if (observation == null) {
                throw StorageTelemetrySourceException.unknown("SOURCE_RESPONSE_EMPTY",
                        "Hive telemetry source returned no approved locations");
            }
            // Stale or unknown evidence returns directly and keeps the source identity and time.
            // The catch paths below pass null for both.
            String freshness = freshness(observation.observedAt());
            if (!"FRESH".equals(freshness)) {
                return failure(observation.sourceIdentity(), observation.observedAt(), "UNKNOWN",
                        "SOURCE_STALE", "Hive telemetry evidence is not fresh", freshness);
            }
            List<HiveRootUsage> roots = normalize(observation);
            String fingerprint = StorageTelemetrySupport.comparisonFingerprint(
                    roots.stream().map(HiveRootUsage::location).toList());
            long used = 0L;
            long objects = 0L;
            for (HiveRootUsage root : roots) {
                // Only retained outermost locations are validated and summed.
                if (root.usedBytes() < 0L || root.fileCount() < 0L) {
                    throw StorageTelemetrySourceException.failed("SOURCE_VALUE_INVALID",
                            "Hive content summary returned an invalid byte value");
                }
                used = Math.addExact(used, root.usedBytes());
                objects = Math.addExact(objects, root.fileCount());
                // Checked after each addition, so the scope fails as soon as the running count
                // passes 100,000 files.
                if (objects > MAX_OBJECTS) {
                    throw StorageTelemetrySourceException.unknown("SOURCE_SCOPE_INCOMPLETE",
                            "Hive telemetry object budget was exceeded");
                }
            }
            // Total and available are null because a content summary gives only bytes used.
            StorageTelemetryDimension capacity = StorageTelemetrySupport.capacity("SUCCEEDED",
                    "HIVE_S3A_CONTENT_SUMMARY", observation.sourceIdentity(), observation.observedAt(),
                    "FRESH", null, null, null, used, null, fingerprint, "SCOPE_SHA256_V1");
            return StorageTelemetrySupport.result(List.of(
                    capacity,
                    StorageTelemetrySupport.noBaseline("HIVE_S3A_CONTENT_SUMMARY",
                            observation.sourceIdentity(), observation.observedAt(), fingerprint,
                            "SCOPE_SHA256_V1"),
                    StorageTelemetrySupport.unavailable(StorageTelemetrySupport.Dimension.HOT),
                    StorageTelemetrySupport.unavailable(StorageTelemetrySupport.Dimension.FRAGMENTATION),
                    StorageTelemetrySupport.unavailable(StorageTelemetrySupport.Dimension.USAGE)));
        } catch (ArithmeticException exception) {
            // Overflow from addExact on bytes or file counts ends up here.
            return failure(null, null, "FAILED", "SOURCE_VALUE_INVALID",
                    "Hive capacity exceeds the supported byte range", "UNKNOWN");
        } catch (StorageTelemetrySourceException exception) {
            return failure(null, null, exception.metricStatus(), exception.safeErrorCode(),
                    exception.safeSummary(), "UNKNOWN");
        } catch (RuntimeException exception) {
            // Any other runtime error is reported as UNKNOWN and unreachable, without the
            // exception's message.
            return failure(null, null, "UNKNOWN", "SOURCE_UNREACHABLE",
                    "Hive telemetry source is unavailable", "UNKNOWN");
        }
    }

    private List<HiveRootUsage> normalize(HiveSourceObservation observation) {
        // The null check repeats the one in observe, so normalize also stands on its own.
        if (observation == null || observation.roots() == null || observation.roots().isEmpty()) {
            throw StorageTelemetrySourceException.unknown("SOURCE_RESPONSE_EMPTY",
                    "Hive telemetry source returned no approved locations");
        }
        if (observation.roots().size() > MAX_ROOTS) {
            throw StorageTelemetrySourceException.unknown("SOURCE_SCOPE_INCOMPLETE",
                    "Hive telemetry root budget was exceeded");
        }
        // An invalid scope root fails the same way as an invalid location.
        URI scope = canonical(observation.scopeRoot());
        LinkedHashMap<String, HiveRootUsage> unique = new LinkedHashMap<>();
        // Keep only outermost locations so nested roots are not counted twice.
        observation.roots().stream()
                .map(root -> new HiveRootUsage(canonical(root.location()).toString(),
                        root.usedBytes(), root.fileCount()))
                .sorted(Comparator.comparing(HiveRootUsage::location))
                .forEach(root -> {
                    // Sorting by canonical string puts a parent before its children, because a
                    // prefix always sorts before its extensions.
                    URI location = URI.create(root.location());
                    if (!within(scope, location)) {
                        throw StorageTelemetrySourceException.failed("SOURCE_IDENTITY_MISMATCH",
                                "Hive location is outside the registered S3A scope");
                    }
                    // A location equal to one already kept counts as covered, so duplicates keep
                    // only the first entry's bytes.
                    boolean covered = unique.keySet().stream().map(URI::create)
                            .anyMatch(parent -> within(parent, location));
                    if (!covered) {
                        // Drops kept entries nested under this location before adding it, so the
                        // map holds only outermost locations whatever the order.
                        unique.entrySet().removeIf(entry -> within(location, URI.create(entry.getKey())));
                        unique.put(location.toString(), root);
                    }
                });
        return new ArrayList<>(unique.values());
    }

    private static URI canonical(String value) {
        try {
            URI uri = new URI(value).normalize();
            if (!"s3a".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getHost().isBlank()
                    || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                    || uri.getPath() == null || uri.getPath().contains("..")) {
                throw StorageTelemetrySourceException.failed("SOURCE_IDENTITY_MISMATCH",
                        "Hive location is not an approved S3A path");
            }
            String path = uri.getPath().replaceAll("/{2,}", "/");
            if (!path.endsWith("/")) {
                path = path + "/";
            }
            return new URI("s3a", null, uri.getHost().toLowerCase(Locale.ROOT), -1, path, null, null);
        } catch (URISyntaxException | IllegalArgumentException exception) {
            // Parse errors are reported as the same identity mismatch as a rejected path.
            throw StorageTelemetrySourceException.failed("SOURCE_IDENTITY_MISMATCH",
                    "Hive location is not an approved S3A path");
        }
    }

    private static boolean within(URI parent, URI child) {
        return parent.getHost().equalsIgnoreCase(child.getHost())
                && child.getPath().startsWith(parent.getPath());
    }

    private String freshness(LocalDateTime observedAt) {
        if (observedAt == null) {
            return "UNKNOWN";
        }
        LocalDateTime now = LocalDateTime.ofInstant(clock.instant(), ZoneOffset.UTC);
        // Same rule as in the Doris adapter: more than one minute ahead is UNKNOWN, up to 10
        // minutes old is FRESH, and anything older is STALE.
        if (observedAt.isAfter(now.plusMinutes(1))) {
            return "UNKNOWN";
        }
        return Duration.between(observedAt, now).compareTo(FRESHNESS) <= 0 ? "FRESH" : "STALE";
    }

    private static StorageTelemetryResult failure(
            String identity,
            LocalDateTime observedAt,
            String status,
            String code,
            String summary,
            String freshness) {
        // Used bytes are null as well, and the no-baseline entry uses the short form without a
        // fingerprint.
        return StorageTelemetrySupport.result(List.of(
                StorageTelemetrySupport.capacity(status, "HIVE_S3A_CONTENT_SUMMARY", identity,
                        observedAt, freshness, code, summary, null, null, null),
                StorageTelemetrySupport.noBaseline("HIVE_S3A_CONTENT_SUMMARY", identity, observedAt),
                StorageTelemetrySupport.unavailable(StorageTelemetrySupport.Dimension.HOT),
                StorageTelemetrySupport.unavailable(StorageTelemetrySupport.Dimension.FRAGMENTATION),
                StorageTelemetrySupport.unavailable(StorageTelemetrySupport.Dimension.USAGE)));
    }
}
