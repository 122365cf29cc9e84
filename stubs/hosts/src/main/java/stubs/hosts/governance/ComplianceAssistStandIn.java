// Stand-in provider of the governance compliance assist directory, answering from the seeded assets, materials and authorizations.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.assetcompliance.ComplianceAssistDirectory;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class ComplianceAssistStandIn implements ComplianceAssistDirectory {
    record Asset(long id, String label, int fieldCount, String ownerState, Map<String, String> purposes,
                 List<AssetMaterial> materials, List<Grant> authorizations) {}

    record AssetMaterial(long id, String name, String kind, int version, boolean accessible) {}

    record Grant(String purpose, String status, LocalDate expiresAt) {}

    private final GovernanceSeed seed;

    public ComplianceAssistStandIn(GovernanceSeed seed) { this.seed = seed; }

    @Override
    public Context current(Selection selection) {
        Scope scope = selection.scope();
        Asset asset = seed.one("/complianceAssets", "id", scope.assetId(), Asset.class);
        String purpose = asset.purposes().get(scope.purposeCode());
        if (purpose == null || scope.requestedExpiresAt() == null) throw GovernanceSeed.refused("compliance scope");
        List<Material> materials = new ArrayList<>();
        List<Gap> gaps = new ArrayList<>();
        for (long id : selection.materialIds()) {
            AssetMaterial m = asset.materials().stream().filter(x -> x.id() == id).findFirst()
                    .orElseThrow(() -> GovernanceSeed.refused("material " + id));
            materials.add(new Material("M" + (materials.size() + 1), m.name(), m.kind(), m.version(), m.accessible()));
            if (!m.accessible()) gaps.add(new Gap("G" + (gaps.size() + 1), "材料" + m.name() + "当前不可访问"));
        }
        List<Authorization> authorizations = new ArrayList<>();
        for (Grant grant : asset.authorizations()) {
            authorizations.add(new Authorization("A" + (authorizations.size() + 1), grant.purpose(), grant.status(),
                    grant.expiresAt()));
        }
        boolean covered = asset.authorizations().stream().anyMatch(g -> g.purpose().equals(scope.purposeCode())
                && "GRANTED".equals(g.status()) && g.expiresAt() != null
                && !g.expiresAt().isBefore(scope.requestedExpiresAt()));
        if (!covered) gaps.add(new Gap("G" + (gaps.size() + 1), "没有覆盖申请期限的用途授权"));
        String note = "只含材料目录、版本与授权状态，不含材料正文、数据值或分类证明";
        return new Context(selection, asset.label(), purpose, asset.fieldCount(), asset.ownerState(),
                List.copyOf(materials), List.copyOf(authorizations), List.copyOf(gaps), note,
                GovernanceSeed.sha256(selection, asset, materials, authorizations, gaps, note));
    }
}
