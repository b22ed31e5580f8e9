/*
 * Runs as a child process started by EhcacheTest. It puts one entry through a server-wide and an
 * application engine so both CacheManagers are live, then calls System.exit(0) so every shutdown
 * hook runs. Its own hook polls both managers every 20 ms for up to 10 seconds until neither is
 * STATUS_ALIVE, then prints their statuses for the parent to read from standard output.
 */
package coldfusion.cache;

import coldfusion.cache.ehcache.GenericEhcache;
import coldfusion.filter.FusionContext;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.GenericCacheFactory;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;

/**
 * Plays the host in a JVM of its own for EhcacheTest: makes a server-wide and an application
 * Ehcache engine, registers the latter with GenericCacheFactory, exits, and prints the status of
 * both managers once the shutdown agent has had its turn.
 */
public class EhcacheShutdown {

    public static void main(String[] args) {
        FusionContext.setCurrent(new FusionContext("shutdown", "index.cfm"));
        GenericEhcache server = new GenericEhcache();
        // args[0] is the settings file path the parent wrote.
        GenericEhcache app = new GenericEhcache(args[0], "shutdown");
        GenericCacheFactory.getCacheManagerMap().put("shutdown", app);
        CacheTO to = new CacheTO();
        to.setAppname("shutdown");
        to.setObjecttype("OBJECT");
        to.setId("k");
        to.setValue("v");
        server.put(to, true);
        app.put(to, true);
        // The manager references are taken here so the hook can read their status without calling
        // the engines.
        CacheManager shared = server.getCacheManager();
        CacheManager own = app.getCacheManager();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            long end = System.currentTimeMillis() + 10000;
            // Shutdown hooks run concurrently in no fixed order, so this one polls instead of
            // reading once. The 10 second limit keeps the child from hanging if a manager never
            // stops.
            while (System.currentTimeMillis() < end && (shared.getStatus() == Status.STATUS_ALIVE || own.getStatus() == Status.STATUS_ALIVE)) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
            System.out.println("managers: " + shared.getStatus() + " " + own.getStatus());
        }));
        System.exit(0);
    }
}
