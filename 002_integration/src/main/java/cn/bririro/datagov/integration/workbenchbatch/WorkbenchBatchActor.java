/*
 * Resolves the caller of a batch action into an Actor of user id and department, or throws a 403.
 * The current login's ids and Sa-Token permission are checked first, then the remote user service
 * must confirm the same user, department and purpose with a fresh decision. Every failure,
 * including remote errors, ends in the same forbidden exception.
 */
package cn.bririro.datagov.integration.workbenchbatch;

import cn.bririro.common.satoken.utils.LoginHelper;
import cn.bririro.system.api.RemoteUserService;
import cn.dev33.satoken.stp.StpUtil;

import java.time.Instant;
import java.util.Locale;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Component;

@Component class WorkbenchBatchActor {
    static final String PREFIX="aixun:ai:workbench:";
    record Actor(long id,long department) {}
    /**
     * Dubbo skips the startup availability check, waits up to 5000 ms and makes no retries, so one
     * slow or failed call simply denies access.
     */
    @DubboReference(check = false,timeout = 5000,retries = 0) private RemoteUserService users;

    Actor current(String action) {
        Long id=LoginHelper.getUserId(); Long dept=LoginHelper.getDeptId();
        // For action "edit" the purpose is "WB_EDIT" and the permission checked below is
        // "aixun:ai:workbench:edit".
        String purpose="WB_"+action.toUpperCase(Locale.ROOT);
        if(id==null||dept==null||id<=0||dept<=0||!StpUtil.hasPermission(PREFIX+action)) throw WorkbenchBatchException.forbidden();
        try{
            // the remote decision must match this user, department and purpose and be freshly checked
            RemoteUserService.AssetActorDecision d=users.resolveAssetActor(id,dept,purpose); Instant now=Instant.now();
            // checkedAt must lie between ten seconds before now and five seconds after it: a
            // decision checked 12 seconds ago is refused, one stamped 3 seconds ahead is accepted.
            if(d!=null&&d.allowed()&&d.userId()==id&&d.deptId()==dept&&purpose.equals(d.purpose())&&d.checkedAt()!=null&&!d.checkedAt().isBefore(now.minusSeconds(10))&&!d.checkedAt().isAfter(now.plusSeconds(5))) return new Actor(id,dept);
        }catch(RuntimeException ignored){}
        throw WorkbenchBatchException.forbidden();
    }
}
