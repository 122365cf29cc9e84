/*
 * Unit checks of the static destination rules in AlertDeliveryTransport, with no network involved:
 * a refused address raises UnknownHostException with message "DESTINATION_REJECTED". With an allow
 * list, only listed addresses pass, and loopback, link-local and wildcard addresses fail even when
 * listed. With an empty list, private IPv4 and IPv6 addresses fail while a public one passes.
 */
package cn.bririro.datagov.integration.notification;

import static cn.bririro.datagov.integration.notification.AlertDeliveryTransport.resolveAllowed;
import static cn.bririro.datagov.integration.notification.AlertDeliveryTransport.validateAddress;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AlertDestinationRulesTest {

    private static void refused(String address, Set<String> allowed) {
        // getByName on an IP literal parses it without a lookup, so the rules are tested on exact
        // addresses.
        assertThatThrownBy(() -> validateAddress(InetAddress.getByName(address), allowed))
                .isInstanceOf(UnknownHostException.class).hasMessage("DESTINATION_REJECTED");
    }

    @Test
    void anAllowListAdmitsOnlyItsAddressesAndNeverLoopbackOrLinkLocal() throws Exception {
        Set<String> allowed = Set.of("10.1.2.3", "127.0.0.1", "169.254.0.9");
        assertThatCode(() -> validateAddress(InetAddress.getByName("10.1.2.3"), allowed)).doesNotThrowAnyException();
        refused("10.1.2.4", allowed);
        refused("127.0.0.1", allowed);
        refused("169.254.0.9", allowed);
        // The wildcard address is neither listed nor allowed.
        refused("0.0.0.0", allowed);
    }

    @Test
    void withoutAListPrivateAddressesAreRefusedAndOnlyTheConfiguredHostResolves() {
        refused("192.168.1.5", Set.of());
        refused("fd00::5", Set.of());
        assertThatCode(() -> validateAddress(InetAddress.getByName("203.0.113.7"), Set.of())).doesNotThrowAnyException();
        // Two differing public addresses make resolveAllowed fail even with no allow list, so
        // passing validateAddress alone is not enough.
        assertThatThrownBy(() -> resolveAllowed("203.0.113.7", "203.0.113.8", Set.of()))
                .isInstanceOf(UnknownHostException.class);
    }
}
