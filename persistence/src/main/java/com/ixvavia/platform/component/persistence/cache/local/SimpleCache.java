/*
 * Local cache kept in a concurrent map plus a synchronized list of the same entries in the order
 * they were put. When built with a ClusterCaller it registers itself, sends each put, remove and
 * clear to peers by invoking reflected public methods of this class on them, and in REPL modes
 * copies one peer's whole map at start. Methods ending in Direct change only local state and are
 * what remote calls land on, so an incoming change is not broadcast again.
 */
package com.ixvavia.platform.component.persistence.cache.local;

import com.ixvavia.platform.component.cluster.ClusterCaller;
import com.ixvavia.platform.component.cluster.ClusterHelper;
import com.ixvavia.platform.component.cluster.ClusterTarget;
import com.ixvavia.platform.component.cluster.LocalClusterTargetRegistry;
import com.ixvavia.platform.component.cluster.Response;
import com.ixvavia.platform.component.common.EnvironmentHolder;
import com.ixvavia.platform.component.persistence.cache.AbstractCache;
import com.ixvavia.platform.component.persistence.cache.CacheConfig;
import com.ixvavia.platform.component.persistence.cache.CachedObject;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleCache extends AbstractCache implements ClusterTarget {
	private static Logger logger = LoggerFactory.getLogger(SimpleCache.class);

	/**
	 * The map and the list must hold the same CachedObjects; only the Direct methods touch both,
	 * and the two updates are not atomic together.
	 */
	protected Map<Serializable, CachedObject> cacheMap = new ConcurrentHashMap<Serializable, CachedObject>();
	protected List<CachedObject> cacheList = Collections.synchronizedList(new ArrayList<CachedObject>());

	/**
	 * Null with the two-argument constructor, so every operation then stays local.
	 */
	private ClusterCaller _remoteCaller = null;

	private boolean isStarted = false;
	
	private String _clusterName = null;

	// 反射对象
	private static Method remotePutValueMethod;
	private static Method remoteRemoveValueMethod;
	private static Method remoteRemoveAllMethod;
	private static Method remoteGetCacheMapMethod;

	private String targetName;

	static {
		// Each lookup names a public method below; an exception is swallowed, leaving that field
		// and the ones after it null.
		try {
			remotePutValueMethod = SimpleCache.class
					.getDeclaredMethod("remotePutValue", Serializable.class,
							CachedObject.class);
			remoteRemoveValueMethod = SimpleCache.class.getDeclaredMethod(
					"remoteRemoveValue", Serializable.class);
			remoteRemoveAllMethod = SimpleCache.class.getDeclaredMethod(
					"remoteRemoveAll");
			remoteGetCacheMapMethod = SimpleCache.class
					.getDeclaredMethod("getCacheMap");
		} catch (Exception e) {
			// Do nothing.
		}
	}

	public SimpleCache(String cacheName, CacheConfig cacheConfig) {
		super(cacheName, cacheConfig);
	}

	public SimpleCache(ClusterCaller remoteCaller, String cacheName, CacheConfig cacheConfig) {
		super(cacheName, cacheConfig);
		this._remoteCaller = remoteCaller;
		// The name the cache is registered under, so a local call skips this cache itself.
		this.targetName = cacheName;
		this._clusterName = ClusterHelper.getClusterName(cacheConfig);
		// A cache built with a caller starts at once, so it is registered, and a copy thread may
		// be running, before the constructor returns.
		start();
	}
	
	@Override
	public LocalCacheConfig getCacheConfig() {
		// The config must be a LocalCacheConfig or this cast throws ClassCastException.
		return (LocalCacheConfig) super.getCacheConfig();
	}

	private boolean isInvalidation() {
		// A null mode counts as INVALIDATION_SYNC; any mode containing INVALIDATION in any case
		// matches, e.g. "invalidation_async" gives true and "REPL_SYNC" false.
		String cacheMode = getCacheConfig().getCacheMode() == null ? "INVALIDATION_SYNC" : getCacheConfig().getCacheMode();
		return cacheMode.toUpperCase().indexOf("INVALIDATION") != -1;
	}

	@Override
	public Collection<Serializable> keys() {
		// A read-only view backed by the live key set, so it shows later puts and removes.
		return Collections.unmodifiableCollection(this.cacheMap.keySet());
	}

	@Override
	protected void doPut(Serializable key, CachedObject value) {
		// The local write happens first; in invalidation mode peers only drop the key, otherwise
		// the whole CachedObject is sent for them to store.
		this.putDirect(key, value);
		if (_remoteCaller != null) {
			if (this.isInvalidation()) {
				_remoteCaller.callRemoteMethod(this._clusterName, this.targetName,
						remoteRemoveValueMethod, new Object[] { key });
			} else {
				_remoteCaller.callRemoteMethod(this._clusterName, this.targetName,
						remotePutValueMethod, new Object[] { key, value });
			}
		}
	}

	public void putDirect(Serializable key, CachedObject value) {
		// A value replaced under the same key leaves the list as well.
		cacheList.remove(cacheMap.put(key, value));
		cacheList.add(value);
	}
	
	public void removeDirect(Serializable key) {
		CachedObject value = cacheMap.remove(key);
		// For an absent key the map returns null and the list is left as it was.
		cacheList.remove(value);
	}
	
	public void putMapDirect(Map<Serializable, CachedObject> dataMap) {
		if(dataMap == null || dataMap.isEmpty()) {
			return;
		}
		for(Map.Entry<Serializable, CachedObject> entry : dataMap.entrySet()) {
			this.putDirect(entry.getKey(), entry.getValue());
		}
	}
	
	public void removeAllDirect() {
		// The list is cleared before the map; neither step is locked against concurrent puts.
		this.cacheList.clear();
		this.cacheMap.clear();
	}

	@Override
	public CachedObject doGet(Serializable key) {
		return cacheMap.get(key);
	}

	@Override
	public synchronized void doClear() {
		this.removeAllDirect();
		// Clearing is sent to peers in every cache mode, including invalidation.
		if (_remoteCaller != null) {
			_remoteCaller.callRemoteMethod(this._clusterName, this.targetName,
					remoteRemoveAllMethod, new Object[0]);
		}
	}

	@Override
	protected void doRemove(CachedObject cachedObject) {
		Serializable key = cachedObject.getKey();
		// Removal reaches peers by key only, in every cache mode.
		this.removeDirect(key);
		if (_remoteCaller != null) {
			_remoteCaller.callRemoteMethod(this._clusterName, this.targetName,
					remoteRemoveValueMethod, new Object[] { key });
		}
	}

	@Override
	public boolean contains(Serializable key) {
		if (!cacheMap.containsKey(key)) {
			return false;
		} else {
			CachedObject cachedObject = cacheMap.get(key);
			// A present entry that fails isCachedObjectValid reports false but is not removed
			// here.
			return isCachedObjectValid(cachedObject);
		}
	}

	@Override
	public String toString() {
		return "SimpleCache" + "@" + getName() + "#"
				+ getCacheConfig().toString();
	}
    
    public String getClusterName() {
        return _clusterName;
    }
    
	/**
	 * The live map, reached remotely through remoteGetCacheMapMethod, is what a peer's replCache
	 * copies.
	 */
	public Map<Serializable, CachedObject> getCacheMap() {
		return cacheMap;
	}

	/**
	 * Entry points run on this node by peers; they use the Direct methods so the change does not
	 * travel back out.
	 */
	public void remotePutValue(Serializable key, CachedObject value) {
		this.putDirect(key, value);
	}

	public void remoteRemoveValue(Serializable key) {
		this.removeDirect(key);
	}

	public void remoteRemoveAll() {
		this.removeAllDirect();
	}

	@Override
	public void start() {
		// The flag is checked outside the lock; without a caller, starting only sets the flag.
		if (!this.isStarted) {
			synchronized (this) {
				if (_remoteCaller != null) {
					LocalClusterTargetRegistry.getInstance().register(this);
					String cacheMode = this.getCacheConfig().getCacheMode();
					// Both REPL modes launch the same daemon copy thread, which cannot keep the
					// JVM alive; other modes copy nothing.
					if ("REPL_SYNC".equals(cacheMode)) {
						Thread th = new Thread(new Runnable() {
							public void run() {
								replCache();
							}
						});
						th.setDaemon(true);
						th.setName("Cache " + this.getName()
								+ " asyn copy data thread");
						th.start();
					} else if ("REPL_ASYNC".equals(cacheMode)) {
						Thread th = new Thread(new Runnable() {
							public void run() {
								replCache();
							}
						});
						th.setDaemon(true);
						th.setName("Cache " + this.getName()
								+ " asyn copy data thread");
						th.start();
					}
					// The caller starts after registration and after any copy thread has been
					// launched.
					_remoteCaller.start();
					logger.info("Application "
							+ EnvironmentHolder
									.getProperty("com.ixvavia.platform.appname")
							+ "'s SimpleCache " + this.name + " started.");
				}
				this.isStarted = true;
			}
		}
	}

	/**
	 * Takes the first response that is not from this node, carries no error and holds a non-empty
	 * Map, stores all its entries and stops. With responses [self, peer with empty map, peer with
	 * 20 entries], the 20 entries are copied; if none qualifies, nothing is copied.
	 */
	private void replCache() {
		if (_remoteCaller != null) {
			List<Response> rspList = _remoteCaller.callRemoteMethod(this._clusterName,
					this.targetName, remoteGetCacheMapMethod, new Object[0]);

			for (Response response : rspList) {
				if (response != null) {
					Object retValue = response.getValue();
					if (!response.isSelf() && response.getThrowable() == null) {
						if (retValue != null && retValue instanceof Map) {
							@SuppressWarnings("unchecked")
							Map<Serializable, CachedObject> cacheMap = (Map<Serializable, CachedObject>) retValue;
							if (!cacheMap.isEmpty()) {
								this.putMapDirect(cacheMap);
								logger.info("replCache: put map: \t "
										+ cacheMap.size() + " records");
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void stop() {
		if (this.isStarted) {
			synchronized (this) {
				if (_remoteCaller != null) {
					// Only unregisters; the remote caller is not stopped here.
					LocalClusterTargetRegistry.getInstance().unRegister(this);
				}
				this.isStarted = false;
				System.out
						.println("Application "
								+ EnvironmentHolder
										.getProperty("com.ixvavia.platform.appname")
								+ "'s SimpleCache(" + this.name
								+ ") for persistece stopped.");
			}
		}
	}
}
