/*
 * Pairs an error message with an HTTP status: invalid gives 400, conflict 409, and forbidden 403
 * with one fixed message.
 */
package cn.bririro.datagov.integration.workbenchbatch;

class WorkbenchBatchException extends RuntimeException {
 final int status; private WorkbenchBatchException(int s,String m){super(m);status=s;}
 static WorkbenchBatchException invalid(String m){return new WorkbenchBatchException(400,m);} static WorkbenchBatchException conflict(String m){return new WorkbenchBatchException(409,m);}
 static WorkbenchBatchException forbidden(){return new WorkbenchBatchException(403,"当前账号无权访问或维护此批次");}
}
