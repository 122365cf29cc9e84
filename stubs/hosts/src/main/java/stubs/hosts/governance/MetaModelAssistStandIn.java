// Stand-in provider of the governance meta-model assist directory, answering from the seeded meta-models and field types.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.metamodel.MetaModelAssistDirectory;

import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0")
public class MetaModelAssistStandIn implements MetaModelAssistDirectory {
    record Model(String code, String name, String entityType, String status, List<ModelAttribute> attributes,
                 List<ModelRelation> relations) {}

    record ModelAttribute(String code, String name, String propertyType, boolean required, boolean multiValued) {}

    record ModelRelation(String code, String name, String relationType, String targetModelCode, boolean required) {}

    record Type(String name, String description) {}

    private static final int REFERENCE_LIMIT = 100;

    private final GovernanceSeed seed;

    public MetaModelAssistStandIn(GovernanceSeed seed) { this.seed = seed; }

    @Override
    public Context current(Selection selection) {
        Model model = seed.one("/metaModels/models", "code", selection.modelCode(), Model.class);
        if (!model.entityType().equals(selection.entityType())) throw GovernanceSeed.refused("entity type");
        List<Attribute> attributes = new ArrayList<>();
        for (ModelAttribute a : model.attributes()) {
            attributes.add(new Attribute("A" + (attributes.size() + 1), a.code(), a.name(), a.propertyType(),
                    a.required(), a.multiValued()));
        }
        List<Relation> relations = new ArrayList<>();
        for (ModelRelation r : model.relations()) {
            relations.add(new Relation("R" + (relations.size() + 1), r.code(), r.name(), r.relationType(),
                    r.targetModelCode(), r.required()));
        }
        List<FieldType> types = new ArrayList<>();
        for (Type t : seed.list("/metaModels/fieldTypes", Type.class)) {
            types.add(new FieldType("F" + (types.size() + 1), t.name(), t.description()));
        }
        List<Target> targets = new ArrayList<>();
        for (String code : selection.targetCodes()) {
            Model target = seed.one("/metaModels/models", "code", code, Model.class);
            targets.add(new Target("G" + (targets.size() + 1), target.code(), target.name(), target.status()));
        }
        List<Reference> references = new ArrayList<>();
        for (Model other : seed.list("/metaModels/models", Model.class)) {
            for (ModelRelation r : other.relations()) {
                if (r.targetModelCode().equals(model.code()) && !other.code().equals(model.code())) {
                    references.add(new Reference("D" + (references.size() + 1), other.code(), r.code()));
                }
            }
        }
        boolean truncated = references.size() > REFERENCE_LIMIT;
        List<Reference> shown = List.copyOf(references.subList(0, Math.min(REFERENCE_LIMIT, references.size())));
        String note = "原定义与本域声明引用；外部实际使用情况未登记";
        return new Context(selection, model.name(), model.status(), "UNKNOWN", List.copyOf(attributes),
                List.copyOf(relations), List.copyOf(types), List.copyOf(targets), shown, truncated, note,
                GovernanceSeed.sha256(selection, model, types, targets, shown, truncated, note));
    }
}
