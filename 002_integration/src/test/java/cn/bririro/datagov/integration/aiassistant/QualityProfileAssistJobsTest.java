/*
 * Runs the quality-model, quality-model-review, quality-issue, remediation and profile-evidence
 * assistants through GovernanceAssistRuns as the admin. Each test builds a selection, takes the
 * fingerprint or contextSha256 from the matching directory bean's current reading, and passes one
 * reply expected accepted and one expected refused to threeRuns. The checks cover what comes back:
 * fields derived from the selection, keys mapped to ids, and text the model sent or received.
 */
package cn.bririro.datagov.integration.aiassistant;

import static cn.bririro.datagov.integration.aiassistant.GovernanceAssistRuns.body;
import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.datagov.governance.api.dataprofile.ProfileEvidenceDirectory;
import cn.bririro.datagov.governance.api.qualityissue.QualityIssueAssistDirectory;
import cn.bririro.datagov.governance.api.qualitymodel.QualityModelAssistDirectory;
import cn.bririro.datagov.governance.api.qualitymodel.QualityModelReviewDirectory;
import cn.bririro.datagov.governance.api.qualityremediation.QualityRemediationAssistDirectory;
import cn.bririro.datagov.integration.IntegrationTestSupport;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import stubs.hosts.governance.ProfileEvidenceStandIn;
import stubs.hosts.governance.QualityIssueAssistStandIn;
import stubs.hosts.governance.QualityModelAssistStandIn;
import stubs.hosts.governance.QualityModelReviewStandIn;
import stubs.hosts.governance.QualityRemediationAssistStandIn;
import tools.jackson.databind.JsonNode;

/** A36–A40: quality model candidates and review, quality issue, remediation, profile evidence. */
class QualityProfileAssistJobsTest extends IntegrationTestSupport {
    /**
     * Shared with AssetMetadataAssistJobsTest, so both tests use the same customer asset.
     */
    static final String CUSTOMER = AssetMetadataAssistJobsTest.CUSTOMER;

    @Autowired QualityModelAssistStandIn qualityModels;
    @Autowired QualityModelReviewStandIn reviews;
    @Autowired QualityIssueAssistStandIn issues;
    @Autowired QualityRemediationAssistStandIn remediations;
    @Autowired ProfileEvidenceStandIn profiles;

    /**
     * Rebuilt before each test with the inherited call method and a fresh admin token.
     */
    GovernanceAssistRuns runs;

    @BeforeEach
    void ready(@Autowired ApplicationContext context) {
        runs = new GovernanceAssistRuns(context, this::call, login("admin", "admin123"));
    }

    @Test
    void qualityModelCandidateChecksOnlySelectedFields() {
        var selection = new QualityModelAssistDirectory.Selection(151, CUSTOMER, List.of("customer_name"));
        // Replies are written with single quotes, as are the other replies passed to threeRuns.
        String metric = "{'metricName':'客户名称完整率','checkFields':[%s],'scoring':{'numerator':'客户名称非空的记录数',"
                + "'denominator':'客户记录总数','emptyCase':'NOT_EVALUATED','unit':'百分比','timeWindow':'每日全量'},"
                + "'thresholdOperator':'GE','thresholdValue':'99','thresholdUpperValue':null,'weight':'40',"
                + "'targetValue':'99.5','weightReason':'核心字段','reviewNotes':'确认空值口径'}";
        // Only customer_name is selected; the accepted metric checks it, while the refused one
        // checks mobile_phone, which is outside the selection.
        JsonNode data = runs.threeRuns("quality-model/candidates", body("selection", selection,
                        "fingerprint", qualityModels.current(selection).fingerprint(), "draft", Map.of(),
                        "prompt", "起草完整性指标"),
                metric.formatted("'customer_name'"), metric.formatted("'mobile_phone'"));
        // The reply has no calculationDefinition, yet the candidate carries one starting with the
        // checked fields, so checkFields ['customer_name'] yields "检查字段：customer_name。".
        assertThat(data.at("/candidate/fields/calculationDefinition").asString()).startsWith("检查字段：customer_name。");
        assertThat(data.at("/candidate/fields/thresholdValue").asString()).isEqualTo("99");
    }

    @Test
    void qualityModelReviewProposalIsCheckedByTheDirectory() {
        // Two references, QM-1 at 2 and QM-2 at 1, are bound by the fingerprint that the reviews
        // bean reports for this selection.
        var selection = new QualityModelReviewDirectory.Selection(151, List.of(
                new QualityModelReviewDirectory.Reference("QM-1", 2), new QualityModelReviewDirectory.Reference("QM-2", 1)));
        var binding = new QualityModelReviewDirectory.Binding(selection, reviews.current(selection).fingerprint());
        JsonNode data = runs.threeRuns("quality-model-review", body("binding", binding, "prompt", "两个指标口径一致吗",
                        "consent", true),
                "{'findings':[{'metricKeys':['M1','M2'],'explanation':'两指标都以客户总数为分母','checks':['确认客户总数口径']}],"
                        + "'proposals':[{'metricKey':'M1','weight':'35.50','calculationDefinition':'客户名称非空数除以客户总数',"
                        + "'reason':'与手机号指标平衡'}]}",
                "{'findings':[{'metricKeys':['M3'],'explanation':'订单金额','checks':['核对']}],'proposals':[]}");
        // The proposal keyed M1 comes back under metricId QM-1, the first reference, with weight
        // "35.50" kept as the same string; the refused reply names M3, although only two metrics
        // are selected.
        assertThat(data.at("/proposals/0/proposal/metricId").asString()).isEqualTo("QM-1");
        assertThat(data.at("/proposals/0/proposal/weight").asString()).isEqualTo("35.50");
    }

    @Test
    void qualityIssueDraftAssignsOnlyOfferedOwners() {
        // Only U1 is accepted as an owner here; the refused draft names U9.
        var selection = new QualityIssueAssistDirectory.Selection(161, List.of(1L, 2L));
        String draft = "{'title':'客户名称空值率超限','impactSummary':'可能影响客户触达','severity':'HIGH',"
                + "'priorityReason':'配置为高严重度','ownerKey':'%s','assignmentReason':'当前部门候选','reviewNotes':'核对下游报表'}";
        JsonNode data = runs.threeRuns("quality-issue/candidates", body("selection", selection,
                        "fingerprint", issues.current(selection).fingerprint(), "prompt", "起草问题单"),
                draft.formatted("U1"), draft.formatted("U9"));
        assertThat(data.at("/candidate/ownerKey").asString()).isEqualTo("U1");
        // The reply's impactSummary is returned behind the prefix "待核查的影响建议", so a model sentence
        // is marked as a suggestion still to be checked.
        assertThat(data.at("/candidate/impactSummary").asString()).startsWith("待核查的影响建议");
    }

    @Test
    void qualityRemediationPlanHasNoExecutableSteps() {
        var selection = new QualityRemediationAssistDirectory.Selection(171, 172);
        String plan = "{'cause':'上游录入未校验必填','steps':[{'title':'增加必填校验','instruction':'%s'}],"
                + "'verificationCases':[{'check':'抽查新增客户','expected':'客户名称均非空'}],'reviewNotes':'需业务确认'}";
        // The fingerprint comes through current(selection).binding(), and the draft is three empty
        // texts.
        JsonNode data = runs.threeRuns("quality-remediation/candidates", body("selection", selection,
                        "fingerprint", remediations.current(selection).binding().fingerprint(),
                        "draft", new QualityRemediationAssistDirectory.TextDraft("", "", ""), "prompt", "起草整改方案"),
                plan.formatted("在CRM录入界面将客户名称设为必填"), plan.formatted("DROP TABLE customer"));
        assertThat(data.at("/candidate/steps/0/title").asString()).isEqualTo("增加必填校验");
    }

    @Test
    void profileFindingsCiteTheCheckedColumns() {
        var selection = new ProfileEvidenceDirectory.Selection(181, List.of("customer_name", "mobile_phone"));
        // Two columns are selected; the accepted reply cites C2, while the refused one cites C3.
        JsonNode data = runs.threeRuns("profile-evidence", body("selection", selection,
                        "contextSha256", profiles.current(selection).contextSha256(), "prompt", "解释空值情况"),
                "{'findings':[{'columnKey':'C2','explanation':'手机号码空值率0.3000','reviewHint':'核对是否允许为空'}]}",
                "{'findings':[{'columnKey':'C3','explanation':'创建时间','reviewHint':'核对'}]}");
        assertThat(data.at("/findings/0/columnKey").asString()).isEqualTo("C2");
        // The prompt carries the null rate of 0.3000 that the accepted explanation quotes.
        assertThat(runs.firstPrompt())
                .contains("\"nullRate\":\"0.3000\"");
    }
}
