// Stand-in for the host's class: modification and compile times of page files.
package coldfusion.runtime;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TemplateClassLoader {
    private static final Map<String, Long> compiled = new ConcurrentHashMap<>();

    public static long getLastModifiedTime(String path) {
        return new File(path).lastModified();
    }

    /** The modification time the file had when it was first asked about. */
    public static long getCompiledTime(String path) {
        return compiled.computeIfAbsent(path, TemplateClassLoader::getLastModifiedTime);
    }
}
