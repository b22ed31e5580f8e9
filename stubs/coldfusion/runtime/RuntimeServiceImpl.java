// Stand-in for the host's class: the server settings, each read from a system property (see README).
package coldfusion.runtime;

import coldfusion.server.RuntimeService;

public class RuntimeServiceImpl implements RuntimeService {

    private static String get(String name, String fallback) {
        String v = System.getProperty(name);
        return v == null || v.isEmpty() ? fallback : v;
    }

    public String getLibDir() {
        return get("cache.libdir", "settings");
    }

    public boolean isTrustedCache() {
        return Boolean.parseBoolean(get("cache.trustedcache", "false"));
    }

    public String getRedisCacheStorageHost() {
        return get("redis.host", "127.0.0.1");
    }

    public int getRedisCacheStoragePort() {
        return Integer.parseInt(get("redis.port", "6379"));
    }

    public String getRedisCacheStoragePassword() {
        return get("redis.password", null);
    }

    public boolean getRedisCacheStorageIsSSL() {
        return Boolean.parseBoolean(get("redis.ssl", "false"));
    }

    public String getSessionStorageHost() {
        return get("redis.session.host", "127.0.0.1");
    }

    public int getSessionStoragePort() {
        return Integer.parseInt(get("redis.session.port", "6379"));
    }

    public String getSessionStoragePassword() {
        return get("redis.session.password", null);
    }

    public boolean getSessionStorageSSLEnabled() {
        return Boolean.parseBoolean(get("redis.session.ssl", "false"));
    }

    public boolean getSessionStorageIsCluster() {
        return Boolean.parseBoolean(get("redis.cluster", "false"));
    }

    public String getMemcachedServer() {
        return get("memcached.servers", "127.0.0.1:11211");
    }
}
