/*
 * Reads cache.local.* and cache.cluster.* properties into the eviction algorithm, maximum size,
 * ttl, idle time and cluster settings, and turns the chosen algorithm into a comparator for
 * CachedObjects. Settings whose key is absent keep the defaults set here or the value inherited
 * from CacheConfig.
 */
package com.ixvavia.platform.component.persistence.cache.local;

import com.ixvavia.platform.component.persistence.cache.CacheConfig;
import com.ixvavia.platform.component.persistence.cache.CachedObject;
import com.ixvavia.platform.component.persistence.cache.comparator.FIFOComparator;
import com.ixvavia.platform.component.persistence.cache.comparator.LFUComparator;
import com.ixvavia.platform.component.persistence.cache.comparator.LRUComparator;

import java.util.Comparator;
import java.util.Properties;

public class LocalCacheConfig extends CacheConfig {
	public enum EVICT_ALGORITHM {
		LRU, LFU, FIFO
	};

	private int maxSize = 1000;
	private CacheConfig.EVICT_ALGORITHM evictAlgorithm = CacheConfig.EVICT_ALGORITHM.LRU;

	public LocalCacheConfig(Properties props) {
		// A missing key or an unrecognised value gives LRU. Matching is exact and case-sensitive,
		// so "lru" logs the warning below and still ends as LRU.
		if (!props.containsKey("cache.local.evict_algorithm"))
			evictAlgorithm = CacheConfig.EVICT_ALGORITHM.LRU;
		else if (props.getProperty("cache.local.evict_algorithm").equals("LRU"))
			evictAlgorithm = CacheConfig.EVICT_ALGORITHM.LRU;
		else if (props.getProperty("cache.local.evict_algorithm").equals("LFU"))
			evictAlgorithm = CacheConfig.EVICT_ALGORITHM.LFU;
		else if (props.getProperty("cache.local.evict_algorithm")
				.equals("FIFO"))
			evictAlgorithm = CacheConfig.EVICT_ALGORITHM.FIFO;
		else {
			log.warn("Invalid cache evict algorithm: "
					+ props.getProperty("cache.local.evict_algorithm")
					+ ", use default " + CacheConfig.EVICT_ALGORITHM.LRU + " instead.");
			evictAlgorithm = CacheConfig.EVICT_ALGORITHM.LRU;
		}

		// Numbers go through Long.parseLong or Integer.parseInt, so a non-numeric value throws
		// NumberFormatException out of the constructor and no config is built.
		if (props.containsKey("cache.local.ttl"))
			this.ttl = Long.parseLong(props.getProperty("cache.local.ttl"));
		if (props.containsKey("cache.local.maxsize"))
			this.maxSize = Integer.parseInt(props
					.getProperty("cache.local.maxsize"));
		if (props.containsKey("cache.local.max_idle_time")) {
			this.maxIdleTime = Long.parseLong(props
					.getProperty("cache.local.max_idle_time"));
		}
		
		if (props.containsKey("cache.cluster.mode")) {
			this.clusterMode = props.getProperty("cache.cluster.mode");
		}
		
		if (props.containsKey("cache.cluster.name")) {
			this.clusterName = props.getProperty("cache.cluster.name");
		}
		
		if (props.containsKey("cache.cluster.clustered")) {
			// Boolean.valueOf gives true only for "true" in any letter case; any other text gives
			// false.
			this.isClustered =  Boolean.valueOf(props.getProperty("cache.cluster.clustered"));
		}
	}

	public CacheConfig.EVICT_ALGORITHM getEvictAlgorithm() {
		return evictAlgorithm;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * A new comparator is built on each call; FIFO orders by create time, earliest first. Any
	 * EVICT_ALGORITHM constant other than the three named falls back to LRU.
	 */
	public Comparator<CachedObject> getAlgorithmComparator() {
		switch (this.getEvictAlgorithm()) {
		case LRU:
			return new LRUComparator();
		case LFU:
			return new LFUComparator();
		case FIFO:
			return new FIFOComparator();
		default:
			return new LRUComparator();
		}
	}
}
