/*
 * Publishes alert-observation lookups as a Dubbo service and hands each request unchanged to the
 * metric history result service.
 */
package cn.bririro.datagov.integration.metriccalculation;

import cn.bririro.datagov.integration.api.metriccalculation.MetricAlertObservationDirectory;

import org.apache.dubbo.config.annotation.DubboService;

/**
 * With retries = 0, the Dubbo client does not resend a failed call; each call may take up to 30000
 * ms.
 */
@DubboService(version = "1.0.0", group = "aixun-datagov-metric-alert-observation", timeout = 30000, retries = 0)
public class MetricAlertObservationService implements MetricAlertObservationDirectory {

    private final MetricHistoryResultService histories;

    public MetricAlertObservationService(MetricHistoryResultService histories) {
        this.histories = histories;
    }

    @Override
    public Observation require(Request request) {
        return histories.alertObservation(request);
    }
}
