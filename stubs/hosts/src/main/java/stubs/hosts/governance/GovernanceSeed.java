// Stand-in for the governance service's objects (catalog trees, inventories, elements, models, rules, issues, profiles, tables), read from one seed file that the assist directories share.
package stubs.hosts.governance;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

import tools.jackson.core.JsonPointer;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * The objects live in one JSON tree loaded from {@code stubs/governance-seed.json}; every directory reads them
 * afresh on each call, so a read and a re-read see the same object unless it was changed in between
 * ({@link #set}, as an edit in the governance service would; {@link #reset} reloads the file).
 */
@Component
public class GovernanceSeed {
    /** A table of the metadata catalog, shared by the directories that work on tables and fields. */
    public record Table(String id, String fqn, String name, String displayName, String description,
                        List<String> glossaryTerms, List<Field> fields) {}

    public record Field(String name, String dataType, String comment, Boolean nullable, Integer precision,
                        Integer scale, boolean restricted, boolean labeled) {}

    static final JsonMapper JSON = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
            .build();

    private ObjectNode root;

    public GovernanceSeed() { reset(); }

    public final synchronized void reset() {
        try (InputStream in = new ClassPathResource("stubs/governance-seed.json").getInputStream()) {
            root = (ObjectNode) JSON.readTree(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Replaces the value at a JSON pointer, e.g. {@code /catalog/nodes/0/name}. */
    public synchronized void set(String pointer, Object value) {
        JsonPointer at = JsonPointer.compile(pointer);
        JsonNode parent = root.at(at.head());
        JsonNode node = JSON.valueToTree(value);
        if (parent instanceof ObjectNode object) object.set(at.last().getMatchingProperty(), node);
        else ((tools.jackson.databind.node.ArrayNode) parent).set(at.last().getMatchingIndex(), node);
    }

    /** The array at the pointer as typed rows (empty when absent). */
    synchronized <T> List<T> list(String pointer, Class<T> type) {
        JsonNode node = root.at(pointer);
        if (!node.isArray()) return List.of();
        return node.valueStream().map(row -> JSON.treeToValue(row, type)).toList();
    }

    /** The row of the array at the pointer whose field equals the value; refused when there is none. */
    <T> T one(String pointer, String field, Object value, Class<T> type) {
        synchronized (this) {
            for (JsonNode row : root.at(pointer)) {
                if (row.path(field).asString("").equals(String.valueOf(value))) return JSON.treeToValue(row, type);
            }
        }
        throw new IllegalArgumentException("unknown " + pointer.substring(1) + " " + value);
    }

    <T> T value(String pointer, Class<T> type) {
        synchronized (this) {
            return JSON.treeToValue(root.at(pointer), type);
        }
    }

    Table table(String id) { return one("/tables", "id", id, Table.class); }

    /** The SHA-256 (lower-case hex) of the parts as JSON: the hash a context carries of its own content. */
    static String sha256(Object... parts) { return stubs.hosts.Sha256.hex(JSON.writeValueAsString(Arrays.asList(parts))); }

    static IllegalArgumentException refused(String message) { return new IllegalArgumentException(message); }
}
