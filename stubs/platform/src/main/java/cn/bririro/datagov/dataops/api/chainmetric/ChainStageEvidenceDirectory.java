// Stand-in for the dataops service's chain-stage evidence directory API, called members only.
package cn.bririro.datagov.dataops.api.chainmetric;

import java.io.Serializable;
import java.util.List;

public interface ChainStageEvidenceDirectory {

    /** The selected golden-chain runs of a chain-metric window as registered now. */
    Context current(Selection selection);

    /** The window the runs were picked from (local date-times). */
    record Scope(String from, String to) implements Serializable {}

    /** A picked run with the fingerprint of its registration then. */
    record Reference(String runId, String fingerprint) implements Serializable {}

    record Selection(Scope scope, List<Reference> references) implements Serializable {}

    /** A selection with the fingerprint of the context the page showed. */
    record Binding(Selection selection, String fingerprint) implements Serializable {}

    /** key: R1..Rn in the order of the references. */
    record Run(String key, String runId, String fingerprint) implements Serializable {}

    /** state AVAILABLE when every reference is a run of the window with the same fingerprint. */
    record Context(String state, Selection selection, String fingerprint, List<Run> selected)
            implements Serializable {}
}
