/*
 * Turns existence checks and create calls on a physical-space source into timestamped status
 * results for one target database. preflight only checks, create checks, creates and checks again,
 * and readback only checks. Each method catches PhysicalSpaceSourceException and returns it as an
 * UNKNOWN or FAILED result, so callers always get a result. Every result is stamped with the
 * injected clock's current time in UTC.
 */
package cn.bririro.datagov.integration.storage;

import cn.bririro.datagov.integration.api.storage.StoragePhysicalSpaceCommand;
import cn.bririro.datagov.integration.api.storage.StoragePhysicalSpaceResult;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

final class DorisPhysicalSpaceAdapter {
    private final DorisPhysicalSpaceSource source;
    private final Clock clock;

    DorisPhysicalSpaceAdapter(DorisPhysicalSpaceSource source) {
        this(source, Clock.systemUTC());
    }

    /**
     * Passing a fixed Clock makes the timestamp written by result predictable.
     */
    DorisPhysicalSpaceAdapter(DorisPhysicalSpaceSource source, Clock clock) {
        this.source = source;
        this.clock = clock;
    }

    StoragePhysicalSpaceResult preflight(StoragePhysicalSpaceCommand command) {
        try {
            boolean exists = source.exists(command);
            return result(
                    exists ? "CONFLICT" : "READY",
                    command.databaseName(),
                    exists,
                    exists ? "PHYSICAL_SPACE_EXISTS" : null,
                    exists ? "同名目标数据库已存在，请选择已有数据库或更换名称" : null);
        } catch (PhysicalSpaceSourceException exception) {
            return failure(command, exception);
        }
    }

    StoragePhysicalSpaceResult create(StoragePhysicalSpaceCommand command) {
        try {
            // Checking first means an existing database is never created again. A name that
            // already exists gives CONFLICT with exists set to true.
            if (source.exists(command)) {
                return result("CONFLICT", command.databaseName(), true, "PHYSICAL_SPACE_EXISTS",
                        "同名目标数据库已存在，未执行创建");
            }
            source.create(command);
            // The second check tells a confirmed database apart from a sent request whose effect
            // could not be seen. That second case is UNKNOWN, not FAILED.
            if (!source.exists(command)) {
                return result("UNKNOWN", command.databaseName(), false, "PHYSICAL_READBACK_MISSING",
                        "创建请求已发送，但外部回读未确认数据库存在");
            }
            return result("CONFIRMED", command.databaseName(), true, null, null);
        } catch (PhysicalSpaceSourceException exception) {
            return failure(command, exception);
        }
    }

    StoragePhysicalSpaceResult readback(StoragePhysicalSpaceCommand command) {
        try {
            // A missing database is FAILED here. In create, the same outcome after sending a
            // request is UNKNOWN.
            boolean exists = source.exists(command);
            return result(
                    exists ? "CONFIRMED" : "FAILED",
                    command.databaseName(),
                    exists,
                    exists ? null : "PHYSICAL_SPACE_NOT_FOUND",
                    exists ? null : "外部回读未找到数据库");
        } catch (PhysicalSpaceSourceException exception) {
            return failure(command, exception);
        }
    }

    private StoragePhysicalSpaceResult failure(StoragePhysicalSpaceCommand command,
            PhysicalSpaceSourceException exception) {
        // exists is always false on this path. The exception's unknown flag chooses UNKNOWN over
        // FAILED, and its code and message become the result's code and summary.
        return result(exception.unknown() ? "UNKNOWN" : "FAILED", command.databaseName(), false,
                exception.safeCode(), exception.getMessage());
    }

    private StoragePhysicalSpaceResult result(String status, String name, boolean exists, String code, String summary) {
        // Moving the clock to UTC makes the stamp UTC wall time whatever zone the clock was built
        // with.
        return new StoragePhysicalSpaceResult(status, name, exists, code, summary,
                LocalDateTime.now(clock.withZone(ZoneOffset.UTC)));
    }
}
