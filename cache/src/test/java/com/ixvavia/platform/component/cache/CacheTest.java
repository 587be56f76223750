package com.ixvavia.platform.component.cache;

import static org.junit.Assert.*;

import com.ixvavia.platform.component.cache.spi.Cache;
import com.ixvavia.platform.component.cache.spi.CacheLoader;
import com.ixvavia.platform.component.cache.spi.CacheProvider;
import com.ixvavia.platform.component.cache.spi.CachedObject;
import com.ixvavia.platform.component.cache.support.AbstractCache;
import com.ixvavia.platform.component.cache.support.redis.RedisProvider;
import com.ixvavia.platform.component.cache.support.redis.ShardRedisProvider;
import com.ixvavia.platform.component.cache.support.transcoder.BaseSerializingTranscoder;
import com.ixvavia.platform.component.cache.support.xmemcached.XmemcachedProvider;

import java.io.Serializable;
import java.util.*;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class CacheTest {

	public static class CountingLoader implements CacheLoader {
		/**
		 * Static and unsynchronized, it counts loader calls across all instances. The factory test
		 * compares it before and after a lookup, never its absolute value.
		 */
		static int loads;
		public Serializable get(Serializable key) { loads++; return "loaded-" + key; }
		/**
		 * The factory test expects get("pre") to return preloaded right after findCache.
		 */
		public Map<Serializable, Serializable> preLoad() { return Collections.<Serializable, Serializable>singletonMap("pre", "preloaded"); }
		public void put(Serializable key, Serializable value) { }
		public Serializable remove(Serializable key) { return null; }
	}

	/**
	 * Builds straight through a provider, without the factory and without a loader, so get returns
	 * null on a miss. A null key gives empty properties, which the missing-address case uses.
	 */
	private static AbstractCache build(com.ixvavia.platform.component.cache.spi.CacheProvider provider, String name, String key, String value) {
		Map<String, String> props = new HashMap<String, String>();
		if (key != null) props.put(key, value);
		return (AbstractCache) provider.buildCache(new CacheProperty(name, props, null));
	}

	private static CachedObject co(Serializable k, Serializable v) { return new CachedObject(k, v); }

	@Test
	public void redisCache() {
		AbstractCache c = build(new RedisProvider(), "cs001.redis", "redis.addrs", "127.0.0.1:6379");
		// Clears leftovers of an earlier run so the counts below see only the three entries
		// written here.
		c.removeAll(false);
		c.putValue("a", co("a", new ArrayList<String>(Arrays.asList("x", "y"))), true);
		Map<Serializable, CachedObject> m = new HashMap<Serializable, CachedObject>();
		m.put(2, co(2, "two"));
		m.put("c", co("c", 3L));
		c.putMap(m, true);
		assertEquals(Arrays.asList("x", "y"), c.getValue("a").getValue());
		assertEquals("two", c.get(2));
		// Three entries: "a" from putValue, and 2 and "c" from putMap. The key set shows that keys
		// of mixed types survive the round trip.
		assertEquals(3, c.dataSize());
		assertEquals(new HashSet<Serializable>(Arrays.<Serializable>asList("a", 2, "c")), c.getAllKey());
		Set<Serializable> values = new HashSet<Serializable>();
		// getAllValues yields the stored CachedObject wrappers, not the bare values.
		for (Serializable v : c.getAllValues()) values.add(((CachedObject) v).getValue());
		assertTrue(values.containsAll(Arrays.<Serializable>asList("two", 3L)) && values.size() == 3);
		// removeValue returns the removed wrapper; a second removal of the same key returns null.
		assertEquals(3L, ((CachedObject) c.removeValue("c", true)).getValue());
		assertNull(c.getValue("c"));
		assertNull(c.removeValue("c", true));
		c.removeAll(true);
		assertEquals(0, c.dataSize());
		c.stop();
	}

	@Test
	public void shardRedisCacheWithAndWithoutCompression() {
		AbstractCache c = build(new ShardRedisProvider(), "cs001.shard", "redis.addrs", "127.0.0.1:6379 127.0.0.1:6380");
		StringBuilder big = new StringBuilder();
		while (big.length() < 40000) big.append("compress me ");
		c.putValue("small", co("small", "s"), true);
		c.putValue("big", co("big", big.toString()), true);
		assertEquals("s", c.get("small"));
		assertEquals(big.toString(), c.get("big"));
		assertEquals(2, c.dataSize());
		BaseSerializingTranscoder t = new BaseSerializingTranscoder();
		byte[] raw = null;
		int shardsUsed = 0;
		for (int port : new int[] { 6379, 6380 }) {
			Jedis j = new Jedis("127.0.0.1", port);
			// The cache's entries live in one Redis hash named after the cache, with serialized
			// keys as fields. Only the shard chosen for that name holds the hash.
			if (j.exists("cs001.shard")) {
				shardsUsed++;
				raw = j.hget("cs001.shard".getBytes(), t.serialize("big"));
				// The small value is stored uncompressed, so its first byte is the serialization
				// magic 0xAC.
				assertTrue(j.hget("cs001.shard".getBytes(), t.serialize("small"))[0] == (byte) 0xAC);
			}
			j.close();
		}
		assertEquals(1, shardsUsed);
		// The big value is stored in fewer bytes than the text's length and begins with the gzip
		// header bytes 0x1f 0x8b.
		assertTrue(raw.length < 40000 && raw[0] == (byte) 0x1f && raw[1] == (byte) 0x8b);
		c.removeAll(true);
		assertEquals(0, c.dataSize());
		c.stop();
		// caches are spread over both servers by name
		Set<Integer> ports = new HashSet<Integer>();
		// The final assertion expects these eight cache names to land on both shards.
		for (int i = 0; i < 8; i++) {
			AbstractCache s = build(new ShardRedisProvider(), "cs001.shard." + i, "redis.addrs", "127.0.0.1:6379 127.0.0.1:6380");
			s.putValue("k", co("k", i), true);
			assertEquals(i, s.get("k"));
			for (int port : new int[] { 6379, 6380 }) {
				Jedis j = new Jedis("127.0.0.1", port);
				if (j.exists("cs001.shard." + i)) ports.add(port);
				j.close();
			}
			s.removeAll(true);
			s.stop();
		}
		assertEquals(2, ports.size());
	}

	@Test
	public void memcachedCache() {
		AbstractCache c = build(new XmemcachedProvider(), "cs001.mc", "xmemcached.addrs", "127.0.0.1:11211 127.0.0.1:11212");
		List<Serializable> keys = new ArrayList<Serializable>();
		for (int i = 0; i < 8; i++) {
			keys.add("cs001.k" + i);
			c.putValue("cs001.k" + i, co("cs001.k" + i, i), true);
		}
		// The servers may hold other keys, so the listing is checked for inclusion and the counts
		// for at least eight.
		assertTrue(c.getAllKey().containsAll(keys));
		assertTrue(c.getAllValues().size() >= 8 && c.dataSize() >= 8);
		c.putValue("cs001.k", co("cs001.k", 42), true);
		assertEquals(42, c.get("cs001.k"));
		assertEquals(42, ((CachedObject) c.removeValue("cs001.k", true)).getValue());
		assertNull(c.getValue("cs001.k"));
		c.stop();
	}

	@Test
	public void threadsSharingARedisCacheKeepTheirOwnConnections() throws Exception {
		for (CacheProvider provider : new CacheProvider[] { new RedisProvider(), new ShardRedisProvider() }) {
			// Both Redis providers run the same check with two addresses; the single-server one
			// uses only the first.
			final AbstractCache c = build(provider, "cs001.threads", "redis.addrs", "127.0.0.1:6379 127.0.0.1:6380");
			List<Thread> threads = new ArrayList<Thread>();
			// Synchronized because the eight threads may append to it at the same time.
			final List<String> wrong = Collections.synchronizedList(new ArrayList<String>());
			for (int t = 0; t < 8; t++) {
				final String key = "t" + t;
				threads.add(new Thread() {
					public void run() {
						// Each thread writes and reads back its own key 200 times. Any read that
						// does not return that thread's latest write is recorded.
						for (int i = 0; i < 200; i++) {
							c.putValue(key, co(key, key + i), false);
							if (!(key + i).equals(c.get(key))) wrong.add(key + i);
						}
					}
				});
			}
			for (Thread t : threads) t.start();
			for (Thread t : threads) t.join();
			assertEquals(Collections.emptyList(), wrong);
			c.removeAll(true);
			c.stop();
		}
	}

	@Test
	public void factoryFindsConfiguredCacheAndReadsThroughLoader() {
		Cache cache = CacheFactory.getInstance().findCache("cs001.loaded");
		// The second lookup must return the same instance from the factory's map.
		assertSame(cache, CacheFactory.getInstance().findCache("cs001.loaded"));
		AbstractCache c = (AbstractCache) cache;
		assertEquals("Redis", c.getCacheType());
		assertEquals("preloaded", c.get("pre"));
		// Removing k1 first makes the next get a miss that goes to the loader.
		c.removeValue("k1", true);
		int before = CountingLoader.loads;
		assertEquals("loaded-k1", cache.get("k1"));
		assertEquals("loaded-k1", cache.get("k1"));
		// Only the first get called the loader; the second was served from the store, where the
		// loaded value now sits.
		assertEquals(before + 1, CountingLoader.loads);
		assertEquals("loaded-k1", c.getValue("k1").getValue());
		c.removeAll(true);
	}

	@Test
	public void wrongSettingsFailWithReason() {
		// Each pair is a cache name and a piece of text its error message must contain.
		String[][] cases = { { "cs001.badtype", "Unknown cache provider type Ehcache" }, { "cs001.noaddr", "xmemcached.addrs" },
				{ "cs001.none", "cs001.none.type is missing" } };
		for (String[] c : cases) {
			try {
				CacheFactory.getInstance().findCache(c[0]);
				fail(c[0]);
			} catch (CacheRuntimeException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
			}
		}
		try {
			// With no properties at all, RedisProvider fails on the missing address.
			build(new RedisProvider(), "cs001.x", null, null);
			fail();
		} catch (CacheRuntimeException e) {
			assertTrue(e.getMessage().contains("redis.addrs"));
		}
	}
}
