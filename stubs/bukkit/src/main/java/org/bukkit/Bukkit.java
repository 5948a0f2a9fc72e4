/*
 * Stand-in for org.bukkit.Bukkit of the Bukkit API, which can't be had here (see README.md): the static
 * entry to the running server, with the members this project calls.
 */
package org.bukkit;

import java.util.logging.Logger;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static final Logger logger = Logger.getLogger("Minecraft");
    private static final BukkitScheduler scheduler = new BukkitScheduler();
    private static final PluginManager pluginManager = new PluginManager();

    private Bukkit() {
    }

    public static Logger getLogger() {
        return logger;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }
}
