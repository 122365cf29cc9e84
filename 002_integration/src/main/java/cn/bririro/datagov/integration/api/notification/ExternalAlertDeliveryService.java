package cn.bririro.datagov.integration.api.notification;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;

/** Delivery of one alert event to an external channel (webhook or SMTP), idempotent per request key, with receipts. */
public interface ExternalAlertDeliveryService {

    List<Channel> channels(Scope scope);

    Receipt send(Command command);

    Receipt read(Scope scope, long eventId, String requestKey);

    List<Receipt> history(Scope scope, long eventId);

    Receipt cancelUnsubmitted(Scope scope, long eventId, String requestKey);

    /** The acting user and the organisation the call runs for. */
    record Scope(long actorId, long orgId) implements Serializable {}

    record Target(String key, String label) implements Serializable {}

    /** A channel the organisation may send to; its secret and addresses stay on the server. */
    record Channel(String id, String label, String type, List<Target> targets) implements Serializable {}

    record Command(Scope scope, String requestKey, long eventId, long eventVersion, String channelId,
                   String targetKey, String source, String severity, String eventStatus) implements Serializable {}

    record Receipt(String requestKey, long eventId, String channelId, String channelLabel, String targetKey,
                   String targetLabel, String deliveryState, String safeCode, Instant startedAt,
                   Instant completedAt) implements Serializable {}
}
