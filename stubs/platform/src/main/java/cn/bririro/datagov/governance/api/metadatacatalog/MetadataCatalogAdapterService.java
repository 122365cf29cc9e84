// Stand-in for the governance service's metadata catalog adapter API.
package cn.bririro.datagov.governance.api.metadatacatalog;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

public interface MetadataCatalogAdapterService {

    CatalogPage page(PageQuery query);

    CatalogDetail detail(DetailQuery query);

    CandidatePage candidates(CandidateQuery query);

    CatalogDetail update(UpdateCommand command);

    /** {@link #page} confined to the namespace of one ingested source. */
    CatalogPage scopedPage(SourceScope scope, PageQuery query);

    CatalogDetail scopedDetail(SourceScope scope, DetailQuery query);

    CatalogDetail scopedUpdate(SourceScope scope, UpdateCommand command);

    enum EntityType { DATABASE, DATABASE_SCHEMA, TABLE }

    enum CandidateKind { OWNER_USER, OWNER_TEAM, GLOSSARY_TERM, DOMAIN, SECURITY_TAG }

    enum UpdateKind { BUSINESS, MANAGEMENT }

    /** An ingested source: its registry entry at a version, and the run whose pipeline holds its metadata. */
    record SourceScope(long actorId, long orgId, long connectorId, long runId, long sourceId, long sourceVersion,
                       String pipelineId, String pipelineFqn, String requestId) implements Serializable {}

    /** Parents are fully qualified names or, in a scoped call, single names below the source's service. */
    record PageQuery(EntityType entityType, int limit, String after, String keyword, String service,
                     String database, String schema) implements Serializable {}

    record DetailQuery(EntityType entityType, String externalId) implements Serializable {}

    record CandidateQuery(CandidateKind kind, int limit, String after, String keyword) implements Serializable {}

    record Reference(String externalId, String type, String name, String displayName, String fullyQualifiedName)
            implements Serializable {}

    record Candidate(String externalId, String name, String displayName, String fullyQualifiedName,
                     String referenceType) implements Serializable {}

    record CatalogItem(String externalId, EntityType entityType, String name, String displayName,
                       String fullyQualifiedName, String description, Reference service, Reference database,
                       Reference schema, List<Reference> owners, double externalVersion, LocalDateTime updatedAt)
            implements Serializable {}

    record CatalogPage(List<CatalogItem> items, String before, String after) implements Serializable {}

    record CandidatePage(List<Candidate> items, String before, String after) implements Serializable {}

    record TechnicalField(String name, String dataType, Integer dataLength, String constraint, String description)
            implements Serializable {}

    record TechnicalMetadata(String tableType, List<TechnicalField> fields, List<String> constraints,
                             List<String> partitions, String locationPath) implements Serializable {}

    record LabelRef(String fullyQualifiedName, String name, String source) implements Serializable {}

    record BusinessMetadata(String description, List<LabelRef> glossaryTerms) implements Serializable {}

    record ManagementMetadata(List<Reference> owners, String lifeCycleJson, List<Reference> domains,
                              List<LabelRef> securityTags) implements Serializable {}

    record UsageSummary(Integer dailyCount, Integer weeklyCount, Integer monthlyCount,
                        Integer monthlyPercentileRank) implements Serializable {}

    record ProfileSummary(Long rowCount, Integer columnCount, Long sizeInBytes, LocalDateTime profiledAt)
            implements Serializable {}

    record OperationalMetadata(UsageSummary usage, ProfileSummary profile, LocalDateTime updatedAt,
                               String changeSummary) implements Serializable {}

    record CatalogDetail(CatalogItem item, TechnicalMetadata technical, BusinessMetadata business,
                         ManagementMetadata management, OperationalMetadata operational) implements Serializable {}

    record OwnerRef(CandidateKind kind, String externalId) implements Serializable {}

    record BusinessUpdate(String displayName, String description, List<String> glossaryTermFqns)
            implements Serializable {}

    record ManagementUpdate(OwnerRef owner, String lifeCycleJson, List<String> domainIds,
                            List<String> securityTagFqns) implements Serializable {}

    /** Written only when the entity is still at {@code expectedVersion}. */
    record UpdateCommand(EntityType entityType, String externalId, UpdateKind kind, double expectedVersion,
                         BusinessUpdate business, ManagementUpdate management) implements Serializable {}
}
