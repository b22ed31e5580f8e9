package coldfusion.cache;

import coldfusion.cache.jcs.GenericJCSCache;
import coldfusion.tagext.io.cache.GenericCache;

import java.io.IOException;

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
}
