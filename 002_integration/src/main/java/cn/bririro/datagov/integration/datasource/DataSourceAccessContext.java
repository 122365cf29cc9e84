/*
 * Derives the caller's data-source access scope from the current login. Both the user id and the
 * department id must be present and positive, or the request is refused as forbidden.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.common.satoken.utils.LoginHelper;

import org.springframework.stereotype.Component;

@Component
public class DataSourceAccessContext {
    public DataSourceAccessScope current() {
        Long actorId = LoginHelper.getUserId();
        Long orgScopeId = LoginHelper.getDeptId();
        if (actorId == null || actorId <= 0 || orgScopeId == null || orgScopeId <= 0) {
            throw DataSourceOperationException.forbidden();
        }
        return new DataSourceAccessScope(actorId, orgScopeId);
    }
}
