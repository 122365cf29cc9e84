// Stand-in for the platform's Sa-Token integration with Dubbo: hands the caller's login token and the same-token over RPC.
package cn.bririro.common.dubbo.filter;

import cn.dev33.satoken.SaManager;
import cn.dev33.satoken.context.SaHolder;
import cn.dev33.satoken.context.mock.SaRequestForMock;
import cn.dev33.satoken.context.mock.SaResponseForMock;
import cn.dev33.satoken.context.mock.SaStorageForMock;
import cn.dev33.satoken.same.SaSameUtil;
import cn.dev33.satoken.stp.StpUtil;

import org.apache.dubbo.common.constants.CommonConstants;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;

/**
 * The consumer side attaches the login token of the calling thread's Sa-Token context and, when
 * {@code sa-token.check-same-token} is on, the same-token. The provider side checks that same-token and, for a call
 * that arrives outside the caller's thread, runs the service in a Sa-Token context holding the attached token, so
 * {@code StpUtil} and {@code LoginHelper} see the calling user.
 */
public final class LoginPropagationFilter {
    static final String TOKEN = "satoken-login";

    private LoginPropagationFilter() {}

    @Activate(group = CommonConstants.CONSUMER, order = -30000)
    public static class Consumer implements Filter {
        @Override
        public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
            if (SaManager.getConfig().getCheckSameToken()) invocation.setAttachment(SaSameUtil.SAME_TOKEN, SaSameUtil.getToken());
            if (SaHolder.getContext().isValid()) {
                String token = StpUtil.getTokenValue();
                if (token != null) invocation.setAttachment(TOKEN, token);
            }
            return invoker.invoke(invocation);
        }
    }

    @Activate(group = CommonConstants.PROVIDER, order = -30000)
    public static class Provider implements Filter {
        @Override
        public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
            if (SaManager.getConfig().getCheckSameToken()) {
                String same = invocation.getAttachment(SaSameUtil.SAME_TOKEN);
                SaSameUtil.checkToken(same != null ? same : invocation.getAttachment(SaSameUtil.SAME_TOKEN.toLowerCase()));
            }
            if (SaHolder.getContext().isValid()) return invoker.invoke(invocation);
            SaManager.getSaTokenContext().setContext(new SaRequestForMock(), new SaResponseForMock(), new SaStorageForMock());
            try {
                String token = invocation.getAttachment(TOKEN);
                if (token != null) StpUtil.setTokenValueToStorage(token);
                return invoker.invoke(invocation);
            } finally {
                SaManager.getSaTokenContext().clearContext();
            }
        }
    }
}
