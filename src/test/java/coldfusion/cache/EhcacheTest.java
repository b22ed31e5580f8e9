/*
 * Runs the shared engine checks against the Ehcache engine and adds Ehcache-only ones. Application
 * engines are built from an ehcache.xml whose default cache carries the requested
 * timeToLiveSeconds. The overrides record where Ehcache differs: it makes no standard regions at
 * start, its template metadata has no OBJECTS list, and memory counts come from the library Cache
 * itself. A second test starts a child JVM running EhcacheShutdown to check that every
 * CacheManager is stopped at exit.
 */
package coldfusion.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.cache.ehcache.GenericEhcache;
import coldfusion.tagext.io.cache.CacheExceptions;
import coldfusion.tagext.io.cache.GenericCache;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.sf.ehcache.Cache;

import org.junit.Test;

public class EhcacheTest extends CacheEngineTest {

    @Override
    protected GenericCache newServerEngine() {
        return new GenericEhcache();
    }

    @Override
    protected GenericCache newAppEngine(String appName, long timeToLive) throws IOException {
        // Only timeToLiveSeconds varies. maxElementsInMemory 1000 and timeToIdleSeconds 300 are
        // fixed, and eternal is false so the times apply.
        return new GenericEhcache(writeFile("ehcache.xml", "<ehcache><defaultCache maxElementsInMemory=\"1000\" eternal=\"false\""
                + " timeToIdleSeconds=\"300\" timeToLiveSeconds=\"" + timeToLive + "\"/></ehcache>").getPath(), appName);
    }

    @Override
    protected String engineName() {
        return "Ehcache";
    }

    @Override
    protected boolean makesDefaultCaches() {
        return false;
    }

    @Override
    protected Class<?> rawType() {
        return Cache.class;
    }

    @Override
    protected boolean listsTemplateObjects() {
        return false;
    }

    @Override
    protected long inMemoryCount(GenericCache engine, String region) {
        // getMemoryStoreSize counts only entries held in memory, which is what the eviction check
        // in setsAndReadsProperties needs.
        return ((Cache) engine.getCache(app, "OBJECT", region)).getMemoryStoreSize();
    }

    // E1
    @Test
    public void ehcacheSettings() {
        GenericCache engine = server();
        // Ehcache's own camel-case setting names are accepted by createCache and read back under
        // upper-case keys.
        engine.createCache("withprops", "OBJECT", null, struct("timeToLiveSeconds", 123, "memoryEvictionPolicy", "FIFO"));
        Map props = (Map) engine.getCacheProperties("withprops").get(0);
        assertEquals(123, number(props.get("TIMETOLIVESECONDS")));
        assertEquals("FIFO", props.get("MEMORYEVICTIONPOLICY"));
        assertEquals("ANY", props.get("OBJECTTYPE"));
        // A path as the third argument gives the region a disk store. The put and get then check
        // the region still works.
        engine.createCache("withdisk", "OBJECT", TestServers.tempDir("disk").getPath(), null);
        put(engine, to("withdisk", "OBJECT", "k"), "v");
        assertEquals("v", engine.get(to("withdisk", "OBJECT", "k"), true));

        // maxElementsInMemory is given as the Double 7.0 and must come back as 7.
        engine.setCacheProperties(struct("timeToLiveSeconds", 50, "maxElementsInMemory", 7.0, "memoryEvictionPolicy", "LFU"), "template");
        Map template = (Map) engine.getCacheProperties("template").get(0);
        assertEquals(50, number(template.get("TIMETOLIVESECONDS")));
        assertEquals(7, number(template.get("MAXELEMENTSINMEMORY")));
        assertEquals("LFU", template.get("MEMORYEVICTIONPOLICY"));
        assertEquals("TEMPLATE", template.get("NAME"));
        // A value that is not a number is refused with InvalidCacheSettingsException.
        expect(CacheExceptions.InvalidCacheSettingsException.class,
                () -> engine.setCacheProperties(struct("timeToLiveSeconds", "soon"), "template"));
        // Unlike setCacheProperties, setMaxElementsInMemory takes the full app-prefixed name.
        engine.setMaxElementsInMemory(app + "TEMPLATE", 9);
        assertEquals(9, number(((Map) engine.getCacheProperties("template").get(0)).get("MAXELEMENTSINMEMORY")));
    }

    // E2
    @Test
    public void shutdownAgentStopsEveryManager() throws Exception {
        File settings = writeFile("ehcache.xml", "<ehcache name=\"shutdown\"><defaultCache maxElementsInMemory=\"100\" eternal=\"false\"/></ehcache>");
        // Uses the running JVM's java binary and class path so the child loads the same classes.
        // Stderr is merged so any failure shows in the assertion message.
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                EhcacheShutdown.class.getName(), settings.getPath()).redirectErrorStream(true).start();
        // Reads the output to end of stream before waitFor, so a full pipe can't stall the child.
        String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        child.waitFor();
        assertTrue(output, output.contains("managers: STATUS_SHUTDOWN STATUS_SHUTDOWN"));
    }
}
