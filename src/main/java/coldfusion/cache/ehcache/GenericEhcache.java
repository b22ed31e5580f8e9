/*
 * Adapts the Ehcache library to the GenericCache contract for object, template and query caching.
 * Each instance builds its CacheManager lazily in getCacheManager, either from a configuration
 * file or from the shared singleton. Every lookup turns a region, application name, object type
 * and the config path into a key with CacheTagHelper.getCacheKey and then hashes it with
 * calculateKeyHash. The private CacheTO lookup creates a missing cache through createCache, while
 * the string lookup only finds existing ones. Cache settings are read and written reflectively
 * through CacheConfiguration getters and setters, except for a filtered set of properties. A
 * static scheduler evicts expired elements, and a shutdown agent registered at class load stops
 * the managers.
 */
package coldfusion.cache.ehcache;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.runtime.TemplateClassLoader;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.CacheException;
import coldfusion.tagext.io.cache.CacheExceptions;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.tagext.io.cache.GenericCacheFactory;
import coldfusion.util.CaseInsensitiveHashtable;

import java.io.File;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.management.NotCompliantMBeanException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.management.sampled.SampledCache;
import net.sf.ehcache.statistics.StatisticsGateway;

/**
 * Each instance holds at most one CacheManager in cacheManager. configFilePath and applicationName
 * only shape how that manager is built, and reset discards it so that the next call builds it
 * again.
 */
public class GenericEhcache extends GenericCache {   
    /**
     * Null selects the singleton CacheManager. Non-null marks this engine as application specific,
     * is part of every cache key, and is replaced by its resolved form the first time the manager
     * is built.
     */
    private String configFilePath = null;
    private CacheManager cacheManager = null;
    /**
     * Used only to name a parsed configuration that has no name or is named "__DEFAULT__".
     */
    private String applicationName = null;
    /**
     * Keys under which the monitoring struct stores the average get time and the eviction count.
     */
    private static final String GETAVGGETTIME = "GETAVGGETTIME";
    private static final String GETEVICTIONCOUNT = "GETEVICTIONCOUNT";
    
    /**
     * Runs once per class load, so one CacheCleanUpAgent is queued for server shutdown no matter
     * how many engines are created.
     */
    static
    {
        ServiceFactory.getSchedulerService().scheduleForShutDown(new CacheCleanUpAgent());
    }
 
    public GenericEhcache(){
    }

    /**
     * Surrounding whitespace is trimmed from the path, so a path of "  " becomes "" and makes the
     * first getCacheManager call throw InvalidCacheConfigFileException.
     */
    public GenericEhcache(String configFilePath, String applicationName)
    {
    	if(configFilePath != null)
    		this.configFilePath = configFilePath.trim();
		this.applicationName = applicationName;
    }
    
    /**
     * Returns the stored value without the template freshness check done by the two-argument get.
     * getQuiet reads the element without updating its access statistics, while get counts as a
     * hit.
     */
    public Object get(CacheTO xObj, boolean throwError, Long within)
	{
		Cache cache = getCache(xObj, throwError);
		if (cache != null)
		{
		    Element element = null;
		    if(xObj.getQuiet){
		        element =  cache.getQuiet(xObj.id);
		    }
		    else{
		        element =  cache.get(xObj.id);
		    }
		    
		    return element != null ? element.getObjectValue() : null;
		}
		return null;
	}
    
	/**
	 * Behaves like a plain lookup, except that TEMPLATE entries are treated as a miss when the
	 * current page is newer than the cached element.
	 */
	public Object get(CacheTO xObj, boolean throwError)
	{
		Cache cache = getCache(xObj, throwError);
		if (cache != null)
		{
		    Element element = null;
		    if(xObj.getQuiet){
		        element =  cache.getQuiet(xObj.id);
		    }
		    else{
		        element =  cache.get(xObj.id);
		    }
		    
		    
		    if(element != null){
		        	        
                try{           
        	        // check for validity on template cache	
        	        if("TEMPLATE".equalsIgnoreCase(xObj.objecttype)){                  
        	            String canonicalPath = FusionContext.getCurrent().getPagePath();
        	            	        
        	            // With trusted cache on, the template's compiled time is compared instead
        	            // of the file's modification time, so edits to the source do not
        	            // invalidate the entry until it is recompiled.
        	            long lastModified = ServiceFactory.getRuntimeService().isTrustedCache() ? 
                            TemplateClassLoader.getCompiledTime(canonicalPath):  
                                    TemplateClassLoader.getLastModifiedTime(canonicalPath);
        	                    
        	            // Makes the second lookup in getUpdateTimeOfElement quiet so that it is
        	            // not counted as another hit. This changes the caller's CacheTO, and later
        	            // reads through the same object are quiet too.
        	            xObj.getQuiet = true;
        	            long checkTime = getUpdateTimeOfElement(xObj);
        	            // Example: an element last updated at 1000 ms with a page modified at 1500
        	            // ms returns null, so the caller regenerates the page. Equal times keep
        	            // the cached value.
        	            if (lastModified > checkTime)
        	            {
        	                return null;
        	            }
        	        }
        	    }
        	    catch(Exception ex){
        	        // ignored; the cached value is returned
        	    }
        	    
    		    // This is also reached when the freshness check throws for any reason, so a failed
    		    // check returns the cached value.
    		    return element.getObjectValue();    
		    }
		}
		return null;
	}
	
	/** Get the time the element with id <i>id</i> was last updated or, if never updated, created.
	 */
	public long getUpdateTimeOfElement(CacheTO xObj)
	{
        	Cache cache = getCache(xObj, false);
            Element element = null;
            if(xObj.getQuiet){
                element =  cache.getQuiet(xObj.id);
            }
            else{
                element =  cache.get(xObj.id);
            }
            
        // A last-update time of 0 means the element was never replaced, so its creation time is
        // used. The element is dereferenced without a null check, so callers first make sure that
        // it exists.
        return element.getLastUpdateTime() == 0 ? element.getCreationTime() : element.getLastUpdateTime();
	}
	
 
	/**
	 * Returns an empty case-insensitive map when the cache or the element is missing. getQuiet
	 * keeps this read out of the element and cache hit counts it reports.
	 */
	public Map getMetadata(CacheTO xObj)
	{
	    Map result = new CaseInsensitiveHashtable();
	    Cache cache = getCache(xObj, true);
		if (cache != null)
		{
		    Element element =  cache.getQuiet(xObj.id);
		    if (element != null){
                StatisticsGateway stats = cache.getStatistics();
	            String cacheName = cache.getName();
                // Strips the application prefix from the cache name. Example: the name "shopX"
                // with appname "shop" is reported as "X".
                if (xObj.appname != null && cacheName.startsWith(xObj.appname)){
                    cacheName = cacheName.substring( cacheName.indexOf(xObj.appname) + xObj.appname.length());
	            }
                result.put("NAME", cacheName);
                // TIMESPAN and IDLETIME are the element's own time-to-live and time-to-idle.
                // HITCOUNT is per element, while the two CACHE_ counts cover the whole cache.
                result.put("TIMESPAN", new Long(element.getTimeToLive()));
                result.put("IDLETIME",new Long(element.getTimeToIdle()));
                result.put("HITCOUNT",new Long(element.getHitCount()));
                result.put("CACHE_MISSCOUNT", new Long(stats.cacheMissCount()));
                result.put("CACHE_HITCOUNT",new Long(stats.cacheHitCount()));
                result.put("SIZE",new Long(element.getSerializedSize()));
                result.put("CREATEDTIME", new OleDateTime(element.getCreationTime()));
                long lastAccessTime = element.getLastAccessTime();
                // A timestamp of 0 means the element was never hit or never updated, so an empty
                // string is stored instead of a date.
                if(lastAccessTime > 0){
                    result.put("LASTHIT", new OleDateTime(lastAccessTime));
                }
                else{
                    result.put("LASTHIT","");
                }
                long lastUpdateTime = element.getLastUpdateTime();
                if(lastUpdateTime > 0){
                    result.put("LASTUPDATED", new OleDateTime(lastUpdateTime));
                }
                else{
                    result.put("LASTUPDATED", "");
                }
		    }
		}
		return result;
	}
	

	/**
	 * Only finds an existing cache and returns null otherwise. Under a security manager the lookup
	 * runs inside doPrivileged with this class's permissions. Any checked failure comes back
	 * wrapped in PrivilegedActionException, and its cause is rethrown as a CacheException.
	 */
	@Override
	public Cache getCache(final String appname, final String objecttype, final String region)
	{
	    if (System.getSecurityManager() == null)
            return _getCache(appname,objecttype,region);
	    try
        {
            return (Cache) AccessController.doPrivileged(new PrivilegedExceptionAction()
            {
                public Object run() throws java.lang.Exception
                {
                  return _getCache(appname,objecttype,region);
                   
                }
            });
        }
        catch (PrivilegedActionException e)
        {
            throw(CacheException) e.getException();
        }
	}

	// CAUTION THIS DOES NOTHING BUT RETURN THE CACHE IT DOES NOT CREATE IT IF NOT FOUND
    private Cache _getCache(String appname, String objecttype, String region)
    {
    	Cache cache = null;
		// The key is built and hashed in the same two steps that createCache uses, which is what
		// lets caches stored there be found here.
		String mgrKey = CacheTagHelper.getCacheKey(region, appname, objecttype, configFilePath);
		CacheManager cacheManager = getCacheManager();
		if (cacheManager != null) {
			String calcKey = CacheTagHelper.calculateKeyHash(mgrKey);
			cache = cacheManager.getCache(calcKey);
		}

    	return cache;
    }

	/**
	 * A null region does nothing, and the standard regions are refused. The key is always built
	 * with object type "OBJECT" and the current request's application name, so this needs a
	 * current FusionContext. A region with no cache throws CacheNotFoundException.
	 */
	public void removeCache(String region)
	{
		if (region != null)
		{
			if (CacheTagHelper.isStandardCacheRegion(region))
			{
				throw new CacheExceptions.ImpicitCacheRegionDeletionException(region);
			}
			CacheManager mgr = getCacheManager();
			String key = CacheTagHelper.calculateKeyHash(CacheTagHelper.getCacheKey(region, FusionContext.getCurrent().getApplicationName(),
					"OBJECT", configFilePath));
			Cache cache = mgr.getCache(key);
			if (cache != null)
			{
				mgr.removeCache(key);
			}
			else
			{
				throw new CacheExceptions.CacheNotFoundException(region);
			}
		}
	}


    /**
     * Outcomes: an exact id that is present is removed; an exact id that is absent returns false;
     * a non-exact String id removes every matching key; a null id with exact false empties the
     * cache; a null id with exact true, or a non-String id, returns false.
     */
    public boolean remove(CacheTO xObj)
    {
        Cache cache = getCache(xObj, true);
        if(cache != null){
    		if (xObj.id != null)
    		{
    		    Object keyHash = xObj.id;
    			if (xObj.exact && cache.isKeyInCache(keyHash))
    			{
    				return cache.remove(keyHash);
    			}
    			else if(!xObj.exact){
    				if(keyHash instanceof String){
    					boolean cacheDeleted = false;
	    				// The keys are copied to an array first, so removing entries during the
	    				// loop does not disturb the iteration.
	    				Object[] keys = cache.getKeys() != null ? cache.getKeys().toArray() : null;
	    				if(keys != null){
	    			        String matchCriteria = CacheTagHelper.createMatchCriteria((String)keyHash);
	    					for(int i=0;i<keys.length;i++){
	    					    if(keys[i] instanceof String){
	    					        
	    					        // The id's match criteria serve as the pattern and each key's
	    					        // match criteria as the text. REFindNoCase returns a 1-based
	    					        // position and 0 for no match, so any value above 0 means the
	    					        // key matches somewhere.
	    					        if( (CFPage.REFindNoCase(matchCriteria, CacheTagHelper.createMatchCriteria((String)keys[i])).intValue()) > 0){
	    					            cache.remove((String)keys[i]);
	    					            cacheDeleted = true;
	    					        }   					        
	    					    }
	    					}
	    					// True only when at least one key was removed.
	    					return cacheDeleted;
	    				}
    				}
    			}
    		}
    		else if(!xObj.exact)
    		{
    			cache.removeAll();
    			return true;
    		}
        }
        return false;
    }

	/**
	 * Per-element timeouts: a positive value is used as given, a negative value takes the cache's
	 * configured default, and zero leaves the element's own default. The long values are truncated
	 * to int.
	 */
	public void put(CacheTO xObj, boolean throwOnError)
	{
		Cache cache = getCache(xObj, throwOnError);
		Element element = new Element(xObj.id, xObj.value);
		CacheConfiguration config = cache.getCacheConfiguration();
		if (xObj.timetoidle > 0)
		{
			element.setTimeToIdle((int) xObj.timetoidle);
		}
		else if (xObj.timetoidle < 0)
		{
			element.setTimeToIdle((int) config.getTimeToIdleSeconds());
		}
		if (xObj.timetoLive > 0)
		{
			element.setTimeToLive((int) xObj.timetoLive);
		}
		else if (xObj.timetoLive < 0)
		{
			element.setTimeToLive((int) config.getTimeToLiveSeconds());
		}
		// An element with both timeouts at zero is made eternal. Example: timetoidle 0 with
		// timetoLive -1 takes the configured TTL and is not eternal, because timetoLive is not
		// zero.
		if (xObj.eternal)
		{
			element.setEternal(true);
		}
		else if (xObj.timetoidle == 0 && xObj.timetoLive == 0) {
			element.setEternal(true);
		}
		cache.put(element);
	}

	/**
	 * Uses the same privileged-call pattern as the public getCache, but goes through the CacheTO
	 * lookup, which can create the cache.
	 */
	private Cache getCache(final CacheTO xObj, final boolean throwError)
	{
		if (System.getSecurityManager() == null)
			return _getCache(xObj,throwError);
		try
        {
            return (Cache) AccessController.doPrivileged(new PrivilegedExceptionAction()
            {
                public Object run() throws Exception
                {
                	return _getCache(xObj,throwError);

                }
            });
        }
        catch (PrivilegedActionException e)
        {
            throw(CacheException) e.getException();
        }
	}

	/**
	 * Builds the manager once and keeps it until reset. Any failure is logged and rethrown as
	 * CacheInitializationException; the field stays null in that case, so the next call tries
	 * again.
	 */
	public CacheManager getCacheManager() {
		if (cacheManager == null) {
			try {
				if (configFilePath != null) {
					if (configFilePath.equals("")) {
						throw new CacheExceptions.InvalidCacheConfigFileException();
					}
					// The resolved path overwrites the field, so every key built after this point
					// contains the resolved path rather than the path given to the constructor.
					configFilePath = CacheTagHelper.resolveConfigFilePath(configFilePath);
					Configuration config = ConfigurationFactory.parseConfiguration(new File(configFilePath));
					if (config == null) {
						throw new CacheException();
					}
					if (applicationName != null && !applicationName.equals(""))
				    {
				        if(config.getName() == null || config.getName().equalsIgnoreCase("__DEFAULT__"))
				        {
				            config.setName(applicationName);
				        }
				    }
					cacheManager = new CacheManager(config);
					if (cacheManager == null)
					{
					    throw new CacheException();
					}
				}
				else {
					// Without a config file, all such engines share the singleton manager. It is
					// fetched inside doPrivileged so that its creation does not depend on the
					// caller's permissions.
					cacheManager = AccessController.doPrivileged(new PrivilegedAction<CacheManager>()
							{

								@Override
								public CacheManager run() {
									return CacheManager.getInstance();
								}

					});
				}
			}catch (Exception ce) {
				CFLogs.APPLICATION_LOG.error(ce);
				throw new CacheExceptions.CacheInitializationException(ce.getMessage());
			}
		}
		return cacheManager;
	}


	/**
	 * Returns an existing cache. When the cache is missing and throwError is set, only a custom
	 * region throws; OBJECT, QUERY and TEMPLATE (in any case) are created on demand. With
	 * throwError false, custom regions are also created.
	 */
	private Cache _getCache(CacheTO xObj, boolean throwError)
	{
	    
		String mgrKey = CacheTagHelper.getCacheKey(xObj.region, xObj.appname, xObj.objecttype, configFilePath);
		Cache cache = getCacheManager().getCache(CacheTagHelper.calculateKeyHash(mgrKey));
		
		if (cache != null){
			return cache;
		}
		else{
			if (cache == null && throwError) {
				if (xObj.region != null && !xObj.region.equalsIgnoreCase("OBJECT")
					&& !xObj.region.equalsIgnoreCase("QUERY")
					&& !xObj.region.equalsIgnoreCase("TEMPLATE")) {
					throw new CacheExceptions.CacheNotFoundException(xObj.region);
				} 
			}
		}
		// createCache builds its own key from the current request's application name, not from
		// xObj.appname, and uses xObj.directory as the disk store when one is given.
		if (xObj.directory != null)
		{
		    
			cache = (Cache) createCache(xObj.region, xObj.objecttype, xObj.directory, null);
		}
		else
		{
		    
			cache = (Cache) createCache(xObj.region, xObj.objecttype, null, null);
		}
		return cache;
	}


	/**
	 * A null region is allowed, but a non-null blank one is rejected. Newly created caches get an
	 * eviction task. An existing cache only has the given properties applied to it.
	 */
	public Object createCache(String region, String objType, String diskStore, Map properties) {
		if ((region != null) && (region.trim().length() == 0))
		{
			throw new CacheExceptions.InvalidCacheNameException();
		}
		CacheManager cacheManager = getCacheManager();
		String appName = null;
		FusionContext context = FusionContext.getCurrent();
		if (context != null) {
			appName = context.getApplicationName();
			// Falls back to the application name carried in the context's cacheConfig when the
			// request has none.
			if (appName == null && context.cacheConfig != null) {
				appName = context.cacheConfig.applicationName;
			}
		}

		region = CacheTagHelper.getCacheKey(region, appName, objType, this.configFilePath);
		String mgrCalcKey = CacheTagHelper.calculateKeyHash(region);
		Cache cache = cacheManager.getCache(mgrCalcKey);
		// Create the cache if it does not exist yet
		if (cache == null)
		{
			// The lookup is repeated under the manager's lock because another thread may have
			// added the cache after the first check. Without that, a second addCache on the same
			// name would fail, since Ehcache rejects duplicate names.
			synchronized (cacheManager)
			{
				cache = cacheManager.getCache(mgrCalcKey);

				if (cache == null)
				{
					cacheManager.addCache(mgrCalcKey);
					cache = cacheManager.getCache(mgrCalcKey);
					// For a persistent cache check if a disk store path or cache properties have been passed.
					if ((diskStore != null) || (properties != null))
					{
					    CacheConfiguration config = cache.getCacheConfiguration();
					    
					    // The new cache copies only the size, overflow, eternal and timeout values
					    // from the default cache that was just added. The other settings are
					    // handled below.
					    Cache newCache = new Cache(cache.getName(), config.getMaxElementsInMemory(),
                                               
						  config.isOverflowToDisk(), config.isEternal(), config.getTimeToLiveSeconds(), config.getTimeToIdleSeconds());

					    // copy the old settings only when a disk store was given and no properties are passed
						if (diskStore != null){
						       
						    CacheConfiguration newConfig = newCache.getCacheConfiguration();
						    
						    if (properties == null )
						    {
						        // Further settings are copied over only when a disk store is given
						        // with no properties map; when properties are given, they decide
						        // instead.
						        setOldConfiguration(newConfig, config);
						    }
						}
						if (properties != null){
						       setPropertyOnCache(newCache, null, properties);
						}
						// Replace the default cache with the reconfigured one
                        cacheManager.removeCache(mgrCalcKey);                     

						cacheManager.addCache(newCache);
						createEvictHandler(newCache);
						return newCache;
					}
					else
					{
                        createEvictHandler(cache);
					}
				}
				
				return cache;
			}
		}
		if (properties != null)
		{
				setPropertyOnCache(cache, null, properties);
		}
		return cache;
	}
	
	
	// Periodically evicts expired elements of the given cache
	private void createEvictHandler(final Cache cache){

        // Ehcache otherwise removes expired entries only when they are touched. This task removes
        // them so that entries that are never read again are still freed.
        final Runnable evictionHandler = new Runnable(){
                public void run(){
                    cache.evictExpiredElements();
                }
            };
        // Every cache's task runs on the one shared scheduler thread. The first run is immediate,
        // then every 240 seconds (4 minutes). Once the cache is removed or its manager shut down,
        // the task's next run throws and the scheduler drops the task and the cache with it.
        evictionScheduler.scheduleAtFixedRate(evictionHandler, 0, 240, TimeUnit.SECONDS);
	}

	/**
	 * A single thread shared by every instance runs all eviction tasks. It is created when the
	 * class is initialised.
	 */
	private static final ScheduledExecutorService evictionScheduler = Executors.newScheduledThreadPool(1);
	
    /**
     * Never creates a cache. Without a current FusionContext, region is hashed as given; otherwise
     * it is first turned into the application's key with object type "OBJECT".
     */
    public boolean cacheExists(String region)
    {
        CacheManager cacheManager = getCacheManager();
        FusionContext fContext = FusionContext.getCurrent();
         if (fContext != null){
            region = CacheTagHelper.getCacheKey(region, fContext.getApplicationName(), "OBJECT" , configFilePath);            
        }
        return cacheManager.getCache(CacheTagHelper.calculateKeyHash(region)) == null ? false : true;
    }

	/**
	 * Copies six disk and expiry settings. The eviction policy is passed in its string form to the
	 * String setter.
	 */
	private void setOldConfiguration(CacheConfiguration newConfig, CacheConfiguration config)
	{
		// copy the settings of the old cache onto the new one
		newConfig.setEternal(config.isEternal());
		newConfig.setDiskPersistent(config.isDiskPersistent());
		newConfig.setMaxElementsOnDisk(config.getMaxElementsOnDisk());
		newConfig.setDiskSpoolBufferSizeMB(config.getDiskSpoolBufferSizeMB());
		newConfig.setDiskExpiryThreadIntervalSeconds(config.getDiskExpiryThreadIntervalSeconds());
		newConfig.setMemoryStoreEvictionPolicy(config.getMemoryStoreEvictionPolicy().toString());
	}
	
	/**
	 * accurate selects getKeysWithExpiryCheck, which leaves out expired entries, over the cheaper
	 * getKeys, which may include them. Because the list was empty, no stored key existed when the
	 * dummy "test" element was put and removed quietly.
	 */
	public List getAllCacheIds(CacheTO xObj, boolean accurate){
	    
	    Cache cache = getCache(xObj,true);
	    if(cache != null){
	        List res = null;
	        if(accurate){
	            res = cache.getKeysWithExpiryCheck();
	        }
	        else{
	            res = cache.getKeys();
	        }
	        
	        if(res.size() == 0)
	        {
	            // touch the cache with a dummy element when no keys are found
	            cache.putQuiet(new Element("test","test"));
	            cache.removeQuiet("test");
	        }
	        
	        return res;
	    }
	    // Reached only when the lookup yields null.
	    return Collections.EMPTY_LIST;
	}
	
	
	public Object getMetadata(){
	    return null;
	}
	
	/**
	 * With an application name, returns one struct. Without one, scans every manager cache name
	 * that contains "OBJECT" and uses the text before it as the application name; for example,
	 * "shopOBJECT" gives "shop".
	 */
	public List getObjectCacheMetadata(String appName){
           ArrayList result = new ArrayList();
       if(appName!=null){
	        Cache cache = getCache(appName,"OBJECT",null);
            result.add(populatePerAppMetadata(cache, appName));
            return result;
        }
        else{
            String[] cacheNames  = getCacheManager().getCacheNames();
        	result = new ArrayList();
            for(int i=0;i<cacheNames.length;i++){
                if(cacheNames[i].indexOf("OBJECT") > -1){
                    appName = cacheNames[i].substring(0,cacheNames[i].indexOf("OBJECT"));
                    // A name that does not resolve back to a cache gives a null cache, and
                    // populatePerAppMetadata then adds an empty struct.
                    Cache cache = getCache(appName,"OBJECT",null);
                    result.add(populatePerAppMetadata(cache, appName));
                }
            }
    	    return result;
        }
    }
    
	/**
	 * Returns an empty struct for a null cache. Otherwise it reports the hit ratio and counts,
	 * plus each element's id, serialized size and hit count.
	 */
	public Struct populatePerAppMetadata(Cache cache, String appName){
        	    Struct resultObj = new Struct();
        	    if (cache != null)
        		{
	                StatisticsGateway stats = cache.getStatistics();
	                resultObj.put("APPLICATIONNAME",appName);

	                long cacheHits = stats.cacheHitCount();
	                long missCountNotFound = stats.cacheMissCount();

	                // With no hits the ratio is 0, which also avoids 0/0 on a fresh cache.
	                // Example: 3 hits and 1 miss give 3/(1+3) = 0.75.
	                if(cacheHits == 0){
	                    resultObj.put("HITRATIO",new Double(0));
	                }else{
	                    resultObj.put("HITRATIO",new Double(((double)cacheHits)/(missCountNotFound + cacheHits)));
	                }
                    resultObj.put("CACHE_MISSCOUNT",new Long(missCountNotFound));
                    resultObj.put("CACHE_HITCOUNT", new Long(cacheHits));

	                long cummSize = 0;
	                ArrayList objects = new ArrayList();
        			List objKeys = cache.getKeys();
        			if (objKeys != null){
	        			for(int i=0; i < objKeys.size(); i++){
	        				// A key may expire between getKeys and getQuiet; such elements are
	        				// skipped and counted neither in CACHESIZE nor in NUMBER.
	        				Element e = cache.getQuiet(objKeys.get(i));
	        				if (e != null){
	        					Struct objMeta = new Struct();
	        					objMeta.put("ID",e.getKey());
	        					objMeta.put("SIZE",new Long(e.getSerializedSize()));
	        					objMeta.put("HITCOUNT",new Long(e.getHitCount()));

	        					objects.add(objMeta);
	        					cummSize += e.getSerializedSize();
	        				}
	        			}
        			}
        			resultObj.put("CACHESIZE",new Long(cummSize));
        			resultObj.put("NUMBER", new Long(objects.size()));
	        	    resultObj.put("OBJECTS",objects);
        		}
        		return resultObj;
	}
	
	/**
	 * Works like getObjectCacheMetadata for TEMPLATE caches, but trims a given application name
	 * first.
	 */
	public List getTemplateCacheMetadata(String appName){
	    ArrayList result = new ArrayList();
        if(appName != null){
        	appName = appName.trim();
	        Cache cache = getCache(appName,"TEMPLATE",null);
            result.add(populatePerAppTemplateMetadata(cache, appName));
            return result;
        }
        else{
			String[] cacheNames = getCacheManager().getCacheNames();
        	result = new ArrayList();
            for(int i=0;i<cacheNames.length;i++){
                if(cacheNames[i].indexOf("TEMPLATE") > -1){
                    appName = cacheNames[i].substring(0,cacheNames[i].indexOf("TEMPLATE"));
                    Cache cache = getCache(appName,"TEMPLATE",null);
                    result.add(populatePerAppTemplateMetadata(cache, appName));
                }
            }
    	    return result;
        }
	}
	
	
	private Struct populatePerAppTemplateMetadata(Cache cache, String appName){
	    Struct resultObj = new Struct();
	    if (cache != null){
                StatisticsGateway stats = cache.getStatistics();
                resultObj.put("APPLICATIONNAME",appName);
                
                long cacheHits = stats.cacheHitCount();
                long missCountNotFound = stats.cacheMissCount();
                
                if(cacheHits == 0){
                    resultObj.put("HITRATIO",new Double(0));    
                }else{
                    resultObj.put("HITRATIO",new Double(((double)cacheHits)/(missCountNotFound + cacheHits)));	                    
                }
                
                resultObj.put("CACHE_MISSCOUNT", new Long(missCountNotFound));
                resultObj.put("CACHE_HITCOUNT", new Long(cacheHits));
                // Unlike the object variant, NUMBER here comes from cache.getSize() rather than
                // from the elements actually read.
                resultObj.put("NUMBER", new Long(cache.getSize()));
                
                long cummSize = 0;
    			List objKeys = cache.getKeys();
    			if (objKeys != null){
        			for(int i=0; i < objKeys.size(); i++){
        				Element e = cache.getQuiet(objKeys.get(i));
        				if (e != null){
        					cummSize += e.getSerializedSize();
        				}
        			}
    			}
    			resultObj.put("CACHESIZE",new Long(cummSize));
		    }
    		return resultObj;
	}
	
	/**
	 * Only Struct maps are applied, and a current FusionContext is required. OBJECTTYPE falls back
	 * to "ALL", and a standard object type stands in for a missing region.
	 */
	public void setCacheProperties(Map map, String region){ 
	    if(map != null && map instanceof Struct){
	        String appName = FusionContext.getCurrent().getApplicationName();
		    String objectType = toStringValue(map.get("OBJECTTYPE"),"ALL").trim();
	        String cacheName = null;
		    if(region == null && CacheTagHelper.isStandardCacheRegion(objectType)){
							region = objectType;
		    }
		    // With no region and type ALL, the settings go to the application's OBJECT, TEMPLATE
		    // and QUERY caches. setPropertyOnCache creates any of them that are missing.
		    if(region == null && "ALL".equalsIgnoreCase(objectType)){
			    Cache cache =null;
			    cacheName = CacheTagHelper.getCacheKey(null,appName,"OBJECT", configFilePath);							    
				setPropertyOnCache(cache,cacheName,map);
				cacheName = CacheTagHelper.getCacheKey(null,appName,"TEMPLATE", configFilePath);
				setPropertyOnCache(cache,cacheName,map);
				cacheName = CacheTagHelper.getCacheKey(null,appName,"QUERY", configFilePath);
				setPropertyOnCache(cache,cacheName,map);	  					  				
		    }
		    else{
			    Cache cache =null;			    			    	
			    // The standard regions are resolved, and created if absent, inside
			    // setPropertyOnCache by name. A custom region must already exist, or
			    // CacheNotFoundException is thrown.
			    if(region != null && (region.equalsIgnoreCase("OBJECT")
				    || region.equalsIgnoreCase("QUERY")|| region.equalsIgnoreCase("TEMPLATE"))){
				    region = region.toUpperCase();
				    cacheName = CacheTagHelper.getCacheKey(region,appName,"OBJECT", configFilePath);
			    }
			    else{
				    cacheName = CacheTagHelper.getCacheKey(region,appName,"OBJECT", configFilePath);
				    cache = getCacheManager().getCache(CacheTagHelper.calculateKeyHash(cacheName));
				    if(cache==null){
					    throw new CacheExceptions.CacheNotFoundException(region);
				    }
				}
			    setPropertyOnCache(cache,cacheName,map);
			}				    
	    }	        	       
	}
	
	/**
	 * cacheKey is used directly as the manager's cache name with no hashing, and an unknown name
	 * is silently ignored.
	 */
	public void setMaxElementsInMemory(String cacheKey, int count){
        if(getCacheManager().getCache(cacheKey)!=null)
		getCacheManager().getCache(cacheKey).getCacheConfiguration().setMaxElementsInMemory(count);	   
	}	

	   /**
	    * Either cacheObj is given, or cacheName is hashed and its cache is looked up or created.
	    * The settings are then applied to a new CaseInsensitiveHashtable built from map, so the
	    * renames below only touch that table.
	    */
	   private void setPropertyOnCache(Cache cacheObj, String cacheName, Map map){
	        Cache cache = cacheObj;
	        if (cache == null && cacheName != null){
	            CacheManager cacheManager = getCacheManager();
	            String mgrCalcKey = CacheTagHelper.calculateKeyHash(cacheName);        
	            cache = cacheManager.getCache(mgrCalcKey);
	            if(cache==null){
	            	cacheManager.addCache(mgrCalcKey);
	            	cache = cacheManager.getCache(mgrCalcKey);
	            }	                
		    }
	        if(cache != null && map != null){	
				map = new CaseInsensitiveHashtable(map);
				Object val = null;
				// Maps the user-facing aliases onto the CacheConfiguration property names.
				// MAXENTRIESLOCALHEAP is copied to MAXELEMENTSINMEMORY but is also kept.
				if( (val = map.get("MEMORYEVICTIONPOLICY")) != null ){
					map.put("MEMORYSTOREEVICTIONPOLICY",val);
					map.remove("MEMORYEVICTIONPOLICY");		
				}
	            if( (val = map.get("DISKSTORE")) != null )	{
	                map.put("DISKSTOREPATH",val);
	                map.remove("DISKSTORE");
	            }
	            if(map.get("MAXENTRIESLOCALHEAP")!=null)	                {
	                map.put("MAXELEMENTSINMEMORY",map.get("MAXENTRIESLOCALHEAP"));
	            }
                                
	            CacheConfiguration cacheConfig = cache.getCacheConfiguration();
				Method[] methods = getCacheConfigurationMethods(cacheConfig);
				if (methods != null)
				{
					Set keys = map.keySet();
					Map keyMap = new HashMap();

					if (keys != null)
					{
						Iterator itr = keys.iterator();
						String keyName = null;

						while (itr.hasNext())
						{
							keyName = (String) itr.next();
							// Maps each upper-cased key to its original spelling so that the
							// setter name, upper-cased, can find the entry.
							keyMap.put(keyName.toUpperCase(), keyName);
						}
					}

				for (Method method : methods) {
					String methodName = method.getName();

					// A setter's property name is its name without "set"; for example,
					// setTimeToLiveSeconds matches the key TIMETOLIVESECONDS. Filtered properties
					// are never written.
					if (methodName.startsWith("set")) {
						methodName = methodName.substring(3);
						if (getPropertiesToFilterOut().contains(
								methodName.toUpperCase())) {
							continue;
						}
						if (keyMap.get(methodName.toUpperCase()) != null) {
							try {
								Method getter = null;
								Object oldVal = null;
								try {
									// Boolean properties read their current value through "is",
									// the others through "get". A property without a getter has no
									// old value and is always written when the new value is not
									// null.
									if (method.getParameterTypes()[0].getSimpleName()
											.equalsIgnoreCase("boolean")) {
										getter = cacheConfig.getClass().getMethod(
												"is" + methodName, null);
									} else {
										getter = cacheConfig.getClass().getMethod(
												"get" + methodName, null);
									}
								} catch (Exception nsmEx) {
									// do nothing.
								}

								if (getter != null) {
									// read the current value of this property
									oldVal = getter.invoke(cacheConfig, null);
								}
								String keyName = (String) keyMap.get(methodName
										.toUpperCase());
								Object value = null;
								// The eviction policy is passed as given and the disk store path
								// as a string. Every other value is converted to the setter's
								// parameter type.
								if (methodName.equalsIgnoreCase("MEMORYSTOREEVICTIONPOLICY")) {
									value = map.get("MEMORYSTOREEVICTIONPOLICY");
								} else if (methodName.equalsIgnoreCase("DISKSTOREPATH")) {
									value = toStringValue(map.get("DISKSTOREPATH"), null);
								} else {
									value = getCastedValue(map.get(keyName), method
											.getParameterTypes()[0], oldVal);
								}
								if (value != null) {
									if (oldVal != null) {
										oldVal = getCastedValue(oldVal, method
												.getParameterTypes()[0], oldVal);
										// The old value is converted the same way, so the setter
										// runs only when the value actually changes.
										if (oldVal == null
												|| (oldVal != null && !oldVal.equals(value))) {
											method.invoke(cacheConfig, new Object[] { value });
										}
									} else {
										method.invoke(cacheConfig, new Object[] { value });
									}
								}
							}
							catch (Exception e) {
								// Any reflection or conversion failure becomes an
								// invalid-cache-settings exception for the caller.
								CacheExceptions.throwInvalidCacheSettingsException(e);
							}
						}
					}
				}
				}
	        }
	}
	

	////////////////// CACHE PROPERTIES//////////////////////
    private Map<String, Object> getCacheProperties(
			CacheConfiguration config) {

		// Collects every public is/get getter that is not filtered, keyed by the property name in
		// upper case, with null values left out. getClass yields CLASS, which the filter removes.
		// Getters that need arguments fail when invoked with none and are skipped by the catch.
		Map<String, Object> cacheConfigMap = new HashMap<String, Object>();

		if (config != null) {

			Method[] methods = getCacheConfigurationMethods(config);

			if (methods != null)
			{
				String methodName = null;
				Object value = null;

				boolean getterMethodFound = false;

				for (Method method : methods) {
					methodName = method.getName();

					getterMethodFound = false;

					if (methodName.startsWith("is")) {
						methodName = methodName.substring(2);
						if (!getPropertiesToFilterOut().contains(
								methodName.toUpperCase())) {
							getterMethodFound = true;
						}
					} else if (methodName.startsWith("get")) {
						methodName = methodName.substring(3);
						if (!getPropertiesToFilterOut().contains(
								methodName.toUpperCase())) {
							getterMethodFound = true;
						}
					}

					if (getterMethodFound) {
						try {
							value = method.invoke(config, new Object[0]);
							if (value != null) {
								cacheConfigMap.put(methodName.toUpperCase(),
										value);
							}
						} catch (Exception e) {
							// do nothing.
						}
					}
				}
			}
		}
		return cacheConfigMap;
	}

	/**
	 * Converts a property value to the given setter parameter type,
	 * passing oldVal on to the conversion.
	 */
	private Object getCastedValue(Object newVal, Class<?> type, Object oldVal) {
		// Chooses the conversion by the simple name of the setter's parameter type. Any other
		// type, such as an enum or an object, returns newVal as it is.
		Object value = newVal;
		if (type.getSimpleName().equalsIgnoreCase("boolean")) {
			value = toBooleanValue(newVal, oldVal);
		} else if (type.getSimpleName().equalsIgnoreCase("int")) {
			value = toIntValue(newVal, oldVal);
		} else if (type.getSimpleName().equalsIgnoreCase("long")) {
			value = toLongValue(newVal, oldVal);
		} else if (type.getSimpleName().equalsIgnoreCase("float")) {
			value = toFloatValue(newVal, oldVal);
		} else if (type.getSimpleName().equalsIgnoreCase("String")) {
			value = toStringValue(newVal, oldVal);
		}
		return value;
	}


	/**
	 * A null region reports the application's OBJECT, TEMPLATE and QUERY caches, in that order. A
	 * given standard region is upper-cased first.
	 */
	public List getCacheProperties(String region)
	{
	    ArrayList result = new ArrayList();
		String appName = FusionContext.getCurrent().getApplicationName();
		if (region == null) {
			populateCacheProperties(appName, null, "OBJECT", result);
			populateCacheProperties(appName, null, "TEMPLATE", result);
			populateCacheProperties(appName, null, "QUERY", result);
		}
		else
		{
			populateCacheProperties(appName, null, CacheTagHelper.isStandardCacheRegion(region) ? region.toUpperCase() : region, result);
		}
		return result;
	}

	/**
	 * The object type defaults to OBJECT for the key. A missing standard region is created, and a
	 * missing custom region throws.
	 */
	private void populateCacheProperties(String appName, String objType, String region, ArrayList result)
    {
    	if (objType == null) {
			objType = "OBJECT";
		}
		
		String mgrKey = CacheTagHelper.getCacheKey(region, appName, objType, configFilePath);
		CacheManager cacheManager = getCacheManager();
		String mgrCalcKey = CacheTagHelper.calculateKeyHash(mgrKey);
		Cache cacheObj = cacheManager.getCache(mgrCalcKey);

		if(cacheObj == null)
		{
			if((CacheTagHelper.isStandardCacheRegion(region))){
		    	cacheManager.addCache(mgrCalcKey);
		    	cacheObj = cacheManager.getCache(mgrCalcKey);
            }
			else {
			    throw new CacheExceptions.CacheNotFoundException(region);
			}
		}

		// The OBJECTTYPE reported is ANY for custom regions and the upper-cased region name for
		// standard ones.
		if (!CacheTagHelper.isStandardCacheRegion(region))
		{
			objType = "ANY";
		}
		else
		{
		    objType = region.toUpperCase();
		}
		Struct objSettings = new Struct();
    	CacheConfiguration config = cacheObj.getCacheConfiguration();
    	Map<String, Object> properties = getCacheProperties(config);
		if (properties != null && properties.size() > 0) {
			Object[] keys = properties.keySet().toArray();
			// Sorting the property names gives a stable insertion order for the struct.
			Arrays.sort(keys);
			for (Object o : keys) {
				objSettings.put(o, properties.get(o));
			}

			objSettings.put("OBJECTTYPE", objType);
			Object objVal = null;

			// Reverses the aliasing done in setPropertyOnCache, so settings come back under the
			// user-facing names MEMORYEVICTIONPOLICY and DISKSTORE.
			if( (objVal = objSettings.get("MEMORYSTOREEVICTIONPOLICY")) != null ){
				objSettings.put("MEMORYEVICTIONPOLICY",objVal.toString());
				objSettings.remove("MEMORYSTOREEVICTIONPOLICY");
			}
			if( (objVal = objSettings.get("DISKSTOREPATH")) != null ){
				objSettings.put("DISKSTORE",objVal.toString());
				objSettings.remove("DISKSTOREPATH");
			}
			String cacheName = cacheObj.getName();
			if (appName != null && cacheName.startsWith(appName)) {
				cacheName = cacheName.substring(cacheName.indexOf(appName) + appName.length());
			}
			objSettings.put("NAME",cacheName);

		}
				// A struct is added even when no properties were read, in which case it is empty.
				result.add(objSettings);
	}

  /**
   * getAllCacheNames
   * @return String[]
   */
  public String[] getAllCacheNames()  {
	  // These are the names as stored in the manager: the hashed keys for caches added here, plus
	  // any names defined in the config file.
	  return getCacheManager().getCacheNames();
  }
  /**
   * Reads the cacheManager field directly, so it does not build the manager. region is the exact
   * manager cache name with no hashing, and the struct is empty when the manager or the cache is
   * missing.
   */
  public Struct getAllCacheMetadataForMonitoring(String region){
	  Struct resultObj = new Struct();
      if (cacheManager!=null){
      	Cache cache = cacheManager.getCache(region);
      	if (cache!=null)
        {
              SampledCache sc = null;
              StatisticsGateway stats = cache.getStatistics();
              resultObj.put("APPLICATIONNAME", region);
              resultObj.put("ENGINE", this.getEngine());
              if (stats != null)
              {
                  long cacheHits = stats.cacheHitCount();
                  long missCountNotFound = stats.cacheMissCount();
                  
                  if (cacheHits==0)
                  {
                	  resultObj.put("HITRATIO", new Double(0));
                  }
                  else
                  {
                	  resultObj.put("HITRATIO", new Double(((double)cacheHits)/(missCountNotFound+cacheHits)));
                  }
                  resultObj.put("CACHE_MISSCOUNT",new Long(missCountNotFound));
                  resultObj.put("CACHE_HITCOUNT", new Long(cacheHits));
                  // CACHESIZE here is the in-memory size, unlike the serialized sums used by the
                  // per-application metadata.
                  resultObj.put("CACHESIZE", new Long(cache.calculateInMemorySize()));
                  resultObj.put("NUMBER", new Long(cache.getSize()));
                  resultObj.put(GETEVICTIONCOUNT, stats.cacheEvictedCount());
                  
              }
              
              try
              {
                  sc = new SampledCache(cache);
                  resultObj.put(GETAVGGETTIME, Float.toString(sc.getAverageGetTime()));
              } catch (NotCompliantMBeanException e) {
            	  resultObj.put(GETAVGGETTIME, "0.0");
              } 
              
          }
      }
      return resultObj;
  }
  
  // Shuts down the default and all application specific Ehcache managers on server shutdown
  static final class CacheCleanUpAgent implements Runnable
  {
	  /**
	   * Has no state; run shuts down the singleton manager and then each Ehcache-backed engine in
	   * the factory map.
	   */
	  public CacheCleanUpAgent()
	  {
	  }
  	  public void run(){
  		  CacheManager mgr = CacheManager.getInstance();
  		  // Locking the manager is the same lock createCache takes while creating caches, so
  		  // shutdown cannot interleave with a creation in progress.
  		  synchronized(mgr){
  		 
  		  if(mgr.getStatus().equals(Status.STATUS_ALIVE)){
  			  shutdown(mgr);
  		  }
  		  
  		  }
  		  
  		  //Get hold of all application specific engines
  		  Map<String,GenericCache> appSpecificCacheMap = GenericCacheFactory.getCacheManagerMap();
  		  if(appSpecificCacheMap != null)
  		  {
  			  GenericCache engine;
  			  Iterator<GenericCache> itr = appSpecificCacheMap.values().iterator();
  			  while(itr.hasNext()){
  				  engine = itr.next();
  				  //Ignore engines other than Ehcache
  				  if(!(engine instanceof GenericEhcache))
  				  {
  					  continue;
  				  }
  				  GenericEhcache cache = (GenericEhcache) engine;
  				  // This may build a manager for an engine that never used one. Engines without a
  				  // config file return the singleton, which is no longer alive by now and is
  				  // skipped.
  				  mgr = cache.getCacheManager();
  				  synchronized(mgr){
  		    		 
  		    		  if(mgr.getStatus().equals(Status.STATUS_ALIVE)){
  		    			  shutdown(mgr);
  		    		  }
  		    		  
  		    	  }
  			  } 
  		  }
  		  
  	  }
  	  
  	  private void shutdown(CacheManager mgr){
  		//Shutdown CacheManager and ignore any exceptions. Let CacheManager just die
  		    try{
  		    	// Throwables are swallowed so that one failing manager does not stop the remaining
  		    	// ones from shutting down.
  		    	mgr.shutdown();
  		    }
  		    catch(Throwable t){
  		    	//ignore 
  		    }
  	  }
    }

	  private static List<String> filteredOutProperties = null;
	  private static Boolean filteredOutPropertiesinitialized = new Boolean(false);
	/**
	 * Lists the configuration properties that are never read by getCacheProperties or written by
	 * setPropertyOnCache. The list is built once, on first use.
	 */
	private static List<String> getPropertiesToFilterOut() {

		if (!filteredOutPropertiesinitialized) {

			synchronized (filteredOutPropertiesinitialized) {
				if (filteredOutProperties == null) {
					filteredOutProperties = new ArrayList<String>();

					filteredOutProperties
							.add("CACHELOADERCONFIGURATIONS");
					filteredOutProperties.add("CLASS");
					filteredOutProperties.add("COPYSTRATEGY");
					filteredOutProperties.add("LOCALTRANSACTIONAL");
					filteredOutProperties.add("FROZEN");
					filteredOutProperties
							.add("CACHEWRITERCONFIGURATION");
					filteredOutProperties.add("XATRANSACTIONAL");
					filteredOutProperties.add("COUNTBASEDTUNED");
					filteredOutProperties
							.add("ELEMENTVALUECOMPARATORCONFIGURATION");
					filteredOutProperties
							.add("CACHEEXTENSIONCONFIGURATIONS");
					filteredOutProperties.add("XASTRICTTRANSACTIONAL");
					filteredOutProperties
							.add("CACHEEVENTLISTENERCONFIGURATIONS");
					filteredOutProperties.add("COPYSTRATEGYCONFIGURATION");
					filteredOutProperties
							.add("CACHEDECORATORCONFIGURATIONS");
					filteredOutProperties.add("SEARCHATTRIBUTES");
					filteredOutProperties.add("SEARCHABLE");
					filteredOutProperties.add("TERRACOTTACLUSTERED");
					filteredOutProperties.add("TRANSACTIONALMODE");

					filteredOutPropertiesinitialized = true;
				}
			}
		}

		return filteredOutProperties;
	}

  /**
   * Static, so the public methods of the first CacheConfiguration class seen are reused for every
   * later call and every instance.
   */
  private static Method[] cacheConfigurationMethods = null;
  private Method[] getCacheConfigurationMethods(CacheConfiguration config)
  {
	  if (cacheConfigurationMethods == null)
	  {
		  cacheConfigurationMethods = config.getClass().getMethods();
	  }
	  return cacheConfigurationMethods;
  }

/**
 * regionName is hashed as given for the direct cache. For standard regions on the default engine,
 * each application's copy of the region is also emptied. The caches themselves are kept.
 */
public void clearCache(String regionName) {
	CacheManager mgr = getCacheManager();
	Cache regionCache = mgr.getCache(CacheTagHelper.calculateKeyHash(regionName));
	List<Cache> allCaches = getApplicationRegionCaches(regionName, mgr);
	if (regionCache != null) {
		allCaches.add(regionCache);
	}
	for (Cache cache : allCaches) {
		if (cache != null) {
			cache.removeAll();
		}
	}

}


private List<Cache> getApplicationRegionCaches(String regionName, CacheManager mgr) {
	List<Cache> caches = new ArrayList<Cache>();
	// Only the engine without a config file goes through all tracked applications. Each key is
	// built with a null object type.
	if (!isApplicationSpecificCache() && CacheTagHelper.isStandardCacheRegion(regionName)) {
		Enumeration<String> appNames = ApplicationScopeTracker.getApplicationKeys();
		while (appNames != null && appNames.hasMoreElements()) {
			String cacheKey = CacheTagHelper.getCacheKey(regionName, appNames.nextElement(), null, configFilePath);
			Cache cache = mgr.getCache(CacheTagHelper.calculateKeyHash(cacheKey));
			if (cache != null) {
				caches.add(cache);
			}
		}
	}
	return caches;
}

/**
 * True exactly when a config file path was given, which is also what selects a file-based manager.
 */
public boolean isApplicationSpecificCache() {
	if (configFilePath != null) {
		return true;
	}
	return false;
}


public ArrayList getAllCacheMetadataForMonitoring(boolean server){

    String[] regions = getAllCacheNames();
    ArrayList appr = new ArrayList();
  	for(String region : regions ){
	    Struct resultObj;
  		// Beyond the auth caches, a name is reported only by the right engine. With server true
  		// only the default engine reports, and with server false only an application-specific one;
  		// for example, an application-specific engine with server true returns an empty list.
  		if(region.endsWith("authtokenmappingcache") || region.endsWith("authcache")){
 	    	// skip the internal auth caches
   			continue;
   		}
  		else if(isApplicationSpecificCache() && server){
   			
   			continue;
   		}
   		else if(!isApplicationSpecificCache() && !server){
   			continue;
   		}
  		else{
  			resultObj = getAllCacheMetadataForMonitoring(region);
  		}
  		appr.add(resultObj);
  	}
  	return appr;
  
}

/**
 * Shuts down the manager and clears the field so that the next getCacheManager builds a fresh one.
 * The manager must already have been built.
 */
@Override
public void reset() {
	cacheManager.shutdown();
	cacheManager = null;
}

/**
 * Reported as ENGINE in the monitoring struct.
 */
public String getEngine() {
	return "Ehcache";
}


}
