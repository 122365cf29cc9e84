/*
 * Runs the lifecycle of a session-scoped task plan: creation, edits, stop and resume, per-step
 * confirmation and claim, and model-generated candidate plans. Each public operation resolves the
 * actor, validates ids through the policy, and checks the session and the drafts the plan
 * references. It then changes the plan through mutate, which re-reads the stored plan, compares
 * the client's version and saves a new Plan built by changed with the version raised by one. Keyed
 * commands first look for a completed result with the same key and command hash, and return that
 * plan instead of writing again. Model generation commits a PENDING record, runs the generator
 * outside any transaction, and records the result only if that record is still PENDING.
 */
package cn.bririro.datagov.integration.workbenchplan;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

@Service
@AllArgsConstructor
class TaskPlanService {
    private final TaskPlanRepository repository;
    private final TaskPlanActor actors;
    private final TaskPlanPolicy policy;
    private final TaskPlanDirectory directory;
    private final TaskPlanGenerator generator;
    /**
     * Used for the steps that must commit as one unit; generate deliberately calls the model
     * between two separate transactions so no transaction stays open during generation.
     */
    private final TransactionTemplate transactions;

    List<TaskPlanApi.View> list(String session) {
        TaskPlanActor.Actor actor = actors.current("view");
        // requireSession is passed false on read paths like this one and true before every write.
        directory.requireSession(policy.id(session), false);
        return repository.list(actor, session).stream().map(this::view).toList();
    }

    List<TaskPlanApi.Artifact> artifacts(String session) {
        actors.current("view");
        directory.requireSession(policy.id(session), false);
        List<TaskPlanApi.Artifact> result = directory.artifacts(session);
        // The actor is resolved a second time after the directory lookup returns, before the
        // artifacts are handed back.
        actors.current("view");
        return result;
    }

    TaskPlanApi.View get(String id) {
        TaskPlanActor.Actor actor = actors.current("view");
        // Reading can itself write: expire may first turn overdue PENDING generations into UNKNOWN
        // and save that change.
        return view(expire(actor, repository.read(actor, policy.id(id), false)));
    }

    TaskPlanApi.View create(String session, String key, TaskPlanApi.Create raw) {
        if (raw == null) throw TaskPlanException.invalid("计划不能为空");
        TaskPlanActor.Actor actor = actors.current("edit");
        // Both ids are checked before the idempotency lookup, so a malformed id fails even when
        // the key was used before.
        policy.id(session);
        policy.id(raw.id());
        // The command list carries the operation name and its arguments, so the same key reused
        // for a different operation or payload hashes differently.
        Object command = List.of("create", session, raw);
        TaskPlanApi.Plan replay = completed(actor, key, command);
        if (replay != null) return view(replay);
        directory.requireSession(session, true);
        TaskPlanApi.Definition definition = policy.normalize(raw.definition());
        validateBindings(session, definition);
        // A new plan starts at version 0 in DRAFT with no revisions, confirmations or generations;
        // its hash covers the normalized definition only.
        TaskPlanApi.Plan plan = new TaskPlanApi.Plan(raw.id(), session, 0, "DRAFT", policy.hash(definition), definition, List.of(), List.of(), List.of(), Instant.now());
        return view(write(actor, key, command, plan.id(), () -> {
            repository.insert(actor, plan);
            return plan;
        }));
    }

    TaskPlanApi.View edit(String id, String key, TaskPlanApi.Edit raw) {
        if (raw == null) throw TaskPlanException.invalid("计划不能为空");
        TaskPlanActor.Actor actor = actors.current("edit");
        policy.id(id);
        Object command = List.of("edit", id, raw);
        TaskPlanApi.Plan replay = completed(actor, key, command);
        if (replay != null) return view(replay);
        // These checks run on an unlocked read for early failure; editable is repeated inside
        // mutate because a generation may have started in between.
        TaskPlanApi.Plan before = repository.read(actor, id, false);
        directory.requireSession(before.sessionId(), true);
        inspect(before);
        TaskPlanApi.Definition definition = policy.normalize(raw.definition());
        validateBindings(before.sessionId(), definition);
        // raw.version() is the version the client last saw; mutate rejects the edit if the stored
        // plan has moved on.
        return view(write(actor, key, command, id, () -> mutate(actor, id, raw.version(), plan -> {
            editable(plan);
            return revise(plan, definition);
        })));
    }

    TaskPlanApi.View status(String id, String key, TaskPlanApi.Version raw, boolean stop) {
        if (raw == null) throw TaskPlanException.invalid("版本不能为空");
        // Stopping and resuming are checked against different actor permissions, "stop" and
        // "edit".
        TaskPlanActor.Actor actor = actors.current(stop ? "stop" : "edit");
        policy.id(id);
        Object command = List.of(stop ? "stop" : "resume", id, raw);
        TaskPlanApi.Plan replay = completed(actor, key, command);
        if (replay != null) return view(replay);
        TaskPlanApi.Plan before = repository.read(actor, id, false);
        directory.requireSession(before.sessionId(), true);
        inspect(before);
        return view(write(actor, key, command, id, () -> mutate(actor, id, raw.version(), plan -> {
            // Both stop and resume void every READY confirmation, so confirmations issued before
            // the switch can never be claimed afterwards.
            List<TaskPlanApi.Confirmation> confirmations = plan.confirmations().stream().map(entry -> "READY".equals(entry.phase()) ? new TaskPlanApi.Confirmation(entry.id(), entry.planId(), entry.planVersion(), entry.planHash(), entry.stepId(), entry.draftId(), entry.draftVersion(), entry.type(), "VOID", entry.expiresAt(), entry.dependencies()) : entry).toList();
            // Generations still PENDING are closed as STOPPED with code PLAN_STOPPED; generate's
            // final save then finds no PENDING entry and leaves them as they are.
            List<TaskPlanApi.Generation> turns = plan.generations().stream().map(generation -> "PENDING".equals(generation.state()) ? new TaskPlanApi.Generation(generation.id(), generation.inputHash(), "STOPPED", generation.prompt(), null, null, generation.model(), "PLAN_STOPPED", generation.startedAt()) : generation).toList();
            // Resume only sets status back to DRAFT; the definition and revision history are
            // carried over unchanged.
            return changed(plan, stop ? "STOPPED" : "DRAFT", plan.definition(), plan.revisions(), confirmations, turns);
        })));
    }

    TaskPlanApi.Confirmation confirm(String id, String stepId, String key, TaskPlanApi.Version raw) {
        if (raw == null) throw TaskPlanException.invalid("版本不能为空");
        TaskPlanActor.Actor actor = actors.current("edit");
        policy.id(id);
        policy.localId(stepId);
        Object command = List.of("confirm", id, stepId, raw);
        TaskPlanApi.Plan replay = completed(actor, key, command);
        // On replay the stored plan is inspected again, so drafts that have left the session still
        // cause a forbidden error before the earlier confirmation is returned.
        if (replay != null) {
            inspect(replay);
            return latestConfirmation(replay, stepId);
        }
        TaskPlanApi.Plan plan = repository.read(actor, id, false);
        directory.requireSession(plan.sessionId(), true);
        Map<String, TaskPlanApi.Artifact> observed = inspect(plan);
        // The readiness check runs once on the unlocked plan for an early error and again inside
        // mutate against the re-read plan.
        ready(plan, stepId, observed);
        TaskPlanApi.Plan written = write(actor, key, command, id, () -> mutate(actor, id, raw.version(), before -> {
            ready(before, stepId, observed);
            // The cap counts every confirmation ever stored for the plan, including VOID and
            // SUBMITTED ones, not just live ones.
            if (before.confirmations().size() >= 100) throw TaskPlanException.conflict("确认记录已达上限，请新建计划");
            TaskPlanApi.Step planStep = step(before, stepId);
            TaskPlanApi.Artifact artifact = observed.get(planStep.draftId());
            ArrayList<TaskPlanApi.Confirmation> values = new ArrayList<>(before.confirmations());
            // planVersion is set to before.version() + 1, the version changed assigns to the saved
            // plan. Example: confirming at version 4 saves version 5 with planVersion 5; any later
            // change, such as confirming another step, moves the plan to 6 and claim then rejects
            // this entry. The entry expires 600 seconds after creation.
            values.add(new TaskPlanApi.Confirmation(UUID.randomUUID().toString(), id, before.version() + 1, before.hash(), stepId, planStep.draftId(), planStep.draftVersion(), artifact.type(), "READY", Instant.now().plusSeconds(600), dependencies(before, stepId, observed)));
            return changed(before, before.status(), before.definition(), before.revisions(), values, before.generations());
        }));
        actors.current("edit");
        // The newest confirmation for the step is the one just appended.
        return latestConfirmation(written, stepId);
    }

    /**
     * Claim takes no idempotency key; a repeat call is answered by the SUBMITTED branch below
     * instead.
     */
    TaskPlanApi.Confirmation claim(String id, String stepId, TaskPlanApi.Claim raw) {
        if (raw == null) throw TaskPlanException.invalid("确认不能为空");
        TaskPlanActor.Actor actor = actors.current("edit");
        policy.id(id);
        policy.localId(stepId);
        policy.id(raw.confirmationId());
        policy.id(raw.draftId());
        TaskPlanApi.Plan plan = repository.read(actor, id, false);
        directory.requireSession(plan.sessionId(), true);
        Map<String, TaskPlanApi.Artifact> observed = inspect(plan);
        TaskPlanApi.Confirmation existing = confirmation(plan, stepId, raw);
        // An already submitted confirmation is returned again once the directory confirms its
        // draft is still prepared under this confirmation id.
        if ("SUBMITTED".equals(existing.phase())) {
            directory.requirePreparedDraft(existing.draftId(), existing.id());
            return existing;
        }
        ready(plan, stepId, observed);
        // Uses the version just read rather than a client version, so the claim only fails on a
        // concurrent change between this read and the locked re-read.
        TaskPlanApi.Plan written = transactions.execute(tx -> mutate(actor, id, plan.version(), before -> {
            TaskPlanApi.Confirmation entry = confirmation(before, stepId, raw);
            // A claim needs the entry READY, before its expiry and issued for exactly the current
            // plan version and hash. Example: an entry made 601 seconds ago, or one whose plan was
            // edited since, gives this conflict.
            if (!"READY".equals(entry.phase()) || !Instant.now().isBefore(entry.expiresAt()) || before.version() != entry.planVersion() || !before.hash().equals(entry.planHash())) throw TaskPlanException.conflict("计划确认已失效，请重新审查");
            // The draft is prepared inside the same transaction that marks the confirmation
            // SUBMITTED, so both persist together or neither does.
            directory.prepareDraft(entry.draftId(), entry.draftVersion(), entry.id());
            List<TaskPlanApi.Confirmation> values = before.confirmations().stream()
                    .map(value -> value.id().equals(entry.id()) ? new TaskPlanApi.Confirmation(entry.id(), entry.planId(), entry.planVersion(), entry.planHash(), entry.stepId(), entry.draftId(), entry.draftVersion(), entry.type(), "SUBMITTED", entry.expiresAt(), entry.dependencies()) : value)
                    .toList();
            return changed(before, before.status(), before.definition(), before.revisions(), values, before.generations());
        }));
        actors.current("edit");
        // requireNonNull guards the nullable result of TransactionTemplate.execute.
        return confirmation(Objects.requireNonNull(written), stepId, raw);
    }

    TaskPlanApi.View generate(String id, TaskPlanApi.Generate raw) {
        if (raw == null) throw TaskPlanException.invalid("生成请求不能为空");
        TaskPlanActor.Actor actor = actors.current("generate");
        policy.id(id);
        policy.id(raw.requestId());
        // The prompt is limited to 4000 characters.
        policy.text(raw.prompt(), 4000, false);
        TaskPlanApi.Plan plan = expire(actor, repository.read(actor, id, false));
        directory.requireSession(plan.sessionId(), true);
        Map<String, TaskPlanApi.Artifact> observed = inspect(plan);
        String hash = policy.hash(raw);
        // The request id doubles as the idempotency key: a known id with the same input hash
        // returns the current view, which may still show the generation as PENDING.
        Optional<TaskPlanApi.Generation> replay = plan.generations().stream().filter(generation -> generation.id().equals(raw.requestId())).findFirst();
        if (replay.isPresent()) {
            if (!replay.get().inputHash().equals(hash)) throw TaskPlanException.conflict("生成请求标识已用于不同内容");
            return view(plan);
        }
        // First transaction: record a PENDING generation so edits, confirmations and a second
        // generation are blocked by editable while the model runs.
        TaskPlanApi.Plan pending = transactions.execute(tx -> mutate(actor, id, raw.version(), before -> {
            editable(before);
            if (!"DRAFT".equals(before.status())) throw TaskPlanException.conflict("计划已停止");
            // Counts every generation ever recorded, whatever its outcome.
            if (before.generations().size() >= 50) throw TaskPlanException.conflict("模型建议已达50次，请新建计划");
            ArrayList<TaskPlanApi.Generation> values = new ArrayList<>(before.generations());
            values.add(new TaskPlanApi.Generation(raw.requestId(), hash, "PENDING", raw.prompt(), null, null, null, null, Instant.now()));
            return changed(before, before.status(), before.definition(), before.revisions(), before.confirmations(), values);
        }));
        TaskPlanGenerator.Result candidate;
        // The generator runs outside any transaction; any runtime failure is stored as FAILED with
        // code MODEL_UNAVAILABLE instead of propagating.
        try {
            candidate = generator.generate(actor.id(), Objects.requireNonNull(pending), raw);
        } catch (RuntimeException e) {
            candidate = new TaskPlanGenerator.Result("FAILED", null, null, null, "MODEL_UNAVAILABLE");
        }
        actors.current("generate");
        // Re-read after the model call so draft versions can be compared with those observed
        // before it started.
        TaskPlanApi.Plan now = repository.read(actor, id, false);
        Map<String, TaskPlanApi.Artifact> refreshed = inspect(now);
        // Drafts changed while the model was running: the candidate is no longer trustworthy.
        boolean drift = observed.entrySet().stream().anyMatch(entry -> !Objects.equals(entry.getValue(), refreshed.get(entry.getKey())));
        TaskPlanGenerator.Result outcome = drift ? new TaskPlanGenerator.Result("STALE", null, null, candidate.model(), "DRAFT_VERSION_CHANGED") : candidate;
        // Second transaction: only a generation that is still PENDING under this request id
        // receives the outcome.
        TaskPlanApi.Plan saved = transactions.execute(tx -> {
            TaskPlanApi.Plan current = repository.read(actor, id, true);
            List<TaskPlanApi.Generation> values = current.generations().stream()
                    .map(generation -> generation.id().equals(raw.requestId()) && "PENDING".equals(generation.state()) ? new TaskPlanApi.Generation(generation.id(), generation.inputHash(), outcome.state(), generation.prompt(), outcome.explanation(), outcome.candidate(), outcome.model(), outcome.code(), generation.startedAt(), outcome.usage()) : generation)
                    .toList();
            // If stop or expire already closed the generation, nothing matches and the plan is
            // returned without saving or a version bump.
            if (values.equals(current.generations())) return current;
            TaskPlanApi.Plan after = changed(current, current.status(), current.definition(), current.revisions(), current.confirmations(), values);
            repository.save(actor, current, after);
            return after;
        });
        return view(Objects.requireNonNull(saved));
    }

    TaskPlanApi.View apply(String id, String key, TaskPlanApi.ApplyCandidate raw) {
        if (raw == null) throw TaskPlanException.invalid("候选不能为空");
        TaskPlanActor.Actor actor = actors.current("edit");
        policy.id(id);
        policy.id(raw.requestId());
        Object command = List.of("apply", id, raw);
        TaskPlanApi.Plan replay = completed(actor, key, command);
        if (replay != null) return view(replay);
        TaskPlanApi.Plan plan = repository.read(actor, id, false);
        directory.requireSession(plan.sessionId(), true);
        inspect(plan);
        // Only a recorded generation can be applied; an unknown request id is an invalid request
        // rather than a conflict.
        TaskPlanApi.Generation generation = plan.generations().stream().filter(value -> value.id().equals(raw.requestId())).findFirst().orElseThrow(() -> TaskPlanException.invalid("候选不存在"));
        // Only generations whose state is DRAFT and that carry a candidate definition can be
        // applied.
        if (!"DRAFT".equals(generation.state()) || generation.candidate() == null) throw TaskPlanException.conflict("候选当前不可采用");
        // The candidate's draft bindings are validated now, against the current draft versions
        // rather than those seen when it was generated.
        validateBindings(plan.sessionId(), generation.candidate());
        // Applying goes through revise like a manual edit, so it archives the current definition,
        // voids READY confirmations and counts toward the 50-revision cap.
        return view(write(actor, key, command, id, () -> mutate(actor, id, raw.version(), before -> {
            editable(before);
            return revise(before, generation.candidate());
        })));
    }

    /**
     * Collects every draft id referenced by the current definition and all archived revisions,
     * deduplicated in first-seen order, and loads each one. Any draft that is missing or bound to
     * another session makes the whole plan forbidden, so every view and command re-checks
     * ownership. More than 100 distinct drafts is a conflict.
     */
    private Map<String, TaskPlanApi.Artifact> inspect(TaskPlanApi.Plan plan) {
        directory.requireSession(plan.sessionId(), false);
        Set<String> ids = new LinkedHashSet<>();
        plan.definition().steps().forEach(item -> ids.add(item.draftId()));
        plan.revisions().forEach(revision -> revision.definition().steps().forEach(item -> ids.add(item.draftId())));
        if (ids.size() > 100) throw TaskPlanException.conflict("关联草稿过多，请新建计划");
        Map<String, TaskPlanApi.Artifact> result = new LinkedHashMap<>();
        for (String id : ids) {
            TaskPlanApi.Artifact artifact = directory.artifact(id);
            if (artifact == null || !artifact.sessionId().equals(plan.sessionId())) throw TaskPlanException.forbidden();
            result.put(id, artifact);
        }
        return result;
    }

    /**
     * Checks only the steps of the given definition: each draft must exist in the session and
     * match the bound version exactly; older revisions are not checked here.
     */
    private void validateBindings(String session, TaskPlanApi.Definition definition) {
        for (TaskPlanApi.Step item : definition.steps()) {
            TaskPlanApi.Artifact artifact = directory.artifact(item.draftId());
            if (artifact == null || !artifact.sessionId().equals(session)) throw TaskPlanException.forbidden();
            if (artifact.version() != item.draftVersion()) throw TaskPlanException.conflict("草稿版本已变化，请重新选择");
        }
    }

    /**
     * Each step's state is the first matching rule in this order. Example: a step whose draft
     * already has a reference shows REFERENCE_RECORDED even when the plan is STOPPED or questions
     * are unanswered.
     */
    private TaskPlanApi.View view(TaskPlanApi.Plan plan) {
        Map<String, TaskPlanApi.Artifact> artifacts = inspect(plan);
        // The unanswered list is computed once and returned with the view as well as gating every
        // step.
        List<String> missing = policy.unanswered(plan.definition());
        List<TaskPlanApi.StepView> steps = plan.definition().steps().stream().map(item -> {
            TaskPlanApi.Artifact artifact = artifacts.get(item.draftId());
            String state;
            String message;
            if (artifact.reference() != null) {
                state = "REFERENCE_RECORDED";
                message = "引用已记录，原接口待核对";
            } else if (artifact.pending()) {
                state = "OUTCOME_PENDING";
                message = "原草稿请求进行中或等待核对";
            } else if (artifact.version() != item.draftVersion()) {
                state = "DRAFT_STALE";
                message = "草稿版本已变化，请重新绑定";
            } else if ("STOPPED".equals(plan.status())) {
                state = "STOPPED";
                message = "后续步骤已停止";
            } else if (!missing.isEmpty()) {
                state = "WAITING_INPUT";
                message = "请先回答必答问题";
            } else if (dependencies(plan, item.id(), artifacts).stream().anyMatch(dependency -> dependency.reference() == null)) {
                state = "WAITING_DEPENDENCY";
                message = "前置步骤尚未关联成果";
            } else {
                state = "READY";
                message = "可逐项审查确认";
            }
            return new TaskPlanApi.StepView(item, state, message, artifact);
        }).toList();
        actors.current("view");
        return new TaskPlanApi.View(plan, steps, missing);
    }

    /**
     * Mirrors the view rules as hard checks. The plan must be DRAFT, no generation pending and all
     * required questions answered. The step's draft must match the bound version, not be pending
     * and have no reference yet, and every ancestor's draft must already have a reference.
     */
    private void ready(TaskPlanApi.Plan plan, String id, Map<String, TaskPlanApi.Artifact> observed) {
        if (!"DRAFT".equals(plan.status())) throw TaskPlanException.conflict("计划已停止后续步骤");
        editable(plan);
        if (!policy.unanswered(plan.definition()).isEmpty()) throw TaskPlanException.conflict("必答澄清尚未完成");
        TaskPlanApi.Step planStep = step(plan, id);
        TaskPlanApi.Artifact artifact = observed.get(planStep.draftId());
        if (artifact == null || artifact.version() != planStep.draftVersion() || artifact.pending() || artifact.reference() != null) {
            throw TaskPlanException.conflict("草稿已变化、请求待核对或已关联成果");
        }
        if (dependencies(plan, id, observed).stream().anyMatch(dependency -> dependency.reference() == null)) {
            throw TaskPlanException.conflict("前置步骤尚未关联成果");
        }
    }

    /**
     * Ancestor step ids come from the policy; each is turned into a dependency snapshot of that
     * step's draft version, type and reference, taken from the supplied artifact map.
     */
    private List<TaskPlanApi.Dependency> dependencies(TaskPlanApi.Plan plan, String step, Map<String, TaskPlanApi.Artifact> values) {
        return policy.ancestors(plan.definition(), step).stream().map(id -> {
            TaskPlanApi.Step planStep = step(plan, id);
            TaskPlanApi.Artifact artifact = values.get(planStep.draftId());
            return new TaskPlanApi.Dependency(planStep.draftId(), artifact.version(), artifact.type(), artifact.reference());
        }).toList();
    }

    private TaskPlanApi.Step step(TaskPlanApi.Plan plan, String id) {
        return plan.definition().steps().stream().filter(item -> item.id().equals(id)).findFirst().orElseThrow(() -> TaskPlanException.invalid("步骤不存在"));
    }

    /**
     * The reduce keeps the last match, so the most recently appended confirmation for the step
     * wins.
     */
    private TaskPlanApi.Confirmation latestConfirmation(TaskPlanApi.Plan plan, String step) {
        return plan.confirmations().stream().filter(entry -> entry.stepId().equals(step)).reduce((previous, next) -> next).orElseThrow(() -> TaskPlanException.conflict("确认不存在"));
    }

    private TaskPlanApi.Confirmation confirmation(TaskPlanApi.Plan plan, String step, TaskPlanApi.Claim raw) {
        // Looks the confirmation up by id, then requires the caller's step, draft id and draft
        // version to all match it.
        TaskPlanApi.Confirmation entry = plan.confirmations().stream().filter(item -> item.id().equals(raw.confirmationId())).findFirst().orElseThrow(() -> TaskPlanException.conflict("确认不存在"));
        if (!entry.stepId().equals(step) || !entry.draftId().equals(raw.draftId()) || entry.draftVersion() != raw.draftVersion()) throw TaskPlanException.conflict("确认与步骤或草稿版本不匹配");
        return entry;
    }

    private void editable(TaskPlanApi.Plan plan) {
        // Any PENDING generation blocks changes; stop, expiry after 90 seconds or the final save
        // in generate clear it.
        if (plan.generations().stream().anyMatch(item -> "PENDING".equals(item.state()))) throw TaskPlanException.conflict("模型计划正在生成，请先停止或等待结果");
    }

    private TaskPlanApi.Plan revise(TaskPlanApi.Plan plan, TaskPlanApi.Definition definition) {
        // The cap counts archived revisions; the 50th archived version makes further edits fail.
        if (plan.revisions().size() >= 50) throw TaskPlanException.conflict("计划历史已达50版，请新建计划");
        ArrayList<TaskPlanApi.Revision> history = new ArrayList<>(plan.revisions());
        // The revision archives the plan as it stood before this change, with its own version,
        // hash and timestamp.
        history.add(new TaskPlanApi.Revision(plan.version(), plan.hash(), plan.definition(), plan.updatedAt()));
        // Status is forced to DRAFT, so editing or applying a candidate to a stopped plan also
        // resumes it, and READY confirmations are voided.
        return changed(plan, "DRAFT", definition, history, plan.confirmations().stream()
                .map(entry -> "READY".equals(entry.phase()) ? new TaskPlanApi.Confirmation(entry.id(), entry.planId(), entry.planVersion(), entry.planHash(), entry.stepId(), entry.draftId(), entry.draftVersion(), entry.type(), "VOID", entry.expiresAt(), entry.dependencies()) : entry)
                .toList(), plan.generations());
    }

    private TaskPlanApi.Plan changed(TaskPlanApi.Plan plan, String status, TaskPlanApi.Definition definition, List<TaskPlanApi.Revision> history, List<TaskPlanApi.Confirmation> confirmations, List<TaskPlanApi.Generation> generations) {
        // Every change raises the version by exactly one and rehashes the definition; List.copyOf
        // makes the lists unmodifiable and rejects null elements.
        return new TaskPlanApi.Plan(plan.id(), plan.sessionId(), plan.version() + 1, status, policy.hash(definition), definition, List.copyOf(history), List.copyOf(confirmations), List.copyOf(generations), Instant.now());
    }

    private TaskPlanApi.Plan mutate(TaskPlanActor.Actor actor, String id, long version, Function<TaskPlanApi.Plan, TaskPlanApi.Plan> action) {
        // The read passes true, as every read before a save does, and the action sees this fresh
        // plan rather than the caller's earlier copy.
        TaskPlanApi.Plan before = repository.read(actor, id, true);
        // Optimistic check: a client holding version 3 while the stored plan is at 4 gets this
        // conflict and must refresh.
        if (before.version() != version) throw TaskPlanException.conflict("计划版本已变化，请刷新");
        TaskPlanApi.Plan after = action.apply(before);
        repository.save(actor, before, after);
        return after;
    }

    // Looks up the result of an already completed request with the same idempotency key and command.
    private TaskPlanApi.Plan completed(TaskPlanActor.Actor actor, String key, Object value) {
        return repository.completed(actor, policy.key(key), policy.hash(value));
    }

    private TaskPlanApi.Plan write(TaskPlanActor.Actor actor, String key, Object command, String id, Supplier<TaskPlanApi.Plan> supplier) {
        // The key is normalized and the command hashed as in completed; the supplier's plan is
        // returned non-null.
        return Objects.requireNonNull(transactions.execute(tx -> repository.write(actor, policy.key(key), policy.hash(command), id, supplier)));
    }

    // Marks generations still pending after 90 seconds as having an unknown outcome.
    private TaskPlanApi.Plan expire(TaskPlanActor.Actor actor, TaskPlanApi.Plan plan) {
        // Strictly more than 90 seconds must pass: a generation exactly 90 seconds old still
        // counts as PENDING, one at 91 seconds is closed.
        if (plan.generations().stream().noneMatch(generation -> "PENDING".equals(generation.state()) && generation.startedAt().plusSeconds(90).isBefore(Instant.now()))) return plan;
        return transactions.execute(tx -> {
            // The plan is re-read and the age test repeated, so generations closed concurrently
            // are left as they are.
            TaskPlanApi.Plan before = repository.read(actor, plan.id(), true);
            List<TaskPlanApi.Generation> turns = before.generations().stream().map(generation -> "PENDING".equals(generation.state()) && generation.startedAt().plusSeconds(90).isBefore(Instant.now()) ? new TaskPlanApi.Generation(generation.id(), generation.inputHash(), "UNKNOWN", generation.prompt(), null, null, generation.model(), "MODEL_OUTCOME_UNKNOWN", generation.startedAt()) : generation).toList();
            // Saving this change raises the plan version, so a client's next edit must use the new
            // version.
            TaskPlanApi.Plan after = changed(before, before.status(), before.definition(), before.revisions(), before.confirmations(), turns);
            repository.save(actor, before, after);
            return after;
        });
    }
}
