// Stand-in for the governance service's standard-system assist directory API, called members only.
package cn.bririro.datagov.governance.api.standardsystem;

import java.io.Serializable;
import java.util.List;

public interface StandardSystemAssistDirectory {

    /** The saved category structure of one standard-system version. */
    Context current(Selection selection);

    record Selection(long systemId, long version) implements Serializable {}

    /** A saved category; parentCode null for a top category; standardCount the standards filed under it. */
    record Category(String key, String code, String name, String parentCode, int standardCount)
            implements Serializable {}

    record Context(Selection selection, String status, String systemCode, String systemName, String standardType,
                   String businessDomain, List<Category> categories, String scopeNote, String contextSha256)
            implements Serializable {}
}
