/*
 * Runs the shared checks against the memcached engine, starting a server once per class through
 * TestServers. Application engines read TIMETOLIVESECONDS from a properties file. The added cases
 * cover ids with spaces or long multibyte text, region names with spaces, counters dropped along
 * with their region, and times to live beyond thirty days. removeCacheDropsItsCounters reads
 * through the raw MemcachedClient to see the key holding a region's hit count.
 */
package coldfusion.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import coldfusion.cache.memcached.GenericMemcachedCache;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.GenericCache;

import java.io.IOException;
import java.util.Map;

import net.spy.memcached.MemcachedClient;

import org.junit.BeforeClass;
import org.junit.Test;

public class MemcachedCacheTest extends CacheEngineTest {

    @BeforeClass
    public static void startMemcached() {
        TestServers.memcached();
    }

    @Override
    protected GenericCache newServerEngine() {
        return new GenericMemcachedCache();
    }

    @Override
    protected GenericCache newAppEngine(String appName, long timeToLive) throws IOException {
        return new GenericMemcachedCache(writeFile("app.properties", "TIMETOLIVESECONDS=" + timeToLive).getPath(), appName, null);
    }

    @Override
    protected String engineName() {
        return "Memcached";
    }

    @Override
    protected Class<?> rawType() {
        return MemcachedClient.class;
    }

    // M2
    @Test
    public void idsWithSpacesAndLongKeys() {
        GenericCache engine = server();
        // A space-filled id, a 228-character id and two 100-character ids of three-byte characters
        // (300 bytes in UTF-8, past memcached's 250-byte key limit). Each must still round-trip
        // and be listed and removed by its own id.
        String[] ids = { "my id", "a b ".repeat(57), "\u6f22".repeat(100), "\u5b57".repeat(100) };
        for (String id : ids) {
            put(engine, to(id), "value of " + id);
        }
        for (String id : ids) {
            assertEquals("value of " + id, engine.get(to(id), true));
        }
        // Four distinct ids must list as four, so none of them was stored over another.
        assertEquals(4, engine.getAllCacheIds(to(null), true).size());
        assertTrue(ids(engine.getAllCacheIds(to(null), true)).contains("my id"));
        for (String id : ids) {
            CacheTO exact = to(id);
            exact.exact = true;
            assertTrue(engine.remove(exact));
        }
        assertEquals(0, engine.getAllCacheIds(to(null), true).size());
    }

    @Test
    public void regionNamesWithSpaces() {
        GenericCache engine = server();
        engine.createCache("price list", "OBJECT", null, null);
        assertTrue(engine.cacheExists("price list"));
        put(engine, to("price list", "OBJECT", "tea cup"), "v");
        put(engine, to("price list", "OBJECT", "tea pot"), "v");
        assertEquals("v", engine.get(to("price list", "OBJECT", "tea cup"), true));
        assertEquals(set("tea cup", "tea pot"), ids(engine.getAllCacheIds(to("price list", "OBJECT", null), false)));
        // The pattern tea c* removes tea cup and leaves tea pot.
        assertTrue(engine.remove(to("price list", "OBJECT", "tea c*")));
        assertEquals(set("tea pot"), ids(engine.getAllCacheIds(to("price list", "OBJECT", null), true)));
        engine.setCacheProperties(struct("TIMETOLIVESECONDS", 500), "price list");
        Map props = (Map) engine.getCacheProperties("price list").get(0);
        // NAME comes back without the application prefix and with its space kept.
        assertEquals("price list", props.get("NAME"));
        assertEquals(500, number(props.get("TIMETOLIVESECONDS")));
        engine.clearCache(app + "price list");
        assertEquals(0, engine.getAllCacheIds(to("price list", "OBJECT", null), true).size());
        engine.removeCache("price list");
        assertFalse(engine.cacheExists("price list"));
    }

    @Test
    public void removeCacheDropsItsCounters() {
        GenericCache engine = server();
        engine.createCache("counted", "OBJECT", null, null);
        put(engine, to("counted", "OBJECT", "k"), "v");
        engine.get(to("counted", "OBJECT", "k"), true);
        engine.removeCache("counted");
        // The engine kept this region's hit count in memcached under the prefixed region name plus
        // :MCSTATS_cache_hitcount. After removeCache that key must be gone.
        assertNull(((MemcachedClient) engine.getCache(app, "OBJECT", null)).get(app + "counted:MCSTATS_cache_hitcount"));
    }

    @Test
    public void timesToLiveAboveThirtyDaysAreKept() {
        GenericCache engine = server();
        CacheTO to = to("k");
        // 40 days is 3456000 seconds, above memcached's 30-day bound, beyond which an expiry is
        // read as a Unix time. The two reads check that the entry is there and stays.
        to.timetoLive = 40L * 24 * 60 * 60;
        put(engine, to, "v");
        assertEquals("v", engine.get(to("k"), true));
        assertEquals("v", engine.get(to("k"), true));
    }
}
