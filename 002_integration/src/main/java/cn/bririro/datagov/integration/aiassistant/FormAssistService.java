/*
 * Serves schema lookups and AI-generated field candidates for catalogued form pages. Both paths
 * resolve the page and then ask the remote user service whether the actor may act for the purpose
 * "FORM_AI_" plus the page id. generate validates the request and calls the current provider
 * through OpenAiCompatibleClient. It then re-checks access and confirms the provider record is
 * unchanged, and only after that validates the returned draft against the same page rules.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.system.api.RemoteUserService;

import java.time.Instant;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Service;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

@Service
@RequiredArgsConstructor
class FormAssistService {
    private final FormAssistCatalog catalog;
    private final AiProviderRepository providers;
    private final OpenAiCompatibleClient client;
    private final ObjectMapper json;
    /**
     * check=false lets startup proceed without the remote service; with retries=0 each call gets
     * one attempt within five seconds.
     */
    @DubboReference(check = false, timeout = 5000, retries = 0) private RemoteUserService users;
    record Schema(FormAssistCatalog.Page page, boolean enabled) {}
    record Request(String requestId, String prompt, Map<String, String> values) {}
    record Result(String requestId, String state, String answer, Map<String, String> candidate, String code) {}

    Schema schema(AiWorkbenchDomain.Actor actor, String id) {
        FormAssistCatalog.Page page = catalog.require(id); check(actor, id);
        AiProviderRecord provider = providers.current().orElse(null);
        // enabled is true only when a current provider exists and reports itself enabled.
        return new Schema(page, provider != null && provider.enabled());
    }

    Result generate(AiWorkbenchDomain.Actor actor, String id, Request command) {
        if (command == null) throw AiProviderDomainException.invalid("表单辅助请求不能为空");
        FormAssistCatalog.Page page = catalog.require(id); check(actor, id);
        // Request id and prompt are checked by AiWorkbenchDomain, with a 2000-character prompt
        // limit, before the policy scan.
        AiWorkbenchDomain.id(command.requestId()); AiWorkbenchDomain.text(command.prompt(), 2000, false);
        if (AiProviderPolicy.output(command.prompt(), 2000) == null) throw AiProviderDomainException.invalid("请移除凭据或敏感连接信息");
        Map<String, String> values = catalog.validate(page, command.values());
        AiProviderRecord provider = providers.current().orElse(null);
        // The form values are validated before this point, so bad input is reported even when the
        // provider is disabled; a disabled provider returns without contacting the model.
        if (provider == null || !provider.enabled()) return new Result(command.requestId(), "DISABLED", null, Map.of(), "AI_DISABLED");
        // The system text embeds the page as JSON, so the model sees field keys, labels and
        // limits; the user message carries the prompt and the validated values.
        OpenAiCompatibleClient.BusinessCandidate answer = client.completeBusinessDraft(actor.userId(), provider, "只辅助当前表单的名称、定义和说明，不保存任何对象。输出draft仅可含下列字段，不得修改编码、ID、权限、连接、公式或状态。缺少事实先在answer中澄清，不编造业务事实；不输出已经保存、发布或通过认证。字段约束=" + json.writeValueAsString(page), json.writeValueAsString(Map.of("request", command.prompt(), "selectedFormFields", values)));
        // Re-check access and provider configuration after the remote call.
        check(actor, id);
        // Compared by equals with a freshly loaded record; a changed or removed provider discards
        // the answer and reports AI_CONFIGURATION_CHANGED.
        if (!provider.equals(providers.current().orElse(null))) return new Result(command.requestId(), "UNKNOWN", null, Map.of(), "AI_CONFIGURATION_CHANGED");
        Map<String, String> candidate = Map.of();
        // A null draft leaves the candidate empty; a conversion or validation failure turns the
        // whole result into FAILED.
        if (answer.draft() != null) try {
            candidate = catalog.validate(page, json.convertValue(answer.draft(), new TypeReference<Map<String, Object>>() {}));
        } catch (RuntimeException failure) {
            return new Result(command.requestId(), "FAILED", null, Map.of(), "AI_RESPONSE_SCHEMA_INVALID");
        }
        return new Result(command.requestId(), answer.state(), answer.answer(), candidate, answer.code());
    }

    private void check(AiWorkbenchDomain.Actor actor, String id) {
        String purpose = "FORM_AI_" + id;
        try {
            // Any runtime exception from the remote call or the trust check is swallowed and falls
            // through to forbidden, so failures deny access.
            if (AiWorkbenchAuthorization.trusted(users.resolveAssetActor(actor.userId(), actor.departmentId(), purpose), actor.userId(), actor.departmentId(), purpose, Instant.now())) return;
        } catch (RuntimeException ignored) {}
        throw AiProviderDomainException.forbidden();
    }
}
