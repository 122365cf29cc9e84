/*
 * Wraps the generated Thrift CLI service client so that each remote call writes its request and
 * reads its reply while holding this client's lock, and so that most metadata and statement calls
 * can recover once from a lost connection. When the owning connection has auto-reconnect enabled,
 * a call that fails with a TException is first passed to checkRecursion. The connection is then
 * asked whether it is still valid: if it is, the original error is rethrown; otherwise the
 * connection reconnects, the request usually gets the new session handle, and the call is sent one
 * more time. Session open and close, operation status, cancel, result metadata, fetch,
 * delegation-token and precompiled-execution calls have no such path and pass failures straight
 * through. setTransport and setSeqid let callers replace the protocol and the sequence number that
 * the inherited send and receive methods use.
 */
package org.apache.hive.jdbc;

import java.sql.SQLException;

import org.apache.hive.service.cli.thrift.TCLIService;
import org.apache.hive.service.cli.thrift.TCancelDelegationTokenReq;
import org.apache.hive.service.cli.thrift.TCancelDelegationTokenResp;
import org.apache.hive.service.cli.thrift.TCancelOperationBySessionReq;
import org.apache.hive.service.cli.thrift.TCancelOperationBySessionResp;
import org.apache.hive.service.cli.thrift.TCancelOperationReq;
import org.apache.hive.service.cli.thrift.TCancelOperationResp;
import org.apache.hive.service.cli.thrift.TCloseOperationReq;
import org.apache.hive.service.cli.thrift.TCloseOperationResp;
import org.apache.hive.service.cli.thrift.TCloseSessionReq;
import org.apache.hive.service.cli.thrift.TCloseSessionResp;
import org.apache.hive.service.cli.thrift.TExecutePreCompiledStatementReq;
import org.apache.hive.service.cli.thrift.TExecutePreCompiledStatementResp;
import org.apache.hive.service.cli.thrift.TExecuteStatementReq;
import org.apache.hive.service.cli.thrift.TExecuteStatementResp;
import org.apache.hive.service.cli.thrift.TFetchResultsReq;
import org.apache.hive.service.cli.thrift.TFetchResultsResp;
import org.apache.hive.service.cli.thrift.TGetCatalogsReq;
import org.apache.hive.service.cli.thrift.TGetCatalogsResp;
import org.apache.hive.service.cli.thrift.TGetColumnsReq;
import org.apache.hive.service.cli.thrift.TGetColumnsResp;
import org.apache.hive.service.cli.thrift.TGetDelegationTokenReq;
import org.apache.hive.service.cli.thrift.TGetDelegationTokenResp;
import org.apache.hive.service.cli.thrift.TGetFunctionsReq;
import org.apache.hive.service.cli.thrift.TGetFunctionsResp;
import org.apache.hive.service.cli.thrift.TGetInfoReq;
import org.apache.hive.service.cli.thrift.TGetInfoResp;
import org.apache.hive.service.cli.thrift.TGetOperationStatusReq;
import org.apache.hive.service.cli.thrift.TGetOperationStatusResp;
import org.apache.hive.service.cli.thrift.TGetProcedureColumnsReq;
import org.apache.hive.service.cli.thrift.TGetProcedureColumnsResp;
import org.apache.hive.service.cli.thrift.TGetProceduresReq;
import org.apache.hive.service.cli.thrift.TGetProceduresResp;
import org.apache.hive.service.cli.thrift.TGetResultSetMetadataReq;
import org.apache.hive.service.cli.thrift.TGetResultSetMetadataResp;
import org.apache.hive.service.cli.thrift.TGetSchemasReq;
import org.apache.hive.service.cli.thrift.TGetSchemasResp;
import org.apache.hive.service.cli.thrift.TGetStatisticsReq;
import org.apache.hive.service.cli.thrift.TGetStatisticsResp;
import org.apache.hive.service.cli.thrift.TGetTableTypesReq;
import org.apache.hive.service.cli.thrift.TGetTableTypesResp;
import org.apache.hive.service.cli.thrift.TGetTablesReq;
import org.apache.hive.service.cli.thrift.TGetTablesResp;
import org.apache.hive.service.cli.thrift.TGetTypeInfoReq;
import org.apache.hive.service.cli.thrift.TGetTypeInfoResp;
import org.apache.hive.service.cli.thrift.TOpenSessionReq;
import org.apache.hive.service.cli.thrift.TOpenSessionResp;
import org.apache.hive.service.cli.thrift.TPreCompileStatementReq;
import org.apache.hive.service.cli.thrift.TPreCompileStatementResp;
import org.apache.hive.service.cli.thrift.TRenewDelegationTokenReq;
import org.apache.hive.service.cli.thrift.TRenewDelegationTokenResp;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveCLIServiceClient extends TCLIService.Client {
  public static Logger logger = LoggerFactory.getLogger(HiveCLIServiceClient.class);
  /**
   * Owning connection. It supplies the auto-reconnect flag, the validity check, the reconnect
   * itself, and the session handle that retried requests are given.
   */
  private HiveConnection connection;

  /**
   * Points both the input and the output protocol of the inherited client at the one given
   * protocol, so every later send_ and its matching recv_ go through it.
   */
  public void setTransport(TProtocol transport) {
    this.iprot_ = transport;
    this.oprot_ = transport;
  }

  /**
   * Overwrites the sequence number the inherited Thrift client keeps for the messages it writes
   * and the replies it reads.
   */
  public void setSeqid(int seqid) {
    this.seqid_ = seqid;
  }

  /**
   * The generated client takes the protocol for both input and output; the connection is kept for
   * the reconnect path.
   */
  public HiveCLIServiceClient(HiveConnection connection, TProtocol prot) {
    super(prot);
    this.connection = connection;
  }

  /**
   * Counts the frames in e's stack trace whose class name matches this object's runtime class,
   * ignoring case. One frame is the usual case: the method of this client that started the failing
   * send or receive. For example, if a TException arises while GetInfo is running inside a
   * reconnect that an earlier failing call of this client started, both calls' frames are in the
   * trace, so count is 2 and the failure is wrapped and thrown instead of starting another
   * reconnect.
   */
  void checkRecursion(TException e) throws TException {
    int count = 0;
    for (StackTraceElement element : e.getStackTrace()) {
      if (element.getClassName().equalsIgnoreCase(this.getClass().getName())) {
        count++;
      }
    }
    // Two or more matching frames end the recovery here; the thrown TException keeps e as its
    // cause.
    if (count > 1) {
      throw new TException("Something wrong to the connection, need a reconnection ...", e);
    }
  }

  /**
   * No reconnect path: any TException from the send or the receive reaches the caller unchanged.
   * The lock keeps another thread's request from being written to the shared protocol between this
   * send and its receive.
   */
  public synchronized TOpenSessionResp OpenSession(TOpenSessionReq req) throws TException {
    send_OpenSession(req);
    return recv_OpenSession();
  }

  public synchronized TCloseSessionResp CloseSession(TCloseSessionReq req) throws TException {
    send_CloseSession(req);
    return recv_CloseSession();
  }

  /**
   * Recovery pattern shared by most calls below: one attempt, then, on a TException, a recursion
   * check, a validity check, a reconnect and exactly one retry.
   */
  @Override
  public synchronized TGetInfoResp GetInfo(TGetInfoReq req) throws TException {
    // With auto-reconnect off, this block is skipped and only the single send and receive at the
    // end run.
    if (connection.getAutoReconnect()) {
      try {
        // A successful first reply returns from here, so the trailing send is never reached.
        send_GetInfo(req);
        return recv_GetInfo();
      } catch (TException e){
        // May throw a wrapping TException instead of reconnecting when this client's frames appear
        // more than once in e's trace.
        checkRecursion(e);

        try {
          // If the check returns true, e is rethrown. Because e is a TException, the SQLException
          // catch below does not take it, so it leaves the method. A false result, or an
          // SQLException from the check, falls through to the reconnect.
          if (connection.isValid(0)){
            // if and only there is a valid connection
            // this exception will throw to outer layer
            throw e;
          }
        } catch (SQLException e1){
          // The failed check counts as a dead connection. It is logged and a wrapping exception's
          // trace is printed, but nothing is thrown, so control continues to the reconnect.
          logger.info("Connection is invalid, reconnecting!");
          new SQLException("Connection is invalid, reconnecting!", e1).printStackTrace();
        }

        try {
          // The retry below sends this same request object, so it is given the session handle the
          // connection holds after reconnecting. A failed reconnect ends the call with a
          // TException that wraps the SQLException.
          connection.reconnect();
          req.setSessionHandle(connection.getSessionHandle());
        } catch (SQLException e1) {
          logger.info("Failed to reconnect!");
          throw new TException("Failed to reconnect!", e1);
        }

      }
    }
    // Reached either with auto-reconnect off or after a successful reconnect. This attempt has no
    // catch, so its TException goes straight to the caller. Example: the first send fails, isValid
    // returns false, reconnect succeeds, and this retry's reply is returned; if the retry also
    // fails, the caller sees that second error.
    send_GetInfo(req);
    return recv_GetInfo();
  }


  /**
   * Same single-retry recovery as GetInfo. The retry resends the same statement request, now
   * carrying the new session handle.
   */
  @Override
  public synchronized TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req) throws TException {
    if (connection.getAutoReconnect()) {
      try {
        send_ExecuteStatement(req);
        return recv_ExecuteStatement();
      } catch (TException e){
        // Same stack-frame count as in GetInfo; it stops a reconnect from being started inside
        // another one.
        checkRecursion(e);
        try {
          if (connection.isValid(0)){
            throw e;
          }
        } catch (SQLException e1){
          logger.info("Connection is invalid, reconnecting!");
          new SQLException("Connection is invalid, reconnecting!", e1).printStackTrace();
        }

        try {
          connection.reconnect();
          // The statement is resent under the new session handle; nothing from the old session is
          // carried over by this method.
          req.setSessionHandle(connection.getSessionHandle());

        } catch (SQLException e1){
          logger.info("Failed to reconnect!");
          throw new TException("Failed to reconnect!", e1);
        }
      }
    }
    send_ExecuteStatement(req);
    return recv_ExecuteStatement();
  }


  /**
   * Same recovery as GetInfo, with the session handle on req replaced before the retry.
   */
  @Override
  public synchronized TGetTypeInfoResp GetTypeInfo(TGetTypeInfoReq req) throws TException {
    if (connection.getAutoReconnect()) {
      try {
        send_GetTypeInfo(req);
        return recv_GetTypeInfo();
      } catch (TException e){
        checkRecursion(e);
        try {
          if (connection.isValid(0)){
            throw e;
          }
        } catch (SQLException e1){
          logger.info("Connection is invalid, reconnecting!");
          new SQLException("Connection is invalid, reconnecting!", e1).printStackTrace();
        }

        try {
          connection.reconnect();
          req.setSessionHandle(connection.getSessionHandle());
        } catch (SQLException e1){
          logger.info("Failed to reconnect!");
          throw new TException("Failed to reconnect!", e1);
        }
      }
    }
    send_GetTypeInfo(req);
    return recv_GetTypeInfo();
  }


  /**
   * Same recovery as GetInfo, with the session handle on req replaced before the retry.
   */
  @Override
  public synchronized TGetCatalogsResp GetCatalogs(TGetCatalogsReq req) throws TException {
    if (connection.getAutoReconnect()) {
      try {
        send_GetCatalogs(req);
        return recv_GetCatalogs();
      } catch (TException e){
        checkRecursion(e);
        try {
          if (connection.isValid(0)){
            throw e;
          }
        } catch (SQLException e1){
          logger.info("Connection is invalid, reconnecting!");
          new SQLException("Connection is invalid, reconnecting!", e1).printStackTrace();
        }

        try {
          connection.reconnect();
          req.setSessionHandle(connection.getSessionHandle());
        } catch (SQLException e1){
          logger.info("Failed to reconnect!");
          throw new TException("Failed to reconnect!", e1);
        }
      }
    }
    send_GetCatalogs(req);
    return recv_GetCatalogs();
  }


  /**
   * Same recovery as GetInfo, with the session handle on req replaced before the retry.
   */
  @Override
  public synchronized TGetSchemasResp GetSchemas(TGetSchemasReq req) throws TException {
    if (connection.getAutoReconnect()) {
      try {
        send_GetSchemas(req);
        return recv_GetSchemas();
      } catch (TException e){
        checkRecursion(e);
        try {
          if (connection.isValid(0)){
            throw e;
          }
        } catch (SQLException e1){
          logger.info("Connection is invalid, reconnecting!");
          new SQLException("Connection is invalid, reconnecting!", e1).printStackTrace();
        }

        try {
          connection.reconnect();
          req.setSessionHandle(connection.getSessionHandle());
        } catch (SQLException e1){
          logger.info("Failed to reconnect!");
          throw new TException("Failed to reconnect!", e1);
        }
      }
    }
    send_GetSchemas(req);
    return recv_GetSchemas();
  }


  /**
   * Same recovery as GetInfo, with the session handle on req replaced before the retry.
   */
  @Override
  public synchronized TGetProceduresResp GetProcedures(TGetProceduresReq req) throws TException {
    if (connection.getAutoReconnect()) {
      try {
        send_GetProcedures(req);
        return recv_GetProcedures();
      } catch (TException e){
        checkRecursion(e);
        try {
          if (connection.isValid(0)){
            throw e;
          }
        } catch (SQLException e1){
          logger.info("Connection is invalid, reconnecting!");
          new SQLException("Connection is invalid, reconnecting!", e1).printStackTrace();
        }

        try {
          connection.reconnect();
          req.setSessionHandle(connection.getSessionHandle());
        } catch (SQLException e1){
          logger.info("Failed to reconnect!");
          throw new TException("Failed to reconnect!", e1);
        }
      }
    }
    send_GetProcedures(req);
    return recv_GetProcedures();
  }


  /**
   * Same recovery as GetInfo, with the session handle on req replaced before the retry.
   */
  @Override
  public synchronized TGetProcedureColumnsResp GetProcedureColumns(TGetProcedureColumnsReq req) throws TException {
    if (connection.getAutoReconnect()) {
      try {
        send_GetProcedureColumns(req);
        return recv_GetProcedureColumns();
      } catch (TException e){
        checkRecursion(e);
        try {
          if (connection.isValid(0)){
            throw e;
          }
        } catch (SQLException e1){
          logger.info("Connection is invalid, reconnecting!");
          new SQLException("Connection is invalid, reconnecting!", e1).printStackTrace();
        }

        try {
          connection.reconnect();
          req.setSessionHandle(connection.getSessionHandle());
        } catch (SQLException e1){
          logger.info("Failed to reconnect!");
          throw new TException("Failed to reconnect!", e1);
        }
      }
    }
    send_GetProcedureColumns(req);
    return recv_GetProcedureColumns();
  }


  /**
   * Same recovery as GetInfo, with the session handle on req replaced before the retry.
   */
  @Override
  public synchronized TGetTablesResp GetTables(TGetTablesReq req) throws TException {
    if (connection.getAutoReconnect()) {
      try {
        send_GetTables(req);
        return recv_GetTables();
      } catch (TException e){
        checkRecursion(e);
        try {
          if (connection.isValid(0)){
            throw e;
          }
        } catch (SQLException e1){
          logger.info("Connection is invalid, reconnecting!");
          new SQLException("Connection is invalid, reconnecting!", e1).printStackTrace();
        }

        try {
          connection.reconnect();
          req.setSessionHandle(connection.getSessionHandle());
        } catch (SQLException e1){
          logger.info("Failed to reconnect!");
          throw new TException("Failed to reconnect!", e1);
        }
      }
    }
    send_GetTables(req);
    return recv_GetTables();
  }

  /**
   * Takes a TGetTablesReq and returns a TGetTablesResp, but goes through the
   * send_GetDatabaseOrTables and recv_GetDatabaseOrTables pair rather than the GetTables one. It
   * uses the same recovery as GetInfo.
   */
  public synchronized TGetTablesResp GetDatabaseOrTables(TGetTablesReq req) throws TException {
    if (connection.getAutoReconnect()) {
      try {
        send_GetDatabaseOrTables(req);
        return recv_GetDatabaseOrTables();
      } catch (TException e){
        checkRecursion(e);

        try {
          if (connection.isValid(0)){
            throw e;
          }
        } catch (SQLException e1){
          logger.info("Connection is invalid, reconnecting!");
          new SQLException("Connection is invalid, reconnecting!", e1).printStackTrace();
        }

        try {
          connection.reconnect();
          req.setSessionHandle(connection.getSessionHandle());
        } catch (SQLException e1){
          logger.info("Failed to reconnect!");
          throw new TException("Failed to reconnect!", e1);
        }
      }
    }
    send_GetDatabaseOrTables(req);
    return recv_GetDatabaseOrTables();
  }

  /**
   * Not marked as an override. It still follows the GetInfo recovery, and its retry carries the
   * new session handle.
   */
  public synchronized TGetStatisticsResp GetStatistics(TGetStatisticsReq req) throws TException {
    if (connection.getAutoReconnect()) {
      try {
        send_GetStatistics(req);
        return recv_GetStatistics();
      } catch (TException e){
        checkRecursion(e);
        try {
          if (connection.isValid(0)){
            throw e;
          }
        } catch (SQLException e1){
          logger.info("Connection is invalid, reconnecting!");
          new SQLException("Connection is invalid, reconnecting!", e1).printStackTrace();
        }

        try {
          connection.reconnect();
          req.setSessionHandle(connection.getSessionHandle());
        } catch (SQLException e1){
          logger.info("Failed to reconnect!");
          throw new TException("Failed to reconnect!", e1);
        }
      }
    }
    send_GetStatistics(req);
    return recv_GetStatistics();
  }


  /**
   * Same recovery as GetInfo, with the session handle on req replaced before the retry.
   */
  @Override
  public synchronized TGetTableTypesResp GetTableTypes(TGetTableTypesReq req) throws TException {
    if (connection.getAutoReconnect()) {
      try {
        send_GetTableTypes(req);
        return recv_GetTableTypes();
      } catch (TException e){
        checkRecursion(e);
        try {
          if (connection.isValid(0)){
            throw e;
          }
        } catch (SQLException e1){
          logger.info("Connection is invalid, reconnecting!");
          new SQLException("Connection is invalid, reconnecting!", e1).printStackTrace();
        }

        try {
          connection.reconnect();
          req.setSessionHandle(connection.getSessionHandle());
        } catch (SQLException e1){
          logger.info("Failed to reconnect!");
          throw new TException("Failed to reconnect!", e1);
        }
      }
    }
    send_GetTableTypes(req);
    return recv_GetTableTypes();
  }


  /**
   * Same recovery as GetInfo, with the session handle on req replaced before the retry.
   */
  @Override
  public synchronized TGetColumnsResp GetColumns(TGetColumnsReq req) throws TException {
    if (connection.getAutoReconnect()) {
      try {
        send_GetColumns(req);
        return recv_GetColumns();
      } catch (TException e){
        checkRecursion(e);
        try {
          if (connection.isValid(0)){
            throw e;
          }
        } catch (SQLException e1){
          logger.info("Connection is invalid, reconnecting!");
          new SQLException("Connection is invalid, reconnecting!", e1).printStackTrace();
        }

        try {
          connection.reconnect();
          req.setSessionHandle(connection.getSessionHandle());
        } catch (SQLException e1){
          logger.info("Failed to reconnect!");
          throw new TException("Failed to reconnect!", e1);
        }
      }
    }
    send_GetColumns(req);
    return recv_GetColumns();
  }


  /**
   * Same recovery as GetInfo, with the session handle on req replaced before the retry.
   */
  @Override
  public synchronized TGetFunctionsResp GetFunctions(TGetFunctionsReq req) throws TException {
    if (connection.getAutoReconnect()) {
      try {
        send_GetFunctions(req);
        return recv_GetFunctions();
      } catch (TException e){
        checkRecursion(e);
        try {
          if (connection.isValid(0)){
            throw e;
          }
        } catch (SQLException e1){
          logger.info("Connection is invalid, reconnecting!");
          new SQLException("Connection is invalid, reconnecting!", e1).printStackTrace();
        }

        try {
          connection.reconnect();
          req.setSessionHandle(connection.getSessionHandle());
        } catch (SQLException e1){
          logger.info("Failed to reconnect!");
          throw new TException("Failed to reconnect!", e1);
        }
      }
    }
    send_GetFunctions(req);
    return recv_GetFunctions();
  }


  /**
   * No reconnect path even when auto-reconnect is on. A TException reaches the caller directly.
   */
  @Override
  public synchronized TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq req) throws TException {
    send_GetOperationStatus(req);
    return recv_GetOperationStatus();
  }


  /**
   * No reconnect path: a failure is passed to the caller unchanged.
   */
  public synchronized TCancelOperationResp CancelOperation(TCancelOperationReq req) throws TException {
    send_CancelOperation(req);
    return recv_CancelOperation();
  }


  /**
   * Recovers like GetInfo, except that req is not given a new session handle. After a reconnect,
   * the retry resends the request exactly as the caller built it.
   */
  @Override
  public synchronized TCloseOperationResp CloseOperation(TCloseOperationReq req) throws TException {
    if (connection.getAutoReconnect()) {
      try {
        send_CloseOperation(req);
        return recv_CloseOperation();
      } catch (TException e){
        checkRecursion(e);
        try {
          if (connection.isValid(0)){
            throw e;
          }
        } catch (SQLException e1){
          logger.info("Connection is invalid, reconnecting!");
          new SQLException("Connection is invalid, reconnecting!", e1).printStackTrace();
        }

        try {
          // Only the reconnect happens here; unlike the other recovering calls, no field of req is
          // changed.
          connection.reconnect();
        } catch (SQLException e1){
          logger.info("Failed to reconnect!");
          throw new TException("Failed to reconnect!", e1);
        }
      }
    }

    // With auto-reconnect on, this runs only after a successful reconnect; any failure here
    // propagates.
    send_CloseOperation(req);
    return recv_CloseOperation();
  }


  /**
   * No reconnect path: a failure fetching result metadata reaches the caller unchanged.
   */
  @Override
  public synchronized TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq req) throws TException {
    send_GetResultSetMetadata(req);
    return recv_GetResultSetMetadata();
  }


  /**
   * No reconnect path. A failed fetch is not retried, so the caller sees the TException directly.
   */
  @Override
  public synchronized TFetchResultsResp FetchResults(TFetchResultsReq req) throws TException {
    send_FetchResults(req);
    return recv_FetchResults();
  }


  /**
   * Delegation-token requests are sent once, with no reconnect or retry.
   */
  public synchronized TGetDelegationTokenResp GetDelegationToken(TGetDelegationTokenReq req) throws TException {
    send_GetDelegationToken(req);
    return recv_GetDelegationToken();
  }


  /**
   * Sent once, with no reconnect or retry.
   */
  public synchronized TCancelDelegationTokenResp CancelDelegationToken(TCancelDelegationTokenReq req) throws TException {
    send_CancelDelegationToken(req);
    return recv_CancelDelegationToken();
  }


  /**
   * Sent once, with no reconnect or retry.
   */
  public synchronized TRenewDelegationTokenResp RenewDelegationToken(TRenewDelegationTokenReq req) throws TException {
    send_RenewDelegationToken(req);
    return recv_RenewDelegationToken();
  }


  /**
   * No reconnect path: the request is sent once and any TException propagates.
   */
  @Override
  public synchronized TCancelOperationBySessionResp CancelOperationBySession(TCancelOperationBySessionReq req) throws TException {
    send_CancelOperationBySession(req);
    return recv_CancelOperationBySession();
  }


  /**
   * Same recovery as GetInfo, but the session handle sits on the nested execute-statement request,
   * so after a reconnect that inner request is the one updated before the retry.
   */
  @Override
  public synchronized TPreCompileStatementResp PreCompileStatement(TPreCompileStatementReq req) throws TException {
    if (connection.getAutoReconnect()) {
      try {
        send_PreCompileStatement(req);
        return recv_PreCompileStatement();
      } catch (TException e){
        checkRecursion(e);
        try {
          if (connection.isValid(0)){
            throw e;
          }
        } catch (SQLException e1){
          logger.info("Connection is invalid, reconnecting!");
          new SQLException("Connection is invalid, reconnecting!", e1).printStackTrace();
        }

        try {
          connection.reconnect();
          // Updating the nested request changes what the retry sends, because the same req object
          // is passed to send_PreCompileStatement again below.
          req.getExecStmtReq().setSessionHandle(connection.getSessionHandle());
        } catch (SQLException e1){
          logger.info("Failed to reconnect!");
          throw new TException("Failed to reconnect!", e1);
        }
      }
    }
    send_PreCompileStatement(req);
    return recv_PreCompileStatement();
  }


  /**
   * No reconnect path: executing a precompiled statement is sent once and failures propagate
   * unchanged.
   */
  @Override
  public synchronized TExecutePreCompiledStatementResp ExecutePreCompiledStatement(TExecutePreCompiledStatementReq req) throws TException {
    send_ExecutePreCompiledStatement(req);
    return recv_ExecutePreCompiledStatement();
  }


}
