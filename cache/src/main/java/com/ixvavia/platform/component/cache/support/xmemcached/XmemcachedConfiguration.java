/*
 * Property key names for memcached addresses, weights and pool size; Xmemcached reads the address
 * key.
 */
package com.ixvavia.platform.component.cache.support.xmemcached;

public class XmemcachedConfiguration {

	public static final String XMEMCACHED_ADDRESS="xmemcached.addrs";
	public static final String XMEMCACHED_WEIGHTS="xmemcached.weights";
	public static final String XMEMCACHED_CONNECTION_POOLS_SIZE="xmemcached.connectionpoolsize";
}
