// Stand-in for Sa-Token's Dubbo 3 integration (cn.dev33:sa-token-dubbo3, not served by Maven Central): each call carries the Same-Token and the caller's login token; the provider checks the one and runs the call as the other.
package cn.bririro.common.satoken.dubbo;

import cn.dev33.satoken.SaManager;
import cn.dev33.satoken.context.SaHolder;
import cn.dev33.satoken.context.SaTokenContextForThreadLocalStaff;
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

@Activate(group = {CommonConstants.CONSUMER, CommonConstants.PROVIDER}, order = -10000)
public class SaTokenDubboFilter implements Filter {
    /** The attachment carrying the caller's token value. */
    public static final String TOKEN = "satoken";

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        boolean sameToken = Boolean.TRUE.equals(SaManager.getConfig().getCheckSameToken());
        if (!CommonConstants.PROVIDER_SIDE.equals(invoker.getUrl().getSide())) {
            if (sameToken) invocation.setAttachment(SaSameUtil.SAME_TOKEN, SaSameUtil.getToken());
            String token = SaHolder.getContext().isValid() ? StpUtil.getTokenValue() : null;
            if (token != null) invocation.setAttachment(TOKEN, token);
            return invoker.invoke(invocation);
        }
        if (sameToken) SaSameUtil.checkToken(invocation.getAttachment(SaSameUtil.SAME_TOKEN));
        // A call made in-JVM runs on the caller's thread: its own context comes back afterwards.
        var caller = SaTokenContextForThreadLocalStaff.getModelBoxOrNull();
        SaManager.getSaTokenContext().setContext(new SaRequestForMock(), new SaResponseForMock(), new SaStorageForMock());
        try {
            String token = invocation.getAttachment(TOKEN);
            if (token != null) StpUtil.setTokenValueToStorage(token);
            return invoker.invoke(invocation);
        } finally {
            if (caller == null) SaManager.getSaTokenContext().clearContext();
            else SaTokenContextForThreadLocalStaff.modelBoxThreadLocal.set(caller);
        }
    }
}
