// Stand-in for the governance service's metadata-platform type catalog API.
package cn.bririro.datagov.governance.api.metamodel;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

public interface OpenMetadataTypeCatalogService {

    TypeCatalogResult list(TypeCatalogQuery query);

    TypeDefinitionResult get(TypeDefinitionQuery query);

    enum TypeCategory { ENTITY, FIELD }

    enum CatalogStatus { AVAILABLE, UNKNOWN }

    record TypeCatalogQuery(TypeCategory category, int limit, String keyword) implements Serializable {}

    record TypeDefinitionQuery(String typeName) implements Serializable {}

    record TypeSummary(String id, String name, String displayName, TypeCategory category) implements Serializable {}

    record CustomPropertySummary(String name, String displayName, String propertyTypeId, String propertyTypeName)
            implements Serializable {}

    record TypeCatalogResult(CatalogStatus status, List<TypeSummary> types, String errorCode,
                             LocalDateTime observedAt) implements Serializable {}

    record TypeDefinitionResult(CatalogStatus status, TypeSummary type, List<CustomPropertySummary> customProperties,
                                String errorCode, LocalDateTime observedAt) implements Serializable {}
}
