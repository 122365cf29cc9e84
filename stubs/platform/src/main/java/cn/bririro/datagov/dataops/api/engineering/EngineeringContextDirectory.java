// Stand-in for the dataops service's engineering-context directory API, called members only.
package cn.bririro.datagov.dataops.api.engineering;

import java.io.Serializable;

public interface EngineeringContextDirectory {

    record Selection(String type) implements Serializable {}

    /** A verified engineering context, pinned by the hash of its content. */
    record Binding(Selection selection, String contextSha256) implements Serializable {}
}
