// Stand-in provider of the governance asset-inventory assist directory, answering from the seeded inventory tasks.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.assetinventory.AssetInventoryAssistDirectory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class AssetInventoryAssistStandIn implements AssetInventoryAssistDirectory {
    record Task(long id, String status, long ownerId, List<InventoryRecord> records) {}

    record InventoryRecord(long id, String kind, String resourceType, boolean confirmed, Long ownerId,
                           Long candidateId, String differenceType, String status) {}

    private final GovernanceSeed seed;

    public AssetInventoryAssistStandIn(GovernanceSeed seed) { this.seed = seed; }

    /** The selected records; a selected difference brings its registered candidate along. */
    @Override
    public Context current(Selection selection) {
        Task task = seed.one("/inventories", "id", selection.taskId(), Task.class);
        Map<Long, InventoryRecord> records = new LinkedHashMap<>();
        for (long id : selection.recordIds()) {
            InventoryRecord record = find(task, id);
            if (record.candidateId() != null) records.putIfAbsent(record.candidateId(), find(task, record.candidateId()));
            records.put(id, record);
        }
        Map<Long, String> keys = new LinkedHashMap<>();
        int candidates = 0;
        int differences = 0;
        for (InventoryRecord record : records.values()) {
            keys.put(record.id(), "CANDIDATE".equals(record.kind()) ? "C" + ++candidates : "D" + ++differences);
        }
        List<Fact> facts = new ArrayList<>();
        for (InventoryRecord record : records.values()) {
            InventoryRecord candidate = record.candidateId() == null ? record : records.get(record.candidateId());
            facts.add(new Fact(keys.get(record.id()), record.kind(), candidate.resourceType(), candidate.confirmed(),
                    candidate.ownerId() != null && candidate.ownerId() == task.ownerId(), record.differenceType(),
                    record.status(), record.candidateId() == null ? null : keys.get(record.candidateId())));
        }
        Map<String, Integer> summary = Map.of("candidates", candidates, "differences", differences);
        String boundary = "仅为所选登记记录，不代表当前物理存在或全域盘点";
        return new Context(selection, task.status(), summary, List.copyOf(facts), boundary,
                GovernanceSeed.sha256(selection, task.status(), new java.util.TreeMap<>(summary), facts, boundary));
    }

    private static InventoryRecord find(Task task, long id) {
        return task.records().stream().filter(r -> r.id() == id).findFirst()
                .orElseThrow(() -> GovernanceSeed.refused("inventory record " + id));
    }
}
