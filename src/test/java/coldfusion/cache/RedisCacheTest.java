/*
 * Runs the shared cache-engine tests against GenericRedisCache, then adds cases only Redis has:
 * reads limited by age, connections kept usable after refused metadata calls, percent signs in
 * values, the per-second cleanup task, password-protected servers and the separate session-storage
 * settings. Every setting reaches the engine through system properties read when it is built. So
 * each test that changes one restores it in a finally block. redis.port is set back to the shared
 * server's port rather than cleared, because TestServers.redis() publishes that property only on
 * its first call and would not set it again.
 */
package coldfusion.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import coldfusion.cache.redis.GenericRedisCache;
import coldfusion.tagext.io.cache.CacheExceptions;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.util.PasswordUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import redis.clients.jedis.Jedis;

import redis.clients.jedis.JedisCommands;

import org.junit.BeforeClass;

public class RedisCacheTest extends CacheEngineTest {

    @BeforeClass
    public static void startRedis() {
        // Starts the shared redis-server once per JVM and publishes its port in redis.port; later
        // test classes get the same port back.
        TestServers.redis();
    }

    @Override
    protected GenericCache newServerEngine() {
        return new GenericRedisCache();
    }

    @Override
    protected GenericCache newAppEngine(String appName, long timeToLive) throws IOException {
        // The application engine reads its time to live from a properties file written for this
        // call. The trailing false keeps it on the cache settings, not the session storage ones.
        return new GenericRedisCache(writeFile("app.properties", "TIMETOLIVESECONDS=" + timeToLive).getPath(), appName, null, false);
    }

    @Override
    protected String engineName() {
        return "Redis";
    }

    @Override
    protected Class<?> rawType() {
        return JedisCommands.class;
    }

    /**
     * A server-wide engine, or the login session storage engine, whose lib dir turns lazy eviction
     * off, so that the cleanup task runs each second.
     */
    static GenericCache engineWithCleanupTask(boolean sessionStorage) throws IOException {
        // With lazy eviction off and a check interval of 1, the cleanup task runs about every
        // second. That makes the 3500 ms sleeps below long enough for several runs after a 1 s
        // idle limit passes.
        File settings = writeFile("rediscache.properties", "MAXIDLELAZYEVICTION=false\nIDLETIMECHECKTHREADINTERVAL=1\n");
        // The engine picks up its lib dir from cache.libdir while it is being built. Clearing the
        // property in finally sends later engines back to the default settings directory.
        System.setProperty("cache.libdir", settings.getParent());
        try {
            // true builds the session storage engine for the application sessions, which connects
            // through the redis.session.* properties instead of redis.*.
            return sessionStorage ? new GenericRedisCache(null, "sessions", null, true) : new GenericRedisCache();
        } finally {
            System.clearProperty("cache.libdir");
        }
    }

    // J2: an entry older than `within` ms is absent
    @Test
    public void getWithinTreatsOlderEntriesAsAbsent() {
        GenericCache engine = server();
        put(engine, to("k"), "v");
        // After 50 ms the entry is at least 50 ms old. A 10 ms limit (50 > 10) reports it absent,
        // while a 60000 ms limit still returns "v".
        sleep(50);
        assertNull(engine.get(to("k"), true, 10L));
        assertEquals("v", engine.get(to("k"), true, 60000L));
    }

    // J3: metadata of an unknown custom region is refused, and the connection goes back to the pool
    @Test
    public void metadataOfAnUnknownRegionReturnsItsConnection() {
        GenericCache engine = server();
        // Repeats the refused call 101 times so that any connection it failed to hand back would
        // pile up. The put and get afterwards can only succeed if connections are still available.
        for (int i = 0; i < 101; i++) {
            expect(CacheExceptions.CacheNotFoundException.class, () -> engine.getMetadata(to("nosuch", "OBJECT", "k")));
        }
        put(engine, to("k"), "v");
        assertEquals("v", engine.get(to("k"), true));
    }

    @Test
    public void valuesWithPercentSignsAreStoredAsTheyAre() {
        GenericCache engine = server();
        // %d and %% would change if the value ever passed through a format string; both must come
        // back exactly as stored.
        put(engine, to("a"), "100% sure %d");
        put(engine, to("b"), "50%% off");
        assertEquals("100% sure %d", engine.get(to("a"), true));
        assertEquals("50%% off", engine.get(to("b"), true));
        // A removal with a null id clears every entry of the region, so no ids remain afterwards.
        assertTrue(engine.remove(to(null)));
        assertEquals(0, engine.getAllCacheIds(to(null), true).size());
    }

    // J11: the cleanup task when MAXIDLELAZYEVICTION is false
    @Test
    public void cleanupTaskRemovesIdleEntries() throws IOException {
        GenericCache engine = engineWithCleanupTask(false);
        CacheTO idle = to("idle");
        // Idle limit 1 s and live limit 60 s, so during the 3.5 s sleep only the idle limit can
        // expire this entry.
        idle.timetoidle = 1;
        idle.timetoLive = 60;
        put(engine, idle, "v");
        put(engine, to("kept"), "v");
        sleep(3500);
        assertEquals(set("kept"), ids(engine.getAllCacheIds(to(null), true)));
        assertEquals(1, number(engine.getMetadata(to("kept")).get("CACHE_MISSCOUNT")));
        // getCache gives a Jedis connection here, which try-with-resources closes. The braces
        // around app + OBJECT form a Redis hash tag, and the current count of "1" shows the
        // removed idle entry was subtracted from the statistics.
        try (Jedis jedis = (Jedis) engine.getCache(app, "OBJECT", null)) {
            assertEquals("1", jedis.hget("{" + app + "OBJECT}", "redisstats_cache_currentcount"));
        }
        engine.remove(to(null));
        assertEquals(0, engine.getAllCacheIds(to(null), true).size());
    }

    // J11, R3: each engine with lazy eviction off runs its own cleanup task
    @Test
    public void cleanupTasksOfCacheAndSessionStorageEnginesBothRun() throws IOException {
        GenericCache cache = engineWithCleanupTask(false);
        // The session engine gets a redis-server of its own, so the two cleanup tasks work on
        // different servers.
        System.setProperty("redis.session.port", String.valueOf(TestServers.startRedis()));
        try {
            GenericCache session = engineWithCleanupTask(true);
            for (GenericCache engine : new GenericCache[] { cache, session }) {
                CacheTO idle = to("idle");
                idle.timetoidle = 1;
                idle.timetoLive = 60;
                put(engine, idle, "v");
            }
            sleep(3500);
            // Both idle entries are gone after 3.5 s, so each engine's task ran and neither
            // replaced the other.
            assertNull(cache.get(to("idle"), true));
            assertNull(session.get(to("idle"), true));
        } finally {
            System.clearProperty("redis.session.port");
        }
    }

    // R1
    @Test
    public void reachesARedisThatRequiresAPassword() throws Exception {
        int port = TestServers.startRedis("--requirepass", "s3cret");
        // The seed is published before the engine is built, and redis.password holds the password
        // encrypted with a key derived from that seed. The put only succeeds if the engine
        // decrypts it the same way.
        PasswordUtils.getInstance().publishSeed("host-seed");
        System.setProperty("redis.port", String.valueOf(port));
        System.setProperty("redis.password", encrypt("s3cret", "host-seed"));
        try {
            GenericCache engine = new GenericRedisCache();
            put(engine, to("k"), "v");
            assertEquals("v", engine.get(to("k"), true));
        } finally {
            System.clearProperty("redis.password");
            System.setProperty("redis.port", String.valueOf(TestServers.redis()));
        }
    }

    /**
     * The key is the SHA-256 digest of the UTF-8 seed, 32 bytes, so AES-256 in ECB mode with PKCS5
     * padding. For example, a 6-byte text pads to one 16-byte block, which Base64 turns into 24
     * characters.
     */
    private static String encrypt(String text, String seed) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    // R3
    @Test
    public void loginSessionStorageUsesTheSessionStorageSettings() {
        System.setProperty("redis.session.port", String.valueOf(TestServers.redis()));
        // Nothing listens on the free port given to redis.port, so the put and get succeed only if
        // the session engine connects through redis.session.port.
        System.setProperty("redis.port", String.valueOf(TestServers.freePort()));
        try {
            GenericCache engine = new GenericRedisCache(null, app, null, true);
            put(engine, to("k"), "v");
            assertEquals("v", engine.get(to("k"), true));
        } finally {
            System.clearProperty("redis.session.port");
            System.setProperty("redis.port", String.valueOf(TestServers.redis()));
        }
    }
}
