// Stand-in setting: this machine's own private address, where the model-provider stand-in listens (the AI network policy refuses loopback).
package stubs.hosts.model;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.springframework.boot.EnvironmentPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Sets {@code stubs.model.address} (and {@code stubs.model.host}, its URL form) to DATAGOV_MODEL_ADDRESS or else
 * the first site-local IPv4 or unique-local IPv6 address of an interface that is up; nothing when there is none.
 */
public class ModelProviderAddress implements EnvironmentPostProcessor {

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        String address = environment.getProperty("DATAGOV_MODEL_ADDRESS", "");
        if (address.isBlank()) address = detect();
        if (address.isBlank()) return;
        environment.getPropertySources().addLast(new MapPropertySource("modelProviderStandIn", Map.of(
                "stubs.model.address", address,
                "stubs.model.host", address.contains(":") ? "[" + address + "]" : address)));
    }

    private static String detect() {
        try {
            return Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                    .filter(ModelProviderAddress::up)
                    .flatMap(nic -> Collections.list(nic.getInetAddresses()).stream())
                    .filter(a -> a instanceof Inet4Address ? a.isSiteLocalAddress() : (a.getAddress()[0] & 0xfe) == 0xfc)
                    .min(Comparator.comparing((InetAddress a) -> !(a instanceof Inet4Address)))
                    .map(a -> a.getHostAddress().replaceFirst("%.*", "")).orElse("");
        } catch (SocketException exception) {
            return "";
        }
    }

    private static boolean up(NetworkInterface nic) {
        try {
            return nic.isUp() && !nic.isLoopback();
        } catch (SocketException exception) {
            return false;
        }
    }
}
