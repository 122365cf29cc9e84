// Plain sign-in stand-in: logs a seeded user in with Sa-Token and answers the token (no real identity service).
package stubs.hosts.signin;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.satoken.utils.LoginHelper;
import cn.bririro.system.api.model.LoginUser;
import cn.dev33.satoken.stp.StpUtil;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import stubs.hosts.system.SystemSeed;

@RestController
public class SignInController {
    public record Credentials(String username, String password) {}

    private final SystemSeed seed;

    public SignInController(SystemSeed seed) { this.seed = seed; }

    @PostMapping("/auth/login")
    public ResponseEntity<R<Map<String, String>>> login(@RequestBody Credentials credentials) {
        var user = seed.user(credentials.username()).filter(u -> u.password().equals(credentials.password()));
        if (user.isEmpty()) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(R.fail(401, "用户名或密码错误"));
        }
        String token = LoginHelper.login(loginUser(user.get()));
        return ResponseEntity.ok(R.ok(Map.of("tokenName", StpUtil.getTokenName(), "token", token)));
    }

    private LoginUser loginUser(SystemSeed.User user) {
        LoginUser login = new LoginUser();
        login.setUserId(user.id());
        login.setDeptId(user.deptId());
        login.setUsername(user.username());
        login.setMenuPermission(user.permissions());
        login.setRoles(user.roleIds().stream().flatMap(id -> seed.role(id).stream()).map(SystemSeed.Role::dto).toList());
        return login;
    }
}
