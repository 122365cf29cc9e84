/*
 * Turns the usage block of an OpenAI-style response into token counts with a status. The reported
 * model name is kept only when it passes a format and policy filter. parse fills the counts,
 * status and model. observed then adds the provider version, requested model, elapsed milliseconds
 * and completion time. toApi and fromApi copy all nine fields to and from the API record. One
 * malformed count makes the whole result INVALID with no counts kept.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.integration.api.aiassistant.AiProviderApi;

import tools.jackson.databind.JsonNode;

/**
 * 大模型 usage 的最小解析结果。只保存数字计数、经过过滤的模型名和状态枚举；
 * 缺真实值时 token 为空而不会用估算值补齐。
 */
record WorkbenchModelUsage(
        Long providerVersion, String requestedModel, String reportedModel, Long inputTokens,
        Long outputTokens, Long totalTokens, String tokenStatus, Long durationMillis, Long completedAt
) {

    // 单项 token 计数的上限。
    private static final long MAX_COUNT = 1_000_000_000L;

    /**
     * 解析 OpenAI 风格的 usage。
     *
     * <p>各计数允许分别出现；三者同时存在时输入与输出之和必须等于总数，
     * 否则标记为 INVALID。</p>
     */
    static WorkbenchModelUsage parse(JsonNode response) {
        JsonNode usage = response.path("usage");
        // The model name is filtered before the usage block is examined, so it survives even when
        // the counts are missing or invalid.
        String model = safeModel(response.path("model"));
        if (!usage.isObject()) {
            return new WorkbenchModelUsage(null, null, model, null, null,
                    null, "NOT_REPORTED", null, null);
        }
        try {
            Long input = count(usage.path("prompt_tokens"));
            Long output = count(usage.path("completion_tokens"));
            Long total = count(usage.path("total_tokens"));
            // Example: 120 prompt, 30 completion and 150 total passes, while a total of 149 is
            // INVALID. The sum cannot overflow because each count is capped at one billion.
            if (input != null && output != null && total != null && input + output != total) {
                throw new IllegalArgumentException();
            }
            // 输入或输出计数都不能超过总数。
            if (total != null && ((input != null && input > total) || (output != null && output > total))) {
                throw new IllegalArgumentException();
            }
            // All three present gives PROVIDER_REPORTED, none gives NOT_REPORTED, and any mix,
            // such as only a total of 150, gives PARTIAL.
            String status = input == null && output == null && total == null ? "NOT_REPORTED"
                    : input != null && output != null && total != null ? "PROVIDER_REPORTED" : "PARTIAL";
            return new WorkbenchModelUsage(
                    null, null, model, input, output, total, status, null, null
            );
        } catch (RuntimeException invalid) {
            // Exceptions from count or the checks above end up here. All counts are dropped and
            // the status becomes INVALID.
            return new WorkbenchModelUsage(null, null, model, null, null,
                    null, "INVALID", null, null);
        }
    }

    private static Long count(JsonNode value) {
        if (value.isMissingNode() || value.isNull()) {
            return null;
        }
        // Fractions, strings and integers outside the long range are refused rather than rounded
        // or parsed.
        if (!value.isIntegralNumber() || !value.canConvertToLong()) {
            throw new IllegalArgumentException();
        }
        long number = value.longValue();
        // Example: -1 or 1,000,000,001 makes the whole usage INVALID.
        if (number < 0L || number > MAX_COUNT) {
            throw new IllegalArgumentException();
        }
        return number;
    }

    private static String safeModel(JsonNode value) {
        return value.isTextual() && value.textValue().matches("[a-zA-Z0-9][a-zA-Z0-9._:/-]{0,127}")
                && !value.textValue().contains("://")
                && !value.textValue().matches("(?i)sk[-_].*")
                && AiProviderPolicy.output(value.textValue(), 128) != null ? value.textValue() : null;
    }

    /** 补入本次请求使用的提供方版本、模型和本机测量耗时。 */
    static WorkbenchModelUsage observed(WorkbenchModelUsage counts, AiProviderRecord provider, long elapsedNanos) {
        // A missing parse result still gives a NOT_REPORTED usage carrying the provider fields.
        WorkbenchModelUsage value = counts == null
                ? new WorkbenchModelUsage(null, null, null, null, null, null, "NOT_REPORTED", null, null)
                : counts;
        // Integer division truncates, so 2,500,000 ns gives 2 ms and a negative elapsed value
        // becomes 0. completedAt is the current epoch milliseconds.
        return new WorkbenchModelUsage(
                provider.version(), provider.model(), value.reportedModel(), value.inputTokens(),
                value.outputTokens(), value.totalTokens(), value.tokenStatus(),
                Math.max(0L, elapsedNanos / 1_000_000L), System.currentTimeMillis()
        );
    }

    AiProviderApi.ModelUsage toApi() {
        return new AiProviderApi.ModelUsage(providerVersion, requestedModel, reportedModel, inputTokens,
                outputTokens, totalTokens, tokenStatus, durationMillis, completedAt);
    }

    static WorkbenchModelUsage fromApi(AiProviderApi.ModelUsage value) {
        // A null API value stays null rather than becoming an empty usage.
        return value == null ? null : new WorkbenchModelUsage(value.providerVersion(),
                value.requestedModel(), value.reportedModel(), value.inputTokens(), value.outputTokens(),
                value.totalTokens(), value.tokenStatus(), value.durationMillis(), value.completedAt());
    }
}
