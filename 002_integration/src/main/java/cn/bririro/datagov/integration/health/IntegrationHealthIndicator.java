/*
 * Reports the integration service as UP to Spring Boot's health contributors, with a fixed set of
 * details; no dependency is probed, so every call returns the same answer, including
 * externalComponents NOT_INTEGRATED.
 */
package cn.bririro.datagov.integration.health;

import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;
import org.springframework.stereotype.Component;

/**
 * 数据集成健康指示器。
 *
 * <p>指示器只证明集成服务自身已启动，不宣称外部依赖已接入。</p>
 */
@Component("integrationContextHealthIndicator")
public class IntegrationHealthIndicator implements HealthIndicator {
    @Override
    public Health health() {
        return Health.up()
                .withDetail("unit", "integration")
                .withDetail("service", "aixun-integration")
                .withDetail("activationMilestone", "M1")
                .withDetail("externalComponents", "NOT_INTEGRATED")
                .build();
    }
}
