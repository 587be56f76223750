package com.ixvavia.platform.component.persistence.p1;

import static org.junit.Assert.*;

import com.ixvavia.platform.component.persistence.cache.Cache;
import com.ixvavia.platform.component.persistence.cache.CacheConfig;
import com.ixvavia.platform.component.persistence.cache.CacheFactory;
import com.ixvavia.platform.component.persistence.cache.CachedObject;
import com.ixvavia.platform.component.persistence.cache.comparator.FIFOComparator;
import com.ixvavia.platform.component.persistence.cache.local.LocalCacheConfig;
import com.ixvavia.platform.component.persistence.cache.local.SimpleCache;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/** Rules of the query cache's entries: measured size, FIFO eviction order, replaced entries, memcached keys. */
public class CacheRulesTest {

	@Test
	public void sizeIsMeasuredForANewEntry() {
		assertTrue(new CachedObject("key", "value").size() > 0);
	}

	@Test
	public void fifoAlgorithmOrdersByCreation() {
		Properties props = new Properties();
		// The algorithm name is read from this property; the test checks only which comparator the
		// config hands back.
		props.setProperty("cache.local.evict_algorithm", "FIFO");
		assertTrue(new LocalCacheConfig(props).getAlgorithmComparator() instanceof FIFOComparator);
	}

	@Test
	public void replacedEntryLeavesTheList() throws Exception {
		// An empty Properties gives a local config built from defaults alone.
		SimpleCache cache = new SimpleCache("rules", new LocalCacheConfig(new Properties()));
		cache.remotePutValue("k", new CachedObject("k", "a"));
		cache.remotePutValue("k", new CachedObject("k", "b"));
		// cacheList is private, so reflection reads it; renaming the field makes getDeclaredField
		// throw NoSuchFieldException.
		Field list = SimpleCache.class.getDeclaredField("cacheList");
		list.setAccessible(true);
		// Both puts use key k, so one entry shows that "a" left the list when "b" replaced it.
		assertEquals(1, ((List<?>) list.get(cache)).size());
	}

	@Test
	public void memcachedCacheListsItsKeys() {
		Properties props = new Properties();
		props.setProperty("cache.type", "memcached");
		props.setProperty("cache.memcached.servers", "127.0.0.1:11211");
		Cache cache = CacheFactory.newCacheFactory(CacheConfig.newCacheConfig("rules", props)).newCache("rules");
		cache.put("rules key", "v");
		// keys() must return the key exactly as it was put, with its space.
		assertTrue(cache.keys().contains("rules key"));
	}
}
