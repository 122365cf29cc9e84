/*
 * Manages AI-assisted business drafts through a guarded lifecycle: creation, manual edits, model
 * generation recorded as conversation turns, branching into new drafts, and a save handshake of
 * prepare, claim, then link or release. Every change to an existing draft goes through mutate. It
 * loads the draft in a transaction, marks pending turns older than 90 seconds as UNKNOWN, applies
 * the change and saves only when a different object comes back. Each change made through changed
 * raises the version by one, and callers pass the version they expect, which gives optimistic
 * concurrency. Retries are recognised by SHA-256 hashes of the request shape, kept as the draft's
 * createHash or a turn's hash. Reads pass through visible, which masks content when knowledge,
 * rule, object or update-target references no longer resolve for the actor.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.dataops.api.engineering.EngineeringContextDirectory;
import cn.bririro.datagov.governance.api.WorkbenchKnowledgeDirectory;
import cn.bririro.datagov.governance.api.WorkbenchRulesDirectory;
import cn.bririro.datagov.integration.api.aiassistant.WorkbenchObjectDirectory;
import cn.dev33.satoken.stp.StpUtil;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * 业务创建草稿应用服务。
 * 统一维护类型注册、结构化生成、状态机、版本、保存授权与证据引用。
 */
@Service
@RequiredArgsConstructor
class AiBusinessDraftService {
    /**
     * Drafts and sessions are always looked up together with the acting user, and an empty result
     * is reported to the caller as not found or no access.
     */
    private final AiBusinessDraftRepository repository;
    private final AiWorkbenchRepository sessions;
    private final AiBusinessDraftCatalog catalog;
    private final AiProviderRepository providers;
    private final OpenAiCompatibleClient client;
    private final AiWorkbenchKnowledgeBridge knowledge;
    private final TransactionTemplate transactions;
    private final ObjectMapper json;
    private final WorkbenchMemoryService memories;
    private final WorkbenchOriginalObjects originals;

    @Autowired
    private WorkbenchObjectContexts objectContexts;
    @Autowired
    WorkbenchRules rules;
    @Autowired
    private EngineeringContextBridge engineering;

    /** 读取统一业务类型类别、字段和权限目录。 */
    List<AiBusinessDraftCatalog.Tool> tools() {
        return catalog.tools();
    }

    /** 按访问者或草稿当前状态隐藏已失效的知识/规则/引用，其他记录保持展示。 */
    List<AiBusinessDraftDomain.Draft> list(AiWorkbenchDomain.Actor actor, String sessionId) {
        // The session check runs first, so an unknown or foreign session fails the whole call.
        // After that, each draft is masked on its own, and one draft with broken references does
        // not fail the list.
        session(actor, sessionId);
        return repository.list(actor, sessionId).stream().map(item -> visible(actor, item)).toList();
    }

    /** 返回资源隔离版本；草稿显示不因规则或引用变化受阻。 */
    AiBusinessDraftDomain.Draft get(AiWorkbenchDomain.Actor actor, String id) {
        // Reuses mutate with an identity action so the read runs in a transaction. If a pending
        // turn has passed the 90-second limit, that read also saves the UNKNOWN state and raises
        // the version.
        return visible(actor, mutate(actor, id, Function.identity()));
    }

    /** 创建类型绑定草稿，不执行正式业务保存。 */
    AiBusinessDraftDomain.Draft create(AiWorkbenchDomain.Actor actor, String sessionId, AiBusinessDraftDomain.Create command) {
        // Creating requires the task to be ACTIVE, not archived; reads only require the task to be
        // visible.
        activeSession(actor, sessionId);
        AiWorkbenchDomain.id(command.id());
        title(command.title());
        Map<String, Object> content = catalog.validate(command.type(), command.content(), false);
        // The hash covers session, type, title and validated content, so a retry with the same
        // draft id and identical input matches the stored createHash.
        String hash = hash(List.of(sessionId, command.type(), command.title(), content));
        // A new draft starts at version 0 with no revisions or turns, and with no save intent and
        // no linked result.
        AiBusinessDraftDomain.Draft draft = new AiBusinessDraftDomain.Draft(command.id(), sessionId, command.type(),
                command.title(), content, 0, hash, List.of(), List.of(), null, null);
        try {
            repository.insert(actor, draft);
        } catch (DuplicateKeyException error) {
            // A duplicate id whose draft the actor cannot load is reported as unavailable. A
            // loadable one is returned only if its createHash equals this request's hash, which
            // makes a repeated create idempotent.
            AiBusinessDraftDomain.Draft existing = repository.find(actor, command.id(), false)
                    .orElseThrow(() -> AiProviderDomainException.conflict("草稿标识不可用"));
            if (!hash.equals(existing.createHash()))
                throw AiProviderDomainException.conflict("相同标识的初始草稿不同");
            return visible(actor, existing);
        }
        // Returned without visible because a fresh draft carries no references to check.
        return draft;
    }

    /** 人工校正任意创建草稿；已关联正式成果后拒绝，避免覆盖不可变边界。 */
    AiBusinessDraftDomain.Draft edit(AiWorkbenchDomain.Actor actor, String id, AiBusinessDraftDomain.Edit command) {
        title(command.title());
        // Runs before the transaction and rejects the edit if the task is archived or if any
        // knowledge, rule, object or update target already used by the draft stops resolving.
        requireReferences(actor, id, List.of());
        return mutate(actor, id, current -> {
            // The caller's version must equal the stored one; a stale editor gets a conflict
            // instead of overwriting newer content.
            version(current, command.version());
            editable(current);
            if (current.reference() != null)
                throw AiProviderDomainException.conflict("已关联正式成果，请新建修订草稿或在原页面编辑");
            Map<String, Object> content = catalog.validate(current.type(), command.content(), false);
            WorkbenchOriginalObjects.fields(current, content);
            ArrayList<AiBusinessDraftDomain.Revision> revisions = new ArrayList<>(current.revisions());
            // The cap is checked before adding, so a draft that already holds 50 revisions cannot
            // be edited at all.
            if (revisions.size() >= 50) throw AiProviderDomainException.conflict("历史版本已达50版，请新建草稿");
            // Stores the pre-edit content once per version number. Editing a draft at version 3
            // adds revision 3 and produces version 4; a branch that already holds revision 0 does
            // not get a second one.
            if (revisions.stream().noneMatch(item -> item.version() == current.version()))
                revisions.add(new AiBusinessDraftDomain.Revision(current.version(), current.title(), current.content(), System.currentTimeMillis()));
            // Passing a null intent keeps the draft free of any pending save.
            return changed(current, command.title(), content, revisions, current.turns(), null, current.reference());
        });
    }

    /** 为已发布原对象以新草稿分支的方式生成修订，保持原页面独立确认。 */
    AiBusinessDraftDomain.Draft reviseOriginal(AiWorkbenchDomain.Actor actor, String sourceId, AiBusinessDraftDomain.Revise command) {
        AiWorkbenchDomain.id(sourceId);
        AiWorkbenchDomain.id(command.id());
        title(command.title());
        // A branch may not reuse the source id, and negative expected versions are rejected before
        // any lookup.
        if (sourceId.equals(command.id()) || command.version() < 0)
            throw AiProviderDomainException.invalid("修订草稿标识或版本无效");
        // The whole command is part of the hash, so retrying the same branch id with any differing
        // field ends in a conflict in forkReplay.
        String requestHash = hash(List.of("REVISE_ORIGINAL", sourceId, command));
        // The replay check comes before the source is loaded, so a retry after success still
        // answers even if the source has moved on.
        Optional<AiBusinessDraftDomain.Draft> replay = repository.find(actor, command.id(), false);
        if (replay.isPresent()) return forkReplay(actor, replay.get(), requestHash);
        // Loading through get also expires stale pending turns and masks the source if its
        // references broke; the version check below then compares against that result.
        AiBusinessDraftDomain.Draft source = get(actor, sourceId);
        version(source, command.version());
        editable(source);
        activeSession(actor, source.sessionId());
        // Revision branches are only possible after the source has been linked to a published
        // result object.
        if (source.reference() == null) throw AiProviderDomainException.conflict("请先关联正式业务成果");
        // Reads the live published object; an empty editable field list means its current state
        // does not allow direct revision.
        WorkbenchObjectDirectory.Snapshot current = originals.current(source.type(), source.reference().objectId());
        if (current.editableFields().isEmpty()) throw AiProviderDomainException.conflict("原成果当前状态不支持直接修订，请先在原管理页面处理版本或状态");
        // Sa-Token throws when the logged-in user lacks the update permission for this type,
        // stopping the branch before any insert.
        StpUtil.checkPermission(originals.updatePermission(source.type()));
        originals.requireUpdate(source.type());
        // Freezes the object id, version, fingerprint, content and editable fields; generate,
        // prepare and claim later compare the live object against this target through
        // originals.unchanged.
        AiBusinessDraftDomain.UpdateTarget target = new AiBusinessDraftDomain.UpdateTarget(current.objectId(),
                current.version(), originals.fingerprint(current), current.content(), current.editableFields());
        // The branch starts from the live object's content, not the source draft's content, at
        // version 0 with no turns. Its branch source records the source version as both the
        // current and the selected version.
        AiBusinessDraftDomain.Draft branch = new AiBusinessDraftDomain.Draft(command.id(), source.sessionId(), source.type(),
                command.title(), current.content(), 0, requestHash, List.of(), List.of(), null, null,
                new AiBusinessDraftDomain.BranchSource(source.id(), source.sessionId(), source.version(), source.version()), target);
        try {
            repository.insert(actor, branch);
        } catch (DuplicateKeyException error) {
            // A concurrent insert with the same id lands here; if that draft is not visible to the
            // actor the call is forbidden, otherwise the hash decides replay or conflict.
            return forkReplay(actor, repository.find(actor, command.id(), false).orElseThrow(AiProviderDomainException::forbidden), requestHash);
        }
        return visible(actor, branch);
    }

    /** 创建新草稿；若提供新任务标题，同一事务内创建目标任务。 */
    AiBusinessDraftDomain.Draft fork(AiWorkbenchDomain.Actor actor, String sourceId, AiBusinessDraftDomain.Fork command) {
        AiWorkbenchDomain.id(sourceId);
        AiWorkbenchDomain.id(command.id());
        AiWorkbenchDomain.id(command.targetSessionId());
        title(command.title());
        // Because && binds tighter than ||, revisionVersion is only range-checked when it is
        // given.
        if (sourceId.equals(command.id()) || command.version() < 0
                || command.revisionVersion() != null && command.revisionVersion() < 0)
            throw AiProviderDomainException.invalid("分支标识或版本无效");
        if (command.newSessionTitle() != null) title(command.newSessionTitle());
        // A missing revision is hashed as CURRENT and a missing new-session title as an empty
        // string, so the same optional input always yields the same hash.
        String requestHash = hash(List.of("BUSINESS_FORK", sourceId, command.id(), command.version(),
                command.revisionVersion() == null ? "CURRENT" : command.revisionVersion(), command.title(),
                command.targetSessionId(), Objects.toString(command.newSessionTitle(), "")));
        try {
            // Creating the optional new session and inserting the branch share one transaction, so
            // a failure in either leaves neither behind.
            return transactions.execute(status -> {
                Optional<AiBusinessDraftDomain.Draft> replay = repository.find(actor, command.id(), false);
                if (replay.isPresent()) return forkReplay(actor, replay.get(), requestHash);
                AiBusinessDraftDomain.Draft source = repository.find(actor, sourceId, true)
                        .orElseThrow(() -> AiProviderDomainException.invalid("源草稿不存在或无访问权限"));
                version(source, command.version());
                editable(source);
                activeSession(actor, source.sessionId());
                // Drafts whose turns cite session attachments cannot be copied; the message asks
                // the user to pick published knowledge in the new draft.
                if (references(source).stream().anyMatch(item -> item != null && "SESSION_ATTACHMENT".equals(item.source())))
                    throw AiProviderDomainException.conflict("含临时附件引用的草稿不能直接复制，请在新草稿中重新选择已发布知识");
                // These checks throw if any knowledge, rule evidence, referenced object or update
                // target of the source is no longer accessible, which aborts the fork.
                resolveReferences(source);
                ruleAccess(actor, source);
                if (!objectReferences(source).isEmpty()) objectContexts.requireAccess(objectReferences(source));
                if (source.updateTarget() != null) originals.current(source.type(), source.updateTarget().objectId());
                // Without a revision number the current content is copied as a synthetic revision
                // stamped now; otherwise the stored revision with that exact version is used.
                AiBusinessDraftDomain.Revision selected = command.revisionVersion() == null
                        ? new AiBusinessDraftDomain.Revision(source.version(), source.title(), source.content(), System.currentTimeMillis())
                        : source.revisions().stream().filter(item -> item.version() == command.revisionVersion()).findFirst()
                        .orElseThrow(() -> AiProviderDomainException.invalid("指定的历史草稿版本不存在"));
                LinkedHashMap<String, Object> forkContent = new LinkedHashMap<>(selected.content());
                // 复制后需要新业务标识的类型重新生成 id
                if (source.type().startsWith("BI_") || Set.of("UNIFIED_INGESTION", "TABLE_STRUCTURE").contains(source.type()))
                    forkContent.put("id", UUID.randomUUID().toString());
                Map<String, Object> content = catalog.validate(source.type(), forkContent, false);
                // The source session supplies the scenario that a newly created target session
                // inherits.
                AiWorkbenchDomain.Session sourceSession = sessions.find(actor, source.sessionId(), false).orElseThrow(AiProviderDomainException::forbidden);
                if (command.newSessionTitle() != null) {
                    // The new session id must not already be visible to the actor. A clash with a
                    // session the actor cannot see surfaces as DuplicateKeyException and is
                    // handled below.
                    if (sessions.find(actor, command.targetSessionId(), false).isPresent())
                        throw AiProviderDomainException.conflict("新任务标识已被使用");
                    sessions.insert(actor, new AiWorkbenchDomain.Session(command.targetSessionId(), command.newSessionTitle(),
                            "", "", 0, List.of(), null, null, sourceSession.scenario(), "ACTIVE", Map.of()));
                } else {
                    activeSession(actor, command.targetSessionId());
                }
                // Copies only finished turns stamped at or before the chosen revision. For
                // example, a revision saved at time 5000 keeps turns made at 4000 and drops those
                // made at 6000. When the current version is chosen, its timestamp is now, so all
                // finished turns are kept.
                List<AiBusinessDraftDomain.Turn> turns = source.turns().stream()
                        .filter(turn -> !"PENDING".equals(turn.state()) && turn.at() <= selected.at()).toList();
                // The branch starts at version 0 with revision 0 already holding its content, so
                // its first edit does not add a second revision 0.
                AiBusinessDraftDomain.Draft branch = new AiBusinessDraftDomain.Draft(command.id(),
                        command.targetSessionId(), source.type(), command.title(), content, 0, requestHash,
                        List.of(new AiBusinessDraftDomain.Revision(0, command.title(), content, System.currentTimeMillis())),
                        turns, null, null, new AiBusinessDraftDomain.BranchSource(source.id(), source.sessionId(),
                        source.version(), selected.version()));
                repository.insert(actor, branch);
                return branch;
            });
        } catch (DuplicateKeyException error) {
            // A duplicate key from either the session or the branch insert rolls back both. If the
            // branch id now exists, it is treated as a replay; if not, the caller must recheck the
            // request.
            AiBusinessDraftDomain.Draft replay = repository.find(actor, command.id(), false)
                    .orElseThrow(() -> AiProviderDomainException.conflict("分支或新任务标识不可用，请核对原请求"));
            return forkReplay(actor, replay, requestHash);
        }
    }

    /**
     * Shared replay path for both branch kinds: the stored createHash must equal this request's
     * hash, the task must still be visible, and the result is masked like any read.
     */
    private AiBusinessDraftDomain.Draft forkReplay(AiWorkbenchDomain.Actor actor, AiBusinessDraftDomain.Draft existing, String requestHash) {
        if (!requestHash.equals(existing.createHash()))
            throw AiProviderDomainException.conflict("相同分支标识不能使用不同的请求");
        session(actor, existing.sessionId());
        return visible(actor, existing);
    }

    /** 调用模型生成候选内容；结果仅记录在对话轮次中，不会自动采纳为草稿。 */
    AiBusinessDraftDomain.Draft generate(AiWorkbenchDomain.Actor actor, String id, AiBusinessDraftDomain.Generate command) {
        AiWorkbenchDomain.id(command.requestId());
        // The prompt is limited to 4000 characters and the optional context, treated as empty when
        // null, to 12000.
        AiWorkbenchDomain.text(command.prompt(), 4000, false);
        AiWorkbenchDomain.text(command.context() == null ? "" : command.context(), 12000, true);
        // Object references and engineering context are nested into the hashed shape only when
        // present; the hash identifies a retried requestId.
        List<Object> requestShape = List.of(command.version(), command.prompt(),
                Objects.toString(command.context(), ""), command.knowledgeRefs());
        Object originalShape = command.objectRefs().isEmpty() ? requestShape : List.of(requestShape, command.objectRefs());
        String inputHash = hash(command.engineeringContext() == null ? originalShape : List.of(originalShape, command.engineeringContext()));
        // Checks the draft's existing references together with the newly added knowledge and
        // object references before any turn is written.
        requireReferences(actor, id, command.knowledgeRefs(), command.objectRefs());
        // A one-element array lets the transaction lambda report whether it appended a new turn or
        // matched a replay.
        boolean[] created = {false};
        AiBusinessDraftDomain.Draft pending = mutate(actor, id, current -> {
            // A known requestId with the same hash returns the draft unchanged before the version
            // check, so retries do not need the newer version; a different hash is a conflict.
            Optional<AiBusinessDraftDomain.Turn> replay = current.turns().stream().filter(turn -> turn.id().equals(command.requestId())).findFirst();
            if (replay.isPresent()) {
                if (!inputHash.equals(replay.get().hash())) throw AiProviderDomainException.conflict("同一请求不能使用不同内容");
                return current;
            }
            version(current, command.version());
            editable(current);
            // The cap is checked before appending, so at most 100 turns are ever stored.
            if (current.turns().size() >= 100) throw AiProviderDomainException.conflict("对话已达100轮，请新建草稿");
            if (current.updateTarget() != null) originals.unchanged(current.type(), current.updateTarget());
            // A null result from AiProviderPolicy.output over the prompt, context and serialized
            // draft content (with a 50000 limit) rejects the request as containing credentials or
            // connection secrets.
            if (AiProviderPolicy.output(command.prompt() + "\n" + Objects.toString(command.context(), "") + "\n"
                    + json.writeValueAsString(current.content()), 50000) == null)
                throw AiProviderDomainException.invalid("请移除凭据或敏感连接信息");
            ArrayList<AiBusinessDraftDomain.Turn> turns = new ArrayList<>(current.turns());
            // The new turn is PENDING and stamped now; if no final state is written within 90
            // seconds, the next mutate marks it UNKNOWN.
            turns.add(new AiBusinessDraftDomain.Turn(command.requestId(), inputHash, command.prompt(),
                    Objects.toString(command.context(), ""), "PENDING", null, null, null, null,
                    System.currentTimeMillis(), command.knowledgeRefs(), command.objectRefs(), List.of(),
                    null, command.engineeringContext()));
            created[0] = true;
            return changed(current, current.title(), current.content(), current.revisions(), turns, null, current.reference());
        });
        // A replayed request returns the stored draft without calling the model again.
        if (!created[0]) return visible(actor, pending);
        // No provider or a disabled one yields DISABLED; a missing secret reference or a provider
        // type other than OPENAI_COMPATIBLE yields FAILED. Both skip the model call but still
        // finish the turn below.
        AiProviderRecord provider = providers.current().orElse(null);
        List<WorkbenchRulesDirectory.Reference> ruleRefs = List.of();
        OpenAiCompatibleClient.BusinessCandidate candidate;
        boolean modelCalled = false;
        if (provider == null || !provider.enabled())
            candidate = new OpenAiCompatibleClient.BusinessCandidate("DISABLED", null, null, "AI_DISABLED", null);
        else if (provider.secretRef() == null || !"OPENAI_COMPATIBLE".equals(provider.providerType()))
            candidate = new OpenAiCompatibleClient.BusinessCandidate("FAILED", null, null, "AI_PROVIDER_UNAVAILABLE", null);
        else try {
            // Engineering types need a verified engineering context and generation rights, and
            // they send the model an engineering-specific view of the draft and objects.
            boolean engineeringType = EngineeringContextBridge.TYPES.contains(pending.type());
            EngineeringContextDirectory.Context engineeringContext = engineeringType
                    ? engineering.require(pending.type(), command.engineeringContext()) : null;
            if (engineeringType) engineering.requireGeneration(actor, pending.type());
            ObjectNode modelContext = json.createObjectNode();
            modelContext.set("currentDraft", json.valueToTree(engineeringType ? engineering.modelDraft(pending.type(), pending.content()) : pending.content()));
            if (engineeringContext != null) modelContext.set("verifiedEngineeringContext", json.valueToTree(engineering.modelContext(engineeringContext)));
            // Published rules are chosen from the draft's knowledge fragments; their references
            // are kept so the finished turn records which rules applied.
            WorkbenchRules.Checked rules = this.rules.current(actor, pending.type(), resolveReferences(pending));
            this.rules.validate(rules, Map.of(), false);
            modelContext.set("publishedConstraints", json.valueToTree(this.rules.modelContext(rules)));
            ruleRefs = rules.rules().stream().map(item -> item.reference()).toList();
            WorkbenchMemoryService.Snapshot memory = memories.snapshot(actor);
            // Personal memory entries are sent only when memory is enabled, under a key that marks
            // them as preferences rather than authorization.
            if (memory.enabled()) modelContext.set("personalPreferencesNotAuthorization", json.valueToTree(memory.entries()));
            modelContext.set("selectedKnowledge", json.valueToTree(resolveReferences(pending)));
            List<WorkbenchObjectContexts.Resolved> originals = resolveObjects(pending, List.of());
            modelContext.set("verifiedOriginalObjects", engineeringType ? engineering.modelObjects(pending.type(), originals) : json.valueToTree(originals));
            ArrayNode conversation = modelContext.putArray("conversation");
            // Sends at most the last six turns; 10 turns means skipping 4. For engineering types
            // only the current request's turn is included.
            pending.turns().stream().skip(Math.max(0, pending.turns().size() - 6))
                    .filter(turn -> !engineeringType || turn.id().equals(command.requestId())).forEach(turn -> {
                ObjectNode item = conversation.addObject().put("question", turn.prompt())
                        .put("userSuppliedContextUnverified", turn.context());
                if (turn.answer() != null) item.put("answer", turn.answer());
            });
            // Engineering requests also check the complete model context, capped at 60000, for
            // sensitive text before the call.
            if (engineeringType && AiProviderPolicy.output(modelContext.toString(), 60000) == null)
                throw AiProviderDomainException.invalid("请移除工程依据中的敏感文本");
            // Set before the call so that later failures no longer take the early-rejection path
            // in the outer catch.
            modelCalled = true;
            // Client exceptions become a FAILED candidate and do not escape, so the pending turn
            // is still finished.
            try {
            candidate = client.completeBusinessDraft(actor.userId(), provider, catalog.promptSchema(pending.type()), modelContext.toString());
            } catch (RuntimeException modelError) {
                candidate = new OpenAiCompatibleClient.BusinessCandidate("FAILED", null, null, "AI_PROVIDER_UNAVAILABLE", null);
            }
            // Memory and rules must not have changed since they were snapshotted; a change throws
            // into the outer catch and the turn finishes as a context change.
            memories.unchanged(actor, memory);
            this.rules.unchanged(actor, rules);
            if (engineeringType) {
                engineering.requireGeneration(actor, pending.type());
                engineering.require(pending.type(), command.engineeringContext());
                // For engineering types the provider configuration must be the one used at the
                // start of the call.
                if (!provider.equals(providers.current().orElse(null))) throw AiProviderDomainException.conflict("模型配置已变化");
                if (candidate.draft() != null) {
                    // The model draft is first schema-validated, then passed to engineering
                    // validation with the current content, and the repaired result replaces the
                    // candidate's draft.
                    Map<String, Object> repaired = engineering.validate(engineeringContext, pending.content(),
                            catalog.validate(pending.type(), json.convertValue(candidate.draft(), new TypeReference<>() {}), false));
                    candidate = new OpenAiCompatibleClient.BusinessCandidate(candidate.state(), candidate.answer(),
                            json.valueToTree(repaired), candidate.code(), candidate.model(), candidate.usage());
                }
            }
            // A draft that breaks published rules becomes FAILED with the violation message as its
            // answer, keeping model name and usage.
            if (candidate.draft() != null) try {
                this.rules.validate(rules, json.convertValue(candidate.draft(), new TypeReference<>() {}), false);
            } catch (AiProviderDomainException violation) {
                candidate = new OpenAiCompatibleClient.BusinessCandidate("FAILED", violation.getMessage(), null,
                        "ORGANIZATION_RULE_VIOLATION", candidate.model(), candidate.usage());
            }
        } catch (RuntimeException error) {
            // Any other runtime error becomes FAILED, tagged as an engineering or knowledge
            // context change by the draft type.
            candidate = new OpenAiCompatibleClient.BusinessCandidate("FAILED", null, null,
                    EngineeringContextBridge.TYPES.contains(pending.type()) ? "ENGINEERING_CONTEXT_CHANGED"
                    : "KNOWLEDGE_CONTEXT_CHANGED", null);
            // For engineering types that failed before the model was called, the turn is finished
            // at once and the error is rethrown to the caller. Other types fall through and finish
            // the turn normally.
            if (!modelCalled && EngineeringContextBridge.TYPES.contains(pending.type())) {
                OpenAiCompatibleClient.BusinessCandidate rejected = candidate;
                mutate(actor, id, current -> finish(current, command.requestId(), rejected.state(), null, null,
                        rejected.code(), null));
                throw error;
            }
        }
        Map<String, Object> content = null;
        try {
            // A second catalog validation turns a malformed model draft into
            // AI_RESPONSE_DRAFT_SCHEMA_INVALID while keeping token usage.
            if (candidate.draft() != null) {
                content = catalog.validate(pending.type(), json.convertValue(candidate.draft(), new TypeReference<>() {}), false);
            }
        } catch (RuntimeException invalidDraft) {
            candidate = new OpenAiCompatibleClient.BusinessCandidate("FAILED", null, null,
                    "AI_RESPONSE_DRAFT_SCHEMA_INVALID", null, candidate.usage());
        }
        // References, objects and the frozen target are checked again after the call; any change
        // discards the content and records KNOWLEDGE_CONTEXT_CHANGED.
        try {
            resolveReferences(pending);
            resolveObjects(pending, List.of());
            if (pending.updateTarget() != null) originals.unchanged(pending.type(), pending.updateTarget());
        } catch (RuntimeException contextError) {
            candidate = new OpenAiCompatibleClient.BusinessCandidate("FAILED", null, null, "KNOWLEDGE_CONTEXT_CHANGED", null);
            content = null;
        }
        // Effectively final copies are needed because the lambda below captures them.
        OpenAiCompatibleClient.BusinessCandidate finalCandidate = candidate;
        Map<String, Object> finalContent = content;
        List<WorkbenchRulesDirectory.Reference> finalRuleRefs = ruleRefs;
        // finish only fills a turn that is still PENDING, so a result arriving after stop or after
        // expiry to UNKNOWN leaves the draft unchanged.
        return visible(actor, mutate(actor, id, current -> finish(current, command.requestId(),
                finalCandidate.state(), finalCandidate.answer(), finalContent, finalCandidate.code(), finalCandidate.model(),
                finalRuleRefs, finalCandidate.usage())));
    }

    /** 停止进行中的生成，终态后忽略模型迟到候选。 */
    AiBusinessDraftDomain.Draft stop(AiWorkbenchDomain.Actor actor, String id, String requestId) {
        AiWorkbenchDomain.id(requestId);
        // Stopping a turn that is no longer pending changes nothing and returns the draft as it
        // is.
        return visible(actor, mutate(actor, id, current -> finish(current, requestId, "STOPPED", null, null, "AI_RESULT_DISCARDED", null)));
    }

    /** 冻结版本与类型权限共同绑定的待确认保存意图。 */
    AiBusinessDraftDomain.Draft prepare(AiWorkbenchDomain.Actor actor, String id, long expectedVersion) {
        requireReferences(actor, id, List.of());
        return mutate(actor, id, current -> {
            // New-object drafts need the catalog permission of their type, while revision drafts
            // need the original object's update permission; both are checked even on replay.
            StpUtil.checkPermission(current.updateTarget() == null
                    ? catalog.require(current.type()).permission() : originals.updatePermission(current.type()));
            if (current.updateTarget() != null) originals.requireUpdate(current.type());
            // An existing intent is returned unchanged regardless of expectedVersion, which makes
            // repeated prepare calls idempotent.
            if (current.intent() != null) return current;
            version(current, expectedVersion);
            editable(current);
            if (current.reference() != null) throw AiProviderDomainException.conflict("该草稿已关联成果");
            // Validation here passes true as the final flag, whereas edits and generation pass
            // false.
            Map<String, Object> content = catalog.validate(current.type(), current.content(), true);
            WorkbenchRules.Checked rules = this.rules.current(actor, current.type(), resolveReferences(current));
            this.rules.validate(rules, content, true);
            if (current.updateTarget() != null) {
                WorkbenchOriginalObjects.fields(current, content);
                originals.unchanged(current.type(), current.updateTarget());
            }
            // The binding hash covers type, version, validated content, the frozen target when
            // present, and the rules binding, so any of them changing yields a different intent
            // hash.
            ArrayList<Object> binding = new ArrayList<>(List.of(current.type(), current.version(), content));
            if (current.updateTarget() != null) binding.add(current.updateTarget());
            binding.add(rules.binding());
            long at = System.currentTimeMillis();
            // A random intent id starts in READY and expires 600000 ms (ten minutes) after
            // preparation.
            AiBusinessDraftDomain.Intent intent = new AiBusinessDraftDomain.Intent(UUID.randomUUID().toString(),
                    hash(binding), content, at, at + 600000, "READY", rules.binding(), rules.rules().stream().map(item -> item.reference()).toList());
            // The validated content replaces the stored content, and the reference is cleared.
            return changed(current, current.title(), content, current.revisions(), current.turns(), intent, null);
        });
    }

    /** 计划执行入口只准入无需原对象差异审查的普通创建草稿，避免把差异展示降级为通用任务确认。 */
    AiBusinessDraftDomain.Draft preparePlanned(AiWorkbenchDomain.Actor actor, String id, long expectedVersion, String confirmationId) {
        AiWorkbenchDomain.id(confirmationId);
        requireReferences(actor, id, List.of());
        return mutate(actor, id, current -> {
            // Drafts with a frozen update target and the explicit action types are refused here;
            // they must go through the separate reviewed prepare.
            if (current.updateTarget() != null) throw AiProviderDomainException.conflict("正式对象修订须单独审查差异，不能通过通用计划执行");
            if (AiBusinessActionCatalog.EXPLICIT_TYPES.contains(current.type()))
                throw AiProviderDomainException.conflict("发布、共享、交换就绪与字段标准关联须单独审查确认，不能通过通用任务计划执行");
            StpUtil.checkPermission(catalog.require(current.type()).permission());
            // A repeat with the same confirmation id succeeds only if the current rules still
            // match the binding frozen in the intent; any other intent blocks the call.
            if (current.intent() != null) {
                if (current.intent().id().equals(confirmationId)) {
                    WorkbenchRules.Checked rules = this.rules.current(actor, current.type(), resolveReferences(current));
                    this.rules.confirmed(rules, current.intent().rulesBinding());
                    return current;
                }
                throw AiProviderDomainException.conflict("草稿已有其他保存请求，请先核对");
            }
            if (current.reference() != null) {
                // A draft already linked through this confirmation id counts as a completed
                // replay.
                if (current.reference().intentId().equals(confirmationId)) return current;
                throw AiProviderDomainException.conflict("草稿已关联其他成果");
            }
            version(current, expectedVersion);
            editable(current);
            Map<String, Object> content = catalog.validate(current.type(), current.content(), true);
            long at = System.currentTimeMillis();
            WorkbenchRules.Checked rules = this.rules.current(actor, current.type(), resolveReferences(current));
            this.rules.validate(rules, content, true);
            // The caller's confirmation id becomes the intent id and the phase starts as
            // SUBMITTED, so release, which needs READY, cannot discard it.
            AiBusinessDraftDomain.Intent intent = new AiBusinessDraftDomain.Intent(confirmationId,
                    hash(List.of(current.type(), current.version(), content, rules.binding())), content, at, at + 600000, "SUBMITTED", rules.binding(), rules.rules().stream().map(item -> item.reference()).toList());
            return changed(current, current.title(), content, current.revisions(), current.turns(), intent, null);
        });
    }

    /** 原子标记提交中，终态前禁止编辑与重复提交。 */
    AiBusinessDraftDomain.Draft claim(AiWorkbenchDomain.Actor actor, String id, AiBusinessDraftDomain.IntentCommand command) {
        requireReferences(actor, id, List.of());
        return mutate(actor, id, current -> {
            StpUtil.checkPermission(current.updateTarget() == null ? catalog.require(current.type()).permission()
                    : originals.updatePermission(current.type()));
            if (current.updateTarget() != null) originals.requireUpdate(current.type());
            AiBusinessDraftDomain.Intent intent = current.intent();
            // Claim only proceeds for the exact intent created by prepare; a missing or different
            // intent id is a conflict.
            if (intent == null || !intent.id().equals(command.intentId()))
                throw AiProviderDomainException.conflict("保存确认不存在");
            // Rules are rechecked on every claim, including replays: they must still match the
            // frozen binding and still accept the frozen content.
            WorkbenchRules.Checked rules = this.rules.current(actor, current.type(), resolveReferences(current));
            this.rules.confirmed(rules, intent.rulesBinding());
            this.rules.validate(rules, intent.content(), true);
            // An intent that is already SUBMITTED returns unchanged before the version and expiry
            // checks, so a retried claim after success still answers.
            if ("SUBMITTED".equals(intent.phase())) return current;
            if (current.updateTarget() != null) originals.unchanged(current.type(), current.updateTarget());
            version(current, command.version());
            // A READY intent past its ten-minute expiry cannot be claimed and must be released and
            // prepared again.
            if (System.currentTimeMillis() > intent.expiresAt()) throw AiProviderDomainException.conflict("保存确认已过期，请取消后重新审查确认");
            // Only the phase changes; hash, content, timestamps and rule references stay as they
            // were frozen.
            AiBusinessDraftDomain.Intent submitted = new AiBusinessDraftDomain.Intent(intent.id(), intent.hash(),
                    intent.content(), intent.at(), intent.expiresAt(), "SUBMITTED", intent.rulesBinding(), intent.ruleRefs());
            return changed(current, current.title(), current.content(), current.revisions(), current.turns(), submitted, current.reference());
        });
    }

    /** 仅未开始提交时允许释放；已提交/未知结果必须重试原请求。 */
    AiBusinessDraftDomain.Draft release(AiWorkbenchDomain.Actor actor, String id, AiBusinessDraftDomain.IntentCommand command) {
        return visible(actor, mutate(actor, id, current -> {
            // The version check comes first, so releasing with a stale version fails even if the
            // intent id matches.
            version(current, command.version());
            AiBusinessDraftDomain.Intent intent = current.intent();
            if (intent == null || !intent.id().equals(command.intentId()))
                throw AiProviderDomainException.conflict("保存确认不存在");
            // Only a READY intent can be dropped; a SUBMITTED one may already have produced a
            // result.
            if (!"READY".equals(intent.phase()))
                throw AiProviderDomainException.conflict("请求已提交或结果未知，须使用原请求核对，不能另行新建");
            return changed(current, current.title(), current.content(), current.revisions(), current.turns(), null, current.reference());
        }));
    }

    /** 在原事务内绑定安全引用别名，并拒绝重复或串绑。 */
    AiBusinessDraftDomain.Draft link(AiWorkbenchDomain.Actor actor, String id, AiBusinessDraftDomain.Link command) {
        AiWorkbenchDomain.id(command.intentId());
        // Accepts either a decimal id of 1 to 19 digits with no leading zero, or a lowercase
        // hyphenated UUID.
        if (command.objectId() == null || !command.objectId().matches("(?:[1-9][0-9]{0,18}|[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})"))
            throw AiProviderDomainException.invalid("成果引用无效");
        return visible(actor, mutate(actor, id, current -> {
            WorkbenchReceiptVersions.validate(current.type(), command.objectVersion(), command.nativeVersion());
            AiBusinessDraftDomain.Reference binding = new AiBusinessDraftDomain.Reference(command.intentId(),
                    command.objectId(), command.objectVersion(), command.nativeVersion());
            // A revision must link its frozen object with a strictly higher version. With a frozen
            // version of 4, linking version 5 passes and version 4 is rejected.
            if (current.updateTarget() != null && (!current.updateTarget().objectId().equals(command.objectId())
                    || command.objectVersion() == null || command.objectVersion() <= current.updateTarget().objectVersion()))
                throw AiProviderDomainException.conflict("修订成果标识或版本与冻结目标不一致");
            // With no intent left, only a repeat of the exact stored reference is accepted, which
            // makes a retried link idempotent.
            if (current.intent() == null) {
                if (binding.equals(current.reference())) return current;
                throw AiProviderDomainException.conflict("保存请求不匹配");
            }
            if (!current.intent().id().equals(command.intentId()) || !"SUBMITTED".equals(current.intent().phase()))
                throw AiProviderDomainException.conflict("保存请求不匹配或尚未提交");
            if (WorkbenchReceiptVersions.NATIVE_TYPES.contains(current.type())) {
                // For native-version types, the result must be the object named by externalId
                // inside the frozen configuration.
                Object value = current.intent().content().get("configuration");
                if (!(value instanceof Map<?, ?> configuration) || !command.objectId().equals(configuration.get("externalId")))
                    throw AiProviderDomainException.conflict("元数据成果不属于已冻结对象");
                // 原生版本须恰好比冻结配置中的版本高 0.1
                try {
                    // BigDecimal compareTo ignores scale, so a frozen 1.0 plus 0.1 matches both
                    // 1.1 and 1.10. Unparsable text raises NumberFormatException, which the
                    // IllegalArgumentException catch reports as a conflict.
                    if (new BigDecimal(String.valueOf(configuration.get("nativeVersion"))).add(new BigDecimal("0.1"))
                            .compareTo(new BigDecimal(command.nativeVersion())) != 0) throw new IllegalArgumentException();
                } catch (IllegalArgumentException invalid) {
                    throw AiProviderDomainException.conflict("元数据成果版本与已冻结更新不一致");
                }
            }
            // Linking clears the intent and stores the reference; edit and prepare refuse linked
            // drafts from then on.
            return changed(current, current.title(), current.content(), current.revisions(), current.turns(), null, binding);
        }));
    }

    private AiBusinessDraftDomain.Draft mutate(AiWorkbenchDomain.Actor actor, String id,
            Function<AiBusinessDraftDomain.Draft, AiBusinessDraftDomain.Draft> action) {
        AiWorkbenchDomain.id(id);
        return transactions.execute(status -> {
            // The draft is loaded inside the transaction so the action and the save see the same
            // state; the session only needs to be visible, not active.
            AiBusinessDraftDomain.Draft current = repository.find(actor, id, true)
                    .orElseThrow(() -> AiProviderDomainException.invalid("草稿不存在或无访问权限"));
            session(actor, current.sessionId());
            AiBusinessDraftDomain.Draft next = current;
            // 超时未完成的生成轮次标记为结果未知
            for (AiBusinessDraftDomain.Turn turn : current.turns())
                if ("PENDING".equals(turn.state()) && System.currentTimeMillis() - turn.at() > 90000)
                    next = finish(next, turn.id(), "UNKNOWN", null, null, "AI_RESULT_UNKNOWN", null);
            next = action.apply(next);
            // Identity comparison: finish and the actions return the same instance when nothing
            // changed, which skips the save.
            if (next != current) repository.save(actor, current, next);
            return next;
        });
    }

    /**
     * Only checks that the actor can see the task; archived tasks pass.
     */
    private void session(AiWorkbenchDomain.Actor actor, String id) {
        AiWorkbenchDomain.id(id);
        if (sessions.find(actor, id, false).isEmpty())
            throw AiProviderDomainException.invalid("任务不存在或无访问权限");
    }

    private void activeSession(AiWorkbenchDomain.Actor actor, String id) {
        AiWorkbenchDomain.id(id);
        AiWorkbenchDomain.Session item = sessions.find(actor, id, false)
                .orElseThrow(() -> AiProviderDomainException.invalid("任务不存在或无访问权限"));
        // Archived tasks make drafts read-only for actions that require an active session.
        if (!"ACTIVE".equals(item.status())) throw AiProviderDomainException.conflict("任务已归档，请先恢复");
    }

    static AiBusinessDraftDomain.Draft finish(AiBusinessDraftDomain.Draft current, String requestId, String state, String answer,
            Map<String, Object> content, String code, String model) {
        // Shorter forms default to no rule references and no usage.
        return finish(current, requestId, state, answer, content, code, model, List.of());
    }

    static AiBusinessDraftDomain.Draft finish(AiBusinessDraftDomain.Draft current, String requestId, String state, String answer,
            Map<String, Object> content, String code, String model, List<WorkbenchRulesDirectory.Reference> ruleRefs) {
        return finish(current, requestId, state, answer, content, code, model, ruleRefs, null);
    }

    static AiBusinessDraftDomain.Draft finish(AiBusinessDraftDomain.Draft current, String requestId, String state, String answer,
            Map<String, Object> content, String code, String model, List<WorkbenchRulesDirectory.Reference> ruleRefs,
            WorkbenchModelUsage usage) {
        // Without a pending turn of that id, the same instance is returned, so late or repeated
        // results neither change nor save the draft.
        if (current.turns().stream().noneMatch(turn -> turn.id().equals(requestId) && "PENDING".equals(turn.state())))
            return current;
        // The replaced turn keeps its id, hash, prompt, context, timestamp and references, and
        // receives the new state, answer, content, code, model, rules and usage.
        return changed(current, current.title(), current.content(), current.revisions(), current.turns().stream()
                .map(turn -> turn.id().equals(requestId) && "PENDING".equals(turn.state())
                        ? new AiBusinessDraftDomain.Turn(turn.id(), turn.hash(), turn.prompt(), turn.context(), state, answer, content, code, model, turn.at(), turn.knowledgeRefs(), turn.objectRefs(), ruleRefs, usage, turn.engineeringContext())
                        : turn).toList(), current.intent(), current.reference());
    }

    private List<AiWorkbenchKnowledgeBridge.Reference> references(AiBusinessDraftDomain.Draft draft) {
        // Collects knowledge references across all turns in turn order with duplicates removed.
        return draft.turns().stream().flatMap(turn -> turn.knowledgeRefs().stream()).distinct().toList();
    }

    private List<WorkbenchKnowledgeDirectory.Fragment> resolveReferences(AiBusinessDraftDomain.Draft draft) {
        return resolveReferences(draft.sessionId(), references(draft));
    }

    private List<WorkbenchKnowledgeDirectory.Fragment> resolveReferences(String sessionId,
            List<AiWorkbenchKnowledgeBridge.Reference> references) {
        // If any reference names a source, resolution is scoped to the draft's session; otherwise
        // the session-free resolve is used.
        return references.stream().anyMatch(item -> item != null && item.source() != null)
                ? knowledge.resolve(sessionId, references) : knowledge.resolve(references);
    }

    private void requireReferences(AiWorkbenchDomain.Actor actor, String id,
            List<AiWorkbenchKnowledgeBridge.Reference> added) {
        requireReferences(actor, id, added, List.of());
    }

    private void requireReferences(AiWorkbenchDomain.Actor actor, String id,
            List<AiWorkbenchKnowledgeBridge.Reference> added, List<WorkbenchObjectContexts.Reference> addedObjects) {
        AiWorkbenchDomain.id(id);
        // Loaded outside any transaction, so this is a precheck; the later mutate reloads the
        // draft.
        AiBusinessDraftDomain.Draft draft = repository.find(actor, id, false)
                .orElseThrow(() -> AiProviderDomainException.invalid("草稿不存在或无访问权限"));
        activeSession(actor, draft.sessionId());
        // The union keeps existing references first and drops duplicates while keeping insertion
        // order, so newly added ones are checked together with old ones.
        LinkedHashSet<AiWorkbenchKnowledgeBridge.Reference> all = new LinkedHashSet<>(references(draft));
        all.addAll(added);
        resolveReferences(draft.sessionId(), List.copyOf(all));
        ruleAccess(actor, draft);
        resolveObjects(draft, addedObjects);
        if (draft.updateTarget() != null) originals.current(draft.type(), draft.updateTarget().objectId());
    }

    private void ruleAccess(AiWorkbenchDomain.Actor actor, AiBusinessDraftDomain.Draft draft) {
        // Rule evidence is checked only when some turn recorded rule references; drafts never
        // generated skip it.
        List<WorkbenchRulesDirectory.Reference> refs = draft.turns().stream().flatMap(turn -> turn.ruleRefs().stream()).distinct().toList();
        if (!refs.isEmpty()) rules.requireEvidence(actor, draft.type(), refs, resolveReferences(draft));
    }

    private AiBusinessDraftDomain.Draft visible(AiWorkbenchDomain.Actor actor, AiBusinessDraftDomain.Draft draft) {
        try {
            // Each check throws when a reference no longer resolves or is no longer accessible,
            // which switches to the masked copy below.
            resolveReferences(draft);
            ruleAccess(actor, draft);
            if (!objectReferences(draft).isEmpty()) objectContexts.requireAccess(objectReferences(draft));
            if (draft.updateTarget() != null) originals.current(draft.type(), draft.updateTarget().objectId());
            return draft;
        } catch (RuntimeException unavailable) {
            // The masked copy hides content, revisions, intent, turn prompts and the target's
            // content and fields. It keeps ids, versions, reference, branch source and the
            // target's object id and version. It is only returned, never saved.
            return new AiBusinessDraftDomain.Draft(draft.id(), draft.sessionId(), draft.type(), draft.title(), Map.of(),
                    draft.version(), draft.createHash(), List.of(), draft.turns().stream().map(turn -> new AiBusinessDraftDomain.Turn(turn.id(),
                    turn.hash(), "引用已失效，内容已遮蔽", "", "CONTEXT_UNAVAILABLE", null, null,
                    "KNOWLEDGE_CONTEXT_CHANGED", null, turn.at(), turn.knowledgeRefs(), turn.objectRefs(), turn.ruleRefs())).toList(),
                    null, draft.reference(), draft.branchSource(), draft.updateTarget() == null ? null
                    : new AiBusinessDraftDomain.UpdateTarget(draft.updateTarget().objectId(), draft.updateTarget().objectVersion(), "", Map.of(), List.of()));
        }
    }

    private List<WorkbenchObjectContexts.Reference> objectReferences(AiBusinessDraftDomain.Draft draft) {
        // Object references are not deduplicated here; WorkbenchObjectContexts.effective combines
        // them with added ones before resolving.
        return draft.turns().stream().flatMap(turn -> turn.objectRefs().stream()).toList();
    }

    private List<WorkbenchObjectContexts.Resolved> resolveObjects(AiBusinessDraftDomain.Draft draft,
            List<WorkbenchObjectContexts.Reference> added) {
        List<WorkbenchObjectContexts.Reference> all = WorkbenchObjectContexts.effective(objectReferences(draft), added);
        // Skips resolution entirely when there are no object references.
        return all.isEmpty() ? List.of() : objectContexts.resolve(all);
    }

    private static AiBusinessDraftDomain.Draft changed(AiBusinessDraftDomain.Draft current, String title,
            Map<String, Object> content, List<AiBusinessDraftDomain.Revision> revisions,
            List<AiBusinessDraftDomain.Turn> turns, AiBusinessDraftDomain.Intent intent,
            AiBusinessDraftDomain.Reference reference) {
        // Keeps id, session, type, createHash, branch source and update target, and raises the
        // version by exactly one. List.copyOf gives the new draft its own unmodifiable lists.
        return new AiBusinessDraftDomain.Draft(current.id(), current.sessionId(), current.type(), title,
                content, current.version() + 1, current.createHash(), List.copyOf(revisions), List.copyOf(turns),
                intent, reference, current.branchSource(), current.updateTarget());
    }

    /** 原保存/关联/生成终态前拒绝修改，避免被模型迟到候选覆盖。 */
    static void editable(AiBusinessDraftDomain.Draft current) {
        // Either an open save intent or any pending turn blocks changes, so a late model result
        // cannot land on content edited meanwhile.
        if (current.intent() != null || current.turns().stream().anyMatch(turn -> "PENDING".equals(turn.state())))
            throw AiProviderDomainException.conflict("请先停止生成或核对原保存请求");
    }

    private static void version(AiBusinessDraftDomain.Draft current, long expected) {
        // Exact equality is required; both older and newer expected versions are rejected.
        if (expected != current.version()) throw AiProviderDomainException.conflict("草稿版本已变化，请刷新");
    }

    private static void title(String value) {
        // Titles are limited to 100 characters.
        AiWorkbenchDomain.text(value, 100, false);
    }

    private String hash(Object value) {
        try {
            // Hashes the JSON text of the value, so equal inputs must serialize to identical JSON
            // for replays to match.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(json.writeValueAsString(value).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(error);
        }
    }
}
