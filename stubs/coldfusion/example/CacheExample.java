// The example: plays the host for one engine, storing and reading back the id=value pairs given to it.
package coldfusion.example;

import coldfusion.cache.ehcache.GenericEhcache;
import coldfusion.cache.jcs.GenericJCSCache;
import coldfusion.cache.memcached.GenericMemcachedCache;
import coldfusion.cache.redis.GenericRedisCache;
import coldfusion.filter.FusionContext;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.util.PasswordUtils;

public class CacheExample {

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: CacheExample redis|memcached|ehcache|jcs id=value ...");
            System.exit(2);
        }
        FusionContext.setCurrent(new FusionContext("example", "index.cfm"));
        if (System.getProperty("cache.seed") != null) {
            PasswordUtils.getInstance().publishSeed(System.getProperty("cache.seed"));
        }
        GenericCache engine;
        switch (args[0]) {
            case "redis": engine = new GenericRedisCache(); break;
            case "memcached": engine = new GenericMemcachedCache(); break;
            case "ehcache": engine = new GenericEhcache(); break;
            case "jcs": engine = new GenericJCSCache(); break;
            default: System.err.println("unknown engine " + args[0]); System.exit(2); return;
        }
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            CacheTO put = request(pair[0]);
            put.setValue(pair.length > 1 ? pair[1] : "");
            engine.put(put, true);
        }
        for (int i = 1; i < args.length; i++) {
            String id = args[i].split("=", 2)[0];
            System.out.println(id + " = " + engine.get(request(id), true));
            System.out.println(id + " metadata: " + engine.getMetadata(request(id)));
        }
        System.out.println("ids: " + engine.getAllCacheIds(request(null), true));
        System.out.println("monitoring: " + engine.getAllCacheMetadataForMonitoring(true));
        System.exit(0);
    }

    private static CacheTO request(String id) {
        CacheTO to = new CacheTO();
        to.setAppname("example");
        to.setObjecttype("OBJECT");
        to.setId(id);
        return to;
    }
}
