package com.ixvavia.platform.component.persistence.p1;

import static org.junit.Assert.*;

import com.ixvavia.platform.component.persistence.cache.CachedObject;
import com.ixvavia.platform.component.persistence.cache.comparator.FIFOComparator;
import com.ixvavia.platform.component.persistence.cache.local.LocalCacheConfig;

import java.util.Properties;

import org.junit.Test;

/** Rules of the query cache's entries: measured size, FIFO eviction order. */
public class CacheRulesTest {

	@Test
	public void sizeIsMeasuredForANewEntry() {
		assertTrue(new CachedObject("key", "value").size() > 0);
	}

	@Test
	public void fifoAlgorithmOrdersByCreation() {
		Properties props = new Properties();
		props.setProperty("cache.local.evict_algorithm", "FIFO");
		assertTrue(new LocalCacheConfig(props).getAlgorithmComparator() instanceof FIFOComparator);
	}
}
