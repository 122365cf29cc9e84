// Stand-in provider of the governance service's workbench rules directory, answering from the workbench seed.
package stubs.hosts.workbench;

import cn.bririro.common.satoken.utils.LoginHelper;
import cn.bririro.datagov.governance.api.WorkbenchRulesDirectory;

import java.time.Instant;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class WorkbenchRulesStandIn implements WorkbenchRulesDirectory {
    private final WorkbenchSeed seed;

    public WorkbenchRulesStandIn(WorkbenchSeed seed) { this.seed = seed; }

    /** Every organization rule and the personal rules asked for by their exact reference, for the calling user. */
    @Override
    public Snapshot current(String tool, List<Reference> personal) {
        Long user = LoginHelper.getUserId();
        Long department = LoginHelper.getDeptId();
        if (user == null || department == null) throw new IllegalStateException("no calling user");
        List<Rule> rules = seed.rules().stream()
                .filter(r -> "ORGANIZATION".equals(r.scope()) || personal.contains(r.reference())).toList();
        return new Snapshot(user, department, tool, Instant.now(), rules);
    }
}
