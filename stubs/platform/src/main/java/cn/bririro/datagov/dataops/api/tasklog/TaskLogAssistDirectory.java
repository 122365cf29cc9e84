// Stand-in for the dataops service's task-log assist directory API, called members only.
package cn.bririro.datagov.dataops.api.tasklog;

import java.io.Serializable;
import java.util.List;

public interface TaskLogAssistDirectory {

    /** The selected lines of a task instance's log, masked, with the hash of the selection and lines. */
    Evidence current(Selection selection);

    /** lines: the 1-based line numbers picked. */
    record Selection(String taskInstanceId, List<Integer> lines) implements Serializable {}

    /** key: L followed by the line number. */
    record Line(String key, int lineNo, String level, String text) implements Serializable {}

    record Evidence(Selection selection, String contextSha256, String observedAt, boolean truncated,
                    String scopeNote, List<Line> lines) implements Serializable {}
}
