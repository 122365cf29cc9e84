/*
 * Answers OpenMetadata type-catalog and type-definition lookups by calling its REST API and
 * turning the JSON into result records. Each public call validates its query and captures a
 * timestamp. Inside a try block it builds a RestClient from the current properties, issues a GET
 * and passes the body to a static parser. The RestClient reuses one JDK HttpClient that is cached
 * per connect timeout. HTTP errors, network errors, configuration errors and other runtime
 * failures become an UNKNOWN-status result carrying an error code; only an invalid query throws to
 * the caller. The parsers are package-visible statics that take any JsonNode, so they work without
 * a live server.
 */
package cn.bririro.datagov.integration.metamodel;

import cn.bririro.datagov.governance.api.metamodel.OpenMetadataTypeCatalogService;

import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientResponseException;

import tools.jackson.databind.JsonNode;

@DubboService(
        interfaceClass = OpenMetadataTypeCatalogService.class,
        version = "1.0.0",
        group = "aixun-datagov-openmetadata",
        timeout = 5_000,
        retries = 0,
        register = false)
@RequiredArgsConstructor
public class OpenMetadataTypeCatalogDubboService implements OpenMetadataTypeCatalogService {

    private final OpenMetadataProperties properties;

    /**
     * Cached client shared by all calls; it is read and replaced only inside the synchronized
     * httpClient method, together with the timeout it was built with.
     */
    private HttpClient httpClient;

    private int httpClientConnectTimeout;

    @Override
    public TypeCatalogResult list(TypeCatalogQuery query) {
        validate(query);
        // Captured before the request, so success and failure results both record when the lookup
        // started.
        LocalDateTime observedAt = LocalDateTime.now();
        try {
            // The category is sent lowercased, e.g. ENTITY becomes "entity"; the server gets the
            // limit too, but parseCatalog still filters by category and caps the count itself.
            JsonNode response = client().get()
                    .uri(builder -> builder.path("/metadata/types")
                            .queryParam("category", query.category().name().toLowerCase(Locale.ROOT))
                            .queryParam("limit", query.limit())
                            .build())
                    .retrieve()
                    .body(JsonNode.class);
            return parseCatalog(response, query, observedAt);
        } catch (RestClientResponseException exception) {
            return catalogFailure(errorCode(exception.getStatusCode()), observedAt);
        } catch (ResourceAccessException exception) {
            return catalogFailure("OPENMETADATA_UNREACHABLE", observedAt);
        } catch (RuntimeException exception) {
            return catalogFailure("OPENMETADATA_TYPE_CATALOG_UNKNOWN", observedAt);
        }
    }

    @Override
    public TypeDefinitionResult get(TypeDefinitionQuery query) {
        validate(query);
        LocalDateTime observedAt = LocalDateTime.now();
        try {
            // build(query.typeName()) fills the {name} template variable; fields=customProperties
            // asks the server to include the properties that parseDefinition reads.
            JsonNode response = client().get()
                    .uri(builder -> builder.path("/metadata/types/name/{name}")
                            .queryParam("fields", "customProperties")
                            .build(query.typeName()))
                    .retrieve()
                    .body(JsonNode.class);
            return parseDefinition(response, observedAt);
        } catch (RestClientResponseException exception) {
            return definitionFailure(errorCode(exception.getStatusCode()), observedAt);
        } catch (ResourceAccessException exception) {
            return definitionFailure("OPENMETADATA_UNREACHABLE", observedAt);
        } catch (RuntimeException exception) {
            return definitionFailure("OPENMETADATA_TYPE_DEFINITION_UNKNOWN", observedAt);
        }
    }

    /**
     * The client and token are rebuilt on every call, and the shared HTTP client is rebuilt when the
     * connect timeout changes, so property changes take effect on the next request.
     */
    private RestClient client() {
        // required rejects a blank value and trims it; a malformed URI makes URI.create throw,
        // which the callers' general catch handles.
        URI apiUrl = URI.create(required(properties.getApiUrl(), "OpenMetadata api-url"));
        if (!"http".equals(apiUrl.getScheme()) && !"https".equals(apiUrl.getScheme())
                || apiUrl.getHost() == null || apiUrl.getHost().isBlank()) {
            throw new IllegalStateException("OpenMetadata api-url无效");
        }
        // Values outside 100 to 5000 ms throw instead of being clamped, e.g. 50 or 6000.
        int connectTimeout = bounded(properties.getConnectTimeoutMillis(), 100, 5000);
        int readTimeout = bounded(properties.getReadTimeoutMillis(), 100, 5000);
        JdkClientHttpRequestFactory factory = new JdkClientHttpRequestFactory(httpClient(connectTimeout));
        factory.setReadTimeout(Duration.ofMillis(readTimeout));
        // The token is resolved from its reference on every call, so a changed secret is used on
        // the next request.
        String token = new OpenMetadataSecretReader(properties)
                .resolve(required(properties.getTokenRef(), "OpenMetadata token-ref"));
        // Trailing slashes are stripped before "/api/v1" is appended, so a URL ending in "//"
        // never yields a doubled slash.
        String baseUrl = apiUrl.toString().replaceAll("/+$", "") + "/api/v1";
        return RestClient.builder()
                .baseUrl(baseUrl)
                .requestFactory(factory)
                .defaultHeader("Authorization", "Bearer " + token)
                .build();
    }

    /**
     * Synchronized so concurrent calls don't both build a client; when the timeout changes, the
     * old client is dropped and requests already holding it keep using it.
     */
    private synchronized HttpClient httpClient(int connectTimeout) {
        if (httpClient == null || httpClientConnectTimeout != connectTimeout) {
            httpClient = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofMillis(connectTimeout))
                    .build();
            httpClientConnectTimeout = connectTimeout;
        }
        return httpClient;
    }

    static TypeCatalogResult parseCatalog(
            JsonNode response,
            TypeCatalogQuery query,
            LocalDateTime observedAt) {
        // path returns a missing node, not null, for an absent field, so a body without "data"
        // fails the isArray check.
        JsonNode data = response == null ? null : response.path("data");
        if (data == null || !data.isArray()) {
            return catalogFailure("OPENMETADATA_TYPE_RESPONSE_INCOMPLETE", observedAt);
        }
        // Trimmed and lowercased once; a blank keyword turns off filtering below.
        String keyword = query.keyword() == null
                ? null : query.keyword().trim().toLowerCase(Locale.ROOT);
        List<TypeSummary> types = new ArrayList<>();
        for (JsonNode item : data) {
            TypeSummary summary = typeSummary(item);
            // Malformed items and items of another category are skipped one by one, unlike
            // parseDefinition, which fails the whole result.
            if (summary == null || summary.category() != query.category()) {
                continue;
            }
            // Case-insensitive substring match on name or display name; displayName falls back to
            // name, so neither side is null.
            if (keyword != null && !keyword.isBlank()
                    && !summary.name().toLowerCase(Locale.ROOT).contains(keyword)
                    && !summary.displayName().toLowerCase(Locale.ROOT).contains(keyword)) {
                continue;
            }
            types.add(summary);
            // validate guarantees limit is at least 1, so the equality check stops the loop; with
            // limit 2 and five matches, the first two in server order are kept.
            if (types.size() == query.limit()) {
                break;
            }
        }
        return new TypeCatalogResult(CatalogStatus.AVAILABLE, List.copyOf(types), null, observedAt);
    }

    /**
     * A null or non-object response gives a null summary, which becomes a failure; only ENTITY
     * types are accepted here.
     */
    static TypeDefinitionResult parseDefinition(JsonNode response, LocalDateTime observedAt) {
        TypeSummary type = typeSummary(response);
        if (type == null || type.category() != TypeCategory.ENTITY) {
            return definitionFailure("OPENMETADATA_TYPE_RESPONSE_INCOMPLETE", observedAt);
        }
        JsonNode customPropertiesNode = response.path("customProperties");
        // An absent field yields an empty list, but a value that is present and not an array,
        // including JSON null, marks the response incomplete.
        if (!customPropertiesNode.isMissingNode() && !customPropertiesNode.isArray()) {
            return definitionFailure("OPENMETADATA_TYPE_RESPONSE_INCOMPLETE", observedAt);
        }
        List<CustomPropertySummary> customProperties = new ArrayList<>();
        if (customPropertiesNode.isArray()) {
            for (JsonNode property : customPropertiesNode) {
                JsonNode propertyType = property.path("propertyType");
                String name = text(property, "name");
                String propertyTypeId = text(propertyType, "id");
                String propertyTypeName = text(propertyType, "name");
                // One malformed property fails the whole definition rather than being skipped.
                if (name == null || propertyTypeId == null || propertyTypeName == null) {
                    return definitionFailure(
                            "OPENMETADATA_TYPE_RESPONSE_INCOMPLETE", observedAt);
                }
                customProperties.add(new CustomPropertySummary(
                        name, displayName(property, name), propertyTypeId, propertyTypeName));
            }
        }
        return new TypeDefinitionResult(
                CatalogStatus.AVAILABLE, type, List.copyOf(customProperties), null, observedAt);
    }

    /**
     * Returns null unless the node is an object with usable id, name and category text and the
     * uppercased category names an enum constant, e.g. "entity" maps to ENTITY.
     */
    private static TypeSummary typeSummary(JsonNode node) {
        if (node == null || !node.isObject()) {
            return null;
        }
        String id = text(node, "id");
        String name = text(node, "name");
        String categoryText = text(node, "category");
        if (id == null || name == null || categoryText == null) {
            return null;
        }
        TypeCategory category;
        try {
            category = TypeCategory.valueOf(categoryText.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return null;
        }
        return new TypeSummary(id, name, displayName(node, name), category);
    }

    private static void validate(TypeCatalogQuery query) {
        // Limit must be 1 to 100 and the keyword at most 100 characters, measured before trimming.
        if (query == null || query.category() == null
                || query.limit() < 1 || query.limit() > 100
                || query.keyword() != null && query.keyword().length() > 100) {
            throw new IllegalArgumentException("OpenMetadata类型目录请求无效");
        }
    }

    private static void validate(TypeDefinitionQuery query) {
        // A letter followed by up to 127 letters, digits, underscores or hyphens, so 1 to 128
        // characters.
        if (query == null || query.typeName() == null
                || !query.typeName().matches("[A-Za-z][A-Za-z0-9_-]{0,127}")) {
            throw new IllegalArgumentException("OpenMetadata类型名称无效");
        }
    }

    private static String errorCode(HttpStatusCode status) {
        // 401 and 403 map to auth rejected, 404 to not found, any 5xx to unavailable; anything
        // else, e.g. 400 or 429, counts as rejected.
        if (status.value() == 401 || status.value() == 403) {
            return "OPENMETADATA_AUTH_REJECTED";
        }
        if (status.value() == 404) {
            return "OPENMETADATA_TYPE_NOT_FOUND";
        }
        if (status.is5xxServerError()) {
            return "OPENMETADATA_UNAVAILABLE";
        }
        return "OPENMETADATA_REQUEST_REJECTED";
    }

    /**
     * Failure results always carry UNKNOWN status and an empty list, so callers never see a null
     * list.
     */
    private static TypeCatalogResult catalogFailure(String errorCode, LocalDateTime observedAt) {
        return new TypeCatalogResult(CatalogStatus.UNKNOWN, List.of(), errorCode, observedAt);
    }

    private static TypeDefinitionResult definitionFailure(
            String errorCode, LocalDateTime observedAt) {
        return new TypeDefinitionResult(
                CatalogStatus.UNKNOWN, null, List.of(), errorCode, observedAt);
    }

    private static String displayName(JsonNode node, String fallback) {
        String value = text(node, "displayName");
        return value == null ? fallback : value;
    }

    /**
     * Non-string values such as 42 are not coerced; "  abc  " becomes "abc", while blank text or
     * text longer than 200 characters after trimming becomes null.
     */
    private static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        if (!value.isTextual()) {
            return null;
        }
        String text = value.asText().trim();
        return text.isEmpty() || text.length() > 200 ? null : text;
    }

    private static String required(String value, String label) {
        if (value == null || value.isBlank()) {
            throw new IllegalStateException(label + "未配置");
        }
        return value.trim();
    }

    /**
     * Both bounds are inclusive, so 100 and 5000 pass.
     */
    private static int bounded(int value, int minimum, int maximum) {
        if (value < minimum || value > maximum) {
            throw new IllegalStateException("OpenMetadata超时配置无效");
        }
        return value;
    }
}
