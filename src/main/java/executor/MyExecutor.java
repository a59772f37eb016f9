package executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests off the caller's thread. Each task gets a pooled thread at once, so several run in
 * parallel; idle threads end after a minute.
 */
public class MyExecutor {
    public ExecutorService executorService = Executors.newCachedThreadPool();

    public void execute(Runnable runnable) {
        executorService.execute(runnable);
    }
}
