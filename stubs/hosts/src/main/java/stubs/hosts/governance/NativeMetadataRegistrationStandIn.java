// Stand-in provider of the governance service's native-metadata registration API.
package stubs.hosts.governance;

import cn.bririro.datagov.governance.api.NativeMetadataRegistrationService;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.beans.factory.annotation.Value;

@DubboService(group = "aixun-datagov-native-metadata", version = "1.0.0")
public class NativeMetadataRegistrationStandIn implements NativeMetadataRegistrationService {
    private final boolean nativeActive;

    public NativeMetadataRegistrationStandIn(@Value("${stubs.governance.native-metadata-active:false}") boolean nativeActive) {
        this.nativeActive = nativeActive;
    }

    @Override
    public boolean nativeActive() { return nativeActive; }
}
