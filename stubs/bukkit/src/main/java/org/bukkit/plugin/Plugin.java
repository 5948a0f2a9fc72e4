/*
 * Stand-in for org.bukkit.plugin.Plugin of the Bukkit API (see README.md).
 */
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();

    Logger getLogger();

    boolean isEnabled();
}
