/*
 * Runs the shared checks against the JCS engine and adds one JCS-only check of disk settings.
 * Application engines are built from a properties file that sets TIMETOLIVESECONDS. JCS lists no
 * template objects, and the library object it hands out is a CacheAccess.
 */
package coldfusion.cache;

import static org.junit.Assert.assertEquals;

import coldfusion.cache.jcs.GenericJCSCache;
import coldfusion.tagext.io.cache.GenericCache;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.jcs.access.CacheAccess;
import org.junit.Test;

public class JCSCacheTest extends CacheEngineTest {

    @Override
    protected GenericCache newServerEngine() {
        return new GenericJCSCache();
    }

    @Override
    protected GenericCache newAppEngine(String appName, long timeToLive) throws IOException {
        return new GenericJCSCache(writeFile("app.properties", "TIMETOLIVESECONDS=" + timeToLive).getPath(), appName, null);
    }

    @Override
    protected String engineName() {
        return "JCS";
    }

    @Override
    protected Class<?> rawType() {
        return CacheAccess.class;
    }

    @Override
    protected boolean listsTemplateObjects() {
        return false;
    }

    // C1
    @Test
    public void diskStoreAttachesAnIndexedDiskCache() {
        GenericCache engine = server();
        File dir = TestServers.tempDir("objects");
        // DISKSTORE and DISKPERSISTENT set on the OBJECT region must read back with the directory
        // as an absolute path. The same holds for a directory passed to createCache.
        engine.setCacheProperties(struct("DISKSTORE", dir.getPath(), "DISKPERSISTENT", true), "OBJECT");
        Map object = (Map) engine.getCacheProperties("OBJECT").get(0);
        assertEquals(true, object.get("DISKPERSISTENT"));
        assertEquals(dir.getAbsolutePath(), object.get("DISKSTORE"));
        File other = TestServers.tempDir("region");
        engine.createCache("ondisk", "OBJECT", other.getPath(), null);
        assertEquals(other.getAbsolutePath(), ((Map) engine.getCacheProperties("ondisk").get(0)).get("DISKSTORE"));
    }
}
