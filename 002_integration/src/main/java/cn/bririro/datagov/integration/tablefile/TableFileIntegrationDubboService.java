/*
 * Exposes table-file operations as a remote service that turns commands into JDBC work against
 * Doris or Hive: DDL execution, directory browsing, structure snapshots, previews, compiled
 * analytics queries and Doris index policies. Every engine call goes through withConnection, which
 * resolves the profile's secret, opens a connection (Hive through the shared runtime, others
 * through DriverManager) and hands it to a callback. The read paths browse, structure, preview and
 * analytics first take a permit from the preview guard and hold it until the call returns. Public
 * methods catch runtime and SQL failures and map them to results that carry a State, an uppercase
 * code and a fixed summary, built by rejected, unknown, sqlFailure and secretFailure.
 */
package cn.bririro.datagov.integration.tablefile;

import cn.bririro.common.satoken.utils.LoginHelper;
import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService;
import cn.bririro.datagov.integration.m2.HiveJdbcRuntime;
import cn.bririro.datagov.integration.secret.SecretMaterial;
import cn.bririro.datagov.integration.secret.SecretResolutionException;
import cn.dev33.satoken.SaManager;
import cn.dev33.satoken.stp.StpUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.dubbo.config.annotation.DubboService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remote calls time out after 7000 ms and are not retried, so one request runs its statements at
 * most once per call; the per-statement 5 second timeouts below fit inside that window.
 */
@DubboService(timeout = 7000, retries = 0)
public class TableFileIntegrationDubboService implements TableFileIntegrationService
{
    private static final Logger LOG = LoggerFactory.getLogger(TableFileIntegrationDubboService.class);

    private final HiveJdbcRuntime hiveJdbcRuntime;

    private final TableFileSqlPolicy sqlPolicy;

    /**
     * Resolves a secret reference into password material for one actor; used only by
     * withConnection.
     */
    private final TableFileSecretResolver secrets;

    /**
     * Limits concurrent read work; its permits are closed by try-with-resources so they are
     * released on every exit path.
     */
    private final TableFilePreviewGuard previewGuard;

    public TableFileIntegrationDubboService(
            HiveJdbcRuntime hiveJdbcRuntime,
            TableFileSqlPolicy sqlPolicy,
            TableFileSecretResolver secrets,
            TableFilePreviewGuard previewGuard
    ) {
        this.hiveJdbcRuntime = hiveJdbcRuntime;
        this.sqlPolicy = sqlPolicy;
        this.secrets = secrets;
        this.previewGuard = previewGuard;
    }

    /**
     * Runs the policy-built create statements with the command's request id and returns the
     * policy's external object id on success. IllegalArgumentException is caught before
     * RuntimeException so validation messages become REJECTED codes rather than the generic
     * unknown code.
     */
    @Override
    public MutationResult create(CreateCommand command) {
        try {
            return execute(
                    command.actorId(),
                    command.connection(),
                    sqlPolicy.create(command),
                    command.requestId(),
                    sqlPolicy.externalObjectId(command)
            );
        } catch (IllegalArgumentException exception) {
            // The message becomes the code only if safeCode accepts it; otherwise the generic
            // rejection code is used.
            return rejected(exception.getMessage());
        } catch (SecretResolutionException exception) {
            return secretFailure(exception);
        } catch (SQLException exception) {
            return sqlFailure(exception);
        } catch (RuntimeException exception) {
            return unknown("TABLE_FILE_CREATE_UNKNOWN");
        }
    }

    /**
     * Lists tables of one namespace, or confirms one named table with its columns, and returns a
     * paged DirectoryResult.
     */
    @Override
    public DirectoryResult browse(DirectoryCommand command) {
        // Every field is null-guarded so a null command can still be logged before it fails below.
        LOG.info(
                "Table-file directory browse received; provider=Integration, actorId={}, engine={}, "
                        + "namespace={}, object={}, page={}, size={}",
                command == null ? null : command.actorId(),
                command == null || command.connection() == null ? null : command.connection().engineType(),
                command == null ? null : command.namespaceName(),
                command == null ? null : command.objectName(),
                command == null ? null : command.pageNum(),
                command == null ? null : command.pageSize()
        );
        // The permit is taken before validation, so invalid requests also count against the guard;
        // a null command throws here and is caught by the RuntimeException branch, yielding the
        // generic unavailable result.
        try (TableFilePreviewGuard.Permit ignored = previewGuard.acquireDirectory(command.actorId())) {
            // Accepts only Doris or Hive, an identifier-shaped namespace of 1 to 128 characters,
            // page number and size in 1..100, a keyword of at most 64 characters and, when given,
            // an identifier-shaped object name that may also contain $.
            if (command.actorId() <= 0 || command.connection() == null
                    || !Set.of(EngineType.DORIS, EngineType.HIVE).contains(command.connection().engineType())
                    || command.namespaceName() == null
                    || !command.namespaceName().matches("[A-Za-z_][A-Za-z0-9_]{0,127}")
                    || command.pageNum() < 1
                    || command.pageNum() > 100 || command.pageSize() < 1 || command.pageSize() > 100
                    || (command.keyword() != null && command.keyword().length() > 64)
                    || (command.objectName() != null
                    && !command.objectName().matches("[A-Za-z_][A-Za-z0-9_$]{0,127}"))) {
                // This message is not DIRECTORY_LIMIT, so invalid input returns the generic "table
                // not readable" result rather than a distinct rejection.
                throw new IllegalArgumentException("DIRECTORY_INVALID");
            }
            DirectoryResult result = withConnection(
                    command.actorId(),
                    command.connection(),
                    connection -> readDirectory(connection, command)
            );
            // tableReferenceMatched is true only when a named lookup returned exactly that one
            // table, which lets logs confirm an object lookup without listing table names.
            LOG.info(
                    "Table-file directory browse returned; provider=Integration, actorId={}, "
                            + "status={}, total={}, tableReferenceMatched={}",
                    command.actorId(),
                    result == null ? null : result.state(),
                    result == null ? null : result.total(),
                    result != null
                            && command.objectName() != null && result.tables() != null
                            && result.tables().size() == 1
                            && command.objectName().equals(result.tables().getFirst())
            );
            return result;
        } catch (TableFilePreviewGuard.PreviewRejected exception) {
            // A busy guard yields UNKNOWN with an empty listing and a retry-later message.
            return new DirectoryResult(State.UNKNOWN, List.of(), List.of(), 0, "目标目录访问繁忙，请稍后重试");
        } catch (RuntimeException | SQLException exception) {
            logDirectoryFailure(command, exception);
            // DIRECTORY_LIMIT is thrown by readDirectory when a listing passes 2000 rows; it gets
            // its own message asking for a narrower search.
            if ("DIRECTORY_LIMIT".equals(exception.getMessage())) {
                return new DirectoryResult(State.UNKNOWN, List.of(), List.of(), 0, "目标目录结果过多，请输入更具体的表名搜索");
            }
            return new DirectoryResult(State.UNKNOWN, List.of(), List.of(), 0, "目标表暂不可读取，请检查连接、权限或缩小范围");
        }
    }

    /**
     * Returns a confirmed column and index snapshot of one Doris table, or StructureResult.unknown
     * for any invalid input or failure.
     */
    @Override
    public StructureResult structure(DirectoryCommand command, String expectedSha256) {
        // Structure reads share the general preview permit, not the directory permit used by
        // browse.
        try (TableFilePreviewGuard.Permit ignored = previewGuard.acquire(command.actorId())) {
            // Stricter than browse: Doris only, object name required, no keyword, page 1 only, and
            // an expected hash, when present, must be 64 lowercase hex characters.
            if (command.actorId() <= 0 || command.connection() == null
                    || command.connection().engineType() != EngineType.DORIS
                    || command.namespaceName() == null
                    || !command.namespaceName().matches("[A-Za-z_][A-Za-z0-9_]{0,127}")
                    || command.objectName() == null || !command.objectName()
                    .matches("[A-Za-z_][A-Za-z0-9_$]{0,127}") || command.keyword() != null || command.pageNum() != 1
                    || command.pageSize() < 1 || command.pageSize() > 100
                    || (expectedSha256 != null && !expectedSha256.matches("[0-9a-f]{64}"))) {
                return StructureResult.unknown();
            }
            return withConnection(
                    command.actorId(), command.connection(),
                    connection -> readStructure(connection, command, expectedSha256)
            );
        } catch (RuntimeException | SQLException exception) {
            logDirectoryFailure(command, exception);
            return StructureResult.unknown();
        }
    }

    /**
     * Called inside withConnection; reuses readDirectory so the table must pass the same existence
     * check as a browse by object name.
     */
    StructureResult readStructure(
            Connection connection, DirectoryCommand command, String expectedSha256) throws SQLException
    {
        // Confirm the table exists, then read its structure twice and accept it only when both reads agree.
        DirectoryResult existing = readDirectory(connection, command);
        // Exactly one listed table equal to the requested name is required; a REJECTED or UNKNOWN
        // directory result also ends here.
        if (existing.state() != State.CONFIRMED || existing.tables().size() != 1
                || !command.objectName().equals(existing.tables().getFirst())) {
            return StructureResult.unknown();
        }
        DorisColumnMetadataReader.Snapshot before = DorisColumnMetadataReader.structure(
                connection, command.namespaceName(), command.objectName());
        DorisColumnMetadataReader.Snapshot after = DorisColumnMetadataReader.structure(
                connection, command.namespaceName(), command.objectName());
        // Differing hashes mean the table changed between the two reads; a caller-supplied hash
        // lets the caller insist on the exact structure it saw before.
        if (!before.sha256().equals(after.sha256())
                || expectedSha256 != null && !expectedSha256.equals(after.sha256())) {
            return StructureResult.unknown();
        }
        // Columns and indexes come from the second snapshot, the one whose hash was checked
        // against the expected value.
        return new StructureResult(
                State.CONFIRMED, after.sha256(), after.columns(), after.indexes(),
                EvidenceState.CONFIRMED, EvidenceState.UNKNOWN, EvidenceState.UNKNOWN,
                EvidenceState.UNKNOWN, EvidenceState.UNKNOWN, EvidenceState.UNKNOWN, null
        );
    }

    /**
     * Logs only engine type, exception class and SQL state and error code, never the command's
     * names or the exception message.
     */
    private static void logDirectoryFailure(DirectoryCommand command, Exception exception) {
        SQLException sql = exception instanceof SQLException value ? value : null;
        LOG.warn(
                "Table-file directory read failed: engine={}, exceptionClass={}, sqlState={}, "
                        + "errorCode={}",
                command == null || command.connection() == null ? null : command.connection().engineType(),
                exception.getClass().getName(),
                sql == null ? null : sql.getSQLState(),
                sql == null ? null : sql.getErrorCode()
        );
    }

    /**
     * For Doris, an object name switches to exact lookup plus column metadata; otherwise the
     * namespace is listed, filtered by keyword and paged.
     */
    DirectoryResult readDirectory(
            Connection connection, DirectoryCommand command
    ) throws SQLException {
        // Hive listing is done entirely by HiveDirectoryReader through JDBC metadata, with none of
        // the limits below.
        if (command.connection() != null && command.connection().engineType() == EngineType.HIVE) {
            return readHiveDirectory(connection, command);
        }
        // Read-only mode and a 5000 ms network timeout apply to the whole connection, so later
        // metadata reads on it share them; Runnable::run runs the driver's abort work on the
        // calling thread.
        connection.setReadOnly(true);
        connection.setNetworkTimeout(Runnable::run, 5_000);
        List<String> tables = new ArrayList<>();
        // True when an object name is set or a non-empty keyword is set; an empty keyword falls
        // back to the unfiltered listing.
        boolean filteredQuery = command.objectName() != null || command.keyword() != null && !command.keyword().isEmpty();
        // With an object name the query matches the name exactly; with a keyword it matches a
        // lowercased substring. LIMIT 2001 fetches one row past the 2000 cap so an oversized
        // result can be detected.
        final String directorySql = "SELECT table_name, table_type, table_schema FROM information_schema.tables "
                + "WHERE table_schema=? AND table_type='BASE TABLE' AND "
                + (command.objectName() != null
                ? "table_name=?" : "LOCATE(?, LOWER(table_name))>0")
                + " ORDER BY table_name LIMIT 2001";
        // The unfiltered path uses a plain Statement because it issues SHOW FULL TABLES with the
        // namespace inlined; the namespace has already passed the identifier pattern in browse and
        // structure.
        try (Statement statement =
                filteredQuery
                        ? connection.prepareStatement(directorySql) : connection.createStatement()) {
            statement.setQueryTimeout(5);
            // Caps fetched rows at the same 2001 as the SQL limit, which also bounds the SHOW FULL
            // TABLES path that has no LIMIT.
            statement.setMaxRows(2001);
            if (filteredQuery) {
                ((PreparedStatement) statement).setString(1, command.namespaceName());
                ((PreparedStatement) statement).setString(
                        2, command.objectName() != null
                        ? command.objectName() : command.keyword().toLowerCase(Locale.ROOT)
                );
            }
            // Both queries put the table name in column 1 and the table type in column 2; only the
            // information_schema query has a schema in column 3.
            try (ResultSet rows =
                    filteredQuery ? ((PreparedStatement) statement).executeQuery()
                            : statement.executeQuery(
                                    "SHOW FULL TABLES FROM `" + command.namespaceName() + "`"
                            )) {
                int count = 0;
                while (rows.next()) {
                    // The 2001st row pushes count to 2001 and aborts the whole read; an
                    // interrupted thread aborts the same way.
                    if (++count > 2000 || Thread.currentThread().isInterrupted())
                        throw new IllegalArgumentException("DIRECTORY_LIMIT");
                    // Rechecks the schema column because only the filtered query returns it; the
                    // SHOW path is already scoped to the namespace.
                    if (filteredQuery && !command.namespaceName().equals(rows.getString(3))) continue;
                    // Views and other table types are dropped on both paths, matching the SQL
                    // filter on the filtered path.
                    if (!"BASE TABLE".equalsIgnoreCase(rows.getString(2))) continue;
                    tables.add(rows.getString(1));
                }
            }
        }
        // Sorting makes paging stable between calls.
        tables = tables.stream().distinct().sorted().toList();
        if (command.objectName() != null) {
            // Anything other than exactly one match, for example an absent table, is REJECTED with
            // a "reselect the table" message.
            if (tables.stream().filter(command.objectName()::equals).count() != 1) {
                return new DirectoryResult(State.REJECTED, List.of(), List.of(), 0, "目标表不存在或不可访问，请重新选择");
            }
            // Column metadata failures are logged by exception class only and returned as UNKNOWN
            // rather than propagated.
            try {
                List<DirectoryColumn> columns = DorisColumnMetadataReader.read(
                        connection,
                        command.namespaceName(),
                        command.objectName()
                );
                return new DirectoryResult(
                        State.CONFIRMED, List.of(command.objectName()), columns, 1, null
                );
            } catch (RuntimeException exception) {
                LOG.warn(
                        "Table-file column metadata rejected: reasonClass={}, tableNameSha256={}",
                        exception.getClass().getSimpleName(),
                        Integer.toHexString(command.objectName().hashCode())
                );
                return new DirectoryResult(State.UNKNOWN, List.of(), List.of(), 0, "列元数据暂不可用，请重新选择对象");
            }
        }
        // Repeats the keyword filter in Java; on the unfiltered path the keyword is null or empty
        // and contains("") keeps every table.
        String keyword = command.keyword() == null ? "" : command.keyword().toLowerCase(Locale.ROOT);
        List<String> filtered = tables.stream()
                .filter(t -> t.toLowerCase(Locale.ROOT).contains(keyword))
                .toList();
        // Pages are 1-based and clamped: with 45 tables and size 20, page 3 gives from=40 and
        // returns 5 tables, while page 4 gives from=45 and returns none. total is the full
        // filtered count, not the page size.
        int from = Math.min(filtered.size(), (command.pageNum() - 1) * command.pageSize());
        return new DirectoryResult(
                State.CONFIRMED,
                filtered.subList(from, Math.min(filtered.size(), from + command.pageSize())),
                List.of(),
                filtered.size(),
                null
        );
    }

    private DirectoryResult readHiveDirectory(
            Connection connection, DirectoryCommand command
    ) throws SQLException {
        return HiveDirectoryReader.read(connection.getMetaData(), command);
    }

    /**
     * Applies only Doris index changes online; every other policy part is recorded as
     * registered-only without touching the engine.
     */
    @Override
    public MutationResult updatePolicy(PolicyCommand command) {
        try {
            // A missing command or partition spec is rejected before any field is read; a null
            // connection later surfaces as the generic policy-unknown code.
            if (command == null || command.partitionSpec() == null) return rejected("POLICY_INVALID");
            // Any partition column, cluster column or bucket count counts as a partition or
            // cluster change.
            boolean hasPartitionOrCluster = !command.partitionSpec().partitionColumns().isEmpty()
                    || !command.partitionSpec().clusterColumns().isEmpty() || command.partitionSpec().bucketCount()
                    != null;
            boolean hasSmallFile = command.partitionSpec().targetFileBytes() != null
                    || command.partitionSpec().maximumFiles() != null || command.partitionSpec().smallFileExecutionRequested();
            // Such changes, or any Hive target, return UNKNOWN with POLICY_REGISTERED_ONLY and no
            // retry.
            if (hasPartitionOrCluster || hasSmallFile
                    || command.connection().engineType() == EngineType.HIVE) {
                return new MutationResult(
                        State.UNKNOWN,
                        false,
                        null,
                        "POLICY_REGISTERED_ONLY",
                        "策略已登记，当前引擎不具备可靠的在线变更能力",
                        LocalDateTime.now()
                );
            }
            // executeDorisPolicy pairs these statements with the spec's indexes by position, so
            // the list must follow the same order as partitionSpec().indexes().
            List<String> statements = sqlPolicy.dorisIndexes(
                    command.catalogName(),
                    command.namespaceName(),
                    command.objectName(),
                    command.partitionSpec().indexes()
            );
            // No indexes means nothing to execute, so this also returns registered-only, before
            // the request id is checked.
            if (statements.isEmpty()) return new MutationResult(
                    State.UNKNOWN,
                    false,
                    null,
                    "POLICY_REGISTERED_ONLY",
                    "策略已登记，无可执行的在线变更",
                    LocalDateTime.now()
            );
            // The request id must be 32 lowercase hex characters, the same rule as execute.
            if (command.requestId() == null || !command.requestId().matches("[0-9a-f]{32}")) return rejected("REQUEST_ID_INVALID");
            return withConnection(
                    command.actorId(),
                    command.connection(),
                    connection -> executeDorisPolicy(connection, command, statements)
            );
        } catch (IllegalArgumentException exception) {
            return rejected(exception.getMessage());
        } catch (SecretResolutionException exception) {
            return secretFailure(exception);
        } catch (SQLException exception) {
            return sqlFailure(exception);
        } catch (RuntimeException exception) {
            return unknown("TABLE_FILE_POLICY_UNKNOWN");
        }
    }

    /**
     * Doris CHAR or VARCHAR widening runs through DorisCharacterWidening on an open connection;
     * every other change runs the policy's schema statements through execute.
     */
    @Override
    public MutationResult evolveSchema(SchemaCommand command) {
        try {
            if (command.connection().engineType() == EngineType.DORIS
                    && command.changeType() == SchemaChangeType.WIDEN_TYPE
                    && (command.targetType() == ColumnType.CHAR || command.targetType() == ColumnType.VARCHAR)) {
                return withConnection(
                        command.actorId(),
                        command.connection(),
                        connection -> DorisCharacterWidening.execute(connection, command, sqlPolicy)
                );
            }
            // Schema changes report no external object id on success.
            return execute(
                    command.actorId(), command.connection(), sqlPolicy.schema(command), command.requestId(), null
            );
        } catch (IllegalArgumentException exception) {
            return rejected(exception.getMessage());
        } catch (SecretResolutionException exception) {
            return secretFailure(exception);
        } catch (SQLException exception) {
            return sqlFailure(exception);
        } catch (RuntimeException exception) {
            return unknown("TABLE_FILE_SCHEMA_UNKNOWN");
        }
    }

    /**
     * Builds the preview SQL from the policy and runs it within the command's row, byte and time
     * limits.
     */
    @Override
    public PreviewResult preview(PreviewCommand command) {
        try (TableFilePreviewGuard.Permit ignored = previewGuard.acquire(command.actorId())) {
            // The SQL is built while the permit is held; an IllegalArgumentException from the
            // policy becomes a REJECTED preview.
            String sql = sqlPolicy.preview(command);
            return withConnection(command.actorId(), command.connection(), connection -> query(connection, sql, command));
        } catch (TableFilePreviewGuard.PreviewRejected exception) {
            // Guard rejections and policy rejections both go through previewRejected, so their
            // messages pass the safeCode filter.
            return previewRejected(exception.getMessage());
        } catch (IllegalArgumentException exception) {
            return previewRejected(exception.getMessage());
        } catch (SecretResolutionException exception) {
            return new PreviewResult(
                    secretState(exception),
                    List.of(),
                    List.of(),
                    0,
                    false,
                    exception.code(),
                    "凭据引用不可用",
                    LocalDateTime.now()
            );
        } catch (SQLTimeoutException exception) {
            // A query timeout maps to RETRYABLE with PREVIEW_TIMEOUT; this clause sits before the
            // SQLException clause so timeouts are not classified by SQL state.
            return new PreviewResult(
                    State.RETRYABLE,
                    List.of(),
                    List.of(),
                    0,
                    false,
                    "PREVIEW_TIMEOUT",
                    "预览超过5秒并已取消",
                    LocalDateTime.now()
            );
        } catch (SQLException exception) {
            // Other SQL errors reuse the mutation mapping so preview and DDL share state and code
            // rules.
            MutationResult failed = sqlFailure(exception);
            return new PreviewResult(
                    failed.state(),
                    List.of(),
                    List.of(),
                    0,
                    false,
                    failed.errorCode(),
                    failed.errorSummary(),
                    failed.observedAt()
            );
        } catch (RuntimeException exception) {
            return new PreviewResult(
                    State.UNKNOWN,
                    List.of(),
                    List.of(),
                    0,
                    false,
                    "PREVIEW_UNKNOWN",
                    "预览结果未知",
                    LocalDateTime.now()
            );
        }
    }

    /**
     * Runs each statement in list order on one connection after checking the request id, and
     * confirms only after all of them completed.
     */
    private MutationResult execute(
            long actorId,
            ConnectionProfile profile,
            List<String> statements,
            String requestId,
            String externalObjectId
    ) throws SQLException {
        // An invalid id is rejected before any secret is resolved or connection opened.
        if (requestId == null || !requestId.matches("[0-9a-f]{32}")) return rejected("REQUEST_ID_INVALID");
        return withConnection(actorId, profile, connection -> {
            // With auto-commit on, each statement commits alone, so when a later statement fails
            // the earlier ones stay applied and the SQLException reaches the caller's sqlFailure
            // mapping.
            connection.setAutoCommit(true);
            for (String sql : statements) {
                try (Statement statement = connection.createStatement()) {
                    statement.setQueryTimeout(5);
                    statement.execute(sql);
                }
            }
            return new MutationResult(State.CONFIRMED, false, externalObjectId, null, null, LocalDateTime.now());
        });
    }

    /**
     * Checks the caller, compiles the query, runs it under a preview permit, then checks the
     * caller again before returning rows.
     */
    @Override
    public AnalyticsQuery.Result analytics(AnalyticsQuery.Command command) {
        try {
            // Runs before compiling so a caller failing login or permission checks never reaches
            // the engine; the IllegalStateException it throws ends as ANALYTICS_QUERY_UNAVAILABLE.
            requireAnalyticsActor(command.actorId());
            // Compiling happens outside the permit; an IllegalArgumentException from it, or from
            // any later step, is reported as ANALYTICS_PLAN_INVALID.
            AnalyticsSqlCompiler.Compiled compiled = AnalyticsSqlCompiler.compile(command);
            try (TableFilePreviewGuard.Permit ignored = previewGuard.acquire(command.actorId())) {
                AnalyticsQuery.Result result = withConnection(
                        command.actorId(), command.connection(),
                        connection -> analyticsRows(connection, compiled));
                // A second check discards results if the session stopped matching the actor or
                // lost a permission while the query ran.
                requireAnalyticsActor(command.actorId());
                return result;
            }
        } catch (IllegalArgumentException exception) {
            // FAILED codes describe the request or its execution time; UNAVAILABLE codes describe
            // the connection or setup.
            return analyticsFailure("FAILED", "ANALYTICS_PLAN_INVALID");
        } catch (SqlExecutionTimeoutException exception) {
            return analyticsFailure("FAILED", "QUERY_EXECUTION_TIMEOUT");
        } catch (java.sql.SQLTimeoutException exception) {
            return analyticsFailure("UNAVAILABLE", "ANALYTICS_CONNECTION_OR_SETUP_TIMEOUT");
        } catch (SQLException | RuntimeException exception) {
            return analyticsFailure("UNAVAILABLE", "ANALYTICS_QUERY_UNAVAILABLE");
        }
    }

    /**
     * Requires Sa-Token's same-token check to be enabled, a logged-in session whose user id equals
     * actorId, and both the BI query and the table-file preview permissions.
     */
    private static void requireAnalyticsActor(long actorId) {
        // Without same-token checking enabled every analytics call is refused.
        if (!Boolean.TRUE.equals(SaManager.getConfig().getCheckSameToken())) {
            throw new IllegalStateException();
        }
        StpUtil.checkLogin();
        // Long.valueOf compared with equals, so a null user id never matches.
        if (!Long.valueOf(actorId).equals(LoginHelper.getUserId())) throw new IllegalStateException();
        StpUtil.checkPermissionAnd("aixun:dataproduct:bi:query", "aixun:dataops:table-file:preview");
    }

    /**
     * Production entry point; uses System::nanoTime as the deadline clock.
     */
    static AnalyticsQuery.Result analyticsRows(
            Connection connection, AnalyticsSqlCompiler.Compiled compiled
    ) throws SQLException {
        return analyticsRows(connection, compiled, System::nanoTime);
    }

    /**
     * The clock parameter lets the deadline be driven by a supplied time source.
     */
    static AnalyticsQuery.Result analyticsRows(
            Connection connection,
            AnalyticsSqlCompiler.Compiled compiled,
            LongSupplier nanoClock
    ) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(compiled.sql())) {
            // The query timeout and the deadline watcher both use the budget computed from the
            // compiled maximum.
            int seconds = SqlExecutionBudget.seconds(compiled.maxExecutionSeconds());
            statement.setQueryTimeout(seconds);
            // Fetches one row beyond the limit to detect truncation: with limit 50 up to 51 rows
            // are fetched, fetch size min(51, 100) = 51, and a 51st row sets truncated.
            statement.setMaxRows(compiled.limit() + 1);
            statement.setFetchSize(Math.min(compiled.limit() + 1, 100));
            for (int i = 0; i < compiled.parameters().size(); i++) {
                statement.setString(i + 1, compiled.parameters().get(i));
            }
            List<Map<String, String>> rows = new ArrayList<>();
            long bytes = 0;
            boolean truncated = false;
            long elapsed;
            try (SqlExecutionDeadline deadline = SqlExecutionDeadline.watch(
                    statement, seconds, nanoClock)) {
                // The deadline is started just before execution and checked after execution, per
                // row and per column value.
                deadline.start();
                try (ResultSet result = statement.executeQuery()) {
                    deadline.check();
                    // A column count that differs from the compiled column list fails the query
                    // instead of mislabelling values.
                    if (result.getMetaData().getColumnCount() != compiled.columns().size())
                        throw new SQLException();
                    while (result.next()) {
                        deadline.check();
                        // An interrupt cancels the running statement before failing, so the engine
                        // stops work too.
                        if (Thread.currentThread().isInterrupted()) {
                            statement.cancel();
                            throw new SQLException("QUERY_INTERRUPTED");
                        }
                        // Reaching the limit with another row available marks truncation and stops
                        // reading.
                        if (rows.size() >= compiled.limit()) {
                            truncated = true;
                            break;
                        }
                        Map<String, String> row = new LinkedHashMap<>();
                        for (int i = 0; i < compiled.columns().size(); i++) {
                            deadline.check();
                            String value = result.getString(i + 1);
                            if (value != null)
                                bytes += value.getBytes(StandardCharsets.UTF_8).length;
                            // Total UTF-8 size of all values is capped at 2,000,000 bytes; going
                            // over cancels the statement and fails the whole query, not only the
                            // current row.
                            if (bytes > 2_000_000) {
                                statement.cancel();
                                throw new SQLException();
                            }
                            row.put(compiled.columns().get(i), value);
                        }
                        rows.add(Collections.unmodifiableMap(row));
                    }
                    // Elapsed time is taken only after all rows were read successfully.
                    elapsed = deadline.successfulMillis();
                } catch (SQLException error) {
                    // The deadline turns the SQL error into its own failure, which is how
                    // execution timeouts reach the SqlExecutionTimeoutException clause in
                    // analytics.
                    throw deadline.failure(error);
                }
            }
            return new AnalyticsQuery.Result(
                    "SUCCEEDED", compiled.columns(), List.copyOf(rows), truncated,
                    LocalDateTime.now(), null,
                    elapsed, compiled.timeBucket(), null, compiled.comparison(), compiled.relativeWindow(),
                    seconds
            );
        }
    }

    /**
     * Failure results carry no columns or rows and are never marked truncated.
     */
    private static AnalyticsQuery.Result analyticsFailure(String state, String code) {
        return new AnalyticsQuery.Result(
                state, List.of(), List.of(), false, LocalDateTime.now(), code
        );
    }

    /**
     * Processes indexes in order; for each it reads back, creates when absent, reads back again
     * and, for INVERTED indexes, builds and waits. The first problem returns immediately, leaving
     * earlier indexes applied.
     */
    MutationResult executeDorisPolicy(
            Connection connection,
            PolicyCommand command,
            List<String> createStatements
    ) throws SQLException {
        connection.setAutoCommit(true);
        // Selects the namespace on the connection before the index statements run.
        connection.setCatalog(command.namespaceName());
        List<Index> indexes = command.partitionSpec().indexes();
        for (int index = 0; index < indexes.size(); index++) {
            Index expected = indexes.get(index);
            IndexReadback before = readIndex(connection, command, expected);
            // A same-named index with a different type or columns is never altered or replaced;
            // the policy is rejected.
            if (before.present() && !before.exact()) {
                return new MutationResult(
                        State.REJECTED,
                        false,
                        null,
                        "DORIS_INDEX_IDENTITY_CONFLICT",
                        "同名Doris索引的类型或字段与平台策略不一致",
                        LocalDateTime.now()
                );
            }
            // An exact existing index skips creation, so repeating the same policy does not create
            // it twice.
            if (!before.present()) executeStatement(connection, createStatements.get(index));
            IndexReadback after = readIndex(connection, command, expected);
            // Missing readback after creation is UNKNOWN and retryable, because the create may
            // still take effect.
            if (!after.exact()) return new MutationResult(
                    State.UNKNOWN,
                    true,
                    null,
                    "DORIS_INDEX_READBACK_MISSING",
                    "Doris未回读到与平台策略一致的索引",
                    LocalDateTime.now()
            );
            // Only inverted indexes get an explicit build statement and a wait for its job state.
            if ("INVERTED".equalsIgnoreCase(expected.type())) {
                executeStatement(
                        connection,
                        sqlPolicy.dorisBuildIndex(
                                command.catalogName(),
                                command.namespaceName(),
                                command.objectName(),
                                expected.name()
                        )
                );
                // A FAILED build is a rejection; RUNNING or UNKNOWN after polling is UNKNOWN and
                // retryable.
                BuildState state = awaitBuild(connection, command, expected);
                if (state == BuildState.FAILED) return new MutationResult(
                        State.REJECTED,
                        false,
                        null,
                        "DORIS_INDEX_BUILD_FAILED",
                        "Doris倒排索引构建失败",
                        LocalDateTime.now()
                );
                if (state != BuildState.SUCCEEDED) return new MutationResult(
                        State.UNKNOWN,
                        true,
                        null,
                        "DORIS_INDEX_BUILD_UNKNOWN",
                        "Doris倒排索引尚未取得可靠构建终态",
                        LocalDateTime.now()
                );
            }
        }
        // The confirmed id joins catalog, namespace and object with dots, for example c.db.orders.
        String externalObjectId = command.catalogName()
                + "." + command.namespaceName()
                + "." + command.objectName();
        return new MutationResult(
                State.CONFIRMED,
                false,
                externalObjectId,
                null,
                null,
                LocalDateTime.now()
        );
    }

    /**
     * Index listings can return one row per indexed column, so rows with the matching name are
     * merged into one type and one column set.
     */
    private IndexReadback readIndex(
            Connection connection, PolicyCommand command, Index expected
    ) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(5);
            try (ResultSet result = statement.executeQuery(sqlPolicy.dorisShowIndexes(
                    command.catalogName(), command.namespaceName(), command.objectName()
            ))) {
                ResultColumns columns = ResultColumns.from(result.getMetaData());
                Set<String> observedColumns = new HashSet<>();
                String observedType = null;
                boolean present = false;
                while (result.next()) {
                    // Column labels are normalized by ResultColumns, so Key_name, KeyName and key
                    // name all match keyname.
                    String name = columns.value(result, "keyname", "indexname", "name");
                    if (name != null && name.equalsIgnoreCase(expected.name())) {
                        present = true;
                        String type = columns.value(result, "indextype", "type");
                        if (type != null) observedType = type.toUpperCase(Locale.ROOT);
                        String column = columns.value(result, "columnname", "columns", "column");
                        if (column != null) {
                            // A comma list such as "`a`, b" yields a and b after trimming,
                            // removing backticks and lowercasing.
                            for (String item : column.split(",")) {
                                if (!item.isBlank()) {
                                    observedColumns.add(
                                            item.trim().replace("`", "").toLowerCase(Locale.ROOT)
                                    );
                                }
                            }
                        }
                    }
                }
                // Both sides are lowercased sets, so column order and duplicates do not affect
                // exactness.
                Set<String> expectedColumns = expected.columns().stream()
                        .map(value -> value.toLowerCase(Locale.ROOT))
                        .collect(Collectors.toSet());
                // exact is true only when present, the last seen type equals the expected type
                // ignoring case, and the column sets are equal.
                return new IndexReadback(present,
                        present && expected.type().equalsIgnoreCase(observedType)
                                && observedColumns.equals(expectedColumns));
            }
        }
    }

    /**
     * Polls the build job up to 15 times with 200 ms sleeps between attempts, about 2.8 seconds of
     * sleeping plus query time, and returns UNKNOWN if no terminal state appears.
     */
    private BuildState awaitBuild(
            Connection connection, PolicyCommand command, Index expected
    ) throws SQLException {
        // An interrupted sleep restores the interrupt flag and reports UNKNOWN instead of waiting
        // further.
        for (int attempt = 0; attempt < 15; attempt++) {
            BuildState state = readBuildState(connection, command, expected);
            if (state == BuildState.SUCCEEDED || state == BuildState.FAILED) return state;
            if (attempt < 14) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return BuildState.UNKNOWN;
                }
            }
        }
        return BuildState.UNKNOWN;
    }

    /**
     * Returns the state of the build job with the highest numeric id that refers to the expected
     * index, or UNKNOWN when none matches.
     */
    private BuildState readBuildState(
            Connection connection, PolicyCommand command, Index expected
    ) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(5);
            try (ResultSet result = statement.executeQuery(
                    sqlPolicy.dorisShowBuildIndex(command.namespaceName(), command.objectName())
            )) {
                ResultColumns columns = ResultColumns.from(result.getMetaData());
                BigInteger latestJobId = null;
                BuildState latestState = BuildState.UNKNOWN;
                while (result.next()) {
                    String indexName = columns.value(result, "indexname", "keyname", "name");
                    String alterIndexes = columns.value(result, "alterinvertedindexes");
                    String jobId = columns.value(result, "jobid", "id");
                    // Rows whose name and alter text do not refer to the expected index are
                    // skipped.
                    if (!matchesBuildIndex(indexName, alterIndexes, expected.name())) continue;
                    // Ids that are not all digits are skipped so BigInteger parsing cannot fail;
                    // BigInteger also handles ids larger than a long.
                    if (jobId == null || !jobId.matches("[0-9]+")) continue;
                    String value = columns.value(result, "state", "status", "jobstate");
                    BigInteger candidateJobId = new BigInteger(jobId);
                    // Only a strictly larger id replaces the current job: with jobs 7 RUNNING and
                    // 12 FINISHED, in any row order, the result is SUCCEEDED.
                    if (latestJobId != null && candidateJobId.compareTo(latestJobId) <= 0) continue;
                    latestJobId = candidateJobId;
                    String normalized = value == null ? "" : value.toUpperCase(Locale.ROOT);
                    // Finished or success words map to SUCCEEDED, failed or cancelled words to
                    // FAILED, a blank state to UNKNOWN and any other text to RUNNING.
                    latestState = Set.of("FINISHED", "SUCCESS", "SUCCEEDED").contains(normalized)
                            ? BuildState.SUCCEEDED
                            : Set.of("FAILED", "CANCELLED", "CANCELED").contains(normalized)
                                    ? BuildState.FAILED
                                    : normalized.isBlank() ? BuildState.UNKNOWN : BuildState.RUNNING;
                }
                return latestState;
            }
        }
    }

    /**
     * A direct index-name column, when present, decides alone; otherwise the alter text must
     * contain INDEX, the quoted name with optional backticks and an opening parenthesis.
     */
    private static boolean matchesBuildIndex(
            String directName, String alterIndexes, String expectedName
    ) {
        if (directName != null) return directName.equalsIgnoreCase(expectedName);
        if (alterIndexes == null) return false;
        // Pattern.quote makes the name literal, so "INDEX `idx_title` (title)" matches idx_title,
        // while idx_title2 does not match idx_title because the parenthesis must follow the name.
        Pattern marker = Pattern.compile(
                "(?i)\\bINDEX\\s+`?" + Pattern.quote(expectedName) + "`?\\s*\\(");
        return marker.matcher(alterIndexes).find();
    }

    /**
     * Runs one statement with a 5 second query timeout and closes it afterwards.
     */
    private static void executeStatement(
            Connection connection, String sql
    ) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(5);
            statement.execute(sql);
        }
    }

    /**
     * Build polling outcome; RUNNING is never returned by awaitBuild, which turns it into UNKNOWN
     * after the last attempt.
     */
    private enum BuildState { RUNNING, SUCCEEDED, FAILED, UNKNOWN }

    /**
     * present means a same-named index exists; exact additionally requires matching type and
     * columns.
     */
    private record IndexReadback(boolean present, boolean exact) {
    }

    /**
     * Looks up result columns by normalized label so differently spelled engine outputs can be
     * read through candidate names.
     */
    private static final class ResultColumns {
        private final Map<String, Integer> indexes;

        private ResultColumns(Map<String, Integer> indexes) {
            this.indexes = indexes;
        }

        /**
         * Keys are normalized labels mapped to 1-based JDBC positions; when two labels normalize
         * alike the later position wins.
         */
        static ResultColumns from(java.sql.ResultSetMetaData metadata) throws SQLException {
            Map<String, Integer> values = new LinkedHashMap<>();
            for (int index = 1; index <= metadata.getColumnCount(); index++) {
                String label = metadata.getColumnLabel(index);
                if (label != null) values.put(normalize(label), index);
            }
            return new ResultColumns(Map.copyOf(values));
        }

        /**
         * Returns the value of the first candidate label present in the result, or null when none
         * is present, so callers list the preferred name first.
         */
        String value(
                ResultSet result, String... candidates
        ) throws SQLException {
            for (String candidate : candidates) {
                Integer index = indexes.get(candidate);
                if (index != null) return result.getString(index);
            }
            return null;
        }

        /**
         * Lowercases and strips every non-alphanumeric character, for example Column_Name becomes
         * columnname.
         */
        private static String normalize(String value) {
            return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        }
    }

    /**
     * Reads at most limit rows and stops before a row that would push the cumulative byte count
     * over maximumBytes.
     */
    PreviewResult query(Connection connection, String sql, PreviewCommand command) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // The timeout comes from the command, unlike the fixed 5 seconds used for DDL.
            statement.setQueryTimeout(command.timeoutSeconds());
            // The driver returns at most limit rows, so the row check in the loop and this cap
            // agree.
            statement.setMaxRows(command.limit());
            statement.setFetchSize(Math.min(command.limit(), 100));
            try (ResultSet resultSet = statement.executeQuery(sql)) {
                ResultSetMetaData metadata = resultSet.getMetaData();
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= metadata.getColumnCount(); i++) columns.add(metadata.getColumnLabel(i));
                List<Map<String, String>> rows = new ArrayList<>();
                long bytes = 0;
                boolean truncated = false;
                // next() is called before the size check, so a row is fetched even when the limit
                // has been reached.
                while (resultSet.next() && rows.size() < command.limit()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    long rowBytes = 0;
                    for (int i = 1; i <= columns.size(); i++) {
                        String value = resultSet.getString(i);
                        row.put(columns.get(i - 1), value);
                        // Each row's byte count includes every column label as well as non-null
                        // values: for columns id and name, a row 7, "Ann" counts 2+1+4+3 = 10
                        // bytes.
                        rowBytes += columns.get(i - 1).getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
                        if (value != null) rowBytes += value.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
                    }
                    // A row that would exceed the byte budget is not added; the statement is
                    // cancelled and the result is marked truncated.
                    if (bytes + rowBytes > command.maximumBytes()) {
                        truncated = true;
                        statement.cancel();
                        break;
                    }
                    rows.add(Collections.unmodifiableMap(new LinkedHashMap<>(row)));
                    bytes += rowBytes;
                }
                // Reaching exactly limit rows marks the result truncated even when no further row
                // existed.
                if (rows.size() == command.limit()) truncated = true;
                return new PreviewResult(
                        State.CONFIRMED,
                        List.copyOf(columns),
                        List.copyOf(rows),
                        bytes,
                        truncated,
                        null,
                        null,
                        LocalDateTime.now()
                );
            }
        }
    }

    /**
     * Resolves the secret, opens a connection for the profile's engine, runs the work and closes
     * both; results and SQLExceptions from the work pass through unchanged.
     */
    private <T> T withConnection(
            long actorId, ConnectionProfile profile, SqlWork<T> work
    ) throws SQLException {
        // A missing profile or secret reference fails before any secret lookup.
        if (profile == null || profile.secretRef() == null)
            throw new IllegalArgumentException("CONNECTION_PROFILE_INVALID");
        try (SecretMaterial material = secrets.resolve(actorId, profile.secretRef())) {
            // The copied characters are wiped in the finally block whether the work succeeds or
            // throws.
            char[] passwordChars = material.copy();
            try {
                String password = new String(passwordChars);
                String jdbcUrl = sqlPolicy.jdbcUrl(
                        profile.engineType(), profile.endpointHost(),
                        profile.endpointPort(), profile.tlsEnabled()
                );
                // Hive connections are opened and closed by the shared Hive runtime, which
                // receives the work as its callback.
                if (profile.engineType() == EngineType.HIVE) {
                    return hiveJdbcRuntime.withConnection(
                            jdbcUrl, profile.serviceAccount(), password, work::apply);
                }
                // Other engines get a fresh DriverManager connection per call, closed when the
                // work returns.
                try (Connection connection =
                        DriverManager.getConnection(
                                jdbcUrl, profile.serviceAccount(), password
                        )) {
                    return work.apply(connection);
                }
            } finally {
                Arrays.fill(passwordChars, '\0');
            }
        }
    }

    /**
     * Callback that may throw SQLException, which java.util.function types cannot declare.
     */
    @FunctionalInterface
    private interface SqlWork<T> {
        T apply(Connection connection) throws SQLException;
    }

    /**
     * Maps SQL errors by SQL state class: timeouts and class 08 connection exceptions are
     * RETRYABLE, class 42 syntax or access errors are REJECTED, anything else is UNKNOWN.
     */
    private static MutationResult sqlFailure(SQLException exception) {
        String state = exception.getSQLState();
        // The timeout check comes first, so a timeout is retryable whatever its SQL state.
        if (exception instanceof SQLTimeoutException) return new MutationResult(
                State.RETRYABLE,
                true,
                null,
                "EXTERNAL_TIMEOUT",
                "外部控制面执行超时",
                LocalDateTime.now()
        );
        // For example state 42000 becomes EXTERNAL_DDL_REJECTED and is not retryable.
        if (state != null && state.startsWith("42")) return new MutationResult(
                State.REJECTED,
                false,
                null,
                "EXTERNAL_DDL_REJECTED",
                "外部引擎拒绝结构化操作",
                LocalDateTime.now()
        );
        // For example state 08S01 becomes EXTERNAL_CONNECTION_FAILED with retryable set.
        if (state != null && state.startsWith("08")) return new MutationResult(
                State.RETRYABLE,
                true,
                null,
                "EXTERNAL_CONNECTION_FAILED",
                "外部控制面连接失败",
                LocalDateTime.now()
        );
        return unknown("EXTERNAL_RESULT_UNKNOWN");
    }

    /**
     * The retryable flag is true only when secretState reports RETRYABLE.
     */
    private static MutationResult secretFailure(SecretResolutionException exception) {
        State state = secretState(exception);
        return new MutationResult(
                state,
                state == State.RETRYABLE,
                null,
                exception.code(),
                "凭据引用不可用",
                LocalDateTime.now()
        );
    }

    /**
     * Only SECRET_REF_MISSING is treated as retryable; every other secret code is a rejection.
     */
    private static State secretState(SecretResolutionException exception) {
        return "SECRET_REF_MISSING".equals(exception.code()) ? State.RETRYABLE : State.REJECTED;
    }

    /**
     * Rejections are never retryable and carry the given code when safeCode accepts it.
     */
    private static MutationResult rejected(String code) {
        return new MutationResult(
                State.REJECTED,
                false,
                null,
                safeCode(code, "TABLE_FILE_REQUEST_REJECTED"),
                "结构化操作不受支持或参数无效",
                LocalDateTime.now()
        );
    }

    /**
     * The code is used as given, without the safeCode filter, and retryable is false.
     */
    private static MutationResult unknown(String code) {
        return new MutationResult(
                State.UNKNOWN, false, null, code, "外部执行结果未知", LocalDateTime.now()
        );
    }

    /**
     * Same filtering as rejected, with PREVIEW_REJECTED as fallback.
     */
    private static PreviewResult previewRejected(String code) {
        return new PreviewResult(
                State.REJECTED,
                List.of(),
                List.of(),
                0,
                false,
                safeCode(code, "PREVIEW_REJECTED"),
                "预览请求不满足安全限制",
                LocalDateTime.now()
        );
    }

    /**
     * Accepts 3 to 64 characters of uppercase letters, digits and underscores: DIRECTORY_INVALID
     * passes, while null, lowercase text or a message with spaces gives the fallback.
     */
    private static String safeCode(String value, String fallback) {
        return value != null && value.matches("[A-Z0-9_]{3,64}") ? value : fallback;
    }
}
