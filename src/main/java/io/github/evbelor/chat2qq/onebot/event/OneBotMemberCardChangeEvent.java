/*
 * Immutable Bukkit event for a group member's name change. It holds the bot, group and member IDs
 * plus two name strings, which listeners read through the getters after it is fired.
 */
package io.github.evbelor.chat2qq.onebot.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

// 群员名称改变
public class OneBotMemberCardChangeEvent extends Event {
    /**
     * Shared by every instance and returned by both handler-list methods, as Bukkit requires for
     * listener registration.
     */
    private static final HandlerList handlers = new HandlerList();
    private final long botID;
    private final long groupID;
    private final long memberID;
    private final String newNick;
    private final String memberNick;

    /**
     * The group parameter is stored as groupID. No value is checked, so a null name passes
     * straight through to listeners.
     */
    public OneBotMemberCardChangeEvent(long botID, long group, long memberID, String newNick, String memberNick) {
        this.botID = botID;
        this.groupID = group;
        this.memberID = memberID;
        this.newNick = newNick;
        this.memberNick = memberNick;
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

    public String getNewNick() {
        return newNick;
    }

    public String getMemberNick() {
        return memberNick;
    }
}
