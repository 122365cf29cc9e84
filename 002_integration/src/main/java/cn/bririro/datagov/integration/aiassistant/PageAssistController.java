/*
 * Exposes the page-AI endpoints to logged-in users: schema lookup, context fetch and explanation
 * generation. Each takes the user and department ids from the login session and passes them,
 * together with the page path segment, to PageAssistService. PageAssistException is turned into an
 * HTTP error response here.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.log.annotation.Log;
import cn.bririro.common.log.enums.BusinessType;
import cn.bririro.common.satoken.utils.LoginHelper;
import cn.dev33.satoken.annotation.SaCheckLogin;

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
@SaCheckLogin
@RequestMapping("/api/integration/v1/ai/page-assist")
@RequiredArgsConstructor
class PageAssistController {

    private final PageAssistService service;

    /**
     * A missing or non-positive session user id is rejected with 403 before the service is called.
     */
    private long actor() {
        var id = LoginHelper.getUserId();
        if (id == null || id <= 0) throw PageAssistException.forbidden();
        return id;
    }

    /**
     * Same rule for the department id; arguments are evaluated left to right, so actor is checked
     * before department.
     */
    private long department() {
        var id = LoginHelper.getDeptId();
        if (id == null || id <= 0) throw PageAssistException.forbidden();
        return id;
    }

    @GetMapping("/{page}/schema")
    public R<PageAssistService.Schema> schema(@PathVariable String page) {
        return R.ok(service.schema(actor(), department(), page));
    }

    @PostMapping("/{page}/context")
    public R<PageAssistService.Evidence> context(
            @PathVariable String page, @RequestBody PageAssistService.ContextRequest request) {
        return R.ok(service.context(actor(), department(), page, request));
    }

    /**
     * The request and response bodies are not saved in the operation log.
     */
    @PostMapping("/{page}/explanations")
    @Log(title = "页面AI只读解释", businessType = BusinessType.OTHER,
            isSaveRequestData = false, isSaveResponseData = false)
    public R<PageAssistService.Result> explain(
            @PathVariable String page, @RequestBody PageAssistService.Request request) {
        return R.ok(service.explain(actor(), department(), page, request));
    }

    /**
     * The HTTP status comes from the exception; 403 maps to business code 116403 and any other
     * status, such as 400, to 116401.
     */
    @ExceptionHandler(PageAssistException.class)
    public ResponseEntity<R<Object>> error(PageAssistException error) {
        return ResponseEntity.status(error.status()).body(R.fail(
                error.status() == 403 ? 116403 : 116401, error.getMessage()));
    }
}
