// Stand-in for the platform's web, Sa-Token, JSON and Redis wiring of a service: the route interceptor that
// enforces @SaCheckLogin/@SaCheckPermission, the permission lookup from the login user, the answers to refused
// logins and permissions, the static holders of the application's JSON mapper and Redisson client, and the
// Same-Token made in the shared Redis at start.
package cn.bririro.common.web.config;

import cn.bririro.common.core.domain.R;
import cn.bririro.common.json.utils.JsonUtils;
import cn.bririro.common.redis.utils.RedisUtils;
import cn.bririro.common.satoken.utils.LoginHelper;
import cn.bririro.system.api.model.LoginUser;
import cn.bririro.system.api.model.RoleDTO;
import cn.dev33.satoken.exception.NotLoginException;
import cn.dev33.satoken.exception.NotPermissionException;
import cn.dev33.satoken.interceptor.SaInterceptor;
import cn.dev33.satoken.same.SaSameUtil;
import cn.dev33.satoken.stp.StpInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import tools.jackson.databind.json.JsonMapper;

@AutoConfiguration
public class PlatformAutoConfiguration implements WebMvcConfigurer {

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new SaInterceptor()).addPathPatterns("/**");
    }

    /** Permissions and role keys of the login user behind the current token. */
    @Bean
    public StpInterface platformPermissionLookup() {
        return new StpInterface() {
            @Override
            public List<String> getPermissionList(Object loginId, String loginType) {
                LoginUser user = current(loginId);
                return user == null || user.getMenuPermission() == null ? List.of()
                        : new ArrayList<>(user.getMenuPermission());
            }

            @Override
            public List<String> getRoleList(Object loginId, String loginType) {
                LoginUser user = current(loginId);
                return user == null || user.getRoles() == null ? List.of()
                        : user.getRoles().stream().map(RoleDTO::getRoleKey).toList();
            }

            private LoginUser current(Object loginId) {
                LoginUser user = LoginHelper.getLoginUser();
                return user != null && Objects.equals(String.valueOf(user.getUserId()), String.valueOf(loginId))
                        ? user : null;
            }
        };
    }

    @Bean
    public SmartInitializingSingleton platformStaticHolders(ObjectProvider<JsonMapper> jsonMapper,
                                                            ObjectProvider<RedissonClient> redisson) {
        return () -> {
            jsonMapper.ifAvailable(JsonUtils::setObjectMapper);
            redisson.ifAvailable(RedisUtils::setClient);
        };
    }

    /** The Same-Token is in the shared Redis from start, for a caller that reads it there without Sa-Token. */
    @Bean
    public SmartInitializingSingleton platformSameToken() {
        return SaSameUtil::getToken;
    }

    @RestControllerAdvice
    static class SaTokenRefusals {
        @ExceptionHandler(NotLoginException.class)
        ResponseEntity<R<Void>> notLogin(NotLoginException exception) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(R.fail(401, "认证失败，无法访问系统资源"));
        }

        @ExceptionHandler(NotPermissionException.class)
        ResponseEntity<R<Void>> notPermitted(NotPermissionException exception) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(R.fail(403, "没有访问权限，请联系管理员授权：" + exception.getPermission()));
        }
    }
}
