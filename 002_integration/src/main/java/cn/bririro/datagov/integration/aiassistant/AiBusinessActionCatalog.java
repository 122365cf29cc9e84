/*
 * Lists six business actions as workbench tool descriptors, loads each action's JSON schema from
 * the classpath, and checks a draft's configuration against that schema. tools() and validate()
 * share the same type codes, and validate() leaves types it does not know unchecked.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.springframework.core.io.ClassPathResource;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

final class AiBusinessActionCatalog {
    private AiBusinessActionCatalog() {}

    static final Set<String> EXPLICIT_TYPES = Set.of("DATASET_PUBLISH", "SELF_SERVICE_SHARE", "DATA_EXCHANGE_READY",
            "STANDARD_ADOPTION", "METADATA_BUSINESS", "METADATA_MANAGEMENT");
    /**
     * These actions work on an existing object, so their tools get a required targetId field ahead
     * of configuration.
     */
    static final Set<String> TARGET_TYPES = Set.of("DATASET_SCHEMA", "DATASET_PUBLISH", "SELF_SERVICE_SHARE", "DATA_EXCHANGE_READY");
    /**
     * Only these types have their configuration checked against a schema in validate.
     */
    static final Set<String> TYPES = Set.of("DATASET_SCHEMA", "DATASET_PUBLISH", "METRIC_SELF_SERVICE", "SELF_SERVICE_SHARE",
            "DATA_EXCHANGE", "DATA_EXCHANGE_READY");
    /**
     * Each row holds the type code, display name, path segment, permission action and description,
     * read by index in tools().
     */
    private static final String[][] TOOLS = {
            {"DATASET_SCHEMA", "数据集字段结构", "dataset-publication", "schema", "为现有草稿数据集创建结构版本；绑定真实来源结构，不发布数据集"},
            {"DATASET_PUBLISH", "发布数据集", "dataset-publication", "publish", "正式发布指定数据集；质量、安全、标准和责任检查由原业务服务重新获取，必须单独确认发布"},
            {"METRIC_SELF_SERVICE", "指标自助视图", "metric-self-service", "create", "以真实成功计算结果创建私人只读视图；不运行指标计算、不创建共享"},
            {"SELF_SERVICE_SHARE", "共享指标自助视图", "metric-self-service", "share", "向所选当前用户或角色增加只读共享；不会增加底层数据权限，必须单独确认共享"},
            {"DATA_EXCHANGE", "数据交换定义", "data-exchange", "create", "创建数据交换草稿；不标记就绪、不运行交换、不发送通知"},
            {"DATA_EXCHANGE_READY", "数据交换就绪", "data-exchange", "ready", "锁定现有交换的来源、执行和接收配置并生成就绪快照；不执行交换，必须单独确认"}};

    static List<AiBusinessDraftCatalog.Tool> tools() {
        return Arrays.stream(TOOLS).map(t -> {
            ArrayList<AiBusinessDraftCatalog.Field> fields = new ArrayList<>();
            if (TARGET_TYPES.contains(t[0])) fields.add(AiBusinessDraftCatalog.f("targetId", "原业务对象", "ID", true));
            fields.add(AiBusinessDraftCatalog.f("configuration", "业务配置", "OBJECT", true));
            // For the DATASET_PUBLISH row, this yields the path "/dataset-publication" and the
            // permission "aixun:dataproduct:dataset-publication:publish". Every tool gets the
            // ANALYSIS category.
            return new AiBusinessDraftCatalog.Tool(t[0], t[1], "ANALYSIS", "/" + t[2], "aixun:dataproduct:" + t[2] + ":" + t[3],
                    t[4], List.copyOf(fields));
        }).toList();
    }

    static JsonNode schema(ObjectMapper mapper, String type) {
        // The resource is opened and parsed again on each call. A type with no top-level key is an
        // invalid request. An I/O failure is a server-side IllegalStateException.
        try (InputStream in = new ClassPathResource("business-action-schema.json").getInputStream()) {
            JsonNode schema = mapper.readTree(in).path(type);
            if (schema.isMissingNode()) throw AiProviderDomainException.invalid("未注册业务动作");
            return schema;
        } catch (IOException e) {
            throw new IllegalStateException("Business action schema unavailable", e);
        }
    }

    static void validate(ObjectMapper mapper, String type, JsonNode content, boolean complete) {
        if (!TYPES.contains(type)) return;
        // Only the configuration subtree is checked, at depth 0, under the given label. Partial
        // drafts pass complete as false.
        AiEngineeringDraftCatalog.validateNode(schema(mapper, type), content.path("configuration"), complete, "业务配置", 0);
    }
}
