package coldfusion.cache;

import coldfusion.cache.redis.GenericRedisCache;
import coldfusion.tagext.io.cache.GenericCache;

import java.io.IOException;

import org.junit.BeforeClass;

public class RedisCacheTest extends CacheEngineTest {

    @BeforeClass
    public static void startRedis() {
        TestServers.redis();
    }

    @Override
    protected GenericCache newServerEngine() {
        return new GenericRedisCache();
    }

    @Override
    protected GenericCache newAppEngine(String appName, long timeToLive) throws IOException {
        return new GenericRedisCache(writeFile("app.properties", "TIMETOLIVESECONDS=" + timeToLive).getPath(), appName, null, false);
    }

    @Override
    protected String engineName() {
        return "Redis";
    }
}
