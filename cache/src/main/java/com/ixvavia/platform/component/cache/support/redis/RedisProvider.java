/*
 * Builds the single-server cache type registered as "Redis". It reads redis.addrs from the
 * CacheProperty, opens a JedisPool with default pool settings and hands both to RedisCache. It
 * reports no transaction support and priority 0.
 */
package com.ixvavia.platform.component.cache.support.redis;

import com.ixvavia.platform.component.cache.CacheProperty;
import com.ixvavia.platform.component.cache.CacheRuntimeException;
import com.ixvavia.platform.component.cache.spi.Cache;
import com.ixvavia.platform.component.cache.spi.CacheProvider;

import java.net.InetSocketAddress;

import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.JedisPool;

/**
 * Builds a RedisCache on a JedisPool to the first server of redis.addrs ("host:port").
 */
public class RedisProvider implements CacheProvider {

	@Override
	public Cache buildCache(CacheProperty cacheProperty) throws CacheRuntimeException {
		String servers = cacheProperty.getProperties().get(RedisConfiguration.REDIS_ADDRESS);
		// A missing or blank address fails before any pool or connection exists.
		if (servers == null || servers.trim().length() <= 0) {
			throw new CacheRuntimeException("RedisProvider must be setting " + RedisConfiguration.REDIS_ADDRESS + " value!");
		}
		InetSocketAddress addr = AddrUtil.getAddresses(servers.trim()).get(0);
		return new RedisCache(new JedisPool(new GenericObjectPoolConfig(), addr.getHostString(), addr.getPort()), cacheProperty);
	}

	@Override
	public String getType() {
		return "Redis";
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
