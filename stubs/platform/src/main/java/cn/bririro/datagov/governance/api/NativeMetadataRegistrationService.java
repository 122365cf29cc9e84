// Stand-in for the governance service's native-metadata registration API.
package cn.bririro.datagov.governance.api;

public interface NativeMetadataRegistrationService {

    /** Whether governance serves metadata and lineage natively (OpenMetadata is then hidden). */
    boolean nativeActive();
}
