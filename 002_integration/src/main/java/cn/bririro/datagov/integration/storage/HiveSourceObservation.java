/*
 * One Hive read: source identity, permitted scope root, observation time and usage for each
 * location.
 */
package cn.bririro.datagov.integration.storage;

import java.time.LocalDateTime;
import java.util.List;

record HiveSourceObservation(
        String sourceIdentity,
        String scopeRoot,
        LocalDateTime observedAt,
        List<HiveRootUsage> roots) {
}
