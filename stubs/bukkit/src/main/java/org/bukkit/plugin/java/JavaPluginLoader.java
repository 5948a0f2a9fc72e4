/*
 * Stand-in for the part of the server that loads plug-ins (see README.md): it reads a plug-in's
 * plugin.yml, creates its main class, and enables and disables it.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.yaml.snakeyaml.Yaml;

public class JavaPluginLoader {

    /**
     * Creates the main class that the plugin.yml of the jar or class folder names, from the class
     * loader that the server shares between its plug-ins.
     */
    public JavaPlugin loadPlugin(File file, ClassLoader classes, File pluginsFolder)
            throws IOException, ReflectiveOperationException {
        ClassLoader resources = new URLClassLoader(new URL[] {file.toURI().toURL()}, null);
        Map<String, Object> description;
        try (InputStream in = resources.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException(file + " holds no plugin.yml");
            }
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        Class<?> main = Class.forName(String.valueOf(description.get("main")), true, classes);
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name), resources);
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        Bukkit.getLogger().info("Enabling " + plugin.getName());
        // Only RuntimeException is caught, where Bukkit catches any Throwable. Bukkit also calls
        // PluginEnableEvent after enabling, which this loader does not.
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Error while enabling " + plugin.getName(), e);
            disablePlugin(plugin);
        }
    }

    /** Disables the plug-in, then cancels its tasks and unregisters its listeners. */
    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        Bukkit.getLogger().info("Disabling " + plugin.getName());
        try {
            plugin.setEnabled(false);
        } catch (RuntimeException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getName(), e);
        }
        Bukkit.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }
}
