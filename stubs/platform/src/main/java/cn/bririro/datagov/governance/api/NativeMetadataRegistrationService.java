// Stand-in for the governance service's native-metadata registration API.
package cn.bririro.datagov.governance.api;

public interface NativeMetadataRegistrationService {

    /** Whether governance serves metadata and lineage natively (OpenMetadata is then hidden). */
    boolean nativeActive();

    /** Registers the golden chain's tables and lineage natively for a run. */
    GoldenResult registerGolden(long runId, String requestId);

    record GoldenResult(String tableId, String tableFqn, int upstreamCount, int downstreamCount,
                        String sourceTableId, String targetTableId) implements java.io.Serializable {}
}
