/*
 * Serves a Dubbo read-only API that lets the logged-in Sa-Token user list profile-eligible data
 * sources, page through a source's catalog, schema and table objects, and fetch physical field
 * listings. Each call authorizes from the session, not from caller-supplied identity, and gets its
 * scope from `context`. It then does the lookup and authorizes again, denying the call if the
 * scope has changed in the meantime. The three browse methods turn failures into result states
 * instead of throwing. Paging cursors are bound to the scope and the query through
 * `DataSourceProfileBrowsePolicy`.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.datasource.DataSourceProfileBrowseService;
import cn.bririro.datagov.integration.api.profilephysical.ProfilePhysicalDirectory;
import cn.bririro.datagov.integration.m2.DataSourceRegistry;
import cn.bririro.datagov.integration.m2.HiveJdbcRuntime;
import cn.bririro.datagov.integration.profilephysical.DorisProfilePhysicalDirectory;
import cn.bririro.datagov.integration.profilephysical.ProfilePhysicalDiagnostics;
import cn.dev33.satoken.SaManager;
import cn.dev33.satoken.stp.StpUtil;

import jakarta.annotation.PreDestroy;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.dubbo.config.annotation.DubboService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/** 接入服务暴露的授权目录只读适配器。实现始终以外部认证后的真实用户为准，不接受外部身份。 */
@DubboService(timeout = 12_000, retries = 0)
public class DataSourceProfileBrowseDubboService implements DataSourceProfileBrowseService {

    private static final Logger LOG = LoggerFactory.getLogger(DataSourceProfileBrowseDubboService.class);
    private final DataSourceAccessContext context;
    private final DataSourceRegistry registry;
    private final DataSourceObjectConnection connections;
    private final HiveJdbcRuntime hive;
    private final DataSourceProfileHiveProcess hiveProcess;
    @Autowired private DorisProfilePhysicalDirectory physicalDirectory;
    /**
     * Core size 0, max 4, with a `SynchronousQueue`, so nothing waits in a queue: a fifth
     * concurrent submit hits `AbortPolicy`'s `RejectedExecutionException`, which `objects` reports
     * as UNAVAILABLE. Idle daemon threads, named profile-browse-0, profile-browse-1 and so on,
     * exit after 30 seconds.
     */
    private final ExecutorService workers = new ThreadPoolExecutor(0, 4, 30, TimeUnit.SECONDS,
            new SynchronousQueue<>(), Thread.ofPlatform().daemon().name("profile-browse-", 0).factory(),
            new ThreadPoolExecutor.AbortPolicy());

    public DataSourceProfileBrowseDubboService(DataSourceAccessContext context, DataSourceRegistry registry,
            DataSourceObjectConnection connections, HiveJdbcRuntime hive, DataSourceProfileHiveProcess hiveProcess) {
        this.context = context;
        this.registry = registry;
        this.connections = connections;
        this.hive = hive;
        this.hiveProcess = hiveProcess;
    }

    /**
     * Denies the call unless Sa-Token's same-token check is enabled, then requires a login and all
     * three permissions. Any runtime failure, including one from `context.current()`, becomes a
     * plain forbidden, so callers cannot tell the reasons apart.
     */
    private DataSourceAccessScope authorize() {
        if (!Boolean.TRUE.equals(SaManager.getConfig().getCheckSameToken()))
            throw DataSourceOperationException.forbidden();
        try {
            StpUtil.checkLogin();
            StpUtil.checkPermissionAnd("aixun:governance:data-profile:run",
                    "aixun:integration:data-source:view", "aixun:integration:data-source:browse");
            return context.current();
        } catch (RuntimeException e) {
            throw DataSourceOperationException.forbidden();
        }
    }

    /**
     * Throws forbidden unless the session's actor and org scope both equal the given ids.
     */
    public void requireExecutionScope(long actorId, long departmentId) {
        DataSourceAccessScope scope = authorize();
        if (scope.actorId() != actorId || scope.orgScopeId() != departmentId) {
            throw DataSourceOperationException.forbidden();
        }
    }

    /**
     * A null `expectedColumns` asks for the current field listing; otherwise the directory must
     * confirm the listing against a copy of the expected columns. A null element makes
     * `List.copyOf` throw, which ends as UNKNOWN. A result that is not CONFIRMED is logged but
     * still returned.
     */
    public ProfilePhysicalDirectory.Result physicalFields(
            long sourceId, String physicalSource, long physicalSourceVersion, List<String> expectedColumns) {
        ProfilePhysicalDirectory.Result result;
        try {
            DataSourceAccessScope scope = authorize();
            result = expectedColumns == null
                    ? physicalDirectory.fields(scope.actorId(), scope.orgScopeId(), scope.orgScopeId(),
                            sourceId, physicalSource, physicalSourceVersion)
                    : physicalDirectory.requireCurrent(scope.actorId(), scope.orgScopeId(), scope.orgScopeId(),
                            sourceId, physicalSource, physicalSourceVersion, List.copyOf(expectedColumns));
            // A second authorization must yield an equal scope, so a logout or scope change during
            // the lookup discards the result.
            if (!scope.equals(authorize())) throw DataSourceOperationException.forbidden();
            if (result == null) {
                ProfilePhysicalDiagnostics.warn(LOG, "INTEGRATION_PHYSICAL_FIELDS_RESULT",
                        "NULL_RESULT", sourceId, physicalSourceVersion, physicalSource);
                return physicalError(ProfilePhysicalDirectory.State.UNKNOWN);
            }
            if (result.state() != ProfilePhysicalDirectory.State.CONFIRMED) {
                ProfilePhysicalDiagnostics.warn(LOG, "INTEGRATION_PHYSICAL_FIELDS_RESULT",
                        "DIRECTORY_RESULT_NOT_CONFIRMED", sourceId, physicalSourceVersion, physicalSource);
            }
        } catch (DataSourceOperationException e) {
            // Any `DataSourceOperationException`, whether it comes from authorization or from the
            // directory, is reported as DENIED.
            ProfilePhysicalDiagnostics.warn(LOG, "INTEGRATION_PHYSICAL_FIELDS_AUTHORIZE",
                    "AUTHORIZATION_DENIED", sourceId, physicalSourceVersion, physicalSource);
            return physicalError(ProfilePhysicalDirectory.State.DENIED);
        } catch (RuntimeException e) {
            ProfilePhysicalDiagnostics.warn(LOG, "INTEGRATION_PHYSICAL_FIELDS_PROVIDER",
                    ProfilePhysicalDiagnostics.reasonClass(e), sourceId, physicalSourceVersion, physicalSource);
            return physicalError(ProfilePhysicalDirectory.State.UNKNOWN);
        }
        return result;
    }

    /**
     * The failure result carries no fields, a zero count and a fixed unavailable code.
     */
    private static ProfilePhysicalDirectory.Result physicalError(ProfilePhysicalDirectory.State state) {
        return new ProfilePhysicalDirectory.Result(state, List.of(), 0,
                "PROFILE_SOURCE_FIELDS_UNAVAILABLE");
    }

    /**
     * Lists sources by keyset paging on id: the registry is asked for rows after the cursor's id
     * and may return one extra row, which signals a further page.
     */
    public DataSourceProfileBrowseService.SourcePage sources(DataSourceProfileBrowseService.SourceQuery q) {
        try {
            DataSourceAccessScope scope = authorize();
            if (q == null) throw DataSourceProfileBrowsePolicy.invalid();
            DataSourceProfileBrowsePolicy.size(q.pageSize());
            String keyword = DataSourceProfileBrowsePolicy.keyword(q.keyword());
            String binding = DataSourceProfileBrowsePolicy.binding(scope, "sources", keyword);
            // The cursor is resolved against a binding built from scope and keyword; a null cursor
            // starts from id 0.
            String cursor = DataSourceProfileBrowsePolicy.position(q.cursor(), binding);
            long after;
            // The position must be a non-negative decimal id, otherwise the query is INVALID.
            try { after = cursor == null ? 0 : Long.parseLong(cursor); } catch (NumberFormatException e) {
                throw DataSourceProfileBrowsePolicy.invalid();
            }
            if (after < 0) throw DataSourceProfileBrowsePolicy.invalid();
            List<DataSourceView> found = registry.profileSourcePage(scope, after, keyword, q.pageSize());
            if (!scope.equals(authorize())) throw DataSourceOperationException.forbidden();
            // Example: pageSize 20 and 21 rows found gives 20 visible rows, `more` true and a
            // cursor holding the 20th row's id. With exactly 20 rows found, `more` is false and
            // the cursor is null.
            boolean more = found.size() > q.pageSize();
            List<DataSourceView> visible = found.subList(0, Math.min(found.size(), q.pageSize()));
            List<DataSourceProfileBrowseService.Source> rows = visible.stream().map(s ->
                    new DataSourceProfileBrowseService.Source(s.id(), s.name(), s.type(),
                            s.version(), s.status() == null ? "UNKNOWN" : s.status().name())).toList();
            return new DataSourceProfileBrowseService.SourcePage(DataSourceProfileBrowseService.State.AVAILABLE, rows,
                    more ? DataSourceProfileBrowsePolicy.cursor(binding, Long.toString(visible.getLast().id())) : null,
                    more, LocalDateTime.now());
        } catch (RuntimeException e) {
            // Any failure gives an empty page whose state comes from `state(e)`.
            return new DataSourceProfileBrowseService.SourcePage(state(e), List.of(), null, false, LocalDateTime.now());
        }
    }

    public DataSourceProfileBrowseService.ObjectPage objects(DataSourceProfileBrowseService.ObjectQuery q) {
        // Declared outside the try so the finally block can cancel a read that is still running.
        Future<List<DataSourceProfileBrowseService.SourceObject>> future = null;
        try {
            DataSourceAccessScope scope = authorize();
            DataSourceProfileBrowsePolicy.validate(q);
            DataSourceView source = registry.find(scope, q.sourceId());
            // The source must be ready at the requested version and its connection active before
            // it is read.
            DataSourceProfileBrowsePolicy.ready(source, q.sourceVersion());
            connections.requireActive(source);
            String binding = DataSourceProfileBrowsePolicy.binding(scope, "objects", Long.toString(q.sourceId()),
                    Long.toString(q.sourceVersion()), q.level(), q.catalog(), q.schema(),
                    DataSourceProfileBrowsePolicy.keyword(q.keyword()));
            String cursor = DataSourceProfileBrowsePolicy.position(q.cursor(), binding);
            final List<DataSourceProfileBrowseService.SourceObject> found;
            // Hive reads run on the calling thread through `hiveProcess`, so the 10-second wait
            // below does not apply to them.
            if ("HIVE".equals(source.type())) {
                found = hiveProcess.read(source, scope, q, cursor);
            } else {
                future = workers.submit(() -> connections.profileMetadata(source, scope, hive,
                        connection -> DataSourceProfileBrowseJdbc.read(connection, source, q, cursor)));
                // Waits at most 10 seconds, under the 12-second Dubbo timeout; a timeout reports
                // UNAVAILABLE.
                found = future.get(10, TimeUnit.SECONDS);
            }
            if (!scope.equals(authorize())) throw DataSourceOperationException.forbidden();
            // The source is fetched and checked again after the read. If it differs from the copy
            // that was read, the page is dropped as CHANGED.
            DataSourceView after = registry.find(scope, q.sourceId());
            DataSourceProfileBrowsePolicy.ready(after, q.sourceVersion());
            connections.requireActive(after);
            if (!DataSourceProfileBrowsePolicy.same(source, after))
                return unavailable(q, DataSourceProfileBrowseService.State.CHANGED);
            boolean more = found.size() > q.pageSize();
            List<DataSourceProfileBrowseService.SourceObject> rows =
                    List.copyOf(found.subList(0, Math.min(found.size(), q.pageSize())));
            // The next cursor is the encoded key of the last row returned, which `PageWindow` uses
            // as its exclusive lower bound.
            return new DataSourceProfileBrowseService.ObjectPage(DataSourceProfileBrowseService.State.AVAILABLE, rows,
                    more ? DataSourceProfileBrowsePolicy.cursor(binding, DataSourceProfileBrowseJdbc.key(rows.getLast())) : null,
                    more, q.sourceId(), q.sourceVersion(), LocalDateTime.now());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that `Future.get` cleared.
            Thread.currentThread().interrupt();
            return unavailable(q, DataSourceProfileBrowseService.State.UNAVAILABLE);
        } catch (ExecutionException e) {
            // Unwraps the worker's exception so a `DataSourceOperationException` maps by its kind.
            return unavailable(q, state(e.getCause()));
        } catch (TimeoutException | RejectedExecutionException e) {
            return unavailable(q, DataSourceProfileBrowseService.State.UNAVAILABLE);
        } catch (RuntimeException e) {
            return unavailable(q, state(e));
        } finally {
            // 超时或出错时中断仍在运行的元数据读取任务。
            if (future != null && !future.isDone()) future.cancel(true);
        }
    }

    /**
     * FORBIDDEN and NOT_FOUND both become DENIED, so a missing source looks the same as one the
     * user may not see. Exceptions of any other type become UNAVAILABLE.
     */
    private static DataSourceProfileBrowseService.State state(Throwable e) {
        if (e instanceof DataSourceOperationException oe) return switch (oe.kind()) {
            case FORBIDDEN, NOT_FOUND -> DataSourceProfileBrowseService.State.DENIED;
            case CONFLICT -> DataSourceProfileBrowseService.State.CHANGED;
            case VALIDATION -> DataSourceProfileBrowseService.State.INVALID;
        };
        return DataSourceProfileBrowseService.State.UNAVAILABLE;
    }

    /**
     * `q` may be null when validation rejects a null query; the source id and version then default
     * to 0.
     */
    private static DataSourceProfileBrowseService.ObjectPage unavailable(
            DataSourceProfileBrowseService.ObjectQuery q, DataSourceProfileBrowseService.State s) {
        return new DataSourceProfileBrowseService.ObjectPage(s, List.of(), null, false,
                q == null ? 0 : q.sourceId(), q == null ? 0 : q.sourceVersion(), LocalDateTime.now());
    }

    /**
     * `shutdownNow` interrupts running reads, and `PageWindow.checkTime` notices the interrupt.
     */
    @PreDestroy public void close() { workers.shutdownNow(); }
}
