/*
 * Lets a logged-in user with positive user and department ids inspect an engineering context for a
 * selection, and validate a candidate configuration against a baseline. Validation first requires
 * a proof for the binding and normalizes both maps through the catalog. The bridge then compares
 * them under that proof.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.satoken.utils.LoginHelper;
import cn.bririro.datagov.dataops.api.engineering.EngineeringContextDirectory;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/integration/v1/ai/engineering-context")
@RequiredArgsConstructor
class EngineeringContextController {
    private final EngineeringContextBridge contexts; private final AiBusinessDraftCatalog catalog;
    @PostMapping public R<EngineeringContextDirectory.Context> inspect(@RequestBody EngineeringContextDirectory.Selection selection) {
        // The actor check runs before the selection is inspected; a null selection reaches the
        // bridge unchanged.
        actor(); return R.ok(contexts.inspect(selection));
    }
    @PostMapping("/validate") public R<Map<String, Object>> validate(@RequestBody Validation request) {
        actor();
        if (request == null || request.binding() == null || request.binding().selection() == null)
            throw AiProviderDomainException.invalid("请先核对工程依据");
        // The type comes from the binding's own selection, so the proof and both catalog
        // validations use the same type.
        String type = request.binding().selection().type();
        var proof = contexts.require(type, request.binding());
        return R.ok(contexts.validate(proof, catalog.validate(type, request.baseline(), false), catalog.validate(type, request.candidate(), false)));
    }
    /**
     * Only checks that the session ids are positive; the ids are not passed on to the bridge.
     */
    private static void actor() {
        Long user = LoginHelper.getUserId(), department = LoginHelper.getDeptId();
        if (user == null || department == null || user <= 0 || department <= 0) throw AiProviderDomainException.forbidden();
    }
    record Validation(EngineeringContextDirectory.Binding binding, Map<String, Object> baseline, Map<String, Object> candidate) {}
}
