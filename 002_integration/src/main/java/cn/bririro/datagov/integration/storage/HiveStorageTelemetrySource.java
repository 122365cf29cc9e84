/*
 * Supplies one Hive S3A location usage observation for each telemetry command.
 */
package cn.bririro.datagov.integration.storage;

import cn.bririro.datagov.integration.api.storage.StorageTelemetryCommand;

interface HiveStorageTelemetrySource {
    HiveSourceObservation observe(StorageTelemetryCommand command);
}
