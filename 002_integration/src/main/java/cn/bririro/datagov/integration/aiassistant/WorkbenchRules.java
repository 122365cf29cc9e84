/*
 * Loads the published rules that apply to a workbench tool, checks content against them and
 * detects when they change. current collects the actor's selected personal rule references. load
 * fetches the rule snapshot, rejects malformed or stale replies, keeps only constraints that apply
 * to the tool and seals the result in a Checked record with a binding hash. The remaining methods
 * work from that record; unchanged, requireEvidence and confirmed compare or recompute it, so a
 * rule change between steps becomes a conflict.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.governance.api.WorkbenchKnowledgeDirectory;
import cn.bririro.datagov.governance.api.WorkbenchRuleContract;
import cn.bririro.datagov.governance.api.WorkbenchRulesDirectory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Component;

import tools.jackson.databind.ObjectMapper;

@Component
@RequiredArgsConstructor
class WorkbenchRules {
    private final WorkbenchToolSchemas schemas;
    private final ObjectMapper json;
    @DubboReference(version = "1.0.0", check = false, timeout = 5_000, retries = 0)
    private WorkbenchRulesDirectory directory;

    Checked current(AiWorkbenchDomain.Actor actor, String type, List<WorkbenchKnowledgeDirectory.Fragment> selected) {
        // Only personal-scope RULE fragments become references. They are deduplicated and sorted
        // by id, so the same selection yields the same request.
        var personal = selected.stream()
                .filter(f -> "RULE".equals(f.kind()) && "PERSONAL".equals(f.scope()))
                .map(f -> new WorkbenchRulesDirectory.Reference(f.id(), f.version(), f.documentHash()))
                .distinct()
                .sorted(Comparator.comparing(WorkbenchRulesDirectory.Reference::id))
                .toList();
        return load(actor, type, personal);
    }

    private Checked load(
            AiWorkbenchDomain.Actor actor,
            String type,
            List<WorkbenchRulesDirectory.Reference> personal
    ) {
        try {
            // The tool's own contract goes into the binding hash. The contracts of all registered
            // tools are passed to normalize for each constraint.
            var schema = schemas.require(type);
            var registered = new WorkbenchRuleContract.Tool(
                    schema.type(),
                    schema.risk(),
                    schema.fields().stream()
                            .map(f -> new WorkbenchRuleContract.Field(f.path(), f.kind(), f.options())).toList()
            );
            var all = schemas.definitions().stream()
                    .map(t -> new WorkbenchRuleContract.Tool(
                            t.type(),
                            t.risk(),
                            t.fields().stream().map(f -> new WorkbenchRuleContract.Field(f.path(), f.kind(), f.options())).toList()
                    )).toList();
            var snapshot = directory.current(type, personal);
            var now = Instant.now();
            // The snapshot must belong to the current actor and tool and be freshly checked
            if (snapshot == null
                    || snapshot.actorId() != actor.userId()
                    || snapshot.departmentId() != actor.departmentId()
                    || !type.equals(snapshot.tool())
                    || snapshot.checkedAt() == null
                    || snapshot.checkedAt().isBefore(now.minusSeconds(60))
                    || snapshot.checkedAt().isAfter(now.plusSeconds(5))
                    || snapshot.rules() == null
                    || snapshot.rules().size() > 100) {
                // checkedAt must fall between 60 seconds before and 5 seconds after now, so a
                // snapshot checked 61 seconds ago fails. This exception, like every other runtime
                // failure here, is turned into a conflict by the catch below.
                throw new IllegalArgumentException();
            }
            var ids = new HashSet<String>();
            var rules = new ArrayList<WorkbenchRulesDirectory.Rule>();
            var count = 0;
            for (var rule : snapshot.rules()) {
                // Each rule needs a non-negative version, a 64-character lowercase hex hash, an id
                // unique after AiWorkbenchDomain.id, a known scope, a title of at most 100
                // characters and 1 to 50 constraints with distinct ids. A personal rule must also
                // be one of the requested references.
                if (rule == null || rule.reference() == null || rule.reference().version() < 0
                        || rule.reference().hash() == null || !rule.reference().hash().matches("[a-f0-9]{64}")
                        || !ids.add(AiWorkbenchDomain.id(rule.reference().id()))
                        || !Set.of("PERSONAL", "ORGANIZATION").contains(rule.scope()) || rule.title() == null
                        || rule.title().length() > 100 || rule.constraints() == null
                        || rule.constraints().isEmpty() || rule.constraints().size() > 50
                        || rule.constraints().stream().map(WorkbenchRulesDirectory.Constraint::id).distinct().count() != rule.constraints().size()
                        || "PERSONAL".equals(rule.scope()) && !personal.contains(rule.reference())) {
                    throw new IllegalArgumentException();
                }
                // Constraints are normalized against all tools, reduced to those that apply to
                // this tool and sorted by id, so the hash doesn't depend on the directory's
                // ordering.
                var constraints = rule.constraints().stream()
                        .map(c -> WorkbenchRuleContract.normalize(c, all))
                        .filter(c -> WorkbenchRuleContract.applies(c, type))
                        .sorted(Comparator.comparing(WorkbenchRulesDirectory.Constraint::id))
                        .toList();
                // The cap of 500 counts only applicable constraints, summed across rules. A rule
                // left with none is dropped from the result.
                count += constraints.size();
                if (count > 500) {
                    throw new IllegalArgumentException();
                }
                if (!constraints.isEmpty()) {
                    rules.add(new WorkbenchRulesDirectory.Rule(
                            rule.reference(),
                            rule.title(),
                            rule.scope(),
                            constraints
                    ));
                }
            }
            rules.sort(Comparator.comparing(r -> r.reference().id()));
            // Rules are sorted by reference id before hashing. With no applicable rule the binding
            // is empty, which confirmed matches against a null expectation.
            var binding = rules.isEmpty() ? "" : hash(List.of(registered, rules));
            return new Checked(type, List.copyOf(personal), List.copyOf(rules), registered, binding);
        } catch (RuntimeException e) {
            // Any runtime failure ends here, including a failed schema lookup, a failed remote
            // call and the checks above, and each becomes the same conflict.
            throw AiProviderDomainException.conflict("无法核对当前组织规范，请刷新后重试");
        }
    }

    void validate(Checked checked, Map<String, Object> content, boolean complete) {
        // The constraints of all retained rules are evaluated together. On failure at most five
        // issues are reported, each prefixed with its field's label or, if none, its path, and
        // joined with a full-width semicolon.
        var issues = WorkbenchRuleContract.evaluate(
                checked.rules().stream().flatMap(r -> r.constraints().stream()).toList(),
                checked.schema(),
                content,
                complete
        );
        if (!issues.isEmpty()) {
            var labels = new HashMap<String, String>();
            schemas.require(checked.tool()).fields().forEach(f -> labels.put(f.path(), f.label()));
            throw AiProviderDomainException.invalid("不符合已发布规范：" + String.join("；", issues.stream()
                    .limit(5)
                    .map(i -> (i.field().isEmpty() ? "" : labels.getOrDefault(i.field(), i.field()) + "：") + i.message())
                    .toList()));
        }
    }

    void unchanged(AiWorkbenchDomain.Actor actor, Checked checked) {
        // Reloads with the personal references used for the check and compares bindings. A new
        // version, title or constraint, or a change to the tool contract, therefore raises a
        // conflict.
        if (!checked.binding().equals(load(actor, checked.tool(), checked.personal()).binding())) {
            throw AiProviderDomainException.conflict("已发布规范发生变化，请重新核对候选");
        }
    }

    void requireEvidence(AiWorkbenchDomain.Actor actor, String tool, List<WorkbenchRulesDirectory.Reference> expected, List<WorkbenchKnowledgeDirectory.Fragment> selected) {
        if (expected.isEmpty()) {
            return;
        }
        // A reference counts as available only if load kept its rule. A rule whose constraints no
        // longer apply to the tool is dropped, so it fails here too.
        var available = new HashSet<>(current(actor, tool, selected).rules().stream().map(WorkbenchRulesDirectory.Rule::reference).toList());
        if (!available.containsAll(expected)) {
            throw AiProviderDomainException.conflict("生成时采用的规范版本已失效或不可读取，请重新选择上下文");
        }
    }

    List<WorkbenchRulesDirectory.Rule> modelContext(Checked checked) {
        // The serialized rules go through AiProviderPolicy.output with a 12,000 limit, and a null
        // result stops model use. validate does not go through this policy.
        if (AiProviderPolicy.output(json.writeValueAsString(checked.rules()), 12_000) == null) {
            throw AiProviderDomainException.conflict("适用规范过长或包含敏感内容，请整理后再使用模型辅助；手工校验仍可使用");
        }
        return checked.rules();
    }

    void confirmed(Checked checked, String expected) {
        // A null expectation stands for no applicable rules and matches the empty binding that
        // load produces.
        if (!Objects.equals(checked.binding(), expected == null ? "" : expected)) {
            throw AiProviderDomainException.conflict("保存确认后的规范已变化，请保留原请求并核对结果；尚未提交的确认可取消后重新审查");
        }
    }

    private String hash(Object value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(json.writeValueAsString(value).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * tool and personal let unchanged rebuild the same request. rules and schema feed validate,
     * and binding is the hash compared across steps.
     */
    record Checked(String tool, List<WorkbenchRulesDirectory.Reference> personal, List<WorkbenchRulesDirectory.Rule> rules, WorkbenchRuleContract.Tool schema, String binding) {
    }
}
