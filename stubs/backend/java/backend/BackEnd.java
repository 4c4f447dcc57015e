/*
 * Stand-in for the app's back end (the real servers can't be reached here): a small HTTPS server
 * on 127.0.0.1:443 that answers the four requests the app makes, over the accounts and catchers
 * of stubs/backend/accounts.json. What the app sends it keeps in memory: each catcher's
 * measurement streams, broadcast streams and command feedback, and each account's messaging
 * token and the state its gateway last reported. The URLs in the app stay as written: -Djdk.net.hosts.file=stubs/backend/hosts points
 * their host names here, and -Djavax.net.ssl.trustStore=stubs/backend/truststore.p12 trusts the
 * certificate of stubs/backend/server.p12 (password changeit).
 *
 * Run alone: java -cp <test classpath> backend.BackEnd (as root, for port 443).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackEnd {
    private static final String DIR = "stubs/backend/";
    private static HttpsServer server;
    private static JSONObject data;
    /** Session tokens issued at login, to the account's user name. */
    private static final Map<String, String> sessions = new HashMap<>();

    private BackEnd() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Back end listening on 127.0.0.1:443");
    }

    /** Starts the server once, then (re)loads the data file and forgets issued tokens. */
    public static synchronized void start() throws Exception {
        if (server == null) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(DIR + "server.p12")) {
                keyStore.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/api/consumer/login.php", exchange(BackEnd::login));
            server.createContext("/api/consumer/sync_v2.php", exchange(BackEnd::sync));
            server.createContext("/api/consumer/activate.php", exchange(BackEnd::activate));
            server.createContext("/api/consumer/disposable_token.php", exchange(BackEnd::disposableToken));
            server.start();
        }
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "accounts.json")), StandardCharsets.UTF_8));
        sessions.clear();
    }

    /** The catcher with this id (12 hex digits), as the back end holds it now. */
    public static synchronized JSONObject catcher(String uid) {
        JSONArray catchers = data.optJSONArray("catchers");
        for (int i = 0; i < catchers.length(); i++) {
            if (catchers.optJSONObject(i).optString("uid").equalsIgnoreCase(uid)) {
                return catchers.optJSONObject(i);
            }
        }
        return null;
    }

    public static synchronized JSONObject account(String username) {
        JSONArray accounts = data.optJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.optJSONObject(i).optString("username").equals(username)) {
                return accounts.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject account(String username, String password) {
        JSONObject account = account(username);
        return account != null && account.optString("password").equals(password) ? account : null;
    }

    private interface Handler {
        /** Answers the request: an HTTP status, and a body unless it is null. */
        Reply handle(HttpExchange exchange, JSONObject request) throws JSONException;
    }

    private static final class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private static HttpHandler exchange(Handler handler) {
        return exchange -> {
            Reply reply;
            try {
                InputStream in = exchange.getRequestBody();
                if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    in = new GZIPInputStream(in);
                }
                JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                synchronized (BackEnd.class) {
                    reply = handler.handle(exchange, request);
                }
            } catch (JSONException e) {
                reply = new Reply(400, null);
            }
            if (reply.body == null) {
                exchange.sendResponseHeaders(reply.status, -1);
            } else {
                byte[] body = reply.body.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(reply.status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        };
    }

    private static String uid(long deviceUid) {
        return String.format("%012X", deviceUid);
    }

    /** One entry per catcher of the account, as login and sync answer. */
    private static JSONObject deviceDatasets(String username) throws JSONException {
        JSONArray datasets = new JSONArray();
        JSONArray catchers = data.getJSONArray("catchers");
        for (int i = 0; i < catchers.length(); i++) {
            JSONObject catcher = catchers.getJSONObject(i);
            if (!username.equals(catcher.optString("owner"))) {
                continue;
            }
            JSONObject dataset = new JSONObject()
                    .put("deviceUid", Long.parseLong(catcher.getString("uid"), 16))
                    .put("deviceNickname", catcher.getString("nickname"))
                    .put("supports", catcher.optJSONObject("supports"))
                    .put("prioritize", catcher.opt("prioritize"));
            if (catcher.has("commandStream")) {
                dataset.put("commandStream", catcher.getString("commandStream"));
            }
            datasets.put(dataset);
        }
        return new JSONObject().put("deviceDatasets", datasets);
    }

    private static Reply login(HttpExchange exchange, JSONObject request) throws JSONException {
        JSONObject account = account(request.optString("username"), request.optString("password"));
        if (account == null) {
            return new Reply(403, null);
        }
        if (!request.isNull("token")) {
            account.put("pushToken", request.getString("token"));
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, account.getString("username"));
        exchange.getResponseHeaders().set("X-AUTH-TOKEN", token);
        return new Reply(200, deviceDatasets(account.getString("username")));
    }

    private static Reply sync(HttpExchange exchange, JSONObject request) throws JSONException {
        String username = sessions.get(exchange.getRequestHeaders().getFirst("X-AUTH-TOKEN"));
        if (username == null) {
            return new Reply(403, null);
        }
        if (!request.isNull("token")) {
            account(username).put("pushToken", request.getString("token"));
        }
        account(username).put("gatewayDebug", request.opt("debug"));
        JSONArray datasets = request.optJSONArray("deviceDatasets");
        for (int i = 0; datasets != null && i < datasets.length(); i++) {
            JSONObject dataset = datasets.getJSONObject(i);
            JSONObject catcher = catcher(uid(dataset.getLong("deviceUid")));
            if (catcher == null || !username.equals(catcher.optString("owner"))) {
                continue;
            }
            JSONArray measurements = dataset.optJSONArray("measurementStreams");
            for (int m = 0; measurements != null && m < measurements.length(); m++) {
                kept(catcher, "measurementStreams").put(measurements.getJSONObject(m));
            }
            if (dataset.has("broadcastStream")) {
                kept(catcher, "broadcastStreams").put(new JSONObject()
                        .put("data", dataset.getString("broadcastStream"))
                        .put("time", dataset.optLong("broadcastTime"))
                        .put("rssi", dataset.opt("rssi")));
            }
            JSONArray feedback = dataset.optJSONArray("commandFeedbackStreams");
            for (int f = 0; feedback != null && f < feedback.length(); f++) {
                kept(catcher, "commandFeedback").put(feedback.getString(f));
                if (catcher.has("commandStream") && Arrays.equals(
                        Base64.getDecoder().decode(feedback.getString(f)),
                        Base64.getDecoder().decode(catcher.getString("commandStream")))) {
                    catcher.remove("commandStream");
                }
            }
        }
        return new Reply(200, deviceDatasets(username));
    }

    private static JSONArray kept(JSONObject catcher, String name) throws JSONException {
        if (!catcher.has(name)) {
            catcher.put(name, new JSONArray());
        }
        return catcher.getJSONArray(name);
    }

    private static Reply activate(HttpExchange exchange, JSONObject request) throws JSONException {
        String username = sessions.get(exchange.getRequestHeaders().getFirst("X-AUTH-TOKEN"));
        JSONObject catcher = catcher(uid(request.getLong("id")));
        int status;
        if (username == null) {
            status = 4;
        } else if (catcher == null) {
            status = 3;
        } else if (username.equals(catcher.optString("owner"))) {
            status = 1;
        } else if (!catcher.isNull("owner")) {
            status = 2;
        } else {
            catcher.put("owner", username);
            catcher.put("nickname", request.optString("name"));
            status = 0;
        }
        return new Reply(200, new JSONObject().put("status", status));
    }

    private static Reply disposableToken(HttpExchange exchange, JSONObject request) throws JSONException {
        if (account(request.optString("username"), request.optString("password")) == null) {
            return new Reply(403, null);
        }
        return new Reply(200, new JSONObject().put("token", UUID.randomUUID().toString()));
    }
}
