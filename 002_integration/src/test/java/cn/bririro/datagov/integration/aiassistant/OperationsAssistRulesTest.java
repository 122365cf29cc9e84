/*
 * Calls the static parse and input checks of the operations assistant policies directly, without a
 * Spring context. Each test builds a directory context by hand and feeds it a JSON draft written
 * with ' in place of ". It then expects either the parsed result or an AiProviderDomainException.
 * The tests cover metric formulas (atomic and derived), API model drafts, anomaly and root-cause
 * contexts, and batch-run check lists.
 */
package cn.bririro.datagov.integration.aiassistant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.bririro.datagov.dataops.api.batchjob.BatchJobRunAssistDirectory;
import cn.bririro.datagov.dataproduct.api.apidevelopment.ApiModelAssistDirectory;
import cn.bririro.datagov.dataproduct.api.metricformula.MetricFormulaDirectory;
import cn.bririro.datagov.governance.api.anomalydetection.AnomalySeriesDirectory;
import cn.bririro.datagov.governance.api.rootcause.RootCauseSeedDirectory;

import java.util.List;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/** The checks the operations assistants put on a model draft before anything reaches the user. */
class OperationsAssistRulesTest {
    private static final JsonMapper JSON = JsonMapper.builder().build();

    /**
     * Swaps every ' for " before parsing. Test drafts therefore cannot contain a literal
     * apostrophe in their text.
     */
    private static JsonNode json(String text) { return JSON.readTree(text.replace('\'', '"')); }

    /**
     * Two selected metrics, 7 and 8, and a source table t with three fields: decimal amount,
     * varchar region, and varchar phone, whose third Field argument is true. There is one fact,
     * F1, which every candidate below cites.
     */
    private static MetricFormulaDirectory.Context metricContext(String type) {
        var draft = new MetricFormulaDirectory.Draft(type, "n", "d", "s", "元", "DAY", null);
        var selection = new MetricFormulaDirectory.Selection(draft, List.of(7L, 8L), "t", List.of());
        return new MetricFormulaDirectory.Context(new MetricFormulaDirectory.Reference(selection, "0".repeat(64)),
                List.of(new MetricFormulaDirectory.Metric(7, "a", "元", "ATOMIC", "DAY", null, "SUM(x)"),
                        new MetricFormulaDirectory.Metric(8, "b", "元", "ATOMIC", "DAY", null, null)), List.of(),
                new MetricFormulaDirectory.Source("t", List.of(new MetricFormulaDirectory.Field("amount", "decimal(18,2)", false),
                        new MetricFormulaDirectory.Field("region", "varchar(8)", false),
                        new MetricFormulaDirectory.Field("phone", "varchar(20)", true))),
                List.of(new MetricFormulaDirectory.Fact("F1", "s", "v")), "scope");
    }

    /**
     * Builds one candidate for the given field. value is inserted as raw JSON, so callers must
     * quote strings themselves and can pass an array.
     */
    private static JsonNode formula(String field, String value) {
        return json("{'candidates':[{'field':'" + field + "','value':" + value + ",'reason':'r','factKeys':['F1']}]}");
    }

    @Test
    void metricFormulaAtomicCandidatesAggregateOnlyShownFieldsOfTheirType() {
        var atomic = metricContext("ATOMIC");
        // For an atomic metric, SUM(amount) and COUNT(region) are accepted. In the loop below, SUM
        // over the varchar region, COUNT over phone, an alias, and an unknown field are each
        // refused.
        assertThat(MetricFormulaAssistService.parse(formula("formulaText", "'SUM(amount)'"), atomic).getFirst().value())
                .isEqualTo("SUM(amount)");
        assertThat(MetricFormulaAssistService.parse(formula("formulaText", "'COUNT(region)'"), atomic)).hasSize(1);
        for (String rejected : List.of("'SUM(region)'", "'COUNT(phone)'", "'SUM(amount) AS s'", "'SUM(missing)'")) {
            assertThatThrownBy(() -> MetricFormulaAssistService.parse(formula("formulaText", rejected), atomic)).as(rejected)
                    .isInstanceOf(AiProviderDomainException.class);
        }
        // An atomic metric refuses formulaRefs. Only a derived metric refers to other metrics.
        assertThatThrownBy(() -> MetricFormulaAssistService.parse(formula("formulaRefs", "['M1','M2']"), atomic))
                .isInstanceOf(AiProviderDomainException.class);
    }

    @Test
    void metricFormulaRefusesUnknownKeysRepeatsAndStatements() {
        // With two selected metrics the valid keys are M1 and M2. The loop refuses M0 and M01,
        // refuses M3 as a key beyond the selection, and refuses a semicolon statement, a subquery
        // and a comment marker.
        var derived = metricContext("DERIVED");
        for (String text : List.of("'M0 + M1'", "'M01 + M2'", "'M3 + M1'", "'M1 + M2; drop x'", "'(select M1)'", "'M1 -- M2'")) {
            assertThatThrownBy(() -> MetricFormulaAssistService.parse(formula("formulaText", text), derived)).as(text)
                    .isInstanceOf(AiProviderDomainException.class);
        }
        // Listing the same metric twice in formulaRefs is refused.
        assertThatThrownBy(() -> MetricFormulaAssistService.parse(formula("formulaRefs", "['M1','M1']"), derived))
                .isInstanceOf(AiProviderDomainException.class);
        // Two candidates for the same field, unit, are refused even though they are identical.
        var twice = json("{'candidates':[{'field':'unit','value':'元','reason':'r','factKeys':['F1']},"
                + "{'field':'unit','value':'元','reason':'r','factKeys':['F1']}]}");
        assertThatThrownBy(() -> MetricFormulaAssistService.parse(twice, derived)).isInstanceOf(AiProviderDomainException.class);
    }

    @Test
    void apiModelQueryParametersOutsideTheFieldsAreOnlyPagingControls() {
        // A GET on /x that exposes one field, sku. Any other query parameter has to justify itself
        // as a paging control.
        var context = new ApiModelAssistDirectory.Context(new ApiModelAssistDirectory.Selection(1), "0".repeat(64), "GET", "/x",
                List.of(new ApiModelAssistDirectory.Field("sku", "STRING", false)), List.of());
        String draft = "{'requestParameters':[{'name':'page','location':'QUERY','valueType':'INTEGER','required':false,"
                + "'maxLength':4,'description':'页'}],'responseFields':[{'ordinal':1,'name':'sku','valueType':'STRING',"
                + "'nullable':false,'description':'编码'}],'pagination':{'enabled':%s,'pageParameter':%s,'sizeParameter':%s,"
                + "'defaultPageSize':%d,'maxPageSize':%d},'errors':[{'code':'E','httpStatus':404,'description':'无'}]}";
        // With pagination enabled and named page and size, the query parameter page is accepted
        // because it is the paging control.
        var paged = ApiModelAssistPolicy.parse(json(draft.formatted("true", "'page'", "'size'", 20, 100)), context, List.of("sku"), JSON);
        assertThat(paged.pagination().pageParameter()).isEqualTo("page");
        // The same draft with pagination disabled is refused. page is then neither a field nor a
        // paging parameter.
        assertThatThrownBy(() -> ApiModelAssistPolicy.parse(json(draft.formatted("false", "null", "null", 0, 0)), context,
                List.of("sku"), JSON)).isInstanceOf(AiProviderDomainException.class);
        // A field list that names sku twice is refused before any draft is read.
        assertThatThrownBy(() -> ApiModelAssistPolicy.fields(context, List.of("sku", "sku")))
                .isInstanceOf(AiProviderDomainException.class);
    }

    @Test
    void anomalyAndRootCauseContextsAreBoundedAndCandidatesCitedOnce() {
        var points = List.of(new AnomalySeriesDirectory.Point("P1", "t", 1), new AnomalySeriesDirectory.Point("P2", "t", 2),
                new AnomalySeriesDirectory.Point("P3", "t", 3));
        var short_ = new AnomalySeriesDirectory.Context(new AnomalySeriesDirectory.Selection(1), "f", points,
                new AnomalySeriesDirectory.Evaluation("Z", 1, 1, 1, 3, false),
                List.of(new AnomalySeriesDirectory.ThresholdOption("T1", 2, 0, 4)), "scope");
        // input refuses this three-point series before any prompt is built.
        assertThatThrownBy(() -> AnomalySeriesAssistPolicy.input(short_, "为何")).isInstanceOf(AiProviderDomainException.class);

        var context = new RootCauseSeedDirectory.Context(new RootCauseSeedDirectory.Selection(1), "f",
                List.of(new RootCauseSeedDirectory.Fact("F1", "LINEAGE", "a", "d")),
                List.of(new RootCauseSeedDirectory.Candidate("C1", "a", 1, List.of("F1"))), "scope");
        // The single hypothesis cites fact F1 under candidate C1, the only candidate in the
        // context, and C1 itself lists F1 as its evidence.
        var once = "{'candidateKey':'C1','text':'假设','evidenceKeys':['F1']}";
        assertThat(RootCauseSeedAssistPolicy.parse(json("{'hypotheses':[" + once + "],'reviewNotes':'n'}"), context)
                .hypotheses()).hasSize(1);
        // The same hypothesis given twice is refused. Each candidate may be cited only once.
        assertThatThrownBy(() -> RootCauseSeedAssistPolicy.parse(json("{'hypotheses':[" + once + "," + once
                + "],'reviewNotes':'n'}"), context)).isInstanceOf(AiProviderDomainException.class);
        // Review notes that contain a relative path are refused, even though the hypothesis itself
        // is valid.
        assertThatThrownBy(() -> RootCauseSeedAssistPolicy.parse(json("{'hypotheses':[" + once
                + "],'reviewNotes':'see ../etc'}"), context)).isInstanceOf(AiProviderDomainException.class);
    }

    @Test
    void batchRunChecksCiteTheirOwnFactAndClaimNoRecovery() {
        var facts = new java.util.ArrayList<BatchJobRunAssistDirectory.Fact>();
        // Facts F1 to F8. Each check below may cite only the fact that belongs to it.
        for (int i = 1; i <= 8; i++) facts.add(new BatchJobRunAssistDirectory.Fact("F" + i, "n", "v"));
        var context = new BatchJobRunAssistDirectory.Context(new BatchJobRunAssistDirectory.Selection(1, "n"), "f",
                facts, List.of(), "b");
        String entry = "{'check':'RECORD_ENTRY_UNAVAILABLE','factKeys':['F7'],'explanation':'%s'}";
        String snapshot = "{'check':'VERIFY_SNAPSHOT','factKeys':['%s'],'explanation':'核对快照'}";
        // The entry check citing F7 together with a snapshot check citing F5 is accepted. The same
        // list with the snapshot check citing F4 is refused.
        assertThat(BatchJobRunAssistPolicy.parse(json("{'items':[" + entry.formatted("核对入口") + ","
                + snapshot.formatted("F5") + "]}"), context).items()).hasSize(2);
        assertThatThrownBy(() -> BatchJobRunAssistPolicy.parse(json("{'items':[" + entry.formatted("核对入口") + ","
                + snapshot.formatted("F4") + "]}"), context)).isInstanceOf(AiProviderDomainException.class);
        // An explanation that advises a retry is refused even though the check and its fact are
        // valid.
        assertThatThrownBy(() -> BatchJobRunAssistPolicy.parse(json("{'items':[" + entry.formatted("重试即可") + "]}"), context))
                .isInstanceOf(AiProviderDomainException.class);
        // A context whose fourth argument is null is refused by input, before any prompt is built.
        assertThatThrownBy(() -> BatchJobRunAssistPolicy.input(new BatchJobRunAssistDirectory.Context(context.selection(), "f",
                facts, null, "b"), "q")).isInstanceOf(AiProviderDomainException.class);
    }
}
