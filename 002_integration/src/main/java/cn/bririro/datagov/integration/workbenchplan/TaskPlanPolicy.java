/*
 * Validates and normalizes task plan input: identifiers must match strict formats, free text is
 * length-bounded and trimmed, and a plan definition is rebuilt from checked steps and
 * clarification questions. Step dependencies must name steps of the same plan and form no cycle,
 * which a depth-first walk confirms. The component also hashes request values as SHA-256 over
 * their JSON bytes, lists required questions still unanswered, and gathers every transitive
 * dependency of a step. Validation failures raise TaskPlanException invalid errors.
 */
package cn.bririro.datagov.integration.workbenchplan;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

import tools.jackson.databind.json.JsonMapper;

@Component
class TaskPlanPolicy {

    private final JsonMapper json;

    TaskPlanPolicy(JsonMapper json) {
        this.json = json;
    }

    /**
     * Round-trips through UUID so only the canonical form passes: uppercase hex or short groups
     * such as 1-2-3-4-5 parse but print differently and are rejected. Null and parse failures end
     * in the same invalid error through the catch.
     */
    String id(String value) {
        try {
            if (value == null || !UUID.fromString(value).toString().equals(value)) {
                throw new IllegalArgumentException();
            }
            return value;
        } catch (IllegalArgumentException e) {
            throw TaskPlanException.invalid("计划或草稿ID无效");
        }
    }

    /**
     * Request keys are 8 to 100 ASCII letters, digits, underscores or hyphens, and matches tests
     * the whole string.
     */
    String key(String value) {
        if (value == null || !value.matches("[A-Za-z0-9_-]{8,100}")) {
            throw TaskPlanException.invalid("请求标识无效");
        }
        return value;
    }

    /**
     * Equal values give equal digests only if they serialize to identical JSON bytes. The result
     * is 64 lowercase hex characters.
     */
    String hash(Object value) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(json.writeValueAsBytes(value)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Length is checked before trimming, so a 101-character title with padding fails even if it
     * would trim to 100. A true empty flag allows blank values, and any NUL character rejects the
     * value.
     */
    String text(String value, int max, boolean empty) {
        if (value == null || value.length() > max
                || (!empty && value.isBlank()) || value.indexOf(0) >= 0) {
            throw TaskPlanException.invalid("计划字段为空或长度超限");
        }
        return value.trim();
    }

    /**
     * Builds a new definition from checked copies, keeping the order of steps and questions and
     * making both lists unmodifiable.
     */
    TaskPlanApi.Definition normalize(TaskPlanApi.Definition raw) {
        if (raw == null) {
            throw TaskPlanException.invalid("计划不能为空");
        }
        if (raw.maxTokens() < 128 || raw.maxTokens() > 2048) {
            throw TaskPlanException.invalid("模型输出上限为128至2048 tokens");
        }
        List<TaskPlanApi.Step> rawSteps = raw.steps() == null ? List.of() : raw.steps();
        List<TaskPlanApi.Question> rawQuestions = raw.questions() == null ? List.of() : raw.questions();
        if (rawSteps.isEmpty() || rawSteps.size() > 40 || rawQuestions.size() > 30) {
            throw TaskPlanException.invalid("计划需包含1至40个步骤、至多30个澄清问题");
        }
        // stepIds later drives the existence check for dependencies, and drafts lets each draft be
        // referenced by at most one step.
        Set<String> stepIds = new HashSet<>();
        Set<String> drafts = new HashSet<>();
        List<TaskPlanApi.Step> steps = new ArrayList<>();
        for (TaskPlanApi.Step s : rawSteps) {
            if (s == null || s.draftVersion() < 0 || s.budgetTokens() < 0 || s.budgetTokens() > 1_000_000) {
                throw TaskPlanException.invalid("步骤版本或预算无效");
            }
            String step = localId(s.id());
            if (!stepIds.add(step) || !drafts.add(id(s.draftId()))) {
                throw TaskPlanException.invalid("步骤或草稿引用不能重复");
            }
            List<String> dependencies = s.dependsOn() == null ? List.of() : s.dependsOn();
            // Only count and duplicates can be checked here; whether each dependency exists is
            // checked after all step ids are collected.
            if (dependencies.size() > 40 || new HashSet<>(dependencies).size() != dependencies.size()) {
                throw TaskPlanException.invalid("步骤依赖重复或超限");
            }
            // Checks format only; the dependency values are stored unchanged.
            dependencies.forEach(this::localId);
            steps.add(new TaskPlanApi.Step(step, text(s.title(), 100, false), s.draftId(), s.draftVersion(),
                    List.copyOf(dependencies), text(s.inputSummary(), 2000, true),
                    text(s.impactSummary(), 2000, true), s.budgetTokens()));
        }
        Map<String, List<String>> graph = new LinkedHashMap<>();
        for (TaskPlanApi.Step s : steps) {
            if (s.dependsOn().stream().anyMatch(d -> !stepIds.contains(d))) {
                throw TaskPlanException.invalid("步骤依赖不存在");
            }
            graph.put(s.id(), s.dependsOn());
        }
        // visiting holds the current path and visited the finished nodes, and starting from every
        // node covers disconnected parts of the graph.
        Set<String> visiting = new HashSet<>();
        Set<String> visited = new HashSet<>();
        for (String node : graph.keySet()) {
            visit(node, graph, visiting, visited);
        }
        List<TaskPlanApi.Question> questions = new ArrayList<>();
        Set<String> questionIds = new HashSet<>();
        for (TaskPlanApi.Question q : rawQuestions) {
            if (q == null || !questionIds.add(localId(q.id()))) {
                throw TaskPlanException.invalid("澄清问题重复或无效");
            }
            List<String> options = q.options() == null ? List.of() : q.options();
            if (options.size() > 20 || new HashSet<>(options).size() != options.size()) {
                throw TaskPlanException.invalid("澄清选项重复或超限");
            }
            // A null answer becomes an empty string, which unanswered relies on when it calls
            // isBlank.
            questions.add(new TaskPlanApi.Question(q.id(), text(q.fieldPath(), 150, false),
                    text(q.question(), 500, false), options.stream().map(o -> text(o, 200, false)).toList(),
                    q.required(), text(q.answer() == null ? "" : q.answer(), 2000, true)));
        }
        return new TaskPlanApi.Definition(text(raw.title(), 100, false), text(raw.intent(), 4000, false),
                List.copyOf(questions), List.copyOf(steps), raw.maxTokens());
    }

    /**
     * Local ids start with a letter and are 1 to 64 characters long, such as s1 or step_2-a.
     */
    String localId(String value) {
        if (value == null || !value.matches("[A-Za-z][A-Za-z0-9_-]{0,63}")) {
            throw TaskPlanException.invalid("步骤或问题标识无效");
        }
        return value;
    }

    // Depth-first walk that rejects dependency cycles.
    private void visit(String node, Map<String, List<String>> graph, Set<String> visiting, Set<String> visited) {
        if (visited.contains(node)) {
            return;
        }
        // Meeting a node already on the current path means a cycle: if a depends on b and b on a,
        // a is added, then b, then adding a again fails.
        if (!visiting.add(node)) {
            throw TaskPlanException.invalid("计划步骤依赖不能成环");
        }
        for (String d : graph.get(node)) {
            visit(d, graph, visiting, visited);
        }
        // Marking the node visited only after its dependencies lets a shared dependency be reached
        // again without a false cycle error.
        visiting.remove(node);
        visited.add(node);
    }

    /**
     * Expects a normalized definition, where answers are never null.
     */
    List<String> unanswered(TaskPlanApi.Definition d) {
        return d.questions().stream().filter(q -> q.required() && q.answer().isBlank())
                .map(TaskPlanApi.Question::id).toList();
    }

    /**
     * For a chain where c depends on b and b on a, the result for c is b then a, in depth-first
     * discovery order.
     */
    Set<String> ancestors(TaskPlanApi.Definition d, String id) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        Map<String, TaskPlanApi.Step> graph = new HashMap<>();
        d.steps().forEach(s -> graph.put(s.id(), s));
        if (!graph.containsKey(id)) {
            throw TaskPlanException.invalid("步骤不存在");
        }
        collect(graph.get(id), graph, result);
        return result;
    }

    private void collect(TaskPlanApi.Step s, Map<String, TaskPlanApi.Step> graph, Set<String> result) {
        for (String d : s.dependsOn()) {
            // Recursing only when add succeeds visits each ancestor once, even when branches share
            // a dependency.
            if (result.add(d)) {
                collect(graph.get(d), graph, result);
            }
        }
    }

}
