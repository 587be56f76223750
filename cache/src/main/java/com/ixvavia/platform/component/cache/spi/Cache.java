package com.ixvavia.platform.component.cache.spi;

import java.io.Serializable;

/**
 * A named cache as callers see it.
 */
public interface Cache {

	/**
	 * The cached value of the key; on a miss the value its CacheLoader gives, which is then kept.
	 */
	Serializable get(Serializable key);
}
