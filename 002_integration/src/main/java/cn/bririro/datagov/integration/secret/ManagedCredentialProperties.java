/*
 * Binds datagov.managed-credentials settings: a root directory for managed secret files, with a
 * fixed default, and two flags that start false.
 */
package cn.bririro.datagov.integration.secret;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "datagov.managed-credentials")
public class ManagedCredentialProperties {

    private String root = "/var/lib/aixun-datagov/managed-secrets";
    private boolean allowInsecureLocalHttp;
    private boolean localNonProduction;
}
