// Stand-in for the host's class: holds the application-specific engines that the host has made.
package coldfusion.tagext.io.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GenericCacheFactory {
    private static final Map<String, GenericCache> cacheManagerMap = new ConcurrentHashMap<>();

    public static Map<String, GenericCache> getCacheManagerMap() {
        return cacheManagerMap;
    }
}
