/*
 * Keeps probe receipts in Redis, scoped to one user and department, under a 15-minute TTL and a
 * limit on how many each actor can hold at once. Each entry is a JSON Payload no larger than 8192
 * UTF-8 bytes, checked against field rules on write and on read. reserve runs the RESERVE Lua
 * script, which updates a per-actor sorted-set index and the entry key in one step. complete runs
 * COMPLETE, which swaps the value only if the stored string still matches. Redis or parse failures
 * and rule violations all surface as the same unavailable conflict.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.redisson.api.RScript;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.springframework.stereotype.Component;

import tools.jackson.databind.ObjectMapper;

@Component
class AiProviderProbeStore {
    /**
     * The TTL applies to the entry key, to the index key, and to the index score (now plus TTL)
     * used for pruning.
     */
    static final long TTL_MILLIS = 900_000;
    /**
     * The highest number of unexpired index entries one user and department pair may have when a
     * new one is reserved.
     */
    static final int MAX_RECORDS = 60;
    static final int MAX_BYTES = 8192;

    private final RedissonClient redis;
    private final ObjectMapper json;

    AiProviderProbeStore(RedissonClient redis, ObjectMapper json) {
        this.redis = redis;
        this.json = json;
    }

    /**
     * Validates the payload against its own ids and keeps the exact serialized string, which
     * complete later compares in Lua.
     */
    Pending encode(Payload payload) {
        validate(payload, payload.userId(), payload.departmentId(), payload.receipt().requestId());
        return new Pending(payload, bounded(json.writeValueAsString(payload)));
    }

    boolean reserve(Pending pending) {
        var p = pending.payload();
        var prefix = prefix(p.userId(), p.departmentId());
        var id = p.receipt().requestId();
        try {
            // Keys are the index sorted set and the entry key. Arguments are the id, the value,
            // the TTL and the limit. Only a result of 1 means this call stored the entry.
            var n = (Number) redis.getScript(StringCodec.INSTANCE).eval(RScript.Mode.READ_WRITE, RESERVE,
                    RScript.ReturnType.LONG, List.of(prefix + "index", prefix + id),
                    id, pending.serialized(), TTL_MILLIS, MAX_RECORDS);
            return n != null && n.longValue() == 1;
        } catch (RuntimeException unavailable) {
            throw unavailable();
        }
    }

    Pending read(AiWorkbenchDomain.Actor actor, String id) {
        AiProviderProbePolicy.id(id);
        try {
            // With StringCodec the raw stored JSON is returned without conversion.
            var value = (String) redis.getBucket(prefix(actor.userId(), actor.departmentId()) + id,
                    StringCodec.INSTANCE).get();
            if (value == null) return null;
            // The size check runs before parsing. Validating against the caller's ids rejects a
            // payload whose user, department or request id does not match.
            var payload = json.readValue(bounded(value), Payload.class);
            validate(payload, actor.userId(), actor.departmentId(), id);
            return new Pending(payload, value);
        } catch (AiProviderDomainException rejected) {
            throw rejected;
        } catch (RuntimeException unavailable) {
            throw unavailable();
        }
    }

    boolean complete(Pending before, Pending after) {
        var p = before.payload();
        var next = after.payload();
        // Only an IN_PROGRESS to final transition is allowed, with identity, version, start and
        // expiry unchanged. Anything else is refused before Redis is touched.
        if (p.userId() != next.userId() || p.departmentId() != next.departmentId()
                || !p.configurationFingerprint().equals(next.configurationFingerprint())
                || !p.receipt().requestId().equals(next.receipt().requestId())
                || p.receipt().providerVersion() != next.receipt().providerVersion()
                || !p.receipt().startedAt().equals(next.receipt().startedAt())
                || !p.receipt().expiresAt().equals(next.receipt().expiresAt())
                || p.receipt().state() != AiProviderProbeApi.State.IN_PROGRESS
                || next.receipt().state() == AiProviderProbeApi.State.IN_PROGRESS) {
            throw unavailable();
        }
        try {
            // This is a compare-and-set on the exact string. It returns false if the entry was
            // replaced or expired, and the remaining TTL is kept.
            var n = (Number) redis.getScript(StringCodec.INSTANCE).eval(RScript.Mode.READ_WRITE, COMPLETE,
                    RScript.ReturnType.LONG,
                    List.of(prefix(p.userId(), p.departmentId()) + p.receipt().requestId()),
                    before.serialized(), after.serialized());
            return n != null && n.longValue() == 1;
        } catch (RuntimeException unavailable) {
            throw unavailable();
        }
    }

    private static String prefix(long user, long dept) {
        if (user <= 0 || dept <= 0) throw unavailable();
        // The braces form a Redis Cluster hash tag, so the index key and the entry key share a
        // slot as the multi-key script needs. For example, user 7 and department 3 give
        // "datagov:ai-probe:v1:{7:3}:".
        return "datagov:ai-probe:v1:{" + user + ":" + dept + "}:";
    }

    private static String bounded(String value) {
        // Null or more than 8192 UTF-8 bytes is rejected; multibyte characters count by their
        // encoded size.
        if (value == null || value.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw unavailable();
        return value;
    }

    /**
     * Because && binds tighter than ||, each state clause stands alone. IN_PROGRESS needs code
     * AI_PROBE_IN_PROGRESS and no completion or elapsed time. Every other state needs completedAt.
     * NOT_RUN needs a NOT_RUN code and no elapsed time. SUCCEEDED needs code OK.
     */
    private static void validate(Payload p, long user, long dept, String id) {
        if (p == null || p.formatVersion() != 1 || p.userId() != user || p.departmentId() != dept
                || user <= 0 || dept <= 0 || !AiProviderProbePolicy.hash(p.configurationFingerprint())) throw unavailable();
        var r = p.receipt();
        if (r == null || !id.equals(r.requestId()) || r.providerVersion() < 0 || r.state() == null
                || !AiProviderProbePolicy.hash(r.fingerprint()) || r.startedAt() == null || r.expiresAt() == null
                || !r.expiresAt().isAfter(r.startedAt()) || r.code() == null || r.elapsedMillis() != null && r.elapsedMillis() < 0
                || r.state() != AiProviderProbeApi.State.IN_PROGRESS && r.completedAt() == null
                || !SetHolder.CODES.contains(r.code())
                || r.state() == AiProviderProbeApi.State.IN_PROGRESS
                && (!"AI_PROBE_IN_PROGRESS".equals(r.code()) || r.completedAt() != null || r.elapsedMillis() != null)
                || r.state() == AiProviderProbeApi.State.NOT_RUN
                && (!AiProviderProbePolicy.NOT_RUN.contains(r.code()) || r.elapsedMillis() != null)
                || r.state() == AiProviderProbeApi.State.SUCCEEDED && !"OK".equals(r.code())) throw unavailable();
        AiProviderProbePolicy.id(id);
    }

    /**
     * The set of accepted codes: the policy's failure and NOT_RUN codes plus the three fixed ones,
     * built once when the holder is first used.
     */
    private static final class SetHolder {
        static final Set<String> CODES;
        static {
            var values = new HashSet<>(AiProviderProbePolicy.FAILURES);
            values.addAll(AiProviderProbePolicy.NOT_RUN);
            values.addAll(Set.of("OK", "AI_PROBE_IN_PROGRESS", "AI_PROBE_UNCONFIRMED"));
            CODES = Set.copyOf(values);
        }
    }

    static AiProviderDomainException unavailable() {
        return AiProviderDomainException.conflict("验证证据不可读取或已达到短期数量上限；未自动重新发起验证");
    }

    record Payload(int formatVersion, long userId, long departmentId, String configurationFingerprint,
                   AiProviderProbeApi.Receipt receipt) {
    }

    /**
     * serialized is the exact string held in Redis, so equality in COMPLETE is an exact string
     * match.
     */
    record Pending(Payload payload, String serialized) {
    }

    // Atomically prunes expired index entries, enforces the per-actor record limit and stores the new entry once.
    static final String RESERVE = """
            local clock=redis.call('TIME')
            local now=tonumber(clock[1])*1000+math.floor(tonumber(clock[2])/1000)
            redis.call('ZREMRANGEBYSCORE',KEYS[1],'-inf',now)
            if redis.call('EXISTS',KEYS[2])==1 then return 0 end
            if redis.call('ZCARD',KEYS[1])>=tonumber(ARGV[4]) then return 0 end
            if not redis.call('SET',KEYS[2],ARGV[2],'PX',ARGV[3],'NX') then return 0 end
            redis.call('ZADD',KEYS[1],now+tonumber(ARGV[3]),ARGV[1])
            redis.call('PEXPIRE',KEYS[1],ARGV[3])
            return 1
            """;
    // Replaces the stored value only if it is still the expected one, keeping the remaining TTL.
    static final String COMPLETE = """
            if redis.call('GET',KEYS[1])~=ARGV[1] then return 0 end
            local ttl=redis.call('PTTL',KEYS[1])
            if ttl<=0 then return 0 end
            redis.call('SET',KEYS[1],ARGV[2],'PX',ttl)
            return 1
            """;
}
