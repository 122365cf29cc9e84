/*
 * Runs one connectivity probe of the current AI provider per request id for the calling actor and
 * returns a signed receipt, reusing a stored receipt when the same id comes back. verify reserves
 * an IN_PROGRESS entry in the probe store, calls the provider API, then replaces that entry with
 * the final state. A Binding fixes the provider record and network fingerprint at the start. The
 * actor and binding are checked again after reservation, after the call, and whenever a stored
 * receipt is returned. Any difference raises the same conflict, so a receipt counts only for the
 * configuration it was made under.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.integration.api.aiassistant.AiProviderApi;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

@Service
@RequiredArgsConstructor
class AiProviderProbeService {
    private final AiProviderProbeAuthority authority;
    private final AiProviderRepository repository;
    private final AiProviderNetworkPolicy network;
    private final AiProviderApi original;
    private final AiProviderProbeStore store;
    private final ObjectMapper json;

    AiProviderProbeApi.Receipt verify(AiProviderProbeApi.Request raw) {
        var request = AiProviderProbePolicy.request(raw);
        var actor = authority.current();
        authority.require(actor);
        // A repeated request id for the same actor returns the stored receipt instead of probing
        // again, but only if it was made for the provider version the caller expects.
        var existing = store.read(actor, request.requestId());
        if (existing != null) {
            if (existing.payload().receipt().providerVersion() != request.expectedProviderVersion()) throw changed();
            return checked(actor, existing);
        }
        var before = binding();
        // When no provider is configured, the binding version is 0, so the caller must expect 0.
        if (before.version() != request.expectedProviderVersion()) throw changed();
        var started = Instant.now();
        // The expiry is the start time plus 900000 ms (15 minutes), the same TTL the store puts on
        // the Redis key.
        var expires = started.plusMillis(AiProviderProbeStore.TTL_MILLIS);
        var pending = payload(actor, before, request.requestId(), AiProviderProbeApi.State.IN_PROGRESS,
                "AI_PROBE_IN_PROGRESS", started, null, expires, null);
        // A false reserve means the entry already exists or the per-actor limit was reached.
        // Re-reading tells these apart: another call's entry is returned, and a missing entry
        // means the limit.
        if (!store.reserve(pending)) {
            var raced = store.read(actor, request.requestId());
            if (raced == null) throw AiProviderProbeStore.unavailable();
            if (raced.payload().receipt().providerVersion() != request.expectedProviderVersion()) throw changed();
            return checked(actor, raced);
        }
        // Catches a configuration or permission change between reading the binding and reserving
        // the entry.
        unchanged(actor, before);
        long clock = System.nanoTime();
        AiProviderProbePolicy.Outcome outcome;
        // Provider failures become UNKNOWN with AI_PROBE_UNCONFIRMED instead of propagating, so
        // the reserved entry can still be completed.
        try {
            outcome = AiProviderProbePolicy.outcome(original.verify(actor.userId()));
        } catch (RuntimeException unavailable) {
            outcome = new AiProviderProbePolicy.Outcome(AiProviderProbeApi.State.UNKNOWN, "AI_PROBE_UNCONFIRMED");
        }
        // Whole milliseconds from nanoTime. For example, 1_999_999 ns becomes 1 ms through integer
        // division, and the max keeps the value from going below 0.
        long elapsed = Math.max(0L, (System.nanoTime() - clock) / 1_000_000L);
        // If anything changed during the probe, this throws before the result is stored, and the
        // IN_PROGRESS entry stays until its TTL ends.
        unchanged(actor, before);
        var completed = Instant.now();
        // A probe that finishes at or after the expiry is discarded rather than stored as already
        // expired.
        if (!expires.isAfter(completed)) throw changed();
        var finalValue = payload(actor, before, request.requestId(), outcome.state(), outcome.code(), started,
                completed, expires, outcome.state() == AiProviderProbeApi.State.NOT_RUN ? null : elapsed);
        if (!store.complete(pending, finalValue)) throw AiProviderProbeStore.unavailable();
        // Reading back re-applies the actor, binding and expiry checks to the stored value.
        return read(request.requestId());
    }

    /**
     * Looks up an existing receipt only. A missing or expired one raises a conflict and is never
     * re-probed.
     */
    AiProviderProbeApi.Receipt read(String id) {
        AiProviderProbePolicy.id(id);
        var actor = authority.current();
        authority.require(actor);
        var value = store.read(actor, id);
        if (value == null) {
            throw AiProviderDomainException.conflict("本次验证证据不存在或已过期；不会自动重新验证");
        }
        return checked(actor, value);
    }

    /**
     * The fingerprint is SHA-256 over the JSON of [provider record or "NOT_CONFIGURED", network
     * evidence fingerprint]. Any change to a record field, including version or secret
     * fingerprint, changes it.
     */
    Binding binding() {
        var provider = repository.current().orElse(null);
        return new Binding(provider, hash(List.of(provider == null ? "NOT_CONFIGURED" : provider,
                network.evidenceFingerprint())));
    }

    /**
     * The actor must still pass the permission check and equal the current actor, and the binding
     * must be record-equal to a fresh one.
     */
    void unchanged(AiWorkbenchDomain.Actor actor, Binding before) {
        authority.require(actor);
        if (!actor.equals(authority.current()) || !before.equals(binding())) throw changed();
    }

    private AiProviderProbeApi.Receipt checked(AiWorkbenchDomain.Actor actor, AiProviderProbeStore.Pending pending) {
        var p = pending.payload();
        var r = p.receipt();
        var current = binding();
        // A stored receipt is valid only for the same user and department, the current provider
        // version and fingerprint, and before its expiry.
        if (p.userId() != actor.userId()
                || p.departmentId() != actor.departmentId()
                || r.providerVersion() != current.version()
                || !p.configurationFingerprint().equals(current.fingerprint())
                || !r.expiresAt().isAfter(Instant.now())) throw changed();
        unchanged(actor, current);
        return r;
    }

    /**
     * The receipt is first built with a null fingerprint. Hashing it together with the user,
     * department and binding fingerprint signs it, and the receipt is then rebuilt with that hash.
     * encode validates and serializes the result.
     */
    private AiProviderProbeStore.Pending payload(AiWorkbenchDomain.Actor actor, Binding binding, String requestId,
                                                 AiProviderProbeApi.State state, String code, Instant started,
                                                 Instant completed, Instant expires, Long elapsed) {
        var unsigned = new AiProviderProbeApi.Receipt(
                requestId, binding.version(), state, code, started, completed, expires, elapsed, null);
        var fingerprint = hash(List.of(actor.userId(), actor.departmentId(),
                binding.fingerprint(), unsigned));
        var receipt = new AiProviderProbeApi.Receipt(
                requestId, binding.version(), state, code, started, completed, expires, elapsed, fingerprint);
        return store.encode(new AiProviderProbeStore.Payload(1, actor.userId(), actor.departmentId(),
                binding.fingerprint(), receipt));
    }

    /**
     * Returns 64 lower-case hex characters of SHA-256 over the UTF-8 JSON of the value.
     */
    private String hash(Object value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(json.writeValueAsString(value).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static AiProviderDomainException changed() {
        return AiProviderDomainException.conflict("配置、网络范围或当前权限已变化，旧验证不能继续作为证据");
    }

    /**
     * version() is 0 when no provider is configured.
     */
    record Binding(AiProviderRecord provider, String fingerprint) {
        long version() {
            return provider == null ? 0L : provider.version();
        }
    }
}
