// Stand-in for the platform's login helper: the login user kept in the Sa-Token session of the current token.
package cn.bririro.common.satoken.utils;

import cn.bririro.system.api.model.LoginUser;
import cn.dev33.satoken.stp.StpUtil;

public final class LoginHelper {
    public static final String LOGIN_USER_KEY = "loginUser";

    private LoginHelper() {}

    /** Logs the user in under its user id and keeps it in the token session; answers the token. */
    public static String login(LoginUser user) {
        StpUtil.login(user.getUserId());
        StpUtil.getTokenSession().set(LOGIN_USER_KEY, user);
        return StpUtil.getTokenValue();
    }

    public static LoginUser getLoginUser() {
        return (LoginUser) StpUtil.getTokenSession().get(LOGIN_USER_KEY);
    }

    public static Long getUserId() {
        LoginUser user = getLoginUser();
        return user == null ? null : user.getUserId();
    }

    public static Long getDeptId() {
        LoginUser user = getLoginUser();
        return user == null ? null : user.getDeptId();
    }
}
