// Stand-in for the governance service's asset-compliance assist directory API, called members only.
package cn.bririro.datagov.governance.api.assetcompliance;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;

public interface ComplianceAssistDirectory {

    /** The review scope with its material catalog and authorizations as they stand now. */
    Context current(Selection selection);

    record Scope(long assetId, String purposeCode, LocalDate requestedExpiresAt) implements Serializable {}

    record Selection(Scope scope, List<Long> materialIds) implements Serializable {}

    record Material(String key, String name, String kind, int version, boolean accessible) implements Serializable {}

    record Authorization(String key, String purpose, String status, LocalDate expiresAt) implements Serializable {}

    record Gap(String key, String description) implements Serializable {}

    record Context(Selection selection, String objectLabel, String purposeLabel, int fieldCount, String ownerState,
                   List<Material> materials, List<Authorization> authorizations, List<Gap> gaps, String scopeNote,
                   String contextSha256) implements Serializable {}
}
