/*
 * Exposes four login-required POST endpoints for file previews. Each one resolves the current user
 * and department, passes them with the request body to FilePreviewService, and wraps the result in
 * R.ok. A FilePreviewException from any handler becomes a response with that exception's HTTP
 * status and the fixed failure code 116120, with the exception message as text.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.log.annotation.Log;
import cn.bririro.common.log.enums.BusinessType;
import cn.bririro.common.satoken.utils.LoginHelper;
import cn.bririro.datagov.dataops.api.fileingestion.FilePreviewSourceDirectory;
import cn.dev33.satoken.annotation.SaCheckLogin;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@SaCheckLogin
@RequiredArgsConstructor
@RequestMapping("/api/integration/v1/file-previews")
class FilePreviewController {
    private final FilePreviewService service;

    @PostMapping("/files")
    R<FilePreviewApi.Listing> files(@RequestBody FilePreviewSourceDirectory.Selection request) {
        return R.ok(service.files(actor(), request));
    }

    @PostMapping("/observe")
    R<FilePreviewApi.Observation> observe(@RequestBody FilePreviewApi.Request request) {
        return R.ok(service.observe(actor(), request));
    }

    /**
     * Request and response bodies are kept out of the operation log; only the operation itself is
     * recorded.
     */
    @PostMapping("/suggestions")
    @Log(title = "文件预览辅助说明", businessType = BusinessType.OTHER,
            isSaveRequestData = false, isSaveResponseData = false)
    R<FilePreviewApi.AssistResult> generate(@RequestBody FilePreviewApi.AssistRequest request) {
        return R.ok(service.generate(actor(), request));
    }

    @PostMapping("/review")
    @Log(title = "文件预览字段审阅", businessType = BusinessType.OTHER,
            isSaveRequestData = false, isSaveResponseData = false)
    R<FilePreviewApi.Review> review(@RequestBody FilePreviewApi.ReviewRequest request) {
        return R.ok(service.review(actor(), request));
    }

    /**
     * A missing or non-positive user or department id is refused with 403 before the service is
     * called.
     */
    private static AiWorkbenchDomain.Actor actor() {
        Long user = LoginHelper.getUserId();
        Long dept = LoginHelper.getDeptId();
        if (user == null || dept == null || user <= 0L || dept <= 0L) {
            throw new FilePreviewException("PREVIEW_FORBIDDEN", 403);
        }
        return new AiWorkbenchDomain.Actor(user, dept);
    }

    @ExceptionHandler(FilePreviewException.class)
    ResponseEntity<R<Object>> error(FilePreviewException error) {
        // The exception message is the machine code, such as PREVIEW_FORBIDDEN, so it is returned
        // to the client as the failure message.
        return ResponseEntity.status(error.status()).body(R.fail(116120, error.getMessage()));
    }
}
