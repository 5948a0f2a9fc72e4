/*
 * Stand-in for org.bukkit.event.Event of the Bukkit API (see README.md). Events are synchronous: they
 * are called on the main thread.
 */
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();
}
