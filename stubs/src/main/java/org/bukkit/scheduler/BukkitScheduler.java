// Stand-in for the Paper API (not on Maven Central): runs tasks on the server's ticks (or on another thread); safe to call from any thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 1, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /**
     * The plugin is ignored, so a disabled plugin may schedule, which Bukkit refuses; a period of
     * 0 means one run here, while CraftBukkit-based servers repeat such a timer every tick.
     */
    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask scheduled = new BukkitTask(task, 0, 0);
        async.execute(task);
        return scheduled;
    }

    /** One server tick: runs, in the order they were scheduled, the tasks due now. */
    public void tick(BiConsumer<String, Throwable> errors) {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (BukkitTask task : List.copyOf(tasks)) {
                if (task.due <= currentTick) {
                    due.add(task);
                    if (task.period > 0) {
                        task.due += task.period;
                    } else {
                        tasks.remove(task);
                    }
                }
            }
        }
        for (BukkitTask task : due) {
            try {
                task.task.run();
            } catch (RuntimeException | LinkageError e) {
                errors.accept("A scheduled task generated an exception", e);
            }
        }
    }
}
