// Stand-in for the host's class: hands out the host's services.
package coldfusion.server;

import coldfusion.runtime.RuntimeServiceImpl;

public class ServiceFactory {
    private static final RuntimeService runtimeService = new RuntimeServiceImpl();
    private static final SchedulerService schedulerService = new SchedulerService();

    public static RuntimeService getRuntimeService() {
        return runtimeService;
    }

    public static boolean isRuntimeServiceInitialized() {
        return true;
    }

    public static SchedulerService getSchedulerService() {
        return schedulerService;
    }
}
