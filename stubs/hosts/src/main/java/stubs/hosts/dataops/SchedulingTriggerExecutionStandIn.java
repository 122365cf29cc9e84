// Stand-in provider of the dataops service's automatic-trigger and signal execution: checks the original instance in the DolphinScheduler stand-in and keeps what fired in memory.
package stubs.hosts.dataops;

import cn.bririro.datagov.integration.api.scheduling.SchedulingOwnerExecutionService.Outcome;
import cn.bririro.datagov.integration.api.scheduling.SchedulingOwnerExecutionService.State;
import cn.bririro.datagov.integration.api.scheduling.SchedulingTriggerExecutionService;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.dubbo.config.annotation.DubboService;

import stubs.hosts.dolphinscheduler.DolphinSchedulerStandIn;

/**
 * The original instance decides: still pending or running gives RUNNING, failed or stopped gives FAILED, missing
 * gives UNKNOWN, and a successful one fires the registration's node once (SUCCEEDED, also when repeated). Observing
 * fires nothing: it reports SUCCEEDED once fired, else UNKNOWN.
 */
@DubboService
public class SchedulingTriggerExecutionStandIn implements SchedulingTriggerExecutionService {
    private final DolphinSchedulerStandIn scheduler;
    private final Set<String> fired = ConcurrentHashMap.newKeySet();

    public SchedulingTriggerExecutionStandIn(DolphinSchedulerStandIn scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public Outcome execute(Command command) {
        return fire(command.registrationId() + "/" + command.externalInstanceId() + "/" + command.nodeKey(),
                command.externalInstanceId(), command.observe());
    }

    @Override
    public Outcome executeSignal(SignalCommand command) {
        return fire(command.registrationId() + "/" + command.runId() + "/" + command.externalInstanceId() + "/"
                + command.nodeKey(), command.externalInstanceId(), command.observe());
    }

    private Outcome fire(String key, String instanceId, boolean observe) {
        if (observe) return new Outcome(fired.contains(key) ? State.SUCCEEDED : State.UNKNOWN);
        String original = scheduler.instanceState(instanceId);
        State state = original == null ? State.UNKNOWN : switch (original) {
            case "SUCCESS" -> State.SUCCEEDED;
            case "FAILURE", "KILL", "STOP" -> State.FAILED;
            default -> State.RUNNING;
        };
        if (state == State.SUCCEEDED) fired.add(key);
        return new Outcome(state);
    }
}
