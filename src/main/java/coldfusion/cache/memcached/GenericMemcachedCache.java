/*
 * Implements a cache on one or more memcached servers. Every cache region, its items, its settings
 * and its hit and miss counters are plain memcached entries, all reached through one lazily
 * created client. A shared set under mc_cache_names registers each cache key, and each cache key
 * holds a space-separated list of its item keys. Items live at cacheKey:id as CacheEntry objects,
 * settings at mc_cache:cacheKey and counters at cacheKey:MCSTATS_cache_hitcount and
 * cacheKey:MCSTATS_cache_misscount. Reads and writes first resolve the cache key, creating the
 * cache when it is missing, and deletions go through deleteKey so each key list stays in step. Two
 * background tasks, shared by all instances, prune idle items and drop duplicate list entries.
 */
package coldfusion.cache.memcached;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.server.SerializationFilterManager;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.CacheConfig;
import coldfusion.tagext.io.cache.CacheEntry;
import coldfusion.tagext.io.cache.CacheException;
import coldfusion.tagext.io.cache.CacheExceptions;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.util.CaseInsensitiveHashtable;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.DefaultConnectionFactory;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.MemcachedNode;
import net.spy.memcached.transcoders.Transcoder;

public class GenericMemcachedCache extends GenericCache {

	/**
	 * Set only by the application-level constructor. It is folded into every cache key, and its
	 * presence marks the cache as application specific.
	 */
	private String configFilePath;

	/**
	 * Given only by the application-level constructor; monitoring uses it to decide which regions
	 * to show and how to name them.
	 */
	private String applicationName;
	/**
	 * Suffixes of the per-cache counter keys, stored as cacheKey:suffix; isStatisticsKey spots
	 * such keys by the MCSTATS_ prefix.
	 */
	private static final String MCSTATS_CACHE_MISSCOUNT = "MCSTATS_cache_misscount";
	private static final String MCSTATS_CACHE_HITCOUNT = "MCSTATS_cache_hitcount";
	private static final String MC_CACHE_NAMES = "mc_cache_names";
	private static final String MC_CACHE = "mc_cache";
	// Spaces in keys are replaced with this value; it is turned back into a space when ids are read from the keys
	private static final String MC_QUERY_SPACE_REPLACEMENT = "$$";


	/**
	 * Server defaults filled by initConfig. put and the property lookups fall back to them
	 * whenever a cache has no stored setting.
	 */
	private CacheConfig cacheConfig = new CacheConfig();
	/**
	 * Only read by initCleanupService, which runs after initConfig, so a value from the properties
	 * file takes effect.
	 */
	private int idletimeCheckThreadInterval = 5; // run the idletime check every 5 seconds

	/**
	 * Order matters: initConfig must set the lazy-eviction flag and the check interval before
	 * initCleanupService reads them. The Runnable fields declared further down are already
	 * assigned here, because field initializers run before a constructor body.
	 */
	public GenericMemcachedCache() {
		initConfig();
		initCleanupService();
		CacheTagHelper.createDefaultCache(this, cacheConfig);
	}

	/**
	 * Returns before touching cacheConfig when the runtime service is not up yet. A missing or
	 * unreadable file is only printed, so every key falls back to the defaults below: one day of
	 * idle and live time, lazy eviction, max-elements check and metadata on, 10000 elements and
	 * eviction chunks of 100. ETERNAL gets no default here. A value Cast cannot convert is caught
	 * by the outer try and becomes a CacheException.
	 */
	private void initConfig() {
		Properties p = new Properties();

		if (!ServiceFactory.isRuntimeServiceInitialized()) {
			return;
		}
		String serverPropFile = ServiceFactory.getRuntimeService().getLibDir() + "/memcachedcache.properties";
		try {
			try (FileInputStream fis = new FileInputStream(serverPropFile);) {
				p.load(fis);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// Make the properties in the props file case insensitive
			CaseInsensitiveHashtable props = new CaseInsensitiveHashtable(p);
			if (props.containsKey("TIMETOIDLESECONDS"))
				cacheConfig.setCacheIdleTime(Cast._long(props.get("TIMETOIDLESECONDS")));
			else
				cacheConfig.setCacheIdleTime(24 * 60 * 60);
			if (props.containsKey("TIMETOLIVESECONDS"))
				cacheConfig.setCacheTimeSpan(Cast._long(props.get("TIMETOLIVESECONDS")));
			else
				cacheConfig.setCacheTimeSpan(24 * 60 * 60);
			if (props.containsKey("ETERNAL"))
				cacheConfig.setCacheEternal(Cast._boolean(props.get("ETERNAL")));
			if (props.containsKey("MAXIDLELAZYEVICTION"))
				cacheConfig.setCacheMaxIdleLazyEviction(Cast._boolean(props.get("MAXIDLELAZYEVICTION")));
			else
				cacheConfig.setCacheMaxIdleLazyEviction(true);

			if (props.containsKey("MAXELEMENTSCHECK"))
				cacheConfig.setCacheMaxElementsCheck(Cast._boolean(props.get("MAXELEMENTSCHECK")));
			else
				// default set to enabled
				cacheConfig.setCacheMaxElementsCheck(true);
			if (props.containsKey("METADATA"))
				cacheConfig.setCacheMetadata(Cast._boolean(props.get("METADATA")));
			else
				// default set to enabled
				cacheConfig.setCacheMetadata(true);

			if (props.containsKey("MAXELEMENTSINMEMORY"))
				cacheConfig.setCacheMaxElements(Cast._int(props.get("MAXELEMENTSINMEMORY")));
			else
				cacheConfig.setCacheMaxElements(10000);
			if (props.containsKey("EVICTIONCHUNKSIZE"))
				cacheConfig.setCacheSpoolChunkSize(Cast._int(props.get("EVICTIONCHUNKSIZE")));
			else
				cacheConfig.setCacheSpoolChunkSize(100);
			// This interval only matters when lazy eviction is off, since only then is the cleanup
			// task scheduled.
			if (props.containsKey("IDLETIMECHECKTHREADINTERVAL")) {
				this.idletimeCheckThreadInterval = Cast._int(props.get("IDLETIMECHECKTHREADINTERVAL"));
			}
		} catch (Exception e) {
			throw new CacheException();
		}

	}

	/**
	 * Loads the server defaults first, then hands cacheConfig and the given map to the helper for
	 * the application's config file. Both steps finish before the cleanup tasks are scheduled. A
	 * null path leaves the cache global.
	 */
	public GenericMemcachedCache(String configPath, String appname, Map config) {

		applicationName = appname;
		initConfig();
		if (configPath != null) {
			configFilePath = configPath.trim();
			configFilePath = CacheTagHelper.resolveConfigFilePath(configFilePath);
			CacheTagHelper.readApplicationLevelProperties(configFilePath, cacheConfig, config);
		}
		initCleanupService();
		CacheTagHelper.createDefaultCache(this, cacheConfig);
	}

	public Object getMetadata() {
		return null;
	}

	/**
	 * Only Struct maps are accepted; anything else is ignored without error. With no region and
	 * OBJECTTYPE ALL (the value used when the key is absent), the settings go to the object,
	 * template and query caches of the current application. A standard region name is upper-cased;
	 * any other region must already be registered, or CacheNotFoundException is thrown before
	 * anything is written.
	 */
	public void setCacheProperties(Map map, String region) {
		String cacheName = null;
		if (!(map instanceof Struct))
			return;
		String appName = FusionContext.getCurrent().getApplicationName();
		String objectType = toStringValue(map.get("OBJECTTYPE"), "ALL").trim();
		// A standard OBJECTTYPE such as QUERY, given without a region, is treated as that region.
		if (region == null && CacheTagHelper.isStandardCacheRegion(objectType))
			region = objectType;
		if (region == null && "ALL".equalsIgnoreCase(objectType)) {
			cacheName = CacheTagHelper.getCacheKey2(null, appName, "OBJECT", configFilePath);
			setPropertyOnCache(cacheName, map);
			cacheName = CacheTagHelper.getCacheKey2(null, appName, "TEMPLATE", configFilePath);
			setPropertyOnCache(cacheName, map);
			cacheName = CacheTagHelper.getCacheKey2(null, appName, "QUERY", configFilePath);
			setPropertyOnCache(cacheName, map);
		}
		else {
			if (region != null && (region.equalsIgnoreCase("OBJECT") || region.equalsIgnoreCase("QUERY") || region.equalsIgnoreCase("TEMPLATE"))) {
				region = region.toUpperCase();
				cacheName = CacheTagHelper.getCacheKey2(region, appName, "OBJECT", configFilePath);
			}
			else {
				cacheName = CacheTagHelper.getCacheKey2(region, appName, "OBJECT", configFilePath);
				if (!cacheExists(region))
					throw new CacheExceptions.CacheNotFoundException(region);

			}
			setPropertyOnCache(cacheName, map);
		}
	}

	/**
	 * Registers the cache under its hashed name when it is missing, then merges settings: stored
	 * values first, new entries on top, so keys not named in the map keep their old values. The
	 * merge map is case insensitive, so timeToLiveSeconds replaces a stored TIMETOLIVESECONDS.
	 */
	private void setPropertyOnCache(String cacheName, Map<Object, Object> map) {
		MemcachedClient client = getClient();
		if (cacheName != null) {
			cacheName = trimKey(cacheName);
			String mgrCalcKey = CacheTagHelper.calculateKeyHash(cacheName);
			String[] regions = getAllCacheNames();
			boolean exist = Arrays.asList(regions).contains(mgrCalcKey);
			if (!exist) {
				// memcached add only stores when the key is absent, so an existing registry is
				// never overwritten; the set is then read back.
				if (client.get(MC_CACHE_NAMES) == null) {
					client.add(MC_CACHE_NAMES, 0, new HashSet<String>());
				}
				Set<String> cacheNames = (Set<String>) client.get(MC_CACHE_NAMES);
				cacheNames.add(mgrCalcKey);
				// An empty key list is created so that the appends in put have a value to extend.
				client.set(mgrCalcKey, 0, "");
				client.set(MC_CACHE_NAMES, 0, cacheNames);
				cacheName = mgrCalcKey;
			}
		}
		if (null != map) {
			// Do a case insensitive lookup.
			Map imap = new CaseInsensitiveHashtable();
			Object stored = client.get(MC_CACHE + ":" + cacheName);
			if (stored != null)
				imap.putAll((Map) stored);
			for (Map.Entry<Object, Object> entry : map.entrySet()) {
				imap.put(entry.getKey(), entry.getValue());
			}

			// put and populateCacheProperties check MAXELEMENTSINMEMORY first, so the newer key is
			// mirrored into it.
			if (imap.containsKey("MAXENTRIESLOCALHEAP")) {
				imap.put("MAXELEMENTSINMEMORY", imap.get("MAXENTRIESLOCALHEAP"));
			}
			client.set(MC_CACHE + ":" + cacheName, 0, imap);
		}
	}

	/**
	 * Expands the region into the full key for the current application and type, trims it the same
	 * way as stored keys, and checks it against the registry.
	 */
	public boolean cacheExists(String region, String type) {
		String[] regions = getAllCacheNames();
		region = CacheTagHelper.getCacheKey2(region, FusionContext.getCurrent().getApplicationName(), type, configFilePath);
		return Arrays.asList(regions).contains(trimKey(region));

	}

	/**
	 * A blank name is rejected, but a null name is passed on to build the application's default
	 * key. The application name falls back to the request's cache configuration when the context
	 * has none. Calling this on an existing cache resets its settings to the given map or an empty
	 * Struct, zeroes both counters and empties the key list, without deleting the items the old
	 * list named. Returns the shared client.
	 */
	public Object createCache(String mgrKey, String objType, String diskStore, Map properties) {
		if (mgrKey != null && mgrKey.trim().isEmpty())
			throw new CacheExceptions.InvalidCacheNameException();

		String appName = null;
		FusionContext context = FusionContext.getCurrent();
		if (context != null) {
			appName = context.getApplicationName();
			if (appName == null && context.cacheConfig != null)
				appName = context.cacheConfig.applicationName;

		}
		mgrKey = CacheTagHelper.getCacheKey2(mgrKey, appName, objType, configFilePath);
		String mgrCalcKey = CacheTagHelper.calculateKeyHash(mgrKey);
		mgrCalcKey = trimKey(mgrCalcKey);

		MemcachedClient client = getClient();
		// Same add-then-read pattern as setPropertyOnCache; the set is written back only when a
		// new name was added.
		if (client.get(MC_CACHE_NAMES) == null) {
			client.add(MC_CACHE_NAMES, 0, new HashSet<String>());
		}
		Set<String> cacheNames = (Set<String>) client.get(MC_CACHE_NAMES);
		if (!cacheNames.contains(mgrCalcKey)) {
			cacheNames.add(mgrCalcKey);
			client.set(MC_CACHE_NAMES, 0, cacheNames);
		}
		if (properties == null)
			properties = new Struct();

		client.set(MC_CACHE + ":" + mgrCalcKey, 0, properties);
		client.set(mgrCalcKey + ":" + MCSTATS_CACHE_HITCOUNT, 0, 0);
		client.set(mgrCalcKey + ":" + MCSTATS_CACHE_MISSCOUNT, 0, 0);
		client.set(mgrCalcKey, 0, "");

		return getClient();
	}

	/**
	 * Without a request context, the region is compared exactly as given instead of being expanded
	 * into a full OBJECT key.
	 */
	public boolean cacheExists(String region) {
		String[] regions = getAllCacheNames();
		FusionContext fc = FusionContext.getCurrent();
		if (fc != null)
			region = CacheTagHelper.getCacheKey2(region, fc.getApplicationName(), "OBJECT", configFilePath);
		return Arrays.asList(regions).contains(trimKey(region));
	}

	/**
	 * Unlike the two-argument get, this skips lazy idle eviction and the template freshness check,
	 * and it updates stats only on a hit, so misses are not counted here.
	 */
	public Object get(CacheTO xObj, boolean throwError, Long within) {
		MemcachedClient client = getClient();
		Object obj = client.get(getMemcachedItemKey(xObj, throwError));
		Object value = null;

		if (null != obj) {
			value = ((CacheEntry) obj).getValue();
		}
		if (value != null) {
			updateStats(xObj, obj);
		}

		return value;
	}

	/**
	 * Resolving the key may create the cache (see getMemcachedCacheKey). With lazy eviction on, an
	 * item idle past its idle time is deleted and null is returned before any stats change.
	 * updateStats then counts a hit or a miss and refreshes the access time. Template entries give
	 * null when the page file changed after the entry's last update; any error during that check
	 * returns the value.
	 */
	public Object get(CacheTO xObj, boolean throwError) {
		MemcachedClient client = getClient();
		Object value = null;
		String key = getMemcachedItemKey(xObj, throwError);
		Object obj = client.get(key);
		if (obj != null)
			value = ((CacheEntry) obj).getValue();

		if (cacheConfig.isCacheMaxIdleLazyEviction() && removeIfIdleExpired(client, key))
			return null;
		updateStats(xObj, obj);
		if (value != null) {
			try {
				if (xObj.getQuiet || !"TEMPLATE".equalsIgnoreCase(xObj.objecttype))
					return value;
				// Example: the page was modified at 1000 ms and the entry was updated at 900 ms.
				// Since 1000 > 900, null is returned and the template is rendered again. A missing
				// entry reads as 0, so it is always older.
				long lastModified = TemplateClassLoader.getLastModifiedTime(FusionContext.getCurrent().getPagePath());
				long checkTime = getUpdateTimeOfElement(xObj);
				if (lastModified <= checkTime)
					return value;
				return null;
			} catch (Exception e) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Does nothing for quiet requests or when metadata is off. On a hit, the entry is written back
	 * with a new access time and hit count but keeps its original deadline. Example: a 3600 s live
	 * time on an entry created 600 s ago gives 3600 - 600 = 3000 s left.
	 */
	private void updateStats(CacheTO xObj, Object value) {
		if (!xObj.getQuiet) {

			MemcachedClient client = getClient();
			if (cacheConfig != null && !cacheConfig.isCacheMetadata())
				return;
			String itemKey = getMemcachedItemKey(xObj);
			String cacheKey = getMemcachedCacheKey(xObj);
			if (null != value) {
				CacheEntry item = (CacheEntry) value;

				long time = item.getTimeToLive() - (System.currentTimeMillis() - item.getCreateTime()) / 1000;
				if (item.getTimeToLive() == 0) // make it go forever
					time = 0;
				item.setLastAccessTime(System.currentTimeMillis());
				item.setHits(item.getHits() + 1);
				client.set(itemKey, expiry(time), item);
			}

			if (null != value) {
				// A missing counter counts as zero, so the first hit stores 1.
				Object count = client.get(cacheKey + ":" + MCSTATS_CACHE_HITCOUNT);
				Integer c = 1;
				if (count != null) {
					c = c + ((Integer) count);
				}
				client.set(cacheKey + ":" + MCSTATS_CACHE_HITCOUNT, 0, c);
			} else {
				Object count = client.get(cacheKey + ":" + MCSTATS_CACHE_MISSCOUNT);
				Integer c = 1;
				if (count != null) {
					c = c + ((Integer) count);
				}
				client.set(cacheKey + ":" + MCSTATS_CACHE_MISSCOUNT, 0, c);
			}
		}
	}

	/**
	 * Resolves with throwError true, so an unregistered custom region raises
	 * CacheNotFoundException.
	 */
	private String getMemcachedItemKey(CacheTO xObj) {
		return getMemcachedItemKey(xObj, true);

	}

	// memcached reads an expiry above 30 days (2,592,000 s) as an absolute Unix time.
	private static int expiry(long seconds) {
		// Example: 3,000,000 s becomes the current Unix second plus 3,000,000, while 3600 s stays
		// 3600.
		return (int) (seconds > 2592000 ? System.currentTimeMillis() / 1000 + seconds : seconds);
	}

	/**
	 * Item keys are cacheKey:id, and with no id the cache key alone is returned. When the trimmed
	 * key exceeds 250 UTF-8 bytes, the id is replaced by its SHA-256 hex form, which is always 64
	 * characters.
	 */
	private String getMemcachedItemKey(CacheTO xObj, boolean throwError, String mgrKey) {
		String finalKey = mgrKey;
		if (null != xObj && xObj.id != null) {
			finalKey = finalKey + ":" + xObj.id.toString();
		}
		// memcached has a max-key size of 250 bytes by default
		if (trimKey(finalKey).getBytes(StandardCharsets.UTF_8).length > 250) {
			if (xObj != null && xObj.id != null)
				finalKey = mgrKey + ":" + hash(xObj.id.toString(), "SHA-256");
		}
		finalKey = trimKey(finalKey);
		return finalKey;
	}

	/**
	 * memcached keys may not contain whitespace, and the key lists are split on spaces. So
	 * newline, carriage return and tab are dropped and each space becomes $$: "my id" becomes
	 * "my$$id". getAllCacheIds and remove turn any $$ back into a space.
	 */
	private String trimKey(String finalKey) {
		finalKey = finalKey.replaceAll("\n", "");
		finalKey = finalKey.replaceAll("\r", "");
		finalKey = finalKey.replaceAll("\t", "");
		finalKey = finalKey.replace(" ", MC_QUERY_SPACE_REPLACEMENT);
		return finalKey;
	}

	/**
	 * Resolves, and if needed creates, the cache key first, so the item key always carries its
	 * cache key as prefix.
	 */
	private String getMemcachedItemKey(CacheTO xObj, boolean throwError) {
		String mgrKey = getMemcachedCacheKey(xObj, throwError);
		return getMemcachedItemKey(xObj, throwError, mgrKey);

	}

	/**
	 * Returns the digest as upper-case hex, or null when the JVM does not know the algorithm.
	 */
	public static String hash(String input, String algorithm) {
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			digest.update(input.getBytes(StandardCharsets.UTF_8));
			byte[] appKeyBytes = digest.digest();
			return stringify(appKeyBytes);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Each byte becomes two hex digits, high nibble first; 48 and 65 are the character codes of
	 * '0' and 'A'. Example: byte 0x3F gives h = 3, so '3', and l = 15, so 65 + 5 = 'F', making
	 * "3F".
	 */
	public static String stringify(byte[] buf) {
		StringBuilder sb = new StringBuilder(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			int h = (buf[i] & 240) >> 4;
			int l = buf[i] & 15;
			sb.append((char) (h > 9 ? 65 + h - 10 : 48 + h));
			sb.append((char) (l > 9 ? 65 + l - 10 : 48 + l));
		}
		return sb.toString();
	}

	private String getMemcachedCacheKey(CacheTO xObj) {
		return getMemcachedCacheKey(xObj, true);
	}

	/**
	 * Builds the full key from the request's region, application and type. If the key is not
	 * registered and throwError is set, a custom region raises CacheNotFoundException. Otherwise
	 * the cache is created on the fly, and the key is rebuilt with the current context's
	 * application name, which can differ from xObj.appname.
	 */
	private String getMemcachedCacheKey(CacheTO xObj, boolean throwError)
	{
		String mgrKey = CacheTagHelper.getCacheKey2(xObj.region, xObj.appname, xObj.objecttype, configFilePath);
		String[] regions = getAllCacheNames();
		boolean exist = Arrays.asList(regions).contains(trimKey(mgrKey));
		if (throwError && !exist) {
			if (xObj.region != null && !xObj.region.equalsIgnoreCase("OBJECT") && !xObj.region.equalsIgnoreCase("QUERY") && !xObj.region.equalsIgnoreCase("TEMPLATE"))
				throw new CacheExceptions.CacheNotFoundException(xObj.region);
		}

		if (!exist) {
			createCache(xObj.region, xObj.objecttype, null, null);
			String appName = null;
			FusionContext context = FusionContext.getCurrent();
			if (context != null) {
				appName = context.getApplicationName();
				if (appName == null && context.cacheConfig != null)
					appName = context.cacheConfig.applicationName;
			}
			mgrKey = CacheTagHelper.getCacheKey2(xObj.region, appName, xObj.objecttype, configFilePath);
		}
		mgrKey = trimKey(mgrKey);
		return mgrKey;
	}

	public long getUpdateTimeOfElement(CacheTO xObj)
	{
		MemcachedClient client = getClient();
		Object obj = client.get(getMemcachedItemKey(xObj));

		if (null != obj) {
			return ((CacheEntry) obj).getLastUpdateTime();
		}
		return 0;
	}

	/**
	 * Returns an empty map when the item is missing. LASTHIT falls back to the last update time
	 * for an item never read. Any exception is logged, and the fields gathered so far are
	 * returned.
	 */
	public Map getMetadata(CacheTO xObj) {
		Map<String, Object> result = new CaseInsensitiveHashtable();
		MemcachedClient client = getClient();
		String itemKey = getMemcachedItemKey(xObj);
		String cacheKey = getMemcachedCacheKey(xObj);

		try {
			Object obj = client.get(itemKey);

			if (null == obj)
				return result;

			CacheEntry item = (CacheEntry) obj;

			result.put("HITCOUNT", (item.getHits()));
			result.put("TIMESPAN", (item.getTimeToLive()));
			result.put("IDLETIME", (item.getIdleTime()));
			if (item.getLastAccessTime() != null)
				result.put("LASTHIT", new OleDateTime(item.getLastAccessTime()));
			else
				result.put("LASTHIT", new OleDateTime(item.getLastUpdateTime()));
			result.put("LASTUPDATED", new OleDateTime(item.getLastUpdateTime()));
			result.put("CREATEDTIME", new OleDateTime(item.getCreateTime()));
			result.put("SIZE", getItemSize(itemKey));
			Integer hitCount = (Integer) client.get(cacheKey + ":" + MCSTATS_CACHE_HITCOUNT);
			result.put("CACHE_HITCOUNT", hitCount == null ? 0 : hitCount);
			Integer missCount = (Integer) client.get(cacheKey + ":" + MCSTATS_CACHE_MISSCOUNT);
			if (missCount == null) {
				result.put("CACHE_MISSCOUNT", 0);
			} else {
				result.put("CACHE_MISSCOUNT", missCount);
			}

			String cacheName = CacheTagHelper.getCacheKey2(xObj.region, xObj.appname, xObj.objecttype, configFilePath);
			result.put("NAME", CacheTagHelper.getTrimmedCacheName(cacheName, xObj.appname));
		}
		catch (Exception e) {
			CFLogs.APPLICATION_LOG.error(e);
		}

		return result;
	}

	/**
	 * The size is the serialized entry plus the serialized key, as CacheTagHelper computes them;
	 * the item is fetched again for this.
	 */
	private long getItemSize(String itemKey) {
		MemcachedClient client = getClient();
		CacheEntry entry = (CacheEntry) client.get(itemKey);
		return CacheTagHelper.getSerializedSize(entry) + CacheTagHelper.getSerializedSize(itemKey);
	}

	/**
	 * Given an application name, returns one entry for that application's OBJECT cache. Without
	 * one, every registered name containing OBJECT is used, and the text before OBJECT is taken as
	 * the application name.
	 */
	public List getObjectCacheMetadata(String appName) {
		ArrayList result = new ArrayList();

		if (appName != null) {
			String mgrKey = CacheTagHelper.getCacheKey2(null, appName, "OBJECT", configFilePath);
			result.add(populatePerAppMetadata(mgrKey, appName, "OBJECT"));
			return result;
		}

		String[] cacheNames = getAllCacheNames();
		result = new ArrayList();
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
	  * Builds ID, SIZE and HITCOUNT for each listed item, plus totals for the cache. An ID is the
	  * text after the first colon of its key. NUMBER and CACHESIZE skip statistics keys. HITRATIO
	  * is hits over hits plus misses: 3 hits and 1 miss give 0.75, and no hits give 0.0. Without a
	  * key list, the struct comes back empty; an exception returns whatever was filled in so far.
	  */
	 private Object populatePerAppMetadata(String region, String appName, String objectType) {
		Struct resultObj = new Struct();
		Set<String> keys = getAllKeysForRegion(region);

		MemcachedClient client = getClient();

		long cummSize = 0;
		long size = 0;
		if (keys != null) {
			ArrayList objects = new ArrayList();
			try {
				for (String key : keys) {
					Struct objMeta = new Struct();
					String id = key.substring(key.indexOf(":") + 1);
					objMeta.put("ID", id);
					CacheTO statsTo = new CacheTO();
					statsTo.setId(id);
					statsTo.setKey(null);
					statsTo.setAppname(appName);
					statsTo.setObjecttype(objectType);
					statsTo.getQuiet = true;
					Map metadata = getMetadata(statsTo);
					objMeta.put("SIZE", metadata.get("SIZE"));
					objMeta.put("HITCOUNT", metadata.get("HITCOUNT"));
					if (!isStatisticsKey(key)) {
						cummSize += getItemSize(key);
						size++;
					}
					objects.add(objMeta);
				}
				resultObj.put("OBJECTS", objects);
				Integer hitCount = (Integer) client.get(region + ":" + MCSTATS_CACHE_HITCOUNT);
				Integer missCount = (Integer) client.get(region + ":" + MCSTATS_CACHE_MISSCOUNT);

				if (missCount == null) {
					resultObj.put("CACHE_MISSCOUNT", 0);
				} else {
					resultObj.put("CACHE_MISSCOUNT", missCount);
				}
				resultObj.put("CACHE_HITCOUNT", hitCount);
				Double mc = 0.0;
				if (null != missCount) {
					mc = missCount.doubleValue();
				}
				if (hitCount == null || hitCount.doubleValue() == 0.0) {
					resultObj.put("HITRATIO", 0.0);
				} else {
					resultObj.put("HITRATIO", (hitCount.doubleValue()) / (mc + hitCount.doubleValue()));
				}

				resultObj.put("CACHESIZE", cummSize);
				resultObj.put("NUMBER", size);
				resultObj.put("APPLICATIONNAME", appName);
			} catch (Exception e) {
				return resultObj;
			}
		}
		return resultObj;
	}

	private boolean isStatisticsKey(String key) {
		return key.contains("MCSTATS_");
	}

	/**
	 * Note that this method can't return keys that have spaces in them.
	 * These keys will have the spaces replaced with MC_QUERY_SPACE_REPLACEMENT
	 * and should be treated accordingly
	 */
	private Set<String> getAllKeysForRegion(String region) {

		MemcachedClient client = getClient();
		// put appends " " + key, so the list reads " key1 key2". Splitting yields an empty first
		// element, which is removed. An empty list string gives null, the same as a missing list.
		String values = (String) client.get(region);
		if (values != null) {
			String[] split = values.split(" ");
			if (split.length == 1 && split[0].isEmpty())
				return null;
			HashSet<String> set = new HashSet<String>(Arrays.asList(split));
			set.remove("");
			return set;
		}
		return null;
	}

	/**
	 * Same as getObjectCacheMetadata, but for TEMPLATE caches.
	 */
	public List getTemplateCacheMetadata(String appName) {
		{
			ArrayList result = new ArrayList();
			if (appName != null) {
				String mgrKey = CacheTagHelper.getCacheKey2(null, appName, "TEMPLATE", configFilePath);
				result.add(populatePerAppMetadata(mgrKey, appName, "TEMPLATE"));
				return result;
			}

			String[] cacheNames = getAllCacheNames();
			result = new ArrayList();
			for (int i = 0; i < cacheNames.length; i++) {
				if (cacheNames[i].indexOf("TEMPLATE") > -1) {
					appName = cacheNames[i].substring(0, cacheNames[i].indexOf("TEMPLATE"));
					String mgrKey = CacheTagHelper.getCacheKey2(null, appName, "TEMPLATE", configFilePath);
					result.add(populatePerAppMetadata(mgrKey, appName, "TEMPLATE"));
				}
			}
			return result;
		}
	}

	/**
	 * Maps each listed item key back to its cache id: the text after the first colon, with $$
	 * turned back into spaces, converted by CacheTagHelper.stringToCacheId. Accurate mode also
	 * fetches every item and drops, and unlists, those memcached has already expired, at the cost
	 * of one get per key.
	 */
	public List<Object> getAllCacheIds(CacheTO xObj, boolean accurate) {
		String key = getMemcachedCacheKey(xObj);
		Set<String> allIds = getAllKeysForRegion(key);

		List<Object> res = new ArrayList<Object>();
		if (null != allIds) {
			if (accurate) {
				res = allIds.stream().filter(item -> {
					return !item.toLowerCase().contains("MCSTATS_") && !hasKeyExpired(item);
				}).map(item -> {
					return CacheTagHelper.stringToCacheId(item.substring(item.indexOf(":") + 1).replace(MC_QUERY_SPACE_REPLACEMENT, " "));
				}).collect(Collectors.toList());
			} else {
				res = allIds.stream().filter(item -> {
					return !item.toLowerCase().contains("MCSTATS_");
				}).map(item -> {
					return CacheTagHelper.stringToCacheId(item.substring(item.indexOf(":") + 1).replace(MC_QUERY_SPACE_REPLACEMENT, " "));
				}).collect(Collectors.toList());
			}
		}
		return res;
	}

	/**
	 * Counts distinct list entries minus one for the empty element the leading space produces. " a
	 * b a" splits into "", a, b, a; that is three distinct values, so the count is 2. Expired
	 * items still count.
	 */
	private int getAllCacheIdsCount(CacheTO xObj) {
		String key = getMemcachedCacheKey(xObj);
		MemcachedClient client = getClient();
		String values = (String) client.get(key);
		if (values != null) {
			String[] split = values.split(" ");
			return new HashSet<String>(Arrays.asList(split)).size() - 1;
		}

		return 0;
	}

	/**
	 * A missing item counts as expired and is also removed from its cache's key list, so this
	 * check changes state.
	 */
	private boolean hasKeyExpired(String key) {
		MemcachedClient client = getClient();
		if (client.get(key) == null) {
			deleteKey(key);
			return true;
		}
		return false;
	}

	public void setMaxElementsInMemory(String cacheKey, int count) {
	}

	/**
	 * An exact request with an id that is stored deletes that item. A non-exact request with a
	 * String id deletes every item whose id matches, case-insensitively. No id with a non-exact
	 * request empties the whole cache and returns true. Every other case, including an exact id
	 * that is not stored, returns false. An unregistered custom region throws.
	 */
	public boolean remove(CacheTO xObj) {
		String cacheKey = getMemcachedCacheKey(xObj, true);
		String itemKey = getMemcachedItemKey(xObj);

		if (xObj.id != null) {
			MemcachedClient client = getClient();

			Object keyHash = xObj.id;
			// Fast Path for direct lookup
			if (xObj.exact && client.get(itemKey) != null) {
				deleteKey(itemKey);
				return true;
			}

			if (!xObj.exact && keyHash instanceof String) {
				String kh = (String) keyHash;
				boolean cacheDeleted = false;
				String matchCriteria = CacheTagHelper.createMatchCriteria(kh);
				Set<String> keys = getAllKeysForRegion(cacheKey);
				if (keys != null) {
					for (String key : keys) {
						String tempkey = key;
						if (key.contains(":"))
							tempkey = key.substring(key.indexOf(":") + 1);
						Object obj = CacheTagHelper.stringToCacheId(tempkey.replace(MC_QUERY_SPACE_REPLACEMENT, " "));
						if (obj instanceof String) {
							String oString = (String) obj;
							// REFindNoCase returns a position, so any value above 0 means the
							// pattern built from the requested id was found in the stored id.
							if (CFPage.REFindNoCase(matchCriteria, CacheTagHelper.createMatchCriteria(oString)).intValue() > 0) {
								deleteKey(key);
								cacheDeleted = true;
							}
						}
					}
				}
				return cacheDeleted;

			}
		} else if (!xObj.exact) {
			Set<String> keys = getAllKeysForRegion(getMemcachedCacheKey(xObj));
			if (null != keys) {
				for (String key : keys) {
					deleteKey(key);
				}
			}
			return true;
		}
		return false;

	}

	/**
	 * Resolves both keys, enforces the element limit, and builds a CacheEntry with idle and live
	 * times. It stores the entry with the live time as memcached expiry, then appends the item key
	 * to the cache's list. memcached append only extends an existing value, so it relies on the
	 * empty list written at registration. Putting the same id again appends its key again, and
	 * refreshThread later removes such duplicates.
	 */
	public void put(CacheTO xObj, boolean throwOnError) {
		MemcachedClient client = getClient();

		String cacheKey = getMemcachedCacheKey(xObj, throwOnError);
		String itemKey = getMemcachedItemKey(xObj, throwOnError, cacheKey);
		Map prop = null;

		if (cacheConfig.isCacheMaxElementsCheck()) {

			Object obj = client.get(MC_CACHE + ":" + cacheKey);
			if (obj != null)
				prop = new CaseInsensitiveHashtable((Map) obj);
			if (prop == null) {
				prop = new HashMap();
			}

			// With neither limit key stored, the server default applies, 10000 unless configured.
			if (cacheConfig != null && (prop.get("MAXELEMENTSINMEMORY") == null && prop.get("MAXENTRIESLOCALHEAP") == null)) {
				prop.put("MAXELEMENTSINMEMORY", "" + cacheConfig.getCacheMaxElements());
			}

			if (prop != null && (prop.get("MAXELEMENTSINMEMORY") != null || prop.get("MAXENTRIESLOCALHEAP") != null)) {
				Object maxElems = prop.get("MAXELEMENTSINMEMORY");
				if (null == maxElems) {
					maxElems = prop.get("MAXENTRIESLOCALHEAP");
				}
				long maxElemsValue = Cast._long(maxElems);
				if (maxElemsValue > 0) {
					if (getAllCacheIdsCount(xObj) >= maxElemsValue) {
						Set<String> keys = getAllKeysForRegion(cacheKey);
						int sz = cacheConfig.getCacheSpoolChunkSize();

						if (null != keys) {
							// keep the first entries and evict the rest, freeing roughly a chunk of space
							Iterator<String> iter = keys.iterator();
							int count = 0;
							List<String> keysRemoved = new ArrayList<>();

							while (iter.hasNext()) {
								String key = iter.next();
								// Example: with a limit of 10000 and a chunk size of 100, 10000 -
								// 100 - 1 = 9899 keys are kept in the set's iteration order and
								// the rest are deleted. With a limit of 50 and a chunk of 100, the
								// bound is negative and every key is deleted.
								if (count++ < maxElemsValue - sz - 1) {
									continue; // entry is kept
								}

								client.delete(key);
								keysRemoved.add(key);
							}
							keys.removeAll(keysRemoved);
							StringBuilder sb = new StringBuilder();
							for (String s : keys) {
								sb.append(s).append(" ");
							}
							client.set(cacheKey, 0, sb.toString());
						}
					}
				}
			}
		}
		CacheEntry item = new CacheEntry();
		item.setValue(xObj.value);
		int idletime = 0;

		// Precedence for idle time and, below, live time: an explicit request value of 0 or more,
		// then the cache's stored setting, then the server default.
		if (xObj.timetoidle >= 0)
			idletime = (int) xObj.timetoidle;
		else if (prop != null && prop.get("TIMETOIDLESECONDS") != null) {
			idletime = Cast._int(prop.get("TIMETOIDLESECONDS"));
		} else if (cacheConfig != null)
			idletime = (int) cacheConfig.getCacheIdleTime();
		else
			idletime = 24 * 60 * 60;
		int timetolive = 0;
		if (xObj.timetoLive >= 0)
			timetolive = (int) xObj.timetoLive;
		else if (prop != null && prop.get("TIMETOLIVESECONDS") != null) {
			timetolive = Cast._int(prop.get("TIMETOLIVESECONDS"));
		} else if (cacheConfig != null)
			timetolive = (int) cacheConfig.getCacheTimeSpan();
		else
			timetolive = 24 * 60 * 60;
		// A stored ETERNAL, or the server config, replaces the request's own flag. A request
		// giving both times as 0 is always eternal.
		boolean isEternal = xObj.eternal;
		if (prop != null && prop.get("ETERNAL") != null)
			isEternal = Cast._boolean(prop.get("ETERNAL"));
		else if (cacheConfig != null)
			isEternal = cacheConfig.isCacheEternal();
		if (xObj.timetoidle == 0 && xObj.timetoLive == 0)
			isEternal = true;
		// Zero times mean memcached keeps the entry without expiry, and removeIfIdleExpired never
		// evicts it.
		if (isEternal) {
			timetolive = 0;
			idletime = 0;
		}
		item.setIdleTime(idletime);
		item.setTimeToLive(timetolive);

		long time = System.currentTimeMillis();
		item.setLastUpdateTime(time);
		item.setCreateTime(time);

		// Only the live time becomes the memcached expiry; idle time is enforced separately
		// through removeIfIdleExpired.
		client.set(itemKey, expiry(timetolive), item);

		client.append(cacheKey, " " + itemKey);
	}

	/**
	 * Needs a request context for the application name. With no region, it returns settings for
	 * the object, template and query caches; a standard region name is upper-cased.
	 */
	public List getCacheProperties(String region) {
		ArrayList result = new ArrayList();
		String appName = FusionContext.getCurrent().getApplicationName();
		if (region == null) {
			populateCacheProperties(appName, null, "OBJECT", result);
			populateCacheProperties(appName, null, "TEMPLATE", result);
			populateCacheProperties(appName, null, "QUERY", result);
		} else
			populateCacheProperties(appName, null, CacheTagHelper.isStandardCacheRegion(region) ? region.toUpperCase() : region, result);
		return result;
	}

	/**
	 * Every call in this class passes a null objType, so keys are built as OBJECT. A custom region
	 * must be registered, or CacheNotFoundException is thrown. Each value comes from the stored
	 * settings when present, otherwise from cacheConfig. OBJECTTYPE reports the upper-cased
	 * standard region, or ANY.
	 */
	private void populateCacheProperties(String appName, String objType, String region, ArrayList result) {
		if (objType == null)
			objType = "OBJECT";
		String mgrKey = CacheTagHelper.getCacheKey2(region, appName, objType, configFilePath);
		MemcachedClient client = getClient();
		String mgrCalcKey = CacheTagHelper.calculateKeyHash(mgrKey);
		if (!cacheExists(region, objType) && !CacheTagHelper.isStandardCacheRegion(region))
			throw new CacheExceptions.CacheNotFoundException(region);
		if (!CacheTagHelper.isStandardCacheRegion(region))
			objType = "ANY";
		else
			objType = region.toUpperCase();
		Struct objSettings = new Struct();
		objSettings.put("OBJECTTYPE", objType);
		String cacheName = CacheTagHelper.getTrimmedCacheName(mgrCalcKey, appName);
		Object name = cacheName;
		Object prop = client.get(MC_CACHE + ":" + trimKey(mgrCalcKey));
		Map<Object, Object> map = null;
		if (prop != null) {
			map = (Map) prop;
		}

		Object idletime = 24 * 60 * 60;
		Object timetolive = 24 * 60 * 60;
		Object eternal = false;
		Object maxObjects = 10000;

		if (null != map) {
			if (map.get("TIMETOLIVESECONDS") != null)
				timetolive = (map.get("TIMETOLIVESECONDS"));
			else
				timetolive = cacheConfig.getCacheTimeSpan();
			if (map.get("TIMETOIDLESECONDS") != null)
				idletime = (map.get("TIMETOIDLESECONDS"));
			else
				idletime = cacheConfig.getCacheIdleTime();

			if (map.get("MAXELEMENTSINMEMORY") != null) {
				maxObjects = (map.get("MAXELEMENTSINMEMORY"));
			} else if (map.get("MAXENTRIESLOCALHEAP") != null) {
				maxObjects = (map.get("MAXENTRIESLOCALHEAP"));
			} else {
				maxObjects = cacheConfig.getCacheMaxElements();
			}
			if (map.get("ETERNAL") != null)
				eternal = (map.get("ETERNAL"));
			else
				eternal = cacheConfig.isCacheEternal();

			if (map.get("NAME") != null)
				name = map.get("NAME");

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
		objSettings.put("NAME", name);

		result.add(objSettings);
	}

	/**
	 * Deletes every listed item of the region. For a global cache and a standard region, it does
	 * the same for that region in every tracked application. The caches stay registered and keep
	 * their settings and counters.
	 */
	public void clearCache(String region) {
		List<String> allCaches = getApplicationRegionCaches(region);
		allCaches.add(region);

		for (String cache : allCaches) {
			Set<String> keys = getAllKeysForRegion(trimKey(cache));
			if (null != keys) {
				for (String key : keys) {
					deleteKey(key);
				}
			}
		}
	}

	/**
	 * Only a global cache expands a standard region into one key per tracked application;
	 * otherwise the list stays empty.
	 */
	private List<String> getApplicationRegionCaches(String region) {
		List<String> caches = new ArrayList<String>();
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

	/**
	 * Returns one statistics struct per registered cache that CacheTagHelper does not skip for
	 * this application or server view.
	 */
	public ArrayList getAllCacheMetadataForMonitoring(boolean server) {
		String[] regions = getAllCacheNames();
		ArrayList appr = new ArrayList();

		for (String region : regions) {
			Struct resultObj;
			if (!CacheTagHelper.skipRegionForMonitoring(region, configFilePath, applicationName, server)) {
				resultObj = getAllCacheMetadataForMonitoring(region, server);
				appr.add(resultObj);
			}
		}
		return appr;
	}

	/**
	 * NUMBER and CACHESIZE count only items still present. Probing each one with hasKeyExpired
	 * also unlists expired keys, so monitoring prunes the key lists. HITRATIO example: 9 hits and
	 * 1 miss give 0.9.
	 */
	private Struct getAllCacheMetadataForMonitoring(String region, boolean server) {
		Struct resultObj = new Struct();
		MemcachedClient client = getClient();
		String cacheKey = region;

		String metaname = CacheTagHelper.getRegionNameForMonitoring(region, applicationName, this, server);

		resultObj.put("APPLICATIONNAME", metaname);
		resultObj.put("ENGINE", getEngine());
		Integer hitCount = (Integer) client.get(cacheKey + ":" + MCSTATS_CACHE_HITCOUNT);

		if (hitCount == null) {
			resultObj.put("CACHE_HITCOUNT", 0);
		} else {
			resultObj.put("CACHE_HITCOUNT", hitCount);
		}
		Integer missCount = (Integer) client.get(cacheKey + ":" + MCSTATS_CACHE_MISSCOUNT);
		if (missCount == null) {
			resultObj.put("CACHE_MISSCOUNT", 0);
		} else {
			resultObj.put("CACHE_MISSCOUNT", missCount);
		}
		long cummSize = 0;
		long size = 0;
		Set<String> keys = getAllKeysForRegion(region);
		if (null != keys)
			for (String key : keys) {
				if (!isStatisticsKey(key) && !hasKeyExpired(key)) {
					size += 1;
					cummSize += getItemSize(key);
				}

			}
		resultObj.put("NUMBER", size);
		resultObj.put("CACHESIZE", cummSize);
		Double mc = 0.0;
		if (null != missCount) {
			mc = missCount.doubleValue();
		}
		if (hitCount == null || hitCount.doubleValue() == 0.0) {
			resultObj.put("HITRATIO", 0.0);
		} else {
			resultObj.put("HITRATIO", (hitCount.doubleValue()) / (mc + hitCount.doubleValue()));
		}
		return resultObj;
	}

	/**
	 * Standard regions cannot be removed, and the region must exist for the current application.
	 * Its items are deleted through deleteKey, its name is taken out of the registry, and its
	 * counters are deleted.
	 */
	public void removeCache(String cacheName) {

		if (cacheName != null) {
			if (CacheTagHelper.isStandardCacheRegion(cacheName))
				throw new CacheExceptions.ImpicitCacheRegionDeletionException(cacheName);
			MemcachedClient client = getClient();
			String cacheKey = trimKey(CacheTagHelper.getCacheKey2(cacheName, FusionContext.getCurrent().getApplicationName(), "OBJECT", configFilePath));

			if (!cacheExists(cacheName))
				throw new CacheExceptions.CacheNotFoundException(cacheName);
			Set<String> cacheNames = (Set<String>) client.get(MC_CACHE_NAMES);
			Set<String> keys = getAllKeysForRegion(cacheKey);
			if (null != keys) {
				for (String key : keys) {
					deleteKey(key);
				}
			}

			cacheNames.remove(cacheKey);
			client.set(MC_CACHE_NAMES, 0, cacheNames);
			client.delete(cacheKey + ":" + MCSTATS_CACHE_HITCOUNT);
			client.delete(cacheKey + ":" + MCSTATS_CACHE_MISSCOUNT);
		}
	}

	/**
	 * Deletes the item and rewrites its cache's list without it; the cache key is the text before
	 * the first colon, so K:id updates list K. The rewrite leaves a trailing space, which split
	 * ignores.
	 */
	private void deleteKey(String key) {
		MemcachedClient client = getClient();
		client.delete(key);

		String region = key.split(":")[0];
		Set<String> keys = getAllKeysForRegion(region);
		if (null != keys) {
			keys.remove(key);
			StringBuilder sb = new StringBuilder();
			for (String s : keys) {
				sb.append(s).append(" ");
			}
			client.set(region, 0, sb.toString());
		}

	}

	/**
	 * Returns the registered cache keys, or an empty array when the registry does not exist yet.
	 */
	public String[] getAllCacheNames() {
		MemcachedClient client = getClient();
		Object o = client.get(MC_CACHE_NAMES);
		if (o != null) {
			return ((Set<String>) o).stream().toArray(String[]::new);

		}
		return new String[0];

	}

	public boolean isApplicationSpecificCache() {
		return configFilePath != null;
	}

	/**
	 * One client per instance, created by getClient and cleared by reset.
	 */
	private MemcachedClient mcClient;

	/**
	 * Synchronized so that concurrent first calls create only one client. Servers come from the
	 * runtime configuration as a comma-separated list handed to AddrUtil. If no node is active
	 * after a 2 s wait, the client is shut down and left null, so the next call tries again, and
	 * CacheInitializationException is thrown.
	 */
	private synchronized MemcachedClient getClient() {
		if (mcClient == null) {
			try {
				String server = ((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).getMemcachedServer();
				List<String> servers = new ArrayList<String>();
				for (String ser : server.split(",")) {
					servers.add(ser);
				}

				mcClient = new MemcachedClient(new DefaultConnectionFactory() {
					public Transcoder<Object> getDefaultTranscoder() {
						// goes through the serialization filter when deserializing cached data
						return new FilteredSerializingTranscoder();
					}
				}, AddrUtil.getAddresses(servers));
				// wait a couple of seconds for initial connect attempt
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				boolean oneActive = false;
				for (MemcachedNode node : mcClient.getNodeLocator().getAll()) {
					if (node.isActive()) {
						oneActive = true;
						break;
					}
				}
				if (!oneActive) {
					mcClient.shutdown();
					mcClient = null;
					CFLogs.APPLICATION_LOG.error("None of the memcached server nodes are active");
					throw new CacheExceptions.CacheInitializationException("None of the memcached server nodes are active");
				}

			} catch (IOException e) {
				CFLogs.APPLICATION_LOG.error(e);
				throw new CacheExceptions.CacheInitializationException(e.getMessage());
			}
		}
		return mcClient;
	}

	/**
	 * Every region lives on the same servers, so the shared client is returned whatever the
	 * arguments.
	 */
	@Override
	public Object getCache(String appname, String objecttype, String key) {
		return getClient();
	}

	/**
	 * Static, so each task is scheduled once per JVM, by the first instance that needs it, and it
	 * keeps using that instance's client and settings.
	 */
	private static ScheduledExecutorService cleanupService = null;
	private static ScheduledExecutorService refreshService = null;

	/**
	 * The idle-cleanup task starts only when lazy eviction is off and then runs every
	 * idletimeCheckThreadInterval seconds. The duplicate-removal task runs every 600 seconds. Both
	 * checks are repeated under the class lock.
	 */
	private void initCleanupService() {
		if (cleanupService == null && !cacheConfig.isCacheMaxIdleLazyEviction()) {
			synchronized (GenericMemcachedCache.class) {
				if (cleanupService == null)
					cleanupService = Executors.newSingleThreadScheduledExecutor();
				cleanupService.scheduleAtFixedRate(cleanupThread, 0, idletimeCheckThreadInterval, TimeUnit.SECONDS);
			}
		}

		if (refreshService == null) {
			synchronized (GenericMemcachedCache.class) {
				if (refreshService == null)
					refreshService = Executors.newSingleThreadScheduledExecutor();
				refreshService.scheduleAtFixedRate(refreshThread, 0, 600, TimeUnit.SECONDS);
			}
		}
	}

	Runnable cleanupThread = new Runnable() {
		public void run() {
			removeIdleItems();
		}
	};

	// removes duplicate keys from the key list of each cache
	Runnable refreshThread = new Runnable() {
		public void run() {
			MemcachedClient client = getClient();
			Set<String> cacheNames = (Set<String>) client.get(MC_CACHE_NAMES);
			if (cacheNames != null) {
				for (String cache : cacheNames) {

					String values = (String) client.get(cache);
					if (values != null) {
						String[] split = values.split(" ");

						HashSet<String> set = new HashSet<String>(Arrays.asList(split));
						StringBuilder sb = new StringBuilder();
						// The list is rewritten only when duplicates exist: " a a b" splits into
						// four parts but only three are distinct, so it becomes the distinct keys
						// joined with spaces, in set order.
						if (set.size() != split.length) {
							for (String s : set) {
								sb.append(s).append(" ");
							}
							client.set(cache, 0, sb.toString());
						}

					}
				}
			}
		}
	};

	/**
	 * Walks every registered cache, fetches its listed items in one getBulk call and evicts those
	 * idle past their idle time. An error on one key is logged and the walk goes on.
	 * removeIfIdleExpired fetches each entry again, so the decision uses the current access time,
	 * not the bulk copy.
	 */
	private void removeIdleItems() {
		MemcachedClient client = getClient();
		Set<String> cacheNames = (Set<String>) client.get(MC_CACHE_NAMES);
		if (cacheNames == null)
			return;
		for (String cache : cacheNames) {
			Set<String> keys = getAllKeysForRegion(cache);
			if (null != keys) {
				//Use getBulk to reduce the memcached get calls
				Map<String, Object> values = client.getBulk(keys);
				for (Map.Entry<String, Object> entry : values.entrySet()) {
					String key = entry.getKey();
					try {
						if (key.equals(MC_CACHE_NAMES)) {
							continue;
						}
						Object o = entry.getValue();
						if (o == null) {
							// evict entries that could not be decoded instead of attempting to read them again
							CFLogs.SECURITY_LOG.warn("Removing undecodable Memcached cache entry from region "
									+ SerializationFilterManager.sanitizeForLog(cache));
							deleteKey(key);
							continue;
						}
						// Values that are not CacheEntry objects are left alone.
						if (!(o instanceof CacheEntry)) {
							continue;
						}
						removeIfIdleExpired(client, key);
					}catch (Exception e) {
						CFLogs.APPLICATION_LOG.error(e);
					}
				}
			}
		}
	}

	/**
	 * Idle time is measured from the last access, or from the last update for an entry never read.
	 * Example: with an idle time of 300 s and a last access 400 s ago, 400 > 300, so the item is
	 * deleted and true returned. An idle time of 0 never expires.
	 */
	private boolean removeIfIdleExpired(MemcachedClient client, String key) {
		CacheEntry obj = (CacheEntry) client.get(key);
		if (null == obj)
			return false;

		Long lastAccess = obj.getLastAccessTime();
		if (null == lastAccess) {
			lastAccess = obj.getLastUpdateTime();
		}
		int idleTime = obj.getIdleTime();
		if (lastAccess != null && idleTime > 0) {
			if ((System.currentTimeMillis() - lastAccess) / 1000 > idleTime) {
				deleteKey(key);
				return true;
			}
		}
		return false;
	}

	@Override
	public void reset() {
		if (mcClient != null) {
			// flush removes every item on the servers, not only this cache's entries. The old client
			// is shut down once the flush is sent, and the next call reconnects after the
			// configuration below is reloaded.
			mcClient.flush();
			mcClient.shutdown(10, TimeUnit.SECONDS);
			mcClient = null;
		}
		// initConfig re-reads the properties file but does not reschedule the background tasks.
		initConfig();
	}

	/**
	 * Reported as ENGINE in the monitoring results.
	 */
	public String getEngine() {
		return "Memcached";
	}
}
