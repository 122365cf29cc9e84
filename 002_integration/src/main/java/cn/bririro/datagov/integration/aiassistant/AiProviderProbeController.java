/*
 * Exposes verification evidence for the current provider through three endpoints. POST runs a
 * probe, GET reads a receipt by id, and POST on candidates asks for a model explanation of that
 * receipt. Each endpoint needs its own permission. Domain exceptions become the exception's HTTP
 * status with an R failure body.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.log.annotation.Log;
import cn.bririro.common.log.enums.BusinessType;
import cn.dev33.satoken.annotation.SaCheckPermission;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/integration/v1/ai/providers/current/verification-evidence")
@RequiredArgsConstructor
class AiProviderProbeController {
  private final AiProviderProbeService service;
  private final AiProviderProbeAssistService assist;

  /**
   * The operation is logged, but its request and response bodies are not saved.
   */
  @PostMapping
  @SaCheckPermission("aixun:ai:provider:verify")
  @Log(title = "模型验证证据", businessType = BusinessType.OTHER,
      isSaveRequestData = false, isSaveResponseData = false)
  R<AiProviderProbeApi.Receipt> verify(
      @RequestBody AiProviderProbeApi.Request request) {
    return R.ok(service.verify(request));
  }

  @GetMapping("/{id}")
  @SaCheckPermission("aixun:ai:provider:query")
  R<AiProviderProbeApi.Receipt> read(@PathVariable String id) {
    return R.ok(service.read(id));
  }

  /**
   * This needs the generate permission rather than query, even though it works from the same
   * receipt that GET reads.
   */
  @PostMapping("/{id}/candidates")
  @SaCheckPermission("aixun:ai:workbench:generate")
  R<AiProviderProbeApi.Result> explain(@PathVariable String id,
      @RequestBody AiProviderProbeApi.Explain request) {
    return R.ok(assist.explain(id, request));
  }

  @ExceptionHandler(AiProviderDomainException.class)
  ResponseEntity<R<Void>> error(AiProviderDomainException failure) {
    // Status and code both come from the exception, and only AiProviderDomainException is handled
    // here.
    return ResponseEntity.status(failure.status()).body(
        R.fail(failure.code(), failure.getMessage()));
  }
}
