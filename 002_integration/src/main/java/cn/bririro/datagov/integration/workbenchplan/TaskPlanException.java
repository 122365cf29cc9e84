/*
 * Unchecked exception carrying an HTTP status: invalid gives 400 and conflict 409, both with the
 * caller's message, while forbidden gives 403 with one fixed message.
 */
package cn.bririro.datagov.integration.workbenchplan;

class TaskPlanException extends RuntimeException {
    final int status;

    TaskPlanException(int status, String message) { super(message); this.status = status; }

    static TaskPlanException invalid(String message) { return new TaskPlanException(400, message); }

    static TaskPlanException conflict(String message) { return new TaskPlanException(409, message); }

    static TaskPlanException forbidden() { return new TaskPlanException(403, "计划或草稿当前无访问权限"); }
}
