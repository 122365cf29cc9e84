/*
 * Serves table listings, column lookups and structure snapshots for an external Doris database
 * registered as a data source, by forwarding requests to a table-file directory service on a small
 * worker pool. Each public entry point validates its arguments and then goes through read. read
 * looks up the source, checks that it is ready and that its credential binding is active, and runs
 * the directory call under a six-second limit. It then re-reads the source and rejects the result
 * if the version, secret, last test, host, port or database changed meanwhile. Failures come back
 * as Result or StructureResult values carrying a state and error code, not as exceptions. The
 * worker pool is the only shared mutable state and is shut down on close.
 */
package cn.bririro.datagov.integration.profilephysical;

import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.NormalizedExternalStatus;
import cn.bririro.datagov.integration.api.profilephysical.ProfilePhysicalDirectory;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService;
import cn.bririro.datagov.integration.datasource.DataSourceAccessScope;
import cn.bririro.datagov.integration.datasource.DataSourceObjectConnection;
import cn.bririro.datagov.integration.m2.DataSourceRegistry;
import cn.bririro.datagov.integration.tablefile.TableFileIntegrationDubboService;

import jakarta.annotation.PreDestroy;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.apache.dubbo.config.annotation.DubboService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 外部Doris目录适配器：超时隔离+端点与源版本复核。 */
@DubboService(timeout = 8000, retries = 0)
public class DorisProfilePhysicalDirectory implements ProfilePhysicalDirectory {
    private static final Logger LOG = LoggerFactory.getLogger(DorisProfilePhysicalDirectory.class);
    /**
     * Letter or underscore followed by up to 127 letters, digits or underscores, so at most 128
     * characters; used for table names, column names, database names and keywords.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,127}");
    private final DataSourceRegistry registry;
    private final DataSourceObjectConnection bindings;
    private final TableFileIntegrationDubboService directory;
    /**
     * No core threads, at most four, and a SynchronousQueue with AbortPolicy, so a fifth
     * concurrent call is rejected at submit instead of queued. read catches that rejection as a
     * RuntimeException and turns it into PROFILE_DIRECTORY_UNAVAILABLE. Idle threads end after 30
     * seconds.
     */
    private final ExecutorService workers = new ThreadPoolExecutor(0, 4, 30L, TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            Thread.ofPlatform().daemon().name("profile-directory-", 0).factory(),
            new ThreadPoolExecutor.AbortPolicy());

    public DorisProfilePhysicalDirectory(DataSourceRegistry registry,
                                         DataSourceObjectConnection bindings,
                                         TableFileIntegrationDubboService directory) {
        this.registry = registry;
        this.bindings = bindings;
        this.directory = directory;
    }

    /**
     * Lists up to size tables of the source's database, optionally filtered by keyword. Page is
     * limited to 1..20 and size to 1..100. A null or blank keyword passes; any other keyword must
     * be a valid identifier of at most 64 characters.
     */
    public Result list(long actorId, long orgId, long orgScopeId, long sourceId,
                       String tableKeyword, int page, int size) {
        if (!validIdentity(actorId, orgId, orgScopeId, sourceId)
                || page < 1 || page > 20 || size < 1 || size > 100
                || tableKeyword != null && (tableKeyword.length() > 64
                || !tableKeyword.isBlank() && !validIdentifier(tableKeyword))) {
            return error(State.DENIED, "PROFILE_DIRECTORY_REQUEST_INVALID");
        }
        return read(actorId, orgId, orgScopeId, sourceId, source -> {
            TableFileIntegrationService.DirectoryResult result = directory.browse(
                    new TableFileIntegrationService.DirectoryCommand(actorId, profile(source),
                            source.databaseName(), null, tableKeyword, page, size));
            // The directory reply is trusted only when confirmed, with a total in 0..2000 and no
            // more tables than the requested page size.
            if (result == null || result.state() != TableFileIntegrationService.State.CONFIRMED
                    || result.tables() == null || result.total() < 0 || result.total() > 2000
                    || result.tables().size() > size) {
                return error(State.UNKNOWN, "PROFILE_DIRECTORY_UNAVAILABLE");
            }
            // Throwing here escapes the worker as an ExecutionException, so one malformed table
            // name makes read return PROFILE_DIRECTORY_UNAVAILABLE for the whole page.
            List<Target> targets = result.tables().stream().map(table -> {
                if (!validIdentifier(table)) {
                    throw new IllegalArgumentException("invalid table");
                }
                return target(source, table, List.of());
            }).toList();
            // Names that differ only in case, for example Orders and orders, collapse to one
            // lowercase value. The count then falls below the target count and the page is
            // reported as ambiguous.
            long distinct = result.tables().stream().map(table -> table.toLowerCase(Locale.ROOT)).distinct().count();
            if (distinct != targets.size()) {
                return error(State.UNKNOWN, "PROFILE_DIRECTORY_AMBIGUOUS");
            }
            return new Result(State.CONFIRMED, targets, result.total(), null);
        });
    }

    /**
     * Returns the columns of one qualified table with no column-usage check; usedFieldNames is
     * passed as null so exact skips the containment test.
     */
    public Result fields(long actorId, long orgId, long orgScopeId, long sourceId,
                         String qualifiedIdentifier, long expectedSourceVersion) {
        return exact(actorId, orgId, orgScopeId, sourceId, qualifiedIdentifier,
                expectedSourceVersion, null);
    }

    /**
     * Like fields, but also fails with PROFILE_COLUMNS_CHANGED unless every named column still
     * exists. The names must be 1 to 20 distinct valid identifiers. Duplicates are found by
     * comparing the set size with the list size.
     */
    public Result requireCurrent(long actorId, long orgId, long orgScopeId, long sourceId,
                                 String qualifiedIdentifier, long expectedSourceVersion,
                                 List<String> usedFieldNames) {
        if (usedFieldNames == null || usedFieldNames.isEmpty() || usedFieldNames.size() > 20
                || usedFieldNames.stream().anyMatch(field -> !validIdentifier(field))
                || new HashSet<>(usedFieldNames).size() != usedFieldNames.size()) {
            return error(State.DENIED, "PROFILE_COLUMNS_INVALID");
        }
        return exact(actorId, orgId, orgScopeId, sourceId, qualifiedIdentifier,
                expectedSourceVersion, usedFieldNames);
    }

    @Override
    public StructureResult structure(long actorId, long orgId, long orgScopeId, long sourceId,
                                     String qualifiedIdentifier, long expectedSourceVersion,
                                     String previousStructureSha256) {
        // A previous digest, when given, must be exactly 64 lowercase hex characters. This matches
        // the format mapStructure demands of the reply digest.
        if (!validIdentity(actorId, orgId, orgScopeId, sourceId) || expectedSourceVersion < 0
                || qualifiedIdentifier == null || qualifiedIdentifier.length() > 390
                || previousStructureSha256 != null && !previousStructureSha256.matches("[0-9a-f]{64}")) {
            return structureError(State.DENIED, "PROFILE_STRUCTURE_REQUEST_INVALID");
        }
        return readStructure(actorId, orgId, orgScopeId, sourceId, qualifiedIdentifier,
                expectedSourceVersion, previousStructureSha256);
    }

    /**
     * read only carries a Result, so the richer StructureResult is passed out through a
     * one-element array written by the worker. Future.get in read makes that write visible to this
     * thread once the worker finishes. The returned Result mirrors the holder's state so read's
     * own failure handling still applies.
     */
    private StructureResult readStructure(long actorId, long orgId, long orgScopeId, long sourceId,
                                          String qualifiedIdentifier, long expectedSourceVersion,
                                          String previousStructureSha256) {
        StructureResult[] holder = new StructureResult[1];
        Result guard = read(actorId, orgId, orgScopeId, sourceId, source -> {
            if (source.version() != expectedSourceVersion) {
                holder[0] = structureError(State.UNKNOWN, "PROFILE_SOURCE_CHANGED");
                return error(State.UNKNOWN, "PROFILE_SOURCE_CHANGED");
            }
            // The qualified form is internal.<database>.<table>. For database sales,
            // internal.sales.orders yields table orders, while internal.sales.a.b is refused
            // because a.b is not an identifier.
            String prefix = "internal." + source.databaseName() + ".";
            if (!qualifiedIdentifier.startsWith(prefix) || !validIdentifier(
                    qualifiedIdentifier.substring(prefix.length()))) {
                holder[0] = structureError(State.NOT_FOUND, "PROFILE_OBJECT_OUTSIDE_SOURCE");
                return error(State.NOT_FOUND, "PROFILE_OBJECT_OUTSIDE_SOURCE");
            }
            String table = qualifiedIdentifier.substring(prefix.length());
            TableFileIntegrationService.StructureResult result = directory.structure(
                    new TableFileIntegrationService.DirectoryCommand(actorId, profile(source),
                            source.databaseName(), table, null, 1, 1),
                    previousStructureSha256);
            holder[0] = mapStructure(source, qualifiedIdentifier, table, result);
            if (holder[0].state() != State.CONFIRMED) {
                return error(holder[0].state(), holder[0].errorCode());
            }
            return new Result(State.CONFIRMED, List.of(), 1, null);
        });
        // When read failed, the holder is preferred only if its state matches. Otherwise the
        // failure came from read itself, for example a lookup denial, a timeout or a changed
        // source after the call, and its code is reported.
        if (guard.state() != State.CONFIRMED) {
            return holder[0] != null && holder[0].state() == guard.state()
                    ? holder[0] : structureError(guard.state(), guard.errorCode());
        }
        return holder[0] == null
                ? StructureResult.unknown("PROFILE_STRUCTURE_UNAVAILABLE")
                : holder[0];
    }

    /**
     * Converts the directory's structure reply into a StructureResult. It requires a confirmed
     * state, a 64-character lowercase hex digest and between 1 and 128 columns. Any violation
     * yields UNKNOWN or INVALID instead of a partial target.
     */
    private static StructureResult mapStructure(DataSourceView source, String identifier, String table,
                                                TableFileIntegrationService.StructureResult result) {
        if (result == null || result.state() != TableFileIntegrationService.State.CONFIRMED
                || result.structureSha256() == null || !result.structureSha256().matches("[0-9a-f]{64}")
                || result.columns() == null || result.columns().isEmpty() || result.columns().size() > 128) {
            return StructureResult.unknown("PROFILE_STRUCTURE_UNKNOWN");
        }
        try {
            List<StructureField> fields = result.columns().stream().map(column -> new StructureField(
                    column.name(), column.nativeType(), column.precision(), column.scale(),
                    column.nullable(), evidence(column.nullableState()), column.keyMarker(),
                    evidence(column.keyMarkerState()), column.defaultSummary(),
                    evidence(column.defaultState()), column.comment(),
                    evidence(column.commentState()))).toList();
            // A nullable flag, default or description may be present only when its evidence state
            // is CONFIRMED. Column names must be valid identifiers and unique ignoring case.
            // Native types must be non-null and at most 128 characters.
            if (fields.stream().anyMatch(field -> !validIdentifier(field.name())
                    || field.nativeType() == null || field.nativeType().length() > 128
                    || field.nullableState() != EvidenceState.CONFIRMED && field.nullable() != null
                    || field.defaultState() != EvidenceState.CONFIRMED && field.defaultKind() != null
                    || field.descriptionState() != EvidenceState.CONFIRMED && field.description() != null)
                    || fields.stream().map(field -> field.name().toLowerCase(Locale.ROOT))
                    .distinct().count() != fields.size()) {
                return StructureResult.unknown("PROFILE_STRUCTURE_INVALID");
            }
            EvidenceState indexState = evidence(result.indexState());
            List<StructureIndex> indexes = result.invertedAnnIndexes() == null ? null
                    : result.invertedAnnIndexes().stream().map(index -> new StructureIndex(
                    index.name(), index.type(), index.columns())).toList();
            // Index evidence and the index list must agree: CONFIRMED needs a list, possibly
            // empty, and any other state needs null.
            if (indexState == EvidenceState.CONFIRMED && indexes == null
                    || indexState != EvidenceState.CONFIRMED && indexes != null) {
                return StructureResult.unknown("PROFILE_STRUCTURE_INVALID");
            }
            StructureTarget target = new StructureTarget(identifier, source.id(), source.version(),
                    "internal", source.databaseName(), table, LocalDateTime.now(),
                    result.structureSha256(), fields, indexes, indexState,
                    evidence(result.primaryKeyState()), evidence(result.uniqueKeyState()),
                    evidence(result.foreignKeyState()), evidence(result.relationState()),
                    evidence(result.constraintState()));
            return new StructureResult(State.CONFIRMED, target, null);
        } catch (RuntimeException ignored) {
            return StructureResult.unknown("PROFILE_STRUCTURE_INVALID");
        }
    }

    /**
     * Shared path of fields and requireCurrent. It checks the source version and that the
     * identifier lies in the source's database, then browses for exactly that table. The reply
     * must name the requested table once, with the same case, and carry 1 to 128 unique,
     * well-formed columns.
     */
    private Result exact(long actorId, long orgId, long orgScopeId, long sourceId,
                         String qualifiedIdentifier, long expectedSourceVersion,
                         List<String> usedFieldNames) {
        if (!validIdentity(actorId, orgId, orgScopeId, sourceId) || expectedSourceVersion < 0
                || qualifiedIdentifier == null || qualifiedIdentifier.length() > 390) {
            return error(State.DENIED, "PROFILE_DIRECTORY_REQUEST_INVALID");
        }
        return read(actorId, orgId, orgScopeId, sourceId, source -> {
            if (source.version() != expectedSourceVersion) {
                return error(State.UNKNOWN, "PROFILE_SOURCE_CHANGED");
            }
            String prefix = "internal." + source.databaseName() + ".";
            if (!qualifiedIdentifier.startsWith(prefix) || !validIdentifier(
                    qualifiedIdentifier.substring(prefix.length()))) {
                return error(State.NOT_FOUND, "PROFILE_OBJECT_OUTSIDE_SOURCE");
            }
            String table = qualifiedIdentifier.substring(prefix.length());
            TableFileIntegrationService.DirectoryResult result = directory.browse(
                    new TableFileIntegrationService.DirectoryCommand(actorId, profile(source),
                            source.databaseName(), table, null, 1, 1));
            // Logs the reply shape with the identifier only as a SHA-256 digest. The error summary
            // is reduced to a fixed class and never logged as text.
            LOG.warn("profile-physical exact result state={} errorClass={} tableCount={} columnCount={} sourceId={} sourceVersion={} referenceSha256={}",
                    result == null ? "NULL" : result.state(),
                    safeErrorClass(result == null ? null : result.errorSummary()),
                    result == null || result.tables() == null ? -1 : result.tables().size(),
                    result == null || result.columns() == null ? -1 : result.columns().size(),
                    source.id(), source.version(), ProfilePhysicalDiagnostics.referenceSha256(qualifiedIdentifier));
            if (result == null || result.state() != TableFileIntegrationService.State.CONFIRMED
                    || result.tables() == null || result.tables().size() != 1 || !table.equals(result.tables().getFirst())
                    || result.columns() == null || result.columns().isEmpty() || result.columns().size() > 128) {
                return error(State.UNKNOWN, "PROFILE_OBJECT_UNCONFIRMED");
            }
            List<Field> fields = result.columns().stream()
                    .map(column -> new Field(column.name(), column.nativeType(), column.comment(),
                            commentEvidence(column.comment()))).toList();
            if (fields.stream().anyMatch(field -> !validIdentifier(field.name()) || field.nativeType() == null
                    || field.nativeType().length() > 128)
                    || fields.stream().map(field -> field.name().toLowerCase(Locale.ROOT)).distinct().count() != fields.size()) {
                return error(State.UNKNOWN, "PROFILE_COLUMNS_UNCONFIRMED");
            }
            // The comparison is case-sensitive, so a used name Amount does not match a column
            // amount even though the uniqueness check above ignores case.
            if (usedFieldNames != null && !fields.stream().map(Field::name).toList().containsAll(usedFieldNames)) {
                return error(State.NOT_FOUND, "PROFILE_COLUMNS_CHANGED");
            }
            return new Result(State.CONFIRMED, List.of(target(source, table, fields)), 1, null);
        });
    }

    /**
     * Runs work against a ready, active source and only returns its result if the source is
     * unchanged afterwards. The lookup, readiness check and binding check happen both before and
     * after the call. Every exception, timeout or interrupt becomes an error Result.
     */
    private Result read(long actorId, long orgId, long orgScopeId, long sourceId,
                        Function<DataSourceView, Result> work) {
        DataSourceView view;
        try {
            view = registry.find(new DataSourceAccessScope(actorId, orgId), sourceId);
        } catch (RuntimeException exception) {
            ProfilePhysicalDiagnostics.warn(LOG,
                    "INTEGRATION_PHYSICAL_DIRECTORY_SOURCE_LOOKUP",
                    ProfilePhysicalDiagnostics.reasonClass(exception), sourceId, -1L, null);
            return error(State.DENIED, "PROFILE_SOURCE_DENIED");
        }
        if (view == null || !Objects.equals(view.id(), sourceId) || !ready(view, orgScopeId)) {
            ProfilePhysicalDiagnostics.warn(LOG,
                    "INTEGRATION_PHYSICAL_DIRECTORY_SOURCE_READY", "SOURCE_NOT_READY", sourceId,
                    view == null ? -1L : view.version(), null);
            return error(State.UNKNOWN, "PROFILE_SOURCE_UNRELIABLE");
        }
        try {
            bindings.requireActive(view);
        } catch (RuntimeException ignored) {
            ProfilePhysicalDiagnostics.warn(LOG,
                    "INTEGRATION_PHYSICAL_DIRECTORY_BINDING",
                    "MANAGED_CREDENTIAL_UNAVAILABLE", sourceId, view.version(), null);
            return error(State.UNKNOWN, "PROFILE_CREDENTIAL_UNAVAILABLE");
        }
        Future<Result> future = null;
        try {
            future = workers.submit(() -> work.apply(view));
            // Six seconds is shorter than the 8000 ms service timeout, so a stalled directory call
            // ends here with an error Result.
            Result out = future.get(6, TimeUnit.SECONDS);
            // A second lookup after the call catches edits made while the directory was being
            // read, such as a new secret or host. Results built from the old view are then
            // discarded as PROFILE_SOURCE_CHANGED.
            DataSourceView after = registry.find(new DataSourceAccessScope(actorId, orgId), sourceId);
            if (after == null || !Objects.equals(after.id(), sourceId) || !ready(after, orgScopeId)
                    || view.version() != after.version()
                    || !Objects.equals(view.secretRef(), after.secretRef())
                    || !Objects.equals(view.lastTestId(), after.lastTestId())
                    || !Objects.equals(view.host(), after.host()) || view.port() != after.port()
                    || !Objects.equals(view.databaseName(), after.databaseName())) {
                ProfilePhysicalDiagnostics.warn(LOG,
                        "INTEGRATION_PHYSICAL_DIRECTORY_SOURCE_RECHECK", "SOURCE_CHANGED", sourceId,
                        view.version(), null);
                return error(State.UNKNOWN, "PROFILE_SOURCE_CHANGED");
            }
            try {
                bindings.requireActive(after);
            } catch (RuntimeException ignored) {
                ProfilePhysicalDiagnostics.warn(LOG,
                        "INTEGRATION_PHYSICAL_DIRECTORY_RECHECK_BINDING",
                        "MANAGED_CREDENTIAL_UNAVAILABLE", sourceId, after.version(), null);
                return error(State.UNKNOWN, "PROFILE_CREDENTIAL_UNAVAILABLE");
            }
            return out;
        } catch (InterruptedException exception) {
            // Restores the interrupt flag cleared by Future.get so callers further up can still
            // see the interruption.
            Thread.currentThread().interrupt();
            ProfilePhysicalDiagnostics.warn(LOG,
                    "INTEGRATION_PHYSICAL_DIRECTORY_WORKER", "INTERRUPTED", sourceId, view.version(), null);
            return error(State.UNKNOWN, "PROFILE_DIRECTORY_UNAVAILABLE");
        } catch (RuntimeException | ExecutionException | TimeoutException exception) {
            ProfilePhysicalDiagnostics.warn(LOG,
                    "INTEGRATION_PHYSICAL_DIRECTORY_WORKER",
                    ProfilePhysicalDiagnostics.reasonClass(exception), sourceId, view.version(), null);
            return error(State.UNKNOWN, "PROFILE_DIRECTORY_UNAVAILABLE");
        } finally {
            // On timeout or any early exit the worker may still be running; cancelling with
            // interruption frees one of the four pool threads.
            if (future != null && !future.isDone()) {
                future.cancel(true);
            }
        }
    }

    /**
     * Accepts only a Doris JDBC source with basic auth and a successful last test. The test time
     * must not lie in the future and the last error code must be absent or blank. The secret must
     * sit under the managed data-source file path. The host must be up to 253 letters, digits,
     * dots or hyphens without a double dot, the port in 1..65535, the database a valid identifier
     * and the user name non-blank.
     */
    private static boolean ready(DataSourceView view, long orgScopeId) {
        LocalDateTime now = LocalDateTime.now();
        return view != null && view.orgScopeId() == orgScopeId && "DORIS".equals(view.type())
                && "JDBC".equals(view.connectorType()) && "BASIC".equals(view.authType())
                && view.status() == NormalizedExternalStatus.SUCCEEDED && view.lastTestId() != null
                && view.lastTestedAt() != null && !view.lastTestedAt().isAfter(now)
                && (view.lastErrorCode() == null || view.lastErrorCode().isBlank())
                && view.secretRef() != null && view.secretRef().startsWith("file:///managed/data-source/")
                && view.host() != null && view.host().matches("[A-Za-z0-9.-]{1,253}")
                && !view.host().contains("..") && view.port() > 0 && view.port() <= 65535
                && validIdentifier(view.databaseName())
                && view.userName() != null && !view.userName().isBlank();
    }

    private static TableFileIntegrationService.ConnectionProfile profile(DataSourceView view) {
        // TLS is enabled only when the tls parameter is exactly the string true; any other value
        // or a missing map means false.
        boolean tls = view.connectionParameters() != null
                && "true".equals(view.connectionParameters().get("tls"));
        return new TableFileIntegrationService.ConnectionProfile(
                TableFileIntegrationService.EngineType.DORIS, view.host(), view.port(),
                view.userName(), view.secretRef(), tls);
    }

    private static Target target(DataSourceView view, String tableIdentifier, List<Field> fields) {
        return new Target("internal." + view.databaseName() + "." + tableIdentifier, view.id(),
                view.version(), "internal", view.databaseName(), tableIdentifier, LocalDateTime.now(),
                fields);
    }

    private static boolean validIdentifier(String value) { return value != null && IDENTIFIER.matcher(value).matches(); }

    private static String safeErrorClass(String errorSummary) {
        if (errorSummary == null || errorSummary.isBlank()) {
            return "NONE";
        }
        // Maps a free-text error summary to one of three fixed classes by substring, so only the
        // class name reaches the log. The first two substrings give OBJECT_NOT_FOUND. COLUMN or
        // the next substring gives COLUMN_METADATA_UNAVAILABLE. Anything else gives
        // DIRECTORY_RESULT_REJECTED.
        if (errorSummary.contains("\u4e0d\u5b58\u5728")
                || errorSummary.contains("\u4e0d\u53ef\u8bbf\u95ee")) {
            return "OBJECT_NOT_FOUND";
        }
        if (errorSummary.contains("COLUMN")
                || errorSummary.contains("\u5217")) {
            return "COLUMN_METADATA_UNAVAILABLE";
        }
        return "DIRECTORY_RESULT_REJECTED";
    }

    /**
     * Every id must be positive and the organisation must equal the scope, so a request for org 5
     * under scope 6 is refused.
     */
    private static boolean validIdentity(long actorId, long orgId, long orgScopeId, long sourceId) {
        return actorId > 0 && orgId > 0 && orgScopeId > 0 && orgId == orgScopeId && sourceId > 0;
    }

    private static Result error(State state, String code) {
        return new Result(state, List.of(), 0, code);
    }

    private static StructureResult structureError(State state, String code) {
        return new StructureResult(state, null, code);
    }

    private static EvidenceState evidence(TableFileIntegrationService.EvidenceState state) {
        // Translation is by constant name; a name missing from the local enum makes valueOf throw
        // IllegalArgumentException.
        return state == null ? EvidenceState.UNKNOWN : EvidenceState.valueOf(state.name());
    }

    private static EvidenceState commentEvidence(String comment) {
        // Exact lookups have no comment evidence of their own, so a non-blank comment counts as
        // confirmed and a null or blank one as unknown.
        return comment == null || comment.isBlank() ? EvidenceState.UNKNOWN : EvidenceState.CONFIRMED;
    }

    /**
     * shutdownNow also interrupts directory calls still in progress when the bean is destroyed.
     */
    @PreDestroy public void close() { workers.shutdownNow(); }
}
