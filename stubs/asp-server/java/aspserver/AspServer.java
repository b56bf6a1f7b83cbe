/*
 * Stand-in (stubs/): 店舗の ASP サーバーの代わり。本物は手に入らないため、
 * アプリが POST する REGIST・NOTIFY・MSGW・COUPON・CUST（<server>/<METHOD小文字>、本文は送信項目の JSON）を
 * 127.0.0.1 の JDK HTTP サーバーで受け、店舗データ（asp-shops.properties）と登録された会員から
 * CustomNetUtil が読む行形式（RESULT・MESSAGE・DATA）または HTML で応答する。
 */
package aspserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AspServer {

    private static final Pattern QR_STORE = Pattern.compile("<STORE>(.*?)</STORE>");

    private final HttpServer server;
    private final Properties shops = new Properties();
    /** 会員（店舗番号/会員番号 → 登録内容） */
    private final Map<String, Map<String, String>> customers = new ConcurrentHashMap<>();
    private final AtomicInteger lastCustomer = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    /** port 0 なら空いているポートを使う */
    public AspServer(int port) throws IOException {
        shops.load(new InputStreamReader(AspServer.class.getResourceAsStream("/asp-shops.properties"), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** アプリの QR に入れる送信先 URL */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/asp";
    }

    public void stop() {
        server.stop(0);
    }

    /** 会員の登録内容（なければ null） */
    public Map<String, String> customer(String store, String cust) {
        return customers.get(store + "/" + cust);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> request = new Gson().fromJson(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                new TypeToken<Map<String, String>>() { }.getType());
        String body;
        switch (method) {
            case "regist":
                body = regist(request);
                break;
            case "notify":
                body = notify(request);
                break;
            case "msgw":
            case "coupon":
            case "cust":
                body = page(method, request);
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (body.startsWith("<") ? "text/html" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String regist(Map<String, String> request) {
        String qr = request.get("QR");
        Matcher m = QR_STORE.matcher(qr == null ? "" : qr);
        String store = m.find() ? m.group(1) : null;
        if (store == null || shops.getProperty(store + ".name") == null) {
            return "RESULT=ERROR\nMESSAGE=このQRコードの店舗は登録されていません\n";
        }
        String cust = String.format("%08d", lastCustomer.incrementAndGet());
        String pass = String.format("%08x", random.nextInt());
        Map<String, String> record = new ConcurrentHashMap<>();
        record.put("PASS", pass);
        for (String key : new String[] {"DEVID", "OS", "MODEL"}) {
            record.put(key, String.valueOf(request.get(key)));
        }
        customers.put(store + "/" + cust, record);

        byte[] data = ("STORE=" + store + "\nCUST=" + cust + "\nPASS=" + pass).getBytes(StandardCharsets.UTF_8);
        return "RESULT=SUCCESS\nDATA LENGTH=" + data.length + " MD5=" + md5(data) + "\n"
                + new String(data, StandardCharsets.UTF_8) + "\nENDDATA\n";
    }

    private String notify(Map<String, String> request) {
        Map<String, String> record = login(request);
        if (record == null) {
            return "RESULT=ERROR\nMESSAGE=会員情報が確認できません\n";
        }
        record.put("PUSHID", String.valueOf(request.get("PUSHID")));
        return "RESULT=SUCCESS\n";
    }

    private String page(String method, Map<String, String> request) {
        Map<String, String> record = login(request);
        if (record == null) {
            return "<html><body><p>会員情報が確認できません</p></body></html>";
        }
        String store = request.get("STORE");
        StringBuilder html = new StringBuilder("<html><body><h1>" + shops.getProperty(store + ".name") + "</h1><ul>");
        if (method.equals("cust")) {
            html.append("<li>会員番号: ").append(request.get("CUST"))
                    .append("</li><li>機種: ").append(record.get("MODEL")).append(" (").append(record.get("OS"))
                    .append(")</li><li>プッシュ通知: ").append(record.containsKey("PUSHID") ? "登録済み" : "未登録").append("</li>");
        } else {
            String items = shops.getProperty(store + (method.equals("msgw") ? ".messages" : ".coupons"), "");
            for (String item : items.split("\\|")) {
                html.append("<li>").append(item).append("</li>");
            }
        }
        return html.append("</ul></body></html>").toString();
    }

    /** STORE・CUST・PASS が合う会員 */
    private Map<String, String> login(Map<String, String> request) {
        Map<String, String> record = customer(request.get("STORE"), request.get("CUST"));
        return record != null && record.get("PASS").equals(request.get("PASS")) ? record : null;
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
