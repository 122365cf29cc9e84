// Stand-in provider of the dataops service's task-log assist directory, answering from the operations seed.
package stubs.hosts.operations;

import cn.bririro.datagov.dataops.api.tasklog.TaskLogAssistDirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.dubbo.config.annotation.DubboService;

import tools.jackson.databind.JsonNode;

/** The selected lines are masked (credential assignments and credentials in URLs) and cut at 500 characters. */
@DubboService
public class TaskLogAssistStandIn implements TaskLogAssistDirectory {
    private static final Pattern CREDENTIAL = Pattern.compile(
            "(?i)\\b(?:password|passwd|pwd|secret|token|api[_-]?key)\\s*[:=]\\s*\\S+|(?<=://)[^/\\s:@]+:[^/\\s@]+@");
    private static final int LINE_LIMIT = 500;

    private final OperationsSeed seed;

    public TaskLogAssistStandIn(OperationsSeed seed) { this.seed = seed; }

    @Override
    public Evidence current(Selection selection) {
        JsonNode log = seed.find("taskLogs", "taskInstanceId", selection.taskInstanceId());
        List<JsonNode> all = OperationsSeed.items(log.path("lines"));
        List<Line> lines = new ArrayList<>();
        boolean truncated = false;
        for (int number : selection.lines()) {
            if (number < 1 || number > all.size()) throw new IllegalArgumentException("line " + number + " not found");
            String text = CREDENTIAL.matcher(all.get(number - 1).path("text").asString()).replaceAll("[已脱敏]");
            truncated |= text.length() > LINE_LIMIT;
            lines.add(new Line("L" + number, number, all.get(number - 1).path("level").asString(),
                    text.length() > LINE_LIMIT ? text.substring(0, LINE_LIMIT) : text));
        }
        String scope = "任务实例" + selection.taskInstanceId() + "：共" + all.size() + "行，选中" + lines.size() + "行";
        String observedAt = log.path("observedAt").asString();
        return new Evidence(selection, OperationsSeed.hash(selection, lines, observedAt, truncated, scope), observedAt,
                truncated, scope, List.copyOf(lines));
    }
}
