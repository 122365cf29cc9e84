// Stand-in provider of the governance service's native-metadata registration API.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.NativeMetadataRegistrationService;
import cn.bririro.datagov.governance.api.metadataingestion.MetadataIngestionAdapterService.AdapterResult;
import cn.bririro.datagov.governance.api.metadataingestion.MetadataIngestionAdapterService.AdapterStatus;
import cn.bririro.datagov.governance.api.metadataingestion.MetadataIngestionAdapterService.StatusQuery;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.UUID;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.beans.factory.annotation.Value;

@DubboService(group = "aixun-datagov-native-metadata", version = "1.0.0")
public class NativeMetadataRegistrationStandIn implements NativeMetadataRegistrationService {
    private static final String SCHEMA = "aixun_m2_golden.golden_database.golden_schema.";
    private final boolean nativeActive;

    public NativeMetadataRegistrationStandIn(@Value("${stubs.governance.native-metadata-active:false}") boolean nativeActive) {
        this.nativeActive = nativeActive;
    }

    @Override
    public boolean nativeActive() { return nativeActive; }

    /** The golden chain's tables get stable ids; the Hive table sits between the source and the Doris table. */
    @Override
    public GoldenResult registerGolden(long runId, String requestId) {
        if (!nativeActive) throw new IllegalStateException("native metadata is not active");
        return new GoldenResult(tableId("hive_orders_valid"), SCHEMA + "hive_orders_valid", 1, 1,
                tableId("mysql_orders_source"), tableId("doris_orders"));
    }

    /** No ingestion runs are kept natively here, so none is ever found. */
    @Override
    public AdapterResult diagnose(Long userId, Long deptId, StatusQuery query) {
        if (!nativeActive) throw new IllegalStateException("native metadata is not active");
        return new AdapterResult(AdapterStatus.UNKNOWN, null, null, query.externalPipelineId(),
                query.externalPipelineFqn(), null, "NATIVE_RUN_NOT_FOUND", "native run not found", LocalDateTime.now());
    }

    private static String tableId(String table) {
        return UUID.nameUUIDFromBytes((SCHEMA + table).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
