/*
 * These tests check the pure policy functions behind three assistants without starting Spring.
 * They project saved HIVE rows into the five golden stages, classify the span of a chain stage,
 * and check model drafts against a golden-stage projection and against component observation
 * facts. The fixtures share one run binding, RUN, so every saved row built by saved() belongs to
 * run "7" with request "r-1". Drafts are written as single-quoted JSON and parsed through json().
 * Each rejection is expected to surface as AiProviderDomainException.
 */
package cn.bririro.datagov.integration.aiassistant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.bririro.datagov.dataops.api.golden.GoldenRunStageDirectory;
import cn.bririro.datagov.integration.collectionnode.ComponentNodeObservationApi;
import cn.bririro.datagov.integration.m2.GoldenStageProjectionRepository.Saved;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/** The rules the chain-stage, golden-stage and observation assistants put on saved records and model drafts. */
class ChainAndNodeAssistRulesTest {
    /**
     * One mapper is built once and shared; it is used only to turn draft text into a JsonNode.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();
    /**
     * This binding is for run "7" with request id "r-1", status FAILED and run type NORMAL. The
     * projection compares the request id on saved rows against this binding, so a row for "r-2" is
     * refused.
     */
    private static final GoldenRunStageDirectory.Binding RUN =
            new GoldenRunStageDirectory.Binding("7", 1, "B-1", "r-1", "FAILED", "NORMAL", "t", "0".repeat(64));

    /**
     * Each single quote is swapped for a double quote before parsing, which keeps the drafts free
     * of escapes. Because of this, draft text may not contain a real apostrophe.
     */
    private static JsonNode json(String text) { return JSON.readTree(text.replace('\'', '"')); }

    /**
     * Only the stage name, request id, status, attempt count and times vary between rows. The end
     * time fills two slots of the record.
     */
    private static Saved saved(String name, String requestId, String status, int attempts, String start, String end) {
        return new Saved(1, 7, "B-1", requestId, name, status, attempts, 1, start, end, end, null);
    }

    /**
     * The projection puts HIVE in second place, so get(1) picks it out. "R1.S2" is the key handed
     * to the chain-stage policy for that stage.
     */
    private static String span(String status, int attempts, String start, String end) {
        var stage = GoldenStageProjectionService.stages(RUN, List.of(saved("HIVE", "r-1", status, attempts, start, end))).get(1);
        return ChainStageAssistPolicy.stage("R1.S2", stage).spanState();
    }

    @Test
    void goldenProjectionTakesOnlyTheRunsOwnRowsAndFillsTheMissingStages() {
        // A single saved HIVE row still yields five stages. HIVE sits second, and the four stages
        // with no row read NOT_RECORDED.
        var stages = GoldenStageProjectionService.stages(RUN, List.of(saved("HIVE", "r-1", "FAILED", 1, null, null)));
        assertThat(stages).extracting(GoldenStageProjectionService.Stage::status)
                .containsExactly("NOT_RECORDED", "FAILED", "NOT_RECORDED", "NOT_RECORDED", "NOT_RECORDED");
        // Two row sets must be refused: one row stamped with another request ("r-2"), and the same
        // HIVE row given twice.
        for (var rows : List.of(List.of(saved("HIVE", "r-2", "FAILED", 1, null, null)),
                List.of(saved("HIVE", "r-1", "FAILED", 1, null, null), saved("HIVE", "r-1", "FAILED", 1, null, null)))) {
            assertThatThrownBy(() -> GoldenStageProjectionService.stages(RUN, rows)).isInstanceOf(AiProviderDomainException.class);
        }
        // A zero-padded run id is refused rather than read as 7.
        assertThatThrownBy(() -> GoldenStageProjectionService.id("007")).isInstanceOf(AiProviderDomainException.class);
        // Error codes map as follows: HIVE_FAILED gives RECORDED_STAGE_FAILURE, the controlled
        // dependency failure gives CONTROLLED_HIVE_FAILURE, an unknown code such as "X" gives
        // OTHER_RECORDED_ERROR, and an empty code gives NOT_RECORDED.
        assertThat(List.of("HIVE_FAILED", "M2_CONTROLLED_HIVE_DEPENDENCY_FAILURE", "X", ""))
                .map(GoldenStageProjectionService::error).containsExactly("RECORDED_STAGE_FAILURE",
                        "CONTROLLED_HIVE_FAILURE", "OTHER_RECORDED_ERROR", "NOT_RECORDED");
    }

    @Test
    void chainStageSpanIsOnlyTheSavedTimesOfAFinishedStage() {
        String start = "2025-06-06T10:00:00";
        // A finished first attempt whose end is 2.5 s after its start is reported as a plain saved
        // span.
        assertThat(span("SUCCEEDED", 1, start, "2025-06-06T10:00:02.500")).isEqualTo("SAVED_LOCAL_TIME_SPAN");
        // The times are the same as above, but three attempts turn the result into a span that
        // covers all attempts together.
        assertThat(span("FAILED", 3, start, "2025-06-06T10:00:02.500")).isEqualTo("COMBINED_ATTEMPTS_SPAN");
        // Zero attempts with no times is read as a reused stage that was never measured.
        assertThat(span("SUCCEEDED", 0, null, null)).isEqualTo("REUSED_UNMEASURED");
        // An end one hour before the start makes the span INVALID_TIME.
        assertThat(span("FAILED", 1, start, "2025-06-06T09:00:00")).isEqualTo("INVALID_TIME");
        // A stage still RUNNING, with no end time, has no span.
        assertThat(span("RUNNING", 1, start, null)).isEqualTo("NOT_RECORDED");
    }

    @Test
    void goldenStageDirectionsMustFitTheSavedStatusAndRunType() {
        // In this projection S2 is the FAILED HIVE stage and S1, S3, S4 and S5 are NOT_RECORDED.
        var projection = new GoldenStageProjectionService.Projection("7", "0".repeat(64), "FAILED", "NORMAL", "t",
                GoldenStageProjectionService.stages(RUN, List.of(saved("HIVE", "r-1", "FAILED", 1, null, null))),
                "NOT_RECORDED", "SAVED_STAGE_RECORDS_ONLY");
        String draft = "{'items':[{'stageKey':'%s','direction':'%s','explanation':'%s'}],'countsBoundary':'NOT_RECORDED'}";
        // RECORD_MISSING is accepted on S1, a stage that has no saved row.
        assertThat(GoldenStageAssistPolicy.parse(json(draft.formatted("S1", "RECORD_MISSING", "未登记")), projection)
                .items()).hasSize(1);
        // Each row is parsed on its own and must be refused. The rows are RECORD_MISSING on the
        // recorded S2, the VERIFY_UNKNOWN and VERIFY_REUSED_STAGE directions on S2,
        // READ_SAVED_STAGE on S2 with this explanation, and S6, which lies beyond the five stages.
        for (String[] rejected : new String[][] {{"S2", "RECORD_MISSING", "未登记"}, {"S2", "VERIFY_UNKNOWN", "未知"},
                {"S2", "VERIFY_REUSED_STAGE", "沿用"}, {"S2", "READ_SAVED_STAGE", "重试即可"}, {"S6", "READ_SAVED_STAGE", "x"}}) {
            assertThatThrownBy(() -> GoldenStageAssistPolicy.parse(json(draft.formatted((Object[]) rejected)), projection))
                    .as(String.join(",", rejected)).isInstanceOf(AiProviderDomainException.class);
        }
    }

    @Test
    void observationDirectionsNeedTheFactsThatBackThem() {
        List<ComponentNodeObservationApi.Fact> facts = new ArrayList<>();
        String[] values = {"2.3.13", "2.3.12", "MISMATCH", "WORKER", "UNKNOWN", "true", "-", "-", "NONE",
                "HISTORICAL_ONLY", "UNKNOWN", "ENABLED"};
        // The facts are keyed F1 to F12 in array order, so F2 holds "2.3.12", F3 holds "MISMATCH",
        // F4 holds "WORKER", F5 holds "UNKNOWN", F6 holds "true" and F9 holds "NONE".
        for (int i = 0; i < values.length; i++) facts.add(new ComponentNodeObservationApi.Fact("F" + (i + 1), "K", values[i]));
        // The context's freshness HISTORICAL_ONLY and liveHealth UNKNOWN are the same values the
        // draft template states at its top level.
        var context = new ComponentNodeObservationApi.Context(null, "0".repeat(64), "RECORDED", facts,
                "HISTORICAL_ONLY", "UNKNOWN", true);
        String draft = "{'items':[{'direction':'%s','factKeys':%s,'explanation':'%s'}],"
                + "'liveHealth':'UNKNOWN','freshness':'HISTORICAL_ONLY'}";
        // Two drafts are accepted: VERSION_REVIEW citing F2 and F3, and WORKER_SIGNAL citing F4
        // and F5.
        for (String[] accepted : new String[][] {{"VERSION_REVIEW", "['F2','F3']", "版本不同"},
                {"WORKER_SIGNAL", "['F4','F5']", "未观察"}}) {
            assertThat(ComponentObservationAssistPolicy.parse(json(draft.formatted((Object[]) accepted)), context)
                    .items()).hasSize(1);
        }
        // Three drafts are refused: VERSION_REVIEW citing F3 alone, OBSERVATION_FAILURE citing F9,
        // and MANUAL_REVIEW citing F6 with this explanation.
        for (String[] rejected : new String[][] {{"VERSION_REVIEW", "['F3']", "版本不同"},
                {"OBSERVATION_FAILURE", "['F9']", "失败"}, {"MANUAL_REVIEW", "['F6']", "当前在线"}}) {
            assertThatThrownBy(() -> ComponentObservationAssistPolicy.parse(json(draft.formatted((Object[]) rejected)), context))
                    .as(rejected[0]).isInstanceOf(AiProviderDomainException.class);
        }
    }
}
