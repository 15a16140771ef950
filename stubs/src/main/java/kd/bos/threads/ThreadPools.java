// Stand-in for the host's thread pools: tasks run on a shared daemon pool whose idle state the Shell and tests can wait for.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {
    private static final AtomicInteger ACTIVE = new AtomicInteger();
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-pool");
        t.setDaemon(true);
        return t;
    });

    private ThreadPools() {
    }

    /** Runs a task once in the background. */
    public static void executeOnce(String name, Runnable task) {
        ACTIVE.incrementAndGet();
        POOL.execute(() -> {
            try {
                task.run();
            } finally {
                ACTIVE.decrementAndGet();
            }
        });
    }

    /** Waits until no task runs, at most the given milliseconds; true when idle. */
    public static boolean awaitIdle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (ACTIVE.get() > 0) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
