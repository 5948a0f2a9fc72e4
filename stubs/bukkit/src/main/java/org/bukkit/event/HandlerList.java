/*
 * Stand-in for org.bukkit.event.HandlerList of the Bukkit API (see README.md): the handlers registered
 * for one event class, each with the plug-in it belongs to.
 */
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public class HandlerList {
    private static final List<HandlerList> allLists = new CopyOnWriteArrayList<>();

    private final List<Registered> handlers = new CopyOnWriteArrayList<>();

    private record Registered(Plugin plugin, Consumer<Event> handler) {
    }

    public HandlerList() {
        allLists.add(this);
    }

    public void register(Plugin plugin, Consumer<Event> handler) {
        handlers.add(new Registered(plugin, handler));
    }

    /** Calls every handler, in the order they were registered. */
    public void call(Event event) {
        // Handlers run in registration order only. Bukkit orders them by EventPriority first.
        for (Registered registered : handlers) {
            registered.handler().accept(event);
        }
    }

    /** Removes the plug-in's handlers from every list; the server does this when it disables the plug-in. */
    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : allLists) {
            list.handlers.removeIf(registered -> registered.plugin() == plugin);
        }
    }
}
