/*
 * Acts as the result-evidence provider when no real one is set up. configured reports false, and
 * every operation returns a rejection or a not-configured outcome with the code
 * METRIC_RESULT_EVIDENCE_NOT_CONFIGURED, without preparing, binding, executing or reading
 * anything.
 */
package cn.bririro.datagov.integration.metriccalculation;

import cn.bririro.datagov.integration.api.metriccalculation.MetricCalculationIntegrationService;
import cn.bririro.datagov.integration.api.scheduling.SchedulingIntegrationService;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
class NotConfiguredMetricCalculationResultEvidenceProvider implements MetricCalculationResultEvidenceProvider {
    /**
     * Returns false, so callers can see that no real evidence provider is behind this bean.
     */
    @Override
    public boolean configured() {
        return false;
    }

    @Override
    public PrepareOutcome prepare(MetricCalculationIntegrationService.SubmitCommand command,
            List<MetricCalculationIntegrationService.PhysicalSourceVersion> sources) {
        // Rejects before any source is read, with the same code as every other method here and a
        // Chinese message saying the provider is not configured.
        return PrepareOutcome.rejected("METRIC_RESULT_EVIDENCE_NOT_CONFIGURED", "指标有界结果证据提供器未配置");
    }

    @Override
    public BindingOutcome bindSubmission(long runId, String requestSha256,
            SchedulingIntegrationService.Outcome schedulingOutcome) {
        return BindingOutcome.rejected("METRIC_RESULT_EVIDENCE_NOT_CONFIGURED");
    }

    @Override
    public CallbackOutcome execute(CallbackCommand command) {
        // Reports failure, with no callback work done.
        return new CallbackOutcome(false, "METRIC_RESULT_EVIDENCE_NOT_CONFIGURED");
    }

    @Override
    public MetricCalculationIntegrationService.Outcome result(MetricCalculationIntegrationService.StatusCommand command,
            SchedulingIntegrationService.Outcome schedulingOutcome) {
        // Returns a not-configured outcome rather than an error, together with the code and the
        // Chinese message.
        return MetricCalculationIntegrationService.Outcome.notConfigured("METRIC_RESULT_EVIDENCE_NOT_CONFIGURED",
                "指标有界结果证据提供器未配置");
    }
}
