/*
 * Exposes business drafts and workbench sessions to the task-plan module. Every public method
 * first turns the logged-in user and department into an actor, and then loads sessions or drafts
 * scoped to that actor. view converts each draft into a plan artifact and also acts as a gate: it
 * rejects drafts whose context is unavailable and drafts whose type the catalog does not know.
 * requirePreparedDraft reuses that gate and then checks that the confirmation id belongs to the
 * draft.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.satoken.utils.LoginHelper;
import cn.bririro.datagov.integration.workbenchplan.TaskPlanApi;
import cn.bririro.datagov.integration.workbenchplan.TaskPlanDirectory;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** 映射流程计划工件。 */
@Component
@RequiredArgsConstructor
public class AiBusinessPlanDirectory implements TaskPlanDirectory {
    private final AiBusinessDraftService drafts;
    private final AiWorkbenchRepository sessions;
    private final AiBusinessDraftCatalog catalog;

    /**
     * Throws forbidden when either id is null, zero or negative, so every public method fails
     * before any lookup for an incomplete login.
     */
    private AiWorkbenchDomain.Actor actor() {
        Long user = LoginHelper.getUserId(), dept = LoginHelper.getDeptId();
        if (user == null || dept == null || user <= 0 || dept <= 0) {
            throw AiProviderDomainException.forbidden();
        }
        return new AiWorkbenchDomain.Actor(user, dept);
    }

    @Override
    public void requireSession(String id, boolean writable) {
        // A session that is not found for this actor is reported as forbidden, not as missing.
        AiWorkbenchDomain.Session session = sessions.find(
                        actor(), AiWorkbenchDomain.id(id), false)
                .orElseThrow(AiProviderDomainException::forbidden);
        // Reads accept any status, but writable access needs status ACTIVE; any other status
        // raises a conflict asking the user to restore the task first.
        if (writable && !"ACTIVE".equals(session.status())) {
            throw AiProviderDomainException.conflict("任务已归档，请先恢复");
        }
    }

    @Override
    public TaskPlanApi.Artifact artifact(String id) {
        return view(drafts.get(actor(), id));
    }

    @Override
    public List<TaskPlanApi.Artifact> artifacts(String sessionId) {
        return drafts.list(actor(), sessionId).stream().map(this::view).toList();
    }

    @Override
    public void prepareDraft(String draftId, long expectedVersion, String confirmationId) {
        drafts.preparePlanned(actor(), draftId, expectedVersion, confirmationId);
    }

    @Override
    public void requirePreparedDraft(String draftId, String confirmationId) {
        AiBusinessDraftDomain.Draft draft = drafts.get(actor(), draftId);
        // The result is discarded; the call runs view's checks (unavailable context and an
        // unregistered type) before the confirmation is compared.
        view(draft);
        // Passes when either the intent id or the reference's intentId equals confirmationId. When
        // both the intent and the reference are null, the draft always raises a conflict.
        if ((draft.intent() == null || !draft.intent().id().equals(confirmationId))
                && (draft.reference() == null
                        || !draft.reference().intentId().equals(confirmationId))) {
            throw AiProviderDomainException.conflict("原业务保存请求与计划确认不匹配，请核对原请求");
        }
    }

    private TaskPlanApi.Artifact view(AiBusinessDraftDomain.Draft d) {
        // One CONTEXT_UNAVAILABLE turn is enough to make the whole draft forbidden.
        if (d.turns().stream().anyMatch(t -> "CONTEXT_UNAVAILABLE".equals(t.state()))) {
            throw AiProviderDomainException.forbidden();
        }
        // catalog.require supplies the permission string carried on the artifact.
        AiBusinessDraftCatalog.Tool tool = catalog.require(d.type());
        AiBusinessDraftDomain.Reference ref = d.reference();
        // The boolean argument is true when the draft has an intent or any turn is PENDING; a
        // draft without a reference yields a null artifact reference.
        return new TaskPlanApi.Artifact(d.id(), d.sessionId(), d.version(), d.type(), d.title(),
                tool.permission(), d.intent() != null
                        || d.turns().stream().anyMatch(t -> "PENDING".equals(t.state())),
                ref == null ? null : new TaskPlanApi.Reference(
                        ref.objectId(), ref.objectVersion(), ref.nativeVersion()));
    }
}
