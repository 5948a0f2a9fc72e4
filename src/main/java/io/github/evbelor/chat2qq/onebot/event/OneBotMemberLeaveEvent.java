/*
 * Immutable Bukkit event for a member leaving a group. It carries only the bot, group and member
 * IDs, which listeners read through the getters.
 */
package io.github.evbelor.chat2qq.onebot.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

// 群员离开
public class OneBotMemberLeaveEvent extends Event {
    /**
     * One static list for all instances, returned by both getHandlerList and getHandlers as Bukkit
     * expects.
     */
    private static final HandlerList handlers = new HandlerList();
    private final long botID;
    private final long groupID;
    private final long memberID;

    /**
     * The no-argument Event constructor makes this a synchronous event.
     */
    public OneBotMemberLeaveEvent(long botID, long group, long memberID) {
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
