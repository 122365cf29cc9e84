// Stand-in for the governance service's metadata projection API.
package cn.bririro.datagov.governance.api;

public interface MetadataProjectionService {

    /** Records (or refreshes) governance's projection of an external metadata entity. */
    MetadataProjectionView upsert(MetadataProjectionCommand command);
}
