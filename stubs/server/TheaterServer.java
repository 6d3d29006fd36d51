// Stand-in for the app's own backend server, which cannot be had: its HTTP API, H5 pay and image pages
// (JDK HttpServer) and the live-chat socket, all in memory and seeded from data.json beside this file.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class TheaterServer {
    static class Raw {
        final String type;
        final byte[] body;

        Raw(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Map<String, Map<String, String>> lastParams = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final ChatServer chat;
    private final Backend api;

    public TheaterServer(int httpPort, int wsPort) throws IOException {
        System.setProperty("java.awt.headless", "true");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        chat = new ChatServer(wsPort);
        InputStream in = TheaterServer.class.getResourceAsStream("data.json");
        if (in == null) {
            in = new FileInputStream("stubs/server/data.json");
        }
        try (Scanner s = new Scanner(new InputStreamReader(in, StandardCharsets.UTF_8)).useDelimiter("\\A")) {
            // {base} in the data file stands for this server's own address.
            api = new Backend(this, gson.fromJson(s.next().replace("{base}", baseUrl()), Backend.Data.class));
        }
    }

    public void start() throws IOException {
        http.start();
        chat.begin();
    }

    public void stop() {
        http.stop(0);
        try {
            chat.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    String wssUrl() {
        return "ws://127.0.0.1:" + chat.getPort() + "/";
    }

    public String lastCaptcha() {
        return api.captcha();
    }

    public String smsCode(String mobile) {
        return api.sms(mobile);
    }

    /** The billing side's word that an order was paid; no HTTP route reaches it. */
    public boolean markPaid(String orderNo) {
        return api.markPaid(orderNo);
    }

    public String lastOrderNo() {
        return api.lastOrder();
    }

    public Map<String, String> lastParams(String path) {
        return lastParams.get(path);
    }

    public List<String> chatFrames() {
        synchronized (chat.frames) {
            return new ArrayList<>(chat.frames);
        }
    }

    private void handle(HttpExchange x) throws IOException {
        Backend.Req r = new Backend.Req(x.getRequestURI().getPath());
        Object out;
        try {
            form(x.getRequestURI().getRawQuery(), r.p);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = x.getRequestBody().read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            String type = x.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                multipart(body.toByteArray(), type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), r);
            } else {
                form(body.toString("UTF-8"), r.p);
            }
            lastParams.put(r.path, new HashMap<>(r.p));
            out = api.call(r);
        } catch (RuntimeException e) {
            out = Backend.fail("500", String.valueOf(e));
        }
        int status = 200;
        if (out == null) {
            status = 404;
            out = Backend.fail("404", "not found");
        }
        Raw raw = out instanceof Raw ? (Raw) out
                : new Raw("application/json;charset=utf-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
        x.getResponseHeaders().set("Content-Type", raw.type);
        x.sendResponseHeaders(status, raw.body.length);
        x.getResponseBody().write(raw.body);
        x.close();
    }

    private static void form(String s, Map<String, String> p) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private static void multipart(byte[] body, String boundary, Backend.Req r) {
        // ISO-8859-1 keeps one char per byte, so file parts come back byte for byte.
        String s = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : s.split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(h < 0 ? "" : part.substring(0, h));
            if (!name.find()) {
                continue;
            }
            String value = part.substring(h + 4);
            byte[] bytes = (value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, h).contains("filename=")) {
                r.files.put(name.group(1), bytes);
                r.p.put(name.group(1), "<file " + bytes.length + " bytes>");
            } else {
                r.p.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    /** A PNG showing text: the captcha (with noise lines) or a stand-in cover picture. */
    static Raw png(String text, int w, int h, boolean captcha) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Random rnd = new Random();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(captcha ? new Color(236, 240, 244) : Color.getHSBColor((text.hashCode() & 255) / 255f, 0.5f, 0.6f));
        g.fillRect(0, 0, w, h);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, captcha ? h * 2 / 3 : h / 6));
        if (captcha) {
            for (int i = 0; i < 6; i++) {
                g.setColor(new Color(rnd.nextInt(0xc0c0c0)));
                g.drawLine(rnd.nextInt(w), rnd.nextInt(h), rnd.nextInt(w), rnd.nextInt(h));
            }
            for (int i = 0; i < text.length(); i++) {
                g.setColor(new Color(rnd.nextInt(0x606060)));
                g.drawString(text.substring(i, i + 1), 8 + i * (w - 16) / text.length(), h * 3 / 4 - rnd.nextInt(h / 5));
            }
        } else {
            g.setColor(Color.WHITE);
            g.drawString(text, 12, h / 2);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Raw("image/png", out.toByteArray());
    }

    public static void main(String[] args) throws IOException {
        TheaterServer s = new TheaterServer(8090, 8091);
        s.start();
        System.out.println("Theater server at " + s.baseUrl() + ", live chat at " + s.wssUrl());
    }
}
