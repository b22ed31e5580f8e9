package coldfusion.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.GenericCache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The jobs that every engine has, run as the host runs them: each test plays one request of a new
 * application against the server-wide engine (or one it makes for the application).
 */
public abstract class CacheEngineTest {
    private static int apps;
    private static GenericCache server;
    protected String app;
    protected File page;

    /** The engine as the host makes it server-wide. */
    protected abstract GenericCache newServerEngine();

    /** The engine as the host makes it for one application, whose settings file gives this time to live. */
    protected abstract GenericCache newAppEngine(String appName, long timeToLive) throws IOException;

    protected abstract String engineName();

    /** Whether the engine makes the standard caches when it starts. */
    protected boolean makesDefaultCaches() {
        return true;
    }

    @Before
    public void newRequest() throws IOException {
        app = "app" + (++apps);
        page = File.createTempFile("page", ".cfm");
        page.deleteOnExit();
        page.setLastModified(System.currentTimeMillis() - 60000);
        FusionContext.setCurrent(new FusionContext(app, page.getPath()));
    }

    protected GenericCache server() {
        if (server == null) {
            server = newServerEngine();
        }
        return server;
    }

    protected CacheTO to(String region, String type, Object id) {
        CacheTO to = new CacheTO();
        to.setKey(region);
        to.setAppname(app);
        to.setObjecttype(type);
        to.setId(id);
        return to;
    }

    protected CacheTO to(Object id) {
        return to(null, "OBJECT", id);
    }

    protected void put(GenericCache engine, CacheTO to, Object value) {
        to.setValue(value);
        engine.put(to, true);
    }

    protected static long number(Object value) {
        return Cast._long(value);
    }

    protected static File writeFile(String name, String text) throws IOException {
        File file = new File(TestServers.tempDir("settings"), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        file.deleteOnExit();
        return file;
    }

    // J1
    @Test
    public void startsServerWideAndForOneApplication() throws IOException {
        GenericCache engine = server();
        assertEquals(engineName(), engine.getEngine());
        assertFalse(engine.isApplicationSpecificCache());
        GenericCache appEngine = newAppEngine(app, 77);
        assertTrue(appEngine.isApplicationSpecificCache());
        if (makesDefaultCaches()) {
            assertTrue(Arrays.asList(appEngine.getAllCacheNames()).containsAll(Arrays.asList(app + "OBJECT", app + "TEMPLATE", app + "QUERY")));
        }
        put(appEngine, to("k"), "v");
        assertEquals(77, number(appEngine.getMetadata(to("k")).get("TIMESPAN")));
    }

    // J2
    @Test
    public void putThenGetCountsHitsAndMisses() {
        GenericCache engine = server();
        Struct struct = new Struct();
        struct.put("name", "Alice");
        struct.put("age", 30);
        long before = System.currentTimeMillis();
        put(engine, to("greeting"), "hello");
        put(engine, to(42), struct);
        long after = System.currentTimeMillis();
        assertEquals("hello", engine.get(to("greeting"), true));
        assertEquals(struct, engine.get(to(42), true));
        assertNull(engine.get(to("missing"), true));
        Map metadata = engine.getMetadata(to("greeting"));
        assertEquals(2, number(metadata.get("CACHE_HITCOUNT")));
        assertEquals(1, number(metadata.get("CACHE_MISSCOUNT")));
        long updated = engine.getUpdateTimeOfElement(to("greeting"));
        assertTrue(updated >= before && updated <= after);
    }

    // J2: a cached page older than its file is a miss
    @Test
    public void templateOlderThanItsPageIsAMiss() {
        GenericCache engine = server();
        put(engine, to(null, "TEMPLATE", "page"), "<html>");
        assertEquals("<html>", engine.get(to(null, "TEMPLATE", "page"), true));
        page.setLastModified(System.currentTimeMillis() + 60000);
        assertNull(engine.get(to(null, "TEMPLATE", "page"), true));
    }
}
