/*
 * Holds the property key name for the Redis address setting.
 */
package com.ixvavia.platform.component.cache.support.redis;

public class RedisConfiguration {
    public static final String REDIS_ADDRESS = "redis.addrs";
}
