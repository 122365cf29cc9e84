// Stand-in for the platform's Redis helper: static access to the application's Redisson client.
package cn.bririro.common.redis.utils;

import org.redisson.api.RedissonClient;

public final class RedisUtils {
    private static volatile RedissonClient client;

    private RedisUtils() {}

    /** Called once by the platform configuration with the application's Redisson client. */
    public static void setClient(RedissonClient redissonClient) { client = redissonClient; }

    public static RedissonClient getClient() {
        if (client == null) throw new IllegalStateException("Redis client is not configured");
        return client;
    }
}
