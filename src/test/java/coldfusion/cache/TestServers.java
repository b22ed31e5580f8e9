/*
 * The first call to redis() or memcached() starts that server and publishes its port in the
 * property the engines read. Later calls only return the remembered port. startRedis starts
 * further servers that are not remembered, for tests that need settings of their own. Every
 * started process goes into one list that a shutdown hook kills forcibly, and each start waits
 * until its port accepts connections before returning.
 */
package coldfusion.cache;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts redis-server and memcached processes on free loopback ports for the test JVM, points the
 * host stand-in's settings at them, and stops them when the JVM ends.
 */
public final class TestServers {
    private static final List<Process> processes = new ArrayList<>();
    /**
     * 0 means not started yet; once set, the port is kept for the life of the JVM.
     */
    private static int redisPort;
    private static int memcachedPort;

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> processes.forEach(Process::destroyForcibly)));
    }

    private TestServers() {
    }

    /**
     * synchronized so that test classes calling at the same time still share a single server.
     */
    public static synchronized int redis() {
        if (redisPort == 0) {
            redisPort = startRedis();
            System.setProperty("redis.port", String.valueOf(redisPort));
        }
        return redisPort;
    }

    public static synchronized int memcached() {
        if (memcachedPort == 0) {
            memcachedPort = freePort();
            // -U 0 turns off UDP, and -u root lets memcached start when the JVM runs as root.
            start("memcached", "-u", "root", "-l", "127.0.0.1", "-p", String.valueOf(memcachedPort), "-U", "0");
            awaitPort(memcachedPort);
            System.setProperty("memcached.servers", "127.0.0.1:" + memcachedPort);
        }
        return memcachedPort;
    }

    /** A redis-server of its own; extra arguments such as --requirepass are passed on. */
    public static int startRedis(String... extra) {
        int port = freePort();
        List<String> cmd = new ArrayList<>(Arrays.asList("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no", "--dir", tempDir("redis").getPath()));
        cmd.addAll(Arrays.asList(extra));
        start(cmd.toArray(new String[0]));
        awaitPort(port);
        return port;
    }

    public static File tempDir(String prefix) {
        try {
            File dir = Files.createTempDirectory(prefix).toFile();
            // deleteOnExit can delete the directory only if it is empty when the JVM ends.
            dir.deleteOnExit();
            return dir;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void start(String... cmd) {
        try {
            // Output is merged and discarded, so a full pipe buffer can never block the server.
            processes.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start " + cmd[0] + " (install it: see README)", e);
        }
    }

    public static int freePort() {
        // Port 0 lets the operating system pick a free port, which is read before the socket is
        // closed again.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void awaitPort(int port) {
        // Up to 100 tries 100 ms apart, about 10 s, before giving up.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and keeps polling.
                    Thread.currentThread().interrupt();
                }
            }
        }
        throw new IllegalStateException("Server on port " + port + " did not start");
    }
}
