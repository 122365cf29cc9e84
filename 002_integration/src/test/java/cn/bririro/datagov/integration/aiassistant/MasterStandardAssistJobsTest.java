package cn.bririro.datagov.integration.aiassistant;

import static cn.bririro.datagov.integration.aiassistant.GovernanceAssistRuns.body;
import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.governance.api.externalstandard.ExternalStandardAssistDirectory;
import cn.bririro.datagov.governance.api.masterdata.MasterDataCompareDirectory;
import cn.bririro.datagov.governance.api.masterdatamodel.MasterModelAssistDirectory;
import cn.bririro.datagov.governance.api.masterdatasource.MasterSourceAuthorityDirectory;
import cn.bririro.datagov.governance.api.recordcomparison.RecordComparisonDirectory;
import cn.bririro.datagov.integration.IntegrationTestSupport;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import stubs.hosts.governance.ExternalStandardAssistStandIn;
import stubs.hosts.governance.MasterDataCompareStandIn;
import stubs.hosts.governance.MasterModelAssistStandIn;
import stubs.hosts.governance.MasterSourceAuthorityStandIn;
import stubs.hosts.governance.RecordComparisonStandIn;
import tools.jackson.databind.JsonNode;

/** A30–A33, A35: master model structure, source authority, master-data compare, record comparison, external standard. */
class MasterStandardAssistJobsTest extends IntegrationTestSupport {
    @Autowired MasterModelAssistStandIn masterModels;
    @Autowired MasterSourceAuthorityStandIn authorities;
    @Autowired MasterDataCompareStandIn masterData;
    @Autowired RecordComparisonStandIn comparisons;
    @Autowired ExternalStandardAssistStandIn standards;

    GovernanceAssistRuns runs;

    @BeforeEach
    void ready(@Autowired ApplicationContext context) {
        // this::call adapts the inherited HTTP call to the Caller interface. This keeps
        // GovernanceAssistRuns a plain helper rather than a subclass. The admin token is fetched
        // anew for each test.
        runs = new GovernanceAssistRuns(context, this::call, login("admin", "admin123"));
    }

    @Test
    void masterModelCandidatesComeBackAsTheDirectoryChecksThem() {
        var selection = new MasterModelAssistDirectory.Selection(81, 3, "OBJECTS");
        var customer = new MasterModelAssistDirectory.ModelObject("CUSTOMER", "客户", "MASTER", null, List.of(
                new MasterModelAssistDirectory.Attribute("CUSTOMER_NO", "客户编号", "STRING", true, true)));
        // The accepted reply has two candidates: an ADD of CUSTOMER_NAME citing O1 and
        // O1:CUSTOMER_NO, and an UPDATE of CUSTOMER_NO citing O9. The refused reply has a single
        // candidate of kind TABLE.
        JsonNode data = runs.threeRuns("master-model-structure", body("selection", selection,
                        "contextSha256", masterModels.current(selection).contextSha256(),
                        "draft", new MasterModelAssistDirectory.Draft(List.of(customer), List.of()), "prompt", "补充客户属性"),
                "{'candidates':[{'kind':'ATTRIBUTE','operation':'ADD','objectCode':'CUSTOMER','object':null,"
                        + "'attribute':{'attributeCode':'CUSTOMER_NAME','attributeName':'客户名称','dataType':'STRING',"
                        + "'businessKey':false,'required':true},'relation':null,'reason':'客户名称为常用属性',"
                        + "'evidenceKeys':['O1','O1:CUSTOMER_NO']},{'kind':'ATTRIBUTE','operation':'UPDATE',"
                        + "'objectCode':'CUSTOMER','object':null,'attribute':{'attributeCode':'CUSTOMER_NO',"
                        + "'attributeName':'客户号','dataType':'STRING','businessKey':true,'required':true},'relation':null,"
                        + "'reason':'统一名称','evidenceKeys':['O9']}]}",
                "{'candidates':[{'kind':'TABLE','operation':'ADD','objectCode':'CUSTOMER','object':null,"
                        + "'attribute':null,'relation':null,'reason':'新表','evidenceKeys':['O1']}]}");
        // Only one of the two candidates comes back, so the route drops a candidate it does not
        // accept instead of failing the whole reply. The survivor is the CUSTOMER_NAME addition.
        assertThat(data.path("candidates")).hasSize(1);
        assertThat(data.at("/candidates/0/attribute/attributeCode").asString()).isEqualTo("CUSTOMER_NAME");
        // The kept candidate carries a warning that asks for a manual check. This comes on top of
        // the model's own reason.
        assertThat(data.at("/candidates/0/warnings/0").asString()).contains("人工核对");
    }

    @Test
    void sourceAuthorityProposalIsCheckedByTheDirectory() {
        var selection = new MasterSourceAuthorityDirectory.Selection(91, 9102L, 912L,
                LocalDate.parse("2024-01-01"), LocalDate.parse("2030-01-01"));
        // The binding pairs the selection with the fingerprint the directory currently reports for
        // it. The route checks the model's proposal against that binding.
        var binding = new MasterSourceAuthorityDirectory.Binding(selection, authorities.current(selection).fingerprint());
        // The accepted reply cites S2 and R1. The refused reply cites only S9 with the same
        // priority 30, so the two replies differ in the keys they cite.
        JsonNode data = runs.threeRuns("master-source-authority", body("binding", binding, "prompt", "", "consent", true),
                "{'explanation':'S2可靠性未核实，与R1时段重叠','evidenceKeys':['S2','R1'],'priority':30,'reason':'可靠性待核实'}",
                "{'explanation':'S9更可靠','evidenceKeys':['S9'],'priority':30,'reason':'可靠'}");
        assertThat(data.at("/candidate/proposal/priority").asInt()).isEqualTo(30);
        // The answer echoes the fingerprint it was bound to. This lets a caller tie the proposal
        // back to the exact context it came from.
        assertThat(data.path("fingerprint").asString()).isEqualTo(binding.fingerprint());
    }

    @Test
    void masterDataCompareSuggestionsUseSelectedRecordsAndFields() {
        // The request selects three records and two field codes. The model's suggestions are
        // limited to these selected record and field sets.
        var request = new MasterDataCompareDirectory.Request(List.of(101L, 102L, 103L), List.of("CUSTOMER_NAME", "MOBILE"));
        // The accepted suggestion pairs R1 with R2 on CUSTOMER_NAME. The refused one pairs R2 with
        // R3 on ID_NO, which is not among the requested field codes.
        JsonNode data = runs.threeRuns("master-data-compare", body("prompt", "这些是同一客户吗", "recordIds", request.recordIds(),
                        "fieldCodes", request.fieldCodes(), "contextSha256", masterData.current(request).contextSha256()),
                "{'suggestions':[{'leftKey':'R1','rightKey':'R2','fields':['CUSTOMER_NAME'],"
                        + "'explanation':'名称值组相同而手机号不同','suggestedReview':'人工核对是否同一客户'}]}",
                "{'suggestions':[{'leftKey':'R2','rightKey':'R3','fields':['ID_NO'],"
                        + "'explanation':'证件号相同','suggestedReview':'核对证件'}]}");
        assertThat(data.at("/suggestions/0/fields/0").asString()).isEqualTo("CUSTOMER_NAME");
        // firstPrompt reads the first request the model received, which is the accepted run. The
        // prompt built from the directory includes at least one entry of kind CONFLICT.
        assertThat(runs.firstPrompt())
                .contains("\"kind\":\"CONFLICT\"");
    }

    @Test
    void recordComparisonDraftsTermsOnlyForSelectedEndpoints() {
        var selection = new RecordComparisonDirectory.Selection("P37", List.of(111L, 112L));
        // Only E1 is passed as evidence. The accepted reply cites E1 and drafts a term for T2. The
        // refused reply has no findings and drafts a term for T3 instead.
        JsonNode data = runs.threeRuns("record-comparison/candidates", body("selection", selection,
                        "contextSha256", comparisons.current(selection).contextSha256(), "evidenceKeys", List.of("E1"),
                        "prompt", "比较这两个术语"),
                "{'findings':[{'evidenceKeys':['E1'],'assessment':'REVIEW_REQUIRED','explanation':'已声明关联但定义不同',"
                        + "'reviewHint':'核对业务口径'}],'termDrafts':[{'subjectKey':'T2','definition':'购买商品或服务的个人客户',"
                        + "'businessDefinition':''}],'valueMatches':[]}",
                "{'findings':[],'termDrafts':[{'subjectKey':'T3','definition':'旧客户','businessDefinition':''}],"
                        + "'valueMatches':[]}");
        assertThat(data.at("/findings/0/assessment").asString()).isEqualTo("REVIEW_REQUIRED");
        assertThat(data.at("/termDrafts/0/subjectKey").asString()).isEqualTo("T2");
    }

    @Test
    void externalStandardMappingsCiteSelectedClauses() {
        var selection = new ExternalStandardAssistDirectory.Selection(131, "MAPPING", null, 141L);
        // The request offers source key C1 and target clause key T1. The refused reply maps C1 to
        // T2, a clause key outside that list.
        JsonNode data = runs.threeRuns("external-standard-assist/candidates", body("selection", selection,
                        "contextSha256", standards.current(selection).contextSha256(), "sourceKeys", List.of("C1"),
                        "targetClauseKeys", List.of("T1"), "prompt", "对照企业制度"),
                "{'mappings':[{'sourceKey':'C1','targetClauseKeys':['T1'],'relationType':'SUPPORTS',"
                        + "'basis':'两者都要求留存授权','reviewHint':'核对授权范围'}]}",
                "{'mappings':[{'sourceKey':'C1','targetClauseKeys':['T2'],'relationType':'SUPPORTS',"
                        + "'basis':'加密','reviewHint':'核对'}]}");
        assertThat(data.at("/mappings/0/relationType").asString()).isEqualTo("SUPPORTS");
        // The mapping run returns no changes alongside its mappings. Nothing is applied; the
        // mappings come back only as candidates.
        assertThat(data.path("changes")).isEmpty();
    }
}
