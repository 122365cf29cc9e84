/*
 * Binds the settings under datagov.ai-network. Public endpoints are allowed by default, and each
 * private endpoint pairs a URL with the literal private addresses it may resolve to.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "datagov.ai-network")
public class AiProviderNetworkProperties {

  private boolean allowPublicEndpoints = true;
  private List<PrivateEndpoint> privateEndpoints = new ArrayList<>();

  @Data
  public static class PrivateEndpoint {
    private String endpoint;
    private List<String> addresses = new ArrayList<>();
  }
}
