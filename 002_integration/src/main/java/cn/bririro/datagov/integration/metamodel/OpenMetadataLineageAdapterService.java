/*
 * Implements the governance lineage service over Dubbo using an OpenMetadata REST API. candidates
 * lists or searches tables, pipelines and dashboards, and lineage fetches a graph around one
 * entity and trims it to fixed caps; launch only returns an entry view from the external catalog.
 * Each remote call builds a new RestClient from the bound properties, with timeouts and a bearer
 * token read from a secret file. JSON answers are checked field by field by the required and
 * nullable helpers. Bad data and HTTP or connection failures surface as IllegalStateException
 * carrying a code string.
 */
package cn.bririro.datagov.integration.metamodel;

import cn.bririro.datagov.governance.api.metadatalineage.MetadataLineageAdapterService;
import cn.bririro.datagov.integration.entry.ExternalEntryCatalog;
import cn.bririro.datagov.integration.entry.ExternalEntryLaunchView;

import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriBuilder;

import tools.jackson.databind.JsonNode;

/** OpenMetadata血缘适配器 */
@DubboService(interfaceClass = MetadataLineageAdapterService.class, version = "1.0.0", group = "aixun-datagov-openmetadata", timeout = 8000, retries = 0, register = false)
@RequiredArgsConstructor
public class OpenMetadataLineageAdapterService implements MetadataLineageAdapterService {
    /**
     * Read again on every client() call, so the URL, timeouts and token reference are resolved per
     * request.
     */
    private final OpenMetadataProperties properties;
    private final ExternalEntryCatalog externalEntryCatalog;

    @Override
    public CandidatePage candidates(CandidateQuery query) {
        // Rejects a null query, a null type, or a limit outside 1 to 100 before any network
        // traffic.
        validate(query);
        try {
            // The search path is taken only when the search helper accepts this keyword and
            // cursor; otherwise the plain list endpoint is used.
            boolean searchEnabled = OpenMetadataCandidateSearch.enabled(query.keyword(), query.after());
            if (searchEnabled) {
                OpenMetadataCandidateSearch.Page page = OpenMetadataCandidateSearch.search(
                        client(), query.entityType().name(), query.limit(),
                        query.after(), query.keyword(), Map.of());
                // The search page carries only a forward cursor, so the before cursor is passed as
                // null.
                return new CandidatePage(page.items().stream()
                        .map(node -> candidate(node, query.entityType())).toList(), null, page.after());
            }
            // The list request gets its path from resource, a limit, fields=owners, and an after
            // cursor only when one is non-blank.
            JsonNode body = client().get().uri(builder -> {
                builder.path(resource(query.entityType())).queryParam("limit", query.limit())
                        .queryParam("fields", "owners");
                optional(builder, "after", query.after());
                return builder.build();
            }).retrieve().body(JsonNode.class);
            List<Candidate> items = new ArrayList<>();
            // A missing or non-array data field, or any bad entry, fails the whole page rather
            // than skipping the entry.
            requiredArray(body, "data").forEach(node -> items.add(candidate(node, query.entityType())));
            JsonNode paging = requiredObject(body, "paging");
            // Cursors that are blank, non-text or longer than 1024 characters come back as null.
            return new CandidatePage(List.copyOf(items), nullableText(paging, "before", 1024),
                    nullableText(paging, "after", 1024));
        } catch (RestClientResponseException exception) {
            // Only these two exception types are caught, so the codes thrown while parsing pass
            // through unchanged.
            throw external(httpCode(exception));
        } catch (ResourceAccessException exception) {
            throw external("OPENMETADATA_TIMEOUT_OR_UNREACHABLE");
        }
    }

    @Override
    public LineageGraph lineage(LineageQuery query) {
        validate(query);
        try {
            // The template is expanded with the lowercased type and the id, for example TABLE
            // gives /lineage/table/{id}; depths are already limited to 0 to 3.
            JsonNode body = client().get().uri(builder -> builder.path("/lineage/{entityType}/{id}")
                    .queryParam("upstreamDepth", query.upstreamDepth())
                    .queryParam("downstreamDepth", query.downstreamDepth())
                    .build(entityPath(query.entityType()), query.externalId())).retrieve()
                    .body(JsonNode.class);
            // The observation time is taken after the response arrives and passed in, so
            // parseLineage depends only on its arguments.
            return parseLineage(body, query, LocalDateTime.now());
        } catch (RestClientResponseException exception) {
            throw external(httpCode(exception));
        } catch (ResourceAccessException exception) {
            throw external("OPENMETADATA_TIMEOUT_OR_UNREACHABLE");
        }
    }

    @Override
    public ControlledLaunch launch() {
        // No HTTP call here: the catalog entry keyed openmetadata is copied field by field into
        // the result.
        ExternalEntryLaunchView value = externalEntryCatalog.launch("openmetadata");
        return new ControlledLaunch(value.componentKey(), value.url(), value.repeatLoginRequired(),
                value.notice());
    }

    /**
     * Builds the graph from a lineage response: root check, node merge, edge parsing, then
     * trimming to the caps, with a flag telling whether anything was cut.
     */
    static LineageGraph parseLineage(JsonNode body, LineageQuery query, LocalDateTime observedAt) {
        JsonNode entity = requiredObject(body, "entity");
        LineageNode root = node(entity);
        // The returned root must be exactly the requested id and type; any mismatch is treated as
        // an incomplete answer.
        if (!query.externalId().equals(root.externalId()) || query.entityType() != root.entityType()) {
            throw external("OPENMETADATA_RESPONSE_INCOMPLETE");
        }
        // Keyed by external id with the root inserted first, so later lookups by edges see the
        // root too.
        Map<String, LineageNode> allNodes = new LinkedHashMap<>();
        allNodes.put(root.externalId(), root);
        requiredArray(body, "nodes").forEach(value -> {
            LineageNode parsed = node(value);
            // Repeated ids are accepted only when the repeat is an identical record; a conflicting
            // duplicate fails the parse.
            LineageNode previous = allNodes.putIfAbsent(parsed.externalId(), parsed);
            if (previous != null && !previous.equals(parsed)) {
                throw external("OPENMETADATA_RESPONSE_INCOMPLETE");
            }
        });
        // Edge parsing requires both endpoints to be in the node map, so edges are parsed only
        // after every node is known.
        List<ParsedEdge> upstream = edges(requiredArray(body, "upstreamEdges"), allNodes);
        List<ParsedEdge> downstream = edges(requiredArray(body, "downstreamEdges"), allNodes);
        // Result is capped at 200 nodes (root first), 400 edges and 1000 field mappings
        List<LineageNode> selectedNodes = new ArrayList<>();
        selectedNodes.add(root);
        // Non-root nodes are ordered by id before the cut, so the kept set does not depend on
        // response order; with 250 nodes the root plus the 199 lowest ids are kept.
        allNodes.values().stream().filter(value -> !root.externalId().equals(value.externalId()))
                .sorted(Comparator.comparing(LineageNode::externalId)).limit(199)
                .forEach(selectedNodes::add);
        Set<String> selectedIds = new LinkedHashSet<>();
        selectedNodes.forEach(value -> selectedIds.add(value.externalId()));
        // An edge survives only if both ends were kept; upstream edges take up to 400 and
        // downstream gets what is left, so 350 upstream leaves room for 50 downstream.
        List<ParsedEdge> selectedUpstream = selectEdges(upstream, selectedIds, 400);
        int remainingEdgeCapacity = Math.max(0, 400 - selectedUpstream.size());
        List<ParsedEdge> selectedDownstream = selectEdges(downstream, selectedIds, remainingEdgeCapacity);
        List<FieldMapping> mappings = new ArrayList<>();
        // Mappings are gathered in edge order, upstream first; the inner break only leaves the
        // inner loop, so the outer check is what stops at 1000.
        for (ParsedEdge edge : concat(selectedUpstream, selectedDownstream)) {
            for (FieldMapping mapping : edge.fieldMappings()) {
                if (mappings.size() == 1000) {
                    break;
                }
                mappings.add(mapping);
            }
            if (mappings.size() == 1000) {
                break;
            }
        }
        // Counted over all parsed edges, including those dropped above, so cut mappings still
        // affect the flag.
        int totalMappings = concat(upstream, downstream).stream()
                .mapToInt(value -> value.fieldMappings().size()).sum();
        // Set when any source count exceeds its cap or when some edge was left out of the
        // selection.
        boolean truncated = allNodes.size() > 200 || upstream.size() + downstream.size() > 400
                || totalMappings > 1000 || selectedUpstream.size() + selectedDownstream.size()
                < upstream.size() + downstream.size();
        return new LineageGraph(root, List.copyOf(selectedNodes), plain(selectedUpstream),
                plain(selectedDownstream), List.copyOf(mappings), query.upstreamDepth(),
                query.downstreamDepth(), truncated, observedAt);
    }

    private RestClient client() {
        // A blank setting fails in required; the URL must be http or https, have a host and carry
        // no user info.
        URI apiUrl = URI.create(required(properties.getApiUrl(), "OpenMetadata api-url"));
        if (!("http".equals(apiUrl.getScheme()) || "https".equals(apiUrl.getScheme())) || apiUrl.getHost() == null
                || apiUrl.getUserInfo() != null) {
            throw external("OPENMETADATA_CONFIG_INVALID");
        }
        // The connect timeout sits on the JDK client, while the read timeout is set on the request
        // factory.
        JdkClientHttpRequestFactory factory = new JdkClientHttpRequestFactory(HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(properties.getConnectTimeoutMillis())).build());
        factory.setReadTimeout(Duration.ofMillis(properties.getReadTimeoutMillis()));
        // The token is read from the secret store on every client build and sent as a bearer
        // header.
        String token = new OpenMetadataSecretReader(properties)
                .resolve(required(properties.getTokenRef(), "OpenMetadata token-ref"));
        return RestClient.builder().baseUrl(apiUrl.toString().replaceAll("/+$", "") + "/api/v1")
                .requestFactory(factory).defaultHeader("Authorization", "Bearer " + token).build();
    }

    /**
     * Turns raw edges into ParsedEdge values holding their column mappings, checking that each
     * endpoint is a known node, and returns them ordered by from id, then to id.
     */
    private static List<ParsedEdge> edges(JsonNode values, Map<String, LineageNode> nodes) {
        List<ParsedEdge> result = new ArrayList<>();
        values.forEach(value -> {
            String from = uuid(value, "fromEntity");
            String to = uuid(value, "toEntity");
            if (!nodes.containsKey(from) || !nodes.containsKey(to)) {
                throw external("OPENMETADATA_EDGE_REFERENCE_INVALID");
            }
            List<FieldMapping> mappings = new ArrayList<>();
            // path yields a missing node rather than null, so an edge without lineage details
            // simply has no mappings.
            JsonNode columns = value.path("lineageDetails").path("columnsLineage");
            if (columns.isArray()) {
                columns.forEach(mapping -> {
                    String toField = requiredText(mapping, "toColumn", 768);
                    JsonNode fromColumns = requiredArray(mapping, "fromColumns");
                    // Each source column yields one mapping to the target column: fromColumns a
                    // and b with toColumn c give a to c and b to c.
                    fromColumns.forEach(fromField -> {
                        // The 768 limit is checked on the untrimmed text here, unlike
                        // requiredText, which trims first.
                        if (!fromField.isTextual() || fromField.asText().isBlank()
                                || fromField.asText().length() > 768) {
                            throw external("OPENMETADATA_RESPONSE_INCOMPLETE");
                        }
                        mappings.add(new FieldMapping(from, fromField.asText().trim(), to, toField));
                    });
                });
            }
            result.add(new ParsedEdge(new LineageEdge(from, to), List.copyOf(mappings)));
        });
        // The sort is stable, so edges between the same pair keep their response order.
        return result.stream().sorted(Comparator.comparing((ParsedEdge value) -> value.edge().fromExternalId())
                .thenComparing(value -> value.edge().toExternalId())).toList();
    }

    /**
     * The type text, up to 32 characters, is uppercased and must name an EntityType constant;
     * anything else is reported as unsupported.
     */
    private static LineageNode node(JsonNode value) {
        EntityType type;
        try {
            type = EntityType.valueOf(requiredText(value, "type", 32).toUpperCase());
        } catch (IllegalArgumentException exception) {
            throw external("OPENMETADATA_ENTITY_TYPE_UNSUPPORTED");
        }
        return new LineageNode(uuid(value, "id"), type, requiredText(value, "name", 256),
                nullableText(value, "displayName", 256), requiredText(value, "fullyQualifiedName", 768));
    }

    /**
     * updatedAt is read as epoch milliseconds and becomes null when absent or not numeric.
     */
    private static Candidate candidate(JsonNode value, EntityType type) {
        return new Candidate(uuid(value, "id"), type, requiredText(value, "name", 256),
                nullableText(value, "displayName", 256), requiredText(value, "fullyQualifiedName", 768),
                epoch(value, "updatedAt"));
    }

    /**
     * Keeps stream order, so the limit keeps the first edges in from/to sort order.
     */
    private static List<ParsedEdge> selectEdges(List<ParsedEdge> values, Set<String> ids, int limit) {
        return values.stream().filter(value -> ids.contains(value.edge().fromExternalId())
                && ids.contains(value.edge().toExternalId())).limit(limit).toList();
    }

    private static List<LineageEdge> plain(List<ParsedEdge> values) {
        return values.stream().map(ParsedEdge::edge).toList();
    }

    private static List<ParsedEdge> concat(List<ParsedEdge> first, List<ParsedEdge> second) {
        List<ParsedEdge> result = new ArrayList<>(first);
        result.addAll(second);
        return result;
    }

    /**
     * The switch expression has no default, so a new EntityType constant will not compile until it
     * gets a path here.
     */
    private static String resource(EntityType type) {
        return switch (type) {
            case TABLE -> "/tables";
            case PIPELINE -> "/pipelines";
            case DASHBOARD -> "/dashboards";
        };
    }

    /**
     * For example PIPELINE becomes pipeline in the lineage URL.
     */
    private static String entityPath(EntityType type) {
        return type.name().toLowerCase();
    }

    private static void validate(CandidateQuery query) {
        if (query == null || query.entityType() == null || query.limit() < 1 || query.limit() > 100) {
            throw new IllegalArgumentException("血缘候选查询无效");
        }
    }

    /**
     * Requires a type, a UUID-shaped id and both depths in 0 to 3; each failure is an
     * IllegalArgumentException.
     */
    private static void validate(LineageQuery query) {
        if (query == null || query.entityType() == null) {
            throw new IllegalArgumentException("血缘查询无效");
        }
        requireUuid(query.externalId());
        if (query.upstreamDepth() < 0 || query.upstreamDepth() > 3 || query.downstreamDepth() < 0
                || query.downstreamDepth() > 3) {
            throw new IllegalArgumentException("血缘深度必须在0到3之间");
        }
    }

    private static void optional(UriBuilder builder, String name, String value) {
        if (value != null && !value.isBlank()) {
            builder.queryParam(name, value.trim());
        }
    }

    private static JsonNode requiredArray(JsonNode node, String field) {
        // path never returns null here, so a null value only comes from a null parent, and a
        // missing field fails the isArray check.
        JsonNode value = node == null ? null : node.path(field);
        if (value == null || !value.isArray()) {
            throw external("OPENMETADATA_RESPONSE_INCOMPLETE");
        }
        return value;
    }

    /**
     * Same checks as requiredArray but for a JSON object.
     */
    private static JsonNode requiredObject(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.path(field);
        if (value == null || !value.isObject()) {
            throw external("OPENMETADATA_RESPONSE_INCOMPLETE");
        }
        return value;
    }

    private static String uuid(JsonNode node, String field) {
        String value = requiredText(node, field, 64);
        requireUuid(value);
        return value;
    }

    /**
     * Accepts 32 to 36 hex digits and hyphens in any order, so ids with or without dashes both
     * pass.
     */
    private static void requireUuid(String value) {
        if (value == null || !value.matches("[0-9a-fA-F-]{32,36}")) {
            throw new IllegalArgumentException("外部ID无效");
        }
    }

    private static String requiredText(JsonNode node, String field, int max) {
        String value = nullableText(node, field, max);
        if (value == null) {
            throw external("OPENMETADATA_RESPONSE_INCOMPLETE");
        }
        return value;
    }

    /**
     * Text is trimmed before the length check; non-text, empty and over-long values all collapse
     * to null.
     */
    private static String nullableText(JsonNode node, String field, int max) {
        JsonNode value = node == null ? null : node.path(field);
        if (value == null || !value.isTextual()) {
            return null;
        }
        String text = value.asText().trim();
        return text.isEmpty() || text.length() > max ? null : text;
    }

    /**
     * Returns the trimmed value; used for settings, so failures are IllegalArgumentException and
     * not response codes.
     */
    private static String required(String value, String label) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(label + "不能为空");
        }
        return value.trim();
    }

    /**
     * Milliseconds are converted in the JVM default time zone.
     */
    private static LocalDateTime epoch(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.path(field);
        return value == null || !value.isNumber() ? null : LocalDateTime.ofInstant(Instant
                .ofEpochMilli(value.asLong()), ZoneId.systemDefault());
    }

    /**
     * Returns rather than throws, so callers write throw external(...) and the compiler sees the
     * branch end.
     */
    private static IllegalStateException external(String code) {
        return new IllegalStateException(code);
    }

    /**
     * For example 401 and 403 map to auth rejected, 429 to rate limited, 503 to unavailable and
     * 400 to request rejected.
     */
    private static String httpCode(RestClientResponseException exception) {
        int code = exception.getStatusCode().value();
        if (code == 401 || code == 403) {
            return "OPENMETADATA_AUTH_REJECTED";
        }
        if (code == 404) {
            return "OPENMETADATA_NOT_FOUND";
        }
        if (code == 429) {
            return "OPENMETADATA_RATE_LIMITED";
        }
        return code >= 500 ? "OPENMETADATA_UNAVAILABLE" : "OPENMETADATA_REQUEST_REJECTED";
    }

    /**
     * Keeps each edge's column mappings beside it until selection, after which plain drops them.
     */
    private record ParsedEdge(LineageEdge edge, List<FieldMapping> fieldMappings) {
    }
}
