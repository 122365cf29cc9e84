package cn.bririro.datagov.integration.api.scheduling;

import java.io.Serializable;

/** Checks the original scheduler instance behind an automatic trigger or a signal, and runs what it fires. */
public interface SchedulingTriggerExecutionService {

    SchedulingOwnerExecutionService.Outcome execute(Command command);

    SchedulingOwnerExecutionService.Outcome executeSignal(SignalCommand command);

    record Command(long registrationId, String externalInstanceId, String nodeKey, boolean observe)
            implements Serializable {}

    record SignalCommand(long registrationId, long runId, String externalInstanceId, String nodeKey, boolean observe)
            implements Serializable {}
}
