package com.ixvavia.platform.component.cache.spi;

import com.ixvavia.platform.component.cache.CacheProperty;
import com.ixvavia.platform.component.cache.CacheRuntimeException;
import com.ixvavia.platform.component.common.extension.SPI;

/**
 * Builds caches of one type; registered under its type name in
 * META-INF/extensions/com.ixvavia.platform.component.cache.spi.CacheProvider.
 */
@SPI
public interface CacheProvider {

	Cache buildCache(CacheProperty cacheProperty) throws CacheRuntimeException;

	String getType();

	boolean isTransactionSupported();

	int getPriority();
}
