/*
 * Holds one static pool that runs patcher tasks on at most four daemon threads, queuing the rest
 * without limit.
 */
package kr.co.sysavan.sspatcher;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared background executor of the patcher tasks.
 */
public class TaskExecutors {
    private static final AtomicInteger count = new AtomicInteger();

    /**
     * Core and maximum size are both four, so with the unbounded queue extra tasks wait instead of
     * adding threads; names run sspatcher-1, sspatcher-2 and on.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "sspatcher-" + count.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                }
            });

    static {
        // Lets even the core threads end after 30 idle seconds; as daemons they never keep the
        // process alive.
        executor.allowCoreThreadTimeOut(true);
    }

    public static Executor getExecutor() {
        return executor;
    }
}
