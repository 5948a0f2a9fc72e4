/*
 * Immutable Bukkit event for a member joining a group. It carries only the bot, group and member
 * IDs, which listeners read through the getters.
 */
package io.github.evbelor.chat2qq.onebot.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

// 群员加入
public class OneBotMemberJoinEvent extends Event {
    /**
     * Static, so every instance and getHandlerList share it, which Bukkit needs so that registered
     * listeners get called.
     */
    private static final HandlerList handlers = new HandlerList();
    private final long botID;
    private final long groupID;
    private final long memberID;

    public OneBotMemberJoinEvent(long botID, long group, long memberID) {
        this.botID = botID;
        this.groupID = group;
        this.memberID = memberID;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    public HandlerList getHandlers() {
        return handlers;
    }

    public long getBotID() {
        return botID;
    }

    public long getGroupID() {
        return groupID;
    }

    public long getMemberID() {
        return memberID;
    }
}
