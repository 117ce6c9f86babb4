// Stand-in for the app's cloud function migrateUserData (an HTTP handler on 127.0.0.1 over the database stand-in), not the real service.
package cloudfunctions;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

/** POST {idToken, fromuid, touid} to http://127.0.0.1:5001/migrateUserData…: every record owned by fromuid becomes touid's. */
public final class CloudFunctions {
    /** The port R.string.CloudFunctionsURL names. */
    public static final int PORT = 5001;
    private static HttpServer server;

    private CloudFunctions() {}

    /** Starts the handler once (later calls do nothing); if another process holds the port, that one answers. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            System.err.println("CloudFunctions stand-in: port " + PORT + " is taken: " + e.getMessage());
            return;
        }
        server.createContext("/migrateUserData", CloudFunctions::migrateUserData);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void migrateUserData(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new IllegalArgumentException("POST only");
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            int moved = moveOwner(body.getString("fromuid"), body.getString("touid"));
            answer = new JSONObject().put("result", "ok").put("moved", moved).toString();
        } catch (Exception e) {
            status = 400;
            answer = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Rewrites owner from → to on every record in one multi-path update; returns how many. */
    static int moveOwner(String from, String to) {
        Map<String, Object> update = new HashMap<>();
        collect(FirebaseDatabase.getInstance().getReference().get().getResult(), "", from, to, update);
        if (!update.isEmpty()) FirebaseDatabase.getInstance().getReference().updateChildren(update);
        return update.size();
    }

    private static void collect(DataSnapshot node, String path, String from, String to, Map<String, Object> update) {
        for (DataSnapshot child : node.getChildren()) {
            String childPath = path + "/" + child.getKey();
            if ("owner".equals(child.getKey()) && from.equals(child.getValue())) update.put(childPath, to);
            else collect(child, childPath, from, to, update);
        }
    }
}
