// Stand-in for the host's class: the key, naming, serialization and settings helpers that the engines share.
package coldfusion.tagext.io.cache;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Cast;
import coldfusion.util.CaseInsensitiveHashtable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CacheTagHelper {
    private static final String SERIALIZED_MARK = "__serialized__";
    private static final String REGEX_CHARS = ".+?^$()[]{}|\\";

    public static String getCacheKey(String region, String appname, String objecttype, String configFilePath) {
        String name = region != null ? region : (objecttype != null ? objecttype : "");
        return (appname == null ? "" : appname) + name;
    }

    public static String getCacheKey2(String region, String appname, String objecttype, String configFilePath) {
        return getCacheKey(region, appname, objecttype, configFilePath);
    }

    public static String calculateKeyHash(String key) {
        return key;
    }

    public static boolean isStandardCacheRegion(String region) {
        return region != null && (region.equalsIgnoreCase("OBJECT") || region.equalsIgnoreCase("TEMPLATE") || region.equalsIgnoreCase("QUERY"));
    }

    public static String getTrimmedCacheName(String name, String appname) {
        if (name != null && appname != null && name.startsWith(appname)) {
            return name.substring(appname.length());
        }
        return name;
    }

    public static String objectToString(Object o) {
        if (o == null || o instanceof String) {
            return (String) o;
        }
        return SERIALIZED_MARK + Base64.getEncoder().encodeToString(serialize(o));
    }

    public static Object stringToObject(String s) {
        if (s == null || !s.startsWith(SERIALIZED_MARK)) {
            return s;
        }
        byte[] bytes = Base64.getDecoder().decode(s.substring(SERIALIZED_MARK.length()));
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new CacheException("Cannot read a stored value", e);
        }
    }

    public static Object stringToCacheId(String s) {
        return stringToObject(s);
    }

    public static long getSerializedSize(Object o) {
        if (o == null) {
            return 0;
        }
        try {
            return serialize(o).length;
        } catch (CacheException e) {
            return o.toString().length();
        }
    }

    private static byte[] serialize(Object o) {
        if (!(o instanceof Serializable)) {
            throw new CacheException("Not serializable: " + o.getClass().getName());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new CacheException("Cannot serialize " + o.getClass().getName(), e);
        }
        return bytes.toByteArray();
    }

    /** Turns an id into a pattern: * matches any run of characters, other regex characters any one character. */
    public static String createMatchCriteria(String id) {
        StringBuilder sb = new StringBuilder();
        for (char c : id.toCharArray()) {
            if (c == '*') {
                sb.append(".*");
            } else if (REGEX_CHARS.indexOf(c) >= 0) {
                sb.append('.');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static void createDefaultCache(GenericCache engine, CacheConfig config) {
        FusionContext context = FusionContext.getCurrent();
        String appName = context == null ? null : context.getApplicationName();
        List<String> names = Arrays.asList(engine.getAllCacheNames());
        for (String type : new String[] { "OBJECT", "TEMPLATE", "QUERY" }) {
            if (!names.contains(getCacheKey(null, appName, type, null))) {
                engine.createCache(null, type, null, null);
            }
        }
    }

    public static String resolveConfigFilePath(String path) {
        return new File(path).getAbsolutePath();
    }

    public static void readApplicationLevelProperties(String path, CacheConfig cacheConfig, Map map) {
        Properties fileProps = new Properties();
        if (path != null && new File(path).isFile()) {
            try (FileInputStream in = new FileInputStream(path)) {
                fileProps.load(in);
            } catch (IOException e) {
                throw new CacheException("Cannot read " + path, e);
            }
        }
        CaseInsensitiveHashtable props = new CaseInsensitiveHashtable(fileProps);
        if (map != null) {
            for (Object o : map.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                if (e.getKey() != null && e.getValue() != null) {
                    props.put(e.getKey(), e.getValue());
                }
            }
        }
        if (props.get("TIMETOIDLESECONDS") != null) {
            cacheConfig.setCacheIdleTime(Cast._long(props.get("TIMETOIDLESECONDS")));
        }
        if (props.get("TIMETOLIVESECONDS") != null) {
            cacheConfig.setCacheTimeSpan(Cast._long(props.get("TIMETOLIVESECONDS")));
        }
        if (props.get("ETERNAL") != null) {
            cacheConfig.setCacheEternal(Cast._boolean(props.get("ETERNAL")));
        }
        if (props.get("MAXELEMENTSINMEMORY") != null) {
            cacheConfig.setCacheMaxElements(Cast._int(props.get("MAXELEMENTSINMEMORY")));
        }
        if (props.get("METADATA") != null) {
            cacheConfig.setCacheMetadata(Cast._boolean(props.get("METADATA")));
        }
        if (props.get("MAXIDLELAZYEVICTION") != null) {
            cacheConfig.setCacheMaxIdleLazyEviction(Cast._boolean(props.get("MAXIDLELAZYEVICTION")));
        }
        if (props.get("MAXELEMENTSCHECK") != null) {
            cacheConfig.setCacheMaxElementsCheck(Cast._boolean(props.get("MAXELEMENTSCHECK")));
        }
        if (props.get("EVICTIONCHUNKSIZE") != null) {
            cacheConfig.setCacheSpoolChunkSize(Cast._int(props.get("EVICTIONCHUNKSIZE")));
        }
    }

    public static boolean skipRegionForMonitoring(String region, String configFilePath, String applicationName, boolean server) {
        String lower = region.toLowerCase();
        if (lower.endsWith("authcache") || lower.endsWith("authtokenmappingcache")) {
            return true;
        }
        boolean appEngine = configFilePath != null;
        if (appEngine == server) {
            return true;
        }
        return appEngine && (applicationName == null || !region.startsWith(applicationName));
    }

    public static String getRegionNameForMonitoring(String region, String applicationName, GenericCache engine, boolean server) {
        return engine.isApplicationSpecificCache() ? applicationName : region;
    }
}
