// Stand-in for the governance service's workbench-knowledge directory API, called members only.
package cn.bririro.datagov.governance.api;

import java.io.Serializable;
import java.util.List;

/** Published knowledge (and rule) documents the caller may read, fragment by fragment. */
public interface WorkbenchKnowledgeDirectory {

    List<Fragment> search(Search search);

    /** The fragment of a published knowledge document version. */
    Fragment fragment(String id, long version, int fragmentId);

    /** The same fragment read for the owner of a running schedule, checked through the schedule's context. */
    Fragment backgroundFragment(String scheduleId, String runId, String id, long version, int fragmentId, String hash);

    /** kind: a document kind (e.g. RULE) or null for every kind. */
    record Search(String q, String kind, int limit) implements Serializable {}

    /**
     * One fragment of document id at version. hash: SHA-256 of the fragment text; documentHash: SHA-256 of the
     * document version. kind: KNOWLEDGE or RULE; scope: ORGANIZATION or PERSONAL.
     */
    record Fragment(String id, long version, int fragmentId, String hash, String title, String text, String kind,
                    String scope, String documentHash) implements Serializable {}
}
