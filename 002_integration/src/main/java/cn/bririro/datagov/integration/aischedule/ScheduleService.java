/*
 * Manages scheduled assistant plans and their runs for signed-in callers, and answers scope checks
 * from remote callers while a run executes. Each operation first resolves the caller through
 * `actors.current` with a permission word ("view", "edit" or "run") and checks ids through
 * `policy`. Plan changes look up an earlier receipt for the same idempotency key via `completed`,
 * then do their locked read-modify-write inside `write`, which runs `repository.receipt` in a
 * transaction. Plans carry an optimistic version that every change raises by one. Run results
 * whose knowledge fragments or inputs cannot be checked again are returned without their output.
 */
package cn.bririro.datagov.integration.aischedule;

import cn.bririro.common.core.domain.PageResult;
import cn.bririro.datagov.governance.api.WorkbenchKnowledgeDirectory;
import cn.bririro.datagov.integration.api.aiassistant.AssistantScheduleContext;
import cn.bririro.datagov.integration.api.aiassistant.AssistantScheduleInputDirectory;

import java.time.Instant;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

@Service
@RequiredArgsConstructor
@DubboService(interfaceClass = AssistantScheduleContext.class, version = "1.0.0", timeout = 5000, retries = 0)
public class ScheduleService implements AssistantScheduleContext {
  private final ScheduleRepository repository;
  private final ScheduleActor actors;
  private final SchedulePolicy policy;
  private final TransactionTemplate transactions;
  /**
   * Remote knowledge lookup; `check = false` lets the service start without a provider, and
   * `retries = 0` means one failed call fails the caller's request.
   */
  @DubboReference(
      version = "1.0.0",
      check = false,
      timeout = 5000,
      retries = 0
  )
  private WorkbenchKnowledgeDirectory knowledge;
  @Autowired
  private ScheduleInputs inputs;
  /**
   * The value from `actors.current` is unused here; only the call itself matters before listing
   * candidates.
   */
  List<AssistantScheduleInputDirectory.Candidate> inputs(String kind, String keyword) {
    actors.current("view");
    return inputs.candidates(kind, keyword);
  }
  PageResult<ScheduleApi.Plan> page(String keyword, Integer page, Integer size) {
    // Missing paging values default to page 1 and size 20, so (null, 50) becomes page 1 with 50
    // rows, while size 101 or page 0 is rejected.
    int p = page == null ? 1 : page, s = size == null ? 20 : size;
    // The keyword length is checked before trimming, and a blank keyword is sent to the repository
    // as null.
    if (p < 1 || p > 100000 || s < 1 || s > 100 || keyword != null && keyword.length() > 100) throw ScheduleException.invalid("分页或搜索词无效");
    return repository.page(actors.current("view"), keyword == null || keyword.isBlank() ? null : keyword.trim(), p, s);
  }
  ScheduleApi.Plan detail(String id) { return repository.read(policy.id(id), actors.current("view"), false); }
  /**
   * Duplicate requests with the same key and command return the stored plan before the definition
   * is normalized or checked again.
   */
  ScheduleApi.Plan create(String key, ScheduleApi.Create raw) {
    if (raw == null) throw ScheduleException.invalid("计划不能为空");
    var actor = actors.current("edit");
    var id = policy.id(raw.id());
    var completed = completed(actor, key, java.util.List.of("create", raw)); if (completed != null) return completed;
    var d = policy.normalize(raw.definition(), Instant.now());
    verifyReferences(d);
    var now = Instant.now();
    // New plans always start paused at version 0 with no next run time and zero runs and tokens
    // used; they need a separate "activate" to be scheduled.
    var value = new ScheduleApi.Plan(id, 0, Long.toString(actor.id()), Long.toString(actor.department()), "PAUSED", d, null, 0, 0, "CREATED_PAUSED", now);
    return write(actor, key, java.util.List.of("create", raw), id, () -> { repository.create(value, actor); return value; });
  }
  /**
   * Knowledge and inputs are checked outside the transaction; inside it the plan is read again
   * with a lock and its version compared.
   */
  ScheduleApi.Plan update(String id, String key, ScheduleApi.Update raw) {
    policy.id(id); policy.version(raw == null ? null : raw.version());
    var actor = actors.current("edit");
    var completed = completed(actor, key, java.util.List.of("update", id, raw)); if (completed != null) return completed;
    var d = policy.normalize(raw.definition(), Instant.now());
    verifyReferences(d);
    return write(actor, key, java.util.List.of("update", id, raw), id, () -> {
      var p = repository.read(id, actor, true); expected(p, raw.version());
      // Lowering limits below use is refused, e.g. a 1000-token budget when 1200 tokens are
      // already reserved, or 5 maximum runs after 6 runs.
      if (d.totalTokenBudget() < p.reservedTokens() || d.maximumRuns() < p.runCount()) throw ScheduleException.invalid("预算或次数不能低于已使用额度");
      // Any configuration change pauses the plan and clears its next run time.
      var value = changed(p, "PAUSED", d, null, "CONFIGURATION_CHANGED");
      repository.save(value, p.version(), actor);
      return value;
    });
  }
  ScheduleApi.Plan status(String id, String key, ScheduleApi.Version raw, String action) {
    policy.id(id); policy.version(raw == null ? null : raw.version());
    // The action chooses the permission: "activate" needs "run", every other action needs "edit".
    var actor = actors.current(action.equals("activate") ? "run" : "edit");
    var completed = completed(actor, key, java.util.List.of(action, id, raw)); if (completed != null) return completed;
    // Activation first checks background permission, which depends on model mode and whether
    // knowledge is attached, and re-checks references before taking the lock.
    if (action.equals("activate")) {
      var p = repository.read(id, actor, false); expected(p, raw.version());
      if (!actors.background(actor.id(), actor.department(), id, p.definition().mode().equals("MODEL"), !p.definition().knowledge().isEmpty())) throw ScheduleException.forbidden();
      verifyReferences(p.definition());
    }
    return write(actor, key, java.util.List.of(action, id, raw), id, () -> {
      var p = repository.read(id, actor, true); expected(p, raw.version());
      if (action.equals("delete")) {
        // The returned plan is marked DELETED with a raised version, but the row itself is removed
        // rather than saved.
        var value = changed(p, "DELETED", p.definition(), null, "PLAN_REMOVED");
        repository.delete(id);
        return value;
      }
      if (action.equals("pause")) {
        var value = changed(p, "PAUSED", p.definition(), null, "USER_PAUSED");
        repository.save(value, p.version(), actor);
        // Queued runs are cancelled after the paused plan is saved.
        repository.cancelQueued(id);
        return value;
      }
      // Any action other than delete, pause or activate fails here, after the permission and
      // receipt lookup already ran.
      if (!action.equals("activate")) throw ScheduleException.invalid("计划动作无效");
      if (p.definition().trigger().equals("MANUAL")) throw ScheduleException.invalid("手工计划使用立即运行，无需启用定时触发");
      // Only the first upcoming fire time is needed; it becomes the plan's next run time.
      var next = policy.next(p.definition(), Instant.now(), 1);
      // Activation fails when no fire time exists or limits are reached, e.g. maximumRuns 10 with
      // runCount 10.
      if (next.isEmpty() || p.runCount() >= p.definition().maximumRuns() || p.reservedTokens() >= p.definition().totalTokenBudget()) throw ScheduleException.conflict("计划无有效触发时间或预算已耗尽");
      var value = changed(p, "ACTIVE", p.definition(), next.getFirst(), null);
      repository.save(value, p.version(), actor);
      return value;
    });
  }
  /**
   * Normalizes the draft definition at the current time and returns its next five fire times.
   */
  List<Instant> preview(ScheduleApi.Preview command) { actors.current("view"); return policy.next(policy.normalize(command == null ? null : command.definition(), Instant.now()), Instant.now(), 5); }
  ScheduleApi.Run run(String id, ScheduleApi.RunCommand raw) {
    policy.id(id); policy.version(raw == null ? null : raw.version()); policy.id(raw.requestId());
    var actor = actors.current("run");
    // Manual runs are deduplicated by "manual:" plus the request id, so resending the same request
    // id returns the run already queued.
    var existing = repository.existingRun(id, "manual:"+raw.requestId(), actor);
    if (existing != null) return unrestrictedResult(existing) ? existing : redact(existing);
    var p = repository.read(id, actor, false);
    if (!actors.background(actor.id(), actor.department(), id, p.definition().mode().equals("MODEL"), !p.definition().knowledge().isEmpty())) throw ScheduleException.forbidden();
    // Inside the transaction the plan is locked and its version compared; the validity window
    // includes validFrom and excludes validUntil, so a run exactly at validUntil is refused.
    return transactions.execute(tx -> { var locked = repository.read(id, actor, true); expected(locked, raw.version()); var now = Instant.now(); if (locked.definition().validFrom() != null && now.isBefore(locked.definition().validFrom()) || locked.definition().validUntil() != null && !now.isBefore(locked.definition().validUntil())) throw ScheduleException.conflict("计划不在有效期内"); return repository.queue(locked, "manual:"+raw.requestId(), now, locked.nextRunAt(), now); });
  }
  ScheduleApi.Run cancel(String id, String runId, ScheduleApi.Version raw) {
    policy.id(id); policy.id(runId); var actor = actors.current("run");
    // The run is cancelled while the plan row is locked, and the run read back is always returned
    // without its output.
    return transactions.execute(tx -> { var p = repository.read(id, actor, true); expected(p, raw == null ? null : raw.version()); repository.cancel(runId, id); return redact(repository.readRun(runId, actor)); });
  }
  ScheduleApi.RunList runs(String scheduleId, Integer page, Integer size) {
    var actor = actors.current("view");
    if (scheduleId != null) policy.id(scheduleId);
    var p = page == null ? 1 : page; var s = size == null ? 20 : size;
    if (p < 1 || p > 100000 || s < 1 || s > 100) throw ScheduleException.invalid("分页无效");
    var result = repository.runs(actor, scheduleId, p, s);
    // Rows without knowledge or inputs pass unchanged; the rest are returned without output.
    return new ScheduleApi.RunList(result.rows().stream().map(r -> unrestrictedResult(r) ? r : redact(r)).toList(), result.total(), result.unreadCount());
  }
  /**
   * The full result is returned only when every knowledge fragment still exists with the same hash
   * and the inputs still pass `inputs.current` at the run's scheduled time; any runtime failure
   * returns the result without output.
   */
  ScheduleApi.Run readRun(String id) {
    var value = repository.readRun(policy.id(id), actors.current("view"));
    try {
      for (var ref : value.knowledge()) {
        var f = knowledge.fragment(ref.id(), ref.version(), ref.fragmentId());
        if (f == null || !ref.hash().equals(f.hash())) return redact(value);
      }
      if (!value.inputs().isEmpty()) {
        var bound = repository.bound(id);
        if (bound == null) return redact(value);
        inputs.current(value.inputs(), value.scheduledAt(), bound.plan().definition().timezone());
      }
      return value;
    } catch (RuntimeException e) { return redact(value); }
  }
  /**
   * A run with no knowledge and no inputs needs no further read check.
   */
  private boolean unrestrictedResult(ScheduleApi.Run r) { return r.knowledge().isEmpty() && r.inputs().isEmpty(); }
  // Drops the run's output when its referenced knowledge or inputs may not be readable by the caller.
  private ScheduleApi.Run redact(ScheduleApi.Run r) { return new ScheduleApi.Run(r.id(), r.scheduleId(), r.scheduleName(), r.scheduleVersion(), r.state(), r.scheduledAt(), r.startedAt(), r.finishedAt(), null, null, r.model(), unrestrictedResult(r) ? r.code() : "REFERENCE_READ_REQUIRED_OR_RESTRICTED", r.reservedTokens(), r.actualTokens(), r.unread(), r.knowledge(), r.deadlineAt(), r.inputs(), java.util.List.of()); }
  /**
   * Inputs are checked at the current time in the plan's timezone; each fragment must be reachable
   * and match its stored hash.
   */
  private void verifyReferences(ScheduleApi.Definition d) {
    if (!d.inputs().isEmpty()) inputs.current(d.inputs(), Instant.now(), d.timezone());
    int size = 0;
    for (var ref : d.knowledge()) {
      WorkbenchKnowledgeDirectory.Fragment f;
      try { f = knowledge.fragment(ref.id(), ref.version(), ref.fragmentId()); } catch (RuntimeException e) { throw ScheduleException.conflict("知识引用不可访问或已失效"); }
      if (f == null || !ref.hash().equals(f.hash())) throw ScheduleException.conflict("知识片段已变化，请重新选择");
      size += f.text().length();
    }
    // The limit applies to all fragment text combined, e.g. three fragments of 5000 characters
    // (15000) are rejected.
    if (size > 12000) throw ScheduleException.invalid("知识正文总长超过12000字，请减少片段");
  }
  /**
   * Access is granted only for a run bound to this plan, while the plan is still found internally,
   * the run is RUNNING and before its deadline, and the exact document, version, fragment and hash
   * appear in the plan's definition.
   */
  public AssistantScheduleContext.Scope knowledgeScope(String scheduleId, String runId, String documentId, long version, int fragmentId, String hash) {
    policy.id(scheduleId); policy.id(runId); policy.id(documentId);
    var b = repository.bound(runId);
    var now = Instant.now();
    var allowed = b != null && b.plan().id().equals(scheduleId) && repository.internal(scheduleId, false) != null && "RUNNING".equals(b.run().state()) && b.run().deadlineAt() != null && now.isBefore(b.run().deadlineAt()) && b.plan().definition().knowledge().stream().anyMatch(r -> r.id().equals(documentId) && r.version() == version && r.fragmentId() == fragmentId && r.hash().equals(hash));
    // When denied, owner and department are reported as 0.
    return new AssistantScheduleContext.Scope(scheduleId, runId, allowed ? Long.parseLong(b.plan().ownerId()) : 0L, allowed ? Long.parseLong(b.plan().departmentId()) : 0L, documentId, version, fragmentId, hash, allowed, now);
  }
  public AssistantScheduleContext.ObjectScope objectScope(String scheduleId, String runId, String kind, String objectId) {
    policy.id(scheduleId); policy.id(runId);
    var ref = new AssistantScheduleInputDirectory.Input(kind, objectId);
    // Normalizing the single input applies the same input rules used for plan definitions before
    // the lookup.
    ScheduleInputs.normalize(java.util.List.of(ref));
    var b = repository.bound(runId);
    var now = Instant.now();
    // Matching relies on equality of the input record against the plan's declared inputs.
    var allowed = b != null && b.plan().id().equals(scheduleId) && repository.internal(scheduleId, false) != null && "RUNNING".equals(b.run().state()) && b.run().deadlineAt() != null && now.isBefore(b.run().deadlineAt()) && b.plan().definition().inputs().contains(ref);
    // Scheduled time and timezone are shared only when access is allowed.
    return new AssistantScheduleContext.ObjectScope(scheduleId, runId, allowed ? Long.parseLong(b.plan().ownerId()) : 0L, allowed ? Long.parseLong(b.plan().departmentId()) : 0L, kind, objectId, allowed ? b.run().scheduledAt() : null, allowed ? b.plan().definition().timezone() : null, allowed, now);
  }
  /**
   * Copies a plan with its version raised by one, e.g. 3 to 4, keeping owner, department and usage
   * counters; callers save it against the old version.
   */
  private ScheduleApi.Plan changed(ScheduleApi.Plan p, String status, ScheduleApi.Definition d, Instant next, String reason) { return new ScheduleApi.Plan(p.id(), p.version()+1, p.ownerId(), p.departmentId(), status, d, next, p.reservedTokens(), p.runCount(), reason, Instant.now()); }
  /**
   * The key is normalized and the command hashed, so a key reused with the same command finds its
   * earlier result.
   */
  private ScheduleApi.Plan completed(ScheduleActor.Actor a, String key, Object command) { return repository.completed(a, policy.key(key), policy.hash(command)); }
  private void expected(ScheduleApi.Plan p, Long version) { if (p.version() != policy.version(version)) throw ScheduleException.conflict("计划版本已变化，请刷新后重试"); }
  /**
   * The supplied action runs inside the transaction through `repository.receipt`, which receives
   * the normalized key and command hash with it; a null result fails at `requireNonNull`.
   */
  private ScheduleApi.Plan write(ScheduleActor.Actor a, String key, Object command, String id, java.util.function.Supplier<ScheduleApi.Plan> action) { var k=policy.key(key); var hash=policy.hash(command); return java.util.Objects.requireNonNull(transactions.execute(tx -> repository.receipt(a,k,hash,id,action))); }
}
