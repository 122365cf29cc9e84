// Stand-in provider of the governance service's workbench session attachments, answering from the workbench seed.
package stubs.hosts.workbench;

import cn.bririro.datagov.governance.api.WorkbenchKnowledgeDirectory;
import cn.bririro.datagov.governance.api.WorkbenchSessionAttachments;
import cn.bririro.datagov.integration.api.aiassistant.WorkbenchAttachmentSessionScope;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class WorkbenchSessionAttachmentsStandIn implements WorkbenchSessionAttachments {
    private final WorkbenchSeed seed;
    @DubboReference(version = "1.0.0", check = false, timeout = 5000, retries = 0)
    private WorkbenchAttachmentSessionScope sessions;

    public WorkbenchSessionAttachmentsStandIn(WorkbenchSeed seed) { this.seed = seed; }

    /**
     * The attachment fragment, once the integration service confirms that the calling user may view the session;
     * null when no such fragment (or another hash) exists.
     */
    @Override
    public WorkbenchKnowledgeDirectory.Fragment fragment(String sessionId, String id, long version, int fragmentId,
                                                         String hash) {
        sessions.require(sessionId, false);
        return seed.attachmentFragments().stream().filter(f -> f.id().equals(id) && f.version() == version
                && f.fragmentId() == fragmentId && f.hash().equals(hash)).findFirst().orElse(null);
    }
}
