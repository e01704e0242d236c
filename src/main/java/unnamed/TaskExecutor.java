package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's background thread pool. */
public class TaskExecutor {
    private static final TaskExecutor INSTANCE = new TaskExecutor();
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "task-executor");
        t.setDaemon(true);
        return t;
    });

    public static TaskExecutor getInstance() { return INSTANCE; }

    /** Runs the task in the background; null is ignored. */
    public void execute(Runnable task) {
        if (task != null) pool.execute(task);
    }
}
