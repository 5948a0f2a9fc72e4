/*
 * Stand-in for org.bukkit.event.Listener of the Bukkit API (see README.md): marks a class whose
 * {@link EventHandler} methods PluginManager.registerEvents registers.
 */
package org.bukkit.event;

public interface Listener {
}
