package cn.bririro.datagov.integration.aiassistant;

import static cn.bririro.datagov.integration.aiassistant.GovernanceAssistRuns.body;
import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.integration.IntegrationTestSupport;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import stubs.hosts.governance.ModelEngineeringAssistStandIn;
import stubs.hosts.governance.NativeClassificationStandIn;
import stubs.hosts.governance.SemanticClassificationStandIn;
import tools.jackson.databind.JsonNode;

/** A41–A43: semantic and native classification, model-engineering mapping. */
class ClassificationModelAssistJobsTest extends IntegrationTestSupport {
    /**
     * The customer key is shared with AssetMetadataAssistJobsTest, so both suites read the same
     * seeded asset.
     */
    static final String CUSTOMER = AssetMetadataAssistJobsTest.CUSTOMER;

    @Autowired SemanticClassificationStandIn semantic;
    @Autowired NativeClassificationStandIn nativeRules;
    @Autowired ModelEngineeringAssistStandIn engineering;

    GovernanceAssistRuns runs;

    @BeforeEach
    void ready(@Autowired ApplicationContext context) {
        runs = new GovernanceAssistRuns(context, this::call, login("admin", "admin123"));
    }

    @Test
    void semanticSuggestionsUseTheRequestedVocabulary() {
        // The accepted suggestion uses F4, K3 and L2, all of which are in the requested lists. The
        // refused one names K2, which is outside the classificationKeys K1 and K3.
        JsonNode data = runs.threeRuns("semantic-classification/" + CUSTOMER + "/candidates", body("prompt", "建议分类",
                        "contextSha256", semantic.current(CUSTOMER).contextSha256(), "fieldKeys", List.of("F2", "F4"),
                        "classificationKeys", List.of("K1", "K3"), "levelKeys", List.of("L2")),
                "{'suggestions':[{'fieldKey':'F4','classificationKey':'K3','levelKey':'L2','reason':'手机号码属于联系信息，需人工核实'}]}",
                "{'suggestions':[{'fieldKey':'F4','classificationKey':'K2','levelKey':'L2','reason':'身份信息'}]}");
        assertThat(data.at("/suggestions/0/classificationKey").asString()).isEqualTo("K3");
    }

    @Test
    void nativeSuggestionsExplainSelectedRuleMatches() {
        // Only M2 and M3 are selected, so the explanation of M2 is accepted and the one of M1 is
        // refused.
        JsonNode data = runs.threeRuns("native-classification/" + CUSTOMER + "/candidates", body("prompt", "解释命中",
                        "contextSha256", nativeRules.current(CUSTOMER).contextSha256(), "matchKeys", List.of("M2", "M3")),
                "{'suggestions':[{'matchKey':'M2','explanation':'字段名含id_card命中身份证规则','reviewHint':'核对字段实际内容'}]}",
                "{'suggestions':[{'matchKey':'M1','explanation':'表名命中客户规则','reviewHint':'核对'}]}");
        assertThat(data.at("/suggestions/0/matchKey").asString()).isEqualTo("M2");
        // Only selected matches reach the prompt. One rule's label is expected to appear in it and
        // another rule's label must not.
        assertThat(runs.firstPrompt())
                .contains("身份证号识别").doesNotContain("客户表识别");
    }

    @Test
    void modelEngineeringRelationsJoinSelectedColumns() {
        // The tables are 191 and 192. The refused reply uses "T2" as a sourceKey, which is a table
        // key and not one of the selected column keys T1_C1 and T2_C2.
        JsonNode data = runs.threeRuns("model-engineering-assist/191/192/candidates", body("prompt", "建议业务名称和关系",
                        "contextSha256", engineering.current(191, 192).contextSha256(),
                        "selectedKeys", List.of("T1_C1", "T2_C2")),
                "{'names':[{'key':'T2_C2','name':'下单客户编号','description':''}],"
                        + "'relations':[{'sourceKey':'T2_C2','targetKey':'T1_C1','description':'同名编号字段，需人工验证'}]}",
                "{'names':[],'relations':[{'sourceKey':'T2','targetKey':'T1_C1','description':'订单属于客户'}]}");
        assertThat(data.at("/candidate/relations/0/targetKey").asString()).isEqualTo("T1_C1");
    }
}
