/*
 * Checks GenericRedisCache in cluster mode against a single redis-server that owns every hash
 * slot. The test covers put and get, listing ids, idle expiry by the cleanup task, removal by
 * pattern and by exact id, and clearing a whole region. The port and cluster flag are given
 * through system properties before the engine is built, and the helpers of a RedisCacheTest
 * instance build the requests.
 */
package coldfusion.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.GenericCache;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

/** R2: the engine against a one-node Redis cluster that holds all 16384 slots. */
public class RedisClusterTest {

    @Test
    public void jobsRunThroughJedisCluster() throws Exception {
        int port = TestServers.startRedis("--cluster-enabled", "yes", "--cluster-announce-ip", "127.0.0.1");
        try (Jedis node = new Jedis("127.0.0.1", port)) {
            // A lone cluster node reports cluster_state:ok only once all 16384 slots are assigned.
            // The loop then waits up to 100 × 100 ms = 10 s for that state.
            node.clusterAddSlots(java.util.stream.IntStream.range(0, 16384).toArray());
            for (int i = 0; i < 100 && !node.clusterInfo().contains("cluster_state:ok"); i++) {
                Thread.sleep(100);
            }
        }
        System.setProperty("redis.port", String.valueOf(port));
        System.setProperty("redis.cluster", "true");
        CacheEngineTest test = new RedisCacheTest();
        test.newRequest();
        // Lazy eviction is off here, so the cleanup task, not a read, must remove idle during the
        // 3.5 s sleep.
        GenericCache engine = RedisCacheTest.engineWithCleanupTask(false);
        // With redis.cluster true the engine hands out a JedisCluster client instead of a single
        // Jedis connection.
        assertTrue(engine.getCache(test.app, "OBJECT", null) instanceof JedisCluster);

        test.put(engine, test.to("a"), "1");
        test.put(engine, test.to("b"), "2");
        test.put(engine, test.to("user1"), "3");
        CacheTO idle = test.to("idle");
        idle.timetoidle = 1;
        idle.timetoLive = 60;
        test.put(engine, idle, "4");
        assertEquals("1", engine.get(test.to("a"), true));
        assertEquals(CacheEngineTest.set("a", "b", "user1", "idle"), CacheEngineTest.ids(engine.getAllCacheIds(test.to(null), true)));

        Thread.sleep(3500);
        assertNull(engine.get(test.to("idle"), true));
        assertEquals(CacheEngineTest.set("a", "b", "user1"), CacheEngineTest.ids(engine.getAllCacheIds(test.to(null), true)));
        // The pattern user* removes user1. With exact set, b is removed as that one id, which
        // leaves only a.
        assertTrue(engine.remove(test.to("user*")));
        CacheTO exact = test.to("b");
        exact.exact = true;
        assertTrue(engine.remove(exact));
        assertEquals(CacheEngineTest.set("a"), CacheEngineTest.ids(engine.getAllCacheIds(test.to(null), true)));
        // clearCache empties the whole OBJECT region, so the id list ends up empty.
        engine.clearCache("OBJECT");
        assertEquals(0, engine.getAllCacheIds(test.to(null), true).size());
    }
}
