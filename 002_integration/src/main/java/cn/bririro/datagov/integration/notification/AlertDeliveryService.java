/*
 * Serves external alert delivery over Dubbo: listing an organisation's channels, sending one alert
 * to one channel target, and reading, listing or cancelling stored receipts. Reads pass the
 * authority check with the view purpose, while send and cancel use the send purpose. Sending is
 * idempotent per scope and request key: a SHA-256 of the canonical command is stored with the
 * reserved row, and a repeat returns the stored receipt only when the hashes match. Send relies on
 * the order reserve, then transport, then finish.
 */
package cn.bririro.datagov.integration.notification;

import cn.bririro.datagov.integration.api.notification.ExternalAlertDeliveryService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService(version = "1.0.0", group = "datagov-external-alert")
public class AlertDeliveryService implements ExternalAlertDeliveryService {

    private final AlertDeliveryProperties properties;
    private final AlertDeliveryAuthority authority;
    private final AlertDeliveryStore store;
    private final AlertDeliveryTransport transport;

    AlertDeliveryService(AlertDeliveryProperties properties, AlertDeliveryAuthority authority,
                         AlertDeliveryStore store, AlertDeliveryTransport transport) {
        this.properties = properties;
        this.authority = authority;
        this.store = store;
        this.transport = transport;
    }

    @Override
    public List<Channel> channels(Scope scope) {
        authority.require(scope, false);
        return configured(scope).stream()
                .map(c -> new Channel(c.getId(), c.getLabel(), c.getType(), c.getTargets().entrySet().stream()
                        .map(t -> new Target(t.getKey(), t.getValue())).toList()))
                .toList();
    }

    @Override
    public Receipt send(Command command) {
        // Validation runs before the authority check, so a malformed command fails with
        // ALERT_DELIVERY_INVALID without any remote call.
        validate(command);
        authority.require(command.scope(), true);
        var hash = hash(command);
        // An existing row short-circuits the send: a matching hash returns its receipt, and a
        // different hash raises ALERT_DELIVERY_KEY_CONFLICT.
        var prior = store.get(command.scope(), command.requestKey());
        if (prior != null) {
            return same(prior, hash);
        }

        var selected = configured(command.scope()).stream()
                .filter(c -> c.getId().equals(command.channelId()))
                .toList();
        // Exactly one enabled, well-formed channel with this id must exist for the organisation,
        // and the target key must be among its targets.
        if (selected.size() != 1 || !selected.getFirst().getTargets().containsKey(command.targetKey())) {
            throw new IllegalArgumentException("ALERT_CHANNEL_NOT_CONFIGURED");
        }
        var channel = selected.getFirst();
        var prepared = transport.prepare(channel, command);
        // The prepared transport is closed in the finally on every exit, including a rejected
        // re-check or a lost reservation.
        try {
            // 在真实外呼前再次确认授权，关闭刚发生撤权的边界。
            authority.require(command.scope(), true);
            // False means another request inserted this key first, so its stored row is compared
            // by hash exactly like a prior one.
            if (!store.reserve(command, hash, channel, channel.getTargets().get(command.targetKey()))) {
                return same(store.get(command.scope(), command.requestKey()), hash);
            }
            AlertDeliveryTransport.Result result;
            // A transport exception leaves the outcome unknown, so it is recorded as UNKNOWN
            // instead of being rethrown, and the caller still gets a receipt.
            try {
                result = transport.send(prepared);
            } catch (RuntimeException uncertain) {
                result = new AlertDeliveryTransport.Result("UNKNOWN", "DELIVERY_RESULT_UNKNOWN");
            }
            store.finish(command, result);
            return same(store.get(command.scope(), command.requestKey()), hash);
        } finally {
            prepared.close();
        }
    }

    @Override
    public Receipt read(Scope scope, long eventId, String requestKey) {
        authority.require(scope, false);
        validateKey(requestKey);
        var stored = store.get(scope, requestKey);
        if (stored == null) {
            return null;
        }
        if (stored.receipt().eventId() != eventId) {
            throw new IllegalArgumentException("ALERT_DELIVERY_SCOPE_MISMATCH");
        }
        return stored.receipt();
    }

    @Override
    public List<Receipt> history(Scope scope, long eventId) {
        authority.require(scope, false);
        if (eventId <= 0) {
            throw new IllegalArgumentException("ALERT_EVENT_INVALID");
        }
        return store.history(scope, eventId);
    }

    @Override
    public Receipt cancelUnsubmitted(Scope scope, long eventId, String requestKey) {
        authority.require(scope, true);
        validateKey(requestKey);
        if (eventId <= 0) {
            throw new IllegalArgumentException("ALERT_EVENT_INVALID");
        }
        // 撤销只允许落地“未开始”终态；若其他节点已预留/完成，仓储唯一键和最终读取会返回真实状态。
        store.cancelUnsubmitted(scope, eventId, requestKey);
        // Read checks the event id, so an existing row for this key under another event raises
        // ALERT_DELIVERY_SCOPE_MISMATCH.
        return read(scope, eventId, requestKey);
    }

    /**
     * Drops disabled or malformed channels silently instead of failing; for example, a channel
     * with 101 targets, or with a single blank target label, is left out entirely.
     */
    private List<AlertDeliveryProperties.Channel> configured(Scope scope) {
        if (properties.getChannels() == null) {
            return List.of();
        }
        return properties.getChannels().stream()
                .filter(c -> c != null && c.isEnabled() && c.getOrgId() == scope.orgId())
                .filter(c -> c.getId() != null && c.getId().matches("[A-Za-z0-9_-]{1,64}"))
                .filter(c -> c.getLabel() != null && !c.getLabel().isBlank() && c.getLabel().length() <= 80)
                .filter(c -> Set.of("WEBHOOK", "SMTP").contains(c.getType() == null ? "" : c.getType()))
                .filter(c -> c.getTargets() != null && !c.getTargets().isEmpty() && c.getTargets().size() <= 100)
                .filter(c -> c.getTargets().entrySet().stream().allMatch(t ->
                        t.getKey() != null && t.getKey().matches("[A-Za-z0-9_-]{1,64}")
                                && t.getValue() != null && !t.getValue().isBlank() && t.getValue().length() <= 80))
                .toList();
    }

    /**
     * Null means no readable row exists for the key, although reserve or finish implied one
     * should.
     */
    private static Receipt same(AlertDeliveryStore.Stored prior, String hash) {
        if (prior == null) {
            throw new IllegalStateException("ALERT_DELIVERY_RECEIPT_UNAVAILABLE");
        }
        if (!hash.equals(prior.hash())) {
            throw new IllegalArgumentException("ALERT_DELIVERY_KEY_CONFLICT");
        }
        return prior.receipt();
    }

    static void validateKey(String key) {
        // Keys are 16 to 64 letters, digits, underscores or hyphens; a 15-character key is
        // rejected.
        if (key == null || !key.matches("[a-zA-Z0-9_-]{16,64}")) {
            throw new IllegalArgumentException("ALERT_DELIVERY_KEY_INVALID");
        }
    }

    static void validate(Command c) {
        // Event version may be zero but the event id must be positive, and source, severity and
        // status must each be one of the listed values.
        if (c == null || c.scope() == null || c.eventId() <= 0 || c.eventVersion() < 0
                || c.channelId() == null || !c.channelId().matches("[A-Za-z0-9_-]{1,64}")
                || c.targetKey() == null || !c.targetKey().matches("[A-Za-z0-9_-]{1,64}")
                || !Set.of("SCHEDULING", "BATCH_INGESTION", "FILE_INGESTION").contains(c.source() == null ? "" : c.source())
                || !Set.of("CRITICAL", "HIGH", "MEDIUM", "LOW").contains(c.severity() == null ? "" : c.severity())
                || !Set.of("OPEN", "ASSIGNED", "PROCESSING", "RESOLVED", "VERIFIED", "CLOSED")
                .contains(c.eventStatus() == null ? "" : c.eventStatus())) {
            throw new IllegalArgumentException("ALERT_DELIVERY_INVALID");
        }
        validateKey(c.requestKey());
    }

    static String hash(Command command) {
        // The fields are joined by newlines in a fixed order behind a version prefix; changing the
        // order or the fields changes every hash, so stored rows would stop matching and repeats
        // would conflict.
        var canonical = String.join("\n",
                "external-alert-v1",
                Long.toString(command.scope().actorId()),
                Long.toString(command.scope().orgId()),
                Long.toString(command.eventId()),
                Long.toString(command.eventVersion()),
                command.requestKey(), command.channelId(), command.targetKey(),
                command.source(), command.severity(), command.eventStatus());
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // SHA-256 is required on every Java platform, so this is not expected to happen.
            throw new IllegalStateException(impossible);
        }
    }
}
