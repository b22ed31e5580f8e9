// Stand-in for the host's class: the host's logs, written here to standard error.
package coldfusion.log;

public class CFLogs {
    public static final Log APPLICATION_LOG = new Log("application");
    public static final Log SECURITY_LOG = new Log("security");

    public static class Log {
        private final String name;

        Log(String name) {
            this.name = name;
        }

        public void error(Throwable t) {
            System.err.println("[" + name + "] ERROR " + t);
        }

        public void error(String message) {
            System.err.println("[" + name + "] ERROR " + message);
        }

        public void error(String message, Throwable t) {
            System.err.println("[" + name + "] ERROR " + message + ": " + t);
        }

        public void warn(String message) {
            System.err.println("[" + name + "] WARN " + message);
        }
    }
}
