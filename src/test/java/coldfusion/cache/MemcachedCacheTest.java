package coldfusion.cache;

import coldfusion.cache.memcached.GenericMemcachedCache;
import coldfusion.tagext.io.cache.GenericCache;

import java.io.IOException;

import net.spy.memcached.MemcachedClient;

import org.junit.BeforeClass;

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
}
