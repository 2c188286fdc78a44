// Stand-in for the Bukkit API's BukkitScheduler (the real API is not served here): asynchronous tasks, delays
// and timers in ticks of 50 ms of real time, on a pool of threads.
package org.bukkit.scheduler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static final long TICK_MILLIS = 50;

    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, task -> {
        Thread thread = new Thread(task, "Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<JavaPlugin, List<Future<?>>> tasks = new ConcurrentHashMap<>();

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        runTaskLaterAsynchronously(plugin, task, 0);
    }

    public void runTaskLaterAsynchronously(JavaPlugin plugin, Runnable task, long delay) {
        track(plugin, pool.schedule(guarded(plugin, task), delay * TICK_MILLIS, TimeUnit.MILLISECONDS));
    }

    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        track(plugin, pool.scheduleAtFixedRate(guarded(plugin, task), delay * TICK_MILLIS, period * TICK_MILLIS, TimeUnit.MILLISECONDS));
    }

    public void cancelTasks(JavaPlugin plugin) {
        List<Future<?>> cancelled = tasks.remove(plugin);
        if (cancelled != null) {
            cancelled.forEach(future -> future.cancel(false));
        }
    }

    private void track(JavaPlugin plugin, Future<?> future) {
        List<Future<?>> list = tasks.computeIfAbsent(plugin, key -> new CopyOnWriteArrayList<>());
        list.removeIf(Future::isDone);
        list.add(future);
    }

    // A task that throws is reported and, for a timer, runs again at its next period, as on Bukkit.
    private static Runnable guarded(JavaPlugin plugin, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable e) {
                plugin.getLogger().log(Level.WARNING, "Plugin " + plugin.getName() + " generated an exception while executing task", e);
            }
        };
    }
}
