// Stand-in provider of the governance profile-evidence directory, answering from the seeded profile snapshots.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.dataprofile.ProfileEvidenceDirectory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class ProfileEvidenceStandIn implements ProfileEvidenceDirectory {
    record Snapshot(long snapshotId, String objectFqn, long rowCount, Instant observedAt, String scope,
                    List<SavedColumn> columns) {}

    record SavedColumn(String name, long nullCount, long distinctCount) {}

    private final GovernanceSeed seed;

    public ProfileEvidenceStandIn(GovernanceSeed seed) { this.seed = seed; }

    /** The selected columns' saved counts; the rates are null for an empty table. */
    @Override
    public Context current(Selection selection) {
        Snapshot s = seed.one("/profiles", "snapshotId", selection.snapshotId(), Snapshot.class);
        List<Column> columns = new ArrayList<>();
        for (String name : selection.columns()) {
            SavedColumn c = s.columns().stream().filter(x -> x.name().equals(name)).findFirst()
                    .orElseThrow(() -> GovernanceSeed.refused("profile column " + name));
            columns.add(new Column("C" + (columns.size() + 1), c.name(), c.nullCount(), rate(c.nullCount(), s.rowCount()),
                    c.distinctCount(), rate(c.distinctCount(), s.rowCount())));
        }
        return new Context(selection, s.objectFqn(), s.rowCount(), s.observedAt(), s.scope(), List.copyOf(columns),
                GovernanceSeed.sha256(selection, s.objectFqn(), s.rowCount(), s.observedAt().toString(), s.scope(), columns));
    }

    private static String rate(long count, long rows) {
        return rows == 0 ? null : BigDecimal.valueOf(count).divide(BigDecimal.valueOf(rows), 4, RoundingMode.HALF_UP)
                .toPlainString();
    }
}
