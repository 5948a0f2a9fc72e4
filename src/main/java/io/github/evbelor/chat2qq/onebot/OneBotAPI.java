/*
 * Sends a message to a group through the shared OneBot client, skipping it with a warning when
 * disconnected and logging failed sends.
 */
package io.github.evbelor.chat2qq.onebot;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;

public class OneBotAPI {

    public static void sendToGroup(long botID, long groupID, String message) {
        OneBotClient client = OneBotClient.INSTANCE;
        if (client == null || !client.isConnected()) {
            Bukkit.getLogger().warning("[Chat2QQ] OneBot 客户端未连接, 无法发送消息到群 " + groupID);
            return;
        }
        CompletableFuture<String> future = client.sendGroupMessage(groupID, message);
        // The future is never awaited, so a failed send shows up only as this log line and the
        // caller returns at once.
        future.exceptionally(ex -> {
            Bukkit.getLogger().warning("[Chat2QQ] 发送消息到群 " + groupID + " 失败: " + ex.getMessage());
            return null;
        });
    }
}
