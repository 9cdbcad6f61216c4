/*
 * Holds one process-wide cached thread pool, built when the class loads; getInstance() returns it,
 * and submit() runs each Runnable on an idle pooled thread or a new one.
 */
package cn.calsaza.nativeui.common.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one pool that background work of the library shares.
 */
public class ThreadPoolManager {

    private static final ThreadPoolManager sInstance = new ThreadPoolManager();

    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static ThreadPoolManager getInstance() {
        return sInstance;
    }

    public void submit(Runnable runnable) {
        mExecutor.submit(runnable);
    }
}
