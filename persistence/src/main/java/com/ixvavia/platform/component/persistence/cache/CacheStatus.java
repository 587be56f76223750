package com.ixvavia.platform.component.persistence.cache;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of a cache's puts, hits, misses and removes since it was created or last cleared.
 */
public class CacheStatus {

	private final AtomicLong puts = new AtomicLong();
	private final AtomicLong hits = new AtomicLong();
	private final AtomicLong misses = new AtomicLong();
	private final AtomicLong removes = new AtomicLong();

	public void increasePuts() {
		puts.incrementAndGet();
	}

	public void increaseHits() {
		hits.incrementAndGet();
	}

	public void increaseMisses() {
		misses.incrementAndGet();
	}

	public void increaseRemoves() {
		removes.incrementAndGet();
	}

	public void reset() {
		puts.set(0);
		hits.set(0);
		misses.set(0);
		removes.set(0);
	}

}
