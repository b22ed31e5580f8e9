// Stand-in for the host's interface: the runtime settings that the engines read.
package coldfusion.server;

public interface RuntimeService {
    String getLibDir();

    boolean isTrustedCache();
}
