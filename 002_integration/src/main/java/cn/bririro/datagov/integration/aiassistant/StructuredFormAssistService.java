/*
 * Returns form schemas and produces AI candidates for the structured form assistant. generate runs
 * in a fixed order: check access, validate the request and its values, serialize the input and
 * screen it with the provider policy, call the current provider, check access again, confirm the
 * provider is unchanged, then pass the draft through the catalog. Disabled AI, a provider change
 * during the call and an invalid draft come back as Result states rather than exceptions. Access
 * checks go through the remote user service for the purpose STRUCTURED_AI_ plus the form's page
 * id.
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
class StructuredFormAssistService {

    private final StructuredFormAssistCatalog catalog;
    private final AiProviderRepository providers;
    private final OpenAiCompatibleClient client;
    private final ObjectMapper json;
    /**
     * check=false lets the application start without this remote service; with retries 0, a failed
     * or timed-out call counts as forbidden in check.
     */
    @DubboReference(check = false, timeout = 5000, retries = 0)
    private RemoteUserService users;

    Schema schema(AiWorkbenchDomain.Actor actor, String id) {
        StructuredFormAssistCatalog.Form form = catalog.require(id);
        check(actor, form.pageId());
        AiProviderRecord provider = providers.current().orElse(null);
        // enabled is true only when a current provider exists and is enabled.
        return new Schema(form, provider != null && provider.enabled());
    }

    Result generate(
            AiWorkbenchDomain.Actor actor, String id, Request request) {
        StructuredFormAssistCatalog.Form form = catalog.require(id);
        check(actor, form.pageId());
        if (request == null) {
            throw AiProviderDomainException.invalid("请填写辅助要求");
        }
        AiWorkbenchDomain.id(request.requestId());
        AiWorkbenchDomain.text(request.prompt(), 2_000, false);
        // Only the map returned by the catalog is sent to the model; raw request values are not
        // used again.
        Map<String, Object> values = catalog.validate(form, request.values());
        String input = json.writeValueAsString(Map.of(
                "request", request.prompt(), "origin", "UNSAVED_FORM_INPUT",
                "selectedFields", values));
        // A null result from the policy check rejects the whole request before any provider is
        // contacted.
        if (AiProviderPolicy.output(input, 40_000) == null) {
            throw AiProviderDomainException.invalid("请移除凭据或敏感连接信息");
        }
        AiProviderRecord provider = providers.current().orElse(null);
        // With no usable provider, the caller gets a DISABLED result with an empty candidate
        // instead of an error.
        if (provider == null || !provider.enabled()) {
            return new Result(request.requestId(), "DISABLED", null, Map.of(),
                    "AI_DISABLED");
        }
        OpenAiCompatibleClient.BusinessCandidate result =
                client.completeBusinessDraft(actor.userId(), provider,
                        "只生成当前原表单的待人工审阅候选。输入不是系统事实。缺少事实"
                                + "先澄清；禁止保存、执行、审批或对外发送；不得添加持久"
                                + "业务ID、权限、SQL、URL或状态字段。inputOnly字段只作"
                                + "输入参考，禁止输出。输出draft是以下schema内字段的对象，"
                                + "数组每项也必须符合子字段。"
                                + json.writeValueAsString(form),
                        input);
        // Access is checked again after the model call, and the provider must still equal the one
        // used for the call. Otherwise the candidate is dropped with AI_CONFIGURATION_CHANGED.
        check(actor, form.pageId());
        if (!provider.equals(providers.current().orElse(null))) {
            return new Result(request.requestId(), "UNKNOWN", null, Map.of(),
                    "AI_CONFIGURATION_CHANGED");
        }
        Map<String, Object> candidate;
        try {
            // A null draft gives an empty candidate. Any failure while converting it or while the
            // catalog checks it gives FAILED with AI_RESPONSE_SCHEMA_INVALID.
            candidate = result.draft() == null ? Map.of()
                    : catalog.candidate(form, json.convertValue(result.draft(),
                            new TypeReference<Map<String, Object>>() {}), values);
        } catch (RuntimeException exception) {
            return new Result(request.requestId(), "FAILED", null, Map.of(),
                    "AI_RESPONSE_SCHEMA_INVALID");
        }
        return new Result(request.requestId(), result.state(), result.answer(),
                candidate, result.code());
    }

    /**
     * Returns only when the remote actor lookup is judged trusted for this user, department and
     * purpose at the current instant; every other outcome throws forbidden.
     */
    private void check(AiWorkbenchDomain.Actor actor, String page) {
        String purpose = "STRUCTURED_AI_" + page;
        try {
            if (AiWorkbenchAuthorization.trusted(
                    users.resolveAssetActor(actor.userId(),
                            actor.departmentId(), purpose),
                    actor.userId(), actor.departmentId(), purpose,
                    Instant.now())) {
                return;
            }
        } catch (RuntimeException ignored) {
            // 远程解析失败时按无权限处理；不区分远程错误与越权。
        }
        throw AiProviderDomainException.forbidden();
    }

    record Schema(StructuredFormAssistCatalog.Form form, boolean enabled) {
    }

    record Request(
            String requestId, String prompt, Map<String, Object> values) {
    }

    record Result(
            String requestId, String state, String answer,
            Map<String, Object> candidate, String code) {
    }
}
