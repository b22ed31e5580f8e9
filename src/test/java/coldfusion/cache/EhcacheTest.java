package coldfusion.cache;

import coldfusion.cache.ehcache.GenericEhcache;
import coldfusion.tagext.io.cache.GenericCache;

import java.io.IOException;

import net.sf.ehcache.Cache;

public class EhcacheTest extends CacheEngineTest {

    @Override
    protected GenericCache newServerEngine() {
        return new GenericEhcache();
    }

    @Override
    protected GenericCache newAppEngine(String appName, long timeToLive) throws IOException {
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
        return ((Cache) engine.getCache(app, "OBJECT", region)).getMemoryStoreSize();
    }
}
