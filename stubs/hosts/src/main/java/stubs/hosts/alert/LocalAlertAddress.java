// Stand-in setting: this machine's own non-loopback IPv4 address as DATAGOV_ALERT_ADDRESS (when not given), where the local alert receivers listen.
package stubs.hosts.alert;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Map;

import org.springframework.boot.EnvironmentPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/** The delivery code refuses loopback and link-local addresses, so the receivers need an address of a real interface. */
public class LocalAlertAddress implements EnvironmentPostProcessor {
    static final String NAME = "DATAGOV_ALERT_ADDRESS";

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        if (environment.containsProperty(NAME)) return;
        try {
            for (NetworkInterface nic : NetworkInterface.networkInterfaces().toList()) {
                if (!nic.isUp() || nic.isLoopback()) continue;
                for (InetAddress address : nic.inetAddresses().toList()) {
                    if (address instanceof Inet4Address && !address.isLinkLocalAddress() && !address.isLoopbackAddress()) {
                        environment.getPropertySources().addLast(
                                new MapPropertySource("localAlertAddress", Map.of(NAME, address.getHostAddress())));
                        return;
                    }
                }
            }
        } catch (SocketException ignored) {
            // no address: the local channels stay not ready
        }
    }
}
