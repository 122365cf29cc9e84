// Stand-in for the workbench data of the governance, dataproduct and dataops services, read from one seed file.
package stubs.hosts.workbench;

import cn.bririro.datagov.governance.api.WorkbenchKnowledgeDirectory;
import cn.bririro.datagov.governance.api.WorkbenchRulesDirectory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import tools.jackson.databind.json.JsonMapper;

@Component
public class WorkbenchSeed {
    /** kind KNOWLEDGE or RULE; a rule document carries its constraints. */
    public record Document(String id, long version, String title, String kind, String scope, List<String> fragments,
                           List<WorkbenchRulesDirectory.Constraint> constraints) {}

    public record ObjectEntry(String group, String type, String objectId, long version, String name, String status,
                              List<String> editableFields, Map<String, Object> content) {}

    record Seed(List<Document> documents, List<Document> attachments, List<ObjectEntry> objects) {}

    private final Seed seed;
    private final List<WorkbenchKnowledgeDirectory.Fragment> fragments = new ArrayList<>();
    private final List<WorkbenchKnowledgeDirectory.Fragment> attachmentFragments = new ArrayList<>();
    private final List<WorkbenchRulesDirectory.Rule> rules = new ArrayList<>();

    public WorkbenchSeed() throws IOException {
        JsonMapper json = JsonMapper.builder().build();
        try (InputStream in = new ClassPathResource("stubs/workbench-seed.json").getInputStream()) {
            seed = json.readValue(in, Seed.class);
        }
        for (Document d : seed.documents()) {
            String documentHash = sha256(json.writeValueAsString(d));
            fragments.addAll(split(d, d.kind(), d.scope(), documentHash));
            if ("RULE".equals(d.kind())) rules.add(new WorkbenchRulesDirectory.Rule(
                    new WorkbenchRulesDirectory.Reference(d.id(), d.version(), documentHash), d.title(), d.scope(),
                    d.constraints()));
        }
        for (Document a : seed.attachments()) {
            attachmentFragments.addAll(split(a, "ATTACHMENT", "PERSONAL", sha256(json.writeValueAsString(a))));
        }
    }

    /** Fragments are numbered from 1; each carries the SHA-256 of its text. */
    private static List<WorkbenchKnowledgeDirectory.Fragment> split(Document d, String kind, String scope, String documentHash) {
        List<WorkbenchKnowledgeDirectory.Fragment> result = new ArrayList<>();
        for (int i = 0; i < d.fragments().size(); i++) {
            String text = d.fragments().get(i);
            result.add(new WorkbenchKnowledgeDirectory.Fragment(d.id(), d.version(), i + 1, sha256(text), d.title(), text,
                    kind, scope, documentHash));
        }
        return result;
    }

    public List<WorkbenchKnowledgeDirectory.Fragment> fragments() { return fragments; }

    public List<WorkbenchKnowledgeDirectory.Fragment> attachmentFragments() { return attachmentFragments; }

    public List<WorkbenchRulesDirectory.Rule> rules() { return rules; }

    public List<ObjectEntry> objects() { return seed.objects(); }

    static String sha256(String value) { return stubs.hosts.Sha256.hex(value); }
}
