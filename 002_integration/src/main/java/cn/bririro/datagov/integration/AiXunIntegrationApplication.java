/*
 * Starts the integration service as a Spring Boot application with Dubbo enabled, and binds
 * M2IntegrationProperties and OpenMetadataProperties from configuration so other beans can inject
 * them.
 */
package cn.bririro.datagov.integration;

import cn.bririro.datagov.integration.m2.M2IntegrationProperties;
import cn.bririro.datagov.integration.metamodel.OpenMetadataProperties;

import org.apache.dubbo.config.spring.context.annotation.EnableDubbo;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

/**
 * Dubbo scanning defaults to this class's package tree.
 */
@EnableDubbo
@EnableConfigurationProperties({M2IntegrationProperties.class, OpenMetadataProperties.class})
@SpringBootApplication
public class AiXunIntegrationApplication {

    public static void main(String[] args) {
        SpringApplication.run(AiXunIntegrationApplication.class, args);
    }
}
