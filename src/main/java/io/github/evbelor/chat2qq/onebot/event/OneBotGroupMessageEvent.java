/*
 * Immutable Bukkit event for one group chat message. It carries the bot, group and sender IDs, the
 * sender's two names and permission value, the message text, the group name and an optional quoted
 * reply. Every value is passed to the constructor and is then fixed. Listeners read the values
 * back through the getters once the event has been fired.
 */
package io.github.evbelor.chat2qq.onebot.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.Nullable;

// 群消息
@SuppressWarnings("unused")
public class OneBotGroupMessageEvent extends Event {
    /**
     * One list is shared by every instance. Bukkit reaches it through the static getHandlerList
     * when listeners register, and getHandlers must return the same object so that firing the
     * event reaches those listeners.
     */
    private static final HandlerList handlers = new HandlerList();
    private final long botID;
    private final long groupID;
    private final long senderID;
    private final String senderName;
    private final String senderNameCard;
    private final int senderPermission;
    private final String message;
    private final String groupName;
    /**
     * May be null, so listeners must check it before use. The constructor stores whatever it is
     * given with no default or check, and the same holds for quoteReplySenderID.
     */
    @Nullable
    private final String quoteReplyMessage;
    private final long quoteReplySenderID;

    /**
     * Uses the no-argument Event constructor, which marks the event as synchronous, so it is meant
     * to be fired from the server's main thread.
     */
    public OneBotGroupMessageEvent(long botID,
                                   long groupID,
                                   long senderID,
                                   String senderName,
                                   String senderNameCard,
                                   int senderPermission,
                                   String message,
                                   String groupName,
                                   @Nullable String quoteReplyMessage,
                                   long quoteReplySenderID) {
        this.botID = botID;
        this.groupID = groupID;
        this.senderID = senderID;
        this.senderName = senderName;
        this.senderNameCard = senderNameCard;
        this.senderPermission = senderPermission;
        this.message = message;
        this.groupName = groupName;
        this.quoteReplyMessage = quoteReplyMessage;
        this.quoteReplySenderID = quoteReplySenderID;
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

    public long getSenderID() {
        return senderID;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSenderNameCard() {
        return senderNameCard;
    }

    public int getSenderPermission() {
        return senderPermission;
    }

    public String getMessage() {
        return message;
    }

    public String getGroupName() {
        return groupName;
    }

    @Nullable
    public String getQuoteReplyMessage() {
        return quoteReplyMessage;
    }

    public long getQuoteReplySenderID() {
        return quoteReplySenderID;
    }
}
