/*
 * Serves the current AI provider configuration for the logged-in user: reading it, reading the
 * network policy, saving it and verifying the connection. Each endpoint is guarded by its own
 * Sa-Token permission and passes the actor id from AiProviderActorContext to AiProviderApi; the
 * network-policy endpoint reads from AiProviderNetworkPolicy instead. Saving checks the transport
 * only when an API key is supplied.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.log.annotation.Log;
import cn.bririro.common.log.enums.BusinessType;
import cn.bririro.datagov.integration.api.aiassistant.AiProviderApi;
import cn.bririro.datagov.integration.datasource.DataSourceTransportPolicy;
import cn.dev33.satoken.annotation.SaCheckPermission;

import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/integration/v1/ai/providers/current")
@RequiredArgsConstructor
public class AiProviderController {
    private final AiProviderApi service;
    private final AiProviderActorContext actors;
    private final DataSourceTransportPolicy transport;
    private final AiProviderNetworkPolicy network;

    @SaCheckPermission("aixun:ai:provider:query")
    @GetMapping
    public R<AiProviderApi.ProviderView> current() {
        return R.ok(service.current(actors.actorId()));
    }

    @SaCheckPermission("aixun:ai:provider:query")
    @GetMapping("/network-policy")
    public R<AiProviderNetworkPolicy.NetworkView> networkPolicy() {
        return R.ok(network.view());
    }

    /**
     * The request and response bodies are not written to the operation log, so a submitted API key
     * stays out of log records.
     */
    @Log(title = "AI模型配置", businessType = BusinessType.UPDATE, isSaveRequestData = false, isSaveResponseData = false)
    @SaCheckPermission("aixun:ai:provider:edit")
    @PutMapping
    public R<AiProviderApi.ProviderView> save(@RequestBody AiProviderApi.ProviderCommand command,
                                              HttpServletRequest request) {
        try {
            // The secure-transport check runs only when the command carries an API key; other
            // changes are accepted over any transport.
            if (command.apiKeyProvided()) transport.requireSecureCredentialInput(request);
            return R.ok(service.save(actors.actorId(), command));
        } finally {
            // The command is closed whether saving succeeds or throws, including when the
            // transport check rejects the request. The null guard keeps a missing body from
            // raising a second error here.
            if (command != null) command.close();
        }
    }

    @Log(title = "AI模型连接验证", businessType = BusinessType.OTHER,
            isSaveRequestData = false, isSaveResponseData = false)
    @SaCheckPermission("aixun:ai:provider:verify")
    @PostMapping("/verify")
    public R<AiProviderApi.VerifyView> verify() {
        // Verification takes no request body; only the actor id is passed to the service.
        return R.ok(service.verify(actors.actorId()));
    }
}
