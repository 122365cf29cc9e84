// Plain OpenMetadata stand-in: entities (database services, databases, schemas, tables) and table lineage over its REST API, kept in memory, behind the Bearer token.
package stubs.hosts.openmetadata;

import stubs.hosts.Refused;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * An entity is created by POST to its collection with its name and its parent's fully qualified name (the service of
 * a database, the database of a schema, the schema of a table); it gets an id, its FQN (the parent's FQN, a dot, its
 * name, quoted when it holds a dot) and a reference to its parent, and is read back by name (FQN). Lineage edges join
 * two entities by id; a lineage read walks them up and down to the depths asked. The caller sends
 * {@code Authorization: Bearer <stubs.openmetadata.token>}. More kinds join {@link #KINDS}.
 */
@RestController
@RequestMapping("/stubs/openmetadata/api/v1")
public class OpenMetadataStandIn {

    /** An entity kind: its entity type and, for a child, the field naming its parent and the parent's collection. */
    record Kind(String type, String parentField, String parentCollection) {}

    static final Map<String, Kind> KINDS = Map.of(
            "services/databaseServices", new Kind("databaseService", null, null),
            "databases", new Kind("database", "service", "services/databaseServices"),
            "databaseSchemas", new Kind("databaseSchema", "database", "databases"),
            "tables", new Kind("table", "databaseSchema", "databaseSchemas"));

    record Edge(String from, String to, JsonNode details) {}

    private final byte[] token;
    /** Entities by collection and FQN, and by id. */
    private final Map<String, ObjectNode> byName = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> byId = new ConcurrentHashMap<>();
    private final Map<String, Edge> edges = new ConcurrentHashMap<>();

    public OpenMetadataStandIn(@Value("${stubs.openmetadata.token}") String token) {
        this.token = ("Bearer " + token).getBytes(StandardCharsets.UTF_8);
    }

    @GetMapping({"/{collection}/name/{fqn}", "/services/{service}/name/{fqn}"})
    public ResponseEntity<Object> byName(@RequestHeader(value = "Authorization", required = false) String authorization,
                                         @PathVariable(required = false) String collection,
                                         @PathVariable(required = false) String service, @PathVariable String fqn) {
        return answer(authorization, () -> find(collection(collection, service), fqn));
    }

    @PostMapping({"/{collection}", "/services/{service}"})
    public ResponseEntity<Object> create(@RequestHeader(value = "Authorization", required = false) String authorization,
                                         @PathVariable(required = false) String collection,
                                         @PathVariable(required = false) String service, @RequestBody ObjectNode body) {
        return answer(authorization, () -> {
            String name = collection(collection, service);
            Kind kind = KINDS.get(name);
            if (!body.path("name").isString() || body.path("name").asText().isBlank()) {
                throw new Refused(400, "name must not be empty");
            }
            String fqn = quoted(body.path("name").asText());
            ObjectNode entity = body.deepCopy();
            if (kind.parentField() != null) {
                ObjectNode parent = find(kind.parentCollection(), body.path(kind.parentField()).asText());
                fqn = parent.path("fullyQualifiedName").asText() + "." + fqn;
                entity.putPOJO(kind.parentField(), reference(parent));
            }
            entity.put("id", UUID.randomUUID().toString());
            entity.put("fullyQualifiedName", fqn);
            entity.put("entityType", kind.type());
            entity.put("version", 0.1);
            entity.put("updatedAt", System.currentTimeMillis());
            if (byName.putIfAbsent(name + " " + fqn, entity) != null) {
                throw new Refused(409, "Entity already exists");
            }
            byId.put(entity.path("id").asText(), entity);
            return entity;
        });
    }

    @PutMapping("/lineage")
    public ResponseEntity<Object> addLineage(@RequestHeader(value = "Authorization", required = false) String authorization,
                                             @RequestBody JsonNode body) {
        return answer(authorization, () -> {
            JsonNode edge = body.path("edge");
            String from = entity(edge.path("fromEntity").path("type").asText(), edge.path("fromEntity").path("id").asText())
                    .path("id").asText();
            String to = entity(edge.path("toEntity").path("type").asText(), edge.path("toEntity").path("id").asText())
                    .path("id").asText();
            edges.put(from + " " + to, new Edge(from, to, edge.path("lineageDetails")));
            return null;
        });
    }

    @GetMapping("/lineage/{entityType}/{id}")
    public ResponseEntity<Object> lineage(@RequestHeader(value = "Authorization", required = false) String authorization,
                                          @PathVariable String entityType, @PathVariable String id,
                                          @RequestParam(defaultValue = "1") int upstreamDepth,
                                          @RequestParam(defaultValue = "1") int downstreamDepth) {
        return answer(authorization, () -> {
            ObjectNode entity = entity(entityType, id);
            Set<String> nodes = new LinkedHashSet<>();
            Map<String, Object> view = new LinkedHashMap<>();
            view.put("entity", reference(entity));
            view.put("upstreamEdges", walk(id, upstreamDepth, true, nodes));
            view.put("downstreamEdges", walk(id, downstreamDepth, false, nodes));
            view.put("nodes", nodes.stream().filter(n -> !n.equals(id)).map(n -> reference(byId.get(n))).toList());
            return view;
        });
    }

    /** The edges reached from an entity within {@code depth} steps, against the edges' direction when {@code up}. */
    private List<Map<String, Object>> walk(String start, int depth, boolean up, Set<String> nodes) {
        List<Map<String, Object>> found = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>(List.of(start));
        Deque<String> level = new ArrayDeque<>(List.of(start));
        for (int step = 0; step < depth && !level.isEmpty(); step++) {
            Deque<String> next = new ArrayDeque<>();
            for (String id : level) {
                for (Edge edge : edges.values()) {
                    if (!(up ? edge.to() : edge.from()).equals(id)) continue;
                    found.add(Map.of("fromEntity", edge.from(), "toEntity", edge.to(), "lineageDetails", edge.details()));
                    String other = up ? edge.from() : edge.to();
                    nodes.add(other);
                    if (seen.add(other)) next.add(other);
                }
            }
            level = next;
        }
        return found;
    }

    private ObjectNode find(String collection, String fqn) {
        ObjectNode entity = byName.get(collection + " " + fqn);
        if (entity == null) {
            throw new Refused(404, KINDS.get(collection).type() + " instance for " + fqn + " not found");
        }
        return entity;
    }

    private ObjectNode entity(String type, String id) {
        ObjectNode entity = byId.get(id);
        if (entity == null || !entity.path("entityType").asText().equals(type)) {
            throw new Refused(404, type + " instance for " + id + " not found");
        }
        return entity;
    }

    private static String collection(String collection, String service) {
        String name = service != null ? "services/" + service : collection;
        if (!KINDS.containsKey(name)) throw new Refused(404, "no such collection " + name);
        return name;
    }

    private static Map<String, Object> reference(JsonNode entity) {
        return Map.of("id", entity.path("id").asText(), "type", entity.path("entityType").asText(),
                "name", entity.path("name").asText(), "fullyQualifiedName", entity.path("fullyQualifiedName").asText());
    }

    private static String quoted(String name) {
        return name.contains(".") ? "\"" + name + "\"" : name;
    }

    private ResponseEntity<Object> answer(String authorization, Supplier<Object> work) {
        if (authorization == null || !MessageDigest.isEqual(token, authorization.getBytes(StandardCharsets.UTF_8))) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Map.of("code", 401, "message", "Not authorized"));
        }
        try {
            Object body = work.get();
            return body == null ? ResponseEntity.ok().build() : ResponseEntity.ok(body);
        } catch (Refused refused) {
            return ResponseEntity.status(refused.code()).body(Map.of("code", refused.code(), "message", refused.getMessage()));
        }
    }
}
