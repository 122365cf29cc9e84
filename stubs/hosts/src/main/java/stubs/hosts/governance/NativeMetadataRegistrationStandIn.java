// Stand-in provider of the governance service's native-metadata registration API.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.NativeMetadataRegistrationService;

import java.nio.charset.StandardCharsets;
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

    private static String tableId(String table) {
        return UUID.nameUUIDFromBytes((SCHEMA + table).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
