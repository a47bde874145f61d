/*
 * Stand-in for the game's SDK server (api.sdkserver.example and api.sample-games.example), which can't
 * be had here: it answers the routes that the app asks, from what it is sent, on 127.0.0.1:443. The
 * test JVM's hosts file points both names here, and the certificate made at build time (the trust
 * store of the test JVM) is its key store. Not the real server.
 */
package sdkserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SdkServer {
    /** The login template that game/setting serves: "1" signs in at once, others show the agreement. */
    public static volatile String template = "1";
    /** Reports of pay/upGradeGameRoles, as sent. */
    public static final List<Map<String, String>> roleReports = new ArrayList<>();
    /** Orders that a test marked paid. */
    public static final Set<String> paidOrders = new HashSet<>();
    /** Orders by order_no, with what orderCreate was sent. */
    public static final Map<String, Map<String, String>> orders = new HashMap<>();

    private static final Map<String, String> openids = new HashMap<>();
    private static final Map<String, String> passwords = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/index.php", SdkServer::handle);
        server.start();
    }

    /** Stops answering, as an unreachable server; start() serves again. */
    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Map<String, Object> answer;
        synchronized (SdkServer.class) {
            answer = answer(q);
        }
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, Object> answer(Map<String, String> q) {
        String route = String.valueOf(q.get("r"));
        Map<String, Object> result = new HashMap<>();
        switch (route) {
            case "game/setting":
                if (isEmpty(q.get("game_id")) || isEmpty(q.get("package_id"))) {
                    return reply(0, null, "缺少 game_id 或 package_id");
                }
                result.put("template", template);
                return reply(1, result, "ok");
            case "user/getuserforandroid":
                String vivoToken = q.get("access_token");
                if (isEmpty(vivoToken)) {
                    return reply(0, null, "vivo token 为空");
                }
                result.put("data", Map.of("openid", openids.computeIfAbsent(vivoToken, t -> UUID.randomUUID().toString())));
                return reply(1, result, "ok");
            case "auth/Authorize":
                String username = q.get("username");
                String known = passwords.get(username);
                if (known == null ? !"true".equals(q.get("auto_register")) : !known.equals(q.get("password"))) {
                    return reply(0, null, "用户名或密码错误");
                }
                passwords.put(username, q.get("password"));
                String accessToken = UUID.randomUUID().toString();
                tokens.put(accessToken, username);
                result.put("access_token", accessToken);
                result.put("gameuserkey", UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8)).toString());
                return reply(1, result, "ok");
            case "order/orderCreate":
                if (!tokens.containsKey(q.get("access_token"))) {
                    return reply(0, null, "未登录");
                }
                String orderNo = "JD" + (orders.size() + 1);
                orders.put(orderNo, q);
                result.put("order_no", orderNo);
                return reply(1, result, "ok");
            case "order/paynewvivo":
                Map<String, String> order = orders.get(q.get("order_no"));
                if (order == null || !order.get("access_token").equals(q.get("access_token"))) {
                    return reply(0, null, "订单不存在");
                }
                long amount = Math.round(Double.parseDouble(order.get("Amount")) * 100);
                result.put("vivoSignature", UUID.nameUUIDFromBytes((q.get("order_no") + amount).getBytes(StandardCharsets.UTF_8)).toString());
                result.put("notify_url", order.get("NotifyUrl"));
                result.put("orderAmount", amount);
                return reply(1, result, "ok");
            case "order/check":
                if (!orders.containsKey(q.get("order_no"))) {
                    return reply(2, null, "订单不存在");
                }
                return paidOrders.contains(q.get("order_no")) ? reply(1, null, "已支付") : reply(0, null, "未支付");
            case "pay/upGradeGameRoles":
                roleReports.add(q);
                return reply(1, null, "ok");
            default:
                return reply(0, null, "unknown route " + route);
        }
    }

    private static Map<String, Object> reply(int code, Object result, String message) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", code);
        answer.put("result", result);
        answer.put("message", message);
        return answer;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
