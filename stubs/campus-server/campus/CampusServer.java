// Stand-in for the campus web server, which is not part of this project: it answers the two calls
// that the app makes, on this machine's loopback. Start it on its own with
//   java stubs/campus-server/campus/CampusServer.java PORT [PRESENCE_TOKEN ...]
// A presence report (a form POST to any path, fields token, inside, why, building, cell, at) gets
// 403 for a token it was not started with, else 200; it keeps each token's last state and prints
// every report with the number now on campus. push_receipt.php prints the receipt. Else 404.
package campus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CampusServer {
    private final HttpServer http;
    private final Set<String> tokens;
    private final PrintStream out;
    /** Each accepted token's last state: inside or not. */
    private final Map<String, Boolean> inside = new ConcurrentHashMap<>();

    public CampusServer(int port, Set<String> tokens, PrintStream out) throws IOException {
        this.tokens = tokens;
        this.out = out;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void answer(HttpExchange x) throws IOException {
        int code = 404;
        if ("POST".equals(x.getRequestMethod())) {
            Map<String, String> f = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (x.getRequestURI().getPath().endsWith("/push_receipt.php")) {
                out.println("receipt " + f);
                code = 200;
            } else if (f.containsKey("token") && f.containsKey("inside")) {
                code = tokens.contains(f.get("token")) ? 200 : 403;
                if (code == 200) inside.put(f.get("token"), "1".equals(f.get("inside")));
                long onCampus = inside.values().stream().filter(b -> b).count();
                out.println("presence " + code + " " + f + " on campus: " + onCampus);
            }
        }
        x.sendResponseHeaders(code, -1);
        x.close();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) f.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: CampusServer PORT [PRESENCE_TOKEN ...]");
            System.exit(2);
        }
        new CampusServer(Integer.parseInt(args[0]), new HashSet<>(Arrays.asList(args).subList(1, args.length)), System.out);
        System.out.println("campus server on http://localhost:" + args[0] + "/");
    }
}
