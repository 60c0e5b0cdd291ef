// Stand-in for the Bukkit/Paper API (no registry here serves it): only the members this plug-in calls.
package org.bukkit.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * The main thread ("Server thread") runs sync tasks; a tick is 50 ms. Async tasks run on a pool.
 */
public class BukkitScheduler {
    private static final long TICK_MS = 50;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Integer, Future<?>> tasks = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private volatile Thread mainThread;

    public BukkitScheduler() {
        main.execute(() -> mainThread = Thread.currentThread());
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs on the main thread at the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return track(main.schedule(guard(task), TICK_MS, TimeUnit.MILLISECONDS));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return track(async.submit(guard(task)));
    }

    /** Runs on the main thread after delay ticks, then every period ticks until cancelled. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return track(main.scheduleAtFixedRate(guard(task), delay * TICK_MS, period * TICK_MS, TimeUnit.MILLISECONDS));
    }

    public void cancelTask(int taskId) {
        Future<?> future = tasks.remove(taskId);
        if (future != null) {
            future.cancel(false);
        }
    }

    /** Runs the task on the main thread and waits for it (the stand-in's own entry point). */
    public void callOnMain(Runnable task) throws Exception {
        if (isPrimaryThread()) {
            task.run();
        } else {
            main.submit(task).get();
        }
    }

    public void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }

    private BukkitTask track(Future<?> future) {
        int id = nextId.getAndIncrement();
        tasks.put(id, future);
        return () -> id;
    }

    /** A failing task is logged and, for a timer, keeps its schedule, as in Bukkit. */
    private static Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable e) {
                Logger.getLogger("Server").log(Level.WARNING, "Task threw an exception", e);
            }
        };
    }
}
