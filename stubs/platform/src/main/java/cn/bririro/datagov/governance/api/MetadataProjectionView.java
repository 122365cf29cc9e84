// Stand-in for the governance service's metadata projection API.
package cn.bririro.datagov.governance.api;

import java.io.Serializable;

/** Governance's projection of an external entity. */
public record MetadataProjectionView(String openMetadataEntityId, String fullyQualifiedName, String status)
        implements Serializable {}
