// Stand-in for the governance service's workbench-rules directory API, called members only.
package cn.bririro.datagov.governance.api;

import java.io.Serializable;

public interface WorkbenchRulesDirectory {

    /** A published rule fragment pinned by id, version and the hash of its document. */
    record Reference(String id, long version, String documentHash) implements Serializable {}
}
