/*
 * Supplies one Doris backend capacity observation for each telemetry command.
 */
package cn.bririro.datagov.integration.storage;

import cn.bririro.datagov.integration.api.storage.StorageTelemetryCommand;

interface DorisStorageTelemetrySource {
    DorisSourceObservation observe(StorageTelemetryCommand command);
}
