/*
 * Runs one shared set of behaviour checks against any GenericCache engine. Each subclass says how
 * to build the server-wide and per-application engines, and gives a few engine-specific answers.
 * Before every test, newRequest picks a fresh application name and page file and installs them as
 * the current FusionContext, so entries left by earlier tests sit under other application
 * prefixes. The server-wide engine is built on first use and kept in a static field. The to
 * helpers stamp every CacheTO with the current app. Results are compared through the number, ids
 * and find helpers.
 */
package coldfusion.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.tagext.io.cache.CacheExceptions;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.GenericCache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

/**
 * The jobs that every engine has, run as the host runs them: each test plays one request of a new
 * application against the server-wide engine (or one it makes for the application).
 */
public abstract class CacheEngineTest {
    /**
     * Counter behind the app names. It is static so it keeps rising across test instances, since
     * JUnit makes a new instance for every test; names run app1, app2 and so on.
     */
    private static int apps;
    /**
     * Built on the first call to server() and reused by every later test in the JVM, so state one
     * test leaves in it is still there for the next; that is why each test works under a new app
     * name.
     */
    private static GenericCache server;
    /**
     * Application name of the current request. The to helpers copy it into every CacheTO, and a
     * test may reassign it to act as a second application in the same engine.
     */
    protected String app;
    /**
     * Temp file whose path is the request's page. Its modification time decides whether a cached
     * TEMPLATE entry is still fresh, as templateOlderThanItsPageIsAMiss shows.
     */
    protected File page;

    /** The engine as the host makes it server-wide. */
    protected abstract GenericCache newServerEngine();

    /** The engine as the host makes it for one application, whose settings file gives this time to live. */
    protected abstract GenericCache newAppEngine(String appName, long timeToLive) throws IOException;

    /**
     * Expected value of getEngine and of the ENGINE column in monitoring rows.
     */
    protected abstract String engineName();

    /** The library's type that getCache hands out. */
    protected abstract Class<?> rawType();

    /** Whether the engine makes the standard caches when it starts. */
    protected boolean makesDefaultCaches() {
        // Ehcache returns false, so startsServerWideAndForOneApplication skips the check for the
        // OBJECT, TEMPLATE and QUERY regions.
        return true;
    }

    /** Whether the template metadata lists its OBJECTS. */
    protected boolean listsTemplateObjects() {
        // JCS and Ehcache return false, so applicationMetadata skips the per-entry template rows.
        return true;
    }

    /** How many entries a region holds in memory. */
    protected long inMemoryCount(GenericCache engine, String region) {
        // The default lists the region's ids with the second argument false and counts them.
        // Ehcache overrides it to read its memory store size directly.
        return engine.getAllCacheIds(to(region, "OBJECT", null), false).size();
    }

    @Before
    public void newRequest() throws IOException {
        // Pre-increment makes the first name app1. A new name per test keeps each test's entries,
        // counters and regions apart in the shared server engine.
        app = "app" + (++apps);
        page = File.createTempFile("page", ".cfm");
        page.deleteOnExit();
        // Backdates the page by a minute so an entry cached now is newer than the page.
        // templateOlderThanItsPageIsAMiss later moves it a minute into the future to make the same
        // entry stale.
        page.setLastModified(System.currentTimeMillis() - 60000);
        // createCache, cacheExists and the property calls take no application argument and yield
        // app-prefixed names, so this must run before any engine call in the test.
        FusionContext.setCurrent(new FusionContext(app, page.getPath()));
    }

    protected GenericCache server() {
        // The engine is made only on first use, so a test class that never calls server() makes
        // none.
        if (server == null) {
            server = newServerEngine();
        }
        return server;
    }

    /**
     * region is the cache name without the application prefix; tests pass null to use the standard
     * region of type. The app field is read at call time, so reassigning app first switches the
     * application.
     */
    protected CacheTO to(String region, String type, Object id) {
        CacheTO to = new CacheTO();
        to.setKey(region);
        to.setAppname(app);
        to.setObjecttype(type);
        to.setId(id);
        return to;
    }

    protected CacheTO to(Object id) {
        // Shorthand for an id in the standard OBJECT region.
        return to(null, "OBJECT", id);
    }

    protected void put(GenericCache engine, CacheTO to, Object value) {
        // The value travels on the CacheTO itself, so a transfer object reused for several puts
        // carries whatever value was set last.
        to.setValue(value);
        engine.put(to, true);
    }

    protected static long number(Object value) {
        // Folds whatever boxed numeric type the engine returned, Integer, Long or Double, into one
        // long, so assertEquals compares like with like.
        return Cast._long(value);
    }

    protected static Set<String> ids(List<?> ids) {
        // Compares id lists as string sets, so order and duplicates don't matter, and an id stored
        // as the integer 3 matches "3".
        return ids.stream().map(String::valueOf).collect(Collectors.toSet());
    }

    protected static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    protected static Struct struct(Object... pairs) {
        Struct struct = new Struct();
        // Takes key, value pairs in turn. An odd count throws ArrayIndexOutOfBoundsException at
        // the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            struct.put(pairs[i], pairs[i + 1]);
        }
        return struct;
    }

    protected static void expect(Class<? extends RuntimeException> type, Runnable call) {
        try {
            call.run();
            // fail throws an AssertionError, which is an Error and not a RuntimeException, so the
            // catch below never swallows it.
            fail("expected " + type.getSimpleName());
        } catch (RuntimeException e) {
            // Any other RuntimeException is rethrown so the test fails with its own trace.
            if (!type.isInstance(e)) {
                throw e;
            }
        }
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turns the checked interrupt into an unchecked exception so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    protected static Map find(List<?> structs, String key, Object value) {
        for (Object o : structs) {
            // Compares with value.equals, so value must not be null. The first matching map wins.
            if (value.equals(((Map) o).get(key))) {
                return (Map) o;
            }
        }
        // Lists the whole collection in the message. The return after it is never reached.
        fail("no entry with " + key + "=" + value + " in " + structs);
        return null;
    }

    protected static File writeFile(String name, String text) throws IOException {
        // Files go into the settings temp dir under a fixed name. A second call with the same name
        // overwrites the first, because Files.write truncates by default.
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
        // 77 reaches the engine only through the settings file newAppEngine writes. The TIMESPAN
        // of an entry put without its own time to live therefore shows the file was read.
        GenericCache appEngine = newAppEngine(app, 77);
        assertTrue(appEngine.isApplicationSpecificCache());
        if (makesDefaultCaches()) {
            // Region names carry the application prefix, for example app1OBJECT in the first test.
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
        // before and after bracket both puts, so each entry's update time, in epoch milliseconds,
        // must fall between them.
        long before = System.currentTimeMillis();
        put(engine, to("greeting"), "hello");
        put(engine, to(42), struct);
        long after = System.currentTimeMillis();
        assertEquals("hello", engine.get(to("greeting"), true));
        assertEquals(struct, engine.get(to(42), true));
        assertNull(engine.get(to("missing"), true));
        // Hit and miss counts belong to the region, not the entry. The gets of greeting and 42
        // make 2 hits and missing makes 1 miss, all read from greeting's metadata.
        Map metadata = engine.getMetadata(to("greeting"));
        assertEquals(2, number(metadata.get("CACHE_HITCOUNT")));
        assertEquals(1, number(metadata.get("CACHE_MISSCOUNT")));
        for (Object id : new Object[] { "greeting", 42 }) {
            long updated = engine.getUpdateTimeOfElement(to(id));
            assertTrue(updated >= before && updated <= after);
        }
    }

    // J2: a cached page older than its file is a miss
    @Test
    public void templateOlderThanItsPageIsAMiss() {
        GenericCache engine = server();
        put(engine, to(null, "TEMPLATE", "page"), "<html>");
        assertEquals("<html>", engine.get(to(null, "TEMPLATE", "page"), true));
        // With the page's time a minute ahead, the cached copy is older than its page, so the same
        // get now misses.
        page.setLastModified(System.currentTimeMillis() + 60000);
        assertNull(engine.get(to(null, "TEMPLATE", "page"), true));
    }

    // J3
    @Test
    public void entryMetadata() {
        GenericCache engine = server();
        put(engine, to("k"), "value");
        engine.get(to("k"), true);
        Map metadata = engine.getMetadata(to("k"));
        for (String key : new String[] { "TIMESPAN", "IDLETIME", "CREATEDTIME", "LASTHIT", "LASTUPDATED" }) {
            assertNotNull(key, metadata.get(key));
        }
        // One get gives HITCOUNT 1 for the entry and CACHE_HITCOUNT 1 for the region. The put
        // counts as neither a hit nor a miss.
        assertEquals(1, number(metadata.get("HITCOUNT")));
        assertTrue(number(metadata.get("SIZE")) > 0);
        assertEquals(1, number(metadata.get("CACHE_HITCOUNT")));
        assertEquals(0, number(metadata.get("CACHE_MISSCOUNT")));
        // NAME holds the region without the application prefix.
        assertEquals("OBJECT", metadata.get("NAME"));
    }

    // J4
    @Test
    public void listsAndCountsIds() {
        GenericCache engine = server();
        put(engine, to("a"), "1");
        put(engine, to("b"), "2");
        put(engine, to(3), "3");
        // Both values of the flag must list the same three ids here, and the count call must agree
        // with them.
        assertEquals(set("a", "b", "3"), ids(engine.getAllCacheIds(to(null), true)));
        assertEquals(set("a", "b", "3"), ids(engine.getAllCacheIds(to(null), false)));
        assertEquals(3, engine.getAllCacheIdsCount(to(null), true));
    }

    // J5
    @Test
    public void removesByIdPatternAndAll() {
        GenericCache engine = server();
        for (String id : new String[] { "user.1", "user.2", "userX3", "other" }) {
            put(engine, to(id), id);
        }
        CacheTO exact = to("user.1");
        // With exact set the id matches literally. The second remove returns false because nothing
        // was left to remove.
        exact.exact = true;
        assertTrue(engine.remove(exact));
        assertFalse(engine.remove(exact));
        assertNull(engine.get(to("user.1"), true));
        CacheTO pattern = to("USER.*");
        // Without exact the id acts as a pattern. The result shows that matching ignores case and
        // that the . matched the X of userX3, leaving only other.
        assertTrue(engine.remove(pattern));
        assertEquals(set("other"), ids(engine.getAllCacheIds(to(null), true)));
        // A null id removes every entry in the region.
        assertTrue(engine.remove(to(null)));
        assertEquals(0, engine.getAllCacheIds(to(null), true).size());
    }

    // J6
    @Test
    public void createsChecksAndRemovesRegions() {
        GenericCache engine = server();
        // A blank name is refused with an exception.
        expect(CacheExceptions.InvalidCacheNameException.class, () -> engine.createCache(" ", "OBJECT", null, null));
        // put needs the region to exist.
        expect(CacheExceptions.CacheNotFoundException.class, () -> put(engine, to("nosuch", "OBJECT", "k"), "v"));
        // A get from a missing region is a plain miss, null, not an exception.
        assertNull(engine.get(to("absent", "OBJECT", "k"), false));
        engine.createCache("mycache", "OBJECT", null, null);
        assertTrue(engine.cacheExists("mycache"));
        assertTrue(engine.cacheExists("mycache", "OBJECT"));
        // createCache takes the bare name and stores the region with the current app as prefix.
        assertTrue(Arrays.asList(engine.getAllCacheNames()).contains(app + "mycache"));
        engine.setCacheProperties(struct("TIMETOLIVESECONDS", 500), "mycache");
        put(engine, to("mycache", "OBJECT", "k"), "v");
        assertEquals("v", engine.get(to("mycache", "OBJECT", "k"), true));
        // The standard regions can't be dropped by name.
        expect(CacheExceptions.ImpicitCacheRegionDeletionException.class, () -> engine.removeCache("OBJECT"));
        engine.removeCache("mycache");
        assertFalse(engine.cacheExists("mycache"));
        // Removing twice throws, since the first call left nothing to remove.
        expect(CacheExceptions.CacheNotFoundException.class, () -> engine.removeCache("mycache"));

        // Recreating the name must give a fresh region: no entries, counters restarted, and the
        // 500 second time to live set before the removal gone. The get of k below makes the single
        // miss.
        engine.createCache("mycache", "OBJECT", null, null);
        assertNull(engine.get(to("mycache", "OBJECT", "k"), true));
        put(engine, to("mycache", "OBJECT", "k2"), "v");
        Map metadata = engine.getMetadata(to("mycache", "OBJECT", "k2"));
        assertEquals(0, number(metadata.get("CACHE_HITCOUNT")));
        assertEquals(1, number(metadata.get("CACHE_MISSCOUNT")));
        assertTrue(number(((Map) engine.getCacheProperties("mycache").get(0)).get("TIMETOLIVESECONDS")) != 500);
    }

    // J7
    @Test
    public void setsAndReadsProperties() {
        GenericCache engine = server();
        // With a null name the settings reach all three standard regions. The Double 500.0 must be
        // taken as a number.
        engine.setCacheProperties(struct("TIMETOLIVESECONDS", 500.0, "TIMETOIDLESECONDS", 400, "MAXELEMENTSINMEMORY", 5000), null);
        // A second call changes only the keys it names: time to live becomes 600, while idle time
        // 400 and 5000 elements stay.
        engine.setCacheProperties(struct("TIMETOLIVESECONDS", 600), null);
        List all = engine.getCacheProperties(null);
        assertEquals(3, all.size());
        for (String type : new String[] { "OBJECT", "TEMPLATE", "QUERY" }) {
            Map props = find(all, "OBJECTTYPE", type);
            assertEquals(600, number(props.get("TIMETOLIVESECONDS")));
            assertEquals(400, number(props.get("TIMETOIDLESECONDS")));
            assertEquals(5000, number(props.get("MAXELEMENTSINMEMORY")));
        }
        // The region name is matched regardless of case, so object reaches OBJECT.
        engine.setCacheProperties(struct("TIMETOLIVESECONDS", 700.0), "object");
        Map object = (Map) engine.getCacheProperties("object").get(0);
        assertEquals("OBJECT", object.get("NAME"));
        assertEquals(700, number(object.get("TIMETOLIVESECONDS")));
        put(engine, to("k"), "v");
        Map metadata = engine.getMetadata(to("k"));
        // A new entry takes the region's settings as they are now: TIMESPAN 700 from the last call
        // and IDLETIME 400 from the first.
        assertEquals(700, number(metadata.get("TIMESPAN")));
        assertEquals(400, number(metadata.get("IDLETIME")));
        assertEquals(0, number(metadata.get("CACHE_HITCOUNT")));

        engine.createCache("small", "OBJECT", null, null);
        engine.setCacheProperties(struct("MAXELEMENTSINMEMORY", 5, "TIMETOIDLESECONDS", 300), "small");
        Map small = (Map) engine.getCacheProperties("small").get(0);
        // A region made with createCache reports its type as ANY, not OBJECT.
        assertEquals("ANY", small.get("OBJECTTYPE"));
        assertEquals(300, number(small.get("TIMETOIDLESECONDS")));
        // Twenty puts into a region capped at 5 must evict at least 15 from memory, yet the
        // newest, item19, must still be readable.
        for (int i = 0; i < 20; i++) {
            put(engine, to("small", "OBJECT", "item" + i), "v" + i);
        }
        assertTrue(inMemoryCount(engine, "small") <= 5);
        assertEquals("v19", engine.get(to("small", "OBJECT", "item19"), true));
    }

    // J8
    @Test
    public void applicationMetadata() {
        GenericCache engine = server();
        put(engine, to("a"), "1");
        put(engine, to("b"), "2");
        engine.get(to("a"), true);
        // One hit on a and one miss on zz must give a HITRATIO strictly between 0 and 1.
        engine.get(to("zz"), true);
        put(engine, to(null, "TEMPLATE", "page"), "<html>");
        engine.get(to(null, "TEMPLATE", "page"), true);

        // With the app name the list's first row is this application's. With null every
        // application is listed, so find picks this app's row out.
        Map object = (Map) engine.getObjectCacheMetadata(app).get(0);
        assertEquals(app, object.get("APPLICATIONNAME"));
        assertEquals(1, number(object.get("CACHE_HITCOUNT")));
        assertEquals(1, number(object.get("CACHE_MISSCOUNT")));
        double ratio = ((Number) object.get("HITRATIO")).doubleValue();
        assertTrue(ratio > 0 && ratio < 1);
        // NUMBER counts stored entries, 2, not lookups.
        assertEquals(2, number(object.get("NUMBER")));
        assertTrue(number(object.get("CACHESIZE")) > 0);
        List objects = (List) object.get("OBJECTS");
        assertEquals(set("a", "b"), ids((List<?>) objects.stream().map(o -> ((Map) o).get("ID")).collect(Collectors.toList())));
        Map a = find(objects, "ID", "a");
        assertEquals(1, number(a.get("HITCOUNT")));
        assertTrue(number(a.get("SIZE")) > 0);
        find(engine.getObjectCacheMetadata(null), "APPLICATIONNAME", app);

        Map template = (Map) engine.getTemplateCacheMetadata(app).get(0);
        assertEquals(app, template.get("APPLICATIONNAME"));
        assertEquals(1, number(template.get("CACHE_HITCOUNT")));
        assertEquals(1, number(template.get("NUMBER")));
        if (listsTemplateObjects()) {
            Map row = (Map) ((List) template.get("OBJECTS")).get(0);
            assertEquals(1, number(row.get("HITCOUNT")));
            assertTrue(number(row.get("SIZE")) > 0);
        }
        find(engine.getTemplateCacheMetadata(null), "APPLICATIONNAME", app);
    }

    // J9
    @Test
    public void monitoringOfServerAndApplicationEngines() throws IOException {
        GenericCache engine = server();
        put(engine, to("k"), "v");
        engine.get(to("k"), true);
        // Monitoring rows hold the region's full name, app plus OBJECT, in APPLICATIONNAME.
        Map row = find(engine.getAllCacheMetadataForMonitoring(true), "APPLICATIONNAME", app + "OBJECT");
        assertEquals(engineName(), row.get("ENGINE"));
        assertEquals(1, number(row.get("NUMBER")));
        assertEquals(1, number(row.get("CACHE_HITCOUNT")));
        assertTrue(number(row.get("CACHESIZE")) > 0);

        GenericCache appEngine = newAppEngine(app, 60);
        put(appEngine, to("k"), "v");
        // An application engine asked with false lists only its own regions, each prefixed with
        // this app. Asked with true, it returns an empty list.
        List rows = appEngine.getAllCacheMetadataForMonitoring(false);
        assertFalse(rows.isEmpty());
        for (Object o : rows) {
            assertTrue(String.valueOf(((Map) o).get("APPLICATIONNAME")).startsWith(app));
        }
        assertTrue(appEngine.getAllCacheMetadataForMonitoring(true).isEmpty());
    }

    // J10
    @Test
    public void clearsARegionForEveryApplication() {
        GenericCache engine = server();
        String first = app;
        put(engine, to("k"), "v");
        engine.createCache("mycache", "OBJECT", null, null);
        put(engine, to("mycache", "OBJECT", "k"), "v");
        // Reassigning app and the context makes the next put belong to a second application, the
        // first name plus b, in the same server engine.
        app = first + "b";
        FusionContext.setCurrent(new FusionContext(app, page.getPath()));
        put(engine, to("k"), "v");

        // Given a full prefixed name, clearCache empties only that one region, so the first app's
        // OBJECT entry k survives.
        engine.clearCache(first + "mycache");
        app = first;
        assertEquals(0, engine.getAllCacheIds(to("mycache", "OBJECT", null), true).size());
        assertEquals(1, engine.getAllCacheIds(to("k"), true).size());
        // A bare standard type clears that region for every application: k is gone for both the
        // first app and the b app.
        engine.clearCache("OBJECT");
        assertNull(engine.get(to("k"), true));
        app = first + "b";
        assertNull(engine.get(to("k"), true));
    }

    // J11
    @Test
    public void entriesExpireAfterTheirTimeToLiveAndIdleTime() {
        GenericCache engine = server();
        CacheTO shortLived = to("ttl");
        shortLived.timetoLive = 1;
        shortLived.timetoidle = 60;
        put(engine, shortLived, "v");
        CacheTO idle = to("idle");
        idle.timetoLive = 60;
        idle.timetoidle = 1;
        put(engine, idle, "v");
        put(engine, to("kept"), "v");
        assertEquals("v", engine.get(to("ttl"), true));
        // Sleeping 2.3 seconds clears both one-second limits with margin. ttl expires even though
        // it was read once, idle sat unread past its idle time, and kept has the default limits.
        sleep(2300);
        assertNull(engine.get(to("ttl"), true));
        assertNull(engine.get(to("idle"), true));
        assertEquals("v", engine.get(to("kept"), true));
    }

    // J12
    @Test
    public void worksAgainAfterReset() {
        GenericCache engine = server();
        put(engine, to("before"), "v");
        // The test asserts only that reset leaves the engine usable for puts and gets, not what
        // became of before.
        engine.reset();
        put(engine, to("after"), "v2");
        assertEquals("v2", engine.get(to("after"), true));
    }

    // J13
    @Test
    public void handsOutTheLibrarysCache() {
        put(server(), to("k"), "v");
        // A null region selects the standard OBJECT region. The object handed out is checked only
        // by its type.
        assertTrue(rawType().isInstance(server().getCache(app, "OBJECT", null)));
    }
}
