/*
 * Supplies page P01's assistant context for one data source. It reads the source's public view and
 * its health, requires them to agree, and projects a fixed set of fields with evidence from the
 * last recorded connection test. read() projects twice, reloading the source in between, and
 * denies if the results differ. project() denies on any mismatch among the source, the health
 * record and the matching test. Status dimensions outside a fixed set become UNKNOWN and unlisted
 * error codes become UNCLASSIFIED, so only known values are projected.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.datagov.integration.api.aiassistant.PageAssistContextDirectory;
import cn.bririro.datagov.integration.api.aiassistant.PageAssistContextReader;
import cn.bririro.datagov.integration.api.datasource.DataSourceConnectionTestView;
import cn.bririro.datagov.integration.api.datasource.DataSourceHealthView;
import cn.bririro.datagov.integration.api.datasource.DataSourcePublicView;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
final class P01OwnerContext implements PageAssistContextReader {
    private final DataSourceService service;
    /**
     * Error codes allowed through as they are; any other non-null code is reported as UNCLASSIFIED
     * and null as NONE.
     */
    private static final Set<String> ERROR_CODES = Set.of("DATA_SOURCE_DATABASE_NOT_FOUND",
            "DATA_SOURCE_ACCOUNT_REJECTED", "DATA_SOURCE_SELECT_PERMISSION_DENIED",
            "DATA_SOURCE_UNREACHABLE", "DATA_SOURCE_SECURITY_NEGOTIATION_FAILED",
            "DATA_SOURCE_INCOMPATIBLE", "DATA_SOURCE_URL_INVALID", "DATA_SOURCE_TEST_UNKNOWN",
            "DATA_SOURCE_CONNECTION_TEST_FAILED", "DATA_SOURCE_CONNECTOR_UNSUPPORTED",
            "DATA_SOURCE_CREDENTIAL_UNAVAILABLE", "SEATUNNEL_ADAPTER_DISABLED",
            "SEATUNNEL_AUTH_REJECTED", "SEATUNNEL_REQUEST_REJECTED", "SEATUNNEL_UNAVAILABLE",
            "SEATUNNEL_CREDENTIAL_UNAVAILABLE", "SEATUNNEL_POLL_TIMEOUT", "ADAPTER_EXCEPTION");

    @Override
    public String pageId() {
        return "P01";
    }

    @Override
    public PageAssistContextDirectory.Snapshot read(PageAssistContextDirectory.Request r) {
        PageAssistContextReader.qualifiers(r);
        long id = PageAssistContextReader.numeric(r);
        var before = service.find(id);
        // Health is read once and reused for both projections; only the source view is read again.
        var health = service.health(id);
        var value = project(r, before, health);
        // the source is read twice; a change in between denies the snapshot
        if (!value.equals(project(r, service.find(id), health))) throw PageAssistContextReader.denied();
        return value;
    }

    static PageAssistContextDirectory.Snapshot project(PageAssistContextDirectory.Request r,
            DataSourcePublicView source, DataSourceHealthView health) {
        if (source == null || health == null || !Objects.equals(source.id(), PageAssistContextReader.numeric(r))
                || health.dataSourceId() != PageAssistContextReader.numeric(r)
                || !Objects.equals(source.lastTestId(), health.lastTestId())
                || source.status() != health.status()
                || !Objects.equals(source.lastTestedAt(), health.lastTestedAt())
                || !Objects.equals(source.lastErrorCode(), health.errorCode())
                || !Objects.equals(source.lastSourceStatus(), health.sourceStatus())) throw PageAssistContextReader.denied();
        // Keeps recent tests whose id equals the source's lastTestId, skipping null entries; two
        // or more matches deny.
        var matches = health.recentTests() == null ? List.<DataSourceConnectionTestView>of()
                : health.recentTests().stream().filter(v -> v != null
                && Objects.equals(source.lastTestId(), v.testId())).toList();
        if (matches.size() > 1) throw PageAssistContextReader.denied();
        var test = matches.isEmpty() ? null : matches.getFirst();
        // CONFIG_CHANGED takes precedence: a source with that status and a matching test still
        // gets state CONFIG_CHANGED, and the test is dropped below. Without it, a null lastTestId
        // gives NO_TEST and a missing match gives TEST_NOT_AVAILABLE.
        String state = "CONFIG_CHANGED".equals(source.lastSourceStatus()) ? "CONFIG_CHANGED"
                : source.lastTestId() == null ? "NO_TEST"
                        : test == null ? "TEST_NOT_AVAILABLE" : "RECORDED_TEST";
        // A matched test must agree with the source on id, completion time, status, error code and
        // source status, with a positive id and a non-negative retry count. This is checked even
        // when the test is about to be dropped.
        if (test != null && (test.testId() <= 0 || test.dataSourceId() != source.id()
                || test.completedAt() == null || !Objects.equals(test.completedAt(), source.lastTestedAt())
                || test.status() != source.status()
                || !Objects.equals(test.errorCode(), source.lastErrorCode())
                || !Objects.equals(test.sourceStatus(), source.lastSourceStatus())
                || test.retryCount() < 0)) throw PageAssistContextReader.denied();
        if (!"RECORDED_TEST".equals(state)) test = null;
        // The version key is the source version plus the test id, for example "7:42", or "7:NONE"
        // when no test evidence is kept.
        return PageAssistContextReader.snapshot(r, source.version() + ":" + (test == null ? "NONE" : test.testId()),
                new Object[]{
                "type", source.type(), "status", source.status(), "version", source.version(),
                "lastTestedAt", source.lastTestedAt(), "credentialConfigured",
                source.credentialConfigured(), "testEvidence", state,
                "testId", test == null ? null : Long.toString(test.testId()),
                "testStartedAt", test == null ? null : test.startedAt(),
                "testCompletedAt", test == null ? null : test.completedAt(),
                "retryCount", test == null ? null : test.retryCount(),
                "connectivity", test == null ? null : dimension(test.connectivityStatus()),
                "accountPermission", test == null ? null : dimension(test.accountPermissionStatus()),
                "versionCheck", test == null ? null : dimension(test.versionStatus()),
                "compatibility", test == null ? null : dimension(test.compatibilityStatus()),
                "testErrorCode", test == null ? null : errorCode(test.errorCode())});
    }

    private static String dimension(String value) {
        // Any value outside the four listed states, including null, is reported as UNKNOWN.
        return value == null || !Set.of("VERIFIED", "FAILED", "UNKNOWN", "UNSUPPORTED").contains(value)
                ? "UNKNOWN" : value;
    }

    private static String errorCode(String value) {
        return value == null ? "NONE" : ERROR_CODES.contains(value) ? value : "UNCLASSIFIED";
    }
}
