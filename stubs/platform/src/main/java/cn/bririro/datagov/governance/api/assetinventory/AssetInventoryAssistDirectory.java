// Stand-in for the governance service's asset-inventory assist directory API, called members only.
package cn.bririro.datagov.governance.api.assetinventory;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface AssetInventoryAssistDirectory {

    /** The selected registered records of one inventory task as they stand now. */
    Context current(Selection selection);

    record Selection(long taskId, List<Long> recordIds) implements Serializable {}

    /** key: C (registered candidate) or D (difference) with a number; candidateKey: a difference's candidate. */
    record Fact(String key, String kind, String resourceType, boolean confirmed, boolean ownerMatchesTask,
                String differenceType, String status, String candidateKey) implements Serializable {}

    record Context(Selection selection, String taskStatus, Map<String, Integer> summary, List<Fact> facts,
                   String boundary, String fingerprint) implements Serializable {}
}
