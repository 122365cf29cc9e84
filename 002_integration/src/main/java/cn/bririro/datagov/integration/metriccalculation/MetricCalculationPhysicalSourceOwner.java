/*
 * Checks that a metric calculation names exactly one Doris single-table source and pins it to a
 * confirmed physical structure. requireCurrent validates the scope ids, parses the reference, and
 * looks up exactly one ready registered source for its database. It then collects the formula's
 * column references and asks the physical directory for the table structure twice, the second time
 * passing the first structure hash. Both answers must match the source identity, contain every
 * referenced column and agree with each other. Every rejection throws ContractViolation with a
 * machine-readable code.
 */
package cn.bririro.datagov.integration.metriccalculation;

import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.NormalizedExternalStatus;
import cn.bririro.datagov.integration.api.metriccalculation.MetricCalculationIntegrationService;
import cn.bririro.datagov.integration.api.profilephysical.ProfilePhysicalDirectory;
import cn.bririro.datagov.integration.datasource.DataSourceAccessScope;
import cn.bririro.datagov.integration.m2.DataSourceRegistry;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
class MetricCalculationPhysicalSourceOwner {
    /**
     * Accepts only "internal.<database>.<table>", where each identifier starts with a letter or
     * underscore and is at most 128 characters; group 1 is the database, so
     * "internal.sales.orders" yields "sales".
     */
    private static final Pattern SOURCE = Pattern.compile("internal\\.([A-Za-z_][A-Za-z0-9_]{0,127})\\.([A-Za-z_][A-Za-z0-9_]{0,127})");
    /**
     * Column names use the same identifier shape as SOURCE parts, so a dotted or qualified name
     * such as "t.amount" is rejected.
     */
    private static final Pattern FIELD = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,127}");

    private final DataSourceRegistry registry;
    private final ProfilePhysicalDirectory physicalDirectory;

    List<MetricCalculationIntegrationService.PhysicalSourceVersion> requireCurrent(
            long actorId,
            long organizationId,
            long departmentId,
            List<MetricCalculationIntegrationService.SourceReference> sources,
            List<MetricCalculationIntegrationService.FormulaNode> formulaNodes) {
        // The organization and department ids must be equal and positive, and the list must hold
        // exactly one reference; an empty or two-element list fails here.
        if (actorId <= 0L
                || organizationId <= 0L
                || departmentId <= 0L
                || organizationId != departmentId
                || sources == null
                || sources.size() != 1) {
            throw new ContractViolation("METRIC_SOURCE_SCOPE_INVALID", "指标计算物理来源范围无效");
        }
        // A null entry or null reference is matched as "" so it fails the pattern and reports an
        // invalid reference rather than a null pointer.
        String reference = sources.getFirst() == null ? null : sources.getFirst().reference();
        Matcher matcher = SOURCE.matcher(reference == null ? "" : reference);
        if (!matcher.matches()) {
            throw new ContractViolation("METRIC_SOURCE_REFERENCE_INVALID", "指标计算只接受规范Doris单表来源");
        }
        String database = matcher.group(1);
        // Only sources visible within the actor and organization scope are considered; both extra
        // filters are passed as null.
        List<DataSourceView> matches = registry
                .list(new DataSourceAccessScope(actorId, organizationId), null, null)
                .stream()
                .filter(source -> ready(source, departmentId, database))
                .toList();
        // Zero ready sources and several sources on the same database are both rejected, so the
        // source id is never chosen arbitrarily.
        if (matches.size() != 1) {
            throw new ContractViolation("METRIC_SOURCE_IDENTITY_AMBIGUOUS", "指标计算物理来源无法唯一确认");
        }
        DataSourceView source = matches.getFirst();
        // Fields are derived before any directory call, so a bad formula is rejected without
        // touching the physical directory.
        List<String> fields = requiredFields(formulaNodes);
        ProfilePhysicalDirectory.StructureTarget first = confirmed(physicalDirectory.structure(
                actorId,
                organizationId,
                departmentId,
                source.id(),
                reference,
                source.version(),
                null));
        requireIdentity(first, source.id(), source.version(), reference);
        requireFields(first, fields);
        // The second lookup passes the first structure hash; together with same() below this
        // rejects a structure that changed between the two reads.
        ProfilePhysicalDirectory.StructureTarget second = confirmed(physicalDirectory.structure(
                actorId,
                organizationId,
                departmentId,
                source.id(),
                reference,
                source.version(),
                first.structureSha256()));
        requireIdentity(second, source.id(), source.version(), reference);
        requireFields(second, fields);
        // Only id, version, reference and hash are compared; observedAt may differ, and the
        // returned version takes it from the second read.
        if (!same(first, second)) {
            throw new ContractViolation("METRIC_SOURCE_CHANGED", "指标计算物理来源终验期间发生变化");
        }
        return List.of(new MetricCalculationIntegrationService.PhysicalSourceVersion(
                second.sourceId(),
                second.sourceVersion(),
                second.reference(),
                second.structureSha256(),
                second.observedAt()));
    }

    /**
     * A source is ready only if it is Doris over JDBC with basic auth, its last test succeeded,
     * and its secret lives under the managed file prefix; its scope must equal departmentId and
     * its database must equal the parsed one exactly.
     */
    private static boolean ready(DataSourceView source, long departmentId, String database) {
        return source != null
                && source.orgScopeId() == departmentId
                && "DORIS".equals(source.type())
                && "JDBC".equals(source.connectorType())
                && "BASIC".equals(source.authType())
                && source.status() == NormalizedExternalStatus.SUCCEEDED
                && source.lastTestId() != null
                && source.secretRef() != null
                && source.secretRef().startsWith("file:///managed/data-source/")
                && database.equals(source.databaseName());
    }

    /**
     * Nodes without a field reference are skipped, but a null node fails the whole formula.
     * Duplicates collapse in first-seen order and case-sensitively, so "amount, Amount, amount"
     * gives two fields. Between 1 and 20 distinct fields are allowed.
     */
    private static List<String> requiredFields(List<MetricCalculationIntegrationService.FormulaNode> nodes) {
        if (nodes == null || nodes.isEmpty()) {
            throw new ContractViolation("METRIC_FORMULA_INVALID", "指标计算结构化公式为空");
        }
        Set<String> fields = new LinkedHashSet<>();
        for (MetricCalculationIntegrationService.FormulaNode node : nodes) {
            if (node == null) {
                throw new ContractViolation("METRIC_FORMULA_INVALID", "指标计算结构化公式不完整");
            }
            String field = node.fieldReference();
            if (field == null) {
                continue;
            }
            if (!FIELD.matcher(field).matches()) {
                throw new ContractViolation("METRIC_FIELD_REFERENCE_INVALID", "指标计算字段引用未解析为物理列");
            }
            fields.add(field);
        }
        if (fields.isEmpty() || fields.size() > 20) {
            throw new ContractViolation("METRIC_FIELD_SET_INVALID", "指标计算物理字段集合不完整或超限");
        }
        return List.copyOf(fields);
    }

    /**
     * A result counts as evidence only when its state is CONFIRMED and it carries a lowercase
     * 64-hex-digit SHA-256, a field list and an observation time.
     */
    private static ProfilePhysicalDirectory.StructureTarget confirmed(ProfilePhysicalDirectory.StructureResult result) {
        if (result == null
                || result.state() != ProfilePhysicalDirectory.State.CONFIRMED
                || result.target() == null
                || result.target().structureSha256() == null
                || !result.target().structureSha256().matches("[0-9a-f]{64}")
                || result.target().fields() == null
                || result.target().observedAt() == null) {
            throw new ContractViolation("METRIC_SOURCE_UNCONFIRMED", "指标计算物理来源证据不完整");
        }
        return result.target();
    }

    private static void requireIdentity(
            ProfilePhysicalDirectory.StructureTarget target,
            long sourceId,
            long sourceVersion,
            String reference) {
        // The reference is compared exactly, so a case difference in database or table name counts
        // as changed.
        if (target.sourceId() != sourceId
                || target.sourceVersion() != sourceVersion
                || !reference.equals(target.reference())) {
            throw new ContractViolation("METRIC_SOURCE_IDENTITY_CHANGED", "指标计算物理来源ID、版本或引用已变化");
        }
    }

    /**
     * Column names are compared case-insensitively with Locale.ROOT, so formula field "Amount" is
     * satisfied by observed column "AMOUNT".
     */
    private static void requireFields(ProfilePhysicalDirectory.StructureTarget target, List<String> fields) {
        Set<String> observed = target.fields().stream()
                .map(field -> field.name().toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        if (!observed.containsAll(fields.stream().map(value -> value.toLowerCase(Locale.ROOT)).toList())) {
            throw new ContractViolation("METRIC_SOURCE_FIELDS_CHANGED", "指标计算物理字段不存在或已变化");
        }
    }

    private static boolean same(
            ProfilePhysicalDirectory.StructureTarget first,
            ProfilePhysicalDirectory.StructureTarget second) {
        return first.sourceId() == second.sourceId()
                && first.sourceVersion() == second.sourceVersion()
                && first.reference().equals(second.reference())
                && first.structureSha256().equals(second.structureSha256());
    }

    /**
     * Carries a stable code alongside the human-readable message so callers can branch on the
     * code.
     */
    static final class ContractViolation extends RuntimeException {
        private final String code;

        ContractViolation(String code, String message) {
            super(message);
            this.code = code;
        }

        String code() {
            return code;
        }
    }
}
