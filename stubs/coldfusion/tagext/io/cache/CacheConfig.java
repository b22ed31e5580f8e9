// Stand-in for the host's class: the cache settings of the server or of one application.
package coldfusion.tagext.io.cache;

public class CacheConfig {
    public String applicationName;

    private long cacheIdleTime = 24 * 60 * 60;
    private long cacheTimeSpan = 24 * 60 * 60;
    private boolean cacheEternal = false;
    private boolean cacheMaxIdleLazyEviction = true;
    private boolean cacheMaxElementsCheck = true;
    private boolean cacheMetadata = true;
    private int cacheMaxElements = 10000;
    private int cacheSpoolChunkSize = 100;

    public long getCacheIdleTime() {
        return cacheIdleTime;
    }

    public void setCacheIdleTime(long cacheIdleTime) {
        this.cacheIdleTime = cacheIdleTime;
    }

    public long getCacheTimeSpan() {
        return cacheTimeSpan;
    }

    public void setCacheTimeSpan(long cacheTimeSpan) {
        this.cacheTimeSpan = cacheTimeSpan;
    }

    public boolean isCacheEternal() {
        return cacheEternal;
    }

    public void setCacheEternal(boolean cacheEternal) {
        this.cacheEternal = cacheEternal;
    }

    public boolean isCacheMaxIdleLazyEviction() {
        return cacheMaxIdleLazyEviction;
    }

    public void setCacheMaxIdleLazyEviction(boolean cacheMaxIdleLazyEviction) {
        this.cacheMaxIdleLazyEviction = cacheMaxIdleLazyEviction;
    }

    public boolean isCacheMaxElementsCheck() {
        return cacheMaxElementsCheck;
    }

    public void setCacheMaxElementsCheck(boolean cacheMaxElementsCheck) {
        this.cacheMaxElementsCheck = cacheMaxElementsCheck;
    }

    public boolean isCacheMetadata() {
        return cacheMetadata;
    }

    public void setCacheMetadata(boolean cacheMetadata) {
        this.cacheMetadata = cacheMetadata;
    }

    public int getCacheMaxElements() {
        return cacheMaxElements;
    }

    public void setCacheMaxElements(int cacheMaxElements) {
        this.cacheMaxElements = cacheMaxElements;
    }

    public int getCacheSpoolChunkSize() {
        return cacheSpoolChunkSize;
    }

    public void setCacheSpoolChunkSize(int cacheSpoolChunkSize) {
        this.cacheSpoolChunkSize = cacheSpoolChunkSize;
    }
}
