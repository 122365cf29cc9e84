// Stand-in for the governance service's workbench-knowledge directory API, called members only.
package cn.bririro.datagov.governance.api;

import java.io.Serializable;
import java.util.List;

public interface WorkbenchKnowledgeDirectory {

    List<Fragment> search(Search search);

    /** The fragment of a published knowledge document version. */
    Fragment fragment(String id, long version, int fragmentId);

    /** The same fragment read for the owner of a running schedule, checked through the schedule's context. */
    Fragment backgroundFragment(String scheduleId, String runId, String id, long version, int fragmentId, String hash);

    record Search(String q, String kind, int limit) implements Serializable {}

    record Fragment(String id, long version, int fragmentId, String hash, String text, String title) implements Serializable {}
}
