/*
 * Stand-in for the telephony server whose HTTP API the app asks to place a call. It is a small
 * working replacement for tests and tries, not the real server, and places no real call.
 *
 * Run: java stubs/TelephonyServer.java PORT USER:PASSWORD...   (PORT 0 picks a free port)
 * It listens on 127.0.0.1 only and prints "Listening on http://127.0.0.1:<port>/".
 * Protocol: POST, HTTP Basic authentication, form body number=<normalized number>; the answer is
 * JSON {"message": "..."}: 200 when the call is placed, 401 for a wrong login, 400 for a missing
 * or invalid number.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class TelephonyServer {
    public static void main(String[] args) throws IOException {
        Map<String, String> passwords = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] login = args[i].split(":", 2);
            passwords.put(login[0], login[1]);
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String number = formValue(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "number");
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "Use POST");
            } else if (!loggedIn(exchange.getRequestHeaders().getFirst("Authorization"), passwords)) {
                answer(exchange, 401, "Invalid username or password");
            } else if (number == null || !number.matches("\\+?\\d{3,15}")) {
                answer(exchange, 400, "Invalid phone number");
            } else {
                answer(exchange, 200, "Calling " + number);
            }
        });
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static boolean loggedIn(String authorization, Map<String, String> passwords) {
        if (authorization == null || !authorization.startsWith("Basic ")) return false;
        String login;
        try {
            login = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = login.indexOf(':');
        return colon > 0 && login.substring(colon + 1).equals(passwords.get(login.substring(0, colon)));
    }

    private static String formValue(String body, String key) {
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals(key)) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    // Messages are fixed text and a number checked to be digits, so nothing needs escaping.
    private static void answer(HttpExchange exchange, int status, String message) throws IOException {
        byte[] body = ("{\"message\": \"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
