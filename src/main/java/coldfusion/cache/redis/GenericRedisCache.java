/*
 * Stores cache regions and their entries in Redis, through either a pool of standalone connections
 * or one shared cluster client, as the runtime's cluster setting decides. Every registered cache
 * name lives in one Redis set. A cache's counters sit in a hash at its brace-wrapped name, and its
 * properties sit in a separate hash. Each entry is a hash at the wrapped name plus a colon and the
 * id, holding the value and its timing fields. Methods that open a client for their own use take
 * it from getClient and hand it back through closeClient in a finally block. Idle entries are
 * removed either lazily on read or by a scheduled scan.
 */
package coldfusion.cache.redis;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.CacheConfig;
import coldfusion.tagext.io.cache.CacheException;
import coldfusion.tagext.io.cache.CacheExceptions;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.util.CaseInsensitiveHashtable;
import coldfusion.util.PasswordUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisClusterConnectionHandler;
import redis.clients.jedis.JedisCommands;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * Implements Observer only to receive from PasswordUtils the seed used to decrypt the Redis
 * password.
 */
public class GenericRedisCache extends GenericCache implements Observer {

    /**
     * Resolved path of an application-level configuration file. It is non-null only when the
     * constructor was given one; then isApplicationSpecificCache returns true and the path is part
     * of every key built through getCacheKey2.
     */
    private String configFilePath;
    /**
     * Application name from the constructor, used only when deciding which regions monitoring
     * shows and how they are named.
     */
    private String applicationName;

    /**
     * Standalone connection pool; it stays null until initCacheManager builds it on the first
     * getClient call, and again after reset.
     */
    private JedisPool jedisPool = null;

    /**
     * Separator between a hash-tagged cache key and an entry id, and between the properties prefix
     * and a cache key; for example, cache {c} with id k1 gives the entry key {c}:k1.
     */
    public final static String SEMI_COLON = ":";
    public final static String OPEN_BRACE = "{";
    public final static String CLOSE_BRACE = "}";
    public final static String METADATA = "metadata";
    /**
     * The redisstats_key_ names are fields in each entry hash, the redisstats_cache_ counters are
     * fields in the cache hash, and the properties name prefixes the key of each cache's property
     * hash. Any key containing redisstats_ is treated as statistics, not as an entry.
     */
    private final static String REDISSTATS_KEY_HITCOUNT = "redisstats_key_hitcount";
    private final static String REDISSTATS_CACHE_MISSCOUNT = "redisstats_cache_misscount";
    private final static String REDISSTATS_CACHE_CURRENTCOUNT = "redisstats_cache_currentcount";
    private final static String REDISSTATS_CACHE_HITCOUNT = "redisstats_cache_hitcount";
    private final static String REDISSTATS_CACHE_PROPERTIES = "redisstats_cache_properties";
    /**
     * Redis set holding each registered cache name in the form returned by calculateKeyHash;
     * getAllCacheNames reads it and cacheExists checks membership in it.
     */
    private final static String REDIS_CACHE_NAMES = "redis_cache_names";

    private final static String REDISSTATS_KEY_LASTACCESS = "redisstats_key_lastaccess";
    private final static String REDISSTATS_KEY_UPDATETIME = "redisstats_key_updatetime";
    private final static String REDISSTATS_KEY_CREATETIME = "redisstats_key_createtime";
    private final static String REDISSTATS_KEY_TIMESPAN = "redisstats_key_timespan";
    private final static String REDISSTATS_KEY_IDLETIME = "redisstats_key_idletime";
    /**
     * Entry-hash field holding the serialized cached object; deleteKey and the store script test
     * whether it is present to decide whether an entry exists.
     */
    private final static String VALUE = "value";

    private int maxElements = -1;

    /**
     * Server-wide defaults from rediscache.properties, possibly overridden by the application
     * file; put and populateCacheProperties fall back to it when a cache has no property of its
     * own.
     */
    private CacheConfig cacheConfig = new CacheConfig();
    /**
     * Seconds between runs of the background idle scan; read only when lazy eviction is off.
     */
    private int idletimeCheckThreadInterval = 5;

    /**
     * When true, initCacheManager connects with the session-storage host, port, password and SSL
     * settings instead of the cache-storage ones.
     */
    private boolean isCFLoginRedisSessionStorage;

    /**
     * Pool settings that rediscache.properties can override: pool size, milliseconds to wait for a
     * free connection, whether to block when none is free, and a timeout in milliseconds used for
     * both connecting and reading.
     */
    private int maxConnections = 100;
    private int maxwaitMillis = 1000;
    private boolean blockWhenExhausted = true;
    /**
     * These map to the pool's test-on-borrow and test-on-return checks respectively.
     */
    private boolean validateConnection = true;
	private boolean validateConnectionOnCheckout = false;
    private int timeout = 2000;
    
    /**
     * Server-level cache with no config file, so keys carry no file path. Config must be read
     * before initCleanupService, which checks the lazy-eviction flag, and before the default
     * caches are created.
     */
    public GenericRedisCache() {
        initConfig();
        initCleanupService();
        CacheTagHelper.createDefaultCache(this, cacheConfig);
    }

    /**
     * Application-level cache. Server properties load first so the application file, read next,
     * can override them. The cleanup service is set up only after both, so it sees the final
     * lazy-eviction flag. A null configPath gives the server-level setup apart from the stored
     * name and session flag.
     */
    public GenericRedisCache(String configPath, String applicationName, Map config, boolean isCFLoginRedisSessionStorage) {
        this.applicationName = applicationName;
        this.isCFLoginRedisSessionStorage = isCFLoginRedisSessionStorage;
        initConfig();
        if (configPath != null) {
            // The path is trimmed before being resolved, so surrounding blanks never reach the
            // cache keys.
            this.configFilePath = configPath.trim();
            this.configFilePath = CacheTagHelper.resolveConfigFilePath(configFilePath);
            CacheTagHelper.readApplicationLevelProperties(configFilePath, cacheConfig, config);
        }
        initCleanupService();
        CacheTagHelper.createDefaultCache(this, cacheConfig);
    }

    /**
     * Registers for seed changes, then loads rediscache.properties from the runtime lib directory.
     * A missing or unreadable file is only printed, which leaves an empty property set so every
     * default below applies. A value that fails to parse aborts with CacheException. Keys match
     * regardless of case.
     */
    private void initConfig() {
    	// This lets update receive the seed that initCacheManager later uses to decrypt the Redis
    	// password.
    	PasswordUtils.getInstance().addObserver(this);
    	
        Properties fileProps = new Properties();
        final String serverPropFile = ServiceFactory.getRuntimeService().getLibDir() + "/rediscache.properties";
        try {
        	
        	// Reading the file inside doPrivileged means only this class's own permissions are
        	// checked for the file, whatever code is further up the call stack.
        	AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                public Object run() {
                    try (FileInputStream fis = new FileInputStream(serverPropFile)) {
                      fileProps.load(fis);
                    }catch(Exception ex) {
                    	ex.printStackTrace();
                    }
					return null;
            }});
        	
            CaseInsensitiveHashtable props = new CaseInsensitiveHashtable(fileProps);
            // Times are in seconds; both default to 86400, which is one day.
            if (props.containsKey("TIMETOIDLESECONDS")) {
                cacheConfig.setCacheIdleTime(Long.valueOf((String) props.get("TIMETOIDLESECONDS")));
            } else {
                cacheConfig.setCacheIdleTime(60 * 60 * 24);
            }

            if (props.containsKey("TIMETOLIVESECONDS")) {
                cacheConfig.setCacheTimeSpan(Long.valueOf((String) props.get("TIMETOLIVESECONDS")));
            } else {
                cacheConfig.setCacheTimeSpan(60 * 60 * 24);

            }
            // ETERNAL has no default here, so the value already in CacheConfig stands when the key
            // is absent.
            if (props.containsKey("ETERNAL")) {
                cacheConfig.setCacheEternal(Cast._boolean(props.get("ETERNAL")));
            }
            if (props.containsKey("MAXIDLELAZYEVICTION")) {
                cacheConfig.setCacheMaxIdleLazyEviction(Cast._boolean(props.get("MAXIDLELAZYEVICTION")));
            } else {
                cacheConfig.setCacheMaxIdleLazyEviction(true);
            }
            if (props.containsKey("MAXELEMENTSCHECK")) {
                cacheConfig.setCacheMaxElementsCheck(Cast._boolean(props.get("MAXELEMENTSCHECK")));
            } else {
                cacheConfig.setCacheMaxElementsCheck(true);
            }
            if (props.containsKey("METADATA")) {
                cacheConfig.setCacheMetadata((Cast._boolean(props.get("METADATA"))));
            } else {
                cacheConfig.setCacheMetadata(true);
            }
            // MAXELEMENTSINMEMORY caps the entries per cache (default 10000). EVICTIONCHUNKSIZE is
            // the extra number evicted when the cap is reached (default 100); see put.
            if (props.containsKey("MAXELEMENTSINMEMORY")) {
                cacheConfig.setCacheMaxElements(Integer.valueOf((String) props.get("MAXELEMENTSINMEMORY")));
            } else {
                cacheConfig.setCacheMaxElements(10000);
            }
            if (props.containsKey("EVICTIONCHUNKSIZE")) {
                cacheConfig.setCacheSpoolChunkSize(Integer.valueOf((String) props.get("EVICTIONCHUNKSIZE")));
            } else {
                cacheConfig.setCacheSpoolChunkSize(100);
            }
            // The remaining keys tune the background scan and the connection pool; absent keys
            // keep the field initialisers.
            if (props.containsKey("IDLETIMECHECKTHREADINTERVAL")) {
                idletimeCheckThreadInterval = Integer.valueOf((String) props.get("IDLETIMECHECKTHREADINTERVAL"));
            }
            if (props.containsKey("MAXCONNECTIONS")) {
                maxConnections = Cast._int(props.get("MAXCONNECTIONS"));
            }
            if (props.containsKey("MAXWAITMILLIS")) {
                maxwaitMillis = Cast._int(props.get("MAXWAITMILLIS"));
            }
            if (props.containsKey("BLOCKWHENEXHAUSTED")) {
                blockWhenExhausted = Cast._boolean(props.get("BLOCKWHENEXHAUSTED"));
            }
            if (props.containsKey("CONNECTIONTIMEOUT")) {
                timeout = Cast._int(props.get("CONNECTIONTIMEOUT"));
            }
            if (props.containsKey("VALIDATECONNECTION")) {
                validateConnection = Cast._boolean(props.get("VALIDATECONNECTION"));
            }
            if (props.containsKey("VALIDATEONCONNECTIONCHECKOUT")) {
                validateConnectionOnCheckout = Cast._boolean(props.get("VALIDATEONCONNECTIONCHECKOUT"));
            }
        } catch (Exception e) {
            // Any parse failure, such as a non-numeric TIMETOLIVESECONDS, surfaces as a
            // CacheException with no cause attached.
            throw new CacheException();
        }
    }

    @Override
    public Object getMetadata() {
        return null;
    }

    @Override
    public void setCacheProperties(Map map, String region) {
        if (map != null && map instanceof Struct) {
            String appName = FusionContext.getCurrent().getApplicationName();
            String objectType = toStringValue(map.get("OBJECTTYPE"), "ALL").trim();
            String cacheName = null;

            if (region == null && CacheTagHelper.isStandardCacheRegion(objectType)) {
                region = objectType;
            }
            if (region == null && "ALL".equalsIgnoreCase(objectType)) {
                cacheName = CacheTagHelper.getCacheKey2(null, appName, "OBJECT", configFilePath);
                this.setPropertyOnCache(cacheName, map);
                cacheName = CacheTagHelper.getCacheKey2(null, appName, "TEMPLATE", configFilePath);
                this.setPropertyOnCache(cacheName, map);
                cacheName = CacheTagHelper.getCacheKey2(null, appName, "QUERY", configFilePath);
                this.setPropertyOnCache(cacheName, map);
            } else {
                if (region != null && (region.equalsIgnoreCase("OBJECT") || region.equalsIgnoreCase("QUERY") || region.equalsIgnoreCase("TEMPLATE"))) {
                    // Standard region names are upper-cased so the key matches the one built
                    // elsewhere for that region.
                    region = region.toUpperCase();
                    cacheName = CacheTagHelper.getCacheKey2(region, appName, "OBJECT", configFilePath);
                } else {
                    cacheName = CacheTagHelper.getCacheKey2(region, appName, "OBJECT", configFilePath);
                    if (!this.cacheExists(region)) {
                        throw new CacheExceptions.CacheNotFoundException(region);
                    }
                }
                this.setPropertyOnCache(cacheName, map);
            }
        }

    }

    /**
     * Registers the name if it is missing, then writes the given properties as strings into the
     * cache's property hash.
     */
    private void setPropertyOnCache(String cacheName, Map<Object, Object> map) {
        if (cacheName != null) {
            String mgrCalcKey = CacheTagHelper.calculateKeyHash(cacheName);
            // Only a name that is not yet registered is added to the set and replaced by its
            // calculated form for the property hash; a name that already exists is used as passed.
            if (!this.cacheExists(mgrCalcKey, "OBJECT")) {
                JedisCommands jedis = getClient();
                try {
                    jedis.sadd(REDIS_CACHE_NAMES, mgrCalcKey);
                    cacheName = mgrCalcKey;
                } finally {
                    closeClient(jedis);
                }
            }
        }

        JedisCommands jedis = getClient();
        try {
            if (null != map) {
                // Values are turned into strings with + "" because Redis hashes hold strings, so a
                // null value becomes the text null. The case-insensitive map lets the
                // MAXENTRIESLOCALHEAP lookup match any casing.
                Map imap = new CaseInsensitiveHashtable();
                for (Map.Entry<Object, Object> entry : map.entrySet()) {
                    imap.put(entry.getKey(), entry.getValue() + "");
                }
                // MAXENTRIESLOCALHEAP is copied to MAXELEMENTSINMEMORY, the field that the
                // max-elements script in put reads.
                if (imap.containsKey("MAXENTRIESLOCALHEAP")) {
                    imap.put("MAXELEMENTSINMEMORY", imap.get("MAXENTRIESLOCALHEAP"));
                }
                // HMSET needs at least one field, so an empty map writes nothing.
                if (imap.size() > 0) {
                    jedis.hmset(REDISSTATS_CACHE_PROPERTIES + SEMI_COLON + getHashtaggedCachekey(cacheName), imap);
                }
            }
        } finally {
            closeClient(jedis);
        }

    }

    @Override
    public Object createCache(String mgrKey, String objType, String diskStore, Map properties) {
        if (mgrKey != null && mgrKey.trim().length() == 0) {
            throw new CacheExceptions.InvalidCacheNameException();
        }
        String appName = null;

        FusionContext context = FusionContext.getCurrent();
        if (context != null) {
            appName = context.getApplicationName();
            if (appName == null && context.cacheConfig != null) {
                appName = context.cacheConfig.applicationName;
            }
        }
        mgrKey = CacheTagHelper.getCacheKey2(mgrKey, appName, objType, configFilePath);
        String mgrCalcKey = CacheTagHelper.calculateKeyHash(mgrKey);
        JedisCommands jedis = getClient();
        try {
            jedis.sadd(REDIS_CACHE_NAMES, mgrCalcKey);
            if (properties != null && properties.size() > 0) {
                jedis.hmset(REDISSTATS_CACHE_PROPERTIES + SEMI_COLON + getHashtaggedCachekey(mgrCalcKey), properties);
            }
            jedis.hset(getHashtaggedCachekey(mgrCalcKey), REDISSTATS_CACHE_HITCOUNT, "0");
            return "Redis";
        } finally {
            closeClient(jedis);
        }
    }

    @Override
    public boolean cacheExists(String region) {
        String[] regions = getAllCacheNames();
        FusionContext fContext = FusionContext.getCurrent();
        if (fContext != null) {

            region = CacheTagHelper.getCacheKey2(region, fContext.getApplicationName(), "OBJECT", configFilePath);
        }

        return Arrays.asList(regions).contains(region);
    }

    @Override
    public boolean cacheExists(String region, String type) {
        String[] regions = getAllCacheNames();

        FusionContext fContext = FusionContext.getCurrent();
        if (fContext != null) {

            region = CacheTagHelper.getCacheKey2(region, fContext.getApplicationName(), type, configFilePath);

        }

        return Arrays.asList(regions).contains(region);
    }

    @Override
    public Object get(CacheTO xObj, boolean throwError, Long within) {
        JedisCommands cMgr = getClient();
        try {
            List<String> value = cMgr.hmget(getRedisItemKey(xObj, throwError, true),
                    new String[] { VALUE, REDISSTATS_KEY_HITCOUNT, REDISSTATS_KEY_LASTACCESS, REDISSTATS_KEY_CREATETIME, REDISSTATS_KEY_TIMESPAN,
                            REDISSTATS_KEY_IDLETIME, REDISSTATS_KEY_UPDATETIME });
            Map<String, String> metadata = new HashMap<>();
            metadata.put(REDISSTATS_KEY_UPDATETIME, value.get(6));
            metadata.put(REDISSTATS_KEY_CREATETIME, value.get(3));
            metadata.put(REDISSTATS_KEY_TIMESPAN, value.get(4));
            metadata.put(REDISSTATS_KEY_IDLETIME, value.get(5));
            metadata.put(REDISSTATS_KEY_HITCOUNT, value.get(1));
            metadata.put(VALUE, value.get(0));
            metadata.put(REDISSTATS_KEY_LASTACCESS, value.get(2));

            String createKey = value.get(3);
            Object result = null;

            if (value == null || value.get(0) == null || ((within != null && (System.currentTimeMillis() >= Long.valueOf(createKey) + within)))) {
                value = null;
            } else {
                try {
                    result = value.get(0);
                } catch (Exception e) {
                    CFLogs.APPLICATION_LOG.error(e);
                }
            }

            if (value != null) {
                updateStats(xObj, metadata);
            }
            return CacheTagHelper.stringToObject((String) result);
        } finally {
            closeClient(cMgr);
        }
    }

    @Override
    public Object get(CacheTO xObj, boolean throwError) {
        JedisCommands cMgr = getClient();
        try {
            if (cMgr == null) {
                return null;
            }
            String key = getRedisItemKey(xObj, throwError, true);
            List<String> value = cMgr.hmget(key, new String[] { VALUE, REDISSTATS_KEY_HITCOUNT, REDISSTATS_KEY_LASTACCESS, REDISSTATS_KEY_CREATETIME, REDISSTATS_KEY_TIMESPAN,
                    REDISSTATS_KEY_IDLETIME, REDISSTATS_KEY_UPDATETIME });
            Map<String, String> metadata = new HashMap<>();
            metadata.put(REDISSTATS_KEY_UPDATETIME, value.get(6));
            metadata.put(REDISSTATS_KEY_CREATETIME, value.get(3));
            metadata.put(REDISSTATS_KEY_TIMESPAN, value.get(4));
            metadata.put(REDISSTATS_KEY_IDLETIME, value.get(5));
            metadata.put(REDISSTATS_KEY_HITCOUNT, value.get(1));
            metadata.put(VALUE, value.get(0));
            metadata.put(REDISSTATS_KEY_LASTACCESS, value.get(2));
            // With lazy eviction the idle check runs on every read; an expired entry is deleted
            // and a miss recorded before null is returned.
            if (cacheConfig.isCacheMaxIdleLazyEviction() && removeIfIdleExpired(cMgr, metadata, key, getRedisCacheKey(xObj, false, false)))
                return null;
            updateStats(xObj, metadata);
            if (value == null || value.get(0) == null) {
                return null;
            }
            try {
                // For templates, a page file modified after the entry's last update makes the
                // entry stale; for example, a page modified at 2000 with an update time of 1500
                // returns null. A failure in this check lets the value be served.
                if (!xObj.getQuiet && "TEMPLATE".equalsIgnoreCase(xObj.objecttype)) {
                    long lastModified = TemplateClassLoader.getLastModifiedTime(FusionContext.getCurrent().getPagePath());
                    long checkTime = getUpdateTimeOfElement(xObj);
                    if ((lastModified) > checkTime) {
                        return null;
                    }
                }
            } catch (Exception Ex) {
                // Ignore the error as this case it template is specified but not created.
            }
            try {
                return CacheTagHelper.stringToObject(value.get(0));
            } catch (Exception e) {
                CFLogs.APPLICATION_LOG.error(e);
                return null;
            }
        } finally {
            closeClient(cMgr);
        }

    }

    /**
     * SHA1 of the stats script as loaded on a standalone server. The field is static, so all
     * instances share it, and the script is reloaded whenever the server does not know the digest.
     */
    private static String updateStatsSha1Digest = "";

    /**
     * Parts of the stats script: set the entry's last-access time, add one to its hit count, and
     * add one to the cache's hit count. In standalone mode the timestamp arrives as KEYS[3].
     */
    private static final String keyScript1 = "redis.call('hset'," + "KEYS[1]" + ",'" + REDISSTATS_KEY_LASTACCESS + "'," + "KEYS[3]" + ")";
    private static final String keyScript2 = "redis.call('hincrby'," + "KEYS[1]" + ",'" + REDISSTATS_KEY_HITCOUNT + "','1')";
    private static final String cacheScript = "redis.call('hincrby'," + "KEYS[2]" + ",'" + REDISSTATS_CACHE_HITCOUNT + "','1')";
    private static final String updateStatsFullScript = keyScript1 + " " + keyScript2 + " " + cacheScript;

    /**
     * Does nothing for quiet reads or when metadata tracking is off. For a present value it runs
     * the three updates as one Lua script, so they apply together; for a missing value it only
     * increments the cache miss count. The timestamp is in milliseconds since the epoch.
     */
    private void updateStats(CacheTO xObj, Map<String, String> metadata) {
        if (!xObj.getQuiet) {
            if (cacheConfig != null && !cacheConfig.isCacheMetadata()) {
                return;
            }
            JedisCommands cMgr = getClient();
            try {
                String itemKey = getRedisItemKey(xObj, false);
                String cacheKey = getRedisCacheKey(xObj, false);
                if (null != metadata.get(VALUE)) {

                    String args[] = new String[] { itemKey, cacheKey, System.currentTimeMillis() + "" };
                    if (this.isCluster()) {

                        // In cluster mode only the two real keys are declared and the timestamp
                        // goes in ARGV[1], because JedisCluster routes a script by its keys and
                        // all of them must map to one slot.
                        String clusterKeyScript1 = "redis.call('hset'," + "KEYS[1]," + "'" + REDISSTATS_KEY_LASTACCESS + "'," + "ARGV[1]" + ")";

                        ((JedisCluster) cMgr).eval(clusterKeyScript1 + " " + keyScript2 + " " + cacheScript, 2, args);
                    } else {

                        // EVALSHA avoids resending the script text; the script is loaded only when
                        // the server does not know the stored digest, for example after a restart
                        // or a SCRIPT FLUSH.
                        if (!((Jedis) cMgr).scriptExists(updateStatsSha1Digest)) {
                            updateStatsSha1Digest = ((Jedis) cMgr).scriptLoad(updateStatsFullScript);
                        }

                        ((Jedis) cMgr).evalsha(updateStatsSha1Digest, args.length, args);
                    }
                } else {
                    incrementMisscount(cMgr, cacheKey);
                }
            } finally {
                this.closeClient(cMgr);
            }

        }
    }

    /**
     * Only pooled Jedis connections are closed, which returns them to the pool; a JedisCluster is
     * shared and left open. Errors while closing are logged, not thrown.
     */
    private void closeClient(Object cMgr) {
        if (cMgr == null) {
            return;
        }
        try {
            if (cMgr instanceof Jedis) {
                ((Jedis) cMgr).close();
            }
        } catch (Exception e) {
            CFLogs.APPLICATION_LOG.error(e);
        }
    }

    /**
     * Entry key: the hash-tagged cache key plus a colon and the id, or the cache key alone when
     * there is no id. This two-argument form passes throwError as true, so a missing custom region
     * throws whenever checkExists is set.
     */
    private String getRedisItemKey(CacheTO xObj, boolean checkExists) {
        return getRedisItemKey(xObj, true, checkExists);
    }

    private String getRedisItemKey(CacheTO xObj, boolean throwError, boolean checkExists) {
        String mgrKey = getRedisCacheKey(xObj, throwError, checkExists);
        String finalKey = mgrKey;
        if (null != xObj && xObj.id != null) {
            finalKey = finalKey + SEMI_COLON + xObj.id.toString();
        }
        return finalKey;
    }

    private String getRedisCacheKey(CacheTO xObj, boolean checkExists) {
        return getRedisCacheKey(xObj, true, checkExists);
    }

    /**
     * Builds the key from the object's region, application and type. With checkExists, a key
     * missing from the registry either throws CacheNotFoundException (custom region with
     * throwError set) or has its cache created, after which the key is rebuilt. The result passes
     * through getHashtaggedCachekey.
     */
    private String getRedisCacheKey(CacheTO xObj, boolean throwError, boolean checkExists) {
        String mgrKey = CacheTagHelper.getCacheKey2(xObj.region, xObj.appname, xObj.objecttype, configFilePath);
        boolean exist = true;

        if (checkExists) {
            String[] regions = getAllCacheNames();
            exist = Arrays.asList(regions).contains(mgrKey);
            if (throwError && !exist && xObj.region != null && !xObj.region.equalsIgnoreCase("OBJECT") && !xObj.region.equalsIgnoreCase("QUERY")
                    && !xObj.region.equalsIgnoreCase("TEMPLATE")) {
                throw new CacheExceptions.CacheNotFoundException(xObj.region);
            }
            if (!exist) {
                // createCache takes the bare region and builds its own key from the context's
                // application name, so the key is rebuilt the same way here rather than from
                // xObj.appname.
                this.createCache(xObj.region, xObj.objecttype, null, null);
                String appName = null;

                FusionContext context = FusionContext.getCurrent();
                if (context != null) {
                    appName = context.getApplicationName();
                    if (appName == null && context.cacheConfig != null) {
                        appName = context.cacheConfig.applicationName;
                    }
                }
                mgrKey = CacheTagHelper.getCacheKey2(xObj.region, appName, xObj.objecttype, configFilePath);
            }
        }
        return getHashtaggedCachekey(mgrKey);
    }

    @Override
    public long getUpdateTimeOfElement(CacheTO xObj) {
        JedisCommands cMgr = getClient();
        try {
            String obj = cMgr.hget(getRedisItemKey(xObj, false), REDISSTATS_KEY_UPDATETIME);
            if (null == obj) {
                return 0;
            }
            return Long.valueOf(obj);
        } finally {
            closeClient(cMgr);
        }
    }

    /**
     * Prefers the last-access time and falls back to the create time; an entry with neither field
     * makes Long.valueOf throw NumberFormatException.
     */
    private long getLastAccessTimeOfElement(CacheTO xObj) {
        JedisCommands cMgr = getClient();
        try {
            String obj = cMgr.hget(getRedisItemKey(xObj, false), REDISSTATS_KEY_LASTACCESS);
            if (null != obj) {
                return Long.valueOf(obj);
            }
            obj = cMgr.hget(getRedisItemKey(xObj, false), REDISSTATS_KEY_CREATETIME);
            return Long.valueOf(obj);
        } finally {
            closeClient(cMgr);
        }
    }

    @Override
    public Map getMetadata(CacheTO xObj) {
        Map<String, Object> result = new CaseInsensitiveHashtable();
        String itemKey = getRedisItemKey(xObj, true);
        String cacheKey = getRedisCacheKey(xObj, true);
        JedisCommands cMgr = getClient();
        try {
            xObj.getQuiet = true;
            Object obj = this.get(xObj, false);
            if (obj == null) {
                return result;
            }

            Map<String, String> data = cMgr.hgetAll(itemKey);
            String hitKeyCount = data.get(REDISSTATS_KEY_HITCOUNT);
            if (hitKeyCount == null) {
                result.put("HITCOUNT", 0);
            } else {
                result.put("HITCOUNT", hitKeyCount);
            }
            String timespanKey = data.get(REDISSTATS_KEY_TIMESPAN);
            result.put("TIMESPAN", timespanKey);
            String idleKey = data.get(REDISSTATS_KEY_IDLETIME);
            result.put("IDLETIME", idleKey);
            String lastAccessKey = data.get(REDISSTATS_KEY_LASTACCESS);
            String lastUpdateKey = data.get(REDISSTATS_KEY_UPDATETIME);
            // LASTHIT falls back to the update time for an entry that has not been read since it
            // was stored.
            if (null != lastAccessKey) {
                result.put("LASTHIT", (new OleDateTime(Long.valueOf(lastAccessKey))));
            } else {
                result.put("LASTHIT", (new OleDateTime(Long.valueOf(lastUpdateKey))));
            }
            result.put("LASTUPDATED", (new OleDateTime(Long.valueOf(lastUpdateKey))));
            String createKey = data.get(REDISSTATS_KEY_CREATETIME);
            result.put("CREATEDTIME", (new OleDateTime(Long.valueOf(createKey))));

            result.put("SIZE", this.getItemSize(itemKey));

            String hitCount = cMgr.hget(cacheKey, REDISSTATS_CACHE_HITCOUNT);
            if (hitCount == null) {

                result.put("CACHE_HITCOUNT", 0);
            } else {
                result.put("CACHE_HITCOUNT", hitCount);
            }
            String missCount = cMgr.hget(cacheKey, REDISSTATS_CACHE_MISSCOUNT);

            if (missCount == null) {
                result.put("CACHE_MISSCOUNT", 0);
            } else {
                result.put("CACHE_MISSCOUNT", missCount);
            }

            String cacheName = CacheTagHelper.getCacheKey2(xObj.region, xObj.appname, xObj.objecttype, configFilePath);
            result.put("NAME", CacheTagHelper.getTrimmedCacheName(cacheName, xObj.appname));

        } catch (Exception e) {
            CFLogs.APPLICATION_LOG.error(e);
            return result;
        } finally {
            closeClient(cMgr);
        }
        return result;
    }

    /**
     * Approximates an entry's footprint as the serialized size of every field name and value, plus
     * the size of the key itself.
     */
    private long getItemSize(String itemKey) {
        JedisCommands cMgr = getClient();
        try {
            Map<String, String> items = cMgr.hgetAll(itemKey);
            long size = 0;
            for (Map.Entry<String, String> item : items.entrySet()) {
                size += CacheTagHelper.getSerializedSize(item.getKey()) + CacheTagHelper.getSerializedSize(item.getValue());
            }
            size += CacheTagHelper.getSerializedSize(itemKey);
            return size;
        } finally {
            closeClient(cMgr);
        }
    }

    @Override
    public List getObjectCacheMetadata(String appName) {
        ArrayList result = new ArrayList<Object>();

        if (appName != null) {
            String mgrKey = CacheTagHelper.getCacheKey2(null, appName, "OBJECT", configFilePath);
            result.add(populatePerAppMetadata(mgrKey, appName, "OBJECT"));
            return result;
        }

        String[] cacheNames = getAllCacheNames();
        result = new ArrayList<Object>();

        for (int i = 0; i < cacheNames.length; i++) {
            if (cacheNames[i].indexOf("OBJECT") > -1) {
                appName = cacheNames[i].substring(0, cacheNames[i].indexOf("OBJECT"));
                String mgrKey = CacheTagHelper.getCacheKey2(null, appName, "OBJECT", configFilePath);
                result.add(populatePerAppMetadata(mgrKey, appName, "OBJECT"));
            }
        }
        return result;
    }

    /**
     * Collects the size and hit count of each entry plus totals for one cache. The id is the text
     * after the first colon, so {c}:k1 gives k1. The entry count and total size skip statistics
     * keys. Hit ratio is hits / (hits + misses): 3 hits and 1 miss give 0.75, and no hits give 0.
     * An exception inside leaves the struct with what was filled so far.
     */
    private Object populatePerAppMetadata(String region, String appName, String objectType) {
        Struct resultObj = new Struct();
        region = getHashtaggedCachekey(region);
        List<String> keys = getAllKeysForRegion(region);
        JedisCommands cMgr = getClient();

        try {
            long cummSize = 0;
            long size = 0;

            if (keys == null) {
                return resultObj;
            }
            ArrayList objects = new ArrayList<>();
            try {
                for (String key : keys) {
                    Struct objMeta = new Struct();
                    String id = key.substring(key.indexOf(SEMI_COLON) + 1);
                    objMeta.put("ID", id);
                    CacheTO statsTo = new CacheTO();
                    statsTo.setId(id);
                    statsTo.setKey(null);
                    statsTo.setAppname(appName);
                    statsTo.setObjecttype(objectType);
                    // Quiet, so gathering metadata does not add a hit to each entry it reads.
                    statsTo.getQuiet = true;

                    Map metadata = this.getMetadata(statsTo);
                    objMeta.put("SIZE", metadata.get("SIZE"));
                    objMeta.put("HITCOUNT", metadata.get("HITCOUNT"));
                    if (!isStatisticsKey(key)) {
                        cummSize += getItemSize(key);
                        size++;
                    }
                    objects.add(objMeta);
                }
                resultObj.put("OBJECTS", objects);

                String hitCount = cMgr.hget(region, REDISSTATS_CACHE_HITCOUNT);
                String missCount = cMgr.hget(region, REDISSTATS_CACHE_MISSCOUNT);

                if (missCount == null) {
                    resultObj.put("CACHE_MISSCOUNT", 0);
                } else {
                    resultObj.put("CACHE_MISSCOUNT", missCount);
                }
                resultObj.put("CACHE_HITCOUNT", hitCount);
                Double mc = 0.0;
                if (null != missCount) {
                    mc = Double.valueOf(missCount);
                }
                if (hitCount == null || Double.valueOf(hitCount) == 0) {
                    resultObj.put("HITRATIO", new Double(0));
                } else {
                    resultObj.put("HITRATIO",
                            new Double(Double.valueOf(hitCount) / (mc.doubleValue() + Double.valueOf(hitCount))));
                }

                resultObj.put("CACHESIZE", new Long(cummSize));
                resultObj.put("NUMBER", new Long(size));
                resultObj.put("APPLICATIONNAME", appName);
            } catch (Exception e) {
            }
        } finally {
            closeClient(cMgr);
        }
        return resultObj;
    }

    /**
     * Matches any key containing redisstats_ with case-sensitive comparison; getAllCacheIds runs
     * the same test on the lower-cased key.
     */
    private boolean isStatisticsKey(String key) {

        if (key.contains("redisstats_")) {
            return true;
        }
        return false;
    }

    /**
     * Collects every key matching region:* with SCAN, which walks the keyspace in batches. The
     * loop ends when the server returns cursor 0. A failure partway through is logged and the keys
     * gathered so far are returned, so the result is a list even on error.
     */
    private List<String> getAllKeysForRegion(String region) {
        JedisCommands cMgr = getClient();
        try {
            ScanParams scanParams = new ScanParams();
            scanParams.match(region + ":*");
            String cursor = ScanParams.SCAN_POINTER_START;
            boolean cycleIsFinished = false;
            List<String> allIds = new ArrayList<String>();
            try {
                while (!cycleIsFinished) {
                    ScanResult<String> scanResult = null;

                    if (this.isCluster()) {
                        scanResult = ((JedisCluster) cMgr).scan(cursor, scanParams);
                    } else {
                        scanResult = ((Jedis) cMgr).scan(cursor, scanParams);
                    }
                    List<String> result = scanResult.getResult();
                    allIds.addAll(result);

                    cursor = scanResult.getStringCursor();
                    if (cursor.equals("0")) {
                        cycleIsFinished = true;
                    }
                }
            } catch (Exception e) {
                CFLogs.APPLICATION_LOG.error(e);
            }
            return allIds;
        } finally {
            closeClient(cMgr);
        }
    }

    @Override
    public List getTemplateCacheMetadata(String appName) {
        ArrayList result = new ArrayList<Object>();

        if (appName != null) {
            String mgrKey = CacheTagHelper.getCacheKey2(null, appName, "TEMPLATE", configFilePath);
            result.add(populatePerAppMetadata(mgrKey, appName, "TEMPLATE"));
            return result;
        }

        String[] cacheNames = getAllCacheNames();
        result = new ArrayList<Object>();
        for (int i = 0; i < cacheNames.length; i++) {
            if (cacheNames[i].indexOf("TEMPLATE") > -1) {
                appName = cacheNames[i].substring(0, cacheNames[i].indexOf("TEMPLATE"));
                String mgrKey = CacheTagHelper.getCacheKey2(null, appName, "TEMPLATE", configFilePath);
                result.add(populatePerAppMetadata(mgrKey, appName, "TEMPLATE"));
            }
        }
        return result;
    }

    @Override
    public int getAllCacheIdsCount(CacheTO xObj, boolean accurate) {
        JedisCommands cMgr = getClient();
        try {
            String key = getRedisCacheKey(xObj, false);
            String script = "local count=0 " + "local matches =redis.call('keys',KEYS[1] .. ':*') for _,key in ipairs(matches) do   " + " count = count + 1 "
                    + " end return count ";
            Object count = 0;
            String[] args = new String[] { key };

            if (this.isCluster()) {
                count = ((JedisCluster) cMgr).eval(script, 1, args);
            } else {
                count = ((Jedis) cMgr).eval(script, 1, args);
            }
            return (Cast._int(count));
        } finally {
            closeClient(cMgr);
        }
    }

    @Override
    public List<Object> getAllCacheIds(CacheTO xObj, boolean accurate) {
        JedisCommands cMgr = getClient();
        try {
            String key = getRedisCacheKey(xObj, true);
            List<String> allIds = getAllKeysForRegion(key);
            List<Object> res = allIds.stream().filter(item -> !item.toLowerCase().contains("redisstats_")).map(item -> item.substring(item.indexOf(":") + 1))
                    .collect(Collectors.toList());
            return res;
        } finally {
            closeClient(cMgr);
        }
    }

    @Override
    public void setMaxElementsInMemory(String cacheKey, int count) {
        maxElements = count;

    }

    @Override
    public boolean remove(CacheTO xObj) {
        String cacheKey = getRedisCacheKey(xObj, true);
        String itemKey = getRedisItemKey(xObj, true);
        JedisCommands cMgr = getClient();
        try {
            if (xObj.id != null) {
                Object keyHash = xObj.id;
                if (xObj.exact && cMgr.hgetAll(itemKey).size() > 0) {
                    this.deleteKey(itemKey, cacheKey, cMgr);
                    return true;
                } else if (!xObj.exact && keyHash instanceof String) {
                    boolean cacheDeleted = false;

                    String matchCriteria = CacheTagHelper.createMatchCriteria((String) keyHash);
                    List<String> keys = getAllKeysForRegion(cacheKey);
                    for (String key : keys) {
                        String tempkey = key;
                        if (key.contains(":")) {
                            tempkey = key.substring(key.indexOf(":") + 1);
                        }

                        // Each stored key is compared after its prefix is cut off and the text is
                        // passed through stringToObject; only results that are strings can match.
                        Object obj = CacheTagHelper.stringToObject(tempkey);
                        if (obj instanceof String && (CFPage.REFindNoCase(matchCriteria, CacheTagHelper.createMatchCriteria((String) obj)).intValue() > 0)) {

                            this.deleteKey(key, cacheKey, cMgr);
                            cacheDeleted = true;
                        }
                    }
                    return cacheDeleted;
                }
                return false;
            } else if (xObj.exact) {
                return false;
            } else {

                List<String> keys = getAllKeysForRegion(cacheKey);
                if (null != keys) {
                    for (String key : keys) {
                        this.deleteKey(key, cacheKey, cMgr);
                    }
                }
                return true;
            }
        } finally {
            closeClient(cMgr);
        }
    }

    /**
     * Deletes an entry only if its hash has a value field, and then lowers the cache's current
     * count by one, in one script so the count and the keys stay in step. Hashes without a value
     * are left alone, so callers can pass every scanned key.
     */
    private void deleteKey(String itemKey, String cacheKey, JedisCommands cMgr) {
        String script = "local s = redis.call('hexists',KEYS[1],'value')" + "   if (s == 1) then redis.call('del',KEYS[1])"
                + " redis.call('hincrBy',KEYS[2],'" + REDISSTATS_CACHE_CURRENTCOUNT + "','-1') end";
        String[] args = new String[] { itemKey, cacheKey };
        if (this.isCluster()) {
            ((JedisCluster) cMgr).eval(script, 2, args);
        } else {
            ((Jedis) cMgr).eval(script, 2, args);
        }
    }

    /**
     * Store script: KEYS[1] is the entry and KEYS[2] the cache; ARGV holds now, time to live, idle
     * time and the serialized value. The current count rises only when the entry had no value yet,
     * so overwriting keeps the count. Each store resets the create and update times to now and the
     * hit count to 0.
     */
    private static String LUA_STORE_METADATA_SCRIPT = "" + "local s1 = redis.call('hexists', KEYS[1],'value')  if(s1 == 0) then "
            + "redis.call('hincrBy', KEYS[2],'" + REDISSTATS_CACHE_CURRENTCOUNT + "','1') end " + "redis.call('hset', KEYS[1],'"
            + REDISSTATS_KEY_UPDATETIME + "', ARGV[1])" + "redis.call('hset', KEYS[1],'" + REDISSTATS_KEY_CREATETIME + "',ARGV[1])" + "redis.call('hset', KEYS[1],'"
            + REDISSTATS_KEY_TIMESPAN + "',ARGV[2])" + "redis.call('hset', KEYS[1],'" + REDISSTATS_KEY_IDLETIME + "',ARGV[3])" + "redis.call('hset', KEYS[1],'"
            + REDISSTATS_KEY_HITCOUNT + "','0')" + "redis.call('hset', KEYS[1],'" + VALUE + "',ARGV[4])";

    /**
     * Adds a Redis expiry of ARGV[2] seconds to the entry key; used only when time to live is
     * positive.
     */
    private static String LUA_STORE_METADATA_SCRIPT_EXPIRY = LUA_STORE_METADATA_SCRIPT + " redis.call('expire', KEYS[1], ARGV[2])";

    @Override
    public void put(CacheTO xObj, boolean throwOnError) {
        String itemKey = getRedisItemKey(xObj, throwOnError);
        JedisCommands cacheMgr = getClient();
        try {
            String cacheKey = getRedisCacheKey(xObj, throwOnError);
            Map prop = new CaseInsensitiveHashtable();

            // The cache's property hash, read with case-insensitive keys; an absent hash comes
            // back from Jedis as an empty map.
            Map<String, String> p = cacheMgr.hgetAll(REDISSTATS_CACHE_PROPERTIES + SEMI_COLON + cacheKey);
            if (null != p) {
                prop = new CaseInsensitiveHashtable(p);
            }

            // The check script returns the current count and the property cap as one string, with
            // null for either that is missing; for example, 250 200 means 250 entries and a cap of
            // 200.
            if (cacheConfig.isCacheMaxElementsCheck()) {
                final String script1 = "local s1 = redis.call('hget'," + "KEYS[1]," + "'" + "MAXELEMENTSINMEMORY" + "'" + ") ";
                final String script2 = "local s2 = redis.call('hget'," + "KEYS[2]," + "'" + REDISSTATS_CACHE_CURRENTCOUNT + "'" + ")";

                String fullScript = script1 + " " + script2 + " if(s1 == false) then s1  ='null' end  "
                        + " if(s2 ==false) then s2 = 'null' end   return s2 .. ' ' .. s1";
                long count = 0;
                String result = null;

                String[] args = new String[] { REDISSTATS_CACHE_PROPERTIES + SEMI_COLON + (cacheKey), cacheKey };

                if (this.isCluster()) {
                    result = (String) ((JedisCluster) cacheMgr).eval(fullScript, 2, args);
                } else {
                    if (!((Jedis) cacheMgr).scriptExists(putScriptMaxCheckSha1Digest)) {
                        putScriptMaxCheckSha1Digest = ((Jedis) cacheMgr).scriptLoad(fullScript);
                    }

                    result = (String) ((Jedis) cacheMgr).evalsha(putScriptMaxCheckSha1Digest, args.length, args);

                }
                String[] split = result.split(" ");

                if (!split[0].equals("null")) {
                    count = Integer.parseInt(split[0]);
                }
                if (!split[1].equals("null")) {
                    String maxProp = split[1];
                    if ((maxProp != null) && maxProp.length() > 0) {
                        prop.put("MAXELEMENTSINMEMORY", maxProp);
                    }
                }

                // Cap precedence: the value from the script, then the property hash (including
                // MAXENTRIESLOCALHEAP), then the configured default.
                if (cacheConfig != null && prop.get("MAXELEMENTSINMEMORY") == null && prop.get("MAXENTRIESLOCALHEAP") == null) {
                    prop.put("MAXELEMENTSINMEMORY", cacheConfig.getCacheMaxElements() + "");
                }

                if ((prop != null) && (prop.get("MAXELEMENTSINMEMORY") != null || prop.get("MAXENTRIESLOCALHEAP") != null)) {
                    Object maxElems = prop.get("MAXELEMENTSINMEMORY");
                    if (null == maxElems) {
                        maxElems = prop.get("MAXENTRIESLOCALHEAP");
                    }
                    long maxElemsValue = Cast._long(maxElems);
                    int sz = cacheConfig.getCacheSpoolChunkSize();
                    // When full, the overflow plus one chunk is evicted: count 250, cap 200 and
                    // chunk 100 give delCount 150, leaving room for 100 more stores before the
                    // next eviction. Keys are deleted in the order KEYS returns them, and the
                    // number of keys left becomes the new current count.
                    if (count >= maxElemsValue) {
                        long delCount = (count - maxElemsValue + sz);

                        // Evict the first delCount entries of the cache and store the remaining count
                        String script = "" + "local count=0 " + "local exists = 0 "
                                + "local matches =redis.call('keys',KEYS[1] .. ':*') " + "count = #matches " + " for i,name in ipairs(matches) do " + "   if(i <= "
                                + delCount + ") then " + "redis.call('del',name) " + "count = count - 1 " + "end " + "end "
                                + "redis.call('hset',KEYS[1],'" + REDISSTATS_CACHE_CURRENTCOUNT + "',count) return count ";
                        args = new String[] { cacheKey };
                        // Eviction failures are logged and the store still goes ahead.
                        try {
                            if (this.isCluster()) {
                                ((JedisCluster) cacheMgr).eval(script, 1, args);
                            } else {
                                ((Jedis) cacheMgr).eval(script, 1, args);
                            }
                        } catch (Exception e) {
                            CFLogs.APPLICATION_LOG.error(e);
                        }
                    }
                }
            }

            // For both idle time and time to live, precedence is the object's own value if zero or
            // more, then the cache property, then the server config, then one day.
            String value = CacheTagHelper.objectToString(xObj.value);
            int idletime = 0;
            if (xObj.timetoidle >= 0L) {
                idletime = (int) xObj.timetoidle;
            } else if (prop != null && prop.get("TIMETOIDLESECONDS") != null) {
                idletime = Cast._int(prop.get("TIMETOIDLESECONDS"));
            } else if ((cacheConfig) != null) {
                idletime = (int) cacheConfig.getCacheIdleTime();
            } else {
                idletime = 60 * 60 * 24;
            }
            int timetolive = 0;
            if (xObj.timetoLive >= 0L) {
                timetolive = (int) xObj.timetoLive;
            } else if (prop != null && prop.get("TIMETOLIVESECONDS") != null) {
                timetolive = Cast._int(prop.get("TIMETOLIVESECONDS"));
            } else if ((cacheConfig) != null) {
                timetolive = (int) cacheConfig.getCacheTimeSpan();
            } else {
                timetolive = 60 * 60 * 24;
            }
            // ETERNAL from the cache property, or else from the config, replaces the object's own
            // flag, which stands only when the config is null. Zero idle time together with zero
            // time to live also means eternal. An eternal entry is stored with both values 0, so
            // it gets no Redis expiry and removeIfIdleExpired never deletes it.
            boolean isEternal = xObj.eternal;
            if (prop != null && prop.get("ETERNAL") != null) {
                isEternal = Cast._boolean(prop.get("ETERNAL"));
            } else if ((cacheConfig) != null) {
                isEternal = cacheConfig.isCacheEternal();
            }

            if (xObj.timetoidle == 0 && xObj.timetoLive == 0) {
                isEternal = true;
            }
            if (isEternal) {
                timetolive = 0;
                idletime = 0;
            }

            // A positive time to live selects the script that also sets a Redis expiry; for
            // example, 3600 makes Redis drop the entry an hour after this store.
            String fullScript = timetolive > 0 ? LUA_STORE_METADATA_SCRIPT_EXPIRY : LUA_STORE_METADATA_SCRIPT;

            String[] args = new String[] { itemKey, cacheKey, Long.toString(System.currentTimeMillis()), Integer.toString(timetolive), Integer.toString(idletime),
                    value };

            if (this.isCluster()) {
                ((JedisCluster) cacheMgr).eval(fullScript, 2, args);
            } else {
                // The two store scripts are cached under separate static digests so that each can
                // be run with EVALSHA.
                if (timetolive > 0) {
                    if (!((Jedis) cacheMgr).scriptExists(putScriptSha1Digest2)) {
                        putScriptSha1Digest2 = ((Jedis) cacheMgr).scriptLoad(fullScript);
                    }

                    ((Jedis) cacheMgr).evalsha(putScriptSha1Digest2, 2, args);
                } else {
                    if (!((Jedis) cacheMgr).scriptExists(putScriptSha1Digest1)) {
                        putScriptSha1Digest1 = ((Jedis) cacheMgr).scriptLoad(fullScript);
                    }
                    ((Jedis) cacheMgr).evalsha(putScriptSha1Digest1, 2, args);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            closeClient(cacheMgr);
        }

    }

    /**
     * SHA1 digests of the loaded store and max-check scripts, shared by all instances and loaded
     * again whenever the server does not know them.
     */
    private static String putScriptSha1Digest1 = "";
    private static String putScriptSha1Digest2 = "";
    private static String putScriptMaxCheckSha1Digest = "";

    private JedisClusterConnectionHandler jedisConnHandler;

    // Wraps the key in braces so that a cache and its items share one cluster hash slot
    private String getHashtaggedCachekey(String cacheKey) {
        if (cacheKey.startsWith(OPEN_BRACE)) {
            return cacheKey;
        }
        return OPEN_BRACE + cacheKey + CLOSE_BRACE;
    }

    @Override
    public List getCacheProperties(String region) {
        ArrayList result = new ArrayList();
        String appName = FusionContext.getCurrent().getApplicationName();
        if (region == null) {
            this.populateCacheProperties(appName, null, "OBJECT", result);
            this.populateCacheProperties(appName, null, "TEMPLATE", result);
            this.populateCacheProperties(appName, null, "QUERY", result);
        } else {
            if (CacheTagHelper.isStandardCacheRegion(region)) {
                region = region.toUpperCase();
            }
            this.populateCacheProperties(appName, null, region, result);
        }
        return result;
    }

    /**
     * Builds one settings struct for a region. A custom region that does not exist throws; an
     * existing one is reported with type ANY, and a standard region with its own name as the type.
     * Each setting comes from the cache's property hash, or else from cacheConfig. Values from
     * properties are the stored strings, while defaults are numbers and booleans.
     */
    private void populateCacheProperties(String appName, String objType, String region, ArrayList result) {
        if (objType == null) {
            objType = "OBJECT";
        }
        String mgrKey = CacheTagHelper.getCacheKey2(region, appName, objType, configFilePath);
        JedisCommands client = getClient();
        try {
            String mgrCalcKey = CacheTagHelper.calculateKeyHash(mgrKey);
            if (!this.cacheExists(region, objType) && !CacheTagHelper.isStandardCacheRegion(region)) {
                throw new CacheExceptions.CacheNotFoundException(region);
            } else if (!CacheTagHelper.isStandardCacheRegion(region)) {
                objType = "ANY";
            } else {
                objType = region.toUpperCase();
            }

            Struct objSettings = new Struct();
            objSettings.put("OBJECTTYPE", objType);
            String cacheName = CacheTagHelper.getTrimmedCacheName(mgrCalcKey, appName);
            objSettings.put("NAME", cacheName);
            Map<String, String> map = client.hgetAll(REDISSTATS_CACHE_PROPERTIES + SEMI_COLON + this.getHashtaggedCachekey(mgrCalcKey));
            // These literals apply only when neither a property map nor cacheConfig is available.
            Object idletime = 60 * 60 * 24;
            Object timetolive = 60 * 60 * 24;
            Object eternal = false;
            Object maxObjects = 10000;

            if (null != map) {
                map = new CaseInsensitiveHashtable(map);
                if (map.get("TIMETOLIVESECONDS") != null) {
                    timetolive = map.get("TIMETOLIVESECONDS");
                } else {
                    timetolive = cacheConfig.getCacheTimeSpan();
                }
                if (map.get("TIMETOIDLESECONDS") != null) {
                    idletime = map.get("TIMETOIDLESECONDS");
                } else {
                    idletime = cacheConfig.getCacheIdleTime();
                }
                if (map.get("MAXELEMENTSINMEMORY") != null) {
                    maxObjects = map.get("MAXELEMENTSINMEMORY");
                } else if (map.get("MAXENTRIESLOCALHEAP") != null) {
                    maxObjects = map.get("MAXENTRIESLOCALHEAP");
                } else {
                    maxObjects = cacheConfig.getCacheMaxElements();
                }
                if (map.get("ETERNAL") != null) {
                    eternal = map.get("ETERNAL");
                } else {
                    eternal = cacheConfig.isCacheEternal();
                }

            } else if (cacheConfig != null) {
                timetolive = cacheConfig.getCacheTimeSpan();
                idletime = cacheConfig.getCacheIdleTime();
                eternal = cacheConfig.isCacheEternal();
                maxObjects = cacheConfig.getCacheMaxElements();
            }

            objSettings.put("TIMETOIDLESECONDS", idletime);
            objSettings.put("TIMETOLIVESECONDS", timetolive);
            objSettings.put("ETERNAL", eternal);
            objSettings.put("MAXELEMENTSINMEMORY", maxObjects);
            result.add(objSettings);
        } finally {
            closeClient(client);
        }
    }

    @Override
    public void clearCache(String region) {
        JedisCommands cMgr = getClient();
        try {
            List<String> allCaches = getApplicationRegionCaches(region);
            allCaches.add(region);
            for (String cache : allCaches) {
                String cacheKey = getHashtaggedCachekey(cache);
                List<String> keys = getAllKeysForRegion(cacheKey);
                for (String key : keys) {
                    this.deleteKey(key, cacheKey, cMgr);
                }
            }
        } finally {
            closeClient(cMgr);
        }
    }

    /**
     * Returns an empty list for application-specific caches or custom regions; clearCache then
     * appends the region itself to it.
     */
    private List<String> getApplicationRegionCaches(String region) {
        List<String> caches = new ArrayList<>();
        if (!isApplicationSpecificCache() && CacheTagHelper.isStandardCacheRegion(region)) {
            Enumeration<String> appNames = ApplicationScopeTracker.getApplicationKeys();
            if (appNames != null) {
                while (appNames.hasMoreElements()) {
                    String cacheKey = CacheTagHelper.getCacheKey2(region, appNames.nextElement(), null, configFilePath);
                    caches.add(cacheKey);
                }
            }
        }
        return caches;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ArrayList getAllCacheMetadataForMonitoring(boolean server) {
        String[] regions = getAllCacheNames();
        ArrayList appr = new ArrayList<Object>();

        for (String region : regions) {
            Struct resultObj;

            if (CacheTagHelper.skipRegionForMonitoring(region, configFilePath, applicationName, server)) {
                continue;
            } else {
                resultObj = getAllCacheMetadataForMonitoring(region, server);
                appr.add(resultObj);
            }
        }
        return appr;
    }

    /**
     * Hit and miss counts come from the cache hash; the entry count and total size come from
     * scanning its keys, with statistics keys excluded. The hit ratio is computed as in
     * populatePerAppMetadata, so 3 hits and 1 miss give 0.75.
     */
    private Struct getAllCacheMetadataForMonitoring(String region, boolean server) {
        Struct resultObj = new Struct();
        JedisCommands cMgr = getClient();
        try {
            String cacheKey = getHashtaggedCachekey(region);
            String metaname = CacheTagHelper.getRegionNameForMonitoring(region, applicationName, this, server);
            resultObj.put("APPLICATIONNAME", metaname);
            resultObj.put("ENGINE", this.getEngine());
            String hitCount = cMgr.hget(cacheKey, REDISSTATS_CACHE_HITCOUNT);
            if (hitCount == null) {
                resultObj.put("CACHE_HITCOUNT", 0);
            } else {
                resultObj.put("CACHE_HITCOUNT", hitCount);
            }
            String missCount = cMgr.hget(cacheKey, REDISSTATS_CACHE_MISSCOUNT);
            if (missCount == null) {
                resultObj.put("CACHE_MISSCOUNT", 0);
            } else {
                resultObj.put("CACHE_MISSCOUNT", missCount);
            }

            ScanParams scanParams = new ScanParams();
            scanParams.match(cacheKey + ":*");
            String cursor = ScanParams.SCAN_POINTER_START;
            boolean cycleIsFinished = false;
            long cummSize = 0;
            long size = 0;
            while (!cycleIsFinished) {
                ScanResult<String> scanResult = null;
                if (this.isCluster()) {
                    scanResult = ((JedisCluster) cMgr).scan(cursor, scanParams);
                } else {
                    scanResult = ((Jedis) cMgr).scan(cursor, scanParams);
                }
                List<String> result = scanResult.getResult();
                for (String k : result) {
                    if (!isStatisticsKey(k)) {
                        size++;
                        cummSize += getItemSize(k);
                    }
                }
                cursor = scanResult.getStringCursor();
                if (cursor.equals("0")) {
                    cycleIsFinished = true;
                }
            }
            resultObj.put("NUMBER", new Long(size));
            resultObj.put("CACHESIZE", new Long(cummSize));
            Double mc = 0.0;
            if (null != missCount) {
                mc = Double.valueOf(missCount);
            }
            if (hitCount == null || Double.valueOf(hitCount) == 0) {
                resultObj.put("HITRATIO", new Double(0));
            } else {
                resultObj.put("HITRATIO", new Double(Double.valueOf(hitCount) / (mc.doubleValue() + Double.valueOf(hitCount))));
            }
            return resultObj;
        } finally {
            closeClient(cMgr);
        }
    }

    /**
     * Standard regions cannot be removed, and a missing custom region throws. Entries are deleted
     * while the scan runs; SCAN still returns every key that exists from start to end. The name is
     * dropped from the registry, and the counter and properties keys deleted last.
     */
    @Override
    public void removeCache(String cacheName) {
        if (cacheName != null) {
            if (CacheTagHelper.isStandardCacheRegion(cacheName)) {
                throw new CacheExceptions.ImpicitCacheRegionDeletionException(cacheName);
            }
            JedisCommands cMgr = getClient();
            try {
                // The application name is read from the current request context.
                String cacheKey = CacheTagHelper.getCacheKey2(cacheName, FusionContext.getCurrent().getApplicationName(), "OBJECT", configFilePath);
                if (!this.cacheExists(cacheName)) {
                    throw new CacheExceptions.CacheNotFoundException(cacheName);
                }

                ScanParams scanParams = new ScanParams();
                scanParams.match(getHashtaggedCachekey(cacheKey) + ":*");
                String cursor = ScanParams.SCAN_POINTER_START;

                boolean cycleIsFinished = false;
                while (!cycleIsFinished) {
                    ScanResult<String> scanResult = null;
                    if (this.isCluster()) {
                        scanResult = ((JedisCluster) cMgr).scan(cursor, scanParams);
                    } else {
                        scanResult = ((Jedis) cMgr).scan(cursor, scanParams);
                    }
                    List<String> result = scanResult.getResult();
                    for (String key : result) {
                        this.deleteKey(key, getHashtaggedCachekey(cacheKey), cMgr);
                    }
                    cursor = scanResult.getStringCursor();
                    if (cursor.equals("0")) {
                        cycleIsFinished = true;
                    }
                }
                // The registry entry is removed under the unwrapped key, while the counter and
                // properties hashes are deleted under the wrapped form.
                cMgr.srem(REDIS_CACHE_NAMES, cacheKey);
                cMgr.del(getHashtaggedCachekey(cacheKey));
                cMgr.del(REDISSTATS_CACHE_PROPERTIES + SEMI_COLON + getHashtaggedCachekey(cacheKey));
            } finally {
                closeClient(cMgr);
            }

        }
    }

    @Override
    public String[] getAllCacheNames() {
        JedisCommands cMgr = getClient();
        Set<String> caches;
        try {
            caches = cMgr.smembers(REDIS_CACHE_NAMES);
            if (caches != null) {
                return caches.stream().toArray(String[]::new);
            }
            return new String[] {};
        } finally {
            closeClient(cMgr);
        }
    }

    @Override
    public boolean isApplicationSpecificCache() {
        return configFilePath != null;
    }

    /**
     * Shared cluster client, built once; while it is non-null, getClient returns it instead of a
     * pooled connection.
     */
    private JedisCluster jedisCluster = null;

    /**
     * Read from the runtime service on every call; the casts to Jedis or JedisCluster throughout
     * the class follow this value.
     */
    private boolean isCluster() {
        return (((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).getSessionStorageIsCluster());
    }

    /**
     * Builds a client only when there is neither a pool nor a cluster with known nodes; it is
     * synchronized so that concurrent first calls build just one. Settings come from the runtime
     * service, switched to the session-storage ones for session use. A stored password is
     * decrypted with the current seed. Any failure is logged and rethrown as
     * CacheInitializationException.
     */
    private synchronized void initCacheManager() {
        if (jedisPool == null && (jedisCluster == null || jedisCluster.getClusterNodes() == null || jedisCluster.getClusterNodes().size() == 0)) {
            try {
                boolean isCluster = (((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).getSessionStorageIsCluster());
                String configHost = (((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).getRedisCacheStorageHost());
                int configPort = (((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).getRedisCacheStoragePort());
                String password = (((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).getRedisCacheStoragePassword());
                boolean configSsl = (((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).getRedisCacheStorageIsSSL());

                if (isCFLoginRedisSessionStorage) {
                    configHost = (((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).getSessionStorageHost());
                    configPort = (((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).getSessionStoragePort());
                    password = (((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).getSessionStoragePassword());
                    configSsl = (((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).getSessionStorageSSLEnabled());
                }

                final String host = configHost;
                final int port = configPort;
                final boolean isSSL = configSsl;
                if (null != password) {
                    password = PasswordUtils.decryptPassword(password, seed);

                }
                // The pool settings apply in both modes: total connections, blocking and wait time
                // when exhausted, and validation on borrow and on return.
                final JedisPoolConfig config = new JedisPoolConfig();
                config.setMaxTotal(maxConnections);
                config.setBlockWhenExhausted(blockWhenExhausted);
                config.setMaxWaitMillis(maxwaitMillis);
                config.setTestOnBorrow(validateConnection);
                config.setTestOnReturn(validateConnectionOnCheckout);

                // Cluster mode discovers the other nodes from the one configured address; 5 is the
                // attempt limit per command, and timeout serves as both the connect and the read
                // timeout.
                if (isCluster) {
                    if (jedisConnHandler == null) {
                    	try {
                            final String pass = password;
                            jedisCluster = AccessController.doPrivileged(new PrivilegedExceptionAction<JedisCluster>() {
                                public JedisCluster run() {
                                    Set<HostAndPort> jedisClusterNode = new HashSet<HostAndPort>();
                                	jedisClusterNode.add(new HostAndPort(host, port));
                                    if (pass != null && pass.length() > 0)
                                	  return new JedisCluster(jedisClusterNode, timeout, timeout, 5, pass, config);
                                    return new JedisCluster(jedisClusterNode, timeout, config);
                            }});
                        }
                        catch (Exception e) {
                        	CFLogs.APPLICATION_LOG.error("Error initializing redis cluster", e);
                        	throw e;
                        }
                    
                    }
                    
                } else {

                	// A failure here is logged and thrown, so jedisPool stays null and the next
                	// getClient() call tries to build it again.
                	try {
                		final String pass = password;
                		jedisPool = AccessController.doPrivileged(new PrivilegedExceptionAction<JedisPool>() {
                			public JedisPool run(){
                			   // A null or empty password connects without AUTH; the SSL flag is
                			   // passed only in standalone mode.
                			   if (pass != null && pass.length() > 0) 
                				   return new JedisPool(config, host, port, timeout, pass, isSSL);
                			   return new JedisPool(config, host, port, timeout, isSSL);
                			}});
                		 
                	}catch(Exception e) {
                		CFLogs.APPLICATION_LOG.error("Error initializing redis", e);
                		throw e;
                	}
                }
            } catch (Exception e) {
                CFLogs.APPLICATION_LOG.error(e);
                throw new CacheExceptions.CacheInitializationException(e.getMessage());
            }

        }
    }

    /**
     * Ensures a client exists, then returns the shared cluster client or borrows a pooled
     * connection. A borrowed connection must go back through closeClient; once all maxConnections
     * are out, a blocking pool makes the next borrow wait up to maxwaitMillis and then fail.
     */
    public JedisCommands getClient() {
        this.initCacheManager();
        if (jedisCluster != null) {
            return jedisCluster;
        }
        return jedisPool.getResource();
    }

    @Override
    public Object getCache(String appname, String objecttype, String key) {
        return getClient();
    }

    /**
     * One scheduler thread shared by every instance that turns lazy eviction off.
     */
    private static ScheduledExecutorService cleanupService = null;

    /**
     * Only without lazy eviction: each such instance adds its own task to the shared scheduler,
     * starting at once and repeating every idletimeCheckThreadInterval seconds.
     */
    private void initCleanupService() {
        if (!cacheConfig.isCacheMaxIdleLazyEviction()) {
            synchronized (GenericRedisCache.class) {
                if (cleanupService == null) {
                    cleanupService = Executors.newSingleThreadScheduledExecutor();
                }
                cleanupService.scheduleAtFixedRate(cleanupThread, 0, idletimeCheckThreadInterval, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Task the scheduler runs; it calls removeIdleItems on this instance.
     */
    Runnable cleanupThread = new Runnable() {
        public void run() {
            removeIdleItems();
        }
    };

    /**
     * Scans the keys of every registered cache. Only hashes that carry an idle-time field are
     * treated as entries. A failure on one key is logged, and the scan goes on with the rest.
     */
    private void removeIdleItems() {
        JedisCommands cMgr = getClient();
        try {
            for (String cache : getAllCacheNames()) {
                String cacheKey = getHashtaggedCachekey(cache);
                for (String key : getAllKeysForRegion(cacheKey)) {
                    try {
                        // The type check keeps HEXISTS off keys that are not hashes, which Redis
                        // would reject with a WRONGTYPE error.
                        if (cMgr.type(key).equals("hash") && cMgr.hexists(key, REDISSTATS_KEY_IDLETIME)) {
                            List<String> value = cMgr.hmget(key, new String[] { VALUE, REDISSTATS_KEY_HITCOUNT, REDISSTATS_KEY_LASTACCESS, REDISSTATS_KEY_CREATETIME,
                                    REDISSTATS_KEY_TIMESPAN, REDISSTATS_KEY_IDLETIME, REDISSTATS_KEY_UPDATETIME });
                            Map<String, String> metadata = new HashMap<>();
                            metadata.put(REDISSTATS_KEY_UPDATETIME, value.get(6));
                            metadata.put(REDISSTATS_KEY_CREATETIME, value.get(3));
                            metadata.put(REDISSTATS_KEY_TIMESPAN, value.get(4));
                            metadata.put(REDISSTATS_KEY_IDLETIME, value.get(5));
                            metadata.put(REDISSTATS_KEY_HITCOUNT, value.get(1));
                            metadata.put(VALUE, value.get(0));
                            metadata.put(REDISSTATS_KEY_LASTACCESS, value.get(2));
                            // The scanned cache key is passed so that a deletion lowers that
                            // cache's current count and records its miss.
                            removeIfIdleExpired(cMgr, metadata, key, cacheKey);
                        }
                    } catch (Exception e) {
                        CFLogs.APPLICATION_LOG.error(e);
                    }
                }
            }
        } finally {
            closeClient(cMgr);
        }
    }

    /**
     * Measures idleness in whole seconds from the last access, or from the last update if the
     * entry was never read. An idle time of 0 never expires. For example, last access at 1,000,000
     * ms, now 1,125,000 ms and idle time 120 s give 125 > 120, so the entry is deleted, a miss
     * counted and true returned.
     */
    private boolean removeIfIdleExpired(JedisCommands cMgr, Map<String, String> metadata, String key, String cacheKey) {
        if (metadata.get(VALUE) == null) {
            return false;
        }
        Long updateTime = 0L;
        if (!metadata.containsKey(REDISSTATS_KEY_LASTACCESS) || metadata.get(REDISSTATS_KEY_LASTACCESS) == null) {
            updateTime = Long.valueOf(metadata.get(REDISSTATS_KEY_UPDATETIME));
        } else {
            updateTime = Long.valueOf(metadata.get(REDISSTATS_KEY_LASTACCESS));
        }
        Long idleTime = Long.valueOf(metadata.get(REDISSTATS_KEY_IDLETIME));
        long dif = (System.currentTimeMillis() - updateTime) / 1000;
        if (dif > idleTime && idleTime > 0) {
            deleteKey(key, cacheKey, cMgr);
            incrementMisscount(cMgr, cacheKey);
            return true;
        }
        return false;
    }

    /**
     * Adds one to the cache hash's miss count; the cast follows the client type chosen by
     * isCluster.
     */
    private void incrementMisscount(JedisCommands cMgr, String cacheKey) {
        if (this.isCluster()) {
            ((JedisCluster) cMgr).hincrBy(cacheKey, REDISSTATS_CACHE_MISSCOUNT, 1);
        } else {
            ((Jedis) cMgr).hincrBy(cacheKey, REDISSTATS_CACHE_MISSCOUNT, 1);
        }
    }

    @Override
    public void reset() {
        if (jedisPool != null) {
            jedisPool.close();
            
        }
        jedisConnHandler = null;
        jedisPool = null;
        if (jedisCluster != null) {
            try {
                jedisCluster.close();
            } catch (IOException e) {
                
            }
            jedisCluster = null;
        }
        initConfig();
    }

    @Override
    public String getEngine() {
        return "Redis";
    }
    
    /**
     * Seed for decrypting the Redis password; null until update supplies one.
     */
    private String seed;

	@Override
	public void update(Observable o, Object arg) {
		if(o instanceof PasswordUtils && arg != null && arg instanceof String){
			String seedVal = (String)arg;
			if(seedVal!=null && seedVal.length() > 0 ) {
				seed = seedVal;
			}
		}
	}
}
