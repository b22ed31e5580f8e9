// Stand-in for the host's class: keeps untrusted text safe for the logs.
package coldfusion.server;

public class SerializationFilterManager {

    public static String sanitizeForLog(String text) {
        return text == null ? null : text.replaceAll("\\p{Cntrl}", "");
    }
}
