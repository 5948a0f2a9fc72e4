/*
 * Stand-in for org.bukkit.plugin.PluginManager of the Bukkit API (an interface there; see README.md):
 * registers listeners and calls events.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public class PluginManager {

    /**
     * Registers each {@link EventHandler} method of the listener with the HandlerList that its event
     * class's static getHandlerList() returns.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        // There is no check that the plug-in is enabled. Bukkit throws
        // IllegalPluginAccessException when a disabled plug-in registers a listener.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            Class<?> eventClass = method.getParameterTypes()[0];
            HandlerList handlers;
            try {
                handlers = (HandlerList) eventClass.getMethod("getHandlerList").invoke(null);
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalPluginAccessException(
                        eventClass.getName() + " has no static getHandlerList(), so " + plugin.getName() + " can't listen to it");
            }
            method.setAccessible(true);
            handlers.register(plugin, event -> {
                if (!eventClass.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(listener, event);
                } catch (InvocationTargetException e) {
                    plugin.getLogger().log(Level.SEVERE,
                            "Could not pass " + eventClass.getSimpleName() + " to " + plugin.getName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    public void callEvent(Event event) {
        // Calls the handlers on whatever thread calls this method. Spigot throws
        // IllegalStateException when a synchronous event is called off the main thread.
        event.getHandlers().call(event);
    }
}
