// Stand-in for the host's class: the abstract engine type through which the host calls each cache engine.
package coldfusion.tagext.io.cache;

import coldfusion.runtime.Cast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class GenericCache {

    public abstract Object getMetadata();

    public abstract Map getMetadata(CacheTO xObj);

    public abstract void setCacheProperties(Map map, String region);

    public abstract List getCacheProperties(String region);

    public abstract Object createCache(String region, String objType, String diskStore, Map properties);

    public abstract boolean cacheExists(String region);

    public boolean cacheExists(String region, String type) {
        return cacheExists(region);
    }

    public abstract Object get(CacheTO xObj, boolean throwError, Long within);

    public abstract Object get(CacheTO xObj, boolean throwError);

    public abstract void put(CacheTO xObj, boolean throwOnError);

    public abstract boolean remove(CacheTO xObj);

    public abstract long getUpdateTimeOfElement(CacheTO xObj);

    public abstract List getObjectCacheMetadata(String appName);

    public abstract List getTemplateCacheMetadata(String appName);

    public abstract List getAllCacheIds(CacheTO xObj, boolean accurate);

    public int getAllCacheIdsCount(CacheTO xObj, boolean accurate) {
        return getAllCacheIds(xObj, accurate).size();
    }

    public abstract void setMaxElementsInMemory(String cacheKey, int count);

    public abstract void clearCache(String region);

    public abstract ArrayList getAllCacheMetadataForMonitoring(boolean server);

    public abstract void removeCache(String region);

    public abstract String[] getAllCacheNames();

    public abstract boolean isApplicationSpecificCache();

    public abstract Object getCache(String appname, String objecttype, String region);

    public abstract void reset();

    public abstract String getEngine();

    protected String toStringValue(Object value, Object fallback) {
        if (value == null) {
            return fallback == null ? null : fallback.toString();
        }
        return value.toString();
    }

    protected Boolean toBooleanValue(Object value, Object fallback) {
        return value == null ? (fallback == null ? null : Cast._boolean(fallback)) : Cast._boolean(value);
    }

    protected Integer toIntValue(Object value, Object fallback) {
        return value == null ? (fallback == null ? null : Cast._int(fallback)) : Cast._int(value);
    }

    protected Long toLongValue(Object value, Object fallback) {
        return value == null ? (fallback == null ? null : Cast._long(fallback)) : Cast._long(value);
    }

    protected Float toFloatValue(Object value, Object fallback) {
        Object v = value == null ? fallback : value;
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).floatValue() : Float.valueOf(v.toString().trim());
    }
}
