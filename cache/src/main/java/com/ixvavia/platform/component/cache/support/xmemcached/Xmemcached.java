/*
 * Adapts a memcached client to the cache interface, using each key's toString() as the memcached
 * key. Keys of different Java types that print the same share one entry, and nothing scopes
 * entries to this cache's name. Listing keys and counting items read the server list from the
 * cache's xmemcached.addrs property and walk every server in it. Most errors are logged and turned
 * into null, empty results or 0, while removeAll always throws.
 */
package com.ixvavia.platform.component.cache.support.xmemcached;

import com.ixvavia.platform.component.cache.CacheProperty;
import com.ixvavia.platform.component.cache.spi.CachedObject;
import com.ixvavia.platform.component.cache.support.AbstractCache;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.rubyeye.xmemcached.KeyIterator;
import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * xmemcached 客户端封装使用
 */
public class Xmemcached extends AbstractCache {

	private MemcachedClient _memcached;
	private static Logger logger = LoggerFactory.getLogger(Xmemcached.class);

	/**
	 * The client is supplied from outside, but stop() shuts it down.
	 */
	public Xmemcached(MemcachedClient _memcached, CacheProperty cacheProperty) {
		this._memcached = _memcached;
		super.init(cacheProperty);
	}

	@Override
	public String getCacheType() {
		return "Xmemcached";
	}

	@Override
	public CachedObject getValue(Serializable key) {
		try {
		
			return _memcached.get(key.toString());
		} catch (Exception e) {
			logger.error("Xmemcached get value error",e);
		}
		return null;
	}

	@Override
	public void putValue(Serializable key, CachedObject value,
			boolean isSyncMessage) {
		try {
			//过期时间0表示永不过期.
			_memcached.set(key.toString(), 0, value);
		} catch (Exception e) {
			logger.error("Xmemcached set value error",e);
		}

	}

	@Override
	public void putMap(Map<Serializable, CachedObject> values,
			boolean isSyncMessage) {
		if(values!=null){
			for(Map.Entry<Serializable,CachedObject> entry: values.entrySet()){
				// Uses the inherited put rather than putValue; a null map is skipped.
				this.put(entry.getKey(), entry.getValue());
			}
		}
	}

	@Override
	public Serializable removeValue(Serializable key, boolean isSyncMessage) {
		Object value = null;
		try {
			value = _memcached.get(key.toString());
			// The delete sends no reply, so a failed delete is not seen; if the get throws, the
			// delete is skipped and null is returned.
			_memcached.deleteWithNoReply(key.toString());
		} catch (Exception e) {
			logger.error("Xmemcached remove value error",e);
		}
		return value != null ? (Serializable) value : null;
	}

	@Override
	public void removeAll(boolean isSyncMessage) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<Serializable> getAllKey() {
		String addrs = this.getCacheConfig().getProperties().get(
				XmemcachedConfiguration.XMEMCACHED_ADDRESS);
		Set<Serializable> keys = new HashSet<Serializable>();
		try {
			// Keys come from each server named by xmemcached.addrs. An error ends the loop, but
			// keys found so far are kept.
			for (InetSocketAddress addr : AddrUtil.getAddresses(addrs)) {
				KeyIterator it = _memcached.getKeyIterator(addr);
				while (it.hasNext()) {
					// KeyIterator yields String keys, so the set holds strings rather than the
					// original key objects, and it is not limited to this cache's entries.
					keys.add(it.next());
				}
			}
		} catch (Exception e) {
			logger.error("Xmemcached get all values error",e);
		}
		return keys;
			
	}

	@Override
	public List<Serializable> getAllValues() {
		List<Serializable> results = new ArrayList<Serializable>();
		
		// Keys come back as strings, which getValue passes through toString unchanged; an entry
		// gone since listing gives null and is skipped.
		for (Serializable key : this.getAllKey()) {
			Serializable value = this.getValue(key);
			if (value != null) {
				results.add(value);
			}
		}
		return results;
	}

	@Override
	public long dataSize() {
		String addrs = this.getCacheConfig().getProperties().get(XmemcachedConfiguration.XMEMCACHED_ADDRESS);
		try {
			Map<InetSocketAddress, Map<String, String>> stats= _memcached.getStats();
			// curr_items summed over the servers. Missing stats or a value that does not parse make
			// this return 0.
			long size = 0;
			for (InetSocketAddress addr : AddrUtil.getAddresses(addrs)) {
				// Example: two servers reporting 10 and 5 curr_items give a size of 15.
				size += Integer.parseInt(stats.get(addr).get("curr_items"));
			}
			return size;
		} catch (Exception e) {
			logger.error("Xmemcached get current items error!",e);
		}
		return 0L;
	}

	@Override
	protected void start() {
		
	}

	@Override
	public void stop() {
		try {
			_memcached.shutdown();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
