/*
 * Stand-in for org.bukkit.scheduler.BukkitTask of the Bukkit API (see README.md): a task that the
 * scheduler holds. Nothing here calls a member of it.
 */
package org.bukkit.scheduler;

public interface BukkitTask {
}
