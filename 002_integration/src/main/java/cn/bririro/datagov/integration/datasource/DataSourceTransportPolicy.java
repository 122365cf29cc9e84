/*
 * Enforces transport rules with validation exceptions. Credential submissions must arrive over
 * HTTPS. PostgreSQL and Kingbase connections must set useSsl to "true". Each rule is waived only
 * when the properties report a local non-production environment that also allows insecure local
 * HTTP.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.datagov.integration.secret.ManagedCredentialProperties;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public final class DataSourceTransportPolicy {
    private final ManagedCredentialProperties properties;

    public DataSourceTransportPolicy(ManagedCredentialProperties properties) {
        this.properties = properties;
    }

    public void requireSecureCredentialInput(HttpServletRequest request) {
        // Accepts either a secure request or an X-Forwarded-Proto header equal to https in any
        // letter case.
        if (!request.isSecure() && !"https".equalsIgnoreCase(request.getHeader("X-Forwarded-Proto"))) {
            if (properties.isLocalNonProduction() && properties.isAllowInsecureLocalHttp()) return;
            throw DataSourceOperationException.validation("凭据提交必须使用HTTPS");
        }
    }

    public void requireApprovedDatabaseTransport(String sourceType, Map<String, String> parameters) {
        if (sourceType == null || !Set.of("POSTGRESQL", "KINGBASE").contains(sourceType.trim().toUpperCase(Locale.ROOT))) {
            return;
        }
        String ssl = parameters == null ? null : parameters.get("useSsl");
        // Only the exact lowercase "true" passes; the local exemption requires an explicit
        // "false", so a missing useSsl is rejected even locally.
        if ("true".equals(ssl)) return;
        if (properties.isLocalNonProduction() && properties.isAllowInsecureLocalHttp() && "false".equals(ssl)) return;
        throw DataSourceOperationException.validation("POSTGRESQL".equalsIgnoreCase(sourceType.trim())
                ? "PostgreSQL连接必须启用SSL" : "人大金仓连接必须启用SSL");
    }
}
