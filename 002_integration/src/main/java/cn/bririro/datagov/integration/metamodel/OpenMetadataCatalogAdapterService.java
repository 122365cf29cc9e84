/*
 * Adapts a metadata-catalog Dubbo interface onto the OpenMetadata REST API, turning page, detail,
 * candidate and update requests into HTTP calls and projecting the JSON replies into catalog
 * records. Each public entry point validates its argument, builds a fresh RestClient from the
 * configured properties, and maps HTTP error statuses and connection failures to
 * IllegalStateException codes. The scoped variants first resolve a SourceScope into a
 * ServiceIdentity by checking the data source directory entry, the ingestion pipeline and the
 * database service against one another. They then confine parent filters and returned entities to
 * that service's FQN namespace. Updates read the current detail, compare its version, send one
 * JSON Patch that starts with a version test, and re-read the entity to confirm the result.
 */
package cn.bririro.datagov.integration.metamodel;

import cn.bririro.common.json.utils.JsonUtils;
import cn.bririro.datagov.governance.api.metadatacatalog.MetadataCatalogAdapterService;
import cn.bririro.datagov.integration.api.datasource.DataSourceDirectoryService;

import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.http.MediaType;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.util.UriBuilder;

import tools.jackson.databind.JsonNode;

/** OpenMetadata 服务端配置读取与结果校验。 */
@DubboService(interfaceClass = MetadataCatalogAdapterService.class, version = "1.0.0", group = "aixun-datagov-openmetadata", timeout = 8000, retries = 0, register = false)
@RequiredArgsConstructor
public class OpenMetadataCatalogAdapterService implements MetadataCatalogAdapterService {
    /**
     * Supplies the API URL, the token reference and the connect and read timeouts, which client()
     * reads again on every call.
     */
    private final OpenMetadataProperties properties;

    /**
     * Lists tables, schemas or databases under the data source bound to the scope. The scope is
     * resolved first, and the requested database and schema are rewritten into that service's FQN
     * namespace. The search always goes through the scoped candidate search, which receives the
     * service id, the FQN and the scope serialized as JSON. Returned items are projected with the
     * source database name so that their database and schema references can be reordered.
     */
    public CatalogPage scopedPage(SourceScope scope, PageQuery query) {
        validate(query);
        try {
            ServiceIdentity service = resolve(scope);
            String database = scopedParent(query.database(), service);
            String schema = scopedSchema(query.schema(), database, service);
            // Worked case with service FQN "svc", source database "sales", query database "sales"
            // and schema "public": the swap yields database "svc.public" and schema
            // "svc.public.sales", instead of "svc.sales" and "svc.sales.public".
            if (query.entityType() == EntityType.TABLE
                    && sourceDatabaseMatches(query.database(), service.databaseName())
                    && query.schema() != null && !query.schema().isBlank()) {
                // database 与数据源库名相同且带 schema 时，交换两者的层级。
                database = scopedParent(query.schema(), service);
                schema = scopedSchema(query.database(), database, service);
            }
            // Only the plan's parent filters are used on this path; its resource and fields are
            // ignored. The rebuilt query carries the service FQN, which entityQueryPlan uses only
            // for DATABASE listings.
            EntityQueryPlan plan = entityQueryPlan(new PageQuery(query.entityType(), query.limit(), query.after(),
                    query.keyword(), service.fqn(), database, schema));
            OpenMetadataCandidateSearch.Page page = OpenMetadataCandidateSearch.scopedSearch(
                    client(), query.entityType().name(), query.limit(), query.after(), query.keyword(),
                    plan.parentFilters(), service.id(), service.fqn(), JsonUtils.toJsonString(scope));
            // The before cursor is always null here; only the after cursor from the search page is
            // passed back.
            return new CatalogPage(page.items().stream().map(item -> item(item, query.entityType(), service.databaseName())).toList(), null, page.after());
        } catch (RestClientResponseException exception) {
            throw external(httpCode(exception));
        } catch (ResourceAccessException exception) {
            throw external("OPENMETADATA_TIMEOUT_OR_UNREACHABLE");
        }
    }

    /**
     * Resolves the scope before fetching, so the detail lookup also checks that the entity belongs
     * to the resolved database service.
     */
    public CatalogDetail scopedDetail(SourceScope scope, DetailQuery query) {
        validate(query);
        try {
            return detail(query, resolve(scope));
        } catch (RestClientResponseException exception) {
            throw external(httpCode(exception));
        } catch (ResourceAccessException exception) {
            throw external("OPENMETADATA_TIMEOUT_OR_UNREACHABLE");
        }
    }

    /**
     * Same flow as update, but with the scoped identity, so the pre-read, the PATCH reply and the
     * re-read are all checked against the service namespace.
     */
    public CatalogDetail scopedUpdate(SourceScope scope, UpdateCommand command) {
        validate(command);
        try {
            return update(command, resolve(scope));
        } catch (RestClientResponseException exception) {
            throw external(httpCode(exception));
        } catch (ResourceAccessException exception) {
            throw external("OPENMETADATA_TIMEOUT_OR_UNREACHABLE");
        }
    }

    /**
     * Binds a scope to exactly one OpenMetadata database service. Every numeric id must be
     * positive (sourceVersion may be zero), requestId must be 32 hex characters, and the directory
     * entry, the ingestion pipeline and the database service must all agree. Any mismatch throws
     * the scope-mismatch code, while HTTP failures here propagate to the caller's catch blocks.
     */
    private ServiceIdentity resolve(SourceScope scope) {
        if (scope == null || scope.actorId() <= 0 || scope.orgId() <= 0 || scope.connectorId() <= 0
                || scope.runId() <= 0 || scope.sourceId() <= 0 || scope.sourceVersion() < 0
                || scope.pipelineFqn() == null || scope.pipelineFqn().isBlank()
                || scope.requestId() == null || !scope.requestId().matches("[0-9a-fA-F]{32}")) {
            throw scopeFailure();
        }
        requireUuid(scope.pipelineId());
        // 数据源为真源；Pipeline 仍必须与本地 requestId、FQN 及预览期绑定双向一致。
        DataSourceDirectoryService.Result current = directory == null ? null
                : directory.query(scope.actorId(), scope.orgId(), List.of(scope.sourceId()), null, 1);
        if (current == null || !"AVAILABLE".equals(current.status()) || current.entries() == null
                || current.entries().size() != 1) {
            throw scopeFailure();
        }
        DataSourceDirectoryService.Entry source = current.entries().getFirst();
        // Unsupported source types map to null, which the check below rejects, so only MySQL and
        // Doris sources can be resolved.
        String expectedServiceType = serviceTypeForSource(source.type());
        if (!Long.valueOf(scope.sourceId()).equals(source.id())
                || source.version() != scope.sourceVersion() || !source.previewEligible()
                || expectedServiceType == null) {
            throw scopeFailure();
        }
        // The pipeline id has already passed requireUuid, and requireSameId makes sure the reply
        // describes that same pipeline.
        JsonNode pipeline = client().get().uri("/services/ingestionPipelines/{id}", scope.pipelineId())
                .retrieve().body(JsonNode.class);
        requireSameId(pipeline, scope.pipelineId());
        // For a lowercased requestId r, expectedName is "dg_md_r". The pipeline name must then be
        // "metadata_dg_md_r", and both the scope FQN and the pipeline FQN must be
        // "dg_md_r.metadata_dg_md_r".
        String expectedName = "dg_md_" + scope.requestId().toLowerCase(Locale.ROOT);
        if (pipeline.path("deleted").asBoolean(false)
                || !scope.pipelineFqn().equals(requiredText(pipeline, "fullyQualifiedName", 512))
                || !(expectedName + ".metadata_" + expectedName).equals(scope.pipelineFqn())
                || !("metadata_" + expectedName).equals(requiredText(pipeline, "name", 256))
                || !"databaseService".equals(pipeline.path("service").path("type").asText())
                || !expectedName.equals(pipeline.path("service").path("name").asText())) {
            throw scopeFailure();
        }
        // The service id comes from the pipeline's own service reference and is fetched
        // separately. This way a pipeline cannot point at a service whose name, FQN or type
        // differs from what the source expects.
        String id = uuid(pipeline.path("service"), "id");
        JsonNode service = client().get().uri("/services/databaseServices/{id}", id)
                .retrieve().body(JsonNode.class);
        requireSameId(service, id);
        if (service.path("deleted").asBoolean(false) || !expectedName.equals(requiredText(service, "name", 256))
                || !expectedName.equals(requiredText(service, "fullyQualifiedName", 512))
                || !expectedServiceType.equals(service.path("serviceType").asText())) {
            throw scopeFailure();
        }
        // databaseName comes from the directory entry, not from OpenMetadata. scopedPage uses it
        // to detect and correct swapped database and schema levels.
        return new ServiceIdentity(id, expectedName, source.databaseName());
    }

    /**
     * Matching ignores case, so "mysql" and "MySql" both give "Mysql"; null or any other type
     * gives null.
     */
    static String serviceTypeForSource(String sourceType) {
        return sourceType == null ? null : switch (sourceType.toUpperCase(Locale.ROOT)) {
            case "MYSQL" -> "Mysql";
            case "DORIS" -> "Doris";
            default -> null;
        };
    }

    /**
     * Null or blank input is returned unchanged, so the filter is left out later. An already
     * qualified value passes only if it starts with the service FQN plus a dot. A bare segment of
     * 1 to 255 letters, digits, underscores or hyphens, not starting with a hyphen, is prefixed
     * with the service FQN: "sales" under "svc" becomes "svc.sales".
     */
    private static String scopedParent(String value, ServiceIdentity service) {
        if (value == null || value.isBlank()) return value;
        String parent = value.strip();
        // 全量 FQN 天然绑定数据源。
        if (parent.startsWith(service.fqn() + ".")) return parent;
        // 级联请求仅传入单段标识，后端只接受安全字符并拼回本次解析的数据源命名空间。
        if (!parent.matches("[A-Za-z0-9_][A-Za-z0-9_-]{0,254}")) {
            throw scopeFailure();
        }
        return service.fqn() + "." + parent;
    }

    /**
     * Works like scopedParent, but a bare schema name is appended to the already scoped database
     * when one is given, and otherwise directly to the service FQN. "public" with database
     * "svc.sales" becomes "svc.sales.public"; with no database it becomes "svc.public".
     */
    private static String scopedSchema(String value, String database, ServiceIdentity service) {
        if (value == null || value.isBlank()) return value;
        String schema = value.strip();
        if (schema.startsWith(service.fqn() + ".")) return schema;
        if (!schema.matches("[A-Za-z0-9_][A-Za-z0-9_-]{0,254}")) throw scopeFailure();
        String parent = database == null || database.isBlank() ? service.fqn() : database;
        return parent + "." + schema;
    }

    /**
     * Compares the stripped value exactly, including case; null on either side never matches.
     */
    private static boolean sourceDatabaseMatches(String value, String sourceDatabaseName) {
        return value != null && sourceDatabaseName != null && value.strip().equals(sourceDatabaseName);
    }

    /**
     * With a null identity, as on the unscoped entry points, nothing is checked. Otherwise the
     * entity must not be deleted, its service reference must carry the resolved id and FQN, and
     * its own FQN must lie under the service FQN.
     */
    private static void requireScope(JsonNode entity, ServiceIdentity service) {
        if (service == null) return;
        if (entity == null || entity.path("deleted").asBoolean(false)
                || !service.id().equals(entity.path("service").path("id").asText())
                || !service.fqn().equals(entity.path("service").path("fullyQualifiedName").asText())
                || !entity.path("fullyQualifiedName").asText("").startsWith(service.fqn() + ".")) {
            throw scopeFailure();
        }
    }

    /**
     * Returns the exception instead of throwing it, so each caller writes throw scopeFailure() and
     * the compiler sees the branch end.
     */
    private static IllegalStateException scopeFailure() {
        return external("OPENMETADATA_SOURCE_SCOPE_MISMATCH");
    }

    /**
     * Injected through Dubbo with startup checking turned off; setDirectory lets the field be set
     * without Dubbo. The directory call has its own 3-second timeout and no retries.
     */
    @DubboReference(check = false, timeout = 3000, retries = 0)
    private DataSourceDirectoryService directory;

    void setDirectory(DataSourceDirectoryService value) { directory = value; }

    /**
     * Unscoped listing. When the candidate search reports itself enabled for this keyword and
     * cursor, results come from it with no before cursor. Otherwise the typed list endpoint is
     * called with a limit, fields=owners, an optional after cursor and the plan's parent filters.
     * That reply must contain a data array and a paging object.
     */
    @Override public CatalogPage page(PageQuery query) {
        validate(query);
        EntityQueryPlan plan = entityQueryPlan(query);
        try {
            if (OpenMetadataCandidateSearch.enabled(query.keyword(), query.after())) {
                OpenMetadataCandidateSearch.Page page = OpenMetadataCandidateSearch.search(client(),
                        query.entityType().name(), query.limit(), query.after(), query.keyword(),
                        plan.parentFilters());
                return new CatalogPage(page.items().stream().map(item -> item(item, query.entityType())).toList(),
                        null, page.after());
            }
            // The URI is built in a lambda so that optional parameters are left off when null or
            // blank, instead of being sent empty.
            JsonNode body = client().get().uri(builder -> {
                builder.path(plan.resource()).queryParam("limit", query.limit())
                        .queryParam("fields", plan.fields());
                optional(builder, "after", query.after());
                plan.parentFilters().forEach((name, value) -> optional(builder, name, value));
                return builder.build();
            }).retrieve().body(JsonNode.class);
            JsonNode data = requiredArray(body, "data");
            JsonNode paging = requiredObject(body, "paging");
            List<CatalogItem> items = new ArrayList<>();
            data.forEach(item -> items.add(item(item, query.entityType())));
            // Cursors longer than 1024 characters are treated as absent by nullableText, not
            // truncated.
            return new CatalogPage(List.copyOf(items), nullableText(paging, "before", 1024),
                    nullableText(paging, "after", 1024));
        } catch (RestClientResponseException exception) {
            throw external(httpCode(exception));
        } catch (ResourceAccessException exception) {
            throw external("OPENMETADATA_TIMEOUT_OR_UNREACHABLE");
        }
    }

    /**
     * Unscoped detail; passing a null identity makes requireScope a no-op.
     */
    @Override public CatalogDetail detail(DetailQuery query) {
        return detail(query, null);
    }

    /**
     * Fetches the entity with type-specific fields and verifies the returned id. For tables it
     * also fetches the usage summary by id and the latest table profile by FQN. Either of these
     * two may be absent: a 404 leaves it null, while any other error fails the whole call.
     */
    private CatalogDetail detail(DetailQuery query, ServiceIdentity service) {
        validate(query);
        try {
            JsonNode entity = client().get().uri(builder -> builder.path(resource(query.entityType()) + "/{id}")
                    .queryParam("fields", detailFields(query.entityType()))
                    .build(query.externalId())).retrieve().body(JsonNode.class);
            requireSameId(entity, query.externalId());
            requireScope(entity, service);
            JsonNode usage = null;
            JsonNode profile = null;
            if (query.entityType() == EntityType.TABLE) {
                usage = optionalGet("/tables/{id}/usageSummary", query.externalId());
                String fqn = requiredText(entity, "fullyQualifiedName", 512);
                profile = optionalGet("/tables/{fqn}/tableProfile/latest", fqn);
            }
            return detail(entity, query.entityType(), usage, profile);
        } catch (RestClientResponseException exception) {
            throw external(httpCode(exception));
        } catch (ResourceAccessException exception) {
            throw external("OPENMETADATA_TIMEOUT_OR_UNREACHABLE");
        }
    }

    /**
     * Looks up users, teams, glossary terms, domains or tags with an optional name filter, with
     * the limit bounded to 1..100. Security tags whose FQN starts with "Certification." are
     * dropped, so a page can hold fewer items than the limit. Tags without an FQN are kept.
     */
    @Override public CandidatePage candidates(CandidateQuery query) {
        if (query == null || query.kind() == null || query.limit() < 1 || query.limit() > 100) {
            throw new IllegalArgumentException("候选查询无效");
        }
        try {
            JsonNode body = client().get().uri(builder -> {
                builder.path(candidateResource(query.kind())).queryParam("limit", query.limit());
                optional(builder, "after", query.after());
                optional(builder, "name", query.keyword());
                return builder.build();
            }).retrieve().body(JsonNode.class);
            List<Candidate> items = new ArrayList<>();
            requiredArray(body, "data").forEach(item -> {
                Candidate value = candidate(item, query.kind());
                if (query.kind() != CandidateKind.SECURITY_TAG || value.fullyQualifiedName() == null
                        || !value.fullyQualifiedName().startsWith("Certification.")) {
                    items.add(value);
                }
            });
            JsonNode paging = requiredObject(body, "paging");
            return new CandidatePage(List.copyOf(items), nullableText(paging, "before", 1024),
                    nullableText(paging, "after", 1024));
        } catch (RestClientResponseException exception) {
            throw external(httpCode(exception));
        } catch (ResourceAccessException exception) {
            throw external("OPENMETADATA_TIMEOUT_OR_UNREACHABLE");
        }
    }

    /** json-patch+json 的 test 操作必须与受版本保护的替换在同一请求内原子执行。 */
    @Override public CatalogDetail update(UpdateCommand command) {
        return update(command, null);
    }

    /**
     * The order matters. The entity is read first, scoped when an identity is given, to compare
     * versions and to supply the tags the patch keeps. Then one PATCH is sent, and then the entity
     * is read again. Versions must match exactly, so an expected 0.2 against a current 0.3 throws
     * a conflict before any write.
     */
    private CatalogDetail update(UpdateCommand command, ServiceIdentity service) {
        validate(command);
        CatalogDetail current = service == null ? detail(new DetailQuery(command.entityType(),
                command.externalId())) : detail(new DetailQuery(command.entityType(), command.externalId()), service);
        if (Double.compare(current.item().externalVersion(), command.expectedVersion()) != 0) {
            throw new IllegalStateException("OPENMETADATA_VERSION_CONFLICT");
        }
        // Each command makes one kind of change: business updates keep the current security tags,
        // and management updates keep the current glossary tags.
        List<Map<String, Object>> patch = command.kind() == UpdateKind.BUSINESS
                ? businessPatch(command, current) : managementPatch(command, current);
        try {
            JsonNode response = client().patch().uri(resource(command.entityType()) + "/{id}", command.externalId())
                    .contentType(MediaType.valueOf("application/json-patch+json"))
                    .body(patch).retrieve().body(JsonNode.class);
            // The PATCH reply is checked for id and scope before the re-read, so a reply for
            // another entity fails with the incomplete-response code.
            requireSameId(response, command.externalId());
            requireScope(response, service);
            // The re-read confirms the change is visible. Only the id is compared, plus the
            // display name for business updates that set one.
            CatalogDetail reread = detail(new DetailQuery(command.entityType(), command.externalId()), service);
            if (!command.externalId().equals(reread.item().externalId())) {
                throw external("OPENMETADATA_REREAD_MISMATCH");
            }
            if (command.kind() == UpdateKind.BUSINESS && command.business().displayName() != null
                    && !command.business().displayName().equals(reread.item().displayName())) {
                throw external("OPENMETADATA_REREAD_MISMATCH");
            }
            return reread;
        } catch (RestClientResponseException exception) {
            throw external(httpCode(exception));
        } catch (ResourceAccessException exception) {
            throw external("OPENMETADATA_TIMEOUT_OR_UNREACHABLE");
        }
    }

    /**
     * Builds the tag list from the current Classification tags plus each requested glossary term.
     * Each term is resolved by FQN through the API, so an unknown term fails the update. A null
     * description becomes an empty string through replace, and displayName is added only when
     * given.
     */
    private List<Map<String, Object>> businessPatch(UpdateCommand command, CatalogDetail current) {
        BusinessUpdate value = command.business();
        List<Map<String, Object>> tags = new ArrayList<>();
        current.management().securityTags().forEach(tag -> tags.add(label(tag, "Classification")));
        for (String fqn : value.glossaryTermFqns()) {
            Candidate term = resolveByName(CandidateKind.GLOSSARY_TERM, fqn);
            tags.add(label(term, "Glossary"));
        }
        List<Map<String, Object>> patch = new ArrayList<>();
        // The version test comes first, so the server applies nothing when the stored version no
        // longer equals the expected one.
        patch.add(testVersion(command.expectedVersion()));
        if (value.displayName() != null) patch.add(add("/displayName", value.displayName()));
        patch.add(replace("/description", value.description()));
        // 保留现有安全标签，仅替换业务术语标签。
        patch.add(replace("/tags", tags));
        return List.copyOf(patch);
    }

    /**
     * Resolves the owner and every domain by id, so each must exist, and each reference carries
     * the fetched id, type, name and FQN. The lifecycle arrives as a JSON string and is parsed
     * into a node before it goes into the patch.
     */
    private List<Map<String, Object>> managementPatch(UpdateCommand command, CatalogDetail current) {
        ManagementUpdate value = command.management();
        Candidate owner = resolveById(value.owner().kind(), value.owner().externalId());
        List<Map<String, Object>> domains = value.domainIds().stream()
                .map(id -> reference(resolveById(CandidateKind.DOMAIN, id))).toList();
        // 保留现有业务术语标签，仅替换安全标签。
        List<Map<String, Object>> tags = new ArrayList<>();
        current.business().glossaryTerms().forEach(tag -> tags.add(label(tag, "Glossary")));
        value.securityTagFqns().forEach(fqn -> tags.add(label(resolveByName(CandidateKind.SECURITY_TAG, fqn), "Classification")));
        JsonNode lifeCycle = JsonUtils.parseObject(value.lifeCycleJson(), JsonNode.class);
        // All five operations replace their whole field: owners becomes a one-element list, and
        // domains and tags become exactly the lists built here.
        return List.of(testVersion(command.expectedVersion()), replace("/owners", List.of(reference(owner))),
                replace("/lifeCycle", lifeCycle), replace("/domains", domains), replace("/tags", tags));
    }

    /**
     * The returned Candidate's reference type comes from the requested kind, not from the reply.
     */
    private Candidate resolveById(CandidateKind kind, String id) {
        JsonNode node = client().get().uri(candidateResource(kind) + "/{id}", id).retrieve().body(JsonNode.class);
        return candidate(node, kind);
    }

    private Candidate resolveByName(CandidateKind kind, String fqn) {
        JsonNode node = client().get().uri(candidateResource(kind) + "/name/{fqn}", fqn).retrieve().body(JsonNode.class);
        return candidate(node, kind);
    }

    /**
     * Builds a new client on every call, reading the properties and resolving the token each time,
     * so configuration changes take effect on the next request. The URL must use http or https,
     * have a host and carry no user info. Trailing slashes are stripped before "/api/v1" is
     * appended, so a base ending in "/" or "//" still gives a single separator.
     */
    private RestClient client() {
        URI apiUrl = URI.create(required(properties.getApiUrl(), "OpenMetadata api-url"));
        if ((!"http".equals(apiUrl.getScheme()) && !"https".equals(apiUrl.getScheme()))
                || apiUrl.getHost() == null || apiUrl.getUserInfo() != null) {
            throw new IllegalStateException("OPENMETADATA_CONFIG_INVALID");
        }
        JdkClientHttpRequestFactory factory = new JdkClientHttpRequestFactory(HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(properties.getConnectTimeoutMillis())).build());
        factory.setReadTimeout(Duration.ofMillis(properties.getReadTimeoutMillis()));
        String token = new OpenMetadataSecretReader(properties).resolve(required(properties.getTokenRef(), "OpenMetadata token-ref"));
        return RestClient.builder().baseUrl(apiUrl.toString().replaceAll("/+$", "") + "/api/v1")
                .requestFactory(factory).defaultHeader("Authorization", "Bearer " + token).build();
    }

    /**
     * Only a 404 becomes null; other response errors are rethrown for the caller's status mapping.
     */
    private JsonNode optionalGet(String path, String value) {
        try {
            return client().get().uri(path, value).retrieve().body(JsonNode.class);
        } catch (RestClientResponseException exception) {
            if (exception.getStatusCode().value() == 404) return null;
            throw exception;
        }
    }

    /**
     * Projects a detail reply into its technical, business, management and operational parts. A
     * column without a name or data type fails the response. Tags are split by source, so a tag
     * with any other source appears in neither list.
     */
    private static CatalogDetail detail(JsonNode node, EntityType type, JsonNode usage, JsonNode profile) {
        CatalogItem item = item(node, type);
        List<TechnicalField> fields = new ArrayList<>();
        JsonNode columns = node.path("columns");
        if (columns.isArray()) columns.forEach(column -> fields.add(new TechnicalField(
                requiredText(column, "name", 256), requiredText(column, "dataType", 64),
                integer(column, "dataLength"), nullableText(column, "constraint", 64),
                nullableText(column, "description", 1000))));
        List<String> constraints = textList(node.path("tableConstraints"), "constraintType", 64);
        List<String> partitions = textList(node.path("tablePartition").path("columns"), "columnName", 256);
        TechnicalMetadata technical = new TechnicalMetadata(nullableText(node, "tableType", 64), List.copyOf(fields),
                constraints, partitions, nullableText(node, "locationPath", 1024));
        List<LabelRef> glossary = labels(node.path("tags"), "Glossary");
        List<LabelRef> security = labels(node.path("tags"), "Classification");
        BusinessMetadata business = new BusinessMetadata(item.description(), glossary);
        ManagementMetadata management = new ManagementMetadata(item.owners(), jsonOrNull(node.path("lifeCycle")),
                references(node.path("domains")), security);
        OperationalMetadata operational = new OperationalMetadata(usage(usage), profile(profile),
                item.updatedAt(), changeSummary(node));
        return new CatalogDetail(item, technical, business, management, operational);
    }

    private static CatalogItem item(JsonNode node, EntityType type) { return item(node, type, null); }

    /**
     * The id, name, FQN and version are required. Optional texts that are missing, non-text, blank
     * or too long become null.
     */
    private static CatalogItem item(JsonNode node, EntityType type, String sourceDatabaseName) {
        Reference database = reference(node.path("database"));
        Reference schema = reference(node.path("databaseSchema"));
        // 表的 database 与 databaseSchema 引用可能颠倒，投影时按数据源库名和 FQN 前缀修正层级。
        Reference[] hierarchy = normalizeTableHierarchy(type, database, schema, sourceDatabaseName);
        return new CatalogItem(uuid(node, "id"), type, requiredText(node, "name", 256),
                nullableText(node, "displayName", 256), requiredText(node, "fullyQualifiedName", 512),
                nullableText(node, "description", 2000), reference(node.path("service")), hierarchy[0], hierarchy[1],
                references(node.path("owners")), number(node, "version"), epoch(node, "updatedAt"));
    }

    /**
     * Form without a source database name, so only the FQN-prefix rule can reorder the references.
     */
    static Reference[] normalizeTableHierarchy(EntityType type, Reference database, Reference schema) {
        return normalizeTableHierarchy(type, database, schema, null);
    }

    /**
     * Reorders only tables. First rule: the schema reference carries the source database name and
     * the database reference does not, so database "public" and schema "sales" with source "sales"
     * become [sales, public]. Second rule: the database FQN lies under the schema FQN, so database
     * "svc.sales.public" and schema "svc.sales" are swapped. Otherwise the order is kept.
     */
    static Reference[] normalizeTableHierarchy(EntityType type, Reference database, Reference schema,
            String sourceDatabaseName) {
        if (type == EntityType.TABLE && sourceDatabaseName != null && !sourceDatabaseName.isBlank()
                && schema != null && sourceDatabaseName.equals(schema.name()) && database != null
                && !sourceDatabaseName.equals(database.name())) {
            return new Reference[]{schema, database};
        }
        if (type == EntityType.TABLE && database != null && schema != null
                && database.fullyQualifiedName() != null && schema.fullyQualifiedName() != null
                && database.fullyQualifiedName().startsWith(schema.fullyQualifiedName() + ".")) {
            return new Reference[]{schema, database};
        }
        return new Reference[]{database, schema};
    }

    /**
     * Id and name are required. The FQN may be missing, which later makes label(Candidate) fail.
     */
    private static Candidate candidate(JsonNode node, CandidateKind kind) {
        return new Candidate(uuid(node, "id"), requiredText(node, "name", 256), nullableText(node, "displayName", 256),
                nullableText(node, "fullyQualifiedName", 512), candidateType(kind));
    }

    /**
     * A null or non-object usage reply, such as after a 404, gives a summary of all nulls. Daily,
     * weekly and monthly counts come from their stats objects, and the percentile rank only from
     * the monthly stats.
     */
    private static UsageSummary usage(JsonNode node) {
        if (node == null || !node.isObject()) return new UsageSummary(null, null, null, null);
        return new UsageSummary(integer(node.path("dailyStats"), "count"),
                integer(node.path("weeklyStats"), "count"), integer(node.path("monthlyStats"), "count"),
                integer(node.path("monthlyStats"), "percentileRank"));
    }

    /**
     * Handles null the same way as usage; the timestamp is read as epoch milliseconds.
     */
    private static ProfileSummary profile(JsonNode node) {
        if (node == null || !node.isObject()) return new ProfileSummary(null, null, null, null);
        return new ProfileSummary(longValue(node, "rowCount"), integer(node, "columnCount"),
                longValue(node, "sizeInByte"), epoch(node, "timestamp"));
    }

    /**
     * A missing or non-array node gives an empty list.
     */
    private static List<Reference> references(JsonNode array) {
        if (!array.isArray()) return List.of();
        List<Reference> result = new ArrayList<>();
        array.forEach(node -> result.add(reference(node)));
        return List.copyOf(result);
    }

    /**
     * Returns null for a missing or non-object node, so absent database or schema references
     * become null in the item.
     */
    private static Reference reference(JsonNode node) {
        if (node == null || !node.isObject()) return null;
        return new Reference(uuid(node, "id"), requiredText(node, "type", 64), requiredText(node, "name", 256),
                nullableText(node, "displayName", 256), nullableText(node, "fullyQualifiedName", 512));
    }

    /**
     * Keeps only tags whose source equals the given source exactly, and each kept tag must have a
     * tagFQN.
     */
    private static List<LabelRef> labels(JsonNode array, String source) {
        if (!array.isArray()) return List.of();
        List<LabelRef> result = new ArrayList<>();
        array.forEach(node -> {
            if (source.equals(nullableText(node, "source", 32))) result.add(new LabelRef(
                    requiredText(node, "tagFQN", 512), nullableText(node, "name", 256), source));
        });
        return List.copyOf(result);
    }

    /**
     * Rebuilds a tag label for the patch. Every label is written as Manual and Confirmed, whatever
     * its earlier label type and state.
     */
    private static Map<String, Object> label(LabelRef value, String source) {
        return Map.of("tagFQN", value.fullyQualifiedName(), "source", source,
                "labelType", "Manual", "state", "Confirmed");
    }

    /**
     * Requires an FQN on the resolved candidate and throws IllegalArgumentException when it is
     * missing or blank.
     */
    private static Map<String, Object> label(Candidate value, String source) {
        return Map.of("tagFQN", required(value.fullyQualifiedName(), "候选FQN"), "source", source,
                "labelType", "Manual", "state", "Confirmed");
    }

    /**
     * Uses a mutable map so fullyQualifiedName can be left out when it is null, which Map.of would
     * not accept.
     */
    private static Map<String, Object> reference(Candidate value) {
        Map<String, Object> ref = new LinkedHashMap<>();
        ref.put("id", value.externalId());
        ref.put("type", value.referenceType());
        ref.put("name", value.name());
        if (value.fullyQualifiedName() != null) ref.put("fullyQualifiedName", value.fullyQualifiedName());
        return ref;
    }

    /**
     * The version is sent as a double, matching the numeric version read from the entity.
     */
    private static Map<String, Object> testVersion(double version) {
        return Map.of("op", "test", "path", "/version", "value", version);
    }
    /**
     * Map.of rejects null values, so callers pass add only a non-null value.
     */
    private static Map<String, Object> add(String path, Object value) {
        return Map.of("op", "add", "path", path, "value", value);
    }
    /**
     * Null becomes an empty string because Map.of cannot hold null; a null description is written
     * this way.
     */
    private static Map<String, Object> replace(String path, Object value) {
        return Map.of("op", "replace", "path", path, "value", value == null ? "" : value);
    }

    /**
     * Maps each entity type to its collection path; detail and update append "/{id}" to it.
     */
    private static String resource(EntityType type) {
        return switch (type) { case TABLE -> "/tables"; case DATABASE_SCHEMA -> "/databaseSchemas"; case DATABASE -> "/databases"; };
    }
    /**
     * candidateResource and candidateType must cover the same kinds. The first gives the
     * collection path, and the second the reference type written into patches.
     */
    private static String candidateResource(CandidateKind kind) {
        return switch (kind) { case OWNER_USER -> "/users"; case OWNER_TEAM -> "/teams"; case GLOSSARY_TERM -> "/glossaryTerms";
            case DOMAIN -> "/domains"; case SECURITY_TAG -> "/tags"; };
    }
    private static String candidateType(CandidateKind kind) {
        return switch (kind) { case OWNER_USER -> "user"; case OWNER_TEAM -> "team"; case GLOSSARY_TERM -> "glossaryTerm";
            case DOMAIN -> "domain"; case SECURITY_TAG -> "tag"; };
    }

    /** OpenMetadata 查询计划：只把显式父级转换为专用 API 过滤器。 */
    record EntityQueryPlan(String resource, String fields, Map<String, String> parentFilters) {}

    /**
     * Worked plan for a TABLE query with database "svc.sales" and a blank schema: resource
     * "/tables", fields "owners", filters {database=svc.sales}. The service value is used only for
     * DATABASE queries, so table and schema listings are never filtered by service here.
     */
    static EntityQueryPlan entityQueryPlan(PageQuery query) {
        Map<String, String> parentFilters = new LinkedHashMap<>();
        // 只发送层级 API 明确支持的过滤器。
        switch (query.entityType()) {
            case TABLE -> { putIfPresent(parentFilters, "database", query.database());
                putIfPresent(parentFilters, "databaseSchema", query.schema()); }
            case DATABASE_SCHEMA -> putIfPresent(parentFilters, "database", query.database());
            case DATABASE -> putIfPresent(parentFilters, "service", query.service());
        }
        return new EntityQueryPlan(resource(query.entityType()), "owners",
                Collections.unmodifiableMap(new LinkedHashMap<>(parentFilters)));
    }

    /**
     * Blank values are skipped and kept values are trimmed, so absent parents produce no filter.
     */
    private static void putIfPresent(Map<String, String> target, String name, String value) {
        if (value != null && !value.isBlank()) target.put(name, value.trim());
    }
    /**
     * Tables also request columns, constraints and partitions, which detail() projects into
     * technical metadata; other types get an empty column list.
     */
    private static String detailFields(EntityType type) {
        return type == EntityType.TABLE ? "owners,tags,domains,lifeCycle,usageSummary,columns,tableConstraints,tablePartition"
                : "owners,tags,domains,lifeCycle,usageSummary";
    }

    /**
     * Applies the same rule as putIfPresent, but directly to query parameters.
     */
    private static void optional(UriBuilder builder, String name, String value) {
        if (value != null && !value.isBlank()) builder.queryParam(name, value.trim());
    }

    /**
     * The limit must be between 1 and 100 inclusive.
     */
    private static void validate(PageQuery query) {
        if (query == null || query.entityType() == null || query.limit() < 1 || query.limit() > 100) {
            throw new IllegalArgumentException("目录查询无效");
        }
    }
    /**
     * The id must pass requireUuid before any request is sent.
     */
    private static void validate(DetailQuery query) {
        if (query == null || query.entityType() == null) throw new IllegalArgumentException("目录详情查询无效");
        requireUuid(query.externalId());
    }
    /**
     * expectedVersion must be non-negative, and the payload matching the kind must be present. A
     * management update must also name a user or team owner.
     */
    private static void validate(UpdateCommand command) {
        if (command == null || command.kind() == null || command.entityType() == null || command.expectedVersion() < 0) {
            throw new IllegalArgumentException("目录更新无效");
        }
        requireUuid(command.externalId());
        if ((command.kind() == UpdateKind.BUSINESS && command.business() == null)
                || (command.kind() == UpdateKind.MANAGEMENT && command.management() == null)) {
            throw new IllegalArgumentException("目录更新内容无效");
        }
        if (command.kind() == UpdateKind.MANAGEMENT && (command.management().owner() == null
                || !List.of(CandidateKind.OWNER_USER, CandidateKind.OWNER_TEAM).contains(command.management().owner().kind()))) {
            throw new IllegalArgumentException("Owner候选无效");
        }
    }

    /**
     * Also fails through uuid() when the id field is missing or not id-shaped.
     */
    private static void requireSameId(JsonNode node, String id) {
        if (!id.equals(uuid(node, "id"))) throw external("OPENMETADATA_RESPONSE_INCOMPLETE");
    }
    private static JsonNode requiredArray(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.path(field);
        if (value == null || !value.isArray()) throw external("OPENMETADATA_RESPONSE_INCOMPLETE");
        return value;
    }
    private static JsonNode requiredObject(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.path(field);
        if (value == null || !value.isObject()) throw external("OPENMETADATA_RESPONSE_INCOMPLETE");
        return value;
    }
    private static String uuid(JsonNode node, String field) {
        String value = requiredText(node, field, 64);
        requireUuid(value);
        return value;
    }
    /**
     * Accepts 32 to 36 characters made of hex digits and hyphens, so UUID text with or without
     * dashes passes. Throws IllegalArgumentException, not a response code.
     */
    private static void requireUuid(String value) {
        if (value == null || !value.matches("[0-9a-fA-F-]{32,36}")) throw new IllegalArgumentException("外部ID无效");
    }
    private static String requiredText(JsonNode node, String field, int max) {
        String value = nullableText(node, field, max);
        if (value == null) throw external("OPENMETADATA_RESPONSE_INCOMPLETE");
        return value;
    }
    /**
     * Only JSON strings count; numbers, booleans and objects give null. The text is trimmed, and
     * an empty or over-length value gives null instead of a truncated string.
     */
    private static String nullableText(JsonNode node, String field, int max) {
        JsonNode value = node == null ? null : node.path(field);
        if (value == null || !value.isTextual()) return null;
        String text = value.asText().trim();
        return text.isEmpty() || text.length() > max ? null : text;
    }
    /**
     * Missing nodes and values that do not fit in an int give null.
     */
    private static Integer integer(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.path(field);
        return value == null || !value.canConvertToInt() ? null : value.asInt();
    }
    private static Long longValue(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.path(field);
        return value == null || !value.isNumber() ? null : value.asLong();
    }
    /**
     * Unlike longValue, a missing or non-numeric version fails the whole response.
     */
    private static double number(JsonNode node, String field) {
        JsonNode value = node == null ? null : node.path(field);
        if (value == null || !value.isNumber()) throw external("OPENMETADATA_RESPONSE_INCOMPLETE");
        return value.asDouble();
    }
    /**
     * Reads epoch milliseconds and converts them in the server's default time zone.
     */
    private static LocalDateTime epoch(JsonNode node, String field) {
        Long value = longValue(node, field);
        return value == null ? null : LocalDateTime.ofInstant(
                Instant.ofEpochMilli(value), ZoneId.systemDefault());
    }
    private static String jsonOrNull(JsonNode node) {
        // Path 缺失时不能返回 "null" 字符串。
        return node == null || node.isMissingNode() || node.isNull() ? null : JsonUtils.toJsonString(node);
    }
    /**
     * Skips elements whose field is missing, non-text or too long.
     */
    private static List<String> textList(JsonNode array, String field, int max) {
        if (!array.isArray()) return List.of();
        List<String> result = new ArrayList<>();
        array.forEach(node -> { String value = nullableText(node, field, max); if (value != null) result.add(value); });
        return List.copyOf(result);
    }
    /**
     * Counts the entries of the added, updated and deleted field arrays, so 2 added and 1 updated
     * give "3项字段变更". No entries, or no change description, give null.
     */
    private static String changeSummary(JsonNode node) {
        JsonNode change = node.path("changeDescription");
        if (!change.isObject()) return null;
        int count = 0;
        for (String field : List.of("fieldsAdded", "fieldsUpdated", "fieldsDeleted")) {
            if (change.path(field).isArray()) count += change.path(field).size();
        }
        return count == 0 ? null : count + "项字段变更";
    }
    /**
     * Returns the trimmed value; null or blank throws with the given label.
     */
    private static String required(String value, String label) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException(label + "不能为空");
        return value.trim();
    }
    private static IllegalStateException external(String code) { return new IllegalStateException(code); }

    /**
     * Maps 401 and 403 to an auth code, and 404, 429 and any status from 500 up to their own
     * codes. Every other status, such as 400 or 409, becomes a generic rejection.
     */
    private static String httpCode(RestClientResponseException exception) {
        int code = exception.getStatusCode().value();
        if (code == 401 || code == 403) return "OPENMETADATA_AUTH_REJECTED";
        if (code == 404) return "OPENMETADATA_NOT_FOUND";
        if (code == 429) return "OPENMETADATA_RATE_LIMITED";
        if (code >= 500) return "OPENMETADATA_UNAVAILABLE";
        return "OPENMETADATA_REQUEST_REJECTED";
    }

    /**
     * fqn is the expected service name, which resolve checked against the service FQN.
     * databaseName comes from the data source entry.
     */
    private record ServiceIdentity(String id, String fqn, String databaseName) {}

}
