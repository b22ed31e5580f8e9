// Stand-in for the host's class: the current request of an application, per thread.
package coldfusion.filter;

import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.tagext.io.cache.CacheConfig;

public class FusionContext {
    private static final ThreadLocal<FusionContext> current = new ThreadLocal<>();

    private final String applicationName;
    private final String pagePath;
    public CacheConfig cacheConfig;

    public FusionContext(String applicationName, String pagePath) {
        this.applicationName = applicationName;
        this.pagePath = pagePath;
        ApplicationScopeTracker.addApplication(applicationName);
    }

    public static FusionContext getCurrent() {
        return current.get();
    }

    public static void setCurrent(FusionContext context) {
        current.set(context);
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getPagePath() {
        return pagePath;
    }
}
