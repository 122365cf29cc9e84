package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.integration.api.aiassistant.AiProviderApi;

import org.springframework.context.ApplicationContext;

/** Saves the AI provider on with the model stand-in's endpoint and key, for the tests of jobs that call the model. */
public final class AiProviderOn {
    private AiProviderOn() {
    }

    public static void enable(ApplicationContext context) {
        save(context, true);
    }

    /** Saves the provider on, or off ("provider disabled"). */
    public static void save(ApplicationContext context, boolean enabled) {
        var api = context.getBean(AiProviderApi.class);
        var settings = context.getEnvironment();
        api.save(1L, new AiProviderApi.ProviderCommand(enabled, null, "test-model",
                settings.getRequiredProperty("datagov.ai-network.private-endpoints[0].endpoint"), 5,
                enabled ? settings.getRequiredProperty("stubs.model.api-key").toCharArray() : null, false,
                api.current(1L).version()));
    }
}
