package com.ixvavia.platform.component.cache;

import com.ixvavia.platform.component.cache.spi.CacheLoader;

import java.util.Map;

/**
 * Settings of one named cache: its provider properties (such as redis.addrs) and the loader that
 * fills a miss (may be null).
 */
public class CacheProperty {

	private String cacheName;
	private Map<String, String> properties;
	private CacheLoader cacheLoader;

	public CacheProperty(String cacheName, Map<String, String> properties, CacheLoader cacheLoader) {
		this.cacheName = cacheName;
		this.properties = properties;
		this.cacheLoader = cacheLoader;
	}

	public String getCacheName() {
		return cacheName;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public CacheLoader getCacheLoader() {
		return cacheLoader;
	}
}
