/*
 * Reads database objects from a registered external data source for one access scope: a browse, a
 * preview or a list of collection tables. The source is loaded through the registry within the
 * scope's organisation, the request body is parsed, and the source's readiness and credential are
 * checked. Hive sources are read on the calling thread through the Hive process. Other types run a
 * JDBC task on a small worker pool, and the caller waits at most five seconds for it. After the
 * read, the source is loaded again and the result is returned only if its version, secret
 * reference and last test id are unchanged.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.NormalizedExternalStatus;
import cn.bririro.datagov.integration.m2.DataSourceRegistry;

import jakarta.annotation.PreDestroy;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DataSourceObjectService {
  private static final Logger LOG = LoggerFactory.getLogger(DataSourceObjectService.class);
  private final DataSourceAccessContext context;
  private final DataSourceRegistry registry;
  private final DataSourceObjectConnection connections;
  private final DataSourceProfileHiveProcess hive;
  /**
   * No core threads and at most 4 workers, which stop after 30 seconds idle. The SynchronousQueue
   * holds no tasks, so with 4 reads running a fifth submit is refused by AbortPolicy. The read
   * method's RuntimeException handler turns that refusal into the unavailable error.
   */
  private final ExecutorService workers =
      new ThreadPoolExecutor(
          0,
          4,
          30,
          TimeUnit.SECONDS,
          new SynchronousQueue<>(),
          Thread.ofPlatform().daemon().name("source-object-", 0).factory(),
          new ThreadPoolExecutor.AbortPolicy());

  public DataSourceObjectService(
      DataSourceAccessContext context,
      DataSourceRegistry registry,
      DataSourceObjectConnection connections,
      DataSourceProfileHiveProcess hive) {
    this.context = context;
    this.registry = registry;
    this.connections = connections;
    this.hive = hive;
  }

  /**
   * Takes the scope from the access context for the current caller.
   */
  public Object read(long sourceId, Map<String, Object> body, boolean preview) {
    return read(context.current(), sourceId, body, preview);
  }

  public Object read(
      DataSourceAccessScope scope, long sourceId, Map<String, Object> body, boolean preview) {
    return read(scope, sourceId, body, preview, false);
  }

  /**
   * A collection-table read is never a preview, so it takes the browse path and its log stage.
   */
  public Object readCollectionTables(
      DataSourceAccessScope scope, long sourceId, Map<String, Object> body) {
    return read(scope, sourceId, body, false, true);
  }

  private Object read(
      DataSourceAccessScope scope,
      long sourceId,
      Map<String, Object> body,
      boolean preview,
      boolean collectionTables) {
    // A bad scope gets the same not-found error as an unknown id, so the caller cannot tell the
    // two cases apart.
    if (scope == null || scope.actorId() <= 0 || scope.orgScopeId() <= 0) {
      throw missing();
    }
    if (sourceId <= 0) {
      throw missing();
    }
    DataSourceView source = authorized(scope, sourceId);
    DataSourceObjectRequest request =
        DataSourceObjectRequest.parse(
            body, preview, !collectionTables && "MYSQL".equals(source.type()));
    requireReady(source);
    requireCredential(source);
    Future<Object> work = null;
    // Only preview reads log as jdbc-preview; browse, collection-table and Hive reads all log as
    // jdbc-browse.
    String stage = preview ? "jdbc-preview" : "jdbc-browse";
    try {
      Object result;
      // The Hive branch runs without the five-second wait used for JDBC work.
      if ("HIVE".equals(source.type())) {
        result = hive.readObjects(source, scope, request);
      } else {
        work =
            workers.submit(
                () -> {
                  // Try-with-resources closes the connection on every path, including when the
                  // task is cancelled.
                  try (Connection connection = connections.open(source, scope)) {
                    // cancel(true) sets the interrupt flag, so a task cancelled before it gets
                    // here stops without reading.
                    if (Thread.currentThread().isInterrupted() || connection == null)
                      throw DataSourceObjectJdbc.unavailable();
                    // Runnable::run runs the driver's abort on the calling thread when the 5,000
                    // ms network timeout fires.
                    connection.setNetworkTimeout(Runnable::run, 5_000);
                    // Oracle uses a read-only transaction and Doris gets no read-only setting. For
                    // SQL Server and Dameng, setReadOnly is called but isReadOnly is not checked.
                    if ("ORACLE".equals(source.type())) DataSourceOracleProfile.readOnly(connection);
                    else if (!"DORIS".equals(source.type())) {
                      connection.setReadOnly(true);
                      if (!Set.of("SQLSERVER", "DAMENG").contains(source.type())
                          && !connection.isReadOnly()) throw DataSourceObjectJdbc.unavailable();
                    }
                    if (collectionTables && "MYSQL".equals(source.type()))
                      return DataSourceObjectJdbc.collectionTables(
                          connection, source.databaseName(), request);
                    // Collection-table reads for any other type fall through to browse. For
                    // example, a PostgreSQL collection-table read returns the browse result.
                    if (collectionTables && Set.of("ORACLE", "DAMENG", "KINGBASE").contains(source.type()))
                      return DataSourceObjectJdbc.schemaCollectionTables(
                          connection, source.type(), source.databaseName(), request);
                    return preview
                        ? DataSourceObjectJdbc.preview(
                            connection, source.type(), source.databaseName(), request)
                        : DataSourceObjectJdbc.browse(
                            connection, source.type(), source.databaseName(), request);
                  }
                });
        // If the task runs past 5 seconds this throws TimeoutException, and the finally block
        // cancels the task.
        result = work.get(5, TimeUnit.SECONDS);
      }
      // The source is loaded again to catch changes made during the read. For example, version 3
      // before the read and 4 after gives the unavailable error.
      DataSourceView current = authorized(scope, sourceId);
      requireReady(current);
      if (source.version() != current.version()
          || !Objects.equals(source.secretRef(), current.secretRef())
          || !Objects.equals(source.lastTestId(), current.lastTestId())) {
        throw DataSourceObjectJdbc.unavailable();
      }
      requireCredential(current);
      return result;
    } catch (DataSourceOperationException exception) {
      LOG.warn("object-read-failed sourceId={} preview={} stage={} category={}", sourceId, preview, stage, safeCategory(exception));
      throw exception;
    } catch (InterruptedException exception) {
      Thread.currentThread().interrupt();
      throw DataSourceObjectJdbc.unavailable();
    } catch (ExecutionException exception) {
      // A DataSourceOperationException thrown inside the worker is unwrapped so the caller gets it
      // as thrown.
      if (exception.getCause() instanceof DataSourceOperationException safe) {
        LOG.warn(
            "object-read-failed sourceId={} preview={} stage={} category={}",
            sourceId, preview, stage, safeCategory(safe));
        throw safe;
      }
      Throwable cause = exception.getCause();
      // Driver failures are logged only by exception class, SQLState and vendor code, not by
      // message. The caller gets one generic validation error.
      LOG.warn(
          "object-read-failed sourceId={} preview={} stage={} category=DRIVER_FAILURE causeType={} sqlState={} vendorCode={}",
          sourceId, preview, stage,
          cause == null ? "UNKNOWN" : cause.getClass().getSimpleName(),
          cause instanceof SQLException sql ? sql.getSQLState() : null,
          cause instanceof SQLException sql ? sql.getErrorCode() : null);
      throw DataSourceOperationException.validation("源数据库读取失败，请检查连接和读取权限后重试");
    } catch (TimeoutException exception) {
      LOG.warn("object-read-failed sourceId={} preview={} stage={} category=TIMEOUT", sourceId, preview, stage);
      throw DataSourceOperationException.validation("源数据库读取超时，请缩小范围或稍后重试");
    } catch (RuntimeException exception) {
      LOG.warn("object-read-failed sourceId={} preview={} stage={} category=UNAVAILABLE", sourceId, preview, stage);
      throw DataSourceObjectJdbc.unavailable();
    } finally {
      // Work that has not finished after a timeout or another failure is cancelled with an
      // interrupt. Work that has finished is left alone.
      if (work != null && !work.isDone()) {
        work.cancel(true);
      }
    }
  }

  /**
   * The exact structure-change message is checked first, then the substrings in the timeout and
   * limit messages; anything else falls back to the kind name, such as NOT_FOUND.
   */
  private static String safeCategory(DataSourceOperationException exception) {
    if ("对象结构已变化或不可访问，请重新浏览".equals(exception.getMessage())) {
      return "STRUCTURE_MISMATCH";
    }
    if (exception.getMessage() != null && exception.getMessage().contains("超时")) {
      return "TIMEOUT";
    }
    if (exception.getMessage() != null && exception.getMessage().contains("上限")) {
      return "BOUNDED_LIMIT";
    }
    return exception.kind().name();
  }

  /**
   * Any registry failure, a null result or an organisation mismatch all become not-found, so a
   * source in another organisation looks absent.
   */
  private DataSourceView authorized(DataSourceAccessScope scope, long id) {
    try {
      DataSourceView source = registry.find(scope, id);
      if (source == null || source.orgScopeId() != scope.orgScopeId()) {
        throw missing();
      }
      return source;
    } catch (RuntimeException exception) {
      throw missing();
    }
  }

  /**
   * The checks run in a fixed order, so a source with several problems reports only the first.
   * Oracle passes the type check only while DataSourceOracleProfile.ACTIVATED is true.
   */
  static void requireReady(DataSourceView source) {
    LocalDateTime now = LocalDateTime.now();
    if (!(Set.of("MYSQL", "POSTGRESQL", "SQLSERVER", "DAMENG", "KINGBASE", "DORIS", "HIVE").contains(source.type())
            || DataSourceOracleProfile.ACTIVATED && "ORACLE".equals(source.type()))
        || !"JDBC".equals(source.connectorType())
        || !"BASIC".equals(source.authType())) {
      throw DataSourceOperationException.validation("当前数据源类型或认证方式不支持对象浏览");
    }
    if (source.secretRef() == null || !source.secretRef().startsWith("file:///managed/data-source/")) {
      throw DataSourceOperationException.validation("数据源凭据未配置，请在数据源管理中配置凭据");
    }
    // Oracle database names may also contain dots and hyphens. For example, "orcl.svc" passes for
    // ORACLE but fails for MYSQL.
    if (source.host() == null
        || !source.host().matches("[A-Za-z0-9.-]{1,253}")
        || source.host().contains("..")
        || source.port() < 1
        || source.port() > 65535
        || source.databaseName() == null
        || !("ORACLE".equals(source.type())
            ? source.databaseName().matches("[A-Za-z][A-Za-z0-9_.-]{0,127}")
            : source.databaseName().matches("[A-Za-z_][A-Za-z0-9_]{0,127}"))
        || source.userName() == null
        || source.userName().isBlank()) {
      throw DataSourceOperationException.validation("数据源连接配置不完整或无效，请检查配置");
    }
    if ("CONFIG_CHANGED".equals(source.lastSourceStatus())) {
      throw DataSourceOperationException.validation("数据源连接配置已变化，请测试当前配置");
    }
    if (source.status() == NormalizedExternalStatus.FAILED) {
      throw DataSourceOperationException.validation("数据源连接测试失败，请检查配置后测试连接");
    }
    if (source.lastTestId() == null || source.lastTestedAt() == null) {
      throw DataSourceOperationException.validation("数据源尚无完整连接测试记录，请测试连接");
    }
    // The comparison uses the local time taken when the method starts. A test time later than that
    // is rejected.
    if (source.lastTestedAt().isAfter(now)) {
      throw DataSourceOperationException.validation("数据源连接测试时间异常，请检查后重新测试");
    }
    if (source.status() != NormalizedExternalStatus.SUCCEEDED
        || source.lastErrorCode() != null && !source.lastErrorCode().isBlank()) {
      throw DataSourceOperationException.validation("数据源连接测试尚未成功，请检查测试结果");
    }
  }

  /**
   * Any runtime failure from requireActive becomes one credential error. The read method calls
   * this both before and after the read.
   */
  private void requireCredential(DataSourceView source) {
    try {
      connections.requireActive(source);
    } catch (RuntimeException exception) {
      throw DataSourceOperationException.validation("数据源凭据不可用，请检查凭据配置");
    }
  }

  private static DataSourceOperationException missing() {
    return DataSourceOperationException.notFound();
  }

  @PreDestroy
  public void close() {
    // shutdownNow interrupts running JDBC tasks; their connections are closed by
    // try-with-resources.
    workers.shutdownNow();
  }
}
