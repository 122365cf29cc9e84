// Stand-in provider of the governance master-model assist directory, answering from the seeded master models and checking candidates against the editor's draft.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.masterdatamodel.MasterModelAssistDirectory;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class MasterModelAssistStandIn implements MasterModelAssistDirectory {
    record Model(long id, long version, String status, String domainCode, String domainName,
                 List<ModelObject> objects, List<Relation> relations) {}

    private static final String CODE = "[A-Z][A-Z0-9_]{1,63}";
    private static final Set<String> TYPES = Set.of("STRING", "INTEGER", "DECIMAL", "DATE", "DATETIME", "BOOLEAN");

    private final GovernanceSeed seed;

    public MasterModelAssistStandIn(GovernanceSeed seed) { this.seed = seed; }

    @Override
    public Context current(Selection selection) {
        Model model = seed.one("/masterModels", "id", selection.modelId(), Model.class);
        if (model.version() != selection.version() || !Set.of("OBJECTS", "RELATIONS").contains(selection.mode())) {
            throw GovernanceSeed.refused("master model selection");
        }
        List<SavedObject> objects = new ArrayList<>();
        for (ModelObject o : model.objects()) {
            objects.add(new SavedObject("O" + (objects.size() + 1), o.objectCode(), o.objectName(), o.objectType(),
                    o.parentObjectCode(), o.attributes()));
        }
        List<SavedRelation> relations = new ArrayList<>();
        for (Relation r : model.relations()) relations.add(new SavedRelation("L" + (relations.size() + 1), r));
        String note = "已保存版本" + model.version() + "的结构，不含规则表达式与实际数据";
        return new Context(selection, model.status(), model.domainCode(), model.domainName(), List.copyOf(objects),
                List.copyOf(relations), note, GovernanceSeed.sha256(selection, model, objects, relations, note));
    }

    /** Keeps the candidates that apply to the draft on their own; each carries what to check before saving. */
    @Override
    public List<Candidate> validate(Validation validation) {
        Context context = current(validation.selection());
        if (!context.contextSha256().equals(validation.contextSha256())) throw GovernanceSeed.refused("context changed");
        Set<String> evidence = new HashSet<>(Set.of("DOMAIN"));
        context.objects().forEach(o -> {
            evidence.add(o.key());
            o.attributes().forEach(a -> evidence.add(o.key() + ":" + a.attributeCode()));
        });
        context.relations().forEach(r -> evidence.add(r.key()));
        List<Candidate> kept = new ArrayList<>();
        for (Candidate c : validation.candidates()) {
            if (evidence.containsAll(c.evidenceKeys()) && applies(c, validation, context)) {
                kept.add(new Candidate(c.kind(), c.operation(), c.objectCode(), c.object(), c.attribute(), c.relation(),
                        c.reason(), c.evidenceKeys(), List.of("候选只回填编辑器，保存前需人工核对"
                        + ("UPDATE".equals(c.operation()) ? "；修改已有结构，请核对引用" : ""))));
            }
        }
        return List.copyOf(kept);
    }

    private static boolean applies(Candidate c, Validation v, Context context) {
        boolean relations = "RELATIONS".equals(v.selection().mode());
        List<ModelObject> objects = v.draft().objects();
        switch (c.kind()) {
            case "OBJECT" -> {
                ModelObject o = c.object();
                if (relations || o == null || c.objectCode() != null || c.attribute() != null || c.relation() != null
                        || !o.objectCode().matches(CODE) || !exists(c, objects.stream().anyMatch(x -> x.objectCode().equals(o.objectCode())))) {
                    return false;
                }
                boolean parentOk = "MASTER".equals(o.objectType()) ? o.parentObjectCode() == null
                        : "CHILD".equals(o.objectType()) && objects.stream().anyMatch(x -> x.objectCode().equals(o.parentObjectCode()))
                        && !o.objectCode().equals(o.parentObjectCode());
                return parentOk && ("UPDATE".equals(c.operation()) ? o.attributes().isEmpty()
                        : !o.attributes().isEmpty() && o.attributes().stream().anyMatch(Attribute::businessKey)
                        && o.attributes().stream().allMatch(MasterModelAssistStandIn::attribute));
            }
            case "ATTRIBUTE" -> {
                ModelObject owner = objects.stream().filter(x -> x.objectCode().equals(c.objectCode())).findFirst().orElse(null);
                return !relations && owner != null && c.object() == null && c.relation() == null && c.attribute() != null
                        && attribute(c.attribute()) && exists(c, owner.attributes().stream()
                        .anyMatch(a -> a.attributeCode().equals(c.attribute().attributeCode())));
            }
            case "RELATION" -> {
                Relation r = c.relation();
                if (!relations || r == null || c.objectCode() != null || c.object() != null || c.attribute() != null
                        || !r.relationCode().matches(CODE) || Objects.equals(r.sourceObjectCode(), r.targetObjectCode())
                        || !Set.of("HIERARCHY", "REFERENCE", "MANY_TO_MANY", "TEMPORAL").contains(r.relationType())
                        || r.directed() == "MANY_TO_MANY".equals(r.relationType())
                        || !exists(c, v.draft().relations().stream().anyMatch(x -> x.relationCode().equals(r.relationCode())))) {
                    return false;
                }
                boolean saved = context.objects().stream().anyMatch(o -> o.objectCode().equals(r.sourceObjectCode()))
                        && context.objects().stream().anyMatch(o -> o.objectCode().equals(r.targetObjectCode()));
                return saved && ("TEMPORAL".equals(r.relationType()) ? period(r.effectiveFrom(), r.effectiveTo())
                        : r.effectiveFrom() == null && r.effectiveTo() == null);
            }
            default -> {
                return false;
            }
        }
    }

    /** ADD only for a code the draft does not hold, UPDATE only for one it does. */
    private static boolean exists(Candidate c, boolean present) { return "UPDATE".equals(c.operation()) == present; }

    private static boolean attribute(Attribute a) {
        return a.attributeCode().matches(CODE) && TYPES.contains(a.dataType());
    }

    private static boolean period(String from, String to) {
        if (from == null) return false;
        try {
            LocalDateTime start = LocalDateTime.parse(from);
            return to == null || LocalDateTime.parse(to).isAfter(start);
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}
