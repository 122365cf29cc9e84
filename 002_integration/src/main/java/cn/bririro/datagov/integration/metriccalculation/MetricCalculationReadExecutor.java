/*
 * Runs a compiled aggregate plan against one pinned physical source version for a run, returning a
 * result summary, its canonical JSON form and a SHA-256 of it.
 */
package cn.bririro.datagov.integration.metriccalculation;

import cn.bririro.datagov.integration.api.metriccalculation.MetricCalculationIntegrationService;

interface MetricCalculationReadExecutor {
    Execution execute(
            long runId,
            long organizationId,
            MetricCalculationIntegrationService.PhysicalSourceVersion sourceVersion,
            MetricCalculationAggregatePlan.Compiled plan);

    record Execution(MetricCalculationIntegrationService.ResultSummary summary, String canonicalJson, String summarySha256) {
    }
}
