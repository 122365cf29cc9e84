/*
 * Holds a fixed registry of form pages, each with its allowed text fields and a length limit for
 * each field, and checks field maps against it. The static page helper turns compact
 * "key:label:maxLength" strings into Field records when the class loads. require finds a page by
 * id. validate keeps a value map only if every entry names a field of that page and carries
 * acceptable text. The registry is immutable static state shared by all callers.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
class FormAssistCatalog {
    /**
     * One permitted form field; maxLength caps the character count of its text value.
     */
    record Field(String key, String label, int maxLength) {}
    record Page(String id, String title, List<Field> fields) {}
    // Each field definition is "key:label:maxLength".
    private static Page page(String id, String title, String... fields) {
        // Example: "modelName:模型名称:100" splits into key modelName, the label and limit 100; an
        // entry with fewer than three parts or a non-numeric limit would throw during class
        // initialization.
        return new Page(id, title, Arrays.stream(fields).map(item -> { String[] p = item.split(":"); return new Field(p[0], p[1], Integer.parseInt(p[2])); }).toList());
    }
    private static final List<Page> PAGES = List.of(
            page("P26", "元模型说明", "modelName:模型名称:100", "description:模型说明:500", "changeSummary:变更说明:500"),
            page("P32", "资产目录说明", "catalogName:目录名称:100", "description:目录说明:500"),
            page("P36", "标准体系定义", "systemName:体系名称:100", "definition:体系定义:500"),
            page("P37", "业务术语", "termName:术语名称:100", "definition:定义:2000", "businessDefinition:业务解释:2000"),
            page("P38", "数据元定义", "elementName:数据元名称:100", "definition:数据元定义:2000"),
            page("P39", "参考数据用途", "codeSetName:代码集名称:100", "applicableScope:适用范围:500"),
            page("P43", "主数据模型", "domainName:领域名称:100", "description:领域说明:500"),
            page("P49", "模型库说明", "modelName:模型名称:100", "modelSummary:模型说明:1000", "changeSummary:变更说明:500"),
            page("P50", "模型设计说明", "designName:设计名称:100", "description:设计说明:1000", "changeSummary:变更说明:500"),
            page("P53", "质量维度", "dimensionName:维度名称:100", "description:维度说明:500"),
            page("P65", "指标业务定义", "metricName:指标名称:100", "businessDefinition:业务定义:1000", "applicableScope:适用范围:500"),
            page("P67", "语义模型说明", "modelName:模型名称:100", "description:模型说明:1000"),
            page("P73", "数据集使用说明", "datasetName:数据集名称:100", "description:数据集说明:1000", "usageInstructions:使用说明:1000"),
            page("P74", "数据服务文档", "apiName:服务名称:100", "description:服务说明:1000"));

    /**
     * Linear scan with exact, case-sensitive matching; an unknown or null id such as "P27" ends in
     * an invalid-input domain exception.
     */
    Page require(String id) { return PAGES.stream().filter(page -> page.id().equals(id)).findFirst().orElseThrow(() -> AiProviderDomainException.invalid("未注册的表单辅助")); }

    Map<String, String> validate(Page page, Map<String, ?> values) {
        // A map with more entries than the page has fields cannot be valid, so it is rejected
        // early; for example, P32 has two fields, so a three-entry map fails.
        if (values == null || values.size() > page.fields().size()) throw AiProviderDomainException.invalid("表单辅助内容无效");
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        values.forEach((key, value) -> {
            Field field = page.fields().stream().filter(item -> item.key().equals(key)).findFirst().orElseThrow(() -> AiProviderDomainException.invalid("未允许的表单字段"));
            // Null and non-String values fail the pattern match; blank text skips the policy scan
            // and is kept unchanged, while non-blank text must pass AiProviderPolicy.output under
            // the field's limit.
            if (!(value instanceof String text) || text.length() > field.maxLength() || (!text.isBlank() && AiProviderPolicy.output(text, field.maxLength()) == null))
                throw AiProviderDomainException.invalid("请检查" + field.label() + "的长度或敏感内容");
            result.put(key, text);
        });
        // Insertion order follows the input map's iteration; an empty input yields an empty
        // read-only result.
        return Collections.unmodifiableMap(result);
    }
}
