/*
 * Runs an analytics query plan against a registered data source on a small worker pool, with
 * authorization and policy checks before and after the read. `query` validates the input and
 * authorizes the actor. It then resolves the table through the remote directory, snapshots the
 * source view, and asks the policy service to prepare a decision keyed on a SHA-256 hash of the
 * JSON plan. The JDBC read runs on a worker thread with a 10-second wait. Afterwards it repeats
 * authorization, compares source and directory state with the snapshot, checks the returned
 * columns against the plan, records completion with the policy service and attaches the
 * fingerprint. Failures are returned as UNAVAILABLE results carrying a code rather than thrown.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.datagov.governance.api.nativemetadata.NativeMetadataBiDirectory;
import cn.bririro.datagov.governance.api.nativemetadata.NativeQueryPolicyApi;
import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.datasource.DataSourceBiQueryApi;
import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery;
import cn.bririro.datagov.integration.m2.DataSourceRegistry;
import cn.bririro.datagov.integration.tablefile.SqlExecutionTimeoutException;

import jakarta.annotation.PreDestroy;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.config.annotation.DubboService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.json.JsonMapper;

/**
 * The 30-second provider timeout covers the whole call: up to two directory lookups, two policy
 * calls and the 10-second worker wait. With retries set to 0, Dubbo does not re-send a call that
 * failed.
 */
@DubboService(
        version = "1.0.0",
        group = "aixun-datagov-native-bi-query",
        timeout = 30000,
        retries = 0)
public class DataSourceBiQueryService implements DataSourceBiQueryApi {

    private static final Logger LOG =
            LoggerFactory.getLogger(DataSourceBiQueryService.class);

    private final DataSourceRegistry registry;
    private final DataSourceObjectConnection credentials;
    private final DataSourceBiQueryConnection connections;
    private final DataSourceBiQueryAccess access;

    /**
     * check = false lets this bean start without a live directory provider; a call made while it
     * is missing fails at use and ends in the RuntimeException branch.
     */
    @DubboReference(
            version = "1.0.0",
            group = "aixun-datagov-native-bi-directory",
            check = false,
            timeout = 8000,
            retries = 0)
    private NativeMetadataBiDirectory directory;

    @DubboReference(
            version = "1.0.0",
            group = "aixun-datagov-native-query-policy",
            check = false,
            timeout = 10000,
            retries = 0)
    private NativeQueryPolicyApi policies;

    /**
     * The pool has zero core threads and at most 4, and idle threads exit after 30 seconds. The
     * SynchronousQueue holds no backlog, so a fifth concurrent read is rejected by AbortPolicy and
     * reported as QUERY_BUSY. Threads are daemons named native-bi-query-0, native-bi-query-1 and
     * so on.
     */
    private final ExecutorService workers =
            new ThreadPoolExecutor(0, 4, 30, TimeUnit.SECONDS,
                    new SynchronousQueue<>(),
                    Thread.ofPlatform().daemon().name("native-bi-query-", 0).factory(),
                    new ThreadPoolExecutor.AbortPolicy());

    public DataSourceBiQueryService(
            DataSourceRegistry registry,
            DataSourceObjectConnection credentials,
            DataSourceBiQueryConnection connections,
            DataSourceBiQueryAccess access) {
        this.registry = registry;
        this.credentials = credentials;
        this.connections = connections;
        this.access = access;
    }

    @Override
    public AnalyticsQuery.Result query(Query query) {
        // Declared outside the try so the finally block can cancel a read that is still running
        // after a timeout or any other early exit.
        Future<AnalyticsQuery.Result> work = null;
        try {
            // tableId must be a lowercase hyphenated UUID, action one of the four listed values,
            // and plan non-null. Any miss throws IllegalArgumentException, which becomes
            // QUERY_NOT_AUTHORIZED_OR_UNAVAILABLE.
            if (query == null || query.tableId() == null
                    || !query.tableId().matches(
                            "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}")
                    || query.action() == null
                    || !Set.of("SELECT", "EXPORT", "API_QUERY", "API_DEBUG")
                            .contains(query.action())
                    || query.plan() == null) {
                throw new IllegalArgumentException();
            }
            // API_QUERY and API_DEBUG keep their action as the purpose, while SELECT and EXPORT
            // both become BI_QUERY. That choice decides which access check authorize runs.
            String purpose = query.action().startsWith("API_")
                    ? query.action() : "BI_QUERY";
            authorize(query, purpose);
            if ("EXPORT".equals(query.action())) {
                // EXPORT needs an export permission on top of the BI access already checked.
                access.requireExport(query.actorId(), query.departmentId());
            }
            // Checked here before any remote lookup, and again just before the result is returned.
            NativeQueryCancellation.requireRunning(query.execution(),
                    query.actorId(), query.departmentId());
            NativeMetadataBiDirectory.Query reference =
                    new NativeMetadataBiDirectory.Query(query.actorId(),
                            query.departmentId(), query.tableId(), purpose);
            NativeMetadataBiDirectory.Target target =
                    directory.resolve(reference);
            // The directory must return a target for the same table id that was requested.
            if (target == null
                    || !query.tableId().equals(target.tableId())) {
                throw new IllegalArgumentException();
            }
            DataSourceAccessScope scope = new DataSourceAccessScope(
                    query.actorId(), query.departmentId());
            // This snapshot supplies the source type for the policy request and is compared with a
            // second snapshot after the read.
            DataSourceView before = source(scope, target);
            // The plan is serialized with a default JsonMapper and hashed. The same hash is passed
            // to both prepare and complete.
            String queryHash = hash(JsonMapper.builder().build()
                    .writeValueAsString(query.plan()));
            // The policy operation is EXPORT only for EXPORT actions; SELECT, API_QUERY and
            // API_DEBUG are all sent as SELECT.
            NativeQueryPolicyApi.Decision decision = policies.prepare(
                    new NativeQueryPolicyApi.Request(query.actorId(),
                            query.departmentId(), query.tableId(),
                            target.sourceVersion(), target.revision(),
                            before.type(), "EXPORT".equals(query.action())
                                    ? "EXPORT" : "SELECT",
                            query.allowedColumns(), queryHash, purpose));
            // The fingerprint must be exactly 64 lowercase hex characters, the width of a
            // hex-encoded SHA-256 digest.
            if (decision == null || decision.queryId() == null
                    || decision.fingerprint() == null
                    || !decision.fingerprint().matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException();
            }
            // The read runs on a pool thread through connections.read, which hands a connection to
            // DataSourceBiQueryJdbc.read together with the plan, allowed columns, decision and
            // execution.
            work = workers.submit(() -> connections.read(before, scope, c ->
                    DataSourceBiQueryJdbc.read(c, before, target,
                            query.allowedColumns(), query.plan(), decision,
                            query.execution())));
            // Waits at most 10 seconds. On TimeoutException the result is QUERY_TIMEOUT and the
            // finally block cancels the read with interruption.
            AnalyticsQuery.Result result =
                    work.get(10, TimeUnit.SECONDS);
            // Access, source and directory state are checked again once the query has run.
            authorize(query, purpose);
            if ("EXPORT".equals(query.action())) {
                access.requireExport(query.actorId(), query.departmentId());
            }
            // source() throws if the version or database changed. This comparison also discards
            // the result as SOURCE_CHANGED when secretRef or lastTestId differ, or when the
            // directory now resolves a target that is not equal to the first one.
            DataSourceView after = source(scope, target);
            if (!Objects.equals(before.secretRef(), after.secretRef())
                    || !Objects.equals(before.lastTestId(), after.lastTestId())
                    || !target.equals(directory.resolve(reference))) {
                return failure("SOURCE_CHANGED");
            }
            // A null result becomes a generic failure, and a result in any state other than
            // SUCCEEDED is returned unchanged. Only succeeded reads are reported to the policy
            // service.
            if (result == null || !"SUCCEEDED".equals(result.state())) {
                return result == null
                        ? failure("QUERY_NOT_AUTHORIZED_OR_UNAVAILABLE")
                        : result;
            }
            // Completion carries the row count and the plan's source fields. outputSources throws
            // when the returned columns differ from the plan, which lands in the RuntimeException
            // branch.
            NativeQueryPolicyApi.Receipt receipt = policies.complete(
                    new NativeQueryPolicyApi.Completion(query.actorId(),
                            query.departmentId(), decision.queryId(),
                            decision.fingerprint(), queryHash,
                            result.rows().size(), outputSources(query.plan(),
                                    result.columns()), result.observedAt()));
            if (receipt == null || !receipt.accepted()) {
                return failure("POLICY_CHANGED_OR_REVOKED");
            }
            NativeQueryCancellation.requireRunning(query.execution(),
                    query.actorId(), query.departmentId());
            return DataSourceQueryProof.attach(result,
                    decision.fingerprint());
        } catch (InterruptedException exception) {
            // Restores the interrupt flag cleared by the catch so callers up the stack still see
            // it.
            Thread.currentThread().interrupt();
            return failure("QUERY_INTERRUPTED");
        } catch (TimeoutException exception) {
            return failure("QUERY_TIMEOUT");
        } catch (RejectedExecutionException exception) {
            return failure("QUERY_BUSY");
        } catch (ExecutionException exception) {
            // The worker's own exception is unwrapped for logging, and executionFailure maps it to
            // a code.
            logFailure(exception.getCause());
            return failure(executionFailure(exception));
        } catch (RuntimeException | LinkageError exception) {
            logFailure(exception);
            return failure("QUERY_NOT_AUTHORIZED_OR_UNAVAILABLE");
        } finally {
            if (work != null && !work.isDone()) {
                work.cancel(true);
            }
        }
    }

    private static void logFailure(Throwable error) {
        if (error == null) {
            return;
        }
        // Only the exception type and at most five stack frames from cn.bririro.datagov. classes
        // are logged; the message is not.
        List<String> frames = Arrays.stream(error.getStackTrace())
                .filter(frame -> frame.getClassName()
                        .startsWith("cn.bririro.datagov."))
                .limit(5)
                .map(StackTraceElement::toString)
                .toList();
        LOG.warn("Native query rejected: type={}, frames={}",
                error.getClass().getSimpleName(), frames);
    }

    /**
     * A SqlExecutionTimeoutException cause gives QUERY_EXECUTION_TIMEOUT. An SQLException whose
     * message is exactly QUERY_EXECUTION_WATCH_BUSY gives QUERY_BUSY. Any other cause, including
     * null, gives the generic code.
     */
    static String executionFailure(ExecutionException exception) {
        Throwable cause = exception.getCause();
        return cause instanceof SqlExecutionTimeoutException
                ? "QUERY_EXECUTION_TIMEOUT"
                : cause instanceof SQLException
                        && "QUERY_EXECUTION_WATCH_BUSY".equals(cause.getMessage())
                ? "QUERY_BUSY"
                : "QUERY_NOT_AUTHORIZED_OR_UNAVAILABLE";
    }

    /**
     * BI_QUERY uses the plain access check; the API purposes call requireApi with the purpose
     * name.
     */
    private void authorize(Query query, String purpose) {
        if ("BI_QUERY".equals(purpose)) {
            access.require(query.actorId(), query.departmentId());
        } else {
            access.requireApi(query.actorId(), query.departmentId(), purpose);
        }
    }

    /**
     * Builds the exact ordered column list the plan should produce and the set of source fields it
     * reads. For example, dimensions [region] with one measure of field amount and alias total
     * yields expected [region, total] and source [region, amount]. When there are no measures,
     * plain columns serve as both. The LinkedHashSet keeps first-seen order and drops repeated
     * fields.
     */
    static List<String> outputSources(AnalyticsQuery.Plan plan,
            List<String> returned) {
        List<String> expected = new ArrayList<>();
        LinkedHashSet<String> source = new LinkedHashSet<>();
        if (plan.measures() == null || plan.columns() == null
                || plan.dimensions() == null) {
            throw new IllegalArgumentException();
        }
        if (plan.measures().isEmpty()) {
            expected.addAll(plan.columns());
            source.addAll(plan.columns());
        } else {
            expected.addAll(plan.dimensions());
            source.addAll(plan.dimensions());
            for (AnalyticsQuery.Measure measure : plan.measures()) {
                expected.add(measure.alias());
                source.add(measure.field());
            }
        }
        // Each comparison output adds three alias columns to the expected list but no source
        // fields.
        if (plan.comparison() != null) {
            for (AnalyticsQuery.ComparisonOutput output
                    : plan.comparison().outputs()) {
                expected.add(output.baselineAlias());
                expected.add(output.differenceAlias());
                expected.add(output.rateAlias());
            }
        }
        // These marker columns are expected in the output when pivot totals or a category
        // remainder are requested.
        if (plan.pivotTotals()) {
            expected.add("__aixun_pivot_level");
        }
        if (plan.categoryRemainder() != null) {
            expected.add("__aixun_category_level");
        }
        // The match must be exact in order and count, so an extra, missing or reordered column
        // fails.
        if (!expected.equals(returned)) {
            throw new IllegalArgumentException("NATIVE_QUERY_OUTPUT_CHANGED");
        }
        return List.copyOf(source);
    }

    /**
     * The source is loaded within the actor's scope and must match the directory target on id, org
     * scope, version and database name, otherwise access is forbidden. MARIADB readiness is
     * checked by the profile browse policy against the target version; other types use
     * requireReady. Credentials must be active in both cases.
     */
    private DataSourceView source(DataSourceAccessScope scope,
            NativeMetadataBiDirectory.Target target) {
        DataSourceView source = registry.find(scope, target.sourceId());
        if (source == null || source.id() != target.sourceId()
                || source.orgScopeId() != scope.orgScopeId()
                || source.version() != target.sourceVersion()
                || !Objects.equals(source.databaseName(), target.database())) {
            throw DataSourceOperationException.forbidden();
        }
        if ("MARIADB".equals(source.type())) {
            DataSourceProfileBrowsePolicy.ready(source,
                    target.sourceVersion());
        } else {
            DataSourceObjectService.requireReady(source);
        }
        credentials.requireActive(source);
        return source;
    }

    /**
     * Failure results carry state UNAVAILABLE, no columns or rows, false, the current time and the
     * code.
     */
    private static AnalyticsQuery.Result failure(String code) {
        return new AnalyticsQuery.Result("UNAVAILABLE", List.of(), List.of(),
                false, LocalDateTime.now(), code);
    }

    /**
     * Returns the digest as lowercase hex. SHA-256 is required on every Java platform, so the
     * checked exception is only wrapped.
     */
    private static String hash(String input) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * shutdownNow interrupts any reads still running when the bean is destroyed.
     */
    @PreDestroy
    public void close() {
        workers.shutdownNow();
    }
}
