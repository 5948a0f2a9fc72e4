/*
 * Stand-in for org.bukkit.plugin.java.JavaPlugin of the Bukkit API (see README.md): the base class of
 * a plug-in's main class. JavaPluginLoader creates, enables and disables it.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private Logger logger;
    private File dataFolder;
    /** Finds resources in the plug-in's own jar or class folder only. */
    private ClassLoader resources;
    private FileConfiguration config;
    private volatile boolean enabled;

    final void init(String name, File dataFolder, ClassLoader resources) {
        this.name = name;
        // A plain named logger, unlike Bukkit's PluginLogger, which prefixes each message with the
        // plug-in's name in brackets.
        this.logger = Logger.getLogger(name);
        this.dataFolder = dataFolder;
        this.resources = resources;
    }

    /** The server sets isEnabled() before it calls onEnable, and clears it before it calls onDisable. */
    final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /** Copies the plug-in's own config.yml into its data folder, plugins/<name>/, unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = resources.getResourceAsStream("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException(name + " holds no config.yml");
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The settings in plugins/<name>/config.yml, read on the first call. */
    public FileConfiguration getConfig() {
        // Defaults are not taken from the config.yml inside the jar, so a key missing from the
        // data folder's file gives null or 0. Bukkit's getConfig falls back to the jar's values.
        if (config == null) {
            config = FileConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        }
        return config;
    }
}
