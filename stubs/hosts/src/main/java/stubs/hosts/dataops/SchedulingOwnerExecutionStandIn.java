// Stand-in provider of the dataops service's scheduled-node owner execution: runs the node kinds it is given at once and keeps each run node's command in memory.
package stubs.hosts.dataops;

import cn.bririro.datagov.integration.api.scheduling.SchedulingOwnerExecutionService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.beans.factory.annotation.Value;

/**
 * A node of a kind outside {@code stubs.dataops.owner-node-types} is UNSUPPORTED. The first execution of a run's
 * node succeeds and is kept; executing it again with the same command succeeds again, with another snapshot or
 * owner it fails. Observing reports the kept execution, UNKNOWN when there is none.
 */
@DubboService
public class SchedulingOwnerExecutionStandIn implements SchedulingOwnerExecutionService {
    private final List<String> nodeTypes;
    private final Map<String, Command> executed = new ConcurrentHashMap<>();

    public SchedulingOwnerExecutionStandIn(@Value("${stubs.dataops.owner-node-types:}") List<String> nodeTypes) {
        this.nodeTypes = nodeTypes;
    }

    @Override
    public Outcome execute(Command command) {
        if (!nodeTypes.contains(command.nodeType())) return new Outcome(State.UNSUPPORTED);
        Command first = executed.putIfAbsent(command.runId() + "/" + command.nodeKey(), command);
        return new Outcome(first == null || first.equals(command) ? State.SUCCEEDED : State.FAILED);
    }

    @Override
    public Outcome observe(Command command) {
        if (!nodeTypes.contains(command.nodeType())) return new Outcome(State.UNSUPPORTED);
        Command done = executed.get(command.runId() + "/" + command.nodeKey());
        return new Outcome(done == null ? State.UNKNOWN : done.equals(command) ? State.SUCCEEDED : State.FAILED);
    }
}
