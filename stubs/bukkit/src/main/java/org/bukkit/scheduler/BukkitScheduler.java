/*
 * Stand-in for org.bukkit.scheduler.BukkitScheduler of the Bukkit API (an interface there; see
 * README.md): it holds the tasks that the server's main thread runs, 20 ticks a second.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private record Task(Plugin plugin, Runnable runnable, long dueTick) implements BukkitTask {
    }

    /** Runs the task on the main thread on the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    /** Runs the task on the main thread after the delay in ticks (at least one). */
    public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException(plugin.getName() + " is disabled and may not schedule a task");
        }
        Task scheduled = new Task(plugin, task, currentTick + Math.max(1, delay));
        tasks.add(scheduled);
        return scheduled;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.plugin() == plugin);
    }

    /** One tick of the main thread: runs the tasks that are due, in the order they were scheduled. */
    public void mainThreadHeartbeat() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : tasks) {
                if (task.dueTick() <= currentTick) {
                    due.add(task);
                }
            }
            tasks.removeAll(due);
        }
        for (Task task : due) {
            try {
                task.runnable().run();
            } catch (RuntimeException e) {
                task.plugin().getLogger().log(Level.WARNING, "A task of " + task.plugin().getName() + " threw", e);
            }
        }
    }
}
