package cn.bririro.datagov.integration.metamodel;

import cn.bririro.common.json.utils.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.web.client.RestClient;

import tools.jackson.databind.JsonNode;

/**
 * Keyword search over OpenMetadata's search API ({@code GET /search/query}) for the catalog and lineage lists. Its
 * cursors ("search:" + next offset + ":" + fingerprint) are accepted only by the same search: entity type, keyword,
 * parent filters and, for a scoped search, the scope it was issued for.
 */
final class OpenMetadataCandidateSearch {
    static final String CURSOR_PREFIX = "search:";
    /** The search index answers hits up to this depth (offset plus page size). */
    static final int MAX_WINDOW = 10_000;

    record Page(List<JsonNode> items, String after) {}

    private OpenMetadataCandidateSearch() {}

    /** A keyword, or a cursor this search issued, selects the search path. */
    static boolean enabled(String keyword, String after) {
        return keyword != null && !keyword.isBlank() || after != null && after.startsWith(CURSOR_PREFIX);
    }

    static Page search(RestClient client, String entityType, int limit, String after, String keyword,
                       Map<String, String> parentFilters) {
        return scopedSearch(client, entityType, limit, after, keyword, parentFilters, null, null, null);
    }

    /**
     * With a service, only hits of that service (by id, inside its FQN namespace) are asked for, and a hit outside it
     * fails the page as a scope mismatch.
     */
    static Page scopedSearch(RestClient client, String entityType, int limit, String after, String keyword,
                             Map<String, String> parentFilters, String serviceId, String serviceFqn, String scope) {
        String fingerprint = fingerprint(entityType, keyword, parentFilters, serviceId, scope);
        int from = offset(after, fingerprint);
        if (limit < 1 || from + limit > MAX_WINDOW) throw new IllegalArgumentException("搜索分页超出范围");
        List<Map<String, Object>> must = new ArrayList<>();
        parentFilters.forEach((name, value) -> must.add(Map.of("term", Map.of(name + ".fullyQualifiedName", value))));
        if (serviceId != null) must.add(Map.of("term", Map.of("service.id", serviceId)));
        Map<String, Object> values = Map.of("q", keyword == null || keyword.isBlank() ? "*" : keyword.strip(),
                "filter", JsonUtils.toJsonString(Map.of("query", Map.of("bool", Map.of("must", must)))));
        JsonNode body = client.get().uri(builder -> builder.path("/search/query").queryParam("q", "{q}")
                .queryParam("index", entityType.toLowerCase(Locale.ROOT) + "_search_index")
                .queryParam("from", from).queryParam("size", limit).queryParam("deleted", false)
                .queryParam("query_filter", "{filter}").build(values)).retrieve().body(JsonNode.class);
        JsonNode hits = body == null ? null : body.path("hits");
        JsonNode total = hits == null ? null : hits.path("total").path("value");
        if (hits == null || !hits.path("hits").isArray() || total == null || !total.canConvertToInt()
                || hits.path("hits").size() > limit) {
            throw new IllegalStateException("OPENMETADATA_RESPONSE_INCOMPLETE");
        }
        List<JsonNode> items = new ArrayList<>();
        for (JsonNode hit : hits.path("hits")) {
            JsonNode source = hit.path("_source");
            if (serviceId != null && (!serviceId.equals(source.path("service").path("id").asText(""))
                    || !source.path("fullyQualifiedName").asText("").startsWith(serviceFqn + "."))) {
                throw new IllegalStateException("OPENMETADATA_SOURCE_SCOPE_MISMATCH");
            }
            items.add(source);
        }
        int next = from + items.size();
        return new Page(List.copyOf(items), !items.isEmpty() && next < total.asInt() && next < MAX_WINDOW
                ? CURSOR_PREFIX + next + ":" + fingerprint : null);
    }

    /** No cursor starts at 0; a cursor of another search, or of the plain listing, is refused. */
    private static int offset(String after, String fingerprint) {
        if (after == null || after.isBlank()) return 0;
        String[] parts = after.strip().split(":", -1);
        if (parts.length != 3 || !(parts[0] + ":").equals(CURSOR_PREFIX) || !parts[1].matches("[0-9]{1,5}")
                || !parts[2].equals(fingerprint)) {
            throw new IllegalArgumentException("搜索游标无效");
        }
        return Integer.parseInt(parts[1]);
    }

    private static String fingerprint(String entityType, String keyword, Map<String, String> parentFilters,
                                      String serviceId, String scope) {
        String text = JsonUtils.toJsonString(new Object[] {entityType, keyword == null ? "" : keyword.strip(),
                parentFilters, serviceId, scope});
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest).substring(0, 22);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
