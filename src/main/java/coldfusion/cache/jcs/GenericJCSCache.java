/*
 * Implements a ColdFusion cache engine on Apache Commons JCS, storing objects, templates and
 * queries in JCS regions whose names CacheTagHelper.getCacheKey2 builds from region, application
 * name, object type and config path. put wraps each value in a map that also carries per-entry
 * stats: create time, update time, last access and hit count. get and updateStats unwrap that map
 * and keep the stats current. Per-region hit and miss counters and the max element count live in a
 * separate shared region, STATS_REGION, which the metadata and monitoring methods read back.
 * getCacheManager lazily configures the JCS manager from cache.ccf in the runtime lib directory,
 * and most entry points call it before touching a region. Region handles looked up by CacheTO are
 * memoised in the static insMap, which every instance shares and only removeCache prunes.
 */
package coldfusion.cache.jcs;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;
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

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.jcs.JCS;
import org.apache.commons.jcs.access.CacheAccess;
import org.apache.commons.jcs.admin.CacheElementInfo;
import org.apache.commons.jcs.admin.CacheRegionInfo;
import org.apache.commons.jcs.admin.JCSAdminBean;
import org.apache.commons.jcs.auxiliary.AuxiliaryCache;
import org.apache.commons.jcs.auxiliary.disk.indexed.IndexedDiskCache;
import org.apache.commons.jcs.auxiliary.disk.indexed.IndexedDiskCacheAttributes;
import org.apache.commons.jcs.engine.behavior.ICacheElement;
import org.apache.commons.jcs.engine.behavior.ICompositeCacheAttributes;
import org.apache.commons.jcs.engine.behavior.IElementAttributes;
import org.apache.commons.jcs.engine.control.CompositeCache;
import org.apache.commons.jcs.engine.control.CompositeCacheManager;

/**
 * One instance serves either one application-level config file or, when configFilePath is null,
 * the server-wide cache; isApplicationSpecificCache tells the two apart.
 */
public class GenericJCSCache extends GenericCache {

    /**
     * Trimmed and resolved in the constructor; it is passed into every getCacheKey2 call, so it
     * becomes part of every region name this instance builds.
     */
    private String configFilePath;

    /**
     * Set only by the constructor; monitoring uses it to label regions, and
     * populateCacheProperties uses it to decide whether to report cacheConfig defaults.
     */
    private String applicationName;
    /**
     * Created on first use by getCacheManager and set back to null by reset, which makes the next
     * call reload cache.ccf.
     */
    private CompositeCacheManager cacheManager = null;

    /**
     * Common prefix of every stats key; getAllCacheIds leaves out any key whose lower-case form
     * contains it, so a user id containing "stats_" is hidden from that listing as well.
     */
    private static final String JCS_STATS = "stats_";

    /**
     * Lives inside each entry's metadata map, not as a separate key; put sets it to 0 and
     * updateStats increments it.
     */
    private static final String JCSSTATS_KEY_HITCOUNT = JCS_STATS + "key_" + "hitcount";

    /**
     * Per-region key in STATS_REGION, suffixed with the region name; setPropertyOnCache stores the
     * string form of the boolean, e.g. "true".
     */
    private static final String JCSSTATS_METADATA = JCS_STATS + "metadata";

    /**
     * Per-region counters in STATS_REGION, suffixed with the composed region key and stored as
     * Long; put seeds them with 0 and updateStats increments them.
     */
    private static final String JCSSTATS_CACHE_MISSCOUNT = JCS_STATS + "cache_" + "misscount";
    private static final String JCSSTATS_CACHE_HITCOUNT = JCS_STATS + "cache_" + "hitcount";

    /**
     * Per-entry timestamps in epoch milliseconds, kept inside the entry's metadata map next to
     * "value".
     */
    private static final String JCSSTATS_KEY_LASTACCESS = JCS_STATS + "key_" + "lastaccess";
    private static final String JCSSTATS_KEY_UPDATETIME = JCS_STATS + "key_" + "updatetime";

    private static final String JCSSTATS_KEY_CREATETIME = JCS_STATS + "key_" + "createtime";

    /**
     * Per-region key in STATS_REGION holding the max element count; most writers store it as a
     * String, e.g. "500".
     */
    private static final String JCSSTATS_CACHE_MAXELEMENTS = JCS_STATS + "cache_" + "maxelements";

    /**
     * Shared JCS region for per-region counters and limits; every instance reaches the same region
     * through JCS.getInstance.
     */
    public static final String STATS_REGION = "stats_region";

    private static final String PROP_MAXMEMORYIDLETIMESECONDS = "MAXMEMORYIDLETIMESECONDS";

    private static final String PROP_MAXKEYSIZE = "MAXKEYSIZE";

    /**
     * Application-level defaults read from the config file in the constructor; it stays null when
     * no path is given, and then put and setPropertyOnCache fall back on JCS attributes.
     */
    private CacheConfig cacheConfig;

    public boolean isServerCache = false;

    /**
     * Leaves configFilePath and cacheConfig null, so the instance is the non-application-specific
     * cache and uses JCS defaults wherever config values would be read.
     */
    public GenericJCSCache() {
    }

    /**
     * The path is trimmed, then resolved, and only then are the application-level properties read
     * from it into a fresh CacheConfig, merged with the config map.
     */
    public GenericJCSCache(String configFilePath, String applicationName, Map config) {
        this.applicationName = applicationName;
        if (configFilePath != null) {
            this.configFilePath = configFilePath.trim();
            this.configFilePath = CacheTagHelper.resolveConfigFilePath(this.configFilePath);
            cacheConfig = new CacheConfig();
            CacheTagHelper.readApplicationLevelProperties(this.configFilePath, cacheConfig, config);
        }
    }

    /**
     * Always returns null; per-entry metadata comes from getMetadata(CacheTO).
     */
    public Object getMetadata() {
        return null;
    }

    /**
     * Applies a property map to one region. If no CompositeCache is passed, the region is found by
     * hashing cacheName, as createCache and the string getCache do. Time-to-live, idle time and
     * eternal go into the element attributes; the two max-count keys go into the cache attributes
     * and into STATS_REGION. A disk store is attached only when both DISKSTORE and DISKPERSISTENT
     * are present. When no max count is given, the application config supplies it.
     */
    private void setPropertyOnCache(CompositeCache<Object, Object> cacheArg, String cacheName, Map<String, Object> map) {
        CompositeCache<Object, Object> cache = cacheArg;
        // JCS.getInstance creates the region when it does not exist yet, so with a null cacheArg
        // this call can bring a standard region into being.
        if (cache == null && cacheName != null) {
            String mgrCalcKey = CacheTagHelper.calculateKeyHash(cacheName);
            cache = JCS.getInstance(mgrCalcKey).getCacheControl();
        }

        if (cache != null && map != null) {
            // The parameter itself is reassigned, so the fallback check further down also reads
            // the case-insensitive copy.
            map = new CaseInsensitiveHashtable(map);
            //keys case sensitive if normal hashtable. So converting to CaseInsensitiveHashtable
            ICompositeCacheAttributes cacheConfig = cache.getCacheAttributes();
            IElementAttributes elementsConfig = cache.getElementAttributes();
            if (null != map.get("TIMETOLIVESECONDS")) {
                // Cast._long accepts string values such as "600", which createCache builds from
                // cacheConfig; values are in seconds.
                elementsConfig.setMaxLife(Cast._long(map.get("TIMETOLIVESECONDS")));
            }

            if (null != map.get("TIMETOIDLESECONDS")) {
                elementsConfig.setIdleTime(Cast._long(map.get("TIMETOIDLESECONDS")));
            }

            if (null != map.get("ETERNAL")) {
                elementsConfig.setIsEternal(Cast._boolean(map.get("ETERNAL")));    // overrides TTL and TTI
            }

            if (null != map.get("MAXELEMENTSINMEMORY")) {
                // Stored as a string, e.g. 500 becomes "500"; put only initialises this key when
                // it is still absent, so a value written here takes precedence there.
                JCS.getInstance(STATS_REGION).put(JCSSTATS_CACHE_MAXELEMENTS + cacheName, Cast._int(map.get("MAXELEMENTSINMEMORY")) + "");
                //we are not changing the disk settings here for no it works as GenericJCSCache so if MAXELEMENTSINMEMORY is passed somewhere, will store from this point forward.
                //TODO anyway to propagate a change on the fly to cache?
                cacheConfig.setMaxObjects(Cast._int(map.get("MAXELEMENTSINMEMORY")));

            }
            if (null != map.get("METADATA")) {
                JCS.getInstance(STATS_REGION).put(JCSSTATS_METADATA + cacheName, Cast._boolean(map.get("METADATA")) + "");
            }
            if (null != map.get("MAXENTRIESLOCALHEAP")) {
                // Handled after MAXELEMENTSINMEMORY, so when both keys are given this one wins:
                // MAXELEMENTSINMEMORY=100 and MAXENTRIESLOCALHEAP=200 leave max objects at 200 and
                // the stats value at "200".
                JCS.getInstance(STATS_REGION).put(JCSSTATS_CACHE_MAXELEMENTS + cacheName, Cast._int(map.get("MAXENTRIESLOCALHEAP")) + "");
                //we are not changing the disk settings here for no it works as GenericJCSCache so if MAXELEMENTSINMEMORY is passed somewhere, will store from this point forward.
                //TODO anyway to propagate a change on the fly to cache?
                cacheConfig.setMaxObjects(Cast._int(map.get("MAXENTRIESLOCALHEAP")));
            }

            //Add/Edit Disk Store
            if (null != map.get("DISKSTORE") && null != map.get("DISKPERSISTENT")) {
                // The cast requires DISKSTORE to be a String; any other type raises
                // ClassCastException before any disk store is attached.
                String diskStore = (String) map.get("DISKSTORE");
                // The whole map is passed on so that MAXELEMENTSONDISK and MAXKEYSIZE also reach
                // the disk store attributes.
                setAuxiliaryCache(cache, diskStore, map);
            }
            // Runs after every element setting above, so the region receives time-to-live, idle
            // time and eternal together.
            cache.setElementAttributes(elementsConfig);
        }


        // Also runs when map is null, but only with a non-null cache and an application config.
        if (cache != null && (map == null || null == map.get("MAXELEMENTSINMEMORY"))) {
            //failsafe: when no MAXELEMENTSINMEMORY is given, fall back to the value from the application level cache config
            if (this.cacheConfig != null) {
                ICompositeCacheAttributes cacheConfig = cache.getCacheAttributes();
                // Unlike the branches above, this stores whatever getCacheMaxElements returns
                // rather than its string form, so readers of this key must not depend on its type.
                JCS.getInstance(STATS_REGION).put(JCSSTATS_CACHE_MAXELEMENTS + cacheName,
                        this.cacheConfig.getCacheMaxElements());
                //we are not changing the disk settings here for no it works as GenericJCSCache so if MAXELEMENTSINMEMORY is passed somewhere, will store from this point forward.
                cacheConfig.setMaxObjects(this.cacheConfig.getCacheMaxElements());
            }
        }
    }

    /**
     * Builds a new indexed disk cache for the region under diskStore and places it first among the
     * auxiliaries. Any existing IndexedDiskCache is dropped, and other auxiliary caches are kept
     * in their order, so a repeated call replaces the disk store instead of adding a second one.
     */
    private void setAuxiliaryCache(CompositeCache<Object, Object> cache, String diskStore, Map<String, Object> map) {
        AuxiliaryCache<Object, Object>[] auxs = cache.getAuxCaches();
        IndexedDiskCacheAttributes idca = new IndexedDiskCacheAttributes();
        // The disk attributes carry the region's own name, so the disk store belongs to this
        // region.
        idca.setCacheName(cache.getCacheName());

        idca.setDiskPath(diskStore);
        if (null != map && null != map.get("MAXELEMENTSONDISK")) {
            // MAXELEMENTSONDISK is mapped to the purgatory size of the indexed disk cache; a null
            // map, as passed from _getCache, leaves JCS defaults in place.
            idca.setMaxPurgatorySize(Cast._int(map.get("MAXELEMENTSONDISK")));
        }
        if (null != map && null != map.get("MAXKEYSIZE")) {
            idca.setMaxKeySize(Cast._int(map.get("MAXKEYSIZE")));
        }

        IndexedDiskCache diskCache = new IndexedDiskCache(idca);

        List<AuxiliaryCache<Object, Object>> auxList = new ArrayList<>();
        auxList.add(diskCache);

        // The new disk cache is added first, then every non-disk auxiliary cache that the region
        // already had.
        for (AuxiliaryCache<Object, Object> auxCache : auxs) {
            if (!(auxCache instanceof IndexedDiskCache)) {
                auxList.add(auxCache);
            }
        }

        // List.toArray reuses auxs when the new list fits and allocates a larger array of the same
        // type otherwise: [disk] becomes [newDisk] in place, while [remote] grows to a new
        // two-slot array [newDisk, remote].
        cache.setAuxCaches(auxList.toArray(auxs));
    }

    /**
     * Only Struct maps are accepted; anything else returns silently. With no region, a standard
     * OBJECTTYPE picks that region, and "ALL" applies the map to the OBJECT, TEMPLATE and QUERY
     * regions of the current application. A named standard region is upper-cased, and a user
     * region must already exist or CacheNotFoundException is thrown.
     */
    public void setCacheProperties(Map map, String region) {
        if (map == null || !((map instanceof Struct))) {
            return;
        }

        // Requires a current FusionContext; outside a request this dereference fails.
        String appName = FusionContext.getCurrent().getApplicationName();
        // Called only for its side effect, so the manager is configured before any region name is
        // checked.
        getCacheManager();

        // "ALL" is the fallback passed in for a missing OBJECTTYPE, and the result is trimmed, so
        // " all " still matches.
        String objectType = toStringValue(map.get("OBJECTTYPE"), "ALL").trim();
        String cacheName = null;
        // For example, OBJECTTYPE "template" with no region, if isStandardCacheRegion accepts it,
        // becomes region "template"; the else branch then upper-cases it to "TEMPLATE".
        if (region == null && CacheTagHelper.isStandardCacheRegion(objectType)) {
            region = objectType;
        }

        if (region == null && "ALL".equalsIgnoreCase(objectType)) {
            CompositeCache<Object, Object> cache = null;
            // Each call passes a null cache, so setPropertyOnCache resolves and, if needed,
            // creates each of the three standard regions by hashing its key.
            cacheName = CacheTagHelper.getCacheKey2(null, appName, "OBJECT", configFilePath);
            setPropertyOnCache(cache, cacheName, map);
            cacheName = CacheTagHelper.getCacheKey2(null, appName, "TEMPLATE", configFilePath);
            setPropertyOnCache(cache, cacheName, map);
            cacheName = CacheTagHelper.getCacheKey2(null, appName, "QUERY", configFilePath);
            setPropertyOnCache(cache, cacheName, map);
        } else {
            CompositeCache<Object, Object> cache = null;

            // Standard names are matched case-insensitively and upper-cased, so "query" yields the
            // same key as "QUERY".
            if (region != null && (region.equalsIgnoreCase("OBJECT")
                    || region.equalsIgnoreCase("QUERY")
                    || region.equalsIgnoreCase("TEMPLATE"))) {
                region = region.toUpperCase();
                cacheName = CacheTagHelper.getCacheKey2(region, appName, "OBJECT", configFilePath);
            } else {

                cacheName = CacheTagHelper.getCacheKey2(region, appName, "OBJECT", configFilePath);

                // Checked before cacheExists, so an unconfigured or empty manager reports the
                // region as missing without composing a lookup key.
                if (getCacheManager().getCacheNames().length == 0) {
                    throw new CacheExceptions.CacheNotFoundException(region);
                }

                // cacheExists composes the key with the current application name and the OBJECT
                // type, the same shape as the cacheName built above.
                if (!this.cacheExists(region)) {
                    throw new CacheExceptions.CacheNotFoundException(region);
                }
            }
            setPropertyOnCache(cache, cacheName, map);
        }
    }

    /**
     * Composes the region key from name, application and object type, hashes it, and obtains the
     * JCS region, which JCS creates when absent. It then applies either the given properties or
     * defaults from cacheConfig, then attaches a disk store if one is named. A name that is blank
     * after trimming throws InvalidCacheNameException, while a null name is accepted and yields an
     * unnamed region key.
     */
    public Object createCache(String mgrKey, String objType, String diskStore, Map properties) {
        if (mgrKey != null && mgrKey.trim().length() == 0) {
            throw new CacheExceptions.InvalidCacheNameException();
        }

        String appName = null;//TODO if appname is not set, then it will store as global cache but details in CFTemplatecache admin will show it in corresponding app.
        // The application name comes from the request context, else from the context's
        // cacheConfig; without a context the key is built with a null application.
        FusionContext context = FusionContext.getCurrent();
        if (context != null) {
            appName = context.getApplicationName();
            if (appName == null && context.cacheConfig != null) {
                appName = context.cacheConfig.applicationName;
            }
        }

        mgrKey = CacheTagHelper.getCacheKey2(mgrKey, appName, objType, configFilePath);
        // The JCS region is named by the hash of the composed key, not by the key itself.
        String mgrCalcKey = CacheTagHelper.calculateKeyHash(mgrKey);
        getCacheManager();

        CacheAccess<Object, Object> cache = JCS.getInstance(mgrCalcKey);

        if (properties == null) {
            //TODO when a GetProperties() is called and when that is passed to a createCache call with a different name. When it refers the cacheConfig options they will point to the actually created ones( so both points to the same object)
            Map prop = new HashMap();
            if (null != this.cacheConfig) {
                prop.put("TIMETOIDLESECONDS", this.cacheConfig.getCacheIdleTime() + "");
                prop.put("TIMETOLIVESECONDS", this.cacheConfig.getCacheTimeSpan() + "");
                prop.put("ETERNAL", this.cacheConfig.isCacheEternal() + "");
                prop.put("MAXELEMENTSINMEMORY", this.cacheConfig.getCacheMaxElements() + "");
            }
            // The reassignment means the disk step below also receives this defaults map, which
            // carries no MAXELEMENTSONDISK or MAXKEYSIZE.
            properties = prop;
        }
        //TODO do we need to add ref to region in properties, top level?
        setPropertyOnCache(cache.getCacheControl(), mgrCalcKey, properties);

        // An empty string counts as no disk store, just like null.
        if (diskStore != null && diskStore.length() > 0) {
            //TODO if the cache already exists createcache is being called again, we dont do setAuxiliaryCache again here. for now alone.. may be checking only here
            //for setproperties
            //Revisit when monitor api also uses createcache
            setAuxiliaryCache(cache.getCacheControl(), diskStore, properties);
        }
        //TODO add it to list, for clearall/an generic listing Need to clean up on app destruction too
        return cache;
    }

    /* Check for null region for this appication of OBJECT type */
    public boolean cacheExists(String region) {
        // Composes the key with the current application and the OBJECT type, then looks for an
        // exact match among the manager's region names; with no FusionContext the region string is
        // compared as given.
        String[] regions = getAllCacheNames();
        FusionContext fContext = FusionContext.getCurrent();
        if (fContext != null) {
            region = CacheTagHelper.getCacheKey2(region, fContext.getApplicationName(), "OBJECT", configFilePath);
        }
        return Arrays.asList(regions).contains(region);
    }

    /**
     * Same check as the one-argument form, but with the caller's object type in the key.
     */
    public boolean cacheExists(String region, String type) {
        String[] regions = getAllCacheNames();
        FusionContext fContext = FusionContext.getCurrent();
        if (fContext != null) {
            region = CacheTagHelper.getCacheKey2(region, fContext.getApplicationName(), type, configFilePath);
        }
        return Arrays.asList(regions).contains(region);
    }

    /**
     * Normalises the id to its string form, reads the raw element, and counts a hit or a miss. It
     * then unwraps the "value" entry that put stored in the metadata map.
     */
    public Object get(CacheTO xObj, boolean throwError, Long within) {
        // put converts ids the same way, so a key stored from an object is found again from an
        // equal object.
        xObj.id = CacheTagHelper.objectToString((Serializable) xObj.id);
        ICacheElement<Object, Object> element = getCache(xObj, throwError).getCacheElement(xObj.id);
        if (element != null) {
            // element.getVal() is the metadata map, which updateStats updates in place and writes
            // back.
            updateStats(xObj, element.getVal());
            // Every stored value is expected to be a Map holding "value"; anything written into
            // the region by other means fails this cast.
            return ((Map) element.getVal()).get("value");
        }
        return null;
    }

    //TODO typically this is used by server cache delete, for most cases it will be null, but its used because if Object is not there then it WILL CREATE the cache. To avoid that case, getCache is being used.
    public Object get(CacheTO xObj, boolean throwError) {
        // With throwError false a missing region is created here instead of reported.
        CacheAccess<Object, Object> cache = getCache(xObj, throwError);
        if (cache != null) {
            Object value = null;
            // The id is converted after the region lookup, since the region key depends only on
            // region, application and type.
            xObj.id = CacheTagHelper.objectToString((Serializable) xObj.id);
            value = cache.get(xObj.id);
            // Stats are updated before the freshness check, so a template entry that turns out
            // stale still counts as a hit.
            updateStats(xObj, value);
            if (value != null) {
                //Check whether the file has been modified after the element cache been created.

                try {
                    // Quiet reads skip the check, and only TEMPLATE entries are compared with the
                    // page file's modification time.
                    if (!xObj.getQuiet && "TEMPLATE".equalsIgnoreCase(xObj.objecttype)) {
                        long lastModified = TemplateClassLoader.getLastModifiedTime(FusionContext.getCurrent().getPagePath());
                        long checkTime = getUpdateTimeOfElement(xObj);
                        // A template page modified at 2000 ms whose entry was last written at 1500
                        // ms reads as null, though the entry stays in the cache.
                        if (lastModified > checkTime) {
                            return null;
                        }
                    }
                } catch (Exception e) {
                }
                // Also reached when the freshness check threw, because such failures are caught
                // and ignored.
                return ((Map) value).get("value");
            }
        }
        return null;
    }

    /**
     * Synchronised on the instance so counters are not lost between their read and write. Quiet
     * requests and regions with metadata turned off are skipped. A hit stamps last access, bumps
     * the entry's hit count and writes the map back, then bumps the region's hit counter in
     * STATS_REGION; a miss only bumps the region's miss counter.
     */
    private synchronized void updateStats(CacheTO xObj, Object value) {
        if (!xObj.getQuiet) {
            // Built the same way as in put, so the counters incremented here are the ones put
            // seeded with 0.
            String cacheKey = CacheTagHelper.getCacheKey2(xObj.region, xObj.appname, xObj.objecttype, configFilePath);

            // Stats stay on when there is no application config; only an explicit isCacheMetadata
            // false turns them off.
            if (cacheConfig != null && !cacheConfig.isCacheMetadata()) {
                return;
            }
            CacheTO statsTo = new CacheTO();
            statsTo.setId(JCSSTATS_KEY_LASTACCESS);
            statsTo.setKey(xObj.region);
            statsTo.setAppname(xObj.appname);
            statsTo.setObjecttype(xObj.objecttype);
            statsTo.setValue(System.currentTimeMillis());
            // statsTo carries the same region, application and type as xObj, so the lookup below
            // resolves to the entry's own region.
            statsTo.getQuiet = true;

            CacheAccess<Object, Object> cache = getCache(statsTo, false);

            if (null != value) {
                Map metadata = (Map) value;
                // The map read from the cache is changed in place and becomes durable through the
                // put below.
                metadata.put(statsTo.id, statsTo.value);
                //TODO need to add createtime as well in this image

                Object cStats = metadata.get(JCSSTATS_KEY_HITCOUNT);
                if (cStats == null) {
                    // The first recorded hit stores 1; an entry whose count is 4 becomes 5.
                    statsTo.setValue(1l);
                } else {
                    statsTo.setValue((Long) cStats + 1);
                }

                metadata.put(JCSSTATS_KEY_HITCOUNT, statsTo.value);
                // The entry's existing element attributes are reused, so the write-back keeps its
                // time-to-live, idle time and eternal setting.
                cache.put(xObj.id, metadata, cache.getElementAttributes(xObj.id));

                //TODO check for overflow objects as well.
                statsTo.setId(JCSSTATS_CACHE_HITCOUNT + cacheKey);
                cStats = getStatsInstance().get(statsTo.id);
                if (cStats == null) {
                    statsTo.setValue(1l);
                } else {
                    statsTo.setValue((Long) cStats + 1);
                }
                // The region counter key is the hit-count prefix plus the composed region key, the
                // same key getMetadata reads back.
                getStatsInstance().put(statsTo.id, statsTo.value);
            } else {
                // A miss touches only the region counter, since there is no entry map to update.
                statsTo.setId(JCSSTATS_CACHE_MISSCOUNT + cacheKey);
                Object cStats = getStatsInstance().get(statsTo.id);
                if (cStats == null) {
                    statsTo.setValue(1l);
                } else {
                    statsTo.setValue((Long) cStats + 1);
                }
                getStatsInstance().put(statsTo.id, statsTo.value);
            }

        }
    }

    private CacheAccess<Object, Object> statsIns = null;

    /**
     * Returns the held handle when one is set; otherwise it fetches STATS_REGION from JCS on each
     * call.
     */
    CacheAccess<Object, Object> getStatsInstance() {
        if (null != statsIns) {
            return statsIns;
        }

        return JCS.getInstance(STATS_REGION);
    }

    public long getUpdateTimeOfElement(CacheTO xObj) {
        //TODO need to test if this also will return lastupdated( can be used in template)
        CacheTO statsTo = cloneCacheTO(xObj);
        // cloneCacheTO copies no id, so the id is set here in its string form to match the key put
        // used.
        statsTo.setId(CacheTagHelper.objectToString(xObj.id));
        CacheAccess<Object, Object> cache = getCache(statsTo, false);
        if (null != cache) {
            // A plain read that bypasses updateStats, so looking up the update time does not count
            // as a hit.
            Object metadata = cache.get(statsTo.id);

            if (null != metadata) {
                Object obj = ((Map) metadata).get(JCSSTATS_KEY_UPDATETIME);

                if (null != obj) {
                    return (Long) obj;
                }
            }
        }
        // 0 means no update time is known; in get any positive file modification time is later
        // than 0, so such a template entry reads as stale.
        return 0l;
    }

    public long getCreateTimeOfElement(ICacheElement<Object, Object> element) {
        // The element value must be put's metadata map; a missing create time yields 0.
        Object obj = ((Map) element.getVal()).get(JCSSTATS_KEY_CREATETIME);

        if (null != obj) {
            return (Long) obj;
        }

        return 0l;
    }

    /**
     * Falls back to the create time when the entry was never read through updateStats; put always
     * writes the create time, so entries stored through put have one.
     */
    private long getLastAccessTimeOfElement(ICacheElement<Object, Object> element) {
        long lastAccess;
        Object obj = ((Map) element.getVal()).get(JCSSTATS_KEY_LASTACCESS);

        if (null != obj) {
            lastAccess = (Long) obj;
        } else {
            lastAccess = (Long) ((Map) element.getVal()).get(JCSSTATS_KEY_CREATETIME);
        }

        return lastAccess;
    }

    /**
     * Builds a case-insensitive map for one entry with TIMESPAN, IDLETIME, SIZE, CREATEDTIME,
     * LASTHIT, LASTUPDATED and HITCOUNT. It then adds the region's hit and miss counters and its
     * display name. Any exception is logged and the map built so far is returned.
     */
    public Map getMetadata(CacheTO xObj) {

        Map<String, Object> result = new CaseInsensitiveHashtable();

        // throwError true, so a missing user-named region raises CacheNotFoundException here.
        CacheAccess<Object, Object> cache = getCache(xObj, true);

        // The composed key is used both as the region name for the admin listing and as the suffix
        // of the stats counter keys.
        String key = CacheTagHelper.getCacheKey2(xObj.region, xObj.appname, xObj.objecttype, configFilePath);

        xObj.id = CacheTagHelper.objectToString((Serializable) xObj.id);

        ICacheElement<Object, Object> element = cache.getCacheElement(xObj.id);

        if (cache != null && element != null) {
            JCSAdminBean admin = new JCSAdminBean();
            try {
                // Entry fields are filled only when the admin listing of the region contains this
                // id; the region counters below are added either way.
                CacheElementInfo[] infos = admin.buildElementInfo(key);
                for (CacheElementInfo info : infos) {
                    if (!info.getKey().equals(xObj.id)) {
                        continue;
                    }
                    // Seconds from the entry's own attributes, which put set per entry.
                    result.put("TIMESPAN", new Long(element.getElementAttributes().getMaxLife()));
                    result.put("IDLETIME", new Long(element.getElementAttributes().getIdleTime()));
                    result.put("SIZE", CacheTagHelper.getSerializedSize(element));
                    // Epoch milliseconds are wrapped as OleDateTime; a missing create time shows
                    // as 0.
                    result.put("CREATEDTIME", new OleDateTime(getCreateTimeOfElement(element)));
                    result.put("LASTHIT", new OleDateTime(getLastAccessTimeOfElement(element)));
                    // Re-reads the entry through getUpdateTimeOfElement instead of using the
                    // element already in hand.
                    result.put("LASTUPDATED", new OleDateTime(getUpdateTimeOfElement(xObj)));

                    Object cStats = element.getVal();
                    if (cStats == null) {
                        result.put("HITCOUNT", 0);
                    } else {
                        result.put("HITCOUNT", ((Map) cStats).get(JCSSTATS_KEY_HITCOUNT));
                    }
                    break;
                }
                CacheTO statsTo = cloneCacheTO(xObj);
                statsTo.setId(JCSSTATS_CACHE_HITCOUNT + key);
                Object cStats = getStatsInstance().get(statsTo.id);
                // May be null when no counter exists yet; unlike the miss count below it is not
                // replaced by 0.
                result.put("CACHE_HITCOUNT", cStats);
                statsTo.setId(JCSSTATS_CACHE_MISSCOUNT + key);
                Object missStats = getStatsInstance().get(statsTo.id);
                if (missStats == null) {
                    result.put("CACHE_MISSCOUNT", 0);
                } else {
                    result.put("CACHE_MISSCOUNT", missStats);
                }
                // The helper trims the application part from the composed key to give the name
                // shown to users.
                result.put("NAME", CacheTagHelper.getTrimmedCacheName(key, xObj.appname));

                //TODO no hitratio in JCS
                return result;
            } catch (Exception e) {
                CFLogs.APPLICATION_LOG.error(e);
            }
        }
        return result;
    }

    /**
     * With an application name it returns one struct for that application's OBJECT region. Without
     * one it scans every manager region name containing "OBJECT" and uses the text before it as
     * the application name; "shopOBJECT" yields "shop".
     */
    public List getObjectCacheMetadata(String appName) {
        ArrayList result = new ArrayList();
        if (appName != null) {
            // Passing a null key selects the application's default object region, which the lookup
            // creates if it is missing.
            CacheAccess<Object, Object> cache = getCache(appName, "OBJECT", null);
            result.add(populatePerAppMetadata(cache, appName));
            return result;
        }

        String[] cacheNames = getCacheManager().getCacheNames();
        result = new ArrayList();
        for (int i = 0; i < cacheNames.length; i++) {
            if (cacheNames[i].indexOf("OBJECT") > -1) {
                appName = cacheNames[i].substring(0, cacheNames[i].indexOf("OBJECT"));
                CacheAccess<Object, Object> cache = getCache(appName, "OBJECT", null);
                result.add(populatePerAppMetadata(cache, appName));
            }
        }
        return result;
    }

    /**
     * Lists each element with ID, SIZE and HITCOUNT, then adds region-level CACHE_HITCOUNT from
     * STATS_REGION plus HITRATIO, CACHE_MISSCOUNT, NUMBER and CACHESIZE from JCS region info. On
     * any exception the struct built so far is returned.
     */
    private Object populatePerAppMetadata(CacheAccess<Object, Object> cache, String appName) {

        String key = CacheTagHelper.getCacheKey2(null, appName, "OBJECT", configFilePath);
        Struct resultObj = new Struct();
        if (cache != null) {
            JCSAdminBean admin = new JCSAdminBean();
            ArrayList objects = new ArrayList();
            try {
                CacheRegionInfo[] regionInfos = admin.buildCacheInfo();
                CacheElementInfo[] elementsInfo = admin.buildElementInfo(key);

                for (CacheElementInfo elementInfo : elementsInfo) {
                    Struct objMeta = new Struct();
                    objMeta.put("ID", elementInfo.getKey());
                    objMeta.put("SIZE", new Long(CacheTagHelper.getSerializedSize(elementInfo)));

                    // A quiet read from the memory store leaves JCS access data untouched; entries
                    // held only elsewhere report a null HITCOUNT.
                    ICacheElement<Object, Object> element = cache.getCacheControl().getMemoryCache().getQuiet(elementInfo.getKey());
                    objMeta.put("HITCOUNT", element == null ? null : ((Map) element.getVal()).get(JCSSTATS_KEY_HITCOUNT));

                    objects.add(objMeta);
                }
                resultObj.put("OBJECTS", objects);
                long cacheHits = 0;
                long missCountNotFound = 0;
                long cummSize = 0;

                resultObj.put("CACHE_HITCOUNT", getStatsInstance().get(JCSSTATS_CACHE_HITCOUNT + key));

                for (CacheRegionInfo regionInfo : regionInfos) {
                    if (regionInfo.getCacheName().equals(key)) {
                        cacheHits = regionInfo.getHitCountRam();
                        missCountNotFound = regionInfo.getMissCountNotFound();
                        // Zero hits report 0.0 instead of dividing 0 by 0; 3 hits and 1 miss give
                        // 3 / (1 + 3) = 0.75.
                        if (cacheHits == 0) {
                            resultObj.put("HITRATIO", new Double(0.0));
                        } else {
                            resultObj.put("HITRATIO", new Double((double) cacheHits / (missCountNotFound + cacheHits)));
                        }
                        resultObj.put("CACHE_MISSCOUNT", new Long(missCountNotFound));
                        resultObj.put("NUMBER", new Long(regionInfo.getCacheSize()));// TODO this include both mem and disk

                        // Byte counts are summed over every region info whose name equals the key.
                        cummSize += regionInfo.getByteCount();
                    }
                }
                resultObj.put("CACHESIZE", new Long(cummSize));
                resultObj.put("APPLICATIONNAME", appName);

            } catch (Exception e) {
                return resultObj;
            }

        }
        return resultObj;
    }

    /**
     * Mirrors getObjectCacheMetadata for TEMPLATE regions, except that a given application name is
     * trimmed first.
     */
    public List getTemplateCacheMetadata(String appName) {
        ArrayList result = new ArrayList();
        if (appName != null) {
            appName = appName.trim();
            CacheAccess<Object, Object> cache = getCache(appName, "TEMPLATE", null);
            result.add(populatePerAppTemplateMetadata(cache, appName));
            return result;
        }

        String[] cacheNames = getCacheManager().getCacheNames();
        result = new ArrayList();
        for (int i = 0; i < cacheNames.length; i++) {
            if (cacheNames[i].indexOf("TEMPLATE") > -1) {
                appName = cacheNames[i].substring(0, cacheNames[i].indexOf("TEMPLATE"));
                CacheAccess<Object, Object> cache = getCache(appName, "TEMPLATE", null);
                result.add(populatePerAppTemplateMetadata(cache, appName));
            }
        }
        return result;

    }

    /**
     * Reports region-level figures only, with no per-element list; 9 hits and 1 miss give a
     * HITRATIO of 0.9.
     */
    private Struct populatePerAppTemplateMetadata(CacheAccess<Object, Object> cache, String appName) {
        String key = CacheTagHelper.getCacheKey2(null, appName, "TEMPLATE", configFilePath);

        Struct resultObj = new Struct();

        if (cache != null) {
            JCSAdminBean admin = new JCSAdminBean();
            try {
                CacheRegionInfo[] regionInfos = admin.buildCacheInfo();
                long cacheHits = 0;
                long missCountNotFound = 0;
                long cummSize = 0;
                resultObj.put("CACHE_HITCOUNT", getStatsInstance().get(JCSSTATS_CACHE_HITCOUNT + key));
                for (CacheRegionInfo regionInfo : regionInfos) {
                    if (regionInfo.getCacheName().equals(key)) {
                        cacheHits = regionInfo.getHitCountRam();
                        missCountNotFound = regionInfo.getMissCountNotFound();
                        if (cacheHits == 0) {
                            resultObj.put("HITRATIO", new Double(0.0));
                        } else {
                            resultObj.put("HITRATIO", new Double((double) cacheHits / (missCountNotFound + cacheHits)));
                        }
                        resultObj.put("CACHE_MISSCOUNT", new Long(missCountNotFound));
                        resultObj.put("NUMBER", new Long(regionInfo.getCacheSize()));// TODO this include both mem and disk
                        cummSize += regionInfo.getByteCount();
                    }
                }
                resultObj.put("CACHESIZE", new Long(cummSize));
                resultObj.put("APPLICATIONNAME", appName);
            } catch (Exception e) {
                return resultObj;
            }

        }
        return resultObj;
    }

    /**
     * Return a List of cacheIds within a region, leaving out the stats keys.
     * Only the keys of the memory cache are considered.
     * @param xObj : CacheTO
     *            xObj, region can be null or a foundation region
     * @param accurate : if true, expired keys are filtered out as well, trading speed for accuracy.
     */
    public List<Object> getAllCacheIds(CacheTO xObj, boolean accurate) {
        // throwError true, so a missing user-named region throws before any keys are read.
        CacheAccess<Object, Object> cache = getCache(xObj, true);
        List<Object> res;
        if (cache != null) {
            // Only keys in the memory store are listed; every key is cast to String and turned
            // back into its original id by stringToCacheId.
            Set<Object> keySet = cache.getCacheControl().getMemoryCache().getKeySet();
            if (accurate) {
                // The accurate path looks up each key, so it costs one or two cache reads per key.
                res = keySet.stream().filter(item -> !isKeyExpired(item, cache) && !((String) item).toLowerCase().contains(JCS_STATS)).
                        map(item -> CacheTagHelper.stringToCacheId((String) item)).
                        collect(Collectors.toList());
            } else {
                res = keySet.stream().filter(item -> !((String) item).toLowerCase().contains(JCS_STATS)).
                        map(item -> CacheTagHelper.stringToCacheId((String) item)).
                        collect(Collectors.toList());
            }
        } else {
            return Collections.emptyList();
        }
        return res;
    }

    /**
     * Any key that cannot be read, or whose lookup throws, counts as expired, so the accurate
     * listing drops it.
     */
    private boolean isKeyExpired(Object item, CacheAccess<Object, Object> cache) {
        boolean r = false;
        try {
            if (cache.getCacheElement(item) != null) { //here is a method which says it is there, but by the time we call isExpired on next line, it can get evicted and we get an NPE
                // The element is read a second time for the expiry test.
                r = cache.getCacheControl().isExpired(cache.getCacheElement(item));
            } else {
                r = true;
            }

        } catch (Exception e) {
            //not interested in the error actually when we check if a key is expired, just to filter all the expired keys from the list.
            r = true;
        }

        return r;
    }

    public void setMaxElementsInMemory(String cacheKey, int count) {
    }

    /**
     * With exact and an id, it removes that entry plus the prefixed stats keys, but only if the
     * entry can still be read. With an id and not exact, every key matching the pattern is
     * removed. With no id and not exact, the whole region is cleared; an exact request without an
     * id returns false.
     */
    public boolean remove(CacheTO xObj) {
        CacheAccess<Object, Object> cache = getCache(xObj, true);

        if (cache != null) {
            if (xObj.id != null) {
                Object keyHash = CacheTagHelper.objectToString((Serializable) xObj.id);
                // cache.get returns null for absent or expired entries, so those report false and
                // nothing is removed.
                if (xObj.exact && cache.get(keyHash) != null) {
                    removeItem(cache, keyHash);
                    return true;
                } else {
                    // Pattern matching needs a String key; the id's string form is always used
                    // here.
                    if (!xObj.exact && (keyHash instanceof String)) {
                        boolean cacheDeleted = false;

                        Set<Object> keys = cache.getCacheControl().getKeySet();
                        if (keys != null) {
                            // Both the pattern and each key pass through createMatchCriteria, and
                            // REFindNoCase matches case-insensitively, returning a 1-based
                            // position or 0 when nothing matches.
                            String matchCriteria = CacheTagHelper.createMatchCriteria((String) keyHash);

                            // Iterating over an array snapshot lets entries be removed while
                            // looping.
                            for (Object key : keys.toArray()) {
                                if (key instanceof String && CFPage.REFindNoCase(matchCriteria, CacheTagHelper.createMatchCriteria((String) key)).intValue() > 0) {
                                    cache.remove((String) key);
                                    cacheDeleted = true;
                                }
                            }
                            // True only if at least one key matched; a null key set falls through
                            // to false.
                            return cacheDeleted;
                        }
                    }
                }
            } else if (!xObj.exact) {//no id given, so all keys of the cache are removed
                // Clears this region's entries; its counters in STATS_REGION are left as they are.
                cache.clear();
                return true;

            }
        }
        return false;
    }

    /**
     * Removes the entry and the four prefixed stats keys from the same region; put keeps those
     * stats inside the entry's own map, so the prefixed keys are removed whether or not they
     * exist.
     */
    private void removeItem(CacheAccess<Object, Object> cache, Object keyHash) {
        cache.remove(keyHash);
        cache.remove(JCSSTATS_KEY_HITCOUNT + keyHash);
        cache.remove(JCSSTATS_KEY_LASTACCESS + keyHash);
        cache.remove(JCSSTATS_KEY_UPDATETIME + keyHash);
        cache.remove(JCSSTATS_KEY_CREATETIME + keyHash);
    }

    /**
     * Normalises the id, finds the region, and records its max element count the first time. It
     * picks idle time, lifetime and eternal from the call, from region properties set earlier, or
     * from application config. It then stores the value wrapped in a fresh metadata map and seeds
     * the region's hit and miss counters.
     */
    public void put(CacheTO xObj, boolean throwOnError) {
        //name the element based on key

        xObj.id = CacheTagHelper.objectToString(xObj.id);
        CacheAccess<Object, Object> cache = getCache(xObj, throwOnError);
        String cacheKey = CacheTagHelper.getCacheKey2(xObj.region, xObj.appname, xObj.objecttype, configFilePath);

        // Only the first put for a region sets this: the stats value if present, else cacheConfig,
        // else the region's max objects, always stored as a string.
        Object max = getStatsInstance().get(JCSSTATS_CACHE_MAXELEMENTS + cacheKey);
        if (max == null) {
            if (cacheConfig != null) {
                max = cacheConfig.getCacheMaxElements();
            }

            if (max == null) {
                ICompositeCacheAttributes cacheProp = cache.getCacheAttributes();
                max = cacheProp.getMaxObjects();
            }

            max = max + "";
            getStatsInstance().put(JCSSTATS_CACHE_MAXELEMENTS + cacheKey, max);
        }

        // The element attributes of a region named "dummy" act as the JCS baseline; a region whose
        // idle time or eternal flag differs from it is treated as having had properties set, while
        // a change only to lifetime is not detected.
        IElementAttributes dConfig = JCS.getInstance("dummy").getCacheControl().getElementAttributes();
        boolean setPropertiesCalled = false;
        // Per-put attributes start from the region's default element attributes and are adjusted
        // below.
        IElementAttributes config = cache.getDefaultElementAttributes();
        IElementAttributes newconfig = cache.getCacheControl().getElementAttributes();

        if (dConfig.getIdleTime() != newconfig.getIdleTime()
                || dConfig.getIsEternal() != newconfig.getIsEternal()) {//a properties is called
            setPropertiesCalled = true;
        }

        // A negative value means not given; 0 is accepted and also makes the entry eternal below.
        if (xObj.timetoidle >= 0) {
            config.setIdleTime((int) xObj.timetoidle);
        } else {
            if (setPropertiesCalled) {
                config.setIdleTime(newconfig.getIdleTime());
            } else {
                if (cacheConfig != null) {
                    config.setIdleTime(cacheConfig.getCacheIdleTime());
                }
            }
        }

        // Lifetime follows the same precedence as idle time: the call, then region properties,
        // then application config.
        if (xObj.timetoLive >= 0) {
            config.setMaxLife((int) xObj.timetoLive);
        } else {
            if (setPropertiesCalled) {
                config.setMaxLife(newconfig.getMaxLife());
            } else if (cacheConfig != null) {
                config.setMaxLife(cacheConfig.getCacheTimeSpan());
            }
        }

        // Precedence: the eternal flag, then a zero idle time or lifetime, then region properties,
        // then app config; timetoLive 0 with timetoidle 600 makes the entry eternal.
        if (xObj.eternal) {//overrides others
            config.setIsEternal(true);
        } else if (xObj.timetoidle == 0 || xObj.timetoLive == 0) {
            config.setIsEternal(true);
        } else if (setPropertiesCalled) {
            config.setIsEternal(newconfig.getIsEternal());
        } else if (cacheConfig != null) {
            config.setIsEternal(cacheConfig.isCacheEternal());
        }

        Map metadata = new HashMap();
        long time = System.currentTimeMillis();
        CacheTO statsTo = cloneCacheTO(xObj);
        statsTo.setId(JCSSTATS_KEY_UPDATETIME);
        // Update and create times share one timestamp, and each put builds a fresh map, so
        // re-putting a key resets its create time and hit count.
        statsTo.setValue(time);
        metadata.put(statsTo.id, statsTo.value);

        statsTo = cloneCacheTO(xObj);
        statsTo.setId(JCSSTATS_KEY_CREATETIME);
        statsTo.setValue(time);
        metadata.put(statsTo.id, statsTo.value);

        statsTo.setId(JCSSTATS_KEY_HITCOUNT);
        metadata.put(statsTo.id, 0l);
        // The caller's value sits under "value", which both get methods unwrap.
        metadata.put("value", xObj.value);

        // The entry is written with its own attributes, so each entry can carry its own lifetime
        // and idle time.
        cache.put(xObj.id, metadata, config);

        statsTo.setId(JCSSTATS_CACHE_HITCOUNT + cacheKey);

        // Counters are seeded only when absent, so counts already collected survive later puts.
        if (getStatsInstance().get(statsTo.id) == null) {
            getStatsInstance().put(statsTo.id, 0l);
        }

        statsTo.setId(JCSSTATS_CACHE_MISSCOUNT + cacheKey);

        if (getStatsInstance().get(statsTo.id) == null) {
            getStatsInstance().put(statsTo.id, 0l);
        }

    }

    /**
     * Copies region, application and object type and marks the copy quiet; id and value are not
     * copied, so callers set the id themselves.
     */
    private CacheTO cloneCacheTO(CacheTO xObj) {
        CacheTO statsTo = new CacheTO();
        statsTo.setKey(xObj.region);
        statsTo.setAppname(xObj.appname);
        statsTo.setObjecttype(xObj.objecttype);
        statsTo.getQuiet = true;

        return statsTo;
    }

    /**
     * returns a list of properties for each cache type-> OBJECTTYPE, NAME, MAXELEMENTSINMEMORY,
     * TIMETOLIVESECONDS, TIMETOIDLESECONDS, ETERNAL and, for a disk store, DISKPERSISTENT and DISKSTORE
     *
     * @return : List.
     */
    public List getCacheProperties(String region) {
        // Needs a current FusionContext. With no region it reports the three standard regions;
        // otherwise one, with a standard name upper-cased.
        ArrayList result = new ArrayList();

        String appName = FusionContext.getCurrent().getApplicationName();
        if (region == null) {
            populateCacheProperties(appName, null, "OBJECT", result);
            populateCacheProperties(appName, null, "TEMPLATE", result);
            populateCacheProperties(appName, null, "QUERY", result);
        } else {
            populateCacheProperties(appName, null, CacheTagHelper.isStandardCacheRegion(region) ? region.toUpperCase() : region, result);
        }
        return result;
    }

    /**
     * The region argument goes into the name slot of the key, and a null object type becomes
     * OBJECT. A missing user region throws CacheNotFoundException, while a missing standard region
     * is created with default properties. The settings read from the region are then appended to
     * result as a Struct.
     */
    private void populateCacheProperties(String appName, String objType, String region, ArrayList result) {
        if (objType == null) {
            objType = "OBJECT";
        }

        String mgrKey = CacheTagHelper.getCacheKey2(region, appName, objType, configFilePath);

        CompositeCacheManager cacheManager = getCacheManager();
        String mgrCalcKey = CacheTagHelper.calculateKeyHash(mgrKey);
        // Checks existence with the current application name and this object type, the same
        // composition used for mgrKey.
        boolean exists = cacheExists(region, objType);
        if (!exists) {
            if (!CacheTagHelper.isStandardCacheRegion(region)) {
                throw new CacheExceptions.CacheNotFoundException(region);
            }
            // createCache applies cacheConfig defaults to the region it creates.
            createCache(region, objType, null, null);
        }
        CompositeCache<Object, Object> cacheObj = cacheManager.getCache(mgrCalcKey);

        // User regions report OBJECTTYPE "ANY"; standard ones report their upper-cased name.
        if (!CacheTagHelper.isStandardCacheRegion(region)) {
            objType = "ANY";
        } else {
            objType = region.toUpperCase();
        }

        Struct objSettings = new Struct();
        objSettings.put("OBJECTTYPE", objType);

        String cacheName = CacheTagHelper.getTrimmedCacheName(cacheObj.getCacheName(), appName);

        // A leading application name left after trimming is cut off: "shopitems" with application
        // "shop" becomes "items".
        if (appName != null && cacheName.startsWith(appName)) {
            cacheName = cacheName.substring(cacheName.indexOf(appName) + appName.length());
        }

        objSettings.put("NAME", cacheName);
        ICompositeCacheAttributes config = cacheObj.getCacheAttributes();
        IElementAttributes elementsConfig = cacheObj.getElementAttributes();

        //TODO BUG- only the oen cache aceessed in that app will result in correct response, other wise previous
        if (applicationName != null && cacheConfig != null && (elementsConfig == null || !exists)) {
            Object max = getStatsInstance().get(JCSSTATS_CACHE_MAXELEMENTS + cacheObj.getCacheName());
            if (null == max) {
                max = config.getMaxObjects();
            }
            max = cacheConfig.getCacheMaxElements();
            objSettings.put("MAXELEMENTSINMEMORY", max + "");
            objSettings.put("TIMETOLIVESECONDS", cacheConfig.getCacheTimeSpan() + "");
            objSettings.put("TIMETOIDLESECONDS", cacheConfig.getCacheIdleTime() + "");
            objSettings.put("ETERNAL", cacheConfig.isCacheEternal() + "");
        } else {
            // The stats value is used when present, else the region's max objects; the timing
            // values come from the region's element attributes.
            Object max = getStatsInstance().get(JCSSTATS_CACHE_MAXELEMENTS + cacheObj.getCacheName());
            if (null == max) {
                max = config.getMaxObjects();
            }
            objSettings.put("MAXELEMENTSINMEMORY", max + "");
            objSettings.put("TIMETOIDLESECONDS", elementsConfig.getIdleTime() + "");
            objSettings.put("TIMETOLIVESECONDS", elementsConfig.getMaxLife() + "");
            objSettings.put("ETERNAL", elementsConfig.getIsEternal() + "");
        }

        AuxiliaryCache<Object, Object>[] auxs = cacheObj.getAuxCaches();
        // DISKPERSISTENT and DISKSTORE are added only when an indexed disk cache is attached.
        for (AuxiliaryCache<Object, Object> aux : auxs) {
            if (aux instanceof IndexedDiskCache) {
                IndexedDiskCacheAttributes idca = (IndexedDiskCacheAttributes) ((IndexedDiskCache) aux).getAuxiliaryCacheAttributes();
                objSettings.put("DISKPERSISTENT", idca.getDiskPath() != null);
                objSettings.put("DISKSTORE", idca.getDiskPath().getAbsolutePath());
            }
        }

        result.add(objSettings);
    }

    @Override
    public CacheAccess<Object, Object> getCache(final String appname, final String objecttype, final String key) {
        // Without a security manager the lookup runs directly; otherwise it runs privileged, and
        // the wrapped exception is rethrown as a CacheException.
        if (System.getSecurityManager() == null) {
            return _getCache(appname, objecttype, key);
        } else {
            try {
                return (CacheAccess) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    @Override
                    public Object run() throws Exception {
                        return _getCache(appname, objecttype, key);
                    }
                });
            } catch (PrivilegedActionException e) {
                throw (CacheException) e.getException();
            }
        }
    }

    /**
     * Hashes the composed key and lets JCS.getInstance return or create the region; unlike the
     * CacheTO lookup, it does not use insMap.
     */
    private CacheAccess<Object, Object> _getCache(String appname, String objecttype, String key) {
        String mgrKey = CacheTagHelper.getCacheKey2(key, appname, objecttype, configFilePath);
        // makes sure the cache manager is configured
        getCacheManager();

        String calcKey = CacheTagHelper.calculateKeyHash(mgrKey);
        return JCS.getInstance(calcKey);
    }

    /**
     * Clears the given region. For a cache that is not application specific and a standard region, the same region
     * of every application is cleared as well.
     */
    public void clearCache(String region) {
        CompositeCacheManager mgr = getCacheManager();

        // The region is looked up by the name exactly as passed.
        CompositeCache<Object, Object> regionCache = mgr.getCache(region);
        // The application copies come first in the list, and the region itself is appended after
        // them.
        List<CompositeCache<Object, Object>> allCaches = getApplicationRegionCaches(region, mgr);

        if (regionCache != null) {
            allCaches.add(regionCache);
        }

        for (CompositeCache<Object, Object> cache : allCaches) {
            // A failing removeAll is ignored, so the loop goes on with the other caches.
            if (cache != null) {
                try {
                    cache.removeAll();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Only the server-wide instance with a standard region collects copies: one key per
     * application known to ApplicationScopeTracker, built with a null object type. Regions that
     * the manager does not return are skipped.
     */
    private List<CompositeCache<Object, Object>> getApplicationRegionCaches(String region, CompositeCacheManager mgr) {
        List<CompositeCache<Object, Object>> caches = new ArrayList<>();

        if (!isApplicationSpecificCache() && CacheTagHelper.isStandardCacheRegion(region)) {
            Enumeration<String> appNames = ApplicationScopeTracker.getApplicationKeys();
            if (appNames != null) {
                while (appNames.hasMoreElements()) {
                    String cacheKey = CacheTagHelper.getCacheKey2(region, appNames.nextElement(), null, configFilePath);
                    CompositeCache<Object, Object> cache = mgr.getCache(cacheKey);
                    if (cache != null) {
                        caches.add(cache);
                    }
                }

            }
        }
        return caches;
    }

    /**
     * Returns one struct per region name, except those that skipRegionForMonitoring excludes for
     * this config path, application and server flag.
     */
    public ArrayList getAllCacheMetadataForMonitoring(boolean server) {
        String[] regions = getAllCacheNames();
        ArrayList appr = new ArrayList();
        Struct resultObj;
        for (String region : regions) {
            if (CacheTagHelper.skipRegionForMonitoring(region, configFilePath, applicationName, server)) {
                continue;
            }
            resultObj = getAllCacheMetadataForMonitoring(region, server);
            appr.add(resultObj);
        }
        return appr;
    }

    /**
     * Takes the counters from STATS_REGION, defaulting to 0. It then computes HITRATIO, NUMBER and
     * CACHESIZE from JCS region info, preferring the stats miss count. When region info cannot be
     * built, it sums serialized sizes over the region's keys instead.
     */
    private Struct getAllCacheMetadataForMonitoring(String region, boolean server) {
        Struct resultObj = new Struct();

        String metaname = CacheTagHelper.getRegionNameForMonitoring(region, applicationName, this, server);

        resultObj.put("APPLICATIONNAME", metaname);
        resultObj.put("ENGINE", getEngine());
        CacheTO statsTo = new CacheTO();
        statsTo.setId(JCSSTATS_CACHE_HITCOUNT + region);
        statsTo.getQuiet = true;

        Object cStats = JCS.getInstance(STATS_REGION).get(statsTo.id);
        if (cStats == null) {
            resultObj.put("CACHE_HITCOUNT", 0);
        } else {
            resultObj.put("CACHE_HITCOUNT", cStats);
        }
        statsTo.setId(JCSSTATS_CACHE_MISSCOUNT + region);
        Object missStats = JCS.getInstance(STATS_REGION).get(statsTo.id);
        if (missStats == null) {
            resultObj.put("CACHE_MISSCOUNT", 0);
        } else {
            resultObj.put("CACHE_MISSCOUNT", missStats);
        }

        JCSAdminBean admin = new JCSAdminBean();
        // The caller's getAllCacheNames has already created the manager, so this branch normally
        // runs.
        if (cacheManager != null) {
            CompositeCache<Object, Object> cache = cacheManager.getCache(region);
            CacheElementInfo[] infos = null;
            try {
                // Failures are printed and leave the array null.
                infos = admin.buildElementInfo(region);
            } catch (Exception e) {
                e.printStackTrace();
            }
            CacheRegionInfo[] regionInfos = null;
            try {
                regionInfos = admin.buildCacheInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (regionInfos != null) {
                for (CacheRegionInfo regionInfo : regionInfos) {
                    if (regionInfo != null && regionInfo.getCacheName().equals(region)) {
                        long missCountNotFound = regionInfo.getMissCountNotFound();
                        if (missStats != null) {//prefer the miss count kept in the stats region
                            missCountNotFound = (long) missStats;
                        }
                        if (cStats == null) {
                            resultObj.put("HITRATIO", new Double(0.0));
                        } else {
                            // cStats holds a Long, which this cast unboxes.
                            long cs = (long) cStats;
                            if (cs == 0) {
                                resultObj.put("HITRATIO", new Double(0.0));
                            } else {
                                // 8 hits and 2 misses give 8 / (2 + 8) = 0.8.
                                resultObj.put("HITRATIO", new Double((double) cs / (missCountNotFound + cs)));
                            }

                        }

                        int size = regionInfo.getCacheSize();
                        resultObj.put("NUMBER", new Long(size));// TODO this include both mem and disk

                        resultObj.put("CACHESIZE", new Long(regionInfo.getByteCount()));
                    }
                }
            } else {
                // Used only when the region info list could not be built.
                Set<Object> keys = cache.getKeySet();
                long cummSize = 0;

                for (Object key : keys) {
                    Object value = cache.get(key);
                    cummSize += CacheTagHelper.getSerializedSize(value);
                }

                if (cStats == null) {
                    resultObj.put("HITRATIO", new Double(0.0));
                } else {
                    long cs = (long) cStats;
                    long missCountNotFound = (long) resultObj.get("CACHE_MISSCOUNT");
                    resultObj.put("HITRATIO", new Double((double) cs / (missCountNotFound + cs)));
                }

                resultObj.put("NUMBER", keys.size());
                resultObj.put("CACHESIZE", cummSize);

            }

        }
        return resultObj;
    }

    /**
     * Removes a user defined cache region of the current application, also from the instance map.
     */
    public void removeCache(String cacheName) {
        // Standard region names cannot be removed, and the region must exist for the current
        // application. Its counters are dropped, its entries removed, the region is freed from the
        // manager, and its handle is taken out of insMap.
        if (cacheName != null) {
            if (CacheTagHelper.isStandardCacheRegion(cacheName)) {
                throw new CacheExceptions.ImpicitCacheRegionDeletionException(cacheName);
            }
            CompositeCacheManager mgr = getCacheManager();
            // The key uses the current application and OBJECT type, the same shape that
            // cacheExists checks and that _getCache registers in insMap.
            String cacheKey = CacheTagHelper.getCacheKey2(cacheName, FusionContext.getCurrent().getApplicationName(), "OBJECT", configFilePath);

            if (!this.cacheExists(cacheName)) {
                throw new CacheExceptions.CacheNotFoundException(cacheName);
            }

            CompositeCache<Object, Object> cache = mgr.getCache(cacheKey);

            getStatsInstance().remove(JCSSTATS_CACHE_HITCOUNT + cacheKey);
            getStatsInstance().remove(JCSSTATS_CACHE_MISSCOUNT + cacheKey);

            try {
                cache.removeAll();
                // Once freed, the manager no longer holds the region, so a later lookup creates a
                // new one.
                mgr.freeCache(cacheKey);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Without this, _getCache would keep returning the old handle from insMap.
            insMap.remove(cacheKey);
        }
    }

    public String[] getAllCacheNames() {
        // The first call also configures the manager.
        return getCacheManager().getCacheNames();
    }

    public boolean isApplicationSpecificCache() {
        // A config path marks the cache as application specific, which also stops clearCache from
        // clearing other applications' copies.
        return this.configFilePath != null;
    }

    private CacheAccess<Object, Object> getCache(final CacheTO xObj, final boolean throwError) {
        // Same privileged wrapping as the string lookup, used by every CacheTO-based method.
        if (System.getSecurityManager() == null) {
            return _getCache(xObj, throwError);
        } else {
            try {
                return (CacheAccess) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    @Override
                    public Object run() throws Exception {
                        return _getCache(xObj, throwError);
                    }
                });
            } catch (PrivilegedActionException e) {
                throw (CacheException) e.getException();
            }
        }
    }

    /**
     * Static, so all instances share it; it maps composed, unhashed region keys to handles, gains
     * entries in _getCache and loses them only in removeCache.
     */
    private static Map<String, CacheAccess<Object, Object>> insMap = new ConcurrentHashMap<>();

    /**
     * Returns the memoised handle when there is one. Otherwise it throws for a missing user-named
     * region if asked to, creates a missing region through createCache, and registers the handle
     * under the resulting key.
     */
    private CacheAccess<Object, Object> _getCache(final CacheTO xObj, final boolean throwError) {

        String mgrKey = CacheTagHelper.getCacheKey2(xObj.region, xObj.appname, xObj.objecttype, configFilePath);

        // Checked before the manager is touched, so a memoised handle is returned even after
        // reset.
        if (null != insMap.get(mgrKey)) {
            return insMap.get(mgrKey);
        }

        CompositeCacheManager cacheMgr = getCacheManager();
        // The manager's default cache attributes are applied when JCS.getInstance below creates
        // the region.
        ICompositeCacheAttributes attrs = cacheMgr.getDefaultCacheAttributes();
        //check for cache exists here
        String[] regions = getAllCacheNames();
        // An exact string match against the manager's current region names.
        boolean exist = Arrays.asList(regions).contains(mgrKey);

        // Only a named, non-standard region with throwError set fails; a null region and the three
        // standard regions are created instead.
        if (!exist && throwError && xObj.region != null && !(xObj.region.equalsIgnoreCase("OBJECT") || xObj.region.equalsIgnoreCase("QUERY") || xObj.region.equalsIgnoreCase("TEMPLATE"))) {
            //this throws an error when the cacheName is not believed to exist by normal canexist mechanism, when cacheExists method is called, hence no error
            //but when directly cache app is called instead and if that cacheName (a regiion) does not exit, we need that error.. otheriwse we create it and that is bad.
            //the only exception would be for OBJECT, QUERY and Template we dont need to be paranoid. if there is a region /cacheAlias we demand its existance
            throw new CacheExceptions.CacheNotFoundException(xObj.region);
        }

        if (!exist) {
            // createCache composes and hashes its own key from the region and type.
            createCache(xObj.region, xObj.objecttype, null, null);
            String appName = null;//TODO if appname is not set, then it will store as global cache but details in CFTemplatecache admin will show it in corresponding app.
            FusionContext context = FusionContext.getCurrent();
            if (context != null) {
                appName = context.getApplicationName();
                if (appName == null && context.cacheConfig != null) {
                    appName = context.cacheConfig.applicationName;
                }
            }

            // The key is rebuilt with the context's application name, which may differ from
            // xObj.appname; with xObj.appname null and context application "shop", the handle is
            // stored under the "shop" key.
            mgrKey = CacheTagHelper.getCacheKey2(xObj.region, appName, xObj.objecttype, configFilePath);
        }

        // A final copy is needed for use inside the anonymous action.
        final String imgrKey = mgrKey;

        try {
            return (CacheAccess) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                @Override
                public Object run() throws Exception {
                    // The handle is registered in insMap only after any disk store from
                    // xObj.directory is attached.
                    CacheAccess<Object, Object> cache = JCS.getInstance(imgrKey, attrs);
                    // A null map is passed, so the disk store gets only the directory and default
                    // limits.
                    if (xObj.directory != null && xObj.directory.length() > 0) {
                        setAuxiliaryCache(cache.getCacheControl(), xObj.directory, null);
                    }
                    insMap.put(imgrKey, cache);
                    return cache;
                }
            });
        } catch (PrivilegedActionException e) {
            throw (CacheException) e.getException();
        }
    }

    /**
     * Creates the manager once per instance: it loads cache.ccf from the runtime lib directory,
     * hands the properties to JCS, and configures the manager with them. A failed load is logged
     * and the manager is configured with empty properties. Afterwards the default cache is created
     * through CacheTagHelper.
     */
    private CompositeCacheManager getCacheManager() {
        if (cacheManager == null) {
            try {
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    @Override
                    public Object run() throws Exception {
                        String configFilename = ServiceFactory.getRuntimeService().getLibDir() + File.separator + "cache.ccf";

                        Properties props = new Properties();
                        if (configFilename != null) {

                            try (FileReader f = new FileReader(configFilename))
                            {
                                props.load(f);
                                // JCS.setConfigProperties runs only when the file was read
                                // successfully.
                                JCS.setConfigProperties(props);
                            } catch (IOException e) {
                                CFLogs.APPLICATION_LOG.error(e);
                            }
                        }

                        // getUnconfiguredInstance returns the JCS process-wide manager, so
                        // instances share one manager while each keeps its own reference.
                        cacheManager = CompositeCacheManager.getUnconfiguredInstance();
                        cacheManager.configure(props);//configure is happening just once.
                        return null;
                    }

                });
            } catch (PrivilegedActionException e) {
                throw (CacheException) e.getException();
            }
            // Runs after cacheManager is assigned, so any lookup made through this instance finds
            // the manager already set.
            CacheTagHelper.createDefaultCache(this, cacheConfig);
        }
        return cacheManager;
    }

    @Override
    public void reset() {
        // The next getCacheManager call reloads cache.ccf and reconfigures; insMap handles and
        // STATS_REGION data are left as they are.
        cacheManager = null;
    }

    public String getEngine() {
        // Reported as ENGINE in each monitoring struct.
        return "JCS";
    }

}
