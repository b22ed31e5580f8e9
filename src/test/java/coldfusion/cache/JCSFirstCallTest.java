/*
 * Uses a JCSCacheTest instance only for its request setup and CacheTO helpers, and builds its own
 * engine rather than the shared one.
 */
package coldfusion.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import coldfusion.cache.jcs.GenericJCSCache;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.GenericCache;

import org.junit.Test;

/** In a JVM of its own: a fresh JCS engine whose first call is createCache still reads the lib dir's cache.ccf. */
public class JCSFirstCallTest {

    @Test
    public void createCacheFirstReadsTheLibDirSettings() throws Exception {
        CacheEngineTest t = new JCSCacheTest();
        t.newRequest();
        // This is a new engine, not server(), so createCache really is its first call.
        GenericCache engine = new GenericJCSCache();
        engine.createCache("fresh", "OBJECT", null, null);
        CacheTO to = t.to("fresh", "OBJECT", "k");
        to.timetoLive = 1;
        to.timetoidle = 60;
        t.put(engine, to, "v");
        assertEquals("v", engine.get(t.to("fresh", "OBJECT", "k"), true));
        // 2.2 seconds outlasts the one-second time to live, so the null read shows the entry
        // expired.
        CacheEngineTest.sleep(2200);
        assertNull(engine.get(t.to("fresh", "OBJECT", "k"), true));
    }
}
