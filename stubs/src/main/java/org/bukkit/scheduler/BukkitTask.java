// Stand-in for the Paper API (not on Maven Central): a task on the server's scheduler.
package org.bukkit.scheduler;

public class BukkitTask {
    final Runnable task;
    final long period;
    long due;

    BukkitTask(Runnable task, long due, long period) {
        this.task = task;
        this.due = due;
        this.period = period;
    }
}
