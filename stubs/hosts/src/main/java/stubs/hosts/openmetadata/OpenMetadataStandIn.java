// Plain OpenMetadata stand-in: entities of its REST API kept in memory (see KINDS), table lineage, search, JSON-patch edits, connection tests and metadata ingestion runs against the real source, behind the Bearer token.
package stubs.hosts.openmetadata;

import stubs.hosts.Refused;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriUtils;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * An entity is created by POST to its collection with its name and its parent's fully qualified name or reference (the
 * service of a database or a pipeline, the database of a schema, the schema of a table, the classification of a tag,
 * the glossary of a term); it gets an id, its FQN (the parent's FQN, a dot, its name, quoted when it holds a dot), a
 * reference to its parent and its parent's own service and database references. A collection is listed in FQN order,
 * paged by {@code limit}/{@code after}/{@code before} and filtered by any other parameter (a field's text or a
 * reference's FQN); an entity is read by id or by name (FQN) and edited by JSON patch on its top-level fields, each
 * change raising its version by 0.1. Lineage edges join two entities by id; a lineage read walks them up and down to
 * the depths asked. {@code /search/query} finds the entities of an index by keyword and term filters. A test-connection
 * workflow and an ingestion pipeline run read the source their connection names (see {@link SourceReader}): a run
 * records the schemas and tables it finds as databases, schemas and tables of the pipeline's service and keeps a
 * status with its run id and table count. Types, users, teams, domains, tags and glossary terms start from
 * {@code stubs/openmetadata-seed.json}. The caller sends {@code Authorization: Bearer <stubs.openmetadata.token>}.
 */
@RestController
@RequestMapping(OpenMetadataStandIn.ROOT)
public class OpenMetadataStandIn {
    static final String ROOT = "/stubs/openmetadata/api/v1";
    static final String PIPELINES = "services/ingestionPipelines";
    static final String WORKFLOWS = "automations/workflows";
    private static final String PLATFORM = "stand-in";
    private static final JsonMapper JSON = JsonMapper.builder().build();
    /** Parameters of a listing that filter nothing. */
    private static final Set<String> PAGING = Set.of("limit", "after", "before", "fields", "include", "deleted");

    /** An entity kind: its entity type and, for a child, the field naming its parent and the parent's collection. */
    record Kind(String type, String parentField, String parentCollection) {}

    static final Map<String, Kind> KINDS = Map.ofEntries(
            Map.entry("services/databaseServices", new Kind("databaseService", null, null)),
            Map.entry("databases", new Kind("database", "service", "services/databaseServices")),
            Map.entry("databaseSchemas", new Kind("databaseSchema", "database", "databases")),
            Map.entry("tables", new Kind("table", "databaseSchema", "databaseSchemas")),
            Map.entry(PIPELINES, new Kind("ingestionPipeline", "service", "services/databaseServices")),
            Map.entry(WORKFLOWS, new Kind("workflow", null, null)),
            Map.entry("users", new Kind("user", null, null)),
            Map.entry("teams", new Kind("team", null, null)),
            Map.entry("domains", new Kind("domain", null, null)),
            Map.entry("classifications", new Kind("classification", null, null)),
            Map.entry("tags", new Kind("tag", "classification", "classifications")),
            Map.entry("glossaries", new Kind("glossary", null, null)),
            Map.entry("glossaryTerms", new Kind("glossaryTerm", "glossary", "glossaries")),
            Map.entry("metadata/types", new Kind("type", null, null)));

    record Edge(String from, String to, JsonNode details) {}

    /** A request path below the API root: the collection and what follows it. */
    record Target(String collection, List<String> rest) {}

    private final byte[] token;
    /** Entities by collection and FQN, and by id. */
    private final Map<String, ObjectNode> byName = new ConcurrentHashMap<>();
    private final Map<String, ObjectNode> byId = new ConcurrentHashMap<>();
    private final Map<String, Edge> edges = new ConcurrentHashMap<>();
    /** The runs of each ingestion pipeline by its id, newest first. */
    private final Map<String, Deque<ObjectNode>> runs = new ConcurrentHashMap<>();

    public OpenMetadataStandIn(@Value("${stubs.openmetadata.token}") String token) throws IOException {
        // Only a bearer header equal to this one configured string is accepted, with no token
        // parsing or expiry check; OpenMetadata instead validates the JWT a bot or user sends and
        // reads the caller from it.
        this.token = ("Bearer " + token).getBytes(StandardCharsets.UTF_8);
        try (InputStream in = new ClassPathResource("stubs/openmetadata-seed.json").getInputStream()) {
            for (JsonNode seed : JSON.readTree(in)) create(seed.path("collection").asText(), (ObjectNode) seed.path("entity"));
        }
    }

    @GetMapping("/**")
    public ResponseEntity<Object> read(@RequestHeader(value = "Authorization", required = false) String authorization,
                                       HttpServletRequest request, @RequestParam Map<String, String> query) {
        return answer(authorization, () -> {
            Target target = target(request);
            List<String> rest = target.rest();
            boolean pipelines = target.collection().equals(PIPELINES);
            if (rest.isEmpty()) return list(target.collection(), query);
            if (pipelines && rest.equals(List.of("status"))) {
                return Map.of("code", 200, "reason", "available", "platform", PLATFORM);
            }
            if (pipelines && rest.size() == 2 && rest.get(1).equals("pipelineStatus")) {
                String id = find(PIPELINES, rest.get(0)).path("id").asText();
                return page(List.copyOf(runs.getOrDefault(id, new ArrayDeque<>())), query);
            }
            if (rest.size() == 2 && rest.get(0).equals("name")) return find(target.collection(), rest.get(1));
            // A read by id or by name always gives the whole stored entity, because the fields and
            // include parameters are ignored; OpenMetadata returns optional fields such as owners
            // or tags only when the fields parameter asks for them.
            if (rest.size() == 1) return entity(KINDS.get(target.collection()).type(), rest.get(0));
            throw new Refused(404, String.join("/", rest) + " of " + target.collection() + " not found");
        });
    }

    @PostMapping("/**")
    public ResponseEntity<Object> post(@RequestHeader(value = "Authorization", required = false) String authorization,
                                       HttpServletRequest request, @RequestBody(required = false) ObjectNode body) {
        return answer(authorization, () -> {
            Target target = target(request);
            List<String> rest = target.rest();
            if (rest.isEmpty()) return create(target.collection(), body == null ? JSON.createObjectNode() : body);
            String action = rest.size() == 2 ? target.collection() + " " + rest.get(0) : "";
            return switch (action) {
                case WORKFLOWS + " trigger" -> testConnection(entity("workflow", rest.get(1)));
                case PIPELINES + " deploy" -> deploy(entity("ingestionPipeline", rest.get(1)));
                case PIPELINES + " trigger" -> ingest(entity("ingestionPipeline", rest.get(1)));
                default -> throw new Refused(404, String.join("/", rest) + " of " + target.collection() + " not found");
            };
        });
    }

    /** JSON patch (test, add, replace, remove) of an entity's top-level fields; a failed test changes nothing. */
    @PatchMapping("/**")
    public ResponseEntity<Object> patch(@RequestHeader(value = "Authorization", required = false) String authorization,
                                        HttpServletRequest request, @RequestBody JsonNode operations) {
        return answer(authorization, () -> {
            Target target = target(request);
            if (target.rest().size() != 1) throw new Refused(404, "no entity at " + target.rest());
            synchronized (this) {
                ObjectNode current = entity(KINDS.get(target.collection()).type(), target.rest().getFirst());
                ObjectNode changed = current.deepCopy();
                for (JsonNode operation : operations) {
                    String path = operation.path("path").asText();
                    // Only a path naming one top-level field is taken, and anything deeper is
                    // refused with 400, whereas OpenMetadata applies full JSON patch paths into
                    // nested objects and arrays, such as a column's description.
                    if (!path.matches("/[A-Za-z]+")) throw new Refused(400, "unsupported patch path " + path);
                    String field = path.substring(1);
                    JsonNode value = operation.path("value");
                    switch (operation.path("op").asText()) {
                        case "test" -> {
                            JsonNode actual = changed.path(field);
                            if (actual.isNumber() && value.isNumber() ? actual.asDouble() != value.asDouble()
                                    : !actual.equals(value)) {
                                throw new Refused(409, "patch test failed at " + path);
                            }
                        }
                        case "add", "replace" -> changed.set(field, value);
                        case "remove" -> changed.remove(field);
                        default -> throw new Refused(400, "unsupported patch operation " + operation.path("op").asText());
                    }
                }
                revise(current, changed);
                return current;
            }
        });
    }

    /** Adds a custom property to a type; its property type is a type of category field. */
    @PutMapping("/metadata/types/{id}")
    public ResponseEntity<Object> addProperty(@RequestHeader(value = "Authorization", required = false) String authorization,
                                              @PathVariable String id, @RequestBody ObjectNode property) {
        return answer(authorization, () -> {
            synchronized (this) {
                ObjectNode type = entity("type", id);
                ObjectNode propertyType = entity("type", property.path("propertyType").path("id").asText());
                if (!property.path("name").isString() || !"field".equals(propertyType.path("category").asText())) {
                    throw new Refused(400, "a custom property needs a name and a field type");
                }
                ObjectNode changed = type.deepCopy();
                ArrayNode properties = changed.has("customProperties") ? (ArrayNode) changed.get("customProperties")
                        : changed.putArray("customProperties");
                ObjectNode added = property.deepCopy();
                added.set("propertyType", reference(propertyType));
                properties.add(added);
                revise(type, changed);
                return type;
            }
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

    /**
     * The entities of an index ({@code table_search_index}, {@code database_schema_search_index}, ...) whose name,
     * display name, FQN or description holds the keyword ({@code *} for all), and that every {@code term} of the
     * filter's {@code query.bool.must} holds (a dotted field path and its value), in FQN order.
     */
    @GetMapping("/search/query")
    public ResponseEntity<Object> search(@RequestHeader(value = "Authorization", required = false) String authorization,
                                         @RequestParam(defaultValue = "*") String q, @RequestParam String index,
                                         @RequestParam(defaultValue = "0") int from, @RequestParam(defaultValue = "10") int size,
                                         @RequestParam(name = "query_filter", required = false) String filter) {
        return answer(authorization, () -> {
            if (!index.matches("[a-z_]+_search_index") || from < 0 || size < 0) throw new Refused(400, "bad search " + index);
            String[] words = index.replace("_search_index", "").split("_");
            String type = words[0] + Arrays.stream(words).skip(1)
                    .map(w -> Character.toUpperCase(w.charAt(0)) + w.substring(1)).reduce("", String::concat);
            String keyword = q.replace("*", "").strip().toLowerCase(Locale.ROOT);
            List<JsonNode> terms = new ArrayList<>();
            if (filter != null) JSON.readTree(filter).path("query").path("bool").path("must").forEach(m -> terms.add(m.path("term")));
            // Matching here is a plain case-insensitive substring test on four fields plus exact
            // term equality, with hits in FQN order and an exact total; OpenMetadata runs the
            // query in Elasticsearch or OpenSearch, with full-text analysis and relevance
            // ordering.
            List<ObjectNode> found = sorted(byId.values().stream().filter(e -> e.path("entityType").asText().equals(type))
                    .filter(e -> keyword.isEmpty() || List.of("name", "displayName", "fullyQualifiedName", "description")
                            .stream().anyMatch(f -> e.path(f).asText("").toLowerCase(Locale.ROOT).contains(keyword)))
                    .filter(e -> terms.stream().allMatch(term -> term.properties().stream().allMatch(t ->
                            e.at("/" + t.getKey().replace('.', '/')).asText("").equals(t.getValue().asText()))))
                    .toList());
            List<Object> hits = found.stream().skip(from).limit(size)
                    .map(e -> (Object) Map.of("_index", index, "_id", e.path("id").asText(), "_source", e)).toList();
            return Map.of("hits", Map.of("total", Map.of("value", found.size(), "relation", "eq"), "hits", hits));
        });
    }

    private synchronized ObjectNode create(String collection, ObjectNode body) {
        Kind kind = KINDS.get(collection);
        if (!body.path("name").isString() || body.path("name").asText().isBlank()) {
            throw new Refused(400, "name must not be empty");
        }
        String fqn = quoted(body.path("name").asText());
        ObjectNode entity = body.deepCopy();
        if (kind.parentField() != null) {
            JsonNode given = body.path(kind.parentField());
            ObjectNode parent = given.isObject()
                    ? entity(KINDS.get(kind.parentCollection()).type(), given.path("id").asText())
                    : find(kind.parentCollection(), given.asText());
            fqn = parent.path("fullyQualifiedName").asText() + "." + fqn;
            for (String ancestor : List.of("service", "database")) {
                if (parent.has(ancestor)) entity.set(ancestor, parent.get(ancestor));
            }
            entity.set(kind.parentField(), reference(parent));
        }
        entity.put("id", UUID.randomUUID().toString());
        entity.put("fullyQualifiedName", fqn);
        entity.put("entityType", kind.type());
        entity.put("version", 0.1);
        entity.put("updatedAt", System.currentTimeMillis());
        if (kind.type().equals("workflow")) entity.put("status", "Pending");
        if (byName.putIfAbsent(collection + " " + fqn, entity) != null) {
            throw new Refused(409, "Entity already exists");
        }
        byId.put(entity.path("id").asText(), entity);
        return entity;
    }

    /** Creates an entity, or sets the given fields of the one of that name (under the same parent). */
    private ObjectNode upsert(String collection, ObjectNode body) {
        Kind kind = KINDS.get(collection);
        ObjectNode current = byName.get(collection + " " + body.path(kind.parentField()).asText() + "."
                + quoted(body.path("name").asText()));
        if (current == null) return create(collection, body);
        ObjectNode changed = current.deepCopy();
        body.properties().forEach(field -> {
            if (!field.getKey().equals(kind.parentField())) changed.set(field.getKey(), field.getValue());
        });
        revise(current, changed);
        return current;
    }

    /** Makes {@code changed} the entity's state, with the next version and what changed, when anything did. */
    private static void revise(ObjectNode current, ObjectNode changed) {
        if (changed.equals(current)) return;
        List<Map<String, String>> added = new ArrayList<>(), updated = new ArrayList<>(), deleted = new ArrayList<>();
        changed.propertyNames().forEach(name -> {
            if (!current.has(name)) added.add(Map.of("name", name));
            else if (!current.get(name).equals(changed.get(name))) updated.add(Map.of("name", name));
        });
        current.propertyNames().forEach(name -> { if (!changed.has(name)) deleted.add(Map.of("name", name)); });
        double previous = current.path("version").asDouble();
        changed.set("changeDescription", JSON.valueToTree(Map.of("fieldsAdded", added, "fieldsUpdated", updated,
                "fieldsDeleted", deleted, "previousVersion", previous)));
        changed.put("version", Math.round((previous + 0.1) * 10) / 10.0);
        changed.put("updatedAt", System.currentTimeMillis());
        current.removeAll();
        current.setAll(changed);
    }

    private Map<String, Object> list(String collection, Map<String, String> query) {
        String type = KINDS.get(collection).type();
        return page(sorted(byId.values().stream().filter(e -> e.path("entityType").asText().equals(type))
                .filter(e -> query.entrySet().stream().allMatch(q -> PAGING.contains(q.getKey())
                        || q.getValue().equals((e.path(q.getKey()).isObject() ? e.path(q.getKey()).path("fullyQualifiedName")
                        : e.path(q.getKey())).asText(""))))
                .toList()), query);
    }

    private static List<ObjectNode> sorted(List<ObjectNode> entities) {
        return entities.stream().sorted(Comparator.comparing((ObjectNode e) -> e.path("fullyQualifiedName").asText())
                .thenComparing(e -> e.path("id").asText())).toList();
    }

    /** One page of {@code all}; a cursor is an offset: after is where the next page starts, before where this one does. */
    private static Map<String, Object> page(List<? extends JsonNode> all, Map<String, String> query) {
        // These cursors are Base64 offsets into the sorted list, so an entity created between two
        // page reads shifts the pages; OpenMetadata's cursors mark an entity rather than a
        // position in the list.
        int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
        int end = query.containsKey("before") ? Math.min(offset(query.get("before")), all.size()) : -1;
        int from = end >= 0 ? Math.max(0, end - limit) : query.containsKey("after") ? offset(query.get("after")) : 0;
        int to = Math.min(all.size(), end >= 0 ? end : from + limit);
        if (limit < 0 || from > all.size()) throw new Refused(400, "bad paging");
        Map<String, Object> paging = new LinkedHashMap<>();
        paging.put("total", all.size());
        if (from > 0) paging.put("before", cursor(from));
        if (to < all.size()) paging.put("after", cursor(to));
        return Map.of("data", all.subList(from, to), "paging", paging);
    }

    private static String cursor(int offset) {
        return Base64.getEncoder().encodeToString(Integer.toString(offset).getBytes(StandardCharsets.UTF_8));
    }

    private static int offset(String cursor) {
        try {
            return Integer.parseInt(new String(Base64.getDecoder().decode(cursor), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException exception) {
            throw new Refused(400, "invalid cursor");
        }
    }

    /** Runs the workflow's connection test against the source its request names and records the steps. */
    private synchronized Map<String, Object> testConnection(ObjectNode workflow) {
        // The connection test runs inside this request and its result is written before the
        // response, whereas OpenMetadata hands the workflow to its pipeline service client and the
        // workflow's status and response are filled in later by that run.
        ArrayNode steps = SourceReader.testConnection(workflow.path("request").path("connection").path("config"));
        boolean passed = true;
        for (JsonNode step : steps) passed &= !step.path("mandatory").asBoolean() || step.path("passed").asBoolean();
        ObjectNode changed = workflow.deepCopy().put("status", "Successful");
        changed.putObject("response").put("status", passed ? "Successful" : "Failed")
                .put("lastUpdatedAt", System.currentTimeMillis()).set("steps", steps);
        revise(workflow, changed);
        return Map.of("code", 200, "reason", "Workflow [" + workflow.path("name").asText() + "] has been triggered",
                "platform", PLATFORM);
    }

    private synchronized Map<String, Object> deploy(ObjectNode pipeline) {
        ObjectNode changed = pipeline.deepCopy().put("deployed", true);
        revise(pipeline, changed);
        return Map.of("code", 200, "reason", "Workflow [" + pipeline.path("name").asText() + "] has been deployed",
                "platform", PLATFORM);
    }

    /**
     * A run of a deployed metadata pipeline: the database (the connection's databaseName, else "default"), the schemas
     * and the tables of its service's source that the pipeline's filters let in, recorded under the service.
     */
    private synchronized Map<String, Object> ingest(ObjectNode pipeline) {
        if (!pipeline.path("deployed").asBoolean(false)) {
            throw new Refused(400, "Workflow [" + pipeline.path("name").asText() + "] is not deployed");
        }
        ObjectNode service = entity("databaseService", pipeline.path("service").path("id").asText());
        JsonNode config = service.path("connection").path("config");
        JsonNode filters = pipeline.path("sourceConfig").path("config");
        // The whole metadata run, reading the source and writing databases, schemas and tables,
        // happens synchronously within the trigger request, and its status is kept only in memory;
        // OpenMetadata's trigger only starts a run on its pipeline service client, which reports
        // status later.
        long start = System.currentTimeMillis();
        String runId = UUID.randomUUID().toString();
        ObjectNode run = JSON.createObjectNode().put("runId", runId).put("startDate", start).put("timestamp", start);
        ObjectNode step = run.putArray("status").addObject().put("name", "Source");
        try {
            String databaseName = config.path("databaseName").asText("").isBlank() ? "default" : config.path("databaseName").asText();
            int records = 0;
            if (SourceReader.included(filters.path("databaseFilterPattern"), databaseName)) {
                String database = upsert("databases", JSON.createObjectNode().put("name", databaseName)
                        .put("service", service.path("fullyQualifiedName").asText())).path("fullyQualifiedName").asText();
                for (SourceReader.Table table : SourceReader.tables(config, filters.path("schemaFilterPattern"),
                        filters.path("tableFilterPattern"))) {
                    String schema = upsert("databaseSchemas", JSON.createObjectNode().put("name", table.schema())
                            .put("database", database)).path("fullyQualifiedName").asText();
                    upsert("tables", table.entity().put("databaseSchema", schema));
                    records++;
                }
            }
            run.put("pipelineState", "success");
            step.put("records", records).put("errors", 0);
        } catch (Exception exception) {
            run.put("pipelineState", "failed");
            step.put("records", 0).put("errors", 1).putArray("failures").addObject()
                    .put("name", service.path("name").asText()).put("error", String.valueOf(exception.getMessage()));
        }
        run.put("endDate", System.currentTimeMillis());
        runs.computeIfAbsent(pipeline.path("id").asText(), id -> new ConcurrentLinkedDeque<>()).addFirst(run);
        return Map.of("code", 200, "reason", "Workflow [" + pipeline.path("name").asText() + "] has been triggered",
                "platform", PLATFORM, "runId", runId);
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

    /** The collection a request names (one or two path segments, as {@link #KINDS} holds them) and what follows it. */
    private static Target target(HttpServletRequest request) {
        String path = request.getRequestURI().substring(request.getContextPath().length() + ROOT.length());
        List<String> segments = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty())
                .map(s -> UriUtils.decode(s, StandardCharsets.UTF_8)).toList();
        int length = segments.size() > 1 && KINDS.containsKey(segments.get(0) + "/" + segments.get(1)) ? 2 : 1;
        String collection = String.join("/", segments.subList(0, Math.min(length, segments.size())));
        if (!KINDS.containsKey(collection)) throw new Refused(404, "no such collection " + collection);
        return new Target(collection, segments.subList(length, segments.size()));
    }

    private static ObjectNode reference(JsonNode entity) {
        ObjectNode reference = JSON.createObjectNode().put("id", entity.path("id").asText())
                .put("type", entity.path("entityType").asText()).put("name", entity.path("name").asText())
                .put("fullyQualifiedName", entity.path("fullyQualifiedName").asText());
        if (entity.path("displayName").isString()) reference.put("displayName", entity.path("displayName").asText());
        return reference;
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
