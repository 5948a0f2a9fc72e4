/*
 * Runs Chat2QQ end to end. Each test opens a OneBotServer on a free port with group 111, writes a
 * config.yml that points at it, and starts a StandInServer that loads the plug-in from
 * target/classes. Traffic is then driven from the OneBot side. Results are observed in two ways:
 * log lines from the plug-in's logger and the Bukkit logger go into one queue that awaitLog scans,
 * and the four event types are queued by a listener registered under Chat2QQ. Every wait gives up
 * after 10 seconds of silence, so a missing line or event fails the test instead of hanging it.
 */
package io.github.evbelor.chat2qq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.evbelor.chat2qq.onebot.OneBotAPI;
import io.github.evbelor.chat2qq.onebot.event.OneBotGroupMessageEvent;
import io.github.evbelor.chat2qq.onebot.event.OneBotMemberCardChangeEvent;
import io.github.evbelor.chat2qq.onebot.event.OneBotMemberJoinEvent;
import io.github.evbelor.chat2qq.onebot.event.OneBotMemberLeaveEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import onebot.standin.OneBotServer;
import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chat2QQ loaded and enabled by the server stand-in, connected to the OneBot stand-in. */
class Chat2QQTest {
    private static final long BOT = 10001;
    private static final long GROUP = 111;

    @TempDir
    File plugins;
    private OneBotServer onebot;
    private StandInServer server;
    /**
     * This is the logger that JavaPlugin.init creates for a plug-in named Chat2QQ, so adding a
     * handler here captures the plug-in's own log lines.
     */
    private final Logger pluginLogger = Logger.getLogger("Chat2QQ");
    /**
     * Holds the unformatted message of each record in the order it was logged; awaitLog consumes
     * entries as it reads them.
     */
    private final BlockingQueue<String> logs = new LinkedBlockingQueue<>();
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logs.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private final BlockingQueue<Event> events = new LinkedBlockingQueue<>();
    /**
     * Names of the threads that delivered recorded events; one test checks that this set holds
     * only the server's main thread.
     */
    private final Set<String> eventThreads = ConcurrentHashMap.newKeySet();

    /**
     * An inner class, so its handlers can reach the test's queues. It is registered under the
     * Chat2QQ plug-in, so HandlerList.unregisterAll removes it when that plug-in is disabled.
     */
    public class Recorder implements Listener {
        @EventHandler
        public void onMessage(OneBotGroupMessageEvent event) {
            record(event);
        }

        @EventHandler
        public void onJoin(OneBotMemberJoinEvent event) {
            record(event);
        }

        @EventHandler
        public void onLeave(OneBotMemberLeaveEvent event) {
            record(event);
        }

        @EventHandler
        public void onCard(OneBotMemberCardChangeEvent event) {
            record(event);
        }

        private void record(Event event) {
            // The thread name is recorded before the event is queued, so by the time nextEvent
            // returns an event, this set already holds its thread.
            eventThreads.add(Thread.currentThread().getName());
            events.add(event);
        }
    }

    @BeforeEach
    void openOneBot() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reports later for the config. The
        // token "secret" is the one start must write for the handshake to succeed.
        onebot = OneBotServer.open(0, BOT, "secret");
        onebot.createGroup(GROUP, "Test Group");
        // The handlers are attached before any server starts, so the lines logged while the
        // plug-in is enabled are captured too.
        pluginLogger.addHandler(logHandler);
        Bukkit.getLogger().addHandler(logHandler);
    }

    @AfterEach
    void stopAll() throws Exception {
        // A test that stops the server itself sets it to null, so it is not stopped twice.
        if (server != null) {
            server.stop();
        }
        // The server is stopped first, so the plug-in is disabled and closes its client while the
        // OneBot side is still listening.
        onebot.stop();
        pluginLogger.removeHandler(logHandler);
        Bukkit.getLogger().removeHandler(logHandler);
    }

    /** Starts the server stand-in with Chat2QQ, set to connect with the token and retry every second. */
    private void start(String token) throws Exception {
        // The config is written before the server starts, so saveDefaultConfig finds it and leaves
        // it alone, and getConfig reads these values.
        File config = new File(plugins, "Chat2QQ/config.yml");
        Files.createDirectories(config.getParentFile().toPath());
        Files.writeString(config.toPath(), "onebot:\n  host: ws://127.0.0.1:" + onebot.getPort() + "\n  token: " + token
                + "\n  retry-seconds: 1\n");
        server = new StandInServer(plugins);
        // target/classes is where the plug-in and its plugin.yml are loaded from;
        // StandInServer.start returns only after onEnable has run on the main thread.
        server.start(List.of(new File("target/classes")));
        // The recorder is registered after the plug-in is enabled, so events that arrive before
        // this line are not recorded.
        Bukkit.getPluginManager().registerEvents(new Recorder(), server.getPlugin("Chat2QQ"));
    }

    private void startConnected() throws Exception {
        start("secret");
        // Waits for the plug-in's log line saying it cached the group names; the first test shows
        // this line appears after a connection made with the right token.
        awaitLog("群名称缓存完成");
    }

    /** Waits for a log line that holds the part, and returns it. */
    private String awaitLog(String part) throws InterruptedException {
        // Each poll waits up to 10 s for the next line. Lines that don't match are thrown away, so
        // a later call only sees lines logged after this call's match.
        for (String line; (line = logs.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (line.contains(part)) {
                return line;
            }
        }
        throw new AssertionError("no log line with: " + part);
    }

    private <T> T nextEvent(Class<T> type) throws InterruptedException {
        // assertInstanceOf also fails on null, so 10 s without an event fails the test. Events
        // must arrive in the order the test expects them.
        return assertInstanceOf(type, events.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void enablingConnectsWithTheTokenAndPreloadsGroupNames() throws Exception {
        onebot.createGroup(222, "Other");
        start("secret");
        // Two groups exist, 111 from setup and 222 from this test, so the preload reports 2.
        assertTrue(awaitLog("群名称缓存完成").endsWith("已缓存 2 个群"));
        assertEquals(1, onebot.getConnections().size());
    }

    @Test
    void wrongTokenDoesNotConnectAndKeepsRetrying() throws Exception {
        start("wrong");
        // Two retry lines mean the handshake with the wrong token was refused at least twice, each
        // retry coming after the one-second retry-seconds.
        awaitLog("秒后尝试重连");
        awaitLog("秒后尝试重连");
        assertTrue(onebot.getConnections().isEmpty());
    }

    @Test
    void groupMessageBecomesEventOnTheMainThread() throws Exception {
        startConnected();
        // A private message goes first. Because nextEvent then gets the group message, the private
        // one produced no recorded event.
        onebot.raw("{\"self_id\":" + BOT + ",\"post_type\":\"message\",\"message_type\":\"private\",\"user_id\":5,"
                + "\"message\":[{\"type\":\"text\",\"data\":{\"text\":\"private\"}}]}");
        // replyTo 0 sends no reply segment. first keeps the message_id the server assigned, which
        // is used below as the quote target.
        int first = onebot.groupMessage(GROUP, 20001, "Alice", "", "admin", "hello", 0);
        OneBotGroupMessageEvent event = nextEvent(OneBotGroupMessageEvent.class);
        // Role "admin" arrives as permission 1.
        assertEquals(List.of(BOT, GROUP, 20001L, 1L), List.of(event.getBotID(), event.getGroupID(), event.getSenderID(),
                (long) event.getSenderPermission()));
        assertEquals(List.of("Alice", "", "hello", "Test Group"),
                List.of(event.getSenderName(), event.getSenderNameCard(), event.getMessage(), event.getGroupName()));
        assertNull(event.getQuoteReplyMessage());

        // Bob's message quotes Alice's message by its message_id, so the plug-in has to look up
        // the quoted message.
        onebot.groupMessage(GROUP, 20002, "Bob", "Bobby", "owner", "hi", first);
        event = nextEvent(OneBotGroupMessageEvent.class);
        assertEquals(List.of("Bobby", "hi", "hello"),
                List.of(event.getSenderNameCard(), event.getMessage(), event.getQuoteReplyMessage()));
        // Role "owner" arrives as permission 2, and the quote resolves to the quoted message's
        // sender, 20001, and its text, "hello".
        assertEquals(List.of(2, 20001L), List.of(event.getSenderPermission(), event.getQuoteReplySenderID()));
        // Every event, including those caused by network input, reached listeners on
        // StandInServer's main thread, "Server thread".
        assertEquals(Set.of("Server thread"), eventThreads);
    }

    @Test
    void groupNameComesFromTheMessageOrGetGroupInfo() throws Exception {
        startConnected();
        // Group 333 is unknown to the server, so the name can only come from the event's
        // group_name field.
        onebot.raw("{\"self_id\":" + BOT + ",\"post_type\":\"message\",\"message_type\":\"group\",\"group_id\":333,"
                + "\"group_name\":\"Named\",\"user_id\":5,\"message\":[]}");
        assertEquals("Named", nextEvent(OneBotGroupMessageEvent.class).getGroupName());
        // Group 444 is created after the preload, so its name is not cached and must be fetched
        // when its first message arrives.
        onebot.createGroup(444, "Later");
        onebot.groupMessage(444, 5, "Eve", "", "member", "x", 0);
        assertEquals("Later", nextEvent(OneBotGroupMessageEvent.class).getGroupName());
    }

    @Test
    void noticesBecomeMemberEvents() throws Exception {
        startConnected();
        // The three notices are pushed in this order and are expected back in the same order.
        onebot.memberJoin(GROUP, 7);
        onebot.memberLeave(GROUP, 8);
        onebot.cardChange(GROUP, 9, "New", "Old");
        OneBotMemberJoinEvent join = nextEvent(OneBotMemberJoinEvent.class);
        OneBotMemberLeaveEvent leave = nextEvent(OneBotMemberLeaveEvent.class);
        OneBotMemberCardChangeEvent card = nextEvent(OneBotMemberCardChangeEvent.class);
        assertEquals(List.of(BOT, GROUP, 7L), List.of(join.getBotID(), join.getGroupID(), join.getMemberID()));
        assertEquals(List.of(BOT, GROUP, 8L), List.of(leave.getBotID(), leave.getGroupID(), leave.getMemberID()));
        assertEquals(List.of(GROUP, 9L), List.of(card.getGroupID(), card.getMemberID()));
        assertEquals(List.of("New", "Old"), List.of(card.getNewNick(), card.getMemberNick()));
    }

    @Test
    void sendToGroupPutsTheTextIntoTheGroupOnlyWhileConnected() throws Exception {
        startConnected();
        OneBotAPI.sendToGroup(BOT, GROUP, "from the server");
        // Polls up to 100 times at 50 ms each, about 5 s, until the server has stored the sent
        // message.
        for (int i = 0; i < 100 && onebot.groupTexts(GROUP).isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of("from the server"), onebot.groupTexts(GROUP));

        // After stop the plug-in is disabled and its client closed, so the next send only logs
        // that the client is not connected and the group still holds one text.
        server.stop();
        server = null;
        OneBotAPI.sendToGroup(BOT, GROUP, "too late");
        awaitLog("OneBot 客户端未连接");
        assertEquals(List.of("from the server"), onebot.groupTexts(GROUP));
    }

    @Test
    void droppedConnectionIsMadeAgainUntilThePluginIsDisabled() throws Exception {
        startConnected();
        // Dropping the connection makes the plug-in reconnect and cache the group names again,
        // which shows up as both log lines.
        onebot.dropAll();
        awaitLog("OneBot 客户端已连接");
        awaitLog("群名称缓存完成");
        assertEquals(1, onebot.getConnections().size());

        // After a second drop, the server is stopped during the retry wait. Sleeping 1.5 s
        // outlasts the 1 s retry period, and no connection appears, so disabling ended the
        // retries.
        onebot.dropAll();
        awaitLog("秒后尝试重连");
        server.stop();
        server = null;
        Thread.sleep(1500);
        assertTrue(onebot.getConnections().isEmpty());
    }

    @Test
    void failedApiAnswerFailsItsCallerWithTheServersMsg() throws Exception {
        startConnected();
        // Group 999 doesn't exist, so send_group_msg fails, and the server's msg "group 999 not
        // found" ends the log line.
        OneBotAPI.sendToGroup(BOT, 999, "x");
        assertTrue(awaitLog("发送消息到群 999 失败").endsWith("group 999 not found"));

        // Neither group 999 nor message 404 exists, so both the group-name lookup and the quote
        // lookup fail. The event still arrives, with an empty group name and no quote.
        onebot.groupMessage(999, 5, "Eve", "", "member", "unknown group", 404);
        assertTrue(awaitLog("获取群 999 名称失败").endsWith("group 999 not found"));
        OneBotGroupMessageEvent event = nextEvent(OneBotGroupMessageEvent.class);
        assertEquals(List.of("", "unknown group"), List.of(event.getGroupName(), event.getMessage()));
        assertNull(event.getQuoteReplyMessage());
    }

    @Test
    void stringMessageWithCQReplyGivesTheTextAndTheQuote() throws Exception {
        startConnected();
        int first = onebot.groupMessage(GROUP, 20001, "Alice", "", "member", "hello", 0);
        nextEvent(OneBotGroupMessageEvent.class);
        // A string message carrying a CQ reply code instead of a segment array. The event's
        // message is the whole string with the CQ code in it, while the quote is still found by
        // its id.
        String text = "[CQ:reply,qq=20001,id=" + first + "]hi";
        onebot.raw("{\"self_id\":" + BOT + ",\"post_type\":\"message\",\"message_type\":\"group\",\"group_id\":" + GROUP
                + ",\"user_id\":5,\"message\":\"" + text + "\",\"raw_message\":\"" + text + "\"}");
        OneBotGroupMessageEvent event = nextEvent(OneBotGroupMessageEvent.class);
        assertEquals(List.of(text, "hello"), List.of(event.getMessage(), event.getQuoteReplyMessage()));
        assertEquals(20001, event.getQuoteReplySenderID());
    }
}
