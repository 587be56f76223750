/*
 * Turns a cache name into a ready Cache and keeps it for the life of the process. findCache looks
 * the name up in a map guarded by the singleton's monitor. On a miss, createCache reads the name's
 * type, provider keys and loader class from PropertyResourceConfigurer and has the CacheProvider
 * extension registered under that type build the cache. It then fills the new cache from the
 * loader's preLoad. Any settings error is thrown as CacheRuntimeException before anything is
 * stored, so a later call tries again.
 */
package com.ixvavia.platform.component.cache;

import com.ixvavia.platform.component.cache.spi.Cache;
import com.ixvavia.platform.component.cache.spi.CacheLoader;
import com.ixvavia.platform.component.cache.spi.CacheProvider;
import com.ixvavia.platform.component.cache.spi.CachedObject;
import com.ixvavia.platform.component.cache.support.AbstractCache;
import com.ixvavia.platform.component.cache.support.redis.RedisConfiguration;
import com.ixvavia.platform.component.cache.support.xmemcached.XmemcachedConfiguration;
import com.ixvavia.platform.component.common.config.PropertyResourceConfigurer;
import com.ixvavia.platform.component.common.extension.ExtensionLoader;
import com.ixvavia.platform.component.common.utils.ClassUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds each named cache once, from the platform properties (META-INF/conf/*.properties):
 * <pre>
 * com.ixvavia.platform.component.cache.&lt;name&gt;.type=Redis|ShardRedis|Xmemcached  (CacheProvider extension name)
 * com.ixvavia.platform.component.cache.&lt;name&gt;.loader=fully.qualified.CacheLoaderClass   (optional)
 * com.ixvavia.platform.component.cache.&lt;name&gt;.redis.addrs=127.0.0.1:6379               (provider properties)
 * </pre>
 */
public class CacheFactory {

	/**
	 * Every setting of a cache is read as PREFIX + name + "." + key. For a cache named orders, the
	 * key redis.addrs becomes com.ixvavia.platform.component.cache.orders.redis.addrs.
	 */
	public static final String PREFIX = "com.ixvavia.platform.component.cache.";

	/**
	 * Provider property keys copied from the cache's settings into its CacheProperty.
	 */
	private static final String[] PROVIDER_KEYS = { RedisConfiguration.REDIS_ADDRESS,
			XmemcachedConfiguration.XMEMCACHED_ADDRESS, XmemcachedConfiguration.XMEMCACHED_CONNECTION_POOLS_SIZE };

	/**
	 * Created lazily by getInstance under the class lock, so all callers share one instance and
	 * one cache map.
	 */
	private static CacheFactory instance;

	/**
	 * Maps a name to its built cache. It is a plain HashMap, read and written only inside the
	 * synchronized findCache.
	 */
	private Map<String, Cache> caches = new HashMap<String, Cache>();

	/**
	 * Private, so getInstance is the only way to reach the factory.
	 */
	private CacheFactory() {
	}

	public static synchronized CacheFactory getInstance() {
		if (instance == null) {
			instance = new CacheFactory();
		}
		return instance;
	}

	/**
	 * The lock is held for the whole build, so two threads asking for the same new name build it
	 * once. A build that throws puts nothing in the map.
	 */
	public synchronized Cache findCache(String name) {
		Cache cache = caches.get(name);
		if (cache == null) {
			cache = createCache(name);
			caches.put(name, cache);
		}
		return cache;
	}

	private Cache createCache(String name) {
		PropertyResourceConfigurer config = PropertyResourceConfigurer.getInstance();
		String type = config.getProperty(PREFIX + name + ".type");
		// A blank type counts as missing. The type is trimmed here and at every later use, so "
		// Redis " selects the Redis provider.
		if (type == null || type.trim().length() == 0) {
			throw new CacheRuntimeException("Cache " + name + " is not configured: " + PREFIX + name + ".type is missing");
		}
		ExtensionLoader<CacheProvider> providers = ExtensionLoader.getExtensionLoader(CacheProvider.class);
		// Checked up front so a wrong type fails with the list of supported names instead of an
		// error from the extension loader.
		if (!providers.getSupportedExtensions().contains(type.trim())) {
			throw new CacheRuntimeException("Unknown cache provider type " + type + " of cache " + name
					+ ", supported: " + providers.getSupportedExtensions());
		}
		Map<String, String> properties = new HashMap<String, String>();
		// Only keys that are set are copied. A provider that needs a key finds it absent and
		// raises its own error, as the missing redis.addrs case in the tests shows.
		for (String key : PROVIDER_KEYS) {
			String value = config.getProperty(PREFIX + name + "." + key);
			if (value != null) {
				properties.put(key, value);
			}
		}
		CacheLoader loader = null;
		String loaderClass = config.getProperty(PREFIX + name + ".loader");
		if (loaderClass != null && loaderClass.trim().length() > 0) {
			try {
				loader = (CacheLoader) ClassUtils.newInstance(loaderClass.trim(), null);
			} catch (Exception e) {
				// Failing to load or instantiate the class is reported as CacheRuntimeException
				// naming the class and the cache, and so is a class that is not a CacheLoader (its
				// ClassCastException is caught here too).
				throw new CacheRuntimeException("Can't create cache loader " + loaderClass + " of cache " + name + ": " + e);
			}
		}
		Cache cache = providers.getExtension(type.trim()).buildCache(new CacheProperty(name, properties, loader));
		// preLoad runs after the build because its entries go into the new cache. A null result
		// skips the fill.
		Map<Serializable, Serializable> preLoaded = (loader != null) ? loader.preLoad() : null;
		// Only an AbstractCache has putMap, so other Cache types come back without the preloaded
		// entries. Each pair is wrapped as a CachedObject and written with isSyncMessage false, as
		// a bulk internal write.
		if (preLoaded != null && cache instanceof AbstractCache) {
			Map<Serializable, CachedObject> values = new HashMap<Serializable, CachedObject>();
			for (Map.Entry<Serializable, Serializable> entry : preLoaded.entrySet()) {
				values.put(entry.getKey(), new CachedObject(entry.getKey(), entry.getValue()));
			}
			((AbstractCache) cache).putMap(values, false);
		}
		return cache;
	}
}
