/*
 * Builds an Xmemcached cache from a CacheProperty. It reads the required address list and an
 * optional pool size, builds one MemcachedClient over those addresses, and passes the client and
 * the same CacheProperty to Xmemcached, whose stop() later shuts that client down.
 */
package com.ixvavia.platform.component.cache.support.xmemcached;

import com.ixvavia.platform.component.cache.CacheProperty;
import com.ixvavia.platform.component.cache.CacheRuntimeException;
import com.ixvavia.platform.component.cache.spi.Cache;
import com.ixvavia.platform.component.cache.spi.CacheProvider;

import java.io.IOException;
import java.util.Map;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientBuilder;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.utils.AddrUtil;

public class XmemcachedProvider implements CacheProvider{

	@Override
	public Cache buildCache(CacheProperty cacheProperty)
			throws CacheRuntimeException {
		Map<String,String> property = cacheProperty.getProperties();
		String servers = property.get(XmemcachedConfiguration.XMEMCACHED_ADDRESS);
		String poolSize = property.get(XmemcachedConfiguration.XMEMCACHED_CONNECTION_POOLS_SIZE);
		// The address list is required; a missing or empty value fails before any client is built.
		if(servers==null||servers.length()<=0){
			throw new CacheRuntimeException("XmemcachedProvider must be setting "+XmemcachedConfiguration.XMEMCACHED_ADDRESS+" value!");
		}
        
		// Xmemcached reads this same address property again, to walk each server in getAllKey and
		// to sum item counts in dataSize.
		MemcachedClientBuilder builder = new XMemcachedClientBuilder(AddrUtil.getAddresses(servers));
		try {
			if(poolSize!=null&&poolSize.length()>0){
				// The pool size must parse as an int; otherwise a NumberFormatException escapes
				// this method.
				builder.setConnectionPoolSize(Integer.parseInt(poolSize));
			}
			// An IOException from build() is printed, and the method then throws the same
			// CacheRuntimeException as it does for a missing address.
			MemcachedClient memcachedClient = builder.build();
			return new Xmemcached(memcachedClient,cacheProperty);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after build() throws an IOException.
		throw new CacheRuntimeException("XmemcachedProvider must be setting "+XmemcachedConfiguration.XMEMCACHED_ADDRESS+" value!");
	}
	@Override
	public String getType() {
		// Matches the string that Xmemcached.getCacheType() returns.
		return "Xmemcached";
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
