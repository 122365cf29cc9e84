/*
 * One telemetry read: the source identity plus its backend capacity rows.
 */
package cn.bririro.datagov.integration.storage;

import java.util.List;

record DorisSourceObservation(String sourceIdentity, List<DorisBackendCapacity> backends) {
}
