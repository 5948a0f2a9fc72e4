/*
 * On enable, copies the bundled config.yml into the data folder if none is there, then opens the
 * OneBot connection with the host, token and retry-seconds from that file. On disable, closes
 * whatever client OneBotClient.INSTANCE holds, if any.
 */
package io.github.evbelor.chat2qq;

import io.github.evbelor.chat2qq.onebot.OneBotClient;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * 插件主类: 启用时按 config.yml 连接 OneBot，禁用时关闭客户端。
 */
public class Chat2QQ extends JavaPlugin {

    @Override
    public void onEnable() {
        saveDefaultConfig();
        new OneBotClient().connect(this, getConfig().getString("onebot.host"), getConfig().getString("onebot.token"),
                getConfig().getInt("onebot.retry-seconds"));
    }

    @Override
    public void onDisable() {
        OneBotClient client = OneBotClient.INSTANCE;
        if (client != null) {
            client.closeClient();
        }
    }
}
