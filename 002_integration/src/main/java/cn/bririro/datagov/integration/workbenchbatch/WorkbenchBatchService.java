/*
 * Manages batches of workbench drafts within one session: it creates a batch from picked drafts,
 * generates a candidate for each item, adopts a confirmed candidate back into its draft, and stops
 * or resumes the batch. Every change to a stored batch goes through mutate, which locks and reads
 * the batch in a transaction, applies a pure function and saves only if a new object comes back.
 * Generation runs in three steps: a transaction reserves the item as RUNNING, the directory call
 * runs outside any transaction, and a second transaction records the outcome. Each operation
 * captures the actor first and checks it again at the end, failing as forbidden if the current
 * actor has changed.
 */
package cn.bririro.datagov.integration.workbenchbatch;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

@Service @RequiredArgsConstructor
class WorkbenchBatchService {
  /**
   * The actor source is asked again after work is done, and that answer is compared with the first
   * to detect a change of actor mid-request.
   */
  private final WorkbenchBatchActor actors; private final WorkbenchBatchPolicy policy;
  private final WorkbenchBatchRepository repository; private final WorkbenchBatchDirectory directory;
  private final TransactionTemplate transactions;
  List<WorkbenchBatchApi.Draft> candidates(String session) {
    WorkbenchBatchActor.Actor a = actors.current("view"); directory.requireSession(policy.id(session), false);
    // Candidates are stripped by summary, so the list shows only draft metadata.
    List<WorkbenchBatchApi.Draft> values = directory.list(session).stream().map(WorkbenchBatchService::summary).toList();
    requireSame(a, "view"); return values; }
  List<WorkbenchBatchApi.Batch> list(String session) {
    WorkbenchBatchActor.Actor a = actors.current("view"); directory.requireSession(policy.id(session), false);
    List<WorkbenchBatchApi.Batch> values = repository.list(a, session); requireSame(a, "view"); return values; }
  /**
   * Reads with the last flag false, whereas mutate reads with it true inside its transaction.
   */
  WorkbenchBatchApi.View get(String id) { WorkbenchBatchActor.Actor a = actors.current("view"); return view(repository.read(a, policy.id(id), false)); }
  WorkbenchBatchApi.View create(String session, WorkbenchBatchApi.Create input) {
    // The id check on session only validates; its result is discarded and the raw session string
    // is used below.
    WorkbenchBatchActor.Actor a = actors.current("edit"); policy.id(session); WorkbenchBatchApi.Create command = policy.normalize(input);
    // The hash covers the session and the normalized command, so a retry with the same batch id
    // and the same content replays instead of failing.
    String hash = policy.hash(List.of(session, command)); var found = repository.find(a, command.id(), false);
    // An existing batch with the same id is replayed only if the request content matches
    if (found.isPresent()) return replay(a, found.get(), hash);
    // requireNonNull is there because TransactionTemplate.execute may return null.
    try { return authorizedView(a, "edit", Objects.requireNonNull(transactions.execute(tx -> {
      directory.requireSession(session, true); ArrayList<WorkbenchBatchApi.Item> items = new ArrayList<>();
      for (WorkbenchBatchApi.Pick pick : command.items()) { String state = "QUEUED"; String code = null;
        // The forbidden error for a draft from another session is caught just below, so that pick
        // becomes UNAVAILABLE rather than failing the whole batch.
        try { WorkbenchBatchApi.Draft draft = directory.read(pick.draftId()); if (!session.equals(draft.sessionId())) throw WorkbenchBatchException.forbidden();
          if (draft.version() != pick.draftVersion() || draft.pending() || draft.linked()) { state = "STALE"; code = "DRAFT_CHANGED_OR_BUSY"; } }
        catch (RuntimeException error) { state = "UNAVAILABLE"; code = "DRAFT_UNAVAILABLE"; }
        // Two random ids: the item id addresses the row, and the request id later matches the
        // candidate produced for this item.
        items.add(new WorkbenchBatchApi.Item(UUID.randomUUID().toString(), pick.draftId(), pick.draftVersion(),
          UUID.randomUUID().toString(), state, code, null, null)); }
      // A new batch starts at version 0 in ACTIVE state with an immutable copy of the items.
      WorkbenchBatchApi.Batch batch = new WorkbenchBatchApi.Batch(command.id(), session, command.title(), command.prompt(), 0, hash, "ACTIVE", List.copyOf(items), Instant.now());
      repository.insert(a, batch); return batch; }))); }
    catch (DuplicateKeyException error) { return replay(a, repository.read(a, command.id(), false), hash); }
  }
  private WorkbenchBatchApi.View replay(WorkbenchBatchActor.Actor actor, WorkbenchBatchApi.Batch batch, String hash) {
    if (!hash.equals(batch.requestHash())) throw WorkbenchBatchException.conflict("相同批次标识不能使用不同内容");
    return authorizedView(actor, "edit", batch);
  }
  WorkbenchBatchApi.View generate(String id, String itemId, WorkbenchBatchApi.Version command) {
    WorkbenchBatchActor.Actor a = actors.current("generate"); policy.id(itemId); policy.version(command.version());
    // Reserve the item as RUNNING before calling out, so a concurrent request does not start it twice
    WorkbenchBatchApi.Batch reserved = mutate(a, id, b -> { active(b); WorkbenchBatchApi.Item item = item(b, itemId);
      // Items in any other state come back unchanged, so mutate saves nothing; a RUNNING item
      // skips the version and draft checks and is resumed as is.
      if (!Set.of("QUEUED","RUNNING").contains(item.state())) return b; if (item.state().equals("QUEUED")) {
        version(b, command.version()); WorkbenchBatchApi.Draft draft = directory.read(item.draftId()); sameSession(b, draft);
        // A draft that moved, is pending or is linked makes the item STALE, and the state check
        // below then returns without calling the directory.
        if (draft.version() != item.draftVersion() || draft.pending() || draft.linked())
          return replace(b, new WorkbenchBatchApi.Item(item.id(), item.draftId(), item.draftVersion(), item.requestId(), "STALE", "DRAFT_CHANGED_OR_BUSY", null, null)); }
      // Only a QUEUED item is rewritten to RUNNING; replace bumps the batch version.
      return item.state().equals("RUNNING") ? b : replace(b, new WorkbenchBatchApi.Item(item.id(), item.draftId(), item.draftVersion(), item.requestId(), "RUNNING", null, null, null)); });
    WorkbenchBatchApi.Item selected = item(reserved, itemId); if (!selected.state().equals("RUNNING")) return authorizedView(a, "generate", reserved);
    WorkbenchBatchApi.Draft result = null; String error = null;
    // Runs outside any transaction, passing the item's fixed request id, so a retry of a RUNNING
    // item calls with the same id.
    try { result = directory.generate(selected.draftId(), selected.draftVersion(), selected.requestId(), reserved.prompt()); sameSession(reserved, result); }
    catch (RuntimeException ignored) { error = "ITEM_RESULT_UNCONFIRMED"; }
    WorkbenchBatchActor.Actor fresh = actors.current("generate"); if (!a.equals(fresh)) throw WorkbenchBatchException.forbidden();
    // Effectively final copies so the lambda below can capture them.
    var observed = result; var failed = error;
    // If another request already moved the item out of RUNNING, the batch is left as it is.
    return authorizedView(a, "generate", mutate(a, id, b -> { WorkbenchBatchApi.Item current = item(b, itemId); if (!current.state().equals("RUNNING")) return b;
      // A failed call keeps the item RUNNING with an error code, so a later generate request
      // retries it.
      if (failed != null) return replace(b, new WorkbenchBatchApi.Item(current.id(), current.draftId(), current.draftVersion(), current.requestId(), "RUNNING", failed, null, null));
      WorkbenchBatchApi.Candidate candidate = candidate(observed, current.requestId());
      // No matching candidate gives UNKNOWN; a PENDING candidate stays RUNNING; otherwise the
      // candidate's own state is taken.
      String state = candidate == null ? "UNKNOWN" : candidate.state().equals("PENDING") ? "RUNNING" : candidate.state();
      Long candidateVersion = "DRAFT".equals(state) ? observed.version() : null;
      // A confirmed candidate is expected exactly two versions after the picked draft version
      if (candidateVersion != null && candidateVersion != current.draftVersion() + 2) { state = "STALE"; candidateVersion = null; }
      return replace(b, new WorkbenchBatchApi.Item(current.id(), current.draftId(), current.draftVersion(), current.requestId(), state,
        candidate == null ? "TURN_NOT_CONFIRMED" : candidate.code(), candidateVersion, null)); }));
  }
  WorkbenchBatchApi.View adopt(String id, String itemId, WorkbenchBatchApi.Adopt command) {
    WorkbenchBatchActor.Actor a = actors.current("edit"); policy.id(itemId); policy.version(command.version()); policy.version(command.draftVersion());
    return authorizedView(a, "edit", mutate(a, id, b -> { WorkbenchBatchApi.Item item = item(b, itemId);
      // Checked before the active and version checks, so repeating an adoption succeeds even on a
      // stopped batch or a stale batch version.
      if ("ADOPTED_DRAFT".equals(item.state())) return b; active(b); version(b, command.version());
      if (!"DRAFT".equals(item.state()) || item.candidateVersion() == null || item.candidateVersion() != command.draftVersion())
        throw WorkbenchBatchException.conflict("候选不可采纳或版本不匹配");
      // The draft is re-read so adoption fails if the draft moved past the candidate version since
      // generation.
      WorkbenchBatchApi.Draft draft = directory.read(item.draftId()); sameSession(b, draft); if (draft.version() != command.draftVersion()) throw WorkbenchBatchException.conflict("草稿已变化，请重新核对");
      WorkbenchBatchApi.Draft result = directory.adopt(item.draftId(), command.draftVersion(), item.requestId()); sameSession(b, result);
      // Adoption must advance the draft by exactly one: a candidate at 6 must read back as 7.
      if (result.version() != command.draftVersion() + 1) throw WorkbenchBatchException.conflict("草稿回读版本未确认");
      // Both the candidate version and the adopted draft version are kept on the item.
      return replace(b, new WorkbenchBatchApi.Item(item.id(), item.draftId(), item.draftVersion(), item.requestId(), "ADOPTED_DRAFT", null, item.candidateVersion(), result.version())); }));
  }
  WorkbenchBatchApi.View status(String id, WorkbenchBatchApi.Version command, boolean stopped) {
    WorkbenchBatchActor.Actor a = actors.current(stopped ? "stop" : "edit"); policy.version(command.version());
    // Already in the target state returns the same batch, skipping the version check and the save.
    WorkbenchBatchApi.Batch changed = mutate(a, id, b -> { String state = stopped ? "STOPPED" : "ACTIVE"; if (state.equals(b.state())) return b; version(b, command.version());
      return new WorkbenchBatchApi.Batch(b.id(), b.sessionId(), b.title(), b.prompt(), b.version() + 1, b.requestHash(), state, b.items(), Instant.now()); });
    // Stopping running items is best effort
    if (stopped) for (WorkbenchBatchApi.Item item : changed.items()) if ("RUNNING".equals(item.state())) try { directory.stop(item.draftId(), item.requestId()); } catch (RuntimeException ignored) {}
    return authorizedView(a, stopped ? "stop" : "edit", changed);
  }
  private WorkbenchBatchApi.Batch mutate(WorkbenchBatchActor.Actor actor, String id, Function<WorkbenchBatchApi.Batch, WorkbenchBatchApi.Batch> work) {
    // The batch is read with the last flag true inside the transaction.
    policy.id(id); return Objects.requireNonNull(transactions.execute(tx -> { WorkbenchBatchApi.Batch before = repository.read(actor, id, true);
      // Saving depends on reference identity: work that returns its input writes nothing, while
      // replace always returns a new batch.
      directory.requireSession(before.sessionId(), true); WorkbenchBatchApi.Batch after = work.apply(before); if (after != before) repository.save(actor, before, after); return after; })); }
  private WorkbenchBatchApi.View view(WorkbenchBatchApi.Batch batch) {
    WorkbenchBatchActor.Actor actor = actors.current("view"); directory.requireSession(batch.sessionId(), false); ArrayList<WorkbenchBatchApi.ItemView> rows = new ArrayList<>();
    // Each draft is read again at view time, so displayed states reflect the draft now, not only
    // what was stored.
    for (WorkbenchBatchApi.Item item : batch.items()) { try { WorkbenchBatchApi.Draft draft = directory.read(item.draftId()); sameSession(batch, draft);
      WorkbenchBatchApi.Candidate candidate = candidate(draft, item.requestId()); String state = item.state();
      // A stored RUNNING item shows the candidate's settled state once the candidate is no longer
      // PENDING.
      if ("RUNNING".equals(state) && candidate != null && !"PENDING".equals(candidate.state())) state = candidate.state();
      // A draft whose version differs from the recorded candidate version shows STALE unless the
      // item is already adopted.
      if (item.candidateVersion() != null && !state.equals("ADOPTED_DRAFT") && draft.version() != item.candidateVersion()) state = "STALE";
      rows.add(new WorkbenchBatchApi.ItemView(item, summary(draft), candidate, state, state.equals("ADOPTED_DRAFT") ? "已采纳到工作台草稿，正式保存仍需单独确认" : state.equals("STALE") ? "原草稿已变化，请核对" : Objects.toString(item.code(), ""))); }
      catch (RuntimeException unavailable) { rows.add(new WorkbenchBatchApi.ItemView(item, null, null, "UNAVAILABLE", "当前无权回读该项或来源已失效")); } }
    requireSame(actor, "view"); return new WorkbenchBatchApi.View(batch, List.copyOf(rows));
  }
  private void requireSame(WorkbenchBatchActor.Actor actor, String action) { if (!actor.equals(actors.current(action))) throw WorkbenchBatchException.forbidden(); }
  private WorkbenchBatchApi.View authorizedView(WorkbenchBatchActor.Actor actor, String action, WorkbenchBatchApi.Batch batch) {
    // view already checks the viewing actor; the action's actor is checked as well.
    WorkbenchBatchApi.View result = view(batch); requireSame(actor, action); return result;
  }
  private static WorkbenchBatchApi.Draft summary(WorkbenchBatchApi.Draft draft) { return new WorkbenchBatchApi.Draft(draft.id(), draft.sessionId(), draft.type(), draft.title(), draft.version(), draft.pending(), draft.linked(), List.of()); }
  /**
   * Returns the first candidate whose request id matches, or null if none does.
   */
  private static WorkbenchBatchApi.Candidate candidate(WorkbenchBatchApi.Draft draft, String request) { return draft.candidates().stream().filter(c -> c.requestId().equals(request)).findFirst().orElse(null); }
  private static WorkbenchBatchApi.Item item(WorkbenchBatchApi.Batch batch, String id) { return batch.items().stream().filter(i -> i.id().equals(id)).findFirst().orElseThrow(() -> WorkbenchBatchException.invalid("批次条目不存在")); }
  private static void sameSession(WorkbenchBatchApi.Batch batch, WorkbenchBatchApi.Draft draft) { if (!batch.sessionId().equals(draft.sessionId())) throw WorkbenchBatchException.forbidden(); }
  /**
   * Optimistic check: the caller's expected batch version must equal the stored one.
   */
  private static void version(WorkbenchBatchApi.Batch batch, long version) { if (batch.version() != version) throw WorkbenchBatchException.conflict("批次版本已变化，请刷新"); }
  /**
   * Besides requiring ACTIVE, it checks the session with the flag true, as the transactional paths
   * do.
   */
  private void active(WorkbenchBatchApi.Batch batch) { if (!"ACTIVE".equals(batch.state())) throw WorkbenchBatchException.conflict("批次已停止，请先恢复"); directory.requireSession(batch.sessionId(), true); }
  private static WorkbenchBatchApi.Batch replace(WorkbenchBatchApi.Batch b, WorkbenchBatchApi.Item value) {
    // Every item change bumps the batch version by one and refreshes the timestamp; items are
    // matched by id.
    return new WorkbenchBatchApi.Batch(b.id(), b.sessionId(), b.title(), b.prompt(), b.version() + 1,
      b.requestHash(), b.state(), b.items().stream().map(i -> i.id().equals(value.id()) ? value : i).toList(), Instant.now());
  }
}
