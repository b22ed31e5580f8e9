// Stand-in for the host's class: the error type of the cache layer.
package coldfusion.tagext.io.cache;

public class CacheException extends RuntimeException {
    public CacheException() {
    }

    public CacheException(String message) {
        super(message);
    }

    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
