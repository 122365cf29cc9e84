// Stand-in data of the governance, dataops and dataproduct services for the operations assistants: runs, alerts, logs, series, formulas and API models, read from one seed file.
package stubs.hosts.operations;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.StreamSupport;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

@Component
public class OperationsSeed {
    static final JsonMapper JSON = JsonMapper.builder().build();

    private final JsonNode seed;

    public OperationsSeed() throws IOException {
        try (InputStream in = new ClassPathResource("stubs/operations-seed.json").getInputStream()) {
            seed = JSON.readTree(in);
        }
    }

    /** The entry of a seed list whose field holds the value, or an IllegalArgumentException (not found). */
    JsonNode find(String list, String field, String value) {
        return find(seed.path(list), field, value);
    }

    static JsonNode find(JsonNode list, String field, String value) {
        return items(list).stream().filter(n -> n.path(field).asString().equals(value)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(field + " " + value + " not found"));
    }

    List<JsonNode> items(String list) { return items(seed.path(list)); }

    static List<JsonNode> items(JsonNode list) { return StreamSupport.stream(list.spliterator(), false).toList(); }

    /** A text field, null when absent or JSON null. */
    static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        return value.isMissingNode() || value.isNull() ? null : value.asString();
    }

    static List<String> strings(JsonNode node, String field) { return items(node.path(field)).stream().map(JsonNode::asString).toList(); }

    /** SHA-256 of the JSON form of the parts, lowercase hex. */
    public static String hash(Object... parts) { return stubs.hosts.Sha256.hex(JSON.writeValueAsString(Arrays.asList(parts))); }
}
