// Stand-in for the host's class: runs the tasks handed to it when the JVM shuts down.
package coldfusion.server;

public class SchedulerService {

    public void scheduleForShutDown(Runnable task) {
        Runtime.getRuntime().addShutdownHook(new Thread(task));
    }
}
