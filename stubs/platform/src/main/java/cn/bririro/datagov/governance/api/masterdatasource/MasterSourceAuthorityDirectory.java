// Stand-in for the governance service's master-data source authority directory API, called members only.
package cn.bririro.datagov.governance.api.masterdatasource;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.List;

public interface MasterSourceAuthorityDirectory {

    /** The registered sources and authority rules of one attribute, with the checks of the edited period. */
    Context current(Selection selection);

    /** The proposal as the rule's own save would accept it for the bound context; refuses any other. */
    Proposal validate(Adoption adoption);

    /** authorityId: the edited rule, null for a new one; the period is [effectiveFrom, effectiveTo). */
    record Selection(long attributeId, Long authorityId, Long sourceId, LocalDate effectiveFrom,
                     LocalDate effectiveTo) implements Serializable {}

    record Binding(Selection selection, String fingerprint) implements Serializable {}

    record Source(String key, Long sourceId, String status, String reliability, String collectionMethod,
                  String frequencyUnit, Integer frequencyInterval, LocalDate effectiveFrom, LocalDate effectiveTo)
            implements Serializable {}

    record Rule(String key, Long authorityId, String sourceKey, int priority, LocalDate effectiveFrom,
                LocalDate effectiveTo) implements Serializable {}

    record Finding(String code, String ruleKey) implements Serializable {}

    record Context(Selection selection, String attributeType, List<Source> sources, List<Rule> rules,
                   List<Finding> findings, String fingerprint) implements Serializable {}

    record Proposal(int priority, String reason) implements Serializable {}

    record Adoption(Binding binding, Proposal proposal) implements Serializable {}
}
