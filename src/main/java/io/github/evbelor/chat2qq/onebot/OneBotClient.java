/*
 * Runs a OneBot v11 JSON WebSocket client that links the plugin to a QQ bot backend, turning
 * pushed group messages and member notices into Bukkit events and sending API requests over the
 * same socket. Incoming text goes through onMessage: frames carrying an echo complete the matching
 * future in pendingRequests, and frames with a post_type are routed to the message or notice
 * handlers. Outgoing calls go through sendAction, which tags each request with a fresh UUID echo.
 * The static INSTANCE always points at the newest client, and a client that closes while still
 * current schedules its own replacement after retrySeconds. The static reconnectEnabled flag and
 * the per-instance shouldReconnect flag decide whether that replacement happens, and closeClient
 * clears both.
 */
package io.github.evbelor.chat2qq.onebot;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.evbelor.chat2qq.Chat2QQ;
import io.github.evbelor.chat2qq.onebot.event.OneBotGroupMessageEvent;
import io.github.evbelor.chat2qq.onebot.event.OneBotMemberCardChangeEvent;
import io.github.evbelor.chat2qq.onebot.event.OneBotMemberJoinEvent;
import io.github.evbelor.chat2qq.onebot.event.OneBotMemberLeaveEvent;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

/**
 * OneBot v11 WebSocket 客户端
 *
 * <p>
 * 使用 JSON 格式的 OneBot 协议。
 * 支持按固定间隔自动重连，插件禁用后不再连接。
 *
 * <p>
 * 架构说明:
 * <ul>
 * <li>静态单例 INSTANCE 持有当前活跃客户端引用</li>
 * <li>connectNewClient() 静态方法负责创建新实例并替换 INSTANCE</li>
 * <li>onOpen/onMessage/onClose/onError 处理 WebSocket 事件</li>
 * <li>closeClient() 用于插件禁用时优雅关闭</li>
 * </ul>
 */
public class OneBotClient extends WebSocketClient {

    /** 当前活跃客户端单例 */
    public static volatile OneBotClient INSTANCE;

    /** 全局重连开关，插件禁用时设为 false */
    private static volatile boolean reconnectEnabled = true;

    /**
     * One parser per client, used only to turn each incoming text frame into a JsonObject.
     */
    private final Gson gson = new Gson();

    /**
     * 待处理的 API 请求响应回调
     * <p>
     * OneBot 使用 echo 字段匹配请求与响应。
     * 每次发送 API 请求时生成唯一 echo，收到响应后回调。
     */
    private final ConcurrentHashMap<String, CompletableFuture<JsonObject>> pendingRequests = new ConcurrentHashMap<>();

    /**
     * 群号到群名称的运行期缓存。
     * <p>
     * 重复群消息只在没有缓存时调用一次 get_group_info，避免每条消息都触发 API 请求。
     * 重连时会创建新的 OneBotClient，因此缓存生命周期跟随客户端实例。
     */
    private final ConcurrentHashMap<Long, String> groupNameCache = new ConcurrentHashMap<>();

    /**
     * Captures the digits of the id parameter inside a string-form reply code, so
     * "[CQ:reply,id=123]" yields group 1 = "123"; the [^]]* parts keep the match inside a single
     * bracketed code.
     */
    private static final Pattern CQ_REPLY_ID_PATTERN = Pattern.compile("\\[CQ:reply,[^]]*id=([0-9]+)[^]]*]");

    // ======== 实例字段 (每个客户端实例自带配置，不依赖 INSTANCE) ========
    private Chat2QQ plugin;
    /**
     * Kept so a scheduled reconnect can build the next client with the same bearer token.
     */
    private String token;
    /**
     * Delay between a close and the next connection attempt, always at least 1 after the
     * constructor clamps it.
     */
    private int retrySeconds;

    /**
     * Per-instance stop flag that closeClient clears, checked together with the static
     * reconnectEnabled in onClose.
     */
    private volatile boolean shouldReconnect = true;

    /**
     * 无参构造函数，使用占位地址。
     * <p>
     * 实际使用时通过私有带参构造函数创建实例。
     */
    public OneBotClient() {
        // Leaves plugin, token and retrySeconds unset, so callEvent's null check on plugin is what
        // keeps an instance built this way from firing events.
        super(getDummyURI());
    }

    /**
     * 带参构造函数 — 每个客户端实例自带 plugin/token/retrySeconds，
     * 不依赖静态 INSTANCE。
     */
    private OneBotClient(Chat2QQ plugin, URI uri, String token, int retrySeconds) {
        // The headers have to be built from the argument because super must run before any field
        // is assigned.
        super(uri, createHeaders(token));
        this.plugin = plugin;
        this.token = token;
        // Clamps non-positive values, so a configured 0 or -3 becomes 1 second, which is a 20-tick
        // reconnect delay.
        this.retrySeconds = Math.max(1, retrySeconds);
        this.shouldReconnect = true;
    }

    /**
     * The URI constructor only declares a checked exception, and this literal parses, so the
     * wrapping exists only to satisfy the compiler's exception check.
     */
    private static URI getDummyURI() {
        try {
            return new URI("ws://localhost");
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    // ======== 连接管理 ========

    /**
     * 从外部发起连接请求。传入 plugin/host/token/retrySeconds，
     * 不持有隐式配置依赖。
     */
    public void connect(Chat2QQ plugin, String host, String token, int retrySeconds) {
        // Turns the static flag back on, so a connect after an earlier closeClient is not blocked
        // by connectNewClient's guard.
        reconnectEnabled = true;
        URI uri;
        try {
            // Only strings that break URI syntax are rejected here; in that case the error is
            // logged and no client is created.
            uri = new URI(host);
        } catch (URISyntaxException e) {
            plugin.getLogger().severe("[Chat2QQ] OneBot WebSocket 地址格式错误: " + host);
            return;
        }
        plugin.getLogger().info("[Chat2QQ] OneBot 客户端正在连接 " + host + " ...");
        connectNewClient(plugin, uri, token, retrySeconds);
    }

    /**
     * 创建新客户端并建立连接。重连已关闭或插件已禁用时不做任何事。
     */
    private static void connectNewClient(Chat2QQ plugin, URI uri, String token, int retrySeconds) {
        // This guard also runs for every scheduled reconnect, so disabling the plugin or calling
        // closeClient during the delay cancels the pending attempt.
        if (!reconnectEnabled || !plugin.isEnabled()) {
            return;
        }

        OneBotClient client = new OneBotClient(plugin, uri, token, retrySeconds);
        // INSTANCE is set before connecting so the new client's callbacks pass their this ==
        // INSTANCE checks, and any older client's late onClose or onError is ignored.
        INSTANCE = client;
        // The library's connect() starts the handshake on its own thread and returns at once;
        // success is reported later through onOpen.
        client.connect();
    }

    private static Map<String, String> createHeaders(String token) {
        Map<String, String> headers = new HashMap<>();
        // A null or empty token sends no Authorization header at all.
        if (token != null && !token.isEmpty()) {
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }

    // ======== WebSocket 回调 ========

    @Override
    public void onOpen(ServerHandshake handshake) {
        plugin.getLogger().info("[Chat2QQ] OneBot 客户端已连接 (" + getURI() + ")");
        // Runs on every successful open, so each new client fills its own empty group-name cache.
        preloadGroupNames();
    }

    @Override
    public void onMessage(String message) {
        JsonObject json;
        try {
            // Malformed JSON and JSON that is not an object both throw and are caught here; empty
            // input instead returns null, which the next check handles.
            json = gson.fromJson(message, JsonObject.class);
        } catch (Exception e) {
            plugin.getLogger().warning("[Chat2QQ] OneBot 消息解析失败: " + e.getMessage());
            return;
        }

        if (json == null)
            return;

        // 判断是 API 响应还是主动上报
        if (json.has("echo") && !json.get("echo").isJsonNull()) {
            // API 响应: 有 echo 字段
            String echo = json.get("echo").getAsString();
            // Removing the entry means each echo completes at most once, and responses for unknown
            // echoes, such as those arriving after onClose cleared the map, are dropped.
            CompletableFuture<JsonObject> future = pendingRequests.remove(echo);
            if (future != null) {
                String status = json.has("status") && !json.get("status").isJsonNull()
                        ? json.get("status").getAsString()
                        : "";
                // A missing or null status is read as "" and treated as a failure, so only an
                // explicit "ok" completes the future normally.
                if ("ok".equals(status)) {
                    future.complete(json);
                } else {
                    String errMsg = json.has("msg") && !json.get("msg").isJsonNull()
                            ? json.get("msg").getAsString()
                            : "未知错误";
                    future.completeExceptionally(new RuntimeException("OneBot API 错误: " + errMsg));
                }
            }
            // Any frame with a non-null echo stops here and is never also treated as an event.
            return;
        }

        // 主动上报
        String postType = json.has("post_type") ? json.get("post_type").getAsString() : null;

        // Frames with neither a non-null echo nor a post_type are ignored.
        if (postType == null) {
            return;
        }

        // Only three post types are routed; any other value falls through the switch and is
        // ignored.
        switch (postType) {
            case "message":
                handleMessage(json);
                break;
            case "notice":
                handleNotice(json);
                break;
            case "meta_event":
                handleMetaEvent(json);
                break;
        }
    }

    /**
     * The guard makes sure only the current client triggers cleanup and a single reconnect, even
     * if an older client closes late.
     */
    @Override
    public void onClose(int code, String reason, boolean remote) {
        // 如果该实例已不再是 INSTANCE（被后续 connectNewClient 替换），不触发重连
        if (this != INSTANCE)
            return;

        plugin.getLogger().warning(
                "[Chat2QQ] OneBot 连接已关闭 (code=" + code + ", reason=" + reason + ", remote=" + remote + ")");

        // 清理待处理的请求，避免永久挂起
        for (CompletableFuture<JsonObject> future : pendingRequests.values()) {
            // Failing every pending future lets callers' exceptionally handlers run instead of
            // leaving them waiting for responses that will never come.
            future.completeExceptionally(new IOException("OneBot 连接已关闭"));
        }
        pendingRequests.clear();

        // Both flags must still be set; closeClient clears both, so a close it causes never
        // schedules a reconnect.
        if (reconnectEnabled && shouldReconnect) {
            plugin.getLogger().info("[Chat2QQ] " + retrySeconds + " 秒后尝试重连...");
            // The Bukkit scheduler counts in ticks, 20 per second, so a retrySeconds of 5 gives a
            // 100-tick delay. The new client is built from this client's URI, token and delay.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                try {
                    // Reuses this client's URI; connectNewClient checks the flags again when the
                    // task runs, so a disable during the delay still takes effect.
                    connectNewClient(plugin, getURI(), token, retrySeconds);
                } catch (Exception e) {
                    plugin.getLogger().severe("[Chat2QQ] 重连失败: " + e.getMessage());
                }
            }, retrySeconds * 20L);
        }
    }

    /**
     * Errors from clients already replaced by a newer INSTANCE are dropped, matching the check in
     * onClose.
     */
    @Override
    public void onError(Exception ex) {
        // 旧实例的错误不记录
        if (this != INSTANCE)
            return;
        plugin.getLogger().warning("[Chat2QQ] OneBot WebSocket 错误: " + ex.getMessage());
    }

    /**
     * 优雅关闭客户端，阻断重连。
     */
    public void closeClient() {
        // Clearing the static flag also makes any reconnect task already queued by an earlier
        // close return without connecting.
        reconnectEnabled = false;
        shouldReconnect = false;
        // A client that is not open is not sent a close frame; the flags alone stop further
        // reconnects.
        if (isOpen()) {
            close(CloseFrame.NORMAL, "Plugin disable");
        }
    }

    // ======== API 调用 ========

    /**
     * 判断客户端是否已连接
     */
    public boolean isConnected() {
        return isOpen();
    }

    /**
     * 发送群消息 (OneBot send_group_msg API)
     *
     * @param groupId 群号
     * @param message 消息文本
     * @return CompletableFuture 包含消息响应 JSON
     */
    public CompletableFuture<String> sendGroupMessage(long groupId, String message) {
        // The text goes inside a single text segment of a message array, so OneBot treats it as
        // literal text rather than parsing CQ codes out of it.
        JsonObject params = new JsonObject();
        params.addProperty("group_id", groupId);
        JsonArray messageArray = new JsonArray();
        JsonObject textSegment = new JsonObject();
        textSegment.addProperty("type", "text");
        JsonObject textData = new JsonObject();
        textData.addProperty("text", message);
        textSegment.add("data", textData);
        messageArray.add(textSegment);
        params.add("message", messageArray);

        // The caller gets the whole response JSON, including status and echo, serialised to a
        // string.
        return sendAction("send_group_msg", params).thenApply(JsonElement::toString);
    }

    /**
     * 通用 OneBot API 调用方法
     *
     * @param action API 动作名 (如 send_group_msg)
     * @param params API 参数
     * @return CompletableFuture 包含 API 响应 JSON
     */
    private CompletableFuture<JsonObject> sendAction(String action, JsonObject params) {
        CompletableFuture<JsonObject> future = new CompletableFuture<>();

        // Requests on a replaced or unopened client fail at once and are never stored, so they
        // cannot wait on a socket that will not answer.
        if (this != INSTANCE || !isOpen()) {
            plugin.getLogger().warning("[Chat2QQ] OneBot 客户端未连接，无法调用 " + action);
            future.completeExceptionally(new IllegalStateException("OneBot 客户端未连接"));
            return future;
        }

        // A random UUID per request gives each future its own echo key.
        String echo = UUID.randomUUID().toString();
        JsonObject request = new JsonObject();
        request.addProperty("action", action);
        request.add("params", params != null ? params : new JsonObject());
        request.addProperty("echo", echo);

        // The future is registered before send so that a very fast response already finds its
        // entry in pendingRequests.
        pendingRequests.put(echo, future);
        send(request.toString());

        return future;
    }

    // ======== 消息处理 ========

    /**
     * 预加载当前账号已加入的群名称。
     * <p>
     * onOpen 后主动调用 get_group_list，避免首次收到群消息时才等待一次额外 API 调用。
     */
    private void preloadGroupNames() {
        // Fills the cache from one get_group_list call; individual groups missing from it are
        // fetched later by getGroupName through get_group_info.
        sendAction("get_group_list", new JsonObject()).thenAccept(response -> {
            JsonArray data = getDataArray(response);
            // A response whose data is missing or not an array caches nothing and logs nothing.
            if (data == null) {
                return;
            }

            for (JsonElement element : data) {
                if (!element.isJsonObject()) {
                    continue;
                }
                // cacheGroupName skips entries without group_id or group_name, so the logged count
                // covers only the usable entries.
                cacheGroupName(element.getAsJsonObject());
            }

            plugin.getLogger().info("[Chat2QQ] OneBot 群名称缓存完成, 已缓存 " + groupNameCache.size() + " 个群");
        }).exceptionally(ex -> {
            // A failed preload is only logged, and group names are then looked up per group as
            // messages arrive.
            plugin.getLogger().warning("[Chat2QQ] OneBot 获取群列表失败: " + ex.getMessage());
            return null;
        });
    }

    /**
     * 获取用于显示的群名称。
     *
     * <p>
     * 优先级:
     * <ol>
     * <li>本条消息自带 group_name</li>
     * <li>get_group_list 预加载缓存</li>
     * <li>get_group_info 查询结果</li>
     * </ol>
     * get_group_info 明确返回异常时交给 handleMessage 的 exceptionally 降级为空名字事件，
     * 避免单个群信息短暂缺失导致整条群消息丢失。
     */
    private CompletableFuture<String> getGroupName(long groupId, JsonObject eventJson) {
        // A name carried by the event wins and overwrites any cached value, which keeps renamed
        // groups current.
        String eventGroupName = getString(eventJson, "group_name", null);
        if (eventGroupName != null && !eventGroupName.isEmpty()) {
            groupNameCache.put(groupId, eventGroupName);
            return CompletableFuture.completedFuture(eventGroupName);
        }

        String cached = groupNameCache.get(groupId);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }

        JsonObject params = new JsonObject();
        params.addProperty("group_id", groupId);
        // Passes no_cache as false, so the backend may answer get_group_info from its own cache.
        params.addProperty("no_cache", false);

        return sendAction("get_group_info", params).thenApply(response -> {
            JsonObject data = getDataObject(response);
            if (data == null) {
                // An exception thrown inside thenApply completes the returned future
                // exceptionally, which handleMessage turns into an empty group name.
                throw new IllegalStateException("get_group_info 响应缺少 data");
            }

            String groupName = cacheGroupName(data);
            if (groupName == null || groupName.isEmpty()) {
                throw new IllegalStateException("get_group_info 响应缺少 group_name");
            }
            return groupName;
        });
    }

    /**
     * 处理消息事件 (群消息)
     */
    private void handleMessage(JsonObject json) {
        // 只处理群消息
        if (!json.has("message_type") || !"group".equals(json.get("message_type").getAsString()))
            return;

        // These three ids are read directly from the event, with no defaults.
        long botID = json.get("self_id").getAsLong();
        long groupID = json.get("group_id").getAsLong();
        long userID = json.get("user_id").getAsLong();

        // 提取发送者信息
        JsonObject sender = json.getAsJsonObject("sender");
        // A missing sender or field gives an empty string, so the event never receives a null
        // nickname or card.
        String nickname = sender != null && sender.has("nickname") ? sender.get("nickname").getAsString() : "";
        String card = sender != null && sender.has("card") ? sender.get("card").getAsString() : "";
        // Roles map to 0 for member, 1 for admin and 2 for owner; any other or missing role stays
        // 0.
        int permission = 0; // 默认普通成员
        if (sender != null && sender.has("role")) {
            String role = sender.get("role").getAsString();
            if ("admin".equals(role))
                permission = 1;
            else if ("owner".equals(role))
                permission = 2;
        }

        // A final copy is needed because permission is reassigned above and lambdas can only
        // capture effectively final locals.
        final int senderPermission = permission;

        // 提取消息内容文本
        String rawMessage;
        // Array messages are flattened to text; a string-form message field is not read here, and
        // raw_message is used instead.
        if (json.has("message") && json.get("message").isJsonArray()) {
            // OneBot v11 消息段格式 (array)
            // 将消息段转为纯文本
            JsonArray messageArray = json.getAsJsonArray("message");
            rawMessage = messageSegmentsToText(messageArray);
        } else if (json.has("raw_message") && !json.get("raw_message").isJsonNull()) {
            rawMessage = json.get("raw_message").getAsString();
        } else {
            rawMessage = "";
        }

        // Yields 0 when the message has no reply, which makes getQuoteReply skip the get_msg call.
        long quoteMessageId = extractReplyMessageId(json);

        // A failed lookup becomes an empty name, so a single missing group name never drops the
        // chat message.
        CompletableFuture<String> groupNameFuture = getGroupName(groupID, json)
                .exceptionally(ex -> {
                    plugin.getLogger().warning("[Chat2QQ] 获取群 " + groupID + " 名称失败, 已使用空群名继续处理该条群消息: " + ex.getMessage());
                    return "";
                });

        // A failed get_msg becomes an empty quote with a null message and sender 0, and the
        // message is still delivered.
        CompletableFuture<QuoteReply> quoteReplyFuture = getQuoteReply(quoteMessageId)
                .exceptionally(ex -> {
                    plugin.getLogger().warning("[Chat2QQ] 获取引用回复消息 " + quoteMessageId + " 失败, 已不带引用内容继续处理该条群消息: " + ex.getMessage());
                    return QuoteReply.empty();
                });

        // The event fires only once both futures are done; when the name is cached and there is no
        // reply, this runs immediately on the current thread.
        groupNameFuture.thenCombine(quoteReplyFuture, (groupName, quoteReply) -> {
            callGroupMessageEvent(botID, groupID, userID, nickname, card, senderPermission, rawMessage, groupName, quoteReply.message,
                    quoteReply.senderId);
            return null;
        });
    }

    /**
     * 获取引用回复消息。get_msg 的 message 可能是 array 段，也可能是 string，统一转为纯文本。
     */
    private CompletableFuture<QuoteReply> getQuoteReply(long messageId) {
        // Zero or negative ids mean there is no reply, so no request is sent.
        if (messageId <= 0) {
            return CompletableFuture.completedFuture(QuoteReply.empty());
        }

        JsonObject params = new JsonObject();
        params.addProperty("message_id", messageId);

        return sendAction("get_msg", params).thenApply(response -> {
            JsonObject data = getDataObject(response);
            if (data == null) {
                throw new IllegalStateException("get_msg 响应缺少 data");
            }

            // Can be null when get_msg data has neither a usable message nor raw_message.
            String message = extractMessageText(data);
            long senderId = extractSenderId(data);
            return new QuoteReply(message, senderId);
        });
    }

    /**
     * 提取引用回复消息 ID。OneBot 标准消息段优先，兼容字符串形式的 CQ reply 码。
     */
    private long extractReplyMessageId(JsonObject eventJson) {
        // A missing or JSON-null message field means there is no reply id.
        JsonElement message = eventJson.get("message");
        if (message == null || message.isJsonNull()) {
            return 0;
        }

        if (message.isJsonArray()) {
            // The first reply segment with a positive id wins; getLong turns a non-numeric or
            // missing id into 0, and the loop then tries the next segment.
            for (JsonElement segment : message.getAsJsonArray()) {
                if (!segment.isJsonObject()) {
                    continue;
                }

                JsonObject segmentObject = segment.getAsJsonObject();
                if (!"reply".equals(getString(segmentObject, "type", ""))) {
                    continue;
                }

                JsonObject data = segmentObject.getAsJsonObject("data");
                long id = getLong(data, "id");
                if (id > 0) {
                    return id;
                }
            }
            return 0;
        }

        // A string message is searched for a CQ reply code; the first match is used.
        if (message.isJsonPrimitive()) {
            Matcher matcher = CQ_REPLY_ID_PATTERN.matcher(message.getAsString());
            if (matcher.find()) {
                try {
                    // Digit strings too large for a long, such as 20 digits, throw here and give
                    // 0, which means no quote.
                    return Long.parseLong(matcher.group(1));
                } catch (NumberFormatException ignored) {
                    return 0;
                }
            }
        }

        return 0;
    }

    private void callGroupMessageEvent(long botID, long groupID, long userID, String nickname, String card, int permission,
                                       String rawMessage, String groupName, String quoteMessage, long quoteSenderID) {
        callEvent(new OneBotGroupMessageEvent(botID, groupID, userID, nickname, card, permission, rawMessage, groupName,
                quoteMessage, quoteSenderID));
    }

    /**
     * 处理通知事件 (入群, 退群, 群名片变更)
     */
    private void handleNotice(JsonObject json) {
        // A missing notice_type becomes "", which matches no case, so the notice is ignored.
        String noticeType = json.has("notice_type") ? json.get("notice_type").getAsString() : "";
        // A missing or unparsable self_id gives 0 instead of throwing.
        long botID = getLong(json, "self_id");

        switch (noticeType) {
            case "group_increase": { // 群成员增加
                long groupID = json.get("group_id").getAsLong();
                long userID = json.get("user_id").getAsLong();
                callEvent(new OneBotMemberJoinEvent(botID, groupID, userID));
                break;
            }
            case "group_decrease": { // 群成员减少
                long groupID = json.get("group_id").getAsLong();
                long userID = json.get("user_id").getAsLong();
                callEvent(new OneBotMemberLeaveEvent(botID, groupID, userID));
                break;
            }
            case "group_card": { // 群名片变更
                long groupID = json.get("group_id").getAsLong();
                long userID = json.get("user_id").getAsLong();
                // A null or missing card_new becomes "", which can mean the member cleared their
                // group card.
                String cardNew = json.has("card_new") && !json.get("card_new").isJsonNull()
                        ? json.get("card_new").getAsString()
                        : "";
                String cardOld = getString(json, "card_old", "");
                callEvent(new OneBotMemberCardChangeEvent(botID, groupID, userID, cardNew, cardOld));
                break;
            }
        }
    }

    /**
     * 处理元事件 (心跳等)，目前不做处理
     */
    private void handleMetaEvent(JsonObject json) {
    }

    /**
     * 在主线程触发 Bukkit 事件
     */
    private void callEvent(Event event) {
        // Events are dropped for an instance without a plugin and after the plugin is disabled,
        // since scheduling tasks then is not allowed.
        if (plugin == null || !plugin.isEnabled())
            return;
        // WebSocket callbacks do not run on the server thread, so runTask queues the event for the
        // main thread, where listeners expect to be called.
        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getPluginManager().callEvent(event));
    }

    /**
     * 将 OneBot 消息段数组转为纯文本
     */
    private static String messageSegmentsToText(JsonArray segments) {
        // Builds display text segment by segment; for example text "hi ", then at with qq 123,
        // then image gives "hi @123[图片]", and an unknown type such as record gives "[record]".
        StringBuilder sb = new StringBuilder();
        for (JsonElement seg : segments) {
            JsonObject obj = seg.getAsJsonObject();
            String type = obj.get("type").getAsString();
            JsonObject data = obj.getAsJsonObject("data");
            switch (type) {
                case "text":
                    if (data != null && data.has("text")) {
                        sb.append(data.get("text").getAsString());
                    }
                    break;
                case "at":
                    if (data != null && data.has("qq")) {
                        sb.append("@").append(data.get("qq").getAsString());
                    }
                    break;
                case "face":
                    sb.append("[表情]");
                    break;
                case "image":
                    sb.append("[图片]");
                    break;
                // A reply segment adds nothing to the text; the quoted content reaches listeners
                // through the event's quote fields.
                case "reply":
                    // 回复消息不输出到本条文本，引用内容通过 OneBotGroupMessageEvent 的引用字段单独提供。
                    break;
                default:
                    sb.append("[").append(type).append("]");
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * 缓存 get_group_info / get_group_list 返回的群名称。
     */
    private String cacheGroupName(JsonObject groupInfo) {
        // Entries without both keys return null and leave the cache unchanged.
        if (groupInfo == null || !groupInfo.has("group_id") || !groupInfo.has("group_name")) {
            return null;
        }

        long groupId = groupInfo.get("group_id").getAsLong();
        String groupName = getString(groupInfo, "group_name", null);
        // An explicit JSON null group_name is not cached and is returned as null, which
        // getGroupName then treats as an error.
        if (groupName != null) {
            groupNameCache.put(groupId, groupName);
        }
        return groupName;
    }

    /**
     * Returns data only when it is a JSON object; a missing, null or non-object data gives null,
     * which callers treat as a malformed response.
     */
    private static JsonObject getDataObject(JsonObject response) {
        if (response == null || !response.has("data") || response.get("data").isJsonNull()) {
            return null;
        }

        JsonElement data = response.get("data");
        if (!data.isJsonObject()) {
            return null;
        }
        return response.getAsJsonObject("data");
    }

    /**
     * Mirrors getDataObject for list responses; anything other than a JSON array gives null.
     */
    private static JsonArray getDataArray(JsonObject response) {
        if (response == null || !response.has("data") || response.get("data").isJsonNull()) {
            return null;
        }

        JsonElement data = response.get("data");
        if (!data.isJsonArray()) {
            return null;
        }
        return response.getAsJsonArray("data");
    }

    /**
     * Treats a missing key and an explicit JSON null alike and returns the given default for both.
     */
    private static String getString(JsonObject json, String key, String defaultValue) {
        if (json == null || !json.has(key) || json.get(key).isJsonNull()) {
            return defaultValue;
        }
        return json.get(key).getAsString();
    }

    /**
     * Returns 0 for missing, null or unparsable values, so callers use a non-positive result to
     * mean "absent".
     */
    private static long getLong(JsonObject json, String key) {
        if (json == null || !json.has(key) || json.get(key).isJsonNull()) {
            return 0L;
        }

        try {
            return json.get(key).getAsLong();
        } catch (NumberFormatException | UnsupportedOperationException e) {
            return 0L;
        }
    }

    /**
     * 从 get_msg 的 data 对象中提取可展示的消息内容。
     */
    private static String extractMessageText(JsonObject messageObject) {
        // Prefers the message field and falls back to raw_message; for example the string
        // "[CQ:face,id=1]hello " becomes "hello".
        JsonElement message = messageObject.get("message");
        if (message != null && !message.isJsonNull()) {
            if (message.isJsonArray()) {
                return messageSegmentsToText(message.getAsJsonArray());
            }
            if (message.isJsonPrimitive()) {
                return stripCQCode(message.getAsString()).trim();
            }
        }

        // Reached when message is missing, null, or an object; raw_message is cleaned the same way
        // as a string message.
        String rawMessage = getString(messageObject, "raw_message", null);
        if (rawMessage != null) {
            return stripCQCode(rawMessage).trim();
        }
        return null;
    }

    /**
     * 从 get_msg 的 data 对象中提取被引用消息发送者 ID。
     */
    private static long extractSenderId(JsonObject messageObject) {
        // The nested sender.user_id comes first and the top-level user_id second; if neither is
        // positive the result is 0.
        JsonObject sender = messageObject.getAsJsonObject("sender");
        long senderId = getLong(sender, "user_id");
        if (senderId > 0) {
            return senderId;
        }
        return getLong(messageObject, "user_id");
    }

    /**
     * 去掉 raw_message 中的 CQ 码，保留纯文本正文。
     */
    private static String stripCQCode(String message) {
        if (message == null) {
            return "";
        }
        // Each "[CQ:" code is removed up to its first closing bracket, while text between codes is
        // kept.
        return message.replaceAll("\\[CQ:[^]]+]", "");
    }

    /**
     * 引用回复数据。
     */
    private static final class QuoteReply {
        /**
         * Null when the quote has no text or there is no quote; handleMessage passes it to the
         * event unchanged.
         */
        private final String message;
        private final long senderId;

        private QuoteReply(String message, long senderId) {
            this.message = message;
            this.senderId = senderId;
        }

        /**
         * Used both when there is no reply and when fetching the quoted message fails, so
         * listeners cannot tell the two apart.
         */
        private static QuoteReply empty() {
            return new QuoteReply(null, 0);
        }
    }
}
