// Stand-in provider of the governance service's workbench knowledge directory, answering from the workbench seed.
package stubs.hosts.workbench;

import cn.bririro.datagov.governance.api.WorkbenchKnowledgeDirectory;
import cn.bririro.datagov.integration.api.aiassistant.AssistantScheduleContext;

import java.util.List;
import java.util.Locale;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class WorkbenchKnowledgeStandIn implements WorkbenchKnowledgeDirectory {
    private final WorkbenchSeed seed;
    @DubboReference(version = "1.0.0", check = false, timeout = 5000, retries = 0)
    private AssistantScheduleContext schedules;

    public WorkbenchKnowledgeStandIn(WorkbenchSeed seed) { this.seed = seed; }

    /** Fragments whose title or text holds q (ignoring case), of the kind asked for, at most limit. */
    @Override
    public List<Fragment> search(Search search) {
        String q = search.q().toLowerCase(Locale.ROOT);
        return seed.fragments().stream()
                .filter(f -> search.kind() == null || search.kind().equals(f.kind()))
                .filter(f -> f.title().toLowerCase(Locale.ROOT).contains(q) || f.text().toLowerCase(Locale.ROOT).contains(q))
                .limit(search.limit()).toList();
    }

    /** The published fragment, or null when that document version or fragment does not exist. */
    @Override
    public Fragment fragment(String id, long version, int fragmentId) {
        return seed.fragments().stream()
                .filter(f -> f.id().equals(id) && f.version() == version && f.fragmentId() == fragmentId)
                .findFirst().orElse(null);
    }

    /** The fragment for a running schedule's owner, once this service's schedule context allows exactly that read. */
    @Override
    public Fragment backgroundFragment(String scheduleId, String runId, String id, long version, int fragmentId, String hash) {
        AssistantScheduleContext.Scope scope = schedules.knowledgeScope(scheduleId, runId, id, version, fragmentId, hash);
        Fragment fragment = fragment(id, version, fragmentId);
        return scope != null && scope.allowed() && fragment != null && fragment.hash().equals(hash) ? fragment : null;
    }
}
