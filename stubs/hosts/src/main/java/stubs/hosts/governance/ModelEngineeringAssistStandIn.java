// Stand-in provider of the governance model-engineering assist directory, answering from the seeded source snapshots and tables.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.modelengineering.ModelEngineeringAssistDirectory;

import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class ModelEngineeringAssistStandIn implements ModelEngineeringAssistDirectory {
    record Engineering(long id, List<Snapshot> snapshots) {}

    record Snapshot(long id, boolean verified, List<String> tableIds) {}

    private final GovernanceSeed seed;

    public ModelEngineeringAssistStandIn(GovernanceSeed seed) { this.seed = seed; }

    /** Tables T1…, columns T1_C1…; a column whose nullability was not recorded is UNKNOWN. */
    @Override
    public Context current(long engineeringId, long snapshotId) {
        Engineering engineering = seed.one("/modelEngineering", "id", engineeringId, Engineering.class);
        Snapshot snapshot = engineering.snapshots().stream().filter(s -> s.id() == snapshotId).findFirst()
                .orElseThrow(() -> GovernanceSeed.refused("snapshot " + snapshotId));
        List<Table> tables = new ArrayList<>();
        for (String id : snapshot.tableIds()) {
            GovernanceSeed.Table t = seed.table(id);
            String key = "T" + (tables.size() + 1);
            List<Column> columns = new ArrayList<>();
            for (GovernanceSeed.Field f : t.fields()) {
                columns.add(new Column(key + "_C" + (columns.size() + 1), f.name(), f.comment(), f.dataType(),
                        f.nullable() == null ? "UNKNOWN" : "RECORDED", f.nullable()));
            }
            tables.add(new Table(key, t.name(), t.displayName(), List.copyOf(columns)));
        }
        return new Context(engineeringId, snapshotId, snapshot.verified(), List.copyOf(tables),
                GovernanceSeed.sha256(engineeringId, snapshotId, snapshot.verified(), tables));
    }
}
