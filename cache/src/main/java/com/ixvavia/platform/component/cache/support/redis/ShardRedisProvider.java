/*
 * Builds the sharded cache type registered as "ShardRedis". Every "host:port" in redis.addrs
 * becomes one JedisShardInfo, and a ShardedJedisPool built from them with default pool settings
 * backs a ShardRedisCache. A missing or blank address fails with CacheRuntimeException before any
 * pool exists.
 */
package com.ixvavia.platform.component.cache.support.redis;

import com.ixvavia.platform.component.cache.CacheProperty;
import com.ixvavia.platform.component.cache.CacheRuntimeException;
import com.ixvavia.platform.component.cache.spi.Cache;
import com.ixvavia.platform.component.cache.spi.CacheProvider;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedisPool;

/**
 * Builds a ShardRedisCache on a ShardedJedisPool with one shard per server of redis.addrs
 * ("host:port host:port").
 */
public class ShardRedisProvider implements CacheProvider {

	@Override
	public Cache buildCache(CacheProperty cacheProperty) throws CacheRuntimeException {
		String servers = cacheProperty.getProperties().get(RedisConfiguration.REDIS_ADDRESS);
		if (servers == null || servers.trim().length() <= 0) {
			throw new CacheRuntimeException("ShardRedisProvider must be setting " + RedisConfiguration.REDIS_ADDRESS + " value!");
		}
		List<JedisShardInfo> shards = new ArrayList<JedisShardInfo>();
		for (InetSocketAddress addr : AddrUtil.getAddresses(servers.trim())) {
			shards.add(new JedisShardInfo(addr.getHostString(), addr.getPort()));
		}
		return new ShardRedisCache(new ShardedJedisPool(new GenericObjectPoolConfig(), shards), cacheProperty);
	}

	@Override
	public String getType() {
		return "ShardRedis";
	}

	@Override
	public boolean isTransactionSupported() {
		return false;
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
