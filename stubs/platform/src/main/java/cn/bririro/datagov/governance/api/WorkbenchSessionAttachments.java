// Stand-in for the governance service's workbench session-attachment API, called members only.
package cn.bririro.datagov.governance.api;

public interface WorkbenchSessionAttachments {

    /** A fragment of a file attached to the workbench session, pinned by version and hash. */
    WorkbenchKnowledgeDirectory.Fragment fragment(String sessionId, String id, long version, int fragmentId,
                                                  String hash);
}
