/*
 * Exposes a POST endpoint that generates data element mapping suggestions through
 * DataElementMappingAssistService. The logged-in user and department form the actor, which is
 * passed with the request body. AiProviderDomainException is turned into a failure response
 * carrying its own HTTP status and code.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.satoken.utils.LoginHelper;
import cn.dev33.satoken.annotation.SaCheckPermission;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/integration/v1/ai/data-element-mapping")
public class DataElementMappingAssistController {

    private final DataElementMappingAssistService service;

    DataElementMappingAssistController(DataElementMappingAssistService service) {
        this.service = service;
    }

    @PostMapping
    @SaCheckPermission("aixun:ai:workbench:generate")
    R<DataElementMappingAssistService.Result> generate(@RequestBody DataElementMappingAssistService.Request request) {
        Long user = LoginHelper.getUserId();
        Long dept = LoginHelper.getDeptId();
        // Requests without a logged-in user id or department id are refused as forbidden before
        // the service is called.
        if (user == null || dept == null) {
            throw AiProviderDomainException.forbidden();
        }
        return R.ok(service.generate(
                new AiWorkbenchDomain.Actor(user, dept),
                request));
    }

    /**
     * This handler applies only to this controller and covers only AiProviderDomainException, so
     * other exception types pass through unchanged.
     */
    @ExceptionHandler(AiProviderDomainException.class)
    ResponseEntity<R<Void>> error(AiProviderDomainException e) {
        return ResponseEntity.status(e.status())
                .body(R.fail(e.code(), e.getMessage()));
    }
}
