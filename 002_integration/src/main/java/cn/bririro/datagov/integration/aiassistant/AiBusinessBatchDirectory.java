/*
 * Serves workbench batch operations by mapping them onto the business-draft service for the
 * logged-in user and department. Every operation builds a fresh actor from the login context, and
 * each draft it returns passes through view(), which both converts the draft and refuses drafts
 * whose context is unavailable. adopt reads the draft, checks the expected version, picks the
 * DRAFT turn whose id equals requestId, and saves that turn's content as an edit.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.satoken.utils.LoginHelper;
import cn.bririro.datagov.integration.workbenchbatch.WorkbenchBatchApi;
import cn.bririro.datagov.integration.workbenchbatch.WorkbenchBatchDirectory;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** Adapts only the dedicated business-draft owner into workbench batch operations. */
@Component
@RequiredArgsConstructor
public class AiBusinessBatchDirectory implements WorkbenchBatchDirectory {
    private final AiBusinessDraftService service; private final AiBusinessPlanDirectory sessions;

    /**
     * A missing or non-positive user or department is forbidden before the service is called.
     */
    private AiWorkbenchDomain.Actor actor() {
        Long user = LoginHelper.getUserId(), department = LoginHelper.getDeptId();
        if (user == null || department == null || user <= 0 || department <= 0) throw AiProviderDomainException.forbidden();
        return new AiWorkbenchDomain.Actor(user, department);
    }
    @Override public void requireSession(String sessionId, boolean active) {sessions.requireSession(sessionId, active);}
    @Override public List<WorkbenchBatchApi.Draft> list(String sessionId) {
        return service.list(actor(), sessionId).stream().map(this::view).toList();
    }
    @Override public WorkbenchBatchApi.Draft read(String draftId) {return view(service.get(actor(), draftId));}
    @Override public WorkbenchBatchApi.Draft generate(String draftId, long version, String requestId, String prompt) {
        return view(service.generate(actor(), draftId, new AiBusinessDraftDomain.Generate(requestId, version, prompt, "")));
    }
    @Override public WorkbenchBatchApi.Draft stop(String draftId, String requestId) {
        return view(service.stop(actor(), draftId, requestId));
    }
    @Override public WorkbenchBatchApi.Draft adopt(String draftId, long expectedVersion, String requestId) {
        AiWorkbenchDomain.Actor actor = actor();
        AiBusinessDraftDomain.Draft before = service.get(actor, draftId);
        // view is called only for its check here, so a draft with unavailable context is refused
        // before any version test or edit.
        view(before);
        // A version mismatch means the draft changed since the caller looked at it, so the
        // adoption stops with a conflict.
        if (before.version() != expectedVersion) throw AiProviderDomainException.conflict("草稿已变化，请重新核对候选");
        // The request id is matched against turn ids. Only a turn in DRAFT state with non-null
        // content counts as a candidate.
        AiBusinessDraftDomain.Turn candidate = before.turns().stream()
                .filter(t -> t.id().equals(requestId) && "DRAFT".equals(t.state()) && t.content() != null).findFirst()
                .orElseThrow(() -> AiProviderDomainException.conflict("该项没有可采纳候选"));
        // The edit keeps the current title, replaces the content with the candidate's, and passes
        // expectedVersion on to the service.
        return view(service.edit(actor, draftId,
                new AiBusinessDraftDomain.Edit(expectedVersion, before.title(), candidate.content())));
    }
    private WorkbenchBatchApi.Draft view(AiBusinessDraftDomain.Draft draft) {
        // A single turn in CONTEXT_UNAVAILABLE state hides the whole draft behind a forbidden
        // error.
        if (draft.turns().stream().anyMatch(t -> "CONTEXT_UNAVAILABLE".equals(t.state())))
            throw AiProviderDomainException.forbidden();
        // The first flag is true while an intent is set or any turn is PENDING. The second is true
        // when a reference exists. Each turn becomes one candidate.
        return new WorkbenchBatchApi.Draft(draft.id(), draft.sessionId(), draft.type(), draft.title(), draft.version(),
                draft.intent() != null || draft.turns().stream().anyMatch(t -> "PENDING".equals(t.state())),
                draft.reference() != null, draft.turns().stream().map(t ->
                        new WorkbenchBatchApi.Candidate(t.id(), t.state(), t.answer(), t.content(), t.code())).toList());
    }
}
