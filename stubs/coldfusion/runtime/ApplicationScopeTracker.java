// Stand-in for the host's class: names of the applications that the host has run.
package coldfusion.runtime;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ApplicationScopeTracker {
    private static final Set<String> applications = ConcurrentHashMap.newKeySet();

    public static void addApplication(String name) {
        if (name != null) {
            applications.add(name);
        }
    }

    public static Enumeration<String> getApplicationKeys() {
        return Collections.enumeration(applications);
    }
}
