/*
 * Reads and changes one actor's preference list, and asks the remote user service for workbench
 * permission before and after each operation. A read takes the settings row, then the entries,
 * then the settings row again, and refuses the result if the two settings reads differ. Each write
 * goes through mutate. It locks the settings row in a transaction and checks the request id's
 * receipt so that a resubmission is not applied twice. It then runs the operation's own checks and
 * writes, and records the receipt. Every write also raises the settings version, so list reads and
 * snapshot fingerprints notice any change.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.system.api.RemoteUserService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import lombok.RequiredArgsConstructor;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.ObjectMapper;

/**
 * 个人偏好应用服务。每次读写都当场校验工作台权限和操作者绑定部门。
 */
@Service
@RequiredArgsConstructor
class WorkbenchMemoryService {
    private final WorkbenchMemoryRepository repository;
    private final TransactionTemplate transactions;
    private final ObjectMapper json;
    /**
     * Dubbo reference with no startup availability check, a 5000 ms timeout and no retries. A
     * failed call surfaces as forbidden through check.
     */
    @DubboReference(check = false, timeout = 5000, retries = 0)
    private RemoteUserService users;

    State state(AiWorkbenchDomain.Actor actor) {
        check(actor, "WB_VIEW");
        State state = readState(actor);
        // 读取后再次校验，权限在读取期间失效时不返回内容。
        check(actor, "WB_VIEW");
        return state;
    }

    State write(AiWorkbenchDomain.Actor actor, Write raw, boolean create) {
        Write command = normalize(raw);
        if (create && command.version() != 0) {
            throw AiProviderDomainException.invalid("新增偏好的版本必须为0");
        }
        // The operation name is hashed with the normalized command. Reusing one requestId for a
        // create and then an edit of the same text therefore gives different hashes and is
        // refused.
        return mutate(actor, command.requestId(), hash(List.of(create ? "CREATE" : "EDIT", command)),
                (settings, entries) -> {
                    // Entries are read after the settings row is locked, and other writes through
                    // mutate wait on that lock, so these checks see a stable list.
                    Optional<Entry> same = entries.stream()
                            .filter(e -> e.id().equals(command.id())).findFirst();
                    if (create && same.isPresent()) {
                        throw AiProviderDomainException.conflict("偏好标识已存在，请核对原请求");
                    }
                    if (!create && (same.isEmpty() || same.get().version() != command.version())) {
                        throw AiProviderDomainException.conflict("个人偏好已变化，请重新读取后编辑");
                    }
                    // With 20 live entries a create is refused, but an edit still passes because
                    // it replaces an existing row.
                    if (create && entries.size() >= 20) {
                        throw AiProviderDomainException.invalid("最多保存20条个人偏好");
                    }
                    // The edited entry is counted with its new text only. Example: other entries
                    // totalling 7,600 chars plus a 20-char title and 381-char content gives 8,001,
                    // which is rejected.
                    int length = entries.stream().filter(e -> !e.id().equals(command.id()))
                            .mapToInt(e -> e.title().length() + e.content().length()).sum()
                            + command.title().length() + command.content().length();
                    if (length > 8000) {
                        throw AiProviderDomainException.invalid("个人偏好名称和内容合计不能超过8000字");
                    }
                    if (create) {
                        repository.create(actor, command);
                    } else {
                        repository.update(actor, command);
                    }
                    // The flag is rewritten unchanged only to bump the settings version.
                    repository.settings(actor, settings, settings.enabled());
                });
    }

    State delete(AiWorkbenchDomain.Actor actor, String id, Change command) {
        AiWorkbenchDomain.id(id);
        if (command == null) {
            throw AiProviderDomainException.invalid("删除请求无效");
        }
        validate(command.requestId(), command.version());
        // The path id is hashed because Change carries only requestId and version.
        return mutate(actor, command.requestId(), hash(List.of("DELETE", id, command)), (settings, entries) -> {
            repository.delete(actor, id, command.version());
            repository.settings(actor, settings, settings.enabled());
        });
    }

    State settings(AiWorkbenchDomain.Actor actor, Setting command) {
        if (command == null) {
            throw AiProviderDomainException.invalid("偏好设置无效");
        }
        validate(command.requestId(), command.version());
        return mutate(actor, command.requestId(), hash(List.of("SETTINGS", command)), (settings, entries) -> {
            // Compared with the version read under lock, so a toggle made from a stale read is
            // refused.
            if (settings.version() != command.version()) {
                throw AiProviderDomainException.conflict("个人偏好设置已变化，请重新读取");
            }
            repository.settings(actor, settings, command.enabled());
        });
    }

    /** 快照开关、版本和候选正文，并生成指纹。 */
    Snapshot snapshot(AiWorkbenchDomain.Actor actor) {
        State state = state(actor);
        // When disabled, the fingerprint still covers the flag and version, but no entry text is
        // included or handed out.
        List<Entry> selected = state.enabled() ? state.entries() : List.of();
        return new Snapshot(state.enabled(), hash(List.of(state.enabled(), state.version(), selected)), selected);
    }

    /** 当前指纹与之前的快照不一致时拒绝，候选必须丢弃。 */
    void unchanged(AiWorkbenchDomain.Actor actor, Snapshot before) {
        // Recomputes a full snapshot, permission checks included. A null earlier snapshot counts
        // as changed.
        if (before == null || !before.fingerprint().equals(snapshot(actor).fingerprint())) {
            throw AiProviderDomainException.conflict("个人偏好已变化，当前候选已丢弃，请重新生成");
        }
    }

    /** 列表前后各读一次开关和版本，期间有变化则拒绝。 */
    private State readState(AiWorkbenchDomain.Actor actor) {
        WorkbenchMemoryRepository.Settings before = repository.settings(actor, false);
        List<Entry> entries = repository.entries(actor);
        WorkbenchMemoryRepository.Settings after = repository.settings(actor, false);
        // More than 20 entries can only be the 21st row of the LIMIT 21 query. It is reported as a
        // conflict rather than truncated.
        if (!before.equals(after) || entries.size() > 20) {
            throw AiProviderDomainException.conflict("个人偏好读取期间变化，请重试");
        }
        return new State(after.enabled(), after.version(), List.copyOf(entries));
    }

    /** 写事务先锁开关行，再用请求 SHA-256 区分重复提交和复用标识。 */
    private State mutate(
            AiWorkbenchDomain.Actor actor, String requestId, String hash,
            BiConsumer<WorkbenchMemoryRepository.Settings, List<Entry>> work
    ) {
        check(actor, "WB_EDIT");
        check(actor, "WB_VIEW");
        transactions.executeWithoutResult(status -> {
            WorkbenchMemoryRepository.Settings settings = repository.settings(actor, true);
            Optional<String> existing = repository.receipt(actor, requestId);
            if (existing.isPresent()) {
                if (!existing.get().equals(hash)) {
                    throw AiProviderDomainException.conflict("同一偏好请求标识对应不同内容");
                }
                // Same id with the same hash means the earlier write already happened. Nothing is
                // applied again, and the caller still gets the current state.
                return;
            }
            work.accept(settings, repository.entries(actor));
            // If work throws, TransactionTemplate rolls back and no receipt is stored, so the same
            // request id can be retried.
            repository.receipt(actor, requestId, hash);
        });
        // If edit permission was lost during the write, the caller gets forbidden instead of the
        // state, even though the change has already committed.
        check(actor, "WB_EDIT");
        return state(actor);
    }

    static Write normalize(Write command) {
        if (command == null) {
            throw AiProviderDomainException.invalid("个人偏好不能为空");
        }
        validate(command.requestId(), command.version());
        AiWorkbenchDomain.id(command.id());
        // A null category becomes the empty string and fails like any unknown value.
        if (!Set.of("TERM", "DISPLAY", "PREFERENCE").contains(Objects.toString(command.category(), ""))) {
            throw AiProviderDomainException.invalid("个人偏好类别无效");
        }
        String title = AiWorkbenchDomain.text(command.title(), 100, false).trim();
        String content = AiWorkbenchDomain.text(command.content(), 1000, false).trim();
        // A null from AiProviderPolicy.output is taken as rejection of the title and content
        // together.
        if (AiProviderPolicy.output(title + "\n" + content, 1200) == null) {
            throw AiProviderDomainException.invalid("个人偏好不能包含凭据、密钥或连接信息");
        }
        return new Write(command.requestId(), command.id(), command.version(), command.category(), title, content);
    }

    private static void validate(String requestId, long version) {
        AiWorkbenchDomain.id(requestId);
        if (version < 0) {
            throw AiProviderDomainException.invalid("个人偏好版本无效");
        }
    }

    private String hash(Object value) {
        try {
            // The JSON text is hashed as UTF-8 and returned as 64 lowercase hex characters, so any
            // change to a field changes the hash.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(json.writeValueAsString(value).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private void check(AiWorkbenchDomain.Actor actor, String purpose) {
        try {
            if (AiWorkbenchAuthorization.trusted(
                    users.resolveAssetActor(actor.userId(), actor.departmentId(), purpose),
                    actor.userId(), actor.departmentId(), purpose, Instant.now())
            ) return;
        } catch (RuntimeException ignored) {
        }
        throw AiProviderDomainException.forbidden();
    }

    record Entry(String id, String category, String title, String content, long version, String updatedAt) {
    }

    record State(boolean enabled, long version, List<Entry> entries) {
    }

    record Write(String requestId, String id, long version, String category, String title, String content) {
    }

    record Change(String requestId, long version) {
    }

    record Setting(String requestId, long version, boolean enabled) {
    }

    record Snapshot(boolean enabled, String fingerprint, List<Entry> entries) {
    }
}
