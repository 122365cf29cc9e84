package cn.bririro.datagov.integration.aiassistant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.bririro.datagov.integration.api.aiassistant.AiProviderApi;

import java.util.List;

import org.junit.jupiter.api.Test;

class AiProviderPolicyTest {

    private static AiProviderApi.ProviderCommand normalize(String endpoint, String key) {
        var listed = new AiProviderNetworkProperties.PrivateEndpoint();
        listed.setEndpoint("https://10.0.0.7:8443/v1");
        listed.setAddresses(List.of("10.0.0.7"));
        var properties = new AiProviderNetworkProperties();
        properties.setPrivateEndpoints(List.of(listed));
        return AiProviderPolicy.normalize(new AiProviderApi.ProviderCommand(true, null, "m-1", endpoint, null,
                key == null ? null : key.toCharArray(), null, null), new AiProviderNetworkPolicy(properties));
    }

    @Test
    void outputRefusesCredentialsControlCharactersAndOverlongText() {
        assertThat(AiProviderPolicy.output("列出本周失败的任务", 20)).isEqualTo("列出本周失败的任务");
        assertThat(AiProviderPolicy.output("", 20)).isNull();
        assertThat(AiProviderPolicy.output("x".repeat(21), 20)).isNull();
        assertThat(AiProviderPolicy.output("a\u0000b", 20)).isNull();
        assertThat(AiProviderPolicy.output("连接 password = s3cret", 100)).isNull();
        assertThat(AiProviderPolicy.output("Authorization: Bearer abcdefgh12345678", 100)).isNull();
        assertThat(AiProviderPolicy.output("jdbc:mysql://root:pw@db:3306/x", 100)).isNull();
    }

    @Test
    void normalizeKeepsOnlyEndpointsTheNetworkPolicyAllows() {
        var command = normalize("https://10.0.0.7:8443/v1/", "sk-local");
        assertThat(command.endpoint()).isEqualTo("https://10.0.0.7:8443/v1");
        assertThat(command.providerType()).isEqualTo("OPENAI_COMPATIBLE");
        assertThat(command.timeoutSeconds()).isEqualTo(20);

        for (String refused : List.of("https://127.0.0.1:8443/v1", "https://10.0.0.8:8443/v1", "http://10.0.0.7:8443/v1")) {
            assertThatThrownBy(() -> normalize(refused, null)).isInstanceOf(AiProviderDomainException.class)
                    .hasMessageContaining("AI_PROVIDER_DESTINATION_REJECTED");
        }
        assertThatThrownBy(() -> normalize("https://10.0.0.7:8443/v1", "sk local")).hasMessage("API Key格式无效");
    }
}
