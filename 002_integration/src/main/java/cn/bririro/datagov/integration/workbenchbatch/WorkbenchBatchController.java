/*
 * Exposes the suggestion-batch REST endpoints under /api/integration/v1/ai/workbench. Each handler
 * is guarded by a Sa-Token permission using the same "aixun:ai:workbench:" prefix as
 * WorkbenchBatchActor, passes path variables and body straight to WorkbenchBatchService, and wraps
 * the result in R.ok. A WorkbenchBatchException thrown along the way is turned into an error
 * response by WorkbenchBatchExceptionHandler.
 */
package cn.bririro.datagov.integration.workbenchbatch;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.log.annotation.Log;
import cn.bririro.common.log.enums.BusinessType;
import cn.dev33.satoken.annotation.SaCheckPermission;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController @RequestMapping("/api/integration/v1/ai/workbench") @RequiredArgsConstructor class WorkbenchBatchController {
 private final WorkbenchBatchService service;
 /**
  * Reading endpoints need only the view permission and write no operation log.
  */
 @GetMapping("/sessions/{sessionId}/batch-candidates") @SaCheckPermission("aixun:ai:workbench:view") public R<List<WorkbenchBatchApi.Draft>> candidates(@PathVariable String sessionId){return R.ok(service.candidates(sessionId));}
 @GetMapping("/sessions/{sessionId}/suggestion-batches") @SaCheckPermission("aixun:ai:workbench:view") public R<List<WorkbenchBatchApi.Batch>> list(@PathVariable String sessionId){return R.ok(service.list(sessionId));}
 /**
  * Creation is logged as an insert, but with isSaveRequestData and isSaveResponseData false the
  * title, prompt and returned view stay out of the log.
  */
 @PostMapping("/sessions/{sessionId}/suggestion-batches") @SaCheckPermission("aixun:ai:workbench:edit") @Log(title="创建逐项建议批次",businessType=BusinessType.INSERT,isSaveRequestData=false,isSaveResponseData=false) public R<WorkbenchBatchApi.View> create(@PathVariable String sessionId,@RequestBody WorkbenchBatchApi.Create c){return R.ok(service.create(sessionId,c));}
 @GetMapping("/suggestion-batches/{id}") @SaCheckPermission("aixun:ai:workbench:view") public R<WorkbenchBatchApi.View> get(@PathVariable String id){return R.ok(service.get(id));}
 /**
  * Generating one item needs its own generate permission, and the body carries only a version
  * number for the service to check.
  */
 @PostMapping("/suggestion-batches/{id}/items/{itemId}/generate") @SaCheckPermission("aixun:ai:workbench:generate") @Log(title="生成单项批次候选",businessType=BusinessType.OTHER,isSaveRequestData=false,isSaveResponseData=false) public R<WorkbenchBatchApi.View> generate(@PathVariable String id,@PathVariable String itemId,@RequestBody WorkbenchBatchApi.Version c){return R.ok(service.generate(id,itemId,c));}
 /**
  * Adoption is logged as an update; the body supplies both the batch version and the draft
  * version.
  */
 @PostMapping("/suggestion-batches/{id}/items/{itemId}/adopt") @SaCheckPermission("aixun:ai:workbench:edit") @Log(title="采纳单项工作台草稿",businessType=BusinessType.UPDATE,isSaveRequestData=false,isSaveResponseData=false) public R<WorkbenchBatchApi.View> adopt(@PathVariable String id,@PathVariable String itemId,@RequestBody WorkbenchBatchApi.Adopt c){return R.ok(service.adopt(id,itemId,c));}
 /**
  * Stop and resume share service.status, told apart by the flag: true here for stop, false below
  * for resume. Stop requires the stop permission, while resume needs only edit.
  */
 @PostMapping("/suggestion-batches/{id}/stop") @SaCheckPermission("aixun:ai:workbench:stop") public R<WorkbenchBatchApi.View> stop(@PathVariable String id,@RequestBody WorkbenchBatchApi.Version c){return R.ok(service.status(id,c,true));}
 @PostMapping("/suggestion-batches/{id}/resume") @SaCheckPermission("aixun:ai:workbench:edit") public R<WorkbenchBatchApi.View> resume(@PathVariable String id,@RequestBody WorkbenchBatchApi.Version c){return R.ok(service.status(id,c,false));}
}
