/*
 * Stand-in for a OneBot v11 server (see README.md): the program that runs a QQ bot account and serves
 * the protocol over a forward WebSocket. It listens on 127.0.0.1, refuses a connection without the
 * access token when one is set, answers get_group_list, get_group_info, get_msg and send_group_msg
 * from the groups and messages it holds, and pushes the events typed on its console (or called by a
 * test) to every connected client.
 */
package onebot.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

public class OneBotServer extends WebSocketServer {
    private static final String COMMANDS = "commands: group <group_id> <name> | msg <group_id> <user_id> <nickname> <card|-> "
            + "<member|admin|owner> <text> | reply <message_id> <same as msg> | join <group_id> <user_id> | "
            + "leave <group_id> <user_id> | card <group_id> <user_id> <card_new|-> <card_old|-> | raw <json> | drop | stop";

    private final long selfId;
    private final String token;
    private final Map<Long, String> groups = new LinkedHashMap<>();
    /** get_msg's data for each message_id, with the group_id it was sent in. */
    private final Map<Integer, JsonObject> messages = new ConcurrentHashMap<>();
    private final AtomicInteger nextMessageId = new AtomicInteger(1);
    private final CountDownLatch listening = new CountDownLatch(1);
    private final Thread flusher = new Thread(this::flush, "OneBot stand-in flusher");

    public OneBotServer(int port, long selfId, String token) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.selfId = selfId;
        this.token = token;
        setReuseAddr(true);
    }

    /** Usage: port self_id [access_token]; then one command a line on the console. */
    public static void main(String[] args) throws Exception {
        OneBotServer server = open(Integer.parseInt(args[0]), Long.parseLong(args[1]), args.length > 2 ? args[2] : "");
        System.out.println(COMMANDS);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
            try {
                server.command(line.trim());
            } catch (RuntimeException e) {
                System.out.println("? " + e.getMessage() + "\n" + COMMANDS);
            }
        }
        server.stop();
    }

    /** Starts listening, and returns once it does. */
    public static OneBotServer open(int port, long selfId, String token) throws InterruptedException {
        OneBotServer server = new OneBotServer(port, selfId, token);
        server.start();
        server.listening.await();
        return server;
    }

    private void command(String line) {
        String[] words = line.split(" +", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.split(" +");
        switch (words[0]) {
            case "group" -> createGroup(Long.parseLong(args[0]), rest.split(" +", 2)[1]);
            case "msg" -> groupMessage(0, rest);
            case "reply" -> groupMessage(Integer.parseInt(args[0]), rest.split(" +", 2)[1]);
            case "join" -> memberJoin(Long.parseLong(args[0]), Long.parseLong(args[1]));
            case "leave" -> memberLeave(Long.parseLong(args[0]), Long.parseLong(args[1]));
            case "card" -> cardChange(Long.parseLong(args[0]), Long.parseLong(args[1]), orEmpty(args[2]), orEmpty(args[3]));
            case "raw" -> raw(rest);
            case "drop" -> dropAll();
            case "" -> {
            }
            default -> throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    private void groupMessage(int replyTo, String args) {
        String[] a = args.split(" +", 6);
        int id = groupMessage(Long.parseLong(a[0]), Long.parseLong(a[1]), a[2], orEmpty(a[3]), a[4], a[5], replyTo);
        System.out.println("message_id " + id);
    }

    private static String orEmpty(String word) {
        return word.equals("-") ? "" : word;
    }

    // ======== what a test or the console does ========

    public synchronized void createGroup(long groupId, String name) {
        groups.put(groupId, name);
    }

    /**
     * Pushes a group message from a user, with a reply segment before the text when replyTo is a
     * message_id (0 for none), and stores it for get_msg. Returns its message_id.
     */
    public int groupMessage(long groupId, long userId, String nickname, String card, String role, String text, int replyTo) {
        JsonArray message = new JsonArray();
        String raw = text.replace("&", "&amp;").replace("[", "&#91;").replace("]", "&#93;");
        if (replyTo > 0) {
            message.add(segment("reply", "id", String.valueOf(replyTo)));
            raw = "[CQ:reply,id=" + replyTo + "]" + raw;
        }
        message.add(segment("text", "text", text));
        int id = store(groupId, userId, nickname, message);

        JsonObject sender = new JsonObject();
        sender.addProperty("user_id", userId);
        sender.addProperty("nickname", nickname);
        sender.addProperty("card", card);
        sender.addProperty("role", role);
        JsonObject event = event("message");
        event.addProperty("message_type", "group");
        event.addProperty("sub_type", "normal");
        event.addProperty("message_id", id);
        event.addProperty("group_id", groupId);
        event.addProperty("user_id", userId);
        event.add("anonymous", JsonNull.INSTANCE);
        event.add("message", message);
        event.addProperty("raw_message", raw);
        event.addProperty("font", 0);
        event.add("sender", sender);
        broadcast(event.toString());
        return id;
    }

    public void memberJoin(long groupId, long userId) {
        JsonObject notice = notice("group_increase", groupId, userId);
        notice.addProperty("sub_type", "approve");
        notice.addProperty("operator_id", userId);
        broadcast(notice.toString());
    }

    public void memberLeave(long groupId, long userId) {
        JsonObject notice = notice("group_decrease", groupId, userId);
        notice.addProperty("sub_type", "leave");
        notice.addProperty("operator_id", userId);
        broadcast(notice.toString());
    }

    public void cardChange(long groupId, long userId, String cardNew, String cardOld) {
        JsonObject notice = notice("group_card", groupId, userId);
        notice.addProperty("card_new", cardNew);
        notice.addProperty("card_old", cardOld);
        broadcast(notice.toString());
    }

    /** Sends the line to every client as it is. */
    public void raw(String json) {
        broadcast(json);
    }

    public void dropAll() {
        for (WebSocket conn : getConnections()) {
            conn.closeConnection(CloseFrame.ABNORMAL_CLOSE, "dropped");
        }
    }

    /** The texts of the messages held for the group, oldest first. */
    public List<String> groupTexts(long groupId) {
        List<String> texts = new ArrayList<>();
        for (int id = 1; id < nextMessageId.get(); id++) {
            JsonObject stored = messages.get(id);
            if (stored != null && stored.get("group_id").getAsLong() == groupId) {
                texts.add(text(stored.getAsJsonArray("message")));
            }
        }
        return texts;
    }

    // ======== the protocol ========

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
            throws InvalidDataException {
        ServerHandshakeBuilder response = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        // Only the Authorization header is checked. OneBot v11 also accepts the token as an
        // access_token query parameter.
        if (!token.isEmpty() && !("Bearer " + token).equals(request.getFieldValue("Authorization"))) {
            System.out.println("refused " + conn.getRemoteSocketAddress() + ": wrong or missing access token");
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "wrong or missing access token");
        }
        return response;
    }

    @Override
    public void onStart() {
        System.out.println("OneBot stand-in listening on ws://127.0.0.1:" + getPort() + " (self_id " + selfId + ")");
        flusher.setDaemon(true);
        flusher.start();
        listening.countDown();
    }

    @Override
    public void stop(int timeout, String closeMessage) throws InterruptedException {
        flusher.interrupt();
        super.stop(timeout, closeMessage);
    }

    /**
     * WebSocketServer can leave a frame queued and unsent when another thread sends it just as the
     * selector ends a write to that connection, so queued frames are asked to be written again.
     */
    private void flush() {
        try {
            while (true) {
                Thread.sleep(50);
                for (WebSocket conn : getConnections()) {
                    if (!((WebSocketImpl) conn).outQueue.isEmpty()) {
                        onWriteDemand(conn);
                    }
                }
            }
        } catch (InterruptedException e) {
            // stop() ends it
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // OneBot v11 defines a lifecycle meta_event with sub_type connect when a client connects,
        // as well as heartbeat meta_events. This server pushes neither.
        System.out.println("connected: " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("closed: " + conn.getRemoteSocketAddress() + " (code=" + code + ", " + reason + ")");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("error: " + ex);
    }

    /** Answers an action with status, retcode, data and the request's echo, and a msg when it fails. */
    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject request = JsonParser.parseString(text).getAsJsonObject();
        JsonObject params = request.has("params") ? request.getAsJsonObject("params") : new JsonObject();
        JsonObject response = new JsonObject();
        try {
            JsonElement data = act(request.get("action").getAsString(), params);
            response.addProperty("status", "ok");
            response.addProperty("retcode", 0);
            response.add("data", data);
        } catch (IllegalArgumentException e) {
            response.addProperty("status", "failed");
            // Every failure gets retcode 100. OneBot v11 uses 100 for a bad parameter but 1404 for
            // an action that doesn't exist.
            response.addProperty("retcode", 100);
            response.add("data", JsonNull.INSTANCE);
            response.addProperty("msg", e.getMessage());
        }
        response.add("echo", request.get("echo"));
        conn.send(response.toString());
    }

    private synchronized JsonElement act(String action, JsonObject params) {
        switch (action) {
            case "get_group_list": {
                JsonArray list = new JsonArray();
                groups.keySet().forEach(groupId -> list.add(group(groupId)));
                return list;
            }
            case "get_group_info":
                return group(params.get("group_id").getAsLong());
            case "get_msg": {
                JsonObject stored = messages.get(params.get("message_id").getAsInt());
                if (stored == null) {
                    throw new IllegalArgumentException("message " + params.get("message_id") + " not found");
                }
                return stored;
            }
            case "send_group_msg": {
                long groupId = params.get("group_id").getAsLong();
                JsonObject group = group(groupId);
                // Reads message only as a segment array and never reads auto_escape. OneBot v11
                // also accepts message as a CQ-code string.
                JsonArray message = params.getAsJsonArray("message");
                JsonObject data = new JsonObject();
                data.addProperty("message_id", store(groupId, selfId, String.valueOf(selfId), message));
                System.out.println("send_group_msg to " + group.get("group_name").getAsString() + " (" + groupId + "): "
                        + text(message));
                return data;
            }
            default:
                throw new IllegalArgumentException("unsupported action " + action);
        }
    }

    private JsonObject group(long groupId) {
        String name = groups.get(groupId);
        if (name == null) {
            throw new IllegalArgumentException("group " + groupId + " not found");
        }
        // Gives only group_id and group_name. OneBot v11's get_group_info and get_group_list also
        // return member_count and max_member_count.
        JsonObject group = new JsonObject();
        group.addProperty("group_id", groupId);
        group.addProperty("group_name", name);
        return group;
    }

    private int store(long groupId, long userId, String nickname, JsonArray message) {
        int id = nextMessageId.getAndIncrement();
        JsonObject sender = new JsonObject();
        sender.addProperty("user_id", userId);
        sender.addProperty("nickname", nickname);
        JsonObject stored = new JsonObject();
        stored.addProperty("time", System.currentTimeMillis() / 1000);
        stored.addProperty("message_type", "group");
        stored.addProperty("message_id", id);
        stored.addProperty("real_id", id);
        stored.addProperty("group_id", groupId);
        stored.add("sender", sender);
        stored.add("message", message);
        messages.put(id, stored);
        return id;
    }

    private JsonObject event(String postType) {
        JsonObject event = new JsonObject();
        event.addProperty("time", System.currentTimeMillis() / 1000);
        event.addProperty("self_id", selfId);
        event.addProperty("post_type", postType);
        return event;
    }

    private JsonObject notice(String noticeType, long groupId, long userId) {
        JsonObject notice = event("notice");
        notice.addProperty("notice_type", noticeType);
        notice.addProperty("group_id", groupId);
        notice.addProperty("user_id", userId);
        return notice;
    }

    private static JsonObject segment(String type, String key, String value) {
        JsonObject data = new JsonObject();
        data.addProperty(key, value);
        JsonObject segment = new JsonObject();
        segment.addProperty("type", type);
        segment.add("data", data);
        return segment;
    }

    /** The text segments of a message, joined. */
    private static String text(JsonArray message) {
        StringBuilder text = new StringBuilder();
        for (JsonElement segment : message) {
            if ("text".equals(segment.getAsJsonObject().get("type").getAsString())) {
                text.append(segment.getAsJsonObject().getAsJsonObject("data").get("text").getAsString());
            }
        }
        return text.toString();
    }
}
