/*
 * Runs a second JVM as a plain Dubbo consumer that shares nothing with this test but the Redis
 * where Sa-Token keeps logins and the Same-Token. The test reads the stored Same-Token, signs in
 * over HTTP, and passes both tokens with the Dubbo port on the child's command line. The child
 * makes three calls in a fixed order and sets its attachments before each one: the Same-Token
 * alone, then the Same-Token with the login token, then a Same-Token that is not the stored one.
 */
package cn.bririro.datagov.integration.datasource;

import static org.assertj.core.api.Assertions.assertThat;

import cn.bririro.common.satoken.dubbo.SaTokenDubboFilter;
import cn.bririro.datagov.integration.IntegrationTestSupport;
import cn.bririro.datagov.integration.api.datasource.DataSourceDirectoryService;
import cn.bririro.datagov.integration.api.datasource.DataSourceProfileBrowseService;
import cn.bririro.datagov.integration.api.datasource.DataSourceProfileBrowseService.SourceQuery;
import cn.dev33.satoken.same.SaSameUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.rpc.RpcContext;
import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Another service calling the Dubbo exports from its own JVM, sharing with this one only the Redis that holds
 * Sa-Token's logins and Same-Token: a caller without Sa-Token attaches the Same-Token read from Redis and the login
 * token from the sign-in route.
 */
class OtherProcessDubboCallsTest extends IntegrationTestSupport {

    @Autowired
    RedissonClient redis;

    @Test
    void aCallerInAnotherJvmIsServedWithTheSameTokenFromRedisAndRefusedWithAWrongOne() throws Exception {
        // StringCodec reads the stored value as plain text rather than through the client's
        // default codec.
        String same = redis.<String>getBucket("Authorization:var:same-token", StringCodec.INSTANCE).get();
        String profiler = login("profiler", "profiler123");

        // Starts the running JDK's java binary with this test's classpath, so the child finds
        // Caller and the Dubbo API types. Stderr is merged into stdout, so everything is read from
        // the one stream below.
        Process caller = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Caller.class.getName(),
                Integer.toString(dubboPort), same, profiler).redirectErrorStream(true).start();
        assertThat(caller.waitFor(120, TimeUnit.SECONDS)).isTrue();
        // Only lines starting with CALL are kept, so any logging the child prints is ignored.
        List<String> answers = new String(caller.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines()
                .filter(line -> line.startsWith("CALL ")).toList();
        // Order matters, because the child prints one line per call in the order it makes them.
        assertThat(answers).containsExactly("CALL query AVAILABLE", "CALL sources AVAILABLE", "CALL query refused");
    }

    /** The other service's JVM: a plain Dubbo consumer on this machine. */
    public static final class Caller {
        public static void main(String[] args) {
            String url = "dubbo://127.0.0.1:" + args[0], same = args[1], token = args[2];
            var directory = reference(DataSourceDirectoryService.class, url);
            var browse = reference(DataSourceProfileBrowseService.class, url);
            attach(same, null);
            System.out.println("CALL query " + directory.query(1, 100, List.of(), "none", 10).status());
            attach(same, token);
            System.out.println("CALL sources " + browse.sources(new SourceQuery("", null, 10)).state());
            // A 64-character Same-Token that is not the one read from Redis, so the call must
            // throw rather than answer.
            attach("0".repeat(64), null);
            try {
                System.out.println("CALL query answered " + directory.query(1, 100, List.of(), "none", 10).status());
            } catch (RuntimeException refused) {
                System.out.println("CALL query refused");
            }
            System.exit(0);
        }

        private static <T> T reference(Class<T> type, String url) {
            var reference = new ReferenceConfig<T>();
            reference.setInterface(type);
            reference.setUrl(url);
            // A sixty-second timeout fits inside the parent's 120-second wait, and with no retries
            // a refused call is tried only once.
            reference.setTimeout(60_000);
            reference.setRetries(0);
            return reference.get();
        }

        private static void attach(String same, String token) {
            RpcContext.getClientAttachment().setAttachment(SaSameUtil.SAME_TOKEN, same);
            if (token != null) RpcContext.getClientAttachment().setAttachment(SaTokenDubboFilter.TOKEN, token);
        }
    }
}
