/*
 * Answers multi-table semantic queries as a Dubbo service. It validates and authorizes the
 * request, then resolves each table through the BI directory. Every table must land on the same
 * data source view, and each table gets a policy decision. The JDBC read runs on a small worker
 * pool with a 12-second wait. After the read, authorization, directory targets and source
 * credentials are checked again before each policy decision is completed with the row count and
 * output columns. A successful result carries a proof hashed from the aliases and fingerprints,
 * and caught failures become UNAVAILABLE results with a code.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.datagov.governance.api.nativemetadata.NativeMetadataBiDirectory;
import cn.bririro.datagov.governance.api.nativemetadata.NativeQueryPolicyApi;
import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.datasource.DataSourceSemanticQueryApi;
import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery;
import cn.bririro.datagov.integration.m2.DataSourceRegistry;
import cn.bririro.datagov.integration.tablefile.SqlExecutionTimeoutException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.config.annotation.DubboService;

import tools.jackson.databind.json.JsonMapper;

/**
 * With retries set to 0, the Dubbo consumer does not re-send a query to this provider after a
 * timeout or error.
 */
@DubboService(version = "1.0.0", group = "aixun-datagov-native-semantic-query",
    timeout = 40000, retries = 0)
public class DataSourceSemanticQueryService implements DataSourceSemanticQueryApi {

    private final DataSourceRegistry registry;
    private final DataSourceObjectConnection credentials;
    private final DataSourceBiQueryConnection connections;
    private final DataSourceBiQueryAccess access;

    @DubboReference(version = "1.0.0",
        group = "aixun-datagov-native-bi-directory", check = false, timeout = 8000, retries = 0)
    private NativeMetadataBiDirectory directory;

    @DubboReference(version = "1.0.0",
        group = "aixun-datagov-native-query-policy", check = false, timeout = 10000, retries = 0)
    private NativeQueryPolicyApi policies;

    /**
     * Has no core threads and a SynchronousQueue, so at most four reads run at once and nothing
     * waits in line. A fifth concurrent submit is refused by AbortPolicy with
     * RejectedExecutionException, which query maps to QUERY_BUSY. Idle threads end after 30
     * seconds.
     */
    private final ExecutorService workers = new java.util.concurrent.ThreadPoolExecutor(
        0, 4, 30, TimeUnit.SECONDS, new java.util.concurrent.SynchronousQueue<>(),
        Thread.ofPlatform().daemon().name("semantic-query-", 0).factory(),
        new java.util.concurrent.ThreadPoolExecutor.AbortPolicy());

    public DataSourceSemanticQueryService(DataSourceRegistry registry,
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
        Future<AnalyticsQuery.Result> work = null;
        try {
            // Validation, then authorization, then the cancellation check all run before any
            // directory or policy call is made.
            DataSourceSemanticPlan.validate(query);
            authorize(query);
            NativeQueryCancellation.requireRunning(query.execution(), query.actorId(),
                query.departmentId());
            DataSourceAccessScope reader =
                new DataSourceAccessScope(query.actorId(), query.departmentId());
            java.util.ArrayList<DataSourceSemanticPlan.Scope> scopes = new java.util.ArrayList<>();
            // Holds the first table's source. Every later table must match its id, version,
            // database and secretRef, so that one connection can serve the whole query.
            DataSourceView before = null;
            // Computed once and sent to every prepare and complete call, so each decision and its
            // completion refer to the same query text.
            String hash = queryHash(query);
            for (Table table : query.tables()) {
                NativeMetadataBiDirectory.Target target = directory.resolve(
                    new NativeMetadataBiDirectory.Query(
                        query.actorId(), query.departmentId(), table.tableId()));
                // The directory must return the very table that was asked for. A null result or a
                // different tableId counts as an invalid plan.
                if (target == null || !table.tableId().equals(target.tableId())) {
                    throw DataSourceSemanticPlan.invalid();
                }
                DataSourceView source = source(reader, target);
                if (before == null) {
                    before = source;
                } else if (!Objects.equals(before.id(), source.id())
                    || before.version() != source.version()
                    || !Objects.equals(before.databaseName(), source.databaseName())
                    || !Objects.equals(before.secretRef(), source.secretRef())) {
                    return failure("SEMANTIC_CROSS_SOURCE_DENIED");
                }
                NativeQueryPolicyApi.Decision decision = policies.prepare(
                    new NativeQueryPolicyApi.Request(query.actorId(), query.departmentId(),
                        table.tableId(), target.sourceVersion(), target.revision(), source.type(),
                        query.action(), table.allowedColumns(), hash));
                // The fingerprint must be exactly 64 lowercase hex characters, the form of a
                // SHA-256 hex digest.
                if (decision == null || decision.queryId() == null || decision.fingerprint() == null
                    || !decision.fingerprint().matches("[0-9a-f]{64}")) {
                    throw DataSourceSemanticPlan.invalid();
                }
                scopes.add(new DataSourceSemanticPlan.Scope(table, target, decision));
            }
            // If tables is empty, before stays null and this throws. The catch turns that into
            // SEMANTIC_QUERY_NOT_AUTHORIZED_OR_UNAVAILABLE.
            DataSourceView selected = Objects.requireNonNull(before);
            // The worker thread gets an immutable copy of the scopes rather than the list this
            // method keeps using.
            List<DataSourceSemanticPlan.Scope> frozen = List.copyOf(scopes);
            work = workers.submit(() -> connections.read(selected, reader,
                connection -> DataSourceSemanticQueryJdbc.read(connection, selected, query, frozen)));
            // Waits at most 12 seconds. A TimeoutException becomes QUERY_TIMEOUT, and the finally
            // block cancels the still-running read.
            AnalyticsQuery.Result result = work.get(12, TimeUnit.SECONDS);
            // Rights, targets and credentials are checked again after the read, because they may
            // have changed while it ran.
            authorize(query);
            for (DataSourceSemanticPlan.Scope scope : scopes) {
                NativeMetadataBiDirectory.Target fresh = directory.resolve(
                    new NativeMetadataBiDirectory.Query(
                        query.actorId(), query.departmentId(), scope.table().tableId()));
                // The whole target resolved before the read must equal the fresh one. Any change
                // in revision or source version ends with SOURCE_CHANGED.
                if (!scope.target().equals(fresh)) {
                    return failure("SOURCE_CHANGED");
                }
                DataSourceView after = source(reader, fresh);
                // A changed secret reference or a new connection test since the read also counts
                // as a changed source.
                if (!Objects.equals(selected.secretRef(), after.secretRef())
                    || !Objects.equals(selected.lastTestId(), after.lastTestId())) {
                    return failure("SOURCE_CHANGED");
                }
            }
            // A result that is not SUCCEEDED is returned as it is, and no policy decision gets
            // completed.
            if (result == null || !"SUCCEEDED".equals(result.state())) {
                return result == null ? failure("SEMANTIC_QUERY_UNAVAILABLE") : result;
            }
            // Each table's completion reports the same total row count but only its own output
            // columns. The first rejected receipt stops the loop.
            for (DataSourceSemanticPlan.Scope scope : scopes) {
                List<String> output = outputFields(query, scope.table().alias());
                NativeQueryPolicyApi.Decision decision = scope.policy();
                NativeQueryPolicyApi.Receipt receipt = policies.complete(
                    new NativeQueryPolicyApi.Completion(query.actorId(), query.departmentId(),
                        decision.queryId(), decision.fingerprint(), hash, result.rows().size(),
                        output, result.observedAt()));
                if (receipt == null || !receipt.accepted()) {
                    return failure("POLICY_CHANGED_OR_REVOKED");
                }
            }
            authorize(query);
            NativeQueryCancellation.requireRunning(query.execution(), query.actorId(),
                query.departmentId());
            // The proof hashes a JSON array of [alias, fingerprint] pairs in table order, for
            // example [["t1","ab…"],["t2","cd…"]].
            return DataSourceQueryProof.attach(result, hash(JsonMapper
                .builder()
                .build()
                .writeValueAsString(scopes.stream().map(
                    scope -> List.of(scope.table().alias(), scope.policy().fingerprint()))
                    .toList())));
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return failure("QUERY_INTERRUPTED");
        } catch (java.util.concurrent.TimeoutException exception) {
            return failure("QUERY_TIMEOUT");
        } catch (java.util.concurrent.RejectedExecutionException exception) {
            return failure("QUERY_BUSY");
        } catch (RuntimeException | java.util.concurrent.ExecutionException
            | LinkageError exception) {
            // Failures inside the worker arrive wrapped in ExecutionException, so the cause is
            // unwrapped before it is classified.
            Throwable cause = exception instanceof java.util.concurrent.ExecutionException
                ? exception.getCause() : exception;
            if (cause instanceof SqlExecutionTimeoutException) {
                return failure("QUERY_EXECUTION_TIMEOUT");
            }
            if (cause instanceof SQLException
                && "QUERY_EXECUTION_WATCH_BUSY".equals(cause.getMessage())) {
                return failure("QUERY_BUSY");
            }
            // Only IllegalArgumentException messages from this allow-list reach the caller. For
            // example, an unsupported engine type passes through as SEMANTIC_ENGINE_UNSUPPORTED,
            // while any other message gets the generic code. Objects.toString avoids
            // Set.of().contains(null), which throws.
            String code = cause instanceof IllegalArgumentException ? cause.getMessage() : null;
            return failure(Set.of(
                    "SEMANTIC_ENGINE_UNSUPPORTED", "SEMANTIC_UNIQUE_KEY_UNCONFIRMED",
                    "SEMANTIC_JOIN_KEY_TYPE_UNSUPPORTED", "PROTECTED_JOIN_KEY_DENIED",
                    "PROTECTED_FIELD_ANALYSIS_DENIED")
                .contains(Objects.toString(code, "")) ? code
                : "SEMANTIC_QUERY_NOT_AUTHORIZED_OR_UNAVAILABLE");
        } finally {
            // An unfinished read (after a timeout or an early exception) is cancelled with
            // interruption so it does not hold a worker.
            if (work != null && !work.isDone()) {
                work.cancel(true);
            }
        }
    }

    /**
     * With no measures, the plan's columns are the outputs; otherwise the outputs are the
     * dimensions plus each measure's field. For example, with dimension "region", a measure on
     * "amount" and fields t1.region→REGION and t2.amount→AMT, alias t1 yields [REGION]. Duplicate
     * columns appear once.
     */
    static List<String> outputFields(Query query, String alias) {
        Set<String> outputs = new HashSet<>(query.plan().measures().isEmpty()
            ? query.plan().columns() : query.plan().dimensions());
        query.plan().measures().forEach(m -> outputs.add(m.field()));
        return query.fields().stream()
            .filter(f -> f.tableAlias().equals(alias) && outputs.contains(f.name()))
            .map(Field::column).distinct().toList();
    }

    /**
     * Every query needs base access, and an EXPORT action also needs export rights.
     */
    private void authorize(Query query) {
        access.require(query.actorId(), query.departmentId());
        if ("EXPORT".equals(query.action())) {
            access.requireExport(query.actorId(), query.departmentId());
        }
    }

    private DataSourceView source(DataSourceAccessScope reader,
                                  NativeMetadataBiDirectory.Target target) {
        // The registry's view must match the target's id, version and database exactly, and belong
        // to the reader's org scope. Otherwise access is forbidden.
        DataSourceView source = registry.find(reader, target.sourceId());
        if (source == null || source.id().longValue() != target.sourceId()
            || source.orgScopeId() != reader.orgScopeId()
            || source.version() != target.sourceVersion()
            || !Objects.equals(source.databaseName(), target.database())) {
            throw DataSourceOperationException.forbidden();
        }
        // Only MYSQL and MARIADB are served. The message is on the allow-list in query, so it
        // reaches the caller.
        if (!Set.of("MYSQL", "MARIADB").contains(source.type())) {
            throw new IllegalArgumentException("SEMANTIC_ENGINE_UNSUPPORTED");
        }
        // The readiness check depends on the engine: MariaDB is checked against the target's
        // source version, MySQL through the object service.
        if ("MARIADB".equals(source.type())) {
            DataSourceProfileBrowsePolicy.ready(source, target.sourceVersion());
        } else {
            DataSourceObjectService.requireReady(source);
        }
        credentials.requireActive(source);
        return source;
    }

    /**
     * Returns a 64-character lowercase hex SHA-256 digest of the UTF-8 bytes.
     */
    private static String hash(String input) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(input.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Rebuilds the query from actor, department, tables, joins, fields, plan and action only, so
     * the hash is taken from those values alone.
     */
    static String queryHash(Query query) {
        return hash(JsonMapper
            .builder()
            .build()
            .writeValueAsString(new Query(query.actorId(), query.departmentId(),
                query.tables(), query.joins(), query.fields(), query.plan(), query.action())));
    }

    /**
     * Failures never carry rows or columns. The code in the last argument is the only signal the
     * caller gets.
     */
    private static AnalyticsQuery.Result failure(String code) {
        return new AnalyticsQuery.Result("UNAVAILABLE", List.of(), List.of(), false,
            java.time.LocalDateTime.now(), code);
    }

    /**
     * shutdownNow interrupts reads that are still running when the bean is destroyed.
     */
    @jakarta.annotation.PreDestroy
    public void close() {
        workers.shutdownNow();
    }
}
