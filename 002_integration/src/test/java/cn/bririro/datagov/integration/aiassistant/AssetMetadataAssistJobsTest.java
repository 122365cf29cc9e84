package cn.bririro.datagov.integration.aiassistant;

import static cn.bririro.datagov.integration.aiassistant.GovernanceAssistRuns.body;
import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.governance.api.assetcatalog.AssetCatalogAssistDirectory;
import cn.bririro.datagov.governance.api.assetcompliance.ComplianceAssistDirectory;
import cn.bririro.datagov.governance.api.assetinventory.AssetInventoryAssistDirectory;
import cn.bririro.datagov.governance.api.dataelementmapping.DataElementMappingDirectory;
import cn.bririro.datagov.governance.api.metadatagraph.MetadataGraphDirectory;
import cn.bririro.datagov.governance.api.metadataquality.MetadataCompletionDirectory;
import cn.bririro.datagov.governance.api.metadatarelation.MetadataRelationDeclarationDirectory;
import cn.bririro.datagov.governance.api.metamodel.MetaModelAssistDirectory;
import cn.bririro.datagov.integration.IntegrationTestSupport;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import stubs.hosts.governance.AssetCatalogAssistStandIn;
import stubs.hosts.governance.AssetInventoryAssistStandIn;
import stubs.hosts.governance.ComplianceAssistStandIn;
import stubs.hosts.governance.DataElementMappingStandIn;
import stubs.hosts.governance.MetaModelAssistStandIn;
import stubs.hosts.governance.MetadataCompletionStandIn;
import stubs.hosts.governance.MetadataGraphStandIn;
import stubs.hosts.governance.MetadataRelationDeclarationStandIn;
import tools.jackson.databind.JsonNode;

/** A22–A29: asset catalog, inventory and compliance, data-element mapping, metadata completion, graph, relations, meta-model. */
class AssetMetadataAssistJobsTest extends IntegrationTestSupport {
    /**
     * Two fixed object ids: the mapping test selects the first alone, while the completion and
     * relation tests select both.
     */
    static final String CUSTOMER = "6f1d2c3a-5b1e-4c1a-9a01-000000000001";
    static final String ORDERS = "6f1d2c3a-5b1e-4c1a-9a01-000000000002";

    @Autowired AssetCatalogAssistStandIn catalogs;
    @Autowired AssetInventoryAssistStandIn inventories;
    @Autowired ComplianceAssistStandIn compliance;
    @Autowired DataElementMappingStandIn elements;
    @Autowired MetadataCompletionStandIn completion;
    @Autowired MetadataGraphStandIn graphs;
    @Autowired MetadataRelationDeclarationStandIn relations;
    @Autowired MetaModelAssistStandIn metaModels;

    /**
     * Built anew before each test, around this class's call method and an admin session.
     */
    GovernanceAssistRuns runs;

    @BeforeEach
    void ready(@Autowired ApplicationContext context) {
        // Logs in as admin once per test, so every run in the test uses that session.
        runs = new GovernanceAssistRuns(context, this::call, login("admin", "admin123"));
    }

    @Test
    void assetCatalogCandidatesUseTheSelectedNodes() {
        // Creates with nodes 11 and 12. The first reply cites N1 and N2; the second cites N9 and
        // leaves the description empty.
        var selection = new AssetCatalogAssistDirectory.Selection("CREATE", List.of(11L, 12L));
        JsonNode data = runs.threeRuns("asset-catalog", body("selection", selection,
                        "contextSha256", catalogs.current(selection).contextSha256(),
                        "catalogName", "客户等级", "description", "", "prompt", "建议放在哪个目录下"),
                "{'candidates':[{'parentKey':'N1','catalogName':'客户等级','description':'客户分级',"
                        + "'reason':'属于客户域','nodeKeys':['N1','N2']}]}",
                "{'candidates':[{'parentKey':'N1','catalogName':'客户等级','description':'',"
                        + "'reason':'属于客户域','nodeKeys':['N9']}]}");
        assertThat(data.at("/candidates/0/parentKey").asString()).isEqualTo("N1");
        // The prompt sent to the model lists a catalog name as a collision. That name is not in
        // the body, so it comes from the context the route loads for this selection.
        assertThat(runs.firstPrompt())
                .contains("\"collisions\":[\"客户基础信息\"]");
    }

    @Test
    void assetInventoryItemsCiteTheDifferenceAndItsCandidate() {
        // Difference 31 and candidate 303. The first reply cites D1 and C1; the second cites only
        // D1.
        var selection = new AssetInventoryAssistDirectory.Selection(31, List.of(303L));
        JsonNode data = runs.threeRuns("asset-inventory/candidates", body("selection", selection,
                        "fingerprint", inventories.current(selection).fingerprint(), "prompt", "哪些需要核对"),
                "{'items':[{'targetKey':'D1','factKeys':['D1','C1'],'reason':'登记缺少负责人'}]}",
                "{'items':[{'targetKey':'D1','factKeys':['D1'],'reason':'登记缺少负责人'}]}");
        // The route prefixes the model's reason with a fixed label, so 登记缺少负责人 comes back as
        // 待核对：登记缺少负责人.
        assertThat(data.at("/candidate/items/0/reason").asString()).isEqualTo("待核对：登记缺少负责人");
    }

    @Test
    void complianceCandidatesCiteScopeAndMaterialsButNoGap() {
        // Scope 41 for MARKETING with a date, and materials 411 and 412. The first reply cites
        // SCOPE and M1; the second cites only G1.
        var selection = new ComplianceAssistDirectory.Selection(
                new ComplianceAssistDirectory.Scope(41, "MARKETING", LocalDate.parse("2026-06-30")), List.of(411L, 412L));
        JsonNode data = runs.threeRuns("asset-compliance", body("selection", selection,
                        "contextSha256", compliance.current(selection).contextSha256(),
                        "content", Map.of("sourceLegality", "来源已登记"), "prompt", "起草来源合法性说明"),
                "{'candidates':[{'field':'sourceLegality','text':'来源说明为第2版','reason':'依据材料目录',"
                        + "'evidenceKeys':['SCOPE','M1'],'questions':['来源合同是否覆盖营销用途？']}]}",
                "{'candidates':[{'field':'sourceLegality','text':'授权书缺失','reason':'依据缺口',"
                        + "'evidenceKeys':['G1'],'questions':['是否补充授权书？']}]}");
        // The evidence keys come back in the order the reply gave them.
        assertThat(data.at("/candidates/0/evidenceKeys").toString()).isEqualTo("[\"SCOPE\",\"M1\"]");
    }

    @Test
    void dataElementMappingCandidatesCiteTheirOwnFieldFacts() {
        // Selects the fields customer_name and mobile_phone of CUSTOMER. For customer_name, the
        // first reply cites F1 and F2, while the second cites F3.
        var selection = new DataElementMappingDirectory.Selection(51, CUSTOMER, List.of("customer_name", "mobile_phone"));
        String sha = elements.current(selection).reference().contextSha256();
        // This route takes the selection and its fingerprint wrapped in one Reference, and accepts
        // an empty prompt.
        JsonNode data = runs.threeRuns("data-element-mapping", body("reference",
                        new DataElementMappingDirectory.Reference(selection, sha), "prompt", ""),
                "{'candidates':[{'fieldName':'customer_name','decision':'CANDIDATE','reason':'类型与注释相符，语义待核实',"
                        + "'factKeys':['F1','F2']}]}",
                "{'candidates':[{'fieldName':'customer_name','decision':'CANDIDATE','reason':'类型相符',"
                        + "'factKeys':['F3']}]}");
        // The answer echoes the fingerprint it was built against.
        assertThat(data.path("contextSha256").asString()).isEqualTo(sha);
        assertThat(data.at("/candidates/0/decision").asString()).isEqualTo("CANDIDATE");
    }

    @Test
    void metadataCompletionFillsOnlyMissingFields() {
        var selection = new MetadataCompletionDirectory.Selection(List.of(CUSTOMER, ORDERS), List.of(61L));
        // The first reply proposes a display name for O2 and a glossary term for O1 with null
        // text. The second proposes a display name for O1.
        JsonNode data = runs.threeRuns("metadata-completion", body("selection", selection,
                        "contextSha256", completion.current(selection).contextSha256(), "prompt", "补全业务元数据"),
                "{'candidates':[{'objectKey':'O2','field':'displayName','text':'订单','termKeys':[],'reason':'表名orders',"
                        + "'evidenceKeys':['O2']},{'objectKey':'O1','field':'glossaryTerms','text':null,'termKeys':['G1'],"
                        + "'reason':'客户表','evidenceKeys':['O1','G1']}]}",
                "{'candidates':[{'objectKey':'O1','field':'displayName','text':'客户表','termKeys':[],'reason':'已有名称',"
                        + "'evidenceKeys':['O1']}]}");
        // Index 1 is O1's glossaryTerms candidate, which is also second in the reply. Its term key
        // survives even though its text is null.
        assertThat(data.at("/candidates/1/termKeys/0").asString()).isEqualTo("G1");
    }

    @Test
    void metadataGraphFindingsCiteTheSelectedFacts() {
        // Selection P28, object 71, mode LINEAGE, with E1 picked as the fact to explain. The first
        // reply cites E1 and the second cites E2.
        var selection = new MetadataGraphDirectory.Selection("P28", 71L, "LINEAGE");
        JsonNode data = runs.threeRuns("metadata-graph/explain", body("selection", selection,
                        "contextSha256", graphs.current(selection).contextSha256(), "factKeys", List.of("E1"),
                        "prompt", "解释这条血缘"),
                "{'findings':[{'explanation':'ODS客户的cust_id流向DWD客户','evidenceKeys':['E1'],'reviewHint':'核对作业配置'}]}",
                "{'findings':[{'explanation':'DWD客户流向报表','evidenceKeys':['E2'],'reviewHint':'核对报表'}]}");
        assertThat(data.at("/findings/0/evidenceKeys/0").asString()).isEqualTo("E1");
    }

    @Test
    void relationDeclarationsJoinSelectedEndpointsAndPassTheRelationRules() {
        var selection = new MetadataRelationDeclarationDirectory.Selection(List.of(CUSTOMER, ORDERS));
        // Selects both tables, with evidence S1 to S3, an empty prompt and consent set.
        JsonNode data = runs.threeRuns("metadata-relation-declarations/generate", body("selection", selection,
                        "contextSha256", relations.current(selection).contextSha256(),
                        "evidenceKeys", List.of("S1", "S2", "S3"), "prompt", "", "consent", true),
                "{'candidates':[{'leftKey':'T2','rightKey':'T1','kind':'DECLARES_DEPENDENCY',"
                        + "'evidenceKeys':['S3'],'reason':'订单引用客户编号'}]}",
                "{'candidates':[{'leftKey':'T1_F3','rightKey':'T2_F2','kind':'RELATED_TO',"
                        + "'evidenceKeys':['S3'],'reason':'编号关联'}]}");
        assertThat(data.at("/candidates/0/kind").asString()).isEqualTo("DECLARES_DEPENDENCY");
    }

    @Test
    void metaModelCandidatesUseRealFieldTypesAndTheUnsavedStructure() {
        var selection = new MetaModelAssistDirectory.Selection("TABLE_ASSET", "TABLE", List.of("SYSTEM_ASSET"));
        // The unsaved draft holds one required, single-valued string attribute, tableName, and no
        // relations.
        var draft = Map.of("attributes", List.of(Map.of("code", "tableName", "name", "表名", "propertyType", "string",
                "required", true, "multiValued", false, "sortOrder", 1)), "relations", List.of());
        // The first reply adds an integer rowCount citing MODEL and F2. The second types it long
        // and cites only MODEL.
        JsonNode data = runs.threeRuns("meta-model-structure", body("selection", selection,
                        "contextSha256", metaModels.current(selection).contextSha256(), "draft", draft,
                        "prompt", "补充常用属性"),
                "{'candidates':[{'kind':'ATTRIBUTE','operation':'ADD','code':'rowCount','name':'行数',"
                        + "'propertyType':'integer','relationType':null,'targetKey':null,'required':false,"
                        + "'multiValued':false,'description':null,'reason':'表资产常记录行数','evidenceKeys':['MODEL','F2']}]}",
                "{'candidates':[{'kind':'ATTRIBUTE','operation':'ADD','code':'rowCount','name':'行数',"
                        + "'propertyType':'long','relationType':null,'targetKey':null,'required':false,"
                        + "'multiValued':false,'description':null,'reason':'表资产常记录行数','evidenceKeys':['MODEL']}]}");
        // The reply has no warnings field, so the route itself attaches the two warnings on the
        // accepted candidate.
        assertThat(data.at("/candidates/0/warnings")).hasSize(2);
    }
}
