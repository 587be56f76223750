/*
 * Keeps one factory per distinct CacheConfig, compared by equals, in a static map. Each factory
 * creates caches by name and remembers them, choosing SimpleCache, MemcachedCache or
 * LocalizedMemcachedCache from the config type. A local cache whose config has a cluster mode also
 * receives a ClusterCaller. When a cache is added to an empty map and the idle time is positive, a
 * two-thread scheduled executor runs clean on every cache. close shuts that executor down and
 * forgets the caches; a later newCache creates a new executor.
 */
package com.ixvavia.platform.component.persistence.cache;

import com.ixvavia.platform.component.cluster.ClusterCaller;
import com.ixvavia.platform.component.cluster.ClusterHelper;
import com.ixvavia.platform.component.cluster.ClusterService;
import com.ixvavia.platform.component.cluster.ClusterServiceFactory;
import com.ixvavia.platform.component.cluster.ClusterServiceFactoryManager;
import com.ixvavia.platform.component.common.utils.StringUtils;
import com.ixvavia.platform.component.persistence.cache.local.SimpleCache;
import com.ixvavia.platform.component.persistence.cache.memcached.LocalizedMemcachedCache;
import com.ixvavia.platform.component.persistence.cache.memcached.MemcachedCache;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CacheFactory {
	 /**
	  * A plain HashMap accessed through synchronized static methods; getCacheFactories returns
	  * this live map, not a copy, so callers iterate it outside the lock.
	  */
	 private static Map<CacheConfig, CacheFactory> cacheFactoryMap = new HashMap<CacheConfig, CacheFactory>();
	    
     private CacheConfig cacheConfig = null;
	    
     /**
      * Created eagerly for every factory, even when no cleaning task is ever scheduled.
      */
     private ScheduledExecutorService cleaner = Executors
			.newScheduledThreadPool(2);
	    
     /**
      * Concurrent, so the cleaner can walk it while caches are created or the factory is closed.
      */
     private Map<String, Cache> caches = new ConcurrentHashMap<String, Cache>();
	    
     private CacheFactory(CacheConfig cacheConfig) {
		this.cacheConfig = cacheConfig;
	}
	    
     public CacheConfig getCacheConfig() {
		return cacheConfig;
	}
	    
     public static synchronized CacheFactory newCacheFactory(
			CacheConfig cacheConfig) {
		if (!cacheFactoryMap.containsKey(cacheConfig)) {

			cacheFactoryMap.put(cacheConfig, new CacheFactory(cacheConfig));
		}
		return cacheFactoryMap.get(cacheConfig);
	}
	    
     public static synchronized Map<CacheConfig, CacheFactory> getCacheFactories() {
		return cacheFactoryMap;
	}

     public synchronized Cache newCache(String cacheName) {
		// Scheduling happens only when the map is empty: on the first cache, or after close has
		// emptied it. With an idle time of 30000, the first sweep runs after 100 ms and each later
		// one 30 s after the previous run ends.
		if (caches.isEmpty() && cacheConfig.getMaxIdleTime() > 0) {

			// A shut-down executor rejects new tasks, so a fresh one is built after close.
			if (this.isClosed()) {

				cleaner = Executors.newScheduledThreadPool(2);
			}

			cleaner.scheduleWithFixedDelay(new Runnable() {
				public void run() {
					for (Cache cache : caches.values()) {
						cache.clean();
					}
				}
			}, 100, cacheConfig.getMaxIdleTime(), TimeUnit.MILLISECONDS);
		}

		// A name already in the map returns the existing instance, even though the config may have
		// changed.
		if (!caches.containsKey(cacheName)) {
			if (cacheConfig.isLocal()) {
				Cache cache = null;
				// A caller is requested only when a cache mode is set; createRemoteCaller can
				// still return null, and that null is passed to SimpleCache.
				if (StringUtils.isNotNullAndBlank(cacheConfig.getCacheMode())) {
					cache = new SimpleCache(
							createRemoteCaller(cacheConfig), cacheName,
							cacheConfig);
				} else {
					cache = new SimpleCache(cacheName, cacheConfig);
				}
				caches.put(cacheName, cache);
			} else if (cacheConfig.isMemcached()) {
				Cache cache = new MemcachedCache(cacheName, cacheConfig);
				caches.put(cacheName, cache);
			} else if (cacheConfig.isMemcachedLocal()) {
				Cache cache = new LocalizedMemcachedCache(cacheName,
						cacheConfig);
				caches.put(cacheName, cache);
			}
		}

		return caches.get(cacheName);
	}

     /**
	  * 创建一个远程的调用
	  * @param cacheConfig
	  * @return
	  */
     protected ClusterCaller createRemoteCaller(CacheConfig cacheConfig) {
		/**
		 * 是否集群缓存
		 */
		if (!ClusterHelper.isClustered(cacheConfig)) {
			// A config that is not clustered gets no remote caller.
			return null;
		}
		String cacheMode = ClusterHelper.getCacheMode(cacheConfig);
		
		// A blank, "none" or "LOCAL" mode, in any case, also gets no caller.
		if (StringUtils.isNullOrBlank(cacheMode)
				|| "none".equalsIgnoreCase(cacheMode)
				|| "LOCAL".equalsIgnoreCase(cacheMode)) {
			return null;
		}
		ClusterServiceFactory serviceFactory = ClusterServiceFactoryManager
				.getDefaultClusterServiceFactory();
		/*
		 * 获取集群服务
		 */
		String serviceKey = serviceFactory.getServiceKey(cacheConfig);
		
		// The default cluster service factory derives a service key from this config and then
		// looks up the service by that key.
		ClusterService clusterService = serviceFactory.getClusterService(serviceKey);
		return clusterService.getClusterCaller(cacheConfig);
	}

     public Collection<Cache> getCreatedCaches() {
		// A read-only view backed by the live map, so it shows caches created later.
		return Collections.unmodifiableCollection(caches.values());
	}
	    
     /**
      * Each cache is cleared and stopped but stays in the map, so newCache then returns the same
      * instances, and the cleaner keeps running.
      */
     public void clear() {
		for (Cache cache : this.caches.values()) {
			cache.clear();

			cache.stop();
		}
	}
	    
     public void close() {
		// Shutting down first prevents further scheduled clean runs. A run already in progress is
		// not interrupted and may overlap the clear.
		cleaner.shutdown();

		clear();

		caches.clear();
	}
	    
     /**
      * Closed means only that the cleaner executor has been shut down.
      */
     public boolean isClosed() {
		return cleaner.isShutdown();
	}
	    
     public String toString() {
		return new StringBuilder().append("CacheFactory@")
				.append(cacheConfig.getName()).append("@").append(this.hashCode())
				.toString();
	}
}
