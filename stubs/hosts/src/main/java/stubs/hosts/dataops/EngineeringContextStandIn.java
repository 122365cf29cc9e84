// Stand-in provider of the dataops engineering-context directory, answering the seeded engineering objects, batch sources and targets of stubs/engineering-seed.json.
package stubs.hosts.dataops;

import cn.bririro.datagov.dataops.api.engineering.EngineeringContextDirectory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.core.io.ClassPathResource;
import stubs.hosts.operations.OperationsSeed;
import tools.jackson.databind.json.JsonMapper;

/**
 * The verified evidence of a selection: the edited object (key EDITED) and each chosen reference as a fact in its
 * seeded state, the batch source and target, pinned by the SHA-256 of that content. A validate call refuses a
 * binding of another type or one whose context is no longer the current one.
 */
@DubboService(version = "1.0.0")
public class EngineeringContextStandIn implements EngineeringContextDirectory {
    record SeededObject(String kind, String id, String version, String state, String capability, List<Field> fields) {}

    record SeededSource(String id, String database, String table, String name, long version, List<Field> fields) {}

    record Seed(List<SeededObject> objects, List<SeededSource> sources, List<Target> targets) {}

    private static final JsonMapper JSON = JsonMapper.builder().build();
    private static final Set<String> TYPES = Set.of("DATA_TEST", "SCHEDULE", "UNIFIED_INGESTION", "BATCH_INGESTION",
            "LAKEHOUSE_LAYER", "VISUAL_DEVELOPMENT", "TRANSFORMATION", "TABLE_STRUCTURE");

    private final Seed seed;

    public EngineeringContextStandIn() throws IOException {
        try (InputStream in = new ClassPathResource("stubs/engineering-seed.json").getInputStream()) {
            seed = JSON.readValue(in, Seed.class);
        }
    }

    @Override
    public Context current(Selection selection) {
        if (selection == null || !TYPES.contains(selection.type())) throw refused();
        List<Fact> facts = new ArrayList<>();
        if (selection.editedObject() != null) facts.add(fact("EDITED", selection.editedObject()));
        for (Reference reference : selection.references() == null ? List.<Reference>of() : selection.references()) {
            facts.add(fact("F" + facts.size(), reference));
        }
        List<Source> sources = new ArrayList<>();
        Target target = null;
        BatchSelection batch = selection.batch();
        if (batch != null) {
            SeededSource s = seed.sources().stream().filter(v -> v.id().equals(batch.sourceId())
                    && v.table().equals(batch.sourceObject())).findFirst().orElseThrow(EngineeringContextStandIn::refused);
            sources.add(new Source("S1", s.id(), s.database(), s.table(), s.name(), s.version(), OperationsSeed.hash(s),
                    s.fields(), s.fields()));
            target = seed.targets().stream().filter(t -> t.resourceId().equals(batch.resourceId())).findFirst()
                    .orElseThrow(EngineeringContextStandIn::refused);
        }
        return new Context(selection, OperationsSeed.hash(selection, target, sources, facts), target,
                List.copyOf(sources), List.copyOf(facts), null);
    }

    private Fact fact(String key, Reference reference) {
        SeededObject o = seed.objects().stream().filter(v -> v.kind().equals(reference.kind())
                && v.id().equals(reference.id())).findFirst().orElseThrow(EngineeringContextStandIn::refused);
        return new Fact(key, o.kind(), o.id(), o.version(), o.state(), o.capability(), o.fields());
    }

    @Override
    public void validateBatch(Binding binding, Map<String, Object> candidate) { bound(binding, "BATCH_INGESTION", candidate); }

    @Override
    public void validateCleaning(Binding binding, Map<String, Object> candidate) { bound(binding, "TRANSFORMATION", candidate); }

    @Override
    public void validateLayer(Binding binding, Map<String, Object> candidate) { bound(binding, "LAKEHOUSE_LAYER", candidate); }

    @Override
    public void validateSchedule(Binding binding, Map<String, Object> candidate) { bound(binding, "SCHEDULE", candidate); }

    @Override
    public void validateTableStructure(Binding binding, Map<String, Object> candidate) {
        bound(binding, "TABLE_STRUCTURE", candidate);
    }

    @Override
    public void validateVisual(Binding binding, Map<String, Object> candidate) { bound(binding, "VISUAL_DEVELOPMENT", candidate); }

    private void bound(Binding binding, String type, Map<String, Object> candidate) {
        if (candidate == null || binding == null || binding.selection() == null || !type.equals(binding.selection().type())
                || !current(binding.selection()).contextSha256().equals(binding.contextSha256())) {
            throw refused();
        }
    }

    private static IllegalArgumentException refused() {
        return new IllegalArgumentException("ENGINEERING_CONTEXT_DENIED");
    }
}
