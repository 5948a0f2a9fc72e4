/*
 * Stand-in for the Minecraft server that loads Bukkit plug-ins (see README.md). Started with the
 * plug-in jars (or class folders) to load, it enables them in the order given on its main thread,
 * runs that thread 20 ticks a second, and on the console command "stop" disables them in reverse
 * order and exits. Each plug-in's data folder is plugins/<name>/.
 */
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public class StandInServer {
    private final File pluginsFolder;
    private final JavaPluginLoader loader = new JavaPluginLoader();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Thread mainThread = new Thread(this::run, "Server thread");
    private final CountDownLatch enabled = new CountDownLatch(1);
    private volatile boolean running = true;

    public StandInServer(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s]: %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("plugins"));
        List<File> files = new ArrayList<>();
        for (String arg : args) {
            files.add(new File(arg));
        }
        server.start(files);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) {
                Bukkit.getLogger().info("Unknown command. Type \"stop\" to stop the server.");
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Loads the plug-ins and returns once the main thread has enabled them. */
    public void start(List<File> files) throws Exception {
        URL[] urls = new URL[files.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = files.get(i).toURI().toURL();
        }
        ClassLoader classes = new URLClassLoader(urls, StandInServer.class.getClassLoader());
        for (File file : files) {
            plugins.add(loader.loadPlugin(file, classes, pluginsFolder));
        }
        mainThread.start();
        enabled.await();
    }

    /** Disables the plug-ins on the main thread and returns once it has ended. */
    public void stop() throws InterruptedException {
        running = false;
        mainThread.join();
    }

    public JavaPlugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    private void run() {
        // Plug-ins are enabled in the order the files were given. A Bukkit server orders them by
        // plugin.yml's depend and softdepend.
        plugins.forEach(loader::enablePlugin);
        Bukkit.getLogger().info("Done. Type \"stop\" to stop the server.");
        enabled.countDown();
        while (running) {
            Bukkit.getScheduler().mainThreadHeartbeat();
            try {
                // Sleeps a flat 50 ms after each heartbeat, so a tick that does work lasts longer
                // than 50 ms. A Minecraft server instead subtracts the tick's work time from its
                // wait.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        for (int i = plugins.size() - 1; i >= 0; i--) {
            loader.disablePlugin(plugins.get(i));
        }
    }
}
