/*
 * Binds settings under datagov.openmetadata: API base URL, token secret reference and directory,
 * and millisecond timeouts; apiUrl and tokenRef have no defaults and the adapter rejects blanks.
 */
package cn.bririro.datagov.integration.metamodel;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "datagov.openmetadata")
public class OpenMetadataProperties {
    private String apiUrl;
    private String tokenRef;
    private String secretRoot = "/run/secrets/aixun-datagov";
    private int connectTimeoutMillis = 2000;
    private int readTimeoutMillis = 4000;
    private int pipelineDeployReadTimeoutMillis = 15000;
}
