/*
 * Stores a cache as one Redis hash on a sharded Jedis pool, with the cache name's bytes as the
 * hash key and each entry as a field. Because sharding picks a shard from the key, and every entry
 * shares that one hash key, the whole cache lands on a single shard. Keys and values are encoded
 * with a BaseSerializingTranscoder. Each operation borrows a ShardedJedis and gives it back on
 * success, or as broken on any exception. The error is swallowed, returning null, an empty or
 * partial collection, or 0. Sync flags are ignored and stop() destroys the pool.
 */
package com.ixvavia.platform.component.cache.support.redis;

import com.ixvavia.platform.component.cache.CacheProperty;
import com.ixvavia.platform.component.cache.spi.CachedObject;
import com.ixvavia.platform.component.cache.support.AbstractCache;
import com.ixvavia.platform.component.cache.support.transcoder.BaseSerializingTranscoder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

public class ShardRedisCache extends AbstractCache {

      private ShardedJedisPool pool;
      
      /**
       * One transcoder per instance, used for hash fields and values alike, so a key matches only
       * if it encodes to the same bytes.
       */
      private BaseSerializingTranscoder transcoder=new BaseSerializingTranscoder();

      public ShardRedisCache(ShardedJedisPool pool, CacheProperty cacheProperty) {
          this.pool = pool;
          super.init(cacheProperty);
      }

      @Override
      public String getCacheType() {
          return "ShardRedis";
      }

      @Override
      public CachedObject getValue(Serializable key) {
          
          // Remains null if any step throws, including a failed hget or decode.
          CachedObject value = null;

          ShardedJedis redis = null;
          try {
              redis = pool.getResource();
              
              byte[] keyBytes = transcoder.serialize(key);

              byte[] valueBytes = redis.hget(this.getCacheName().getBytes(), keyBytes);
              // The decoded object is cast to CachedObject; a value of another type throws
              // ClassCastException, which is caught, so null is returned.
              value = (CachedObject) transcoder.deserialize(valueBytes);
              pool.returnResource(redis);
          } catch (Exception e) {
              if (redis != null)
                  pool.returnBrokenResource(redis);
          }
          return value;
      }

      @Override
      public void putValue(Serializable key, CachedObject value, boolean isSyncMessage) {
          
          ShardedJedis redis = null;
          try {
              redis = pool.getResource();

              byte[] keyBytes = transcoder.serialize(key);
              byte[] valueBytes = transcoder.serialize(value);

              // hset replaces an existing field, so the last write for a key wins; failures are
              // dropped without being logged.
              redis.hset(this.getCacheName().getBytes(), keyBytes, valueBytes);
              pool.returnResource(redis);
          } catch (Exception e) {
              if (redis != null)
                  pool.returnBrokenResource(redis);
          }
      }

    @Override
    public void putMap(Map<Serializable, CachedObject> values, boolean isSyncMessage) {

        // Each entry borrows its own connection through putValue; a null map throws here, outside
        // any catch.
        for (Map.Entry<Serializable, CachedObject> entry : values.entrySet()) {
            this.putValue(entry.getKey(), entry.getValue(), false);
        }
    }

      @Override
      public Serializable removeValue(Serializable key, boolean isSyncMessage) {
          
          ShardedJedis redis = null;
          try {
              redis = pool.getResource();

              byte[] keyBytes = transcoder.serialize(key);

              // Read first so the removed value can be returned; an exception before hdel leaves
              // the field in place.
              byte[] valueBytes = redis.hget(this.getCacheName().getBytes(), keyBytes);
              CachedObject value = (CachedObject) transcoder.deserialize(valueBytes);

              redis.hdel(this.getCacheName().getBytes(), keyBytes);
              pool.returnResource(redis);
              return value;
          } catch (Exception e) {
              if (redis != null)
                  pool.returnBrokenResource(redis);
          }
          return null;
      }

      @Override
      public void removeAll(boolean isSyncMessage) {
          ShardedJedis redis = null;
          try {
              redis = pool.getResource();
              // Deletes the whole hash for this cache, removing all its entries in one command.
              redis.del(this.getCacheName());
              pool.returnResource(redis);
          } catch (Exception e) {
              if (redis != null)
                  pool.returnBrokenResource(redis);
          }
      }

      @Override
      public Set<Serializable> getAllKey() {
          // Built outside the try, so keys decoded before a failure are still returned.
          Set<Serializable> results = new HashSet<Serializable>();
          ShardedJedis redis = null;
          try {
              redis = pool.getResource();
              
              Set<byte[]> keys = redis.hkeys(this.getCacheName().getBytes());
              for (byte[] bytes : keys) {
                  results.add((Serializable) transcoder.deserialize(bytes));
              }
              pool.returnResource(redis);
              return results;
          } catch (Exception e) {
              if (redis != null)
                  pool.returnBrokenResource(redis);
          }
          return results;
      }

      @Override
      public List<Serializable> getAllValues() {
          List<Serializable> results = new ArrayList<Serializable>();
          ShardedJedis redis = null;
          try {
              redis = pool.getResource();
              Set<byte[]> keys = redis.hkeys(this.getCacheName().getBytes());
              for (byte[] key : keys) {
                  byte[] valueBytes = redis.hget(this.getCacheName().getBytes(), key);
                  // Skips fields that vanished after hkeys or hold no bytes.
                  if (valueBytes != null && valueBytes.length > 0) {
                      results.add((CachedObject) transcoder.deserialize(valueBytes));
                  }
              }
              pool.returnResource(redis);
              return results;
          } catch (Exception e) {
              if (redis != null)
                  pool.returnBrokenResource(redis);
          }
          return results;
      }

      @Override
      public long dataSize() {
          ShardedJedis redis = null;
          try {
              redis = pool.getResource();
              // Field count of the hash; a failure also gives 0.
              long size = redis.hlen(this.getCacheName());
              pool.returnResource(redis);
              return size;
          } catch (Exception e) {
              if (redis != null)
                  pool.returnBrokenResource(redis);
          }
          return 0;
      }

      @Override
      protected void start() {

      }

      @Override
      public void stop() {
          // Destroys the pool handed to the constructor, not just this instance's connections.
          if (pool != null)
              pool.destroy();
      }
}
