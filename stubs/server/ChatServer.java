// Stand-in for the live-chat room server (part of TheaterServer): a plain WebSocket that takes the app's
// 42["join"|"msg",{...}] frames and passes them to everyone in the room as 42["sys",{...}].
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

class ChatServer extends WebSocketServer {
    final List<String> frames = Collections.synchronizedList(new ArrayList<String>());
    private final Map<WebSocket, Long> rooms = new ConcurrentHashMap<>();
    private final CountDownLatch ready = new CountDownLatch(1);
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private volatile boolean started;

    ChatServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    void begin() throws IOException {
        start();
        try {
            ready.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!started) {
            throw new IOException("live-chat socket did not start on " + getAddress());
        }
    }

    @Override
    public void onStart() {
        started = true;
        ready.countDown();
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        if (conn == null) {
            ready.countDown();
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Long room = rooms.remove(conn);
        if (room != null) {
            sendCount(room);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        frames.add(text);
        JsonObject o;
        String event;
        int cmd;
        try {
            JsonArray frame = JsonParser.parseString(text.substring(text.indexOf('['))).getAsJsonArray();
            event = frame.get(0).getAsString();
            o = frame.get(1).getAsJsonObject();
            cmd = o.get("cmd").getAsInt();
            if (cmd == 1004 && o.getAsJsonObject("data").get("msgbody").getAsString().isEmpty()) {
                return;
            }
        } catch (RuntimeException e) {
            // not a well-formed frame (the app builds them without escaping): dropped
            return;
        }
        Long room = rooms.get(conn);
        if (event.equals("join") && cmd == 1001 && o.has("roomID")) {
            room = o.get("roomID").getAsLong();
            rooms.put(conn, room);
            JsonObject join = new JsonObject();
            join.addProperty("cmd", 1001);
            join.addProperty("msg", "加入房间");
            join.add("nickName", o.get("nickName"));
            join.add("imgUrl", o.get("imgUrl"));
            join.add("user_id", o.get("user_id"));
            send(room, join);
            sendCount(room);
        } else if (event.equals("msg") && room != null && (cmd == 1004 || cmd == 1055)) {
            send(room, o);
        }
    }

    private void sendCount(long room) {
        JsonObject count = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("total_views", Collections.frequency(rooms.values(), room));
        count.addProperty("cmd", 1001);
        count.addProperty("msg", "人数更新");
        count.add("data", data);
        send(room, count);
    }

    private void send(long room, JsonObject sys) {
        JsonArray frame = new JsonArray();
        frame.add("sys");
        frame.add(sys);
        broadcast("42" + gson.toJson(frame), rooms.entrySet().stream()
                .filter(e -> e.getValue() == room).map(Map.Entry::getKey).collect(Collectors.toList()));
    }
}
