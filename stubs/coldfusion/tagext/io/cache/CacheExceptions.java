// Stand-in for the host's class: the particular cache errors that the engines throw.
package coldfusion.tagext.io.cache;

public class CacheExceptions {

    public static class CacheNotFoundException extends CacheException {
        public CacheNotFoundException(String region) {
            super("Cache " + region + " not found.");
        }
    }

    public static class InvalidCacheNameException extends CacheException {
        public InvalidCacheNameException() {
            super("Cache name cannot be empty.");
        }
    }

    public static class ImpicitCacheRegionDeletionException extends CacheException {
        public ImpicitCacheRegionDeletionException(String region) {
            super("The standard cache region " + region + " cannot be removed.");
        }
    }

    public static class CacheInitializationException extends CacheException {
        public CacheInitializationException(String message) {
            super("Cache could not be initialized: " + message);
        }
    }

    public static class InvalidCacheConfigFileException extends CacheException {
        public InvalidCacheConfigFileException() {
            super("Invalid cache configuration file.");
        }
    }

    public static class InvalidCacheSettingsException extends CacheException {
        public InvalidCacheSettingsException(Throwable cause) {
            super("Invalid cache settings: " + cause, cause);
        }
    }

    public static void throwInvalidCacheSettingsException(Exception cause) {
        throw new InvalidCacheSettingsException(cause);
    }
}
