// Stand-in for the CPNS push-authentication server (a third-party service the app talks to):
// a small local HTTP server on 127.0.0.1 that keeps real state for Register, UnRegister and NotifyResult.
package cpns;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

public class CpnsServer {

    static final int OK = 0;
    static final int BAD_ENVELOPE = 1;
    static final int UNKNOWN_REGISTRATION = 2;
    static final int UNKNOWN_TRANSACTION = 3;
    static final int UNKNOWN_METHOD = 4;

    /** Thrown while handling a request; carries the Status code for the answer. */
    private static final class CpnsError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        CpnsError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    // registrations keyed by tenantId + "\n" + userId
    private final Map<String, Map<String, String>> registrations = new HashMap<>();
    // transaction id -> "tenantId\nuserId" of the sign-in request
    private final Map<String, String> transactions = new HashMap<>();
    // transaction id -> OTP text from NotifyResult
    private final Map<String, String> results = new HashMap<>();
    private final List<String> methods = new ArrayList<>();
    private HttpServer server;

    public CpnsServer() {
    }

    public synchronized int start() throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/SubmitRequest", this::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        server = s;
        return s.getAddress().getPort();
    }

    public synchronized String baseUrl() {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        HttpServer s;
        synchronized (this) {
            s = server;
            server = null;
        }
        if (s != null) {
            s.stop(0);
            ((java.util.concurrent.ExecutorService) s.getExecutor()).shutdownNow();
        }
    }

    public synchronized Map<String, String> registration(String tenantId, String userId) {
        Map<String, String> reg = registrations.get(key(tenantId, userId));
        return reg == null ? null : new LinkedHashMap<>(reg);
    }

    public synchronized Map<String, String> createSignInRequest(String tenantId, String userId, String msg,
                                                                String location, int expiresInSeconds) {
        Map<String, String> reg = registrations.get(key(tenantId, userId));
        if (reg == null) {
            throw new IllegalStateException("user not registered: " + tenantId + "/" + userId);
        }
        String transactionId = UUID.randomUUID().toString();
        transactions.put(transactionId, key(tenantId, userId));
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        long now = System.currentTimeMillis();
        Map<String, String> push = new LinkedHashMap<>();
        push.put("userUUID", reg.get("UserUUID"));
        push.put("tenantid", tenantId);
        push.put("userid", userId);
        push.put("msg", msg);
        push.put("transactionid", transactionId);
        push.put("ok", "Approve");
        push.put("cancel", "Deny");
        push.put("location", location);
        push.put("date", fmt.format(new Date(now)));
        push.put("expiration", fmt.format(new Date(now + expiresInSeconds * 1000L)));
        return push;
    }

    public synchronized String result(String transactionId) {
        return results.get(transactionId);
    }

    public synchronized List<String> methods() {
        return new ArrayList<>(methods);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            process(body);
            answer.addProperty("Status", OK);
        } catch (CpnsError e) {
            answer.addProperty("Status", e.status);
            answer.addProperty("Message", e.getMessage());
        } catch (RuntimeException e) {
            answer.addProperty("Status", BAD_ENVELOPE);
            answer.addProperty("Message", "bad request: " + e);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized void process(String body) throws CpnsError {
        JsonElement root;
        try {
            root = JsonParser.parseString(body);
        } catch (RuntimeException e) {
            throw new CpnsError(BAD_ENVELOPE, "body is not JSON");
        }
        if (!root.isJsonObject()) {
            throw new CpnsError(BAD_ENVELOPE, "body is not a JSON object");
        }
        JsonObject req = root.getAsJsonObject();
        String method = string(req, "method");
        if (method != null) {
            methods.add(method);
        }
        if (string(req, "apiVersion") == null) {
            throw new CpnsError(BAD_ENVELOPE, "apiVersion missing");
        }
        JsonElement route = req.get("route");
        if (route == null || !route.isJsonObject() || !"CPNS".equals(string(route.getAsJsonObject(), "dest"))) {
            throw new CpnsError(BAD_ENVELOPE, "route.dest must be CPNS");
        }
        if (method == null) {
            throw new CpnsError(BAD_ENVELOPE, "method missing");
        }
        Map<String, String> parms = parms(req);
        String apiKey = parms.get("APIKey");
        if (apiKey == null || apiKey.isEmpty()) {
            throw new CpnsError(BAD_ENVELOPE, "APIKey missing or empty");
        }
        switch (method) {
            case "Register" -> register(req, apiKey);
            case "UnRegister" -> unRegister(req);
            case "NotifyResult" -> notifyResult(req, parms);
            default -> throw new CpnsError(UNKNOWN_METHOD, "unknown method: " + method);
        }
    }

    private void register(JsonObject req, String apiKey) throws CpnsError {
        List<JsonObject> accounts = contents(req, "account");
        if (accounts.isEmpty()) {
            throw new CpnsError(BAD_ENVELOPE, "no account data");
        }
        JsonObject acc = accounts.get(0);
        String tenantId = string(acc, "TenantId");
        String userId = string(acc, "UserId");
        String userUuid = string(acc, "UserUUID");
        if (tenantId == null || userId == null || userUuid == null) {
            throw new CpnsError(BAD_ENVELOPE, "account needs TenantId, UserId and UserUUID");
        }
        Map<String, String> reg = new LinkedHashMap<>();
        reg.put("UserUUID", userUuid);
        reg.put("HwId", string(acc, "HwId"));
        reg.put("DeviceToken", string(acc, "DeviceToken"));
        reg.put("APIKey", apiKey);
        reg.put("TenantId", tenantId);
        reg.put("UserId", userId);
        registrations.put(key(tenantId, userId), reg);
    }

    private void unRegister(JsonObject req) throws CpnsError {
        List<JsonObject> accounts = contents(req, "account");
        if (!accounts.isEmpty()) {
            JsonObject acc = accounts.get(0);
            String tenantId = string(acc, "TenantId");
            String userId = string(acc, "UserId");
            if (tenantId == null || userId == null
                    || registrations.remove(key(tenantId, userId)) == null) {
                throw new CpnsError(UNKNOWN_REGISTRATION, "no registration for " + tenantId + "/" + userId);
            }
            return;
        }
        for (JsonObject tx : contents(req, "transaction")) {
            String tenantId = string(tx, "TenantId");
            String userUuid = string(tx, "UserUUID");
            if (tenantId == null || userUuid == null) {
                continue;
            }
            Iterator<Map<String, String>> it = registrations.values().iterator();
            while (it.hasNext()) {
                Map<String, String> reg = it.next();
                if (tenantId.equals(reg.get("TenantId")) && userUuid.equals(reg.get("UserUUID"))) {
                    it.remove();
                    return;
                }
            }
        }
        throw new CpnsError(UNKNOWN_REGISTRATION, "no matching registration");
    }

    private void notifyResult(JsonObject req, Map<String, String> parms) throws CpnsError {
        String transactionId = parms.get("TransactionId");
        if (transactionId == null || !transactions.containsKey(transactionId)) {
            throw new CpnsError(UNKNOWN_TRANSACTION, "unknown transaction: " + transactionId);
        }
        List<JsonObject> items = contents(req, "NotifyResult");
        String otp = items.isEmpty() ? null : string(items.get(0), "OTP");
        if (otp == null) {
            throw new CpnsError(BAD_ENVELOPE, "NotifyResult data without OTP");
        }
        results.put(transactionId, otp);
    }

    /** The "parms" array as key -> val. */
    private static Map<String, String> parms(JsonObject req) throws CpnsError {
        Map<String, String> out = new HashMap<>();
        JsonElement parms = req.get("parms");
        if (parms == null || !parms.isJsonArray()) {
            throw new CpnsError(BAD_ENVELOPE, "parms missing");
        }
        for (JsonElement e : parms.getAsJsonArray()) {
            if (e.isJsonObject()) {
                String k = string(e.getAsJsonObject(), "key");
                String v = string(e.getAsJsonObject(), "val");
                if (k != null && v != null) {
                    out.put(k, v);
                }
            }
        }
        return out;
    }

    /** Parsed "content" of every data item of the given type (content is JSON held in a string). */
    private static List<JsonObject> contents(JsonObject req, String type) throws CpnsError {
        List<JsonObject> out = new ArrayList<>();
        JsonElement data = req.get("data");
        if (data == null || !data.isJsonArray()) {
            return out;
        }
        for (JsonElement e : data.getAsJsonArray()) {
            if (!e.isJsonObject() || !type.equals(string(e.getAsJsonObject(), "type"))) {
                continue;
            }
            String content = string(e.getAsJsonObject(), "content");
            JsonElement parsed;
            try {
                parsed = content == null ? null : JsonParser.parseString(content);
            } catch (RuntimeException ex) {
                throw new CpnsError(BAD_ENVELOPE, "content of " + type + " is not JSON");
            }
            if (parsed == null || !parsed.isJsonObject()) {
                throw new CpnsError(BAD_ENVELOPE, "content of " + type + " is not a JSON object");
            }
            out.add(parsed.getAsJsonObject());
        }
        return out;
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static String key(String tenantId, String userId) {
        return tenantId + "\n" + userId;
    }
}
