package coldfusion.cache;

import coldfusion.cache.jcs.GenericJCSCache;
import coldfusion.tagext.io.cache.GenericCache;

import java.io.IOException;

import org.apache.commons.jcs.access.CacheAccess;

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
}
