/*
 * Exposes the AI workbench's business-draft operations as REST endpoints under one base path.
 * Every endpoint passes a Sa-Token permission check, turns the logged-in caller into an Actor, and
 * then hands the path ids and request body to AiBusinessDraftService (or, for search, to the
 * knowledge bridge), wrapping the result in R.ok. Every POST and PUT endpoint except stop is
 * audited with @Log, set to keep neither request nor response bodies. Which user and department a
 * draft belongs to always comes from the login context, never from the request.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.log.annotation.Log;
import cn.bririro.common.log.enums.BusinessType;
import cn.bririro.common.satoken.utils.LoginHelper;
import cn.bririro.datagov.governance.api.WorkbenchKnowledgeDirectory;
import cn.bririro.datagov.integration.aiassistant.AiBusinessDraftDomain.Create;
import cn.bririro.datagov.integration.aiassistant.AiBusinessDraftDomain.Draft;
import cn.bririro.datagov.integration.aiassistant.AiBusinessDraftDomain.Edit;
import cn.bririro.datagov.integration.aiassistant.AiBusinessDraftDomain.Fork;
import cn.bririro.datagov.integration.aiassistant.AiBusinessDraftDomain.Generate;
import cn.bririro.datagov.integration.aiassistant.AiBusinessDraftDomain.IntentCommand;
import cn.bririro.datagov.integration.aiassistant.AiBusinessDraftDomain.Link;
import cn.bririro.datagov.integration.aiassistant.AiBusinessDraftDomain.Revise;
import cn.bririro.datagov.integration.aiassistant.AiWorkbenchDomain.Actor;
import cn.bririro.datagov.integration.aiassistant.AiWorkbenchDomain.Version;
import cn.dev33.satoken.annotation.SaCheckPermission;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController @RequestMapping("/api/integration/v1/ai/workbench") @RequiredArgsConstructor
class AiBusinessDraftController {
    /**
     * The service owns all draft rules. The knowledge bridge serves only the search endpoint.
     */
    private final AiBusinessDraftService service; private final AiWorkbenchKnowledgeBridge knowledge;
    /**
     * The caller must have both a user id and a department id, each non-null and greater than
     * zero. Otherwise the request fails with the forbidden domain exception before any service
     * call. For example, a login with user 7 and department 0 is rejected.
     */
    private Actor actor(){Long user=LoginHelper.getUserId();Long dept=LoginHelper.getDeptId();if(user!=null&&dept!=null&&user>0&&dept>0)return new Actor(user,dept);throw AiProviderDomainException.forbidden();}

    /**
     * The Actor is built here only for its check, so callers with no valid user or department are
     * refused. The value itself is not used.
     */
    @GetMapping("/tools") @SaCheckPermission("aixun:ai:workbench:view") public R<List<AiBusinessDraftCatalog.Tool>> tools(){actor();return R.ok(service.tools());}
    /**
     * q is required and kind may be absent, in which case null is passed on. limit defaults to 10
     * and reaches the bridge as given, with no clamping here.
     */
    @GetMapping("/knowledge") @SaCheckPermission("aixun:ai:workbench:view") public R<List<WorkbenchKnowledgeDirectory.Fragment>> knowledge(@RequestParam String q,@RequestParam(required=false) String kind,@RequestParam(defaultValue="10") int limit){actor();return R.ok(knowledge.search(q,kind,limit));}
    /**
     * The session id is passed through with the actor, so the service sees only that actor's
     * drafts.
     */
    @GetMapping("/sessions/{sessionId}/artifacts") @SaCheckPermission("aixun:ai:workbench:view") public R<List<Draft>> list(@PathVariable String sessionId){return R.ok(service.list(actor(),sessionId));}
    /**
     * The Create body may carry its own id, type, title and content. The session comes from the
     * path.
     */
    @PostMapping("/sessions/{sessionId}/artifacts") @SaCheckPermission("aixun:ai:workbench:edit") @Log(title="创建业务草稿",businessType=BusinessType.INSERT,isSaveRequestData=false,isSaveResponseData=false) public R<Draft> create(@PathVariable String sessionId,@RequestBody Create command){return R.ok(service.create(actor(),sessionId,command));}
    @GetMapping("/artifacts/{id}") @SaCheckPermission("aixun:ai:workbench:view") public R<Draft> get(@PathVariable String id){return R.ok(service.get(actor(),id));}
    @PostMapping("/artifacts/{id}/fork") @SaCheckPermission("aixun:ai:workbench:edit") @Log(title="创建业务草稿分支",businessType=BusinessType.INSERT,isSaveRequestData=false,isSaveResponseData=false) public R<Draft> fork(@PathVariable String id,@RequestBody Fork command){return R.ok(service.fork(actor(),id,command));}
    /**
     * Opens a draft that revises an already saved result. The body carries the id, the expected
     * version and a title.
     */
    @PostMapping("/artifacts/{id}/revise-original") @SaCheckPermission("aixun:ai:workbench:edit") @Log(title="创建正式成果修订草稿",businessType=BusinessType.INSERT,isSaveRequestData=false,isSaveResponseData=false) public R<Draft> reviseOriginal(@PathVariable String id,@RequestBody Revise command){return R.ok(service.reviseOriginal(actor(),id,command));}
    @PutMapping("/artifacts/{id}") @SaCheckPermission("aixun:ai:workbench:edit") @Log(title="编辑业务草稿",businessType=BusinessType.UPDATE,isSaveRequestData=false,isSaveResponseData=false) public R<Draft> edit(@PathVariable String id,@RequestBody Edit command){return R.ok(service.edit(actor(),id,command));}
    /**
     * Generation needs its own permission, separate from edit.
     */
    @PostMapping("/artifacts/{id}/turns") @SaCheckPermission("aixun:ai:workbench:generate") @Log(title="生成业务候选",businessType=BusinessType.OTHER,isSaveRequestData=false,isSaveResponseData=false) public R<Draft> generate(@PathVariable String id,@RequestBody Generate command){return R.ok(service.generate(actor(),id,command));}
    @PostMapping("/artifacts/{id}/turns/{requestId}/stop") @SaCheckPermission("aixun:ai:workbench:stop") public R<Draft> stop(@PathVariable String id,@PathVariable String requestId){return R.ok(service.stop(actor(),id,requestId));}
    /**
     * Only the version field of the body is used. It is unwrapped here before the call.
     */
    @PostMapping("/artifacts/{id}/save-intent") @SaCheckPermission("aixun:ai:workbench:edit") @Log(title="确认业务草稿保存",businessType=BusinessType.OTHER,isSaveRequestData=false,isSaveResponseData=false) public R<Draft> prepare(@PathVariable String id,@RequestBody Version command){return R.ok(service.prepare(actor(),id,command.version()));}
    @PostMapping("/artifacts/{id}/reference") @SaCheckPermission("aixun:ai:workbench:edit") @Log(title="关联业务成果",businessType=BusinessType.UPDATE,isSaveRequestData=false,isSaveResponseData=false) public R<Draft> link(@PathVariable String id,@RequestBody Link command){return R.ok(service.link(actor(),id,command));}
    /**
     * Claim and release both take the intent id with the expected draft version, acting on a save
     * intent recorded by save-intent.
     */
    @PostMapping("/artifacts/{id}/save-intent/claim") @SaCheckPermission("aixun:ai:workbench:edit") @Log(title="提交已确认业务草稿",businessType=BusinessType.OTHER,isSaveRequestData=false,isSaveResponseData=false) public R<Draft> claim(@PathVariable String id,@RequestBody IntentCommand command){return R.ok(service.claim(actor(),id,command));}
    @PostMapping("/artifacts/{id}/save-intent/release") @SaCheckPermission("aixun:ai:workbench:edit") @Log(title="取消未提交保存确认",businessType=BusinessType.OTHER,isSaveRequestData=false,isSaveResponseData=false) public R<Draft> release(@PathVariable String id,@RequestBody IntentCommand command){return R.ok(service.release(actor(),id,command));}
}
