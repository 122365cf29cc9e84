/*
 * Runs an AI-assisted SQL workbench: users create, fork and list sessions, edit a draft, ask a
 * model for candidate code turn by turn, rate answers, and move a reviewed draft through a save
 * handshake of prepare, claim, then link or release. Nearly every change passes through mutate,
 * which locks the stored session, closes pending turns older than 90 seconds, applies a pure
 * function to the immutable Session and writes only when a new instance comes back. Every
 * caller-facing result goes through visible, which returns a masked copy when a knowledge, object
 * or rule reference can no longer be checked. Checks against the session's version number make
 * concurrent edits fail with a conflict instead of overwriting each other.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Stateless apart from its injected collaborators; each session's state lives in the repository
 * and is rebuilt as a new Session record on every change.
 */
@Service
@RequiredArgsConstructor
class AiWorkbenchService {
    private final AiWorkbenchRepository repository;
    private final AiWorkbenchGenerator generator;
    /**
     * Opens the transactions that mutate uses, so one read, change and save of a session commit
     * together.
     */
    private final TransactionTemplate transactions;

    AiWorkbenchDomain.Capability capability() { return generator.capability(); }
    /**
     * Default listing: the given page of ACTIVE sessions with no keyword or scenario filter.
     */
    List<AiWorkbenchDomain.Summary> list(AiWorkbenchDomain.Actor actor, int page) { return list(actor, page, null, null, "ACTIVE"); }
    List<AiWorkbenchDomain.Summary> list(AiWorkbenchDomain.Actor actor, int page, String keyword, String scenario, String status) {
        // Page must be 1 to 10000; a null keyword, scenario or status is passed to the repository
        // unfiltered.
        if (page < 1 || page > 10000) throw AiProviderDomainException.invalid("页码无效");
        if (keyword != null) AiWorkbenchDomain.text(keyword, 100, true);
        if (scenario != null && !Set.of("SQL", "ENGINEERING", "GOVERNANCE", "ANALYSIS").contains(scenario)) throw AiProviderDomainException.invalid("场景无效");
        if (status != null && !Set.of("ACTIVE", "ARCHIVED").contains(status)) throw AiProviderDomainException.invalid("任务状态无效");
        return repository.list(actor, page, keyword, scenario, status);
    }
    AiWorkbenchDomain.Session settings(AiWorkbenchDomain.Actor actor, String sessionId, AiWorkbenchDomain.Settings command) {
        AiWorkbenchDomain.text(command.title(), 100, false);
        // Scenario and status are required here, unlike in list, because they overwrite the stored
        // values.
        if (command.scenario() == null || command.status() == null || !Set.of("SQL", "ENGINEERING", "GOVERNANCE", "ANALYSIS").contains(command.scenario()) || !Set.of("ACTIVE", "ARCHIVED").contains(command.status())) throw AiProviderDomainException.invalid("任务场景或状态无效");
        return mutate(actor, sessionId, session -> {
            version(session, command.version());
            // Settings cannot change while a save handshake is open or a turn is still PENDING;
            // expire has already closed pending turns older than 90 seconds.
            if (session.saveIntent() != null || session.turns().stream().anyMatch(turn -> "PENDING".equals(turn.state()))) throw AiProviderDomainException.conflict("请先完成当前请求");
            return new AiWorkbenchDomain.Session(session.id(), command.title(), session.name(), session.sql(), session.version() + 1, session.turns(), session.saveIntent(), session.codeReference(), command.scenario(), command.status(), session.feedback());
        });
    }
    AiWorkbenchDomain.Session feedback(AiWorkbenchDomain.Actor actor, String sessionId, String turnId, AiWorkbenchDomain.FeedbackCommand command) {
        AiWorkbenchDomain.id(turnId);
        AiWorkbenchDomain.text(command.category(), 80, true); AiWorkbenchDomain.text(command.comment(), 1000, true);
        if (command.rating() == null || !Set.of("USEFUL", "NOT_USEFUL").contains(command.rating())) throw AiProviderDomainException.invalid("反馈类型无效");
        return mutate(actor, sessionId, session -> {
            version(session, command.version());
            // Feedback is accepted only for a turn that exists and has left PENDING.
            if (session.turns().stream().noneMatch(turn -> turn.id().equals(turnId) && !"PENDING".equals(turn.state()))) throw AiProviderDomainException.invalid("对话结果不存在");
            // The map is keyed by turn id, so rating the same turn again replaces the earlier
            // feedback.
            HashMap<String, AiWorkbenchDomain.Feedback> feedback = new HashMap<>(session.feedback());
            feedback.put(turnId, new AiWorkbenchDomain.Feedback(command.rating(), command.category(), command.comment(), System.currentTimeMillis()));
            return new AiWorkbenchDomain.Session(session.id(), session.title(), session.name(), session.sql(), session.version() + 1, session.turns(), session.saveIntent(), session.codeReference(), session.scenario(), session.status(), feedback);
        });
    }
    AiWorkbenchDomain.Session fork(AiWorkbenchDomain.Actor actor, String sessionId, AiWorkbenchDomain.Fork command) {
        AiWorkbenchDomain.id(command.id()); AiWorkbenchDomain.text(command.title(), 100, false);
        // get returns the masked copy when references fail, and its turns are then
        // CONTEXT_UNAVAILABLE, which the next check rejects.
        AiWorkbenchDomain.Session source = get(actor, sessionId);
        version(source, command.version()); AiWorkbenchDomain.editable(source);
        if (source.turns().stream().anyMatch(turn -> "CONTEXT_UNAVAILABLE".equals(turn.state()))) throw AiProviderDomainException.forbidden();
        if (source.turns().stream().flatMap(turn -> turn.knowledgeRefs().stream()).anyMatch(reference -> "SESSION_ATTACHMENT".equals(reference.source()))) throw AiProviderDomainException.conflict("含临时附件的SQL会话不能复制，请先转存并发布知识，在新会话中重新引用");
        // The branch starts at version 0 with the same turns, name, SQL and scenario, but no save
        // intent, no code reference and no feedback, and is always ACTIVE.
        AiWorkbenchDomain.Session value = new AiWorkbenchDomain.Session(command.id(), command.title(), source.name(), source.sql(), 0, source.turns(), null, null, source.scenario(), "ACTIVE", Map.of());
        // The caller supplies the new id, so a key clash means that id is already taken and is
        // reported rather than retried.
        try { repository.insert(actor, value); return value; } catch (DuplicateKeyException exception) { throw AiProviderDomainException.conflict("分支任务标识已存在，请刷新列表核对"); }
    }
    AiWorkbenchDomain.Session create(AiWorkbenchDomain.Actor actor, AiWorkbenchDomain.Create command) {
        AiWorkbenchDomain.id(command.id()); AiWorkbenchDomain.text(command.title(), 100, false);
        // Read without the locking flag that mutate sets; a retried create with the same id
        // returns the stored session.
        Optional<AiWorkbenchDomain.Session> existing = repository.find(actor, command.id(), false);
        if (existing.isPresent()) return sameCreate(actor, existing.get(), command);
        AiWorkbenchDomain.Session value = new AiWorkbenchDomain.Session(command.id(), command.title(), "", "", 0, List.of(), null, null);
        // A DuplicateKeyException means a concurrent create with this id won the race; the stored
        // row is then reloaded and compared like any other repeat.
        try { repository.insert(actor, value); return value; }
        catch (DuplicateKeyException exception) { return sameCreate(actor, repository.find(actor, command.id(), false).orElseThrow(() -> AiProviderDomainException.conflict("会话标识不可用")), command); }
    }
    /**
     * A repeat counts as the same create only when the title matches; otherwise the id already
     * belongs to a different session.
     */
    private AiWorkbenchDomain.Session sameCreate(AiWorkbenchDomain.Actor actor, AiWorkbenchDomain.Session session, AiWorkbenchDomain.Create command) {
        if (!session.title().equals(command.title())) throw AiProviderDomainException.conflict("相同标识不能创建不同会话");
        return visible(actor, session);
    }
    /**
     * Runs through mutate with an identity action, so a plain read can still save the session when
     * expire closes a stale pending turn.
     */
    AiWorkbenchDomain.Session get(AiWorkbenchDomain.Actor actor, String sessionId) { return mutate(actor, sessionId, Function.identity()); }
    AiWorkbenchDomain.Session draft(AiWorkbenchDomain.Actor actor, String sessionId, AiWorkbenchDomain.Draft command) {
        AiWorkbenchDomain.text(command.name(), 100, true); AiWorkbenchDomain.text(command.sql(), 16000, true);
        return mutate(actor, sessionId, session -> {
            // Unlike visible, this check lets a failure abort the edit instead of masking the
            // result.
            requireReferences(actor, session);
            version(session, command.version()); AiWorkbenchDomain.editable(session);
            // Passes null as the save intent, so editing the draft drops any open prepare or
            // claim.
            return AiWorkbenchDomain.change(session, command.name(), command.sql(), session.turns(), null, session.codeReference());
        });
    }
    AiWorkbenchDomain.Session generate(AiWorkbenchDomain.Actor actor, String sessionId, AiWorkbenchDomain.Generate command) {
        AiWorkbenchDomain.id(command.requestId()); AiWorkbenchDomain.text(command.prompt(), 4000, false);
        // The hash covers the expected version, prompt and any references; version 3, prompt "hi"
        // and no refs hashes the text "3\nhi". Since the version is included, a replay sent with
        // another version counts as changed content.
        String hash = hash(command.version() + "\n" + command.prompt() + (command.knowledgeRefs().isEmpty() ? "" : "\n" + command.knowledgeRefs()) + (command.objectRefs().isEmpty() ? "" : "\nOBJECTS\n" + command.objectRefs()));
        // Loaded unlocked so the reference checks below run before any transaction is opened.
        AiWorkbenchDomain.Session source = repository.find(actor, AiWorkbenchDomain.id(sessionId), false).orElseThrow(AiProviderDomainException::forbidden);
        if (!command.knowledgeRefs().isEmpty() || source.turns().stream().anyMatch(turn -> !turn.knowledgeRefs().isEmpty())) generator.addedReferences(source, command.knowledgeRefs());
        if (!command.objectRefs().isEmpty() || source.turns().stream().anyMatch(turn -> !turn.objectRefs().isEmpty())) generator.addedObjects(source, command.objectRefs());
        if (source.turns().stream().anyMatch(turn -> !turn.ruleRefs().isEmpty())) generator.ruleAccess(actor, source);
        // A one-element array because the lambda cannot assign a local variable; it records
        // whether this call added a new turn.
        boolean[] created = {false};
        AiWorkbenchDomain.Session pending = mutate(actor, sessionId, session -> {
            // A repeated request id is an idempotent replay, provided its content is unchanged
            Optional<AiWorkbenchDomain.Turn> replay = session.turns().stream().filter(turn -> turn.id().equals(command.requestId())).findFirst();
            // A replay with matching content returns the session untouched, skipping the version
            // and editable checks and the turn limit.
            if (replay.isPresent()) { if (!replay.get().inputHash().equals(hash)) throw AiProviderDomainException.conflict("相同请求标识的内容发生变化"); return session; }
            version(session, command.version()); AiWorkbenchDomain.editable(session);
            // Caps a session at 100 turns, pending and finished alike.
            if (session.turns().size() >= 100) throw AiProviderDomainException.conflict("本任务已达100轮，请新建任务");
            String context = command.prompt() + "\n" + session.name() + "\n" + session.sql();
            // A null result from AiProviderPolicy.output is treated as rejection of the prompt
            // together with the current draft name and SQL.
            if (AiProviderPolicy.output(context, 22000) == null) throw AiProviderDomainException.invalid("请移除请求中的凭据或敏感信息后再使用模型");
            List<AiWorkbenchDomain.Turn> turns = new ArrayList<>(session.turns());
            turns.add(new AiWorkbenchDomain.Turn(command.requestId(), hash, command.prompt(), "PENDING", null, null, null, null, null, System.currentTimeMillis(), command.knowledgeRefs(), command.objectRefs()));
            created[0] = true;
            return AiWorkbenchDomain.change(session, session.name(), session.sql(), turns, null, session.codeReference());
        });
        // For a replay the model is not called again; the caller gets the stored turn in whatever
        // state it has reached.
        if (!created[0]) return visible(actor, pending);
        AiWorkbenchDomain.Candidate result;
        // The model call runs between the two transactions, so no row lock is held while it works;
        // any runtime failure becomes a FAILED candidate instead of an error.
        try { result = generator.generate(actor, pending); } catch (RuntimeException exception) { result = AiWorkbenchDomain.Candidate.unavailable("FAILED", "AI_PROVIDER_UNAVAILABLE"); }
        AiWorkbenchDomain.Candidate candidate = result;
        // If stop or expire closed the turn in the meantime, finish finds nothing PENDING and
        // returns the session unchanged, so the late answer is dropped and nothing is written.
        return mutate(actor, sessionId, session -> finish(session, command.requestId(), candidate));
    }
    AiWorkbenchDomain.Session stop(AiWorkbenchDomain.Actor actor, String sessionId, String requestId) {
        AiWorkbenchDomain.id(requestId);
        // Stopping an id that is unknown or already finished leaves the session unchanged, so
        // repeated stops do not fail.
        return mutate(actor, sessionId, session -> finish(session, requestId, AiWorkbenchDomain.Candidate.unavailable("STOPPED", "AI_RESULT_DISCARDED")));
    }
    AiWorkbenchDomain.Session prepare(AiWorkbenchDomain.Actor actor, String sessionId, long expectedVersion) {
        return mutate(actor, sessionId, s -> {
            requireReferences(actor, s);
            // An existing intent is returned as is, before the version check, so a repeated
            // prepare yields the same intent id.
            if (s.saveIntent() != null) return s;
            version(s, expectedVersion); AiWorkbenchDomain.editable(s);
            AiWorkbenchDomain.text(s.name(), 100, false); AiWorkbenchDomain.text(s.sql(), 16000, false);
            if (AiProviderPolicy.output(s.name() + "\n" + s.sql(), 16200) == null) throw AiProviderDomainException.invalid("代码不能包含凭据或连接信息");
            AiWorkbenchDomain.CodeReference ref = s.codeReference();
            WorkbenchRules.Checked constraints = generator.prepareRules(actor, s);
            // The intent snapshots name and SQL, carries the current code id and version or nulls
            // when none is linked, and expires 600000 ms (ten minutes) after creation in phase
            // READY.
            AiWorkbenchDomain.SaveIntent intent = new AiWorkbenchDomain.SaveIntent(UUID.randomUUID().toString(), s.name(), s.sql(), ref == null ? null : ref.codeId(), ref == null ? null : ref.version(), System.currentTimeMillis() + 600_000, "READY", constraints.binding(), constraints.rules().stream().map(rule -> rule.reference()).toList());
            return AiWorkbenchDomain.change(s, s.name(), s.sql(), s.turns(), intent, ref);
        });
    }
    AiWorkbenchDomain.Session claim(AiWorkbenchDomain.Actor actor, String sessionId, AiWorkbenchDomain.IntentCommand command) {
        if (command == null) throw AiProviderDomainException.invalid("保存确认不能为空");
        AiWorkbenchDomain.id(command.intentId());
        return mutate(actor, sessionId, session -> {
            requireReferences(actor, session);
            AiWorkbenchDomain.SaveIntent intent = session.saveIntent();
            if (intent == null || !intent.id().equals(command.intentId())) throw AiProviderDomainException.conflict("保存确认不存在");
            // Rules are confirmed on every claim, including a repeat of one already SUBMITTED.
            generator.confirmRules(actor, session, intent);
            // A repeated claim returns the session before the version and expiry checks.
            if ("SUBMITTED".equals(intent.phase())) return session;
            version(session, command.version());
            // Claiming needs an ACTIVE session and an unexpired intent; an intent created at t
            // expires once the clock passes t + 600000.
            if (!"ACTIVE".equals(session.status()) || System.currentTimeMillis() > intent.expiresAt()) throw AiProviderDomainException.conflict("保存确认已失效，请取消后重新审查");
            return AiWorkbenchDomain.change(session, session.name(), session.sql(), session.turns(), new AiWorkbenchDomain.SaveIntent(intent.id(), intent.name(), intent.sql(), intent.codeId(), intent.codeVersion(), intent.expiresAt(), "SUBMITTED", intent.rulesBinding(), intent.ruleRefs()), session.codeReference());
        });
    }
    AiWorkbenchDomain.Session release(AiWorkbenchDomain.Actor actor, String sessionId, AiWorkbenchDomain.IntentCommand command) {
        if (command == null) throw AiProviderDomainException.invalid("保存确认不能为空");
        AiWorkbenchDomain.id(command.intentId());
        return mutate(actor, sessionId, session -> {
            version(session, command.version());
            AiWorkbenchDomain.SaveIntent intent = session.saveIntent();
            if (intent == null || !intent.id().equals(command.intentId())) throw AiProviderDomainException.conflict("保存确认不存在");
            // Only a READY intent can be dropped; after SUBMITTED the save result is unknown here,
            // so the intent stays for link.
            if (!"READY".equals(intent.phase())) throw AiProviderDomainException.conflict("请求已提交或结果未知，请使用原请求核对");
            return AiWorkbenchDomain.change(session, session.name(), session.sql(), session.turns(), null, session.codeReference());
        });
    }
    AiWorkbenchDomain.Session link(AiWorkbenchDomain.Actor actor, String sessionId, AiWorkbenchDomain.Link command) {
        AiWorkbenchDomain.id(command.intentId());
        // codeId must be 1 to 19 digits with no leading zero, so "42" passes and "042" or "0"
        // fail; a negative version is rejected.
        if (command.codeId() == null || !command.codeId().matches("[1-9][0-9]{0,18}") || command.codeVersion() < 0) throw AiProviderDomainException.invalid("代码对象引用无效");
        return mutate(actor, sessionId, session -> {
            AiWorkbenchDomain.CodeReference ref = new AiWorkbenchDomain.CodeReference(command.intentId(), command.codeId(), command.codeVersion());
            // With no open intent, a link matching the stored code reference is a replay and
            // succeeds unchanged.
            if (session.saveIntent() == null) { if (ref.equals(session.codeReference())) return session; throw AiProviderDomainException.conflict("保存请求不匹配"); }
            AiWorkbenchDomain.SaveIntent intent = session.saveIntent();
            // The intent id must match and be SUBMITTED; a null codeId on the intent (no prior
            // link) accepts any code id, otherwise the ids must be equal.
            if (!intent.id().equals(command.intentId()) || !"SUBMITTED".equals(intent.phase()) || intent.codeId() != null && !intent.codeId().equals(command.codeId())) throw AiProviderDomainException.conflict("保存请求与业务对象不匹配");
            return AiWorkbenchDomain.change(session, session.name(), session.sql(), session.turns(), null, ref);
        });
    }
    // Loads the session under lock, expires stale pending turns, applies the action and persists only when it changed
    private AiWorkbenchDomain.Session mutate(AiWorkbenchDomain.Actor actor, String sessionId, Function<AiWorkbenchDomain.Session, AiWorkbenchDomain.Session> action) {
        // Validates the id before opening a transaction.
        AiWorkbenchDomain.id(sessionId);
        AiWorkbenchDomain.Session result = transactions.execute(status -> {
            // A missing session and one the actor may not access give the same error.
            AiWorkbenchDomain.Session before = repository.find(actor, sessionId, true).orElseThrow(() -> AiProviderDomainException.invalid("会话不存在或无访问权限"));
            // Expiry runs before the action, so every action sees stale turns already closed.
            AiWorkbenchDomain.Session next = expire(before, System.currentTimeMillis());
            next = action.apply(next);
            // Change is detected by reference: actions that return their input unchanged write
            // nothing. The repository also gets the old state.
            if (next != before) repository.save(actor, before, next);
            return next;
        });
        // Masking happens after commit, so a masked copy is only returned and never stored.
        return visible(actor, result);
    }
    /**
     * Runs the knowledge, object and rule checks only for the kinds that some turn references,
     * letting any exception abort the surrounding action.
     */
    private void requireReferences(AiWorkbenchDomain.Actor actor, AiWorkbenchDomain.Session s) { if (s.turns().stream().anyMatch(turn -> !turn.knowledgeRefs().isEmpty())) generator.references(s); if (s.turns().stream().anyMatch(turn -> !turn.objectRefs().isEmpty())) generator.addedObjects(s, List.of()); if (s.turns().stream().anyMatch(turn -> !turn.ruleRefs().isEmpty())) generator.ruleAccess(actor, s); }
    // Masks the session content when any referenced knowledge, object or rule is no longer accessible
    private AiWorkbenchDomain.Session visible(AiWorkbenchDomain.Actor actor, AiWorkbenchDomain.Session s) { try { if (s.turns().stream().anyMatch(turn -> !turn.knowledgeRefs().isEmpty())) generator.references(s); if (s.turns().stream().anyMatch(turn -> !turn.objectRefs().isEmpty())) generator.objectAccess(s); if (s.turns().stream().anyMatch(turn -> !turn.ruleRefs().isEmpty())) generator.ruleAccess(actor, s); return s; } catch (RuntimeException e) { return new AiWorkbenchDomain.Session(s.id(), s.title(), "", "", s.version(), s.turns().stream().map(t -> new AiWorkbenchDomain.Turn(t.id(), t.inputHash(), "引用已失效，内容已遮蔽", "CONTEXT_UNAVAILABLE", null, null, null, "KNOWLEDGE_CONTEXT_CHANGED", null, t.startedAt(), t.knowledgeRefs(), t.objectRefs(), t.ruleRefs())).toList(), null, s.codeReference(), s.scenario(), s.status(), Map.of()); } }
    /**
     * Replaces only the matching PENDING turn with the candidate's state, answer, name, SQL, code,
     * model, rule refs and usage; the session's own name and SQL are left as they were.
     */
    static AiWorkbenchDomain.Session finish(AiWorkbenchDomain.Session s, String requestId, AiWorkbenchDomain.Candidate candidate) {
        boolean pending = s.turns().stream().anyMatch(turn -> turn.id().equals(requestId) && "PENDING".equals(turn.state()));
        // Returning the same instance lets mutate skip saving.
        if (!pending) return s;
        List<AiWorkbenchDomain.Turn> turns = s.turns().stream().map(turn -> turn.id().equals(requestId) && "PENDING".equals(turn.state()) ? new AiWorkbenchDomain.Turn(turn.id(), turn.inputHash(), turn.prompt(), candidate.state(), candidate.answer(), candidate.name(), candidate.sql(), candidate.code(), candidate.model(), turn.startedAt(), turn.knowledgeRefs(), turn.objectRefs(), candidate.ruleRefs(), candidate.usage()) : turn).toList();
        return AiWorkbenchDomain.change(s, s.name(), s.sql(), turns, s.saveIntent(), s.codeReference());
    }
    // A turn pending for more than 90 seconds is closed with an unknown result
    static AiWorkbenchDomain.Session expire(AiWorkbenchDomain.Session s, long now) { for (AiWorkbenchDomain.Turn t : s.turns()) if ("PENDING".equals(t.state()) && now - t.startedAt() > 90_000) return finish(s, t.id(), AiWorkbenchDomain.Candidate.unavailable("UNKNOWN", "AI_RESULT_UNKNOWN")); return s; }
    /**
     * The caller's expected version must equal the stored one exactly; the actions above that
     * change the session store a new version, such as version + 1.
     */
    private void version(AiWorkbenchDomain.Session s, long expected) { if (s.version() != expected) throw AiProviderDomainException.conflict("草稿已变更，请刷新后重新操作"); }
    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters of the UTF-8 bytes; SHA-256 is a
     * required JDK algorithm, so the checked exception is rethrown unchecked.
     */
    private String hash(String value) { try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))); } catch (NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); } }
}
