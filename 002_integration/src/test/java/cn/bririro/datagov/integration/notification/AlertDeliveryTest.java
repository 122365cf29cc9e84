/*
 * Drives the alert delivery service over Dubbo end to end: commands go out through the webhook and
 * SMTP channels, and the test checks both the returned receipts and what the receiver bean
 * recorded. The receiver bean keeps every delivery across tests, so each test tags its commands
 * with a random key and finds its own deliveries by that key. Refusals are checked for an
 * unconfigured scope, an ungranted scope and a disabled channel. The disabled case changes the
 * shared properties bean at runtime and must restore it afterwards.
 */
package cn.bririro.datagov.integration.notification;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.api.notification.ExternalAlertDeliveryService;
import cn.bririro.datagov.integration.api.notification.ExternalAlertDeliveryService.Command;
import cn.bririro.datagov.integration.api.notification.ExternalAlertDeliveryService.Scope;

import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import stubs.hosts.alert.AlertReceivers;

class AlertDeliveryTest extends IntegrationTestSupport {
    /**
     * Scope that sees both local channels; changing either value, as in the second test, yields no
     * channels or a refusal.
     */
    private static final Scope ADMIN = new Scope(1, 100);

    @Autowired
    AlertReceivers receivers;

    @Autowired
    AlertDeliveryProperties properties;

    ExternalAlertDeliveryService service;

    @BeforeEach
    void connect() {
        // A new reference is fetched before each test, addressed by interface, service name and
        // version.
        service = dubbo(ExternalAlertDeliveryService.class, "datagov-external-alert", "1.0.0");
    }

    private static String key() {
        // UUID text has 36 characters, four of them dashes, so the key is "alert-" plus 32 hex
        // characters, unique enough to pick this test's deliveries out of everything the receivers
        // hold.
        return "alert-" + UUID.randomUUID().toString().replace("-", "");
    }

    private static Command command(Scope scope, String key, String channel, long version) {
        // Only scope, key, channel and version vary; 7001 is also the id later passed to read and
        // history.
        return new Command(scope, key, 7001, version, channel, "ops", "SCHEDULING", "HIGH", "OPEN");
    }

    private AlertReceivers.Received receivedWith(String key) {
        // singleElement fails on zero or several matches, so calling this again after a resend
        // proves the resend delivered nothing new.
        return assertThat(receivers.received()).filteredOn(r -> r.content().contains(key)).singleElement().actual();
    }

    @Test
    void webhookAndMailAreDeliveredOnceAndARepeatedKeyAnswersTheStoredReceipt() {
        String key = key();
        var receipt = service.send(command(ADMIN, key, "local-webhook", 1));

        assertThat(receipt.deliveryState()).isEqualTo("ACCEPTED");
        assertThat(receipt.safeCode()).isEqualTo("WEBHOOK_ACCEPTED");
        assertThat(receipt.targetLabel()).isEqualTo("运维值班");
        var hook = receivedWith(key);
        assertThat(hook.type()).isEqualTo("WEBHOOK");
        assertThat(hook.target()).isEqualTo("/hooks/local-webhook/ops");
        assertThat(hook.verified()).isTrue();

        // The same key with the same version answers the stored receipt rather than delivering
        // again.
        assertThat(service.send(command(ADMIN, key, "local-webhook", 1))).isEqualTo(receipt);
        assertThat(service.read(ADMIN, 7001, key)).isEqualTo(receipt);
        // Still exactly one recorded delivery for the key after the repeat and the read.
        receivedWith(key);
        // Reusing a key with a different version is a conflict, not a new delivery.
        assertThatThrownBy(() -> service.send(command(ADMIN, key, "local-webhook", 2)))
                .hasMessageContaining("ALERT_DELIVERY_KEY_CONFLICT");

        String mailKey = key();
        var mailed = service.send(command(ADMIN, mailKey, "local-smtp", 1));
        assertThat(mailed.deliveryState()).isEqualTo("ACCEPTED");
        assertThat(mailed.safeCode()).isEqualTo("SMTP_ACCEPTED");
        var mail = receivedWith(mailKey);
        assertThat(mail.type()).isEqualTo("SMTP");
        assertThat(mail.target()).isEqualTo("<ops@alerts.datagov.test>");
        // The SMTP Message-ID is built from the delivery key, which is why the key search also
        // finds the mail.
        assertThat(mail.content()).contains("Message-ID: <" + mailKey + "@datagov.invalid>");
        assertThat(service.history(ADMIN, 7001)).contains(receipt, mailed);
    }

    @Test
    void channelsOfAnotherOrganisationDisabledChannelsAndUngrantedActorsAreRefused() {
        Scope operator = new Scope(4, 200);
        assertThat(service.channels(ADMIN)).extracting(ExternalAlertDeliveryService.Channel::id)
                .containsExactly("local-webhook", "local-smtp");
        assertThat(service.channels(operator)).isEmpty();
        assertThatThrownBy(() -> service.send(command(operator, key(), "local-webhook", 1)))
                .hasMessageContaining("ALERT_CHANNEL_NOT_CONFIGURED");
        assertThatThrownBy(() -> service.send(command(new Scope(3, 100), key(), "local-webhook", 1)))
                .hasMessageContaining("ALERT_DELIVERY_FORBIDDEN");

        // The first configured channel is the webhook, matching the order channels(ADMIN) lists;
        // the bean is live, so the change affects the running service.
        var webhook = properties.getChannels().getFirst();
        webhook.setEnabled(false);
        try {
            assertThatThrownBy(() -> service.send(command(ADMIN, key(), "local-webhook", 1)))
                    .hasMessageContaining("ALERT_CHANNEL_NOT_CONFIGURED");
        } finally {
            // Restored in finally so a failed assertion does not leave the channel disabled for
            // other tests.
            webhook.setEnabled(true);
        }
    }
}
