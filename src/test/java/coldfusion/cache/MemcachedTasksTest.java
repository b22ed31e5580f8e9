/*
 * Checks the memcached engine's background tasks, which need an engine started with its own
 * settings and so run in a separate JVM. Before any engine exists, the class seeds memcached
 * directly with a region-name set and a key list holding a duplicate. It then writes a settings
 * file with lazy idle eviction off and a one-second check interval, and only then builds the
 * engine. The refresh result is captured one second later into a static field, since later tests
 * change the store. Each test uses a MemcachedCacheTest instance only for request setup and
 * CacheTO helpers.
 */
package coldfusion.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import coldfusion.cache.memcached.GenericMemcachedCache;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.GenericCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.CachedData;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.transcoders.Transcoder;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The memcached engine's scheduled tasks, in a JVM of their own: the refresh task (first run when
 * the first engine starts) and the cleanup task (each second, MAXIDLELAZYEVICTION=false).
 */
public class MemcachedTasksTest {
    /**
     * Shared by all tests and built once in startWithDuplicatedKeys.
     */
    private static GenericCache engine;
    /**
     * A plain client on the same servers, used to seed and read keys directly beneath the engine.
     */
    private static MemcachedClient raw;
    private static String refreshedKeys;
    /**
     * Its newRequest gives each test a new app name.
     */
    private final CacheEngineTest t = new MemcachedCacheTest();

    @Before
    public void newRequest() throws IOException {
        t.newRequest();
    }

    @BeforeClass
    public static void startWithDuplicatedKeys() throws Exception {
        TestServers.memcached();
        raw = new MemcachedClient(AddrUtil.getAddresses(System.getProperty("memcached.servers")));
        // Seeded in the form the refresh task reads: a set of region names, and for each region a
        // string of space-separated keys, here with dupOBJECT:a twice.
        raw.set("mc_cache_names", 0, new HashSet<>(Collections.singleton("dupOBJECT"))).get();
        raw.set("dupOBJECT", 0, " dupOBJECT:a dupOBJECT:a dupOBJECT:b").get();
        File settings = CacheEngineTest.writeFile("memcachedcache.properties", "MAXIDLELAZYEVICTION=false\nIDLETIMECHECKTHREADINTERVAL=1\n");
        // cache.libdir points the engine at the settings directory only while it is constructed.
        // It is cleared right after so no later engine picks it up.
        System.setProperty("cache.libdir", settings.getParent());
        engine = new GenericMemcachedCache();
        System.clearProperty("cache.libdir");
        // The first refresh run starts with the engine. One second is allowed for it before the
        // key list is read back.
        CacheEngineTest.sleep(1000);
        refreshedKeys = (String) raw.get("dupOBJECT");
    }

    // M3
    @Test
    public void refreshTaskDropsDuplicatedKeys() {
        // Trimming and splitting on runs of spaces accept any spacing, and sorting makes order
        // irrelevant.
        String[] keys = refreshedKeys.trim().split(" +");
        Arrays.sort(keys);
        assertEquals(Arrays.asList("dupOBJECT:a", "dupOBJECT:b"), Arrays.asList(keys));
    }

    // J11: the cleanup task, also after memcached was flushed
    @Test
    public void cleanupTaskRemovesIdleEntries() {
        // reset flushes the store. Waiting 1.5 seconds lets at least one cleanup tick run on the
        // emptied store before any entries are added.
        engine.reset();
        CacheEngineTest.sleep(1500);
        CacheTO idle = t.to("idle");
        idle.timetoidle = 1;
        idle.timetoLive = 60;
        t.put(engine, idle, "v");
        t.put(engine, t.to("kept"), "v");
        // 3.5 seconds spans several one-second ticks past idle's one-second idle time, so the
        // cleanup task must have removed idle, while kept, with default limits, stays.
        CacheEngineTest.sleep(3500);
        assertEquals(CacheEngineTest.set("kept"), CacheEngineTest.ids(engine.getAllCacheIds(t.to(null), false)));
    }

    // M1
    @Test
    public void entriesThatBreakTheFilterReadAsNullAndAreRemoved() throws Exception {
        t.put(engine, t.to("good"), "v");
        t.put(engine, t.to("bad"), "v");
        // the engine's writes are asynchronous: its read waits for them, so none lands after ours
        assertEquals("v", engine.get(t.to("bad"), true));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new int[1]);
        }
        // Java serialization writes an array's length as a big-endian int just before its
        // elements, so for one int the length occupies bytes length-8 to length-5.
        byte[] data = bytes.toByteArray();
        // the array now claims 2^31-1 elements
        data[data.length - 8] = 0x7f;
        data[data.length - 7] = data[data.length - 6] = data[data.length - 5] = (byte) 0xff;
        // The bytes are stored under the engine's key form, app then OBJECT:bad, with the flags
        // RawSerialized sets, so the engine reads them as a serialized object.
        raw.set(t.app + "OBJECT:bad", 0, data, new RawSerialized()).get();

        // Stderr is captured so the engine's warning can be checked, and it is restored in finally
        // even if the read throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            assertNull(engine.get(t.to("bad"), true));
            // The 2.5 second wait gives the engine time to drop the bad key from its id list
            // before that is checked.
            CacheEngineTest.sleep(2500);
        } finally {
            System.setErr(err);
        }
        // The bad read must give null and log a security warning rather than throw, and the good
        // entry beside it must be unharmed.
        assertTrue(log.toString().contains("[security] WARN"));
        assertFalse(CacheEngineTest.ids(engine.getAllCacheIds(t.to(null), false)).contains("bad"));
        assertEquals("v", engine.get(t.to("good"), true));
    }

    /** Writes bytes as they are, flagged as a serialized Java object. */
    private static final class RawSerialized implements Transcoder<byte[]> {
        public boolean asyncDecode(CachedData d) {
            return false;
        }

        public CachedData encode(byte[] o) {
            // The bytes go out untouched, with flag 1 and the largest size the client allows.
            return new CachedData(1, o, CachedData.MAX_SIZE);
        }

        public byte[] decode(CachedData d) {
            return d.getData();
        }

        public int getMaxSize() {
            return CachedData.MAX_SIZE;
        }
    }
}
