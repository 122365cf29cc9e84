/*
 * Exposes the asset catalog assistant as a POST endpoint that needs the
 * `aixun:ai:workbench:generate` permission. It reads the user and department from the login
 * session and hands them, with the body, to `AssetCatalogAssistService`. Domain errors are mapped
 * to the exception's HTTP status and code.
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

@RestController @RequestMapping("/api/integration/v1/ai/asset-catalog")
public class AssetCatalogAssistController {
    private final AssetCatalogAssistService service;
    public AssetCatalogAssistController(AssetCatalogAssistService service){this.service=service;}
    /**
     * Requires a specific permission, not just a login.
     */
    @PostMapping @SaCheckPermission("aixun:ai:workbench:generate")
    public R<AssetCatalogAssistService.Result> generate(@RequestBody AssetCatalogAssistService.Request request){
        // Only null ids are rejected here; their values are passed to the service as they are.
        var user=LoginHelper.getUserId();var dept=LoginHelper.getDeptId();if(user==null||dept==null)throw AiProviderDomainException.forbidden();
        return R.ok(service.generate(new AiWorkbenchDomain.Actor(user,dept),request));
    }
    /**
     * Returns the exception's status and code, so clients can tell a forbidden request from an
     * invalid one.
     */
    @ExceptionHandler(AiProviderDomainException.class) ResponseEntity<R<Void>> error(AiProviderDomainException e){return ResponseEntity.status(e.status()).body(R.fail(e.code(),e.getMessage()));}
}
