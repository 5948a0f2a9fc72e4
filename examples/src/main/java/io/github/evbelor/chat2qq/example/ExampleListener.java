/*
 * Handles the four Chat2QQ events this plug-in listens for. Every handler builds a log line from
 * the event's getters. Only the group-message handler also answers, through OneBotAPI, using the
 * same bot ID and group ID the message arrived with. The plug-in is its own listener and registers
 * itself when it is enabled, so it hears no events before that.
 */
package io.github.evbelor.chat2qq.example;

import io.github.evbelor.chat2qq.onebot.OneBotAPI;
import io.github.evbelor.chat2qq.onebot.event.OneBotGroupMessageEvent;
import io.github.evbelor.chat2qq.onebot.event.OneBotMemberCardChangeEvent;
import io.github.evbelor.chat2qq.onebot.event.OneBotMemberJoinEvent;
import io.github.evbelor.chat2qq.onebot.event.OneBotMemberLeaveEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * 示例插件: 记录 Chat2QQ 的四种事件，并通过 OneBotAPI.sendToGroup 在同一个群里回复每条群消息。
 */
public class ExampleListener extends JavaPlugin implements Listener {

    @Override
    public void onEnable() {
        // The same object is passed both as the listener and as the owning plug-in, so disabling
        // this plug-in also drops its handlers.
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onGroupMessage(OneBotGroupMessageEvent event) {
        // A sender without a group card has an empty card, not null, so the account name is used
        // instead; for example, card "" with name "Alice" gives "Alice".
        String sender = event.getSenderNameCard().isEmpty() ? event.getSenderName() : event.getSenderNameCard();
        // getQuoteReplyMessage is null when the message quotes nothing, and then the suffix stays
        // empty.
        String quote = event.getQuoteReplyMessage() == null ? ""
                : " (引用 " + event.getQuoteReplySenderID() + ": " + event.getQuoteReplyMessage() + ")";
        getLogger().info("[Chat2QQExample] 群 " + event.getGroupName() + " (" + event.getGroupID() + ") " + sender
                + " [权限 " + event.getSenderPermission() + "]: " + event.getMessage() + quote);
        OneBotAPI.sendToGroup(event.getBotID(), event.getGroupID(), "收到 " + sender + " 的消息: " + event.getMessage());
    }

    @EventHandler
    public void onMemberJoin(OneBotMemberJoinEvent event) {
        getLogger().info("[Chat2QQExample] " + event.getMemberID() + " 加入了群 " + event.getGroupID());
    }

    @EventHandler
    public void onMemberLeave(OneBotMemberLeaveEvent event) {
        getLogger().info("[Chat2QQExample] " + event.getMemberID() + " 离开了群 " + event.getGroupID());
    }

    @EventHandler
    public void onMemberCardChange(OneBotMemberCardChangeEvent event) {
        getLogger().info("[Chat2QQExample] 群 " + event.getGroupID() + " 的 " + event.getMemberID() + " 群名片改为 "
                + event.getNewNick() + " (原 " + event.getMemberNick() + ")");
    }
}
