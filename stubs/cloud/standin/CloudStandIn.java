/*
 * Stand-in for the Doit cloud, which can't be had here: a small HTTPS server on 127.0.0.1:443 that
 * answers, computed from each request, the routes the app calls, in the shapes CloudClient checks.
 * A JVM hosts file sends api.service.example, speech-relay.example and workspace.example here, and
 * a trust store made at build time holds its certificate (see README).
 *
 * - Sign-in is a plain stand-in: the pairing page on workspace.example approves at once as this
 *   server's one account and redirects to doitflow://pair with a fresh one-time code bound to the
 *   PKCE challenge; /pairings/exchange spends it for a token and a new device id.
 * - Billing is a stand-in that answers unpaid: paid-only routes (delegation submit, dictation
 *   format and stream sessions, chat turns) answer 402 subscription_required while the account is not in paidUsers.
 * - The agent behind delegations can't be rebuilt. Each GET /events moves every open task of the
 *   account one step: queued, running, then a final state chosen by plain rules on the
 *   instruction's first sentence (the "不…提醒" later in the app's memory prompts asks for nothing):
 *   "失败" fails; "补充" needs input; "批准" awaits approval with a draft (approve finishes it, reject
 *   cancels it); "提醒" gives a reminder due in the "N分钟后" it names (else 60
 *   minutes); "草稿" a draft; "调研" research; anything else an answer that restates the
 *   instruction and cites the sources it was given.
 * - Chat (ChatStandIn) answers under /chat.
 * - Dictation streams go to SpeechRelay on speech-relay.example.
 * - /dictations/format cleans the given text by plain rules: spaces folded, filler words dropped,
 *   the custom words applied and a final mark added.
 *
 * Start it on its own (as root, for port 443): see README.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudStandIn {
    static final String PREFIX = "/api/v1/flow-native";
    /** The account the sign-in stand-in approves as. */
    public final String userId = UUID.randomUUID().toString();
    public final String workspaceId = UUID.randomUUID().toString();
    /** Billing answers unpaid for every user not in this set. */
    public final Set<String> paidUsers = ConcurrentHashMap.newKeySet();
    /** Every request line served, "METHOD path", for tests to read. */
    public final List<String> log = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> codes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> tasks = new LinkedHashMap<>();
    private final Map<String, JSONObject> commands = new ConcurrentHashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final ChatStandIn chat = new ChatStandIn();
    private final SpeechRelay relay = new SpeechRelay();
    private HttpsServer server;

    public static void main(String[] args) throws Exception {
        new CloudStandIn().start(args.length > 0 ? args[0] : "target/res/standin.p12");
        System.out.println("cloud stand-in listening on 127.0.0.1:443");
    }

    public CloudStandIn start(String keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) { keys.load(in, "standin".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        relay.start(tls.getSocketFactory());
        return this;
    }

    public void stop() {
        server.stop(0);
        try {
            relay.stop();
        } catch (IOException ignored) {
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            log.add(method + " " + path + (query == null ? "" : "?" + query));
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            Map<String, String> params = params(query);
            if (path.equals("/zh-CN/flow-native/pair")) {
                pairingPage(exchange, params);
                return;
            }
            if (!path.startsWith(PREFIX + "/") || !"doit-flow-v1".equals(exchange.getRequestHeaders().getFirst("X-Doit-Client"))) {
                send(exchange, 400, error("bad_request"));
                return;
            }
            String route = path.substring(PREFIX.length());
            if (method.equals("POST") && route.equals("/pairings/exchange")) {
                send(exchange, exchange(body));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            JSONObject session = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
            if (session == null || session.optBoolean("revoked") || session.getLong("expires_at") <= System.currentTimeMillis()) {
                send(exchange, 401, error("native_session_required"));
                return;
            }
            if (!session.getString("user_id").equals(exchange.getRequestHeaders().getFirst("X-Expected-User-Id"))
                    || !session.getString("workspace_id").equals(exchange.getRequestHeaders().getFirst("X-Expected-Workspace-Id"))) {
                send(exchange, 409, error("native_scope_changed"));
                return;
            }
            synchronized (this) {
                boolean paid = paidUsers.contains(session.getString("user_id"));
                Reply chatReply = route.startsWith("/chat/") ? chat.route(method, route.substring(5)
                        + (query == null ? "" : "?" + query), params, body, session, paid) : null;
                send(exchange, route.startsWith("/chat/") ? (chatReply == null ? new Reply(404, error("not_found")) : chatReply)
                        : route(method, route, params, body, session, auth.substring(7)));
            }
        } catch (Exception e) {
            send(exchange, 500, error("stand_in_error"));
        }
    }

    /** A reply: status and body (null for none). */
    static final class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private Reply route(String method, String route, Map<String, String> params, JSONObject body,
            JSONObject session, String token) throws Exception {
        boolean paid = paidUsers.contains(session.getString("user_id"));
        if (route.equals("/session")) {
            if (method.equals("DELETE")) {
                session.put("revoked", true);
                return new Reply(204, null);
            }
            return new Reply(200, new JSONObject().put("user_id", session.get("user_id"))
                    .put("workspace_id", session.get("workspace_id")).put("device_id", session.get("device_id"))
                    .put("expires_at", session.get("expires_at")));
        }
        if (route.equals("/subscription")) {
            return new Reply(200, new JSONObject().put("enabled", true).put("amount_minor", 3500).put("plan", "doit_monthly")
                    .put("currency", "CNY").put("interval", "month").put("status", paid ? "active" : "inactive")
                    .put("access_until", paid ? OffsetDateTime.now(ZoneOffset.ofHours(8)).plusMonths(1).withNano(0).toString() : JSONObject.NULL));
        }
        if (route.equals("/dictations/format") && method.equals("POST")) {
            if (!paid) return new Reply(402, error("subscription_required"));
            return new Reply(200, new JSONObject().put("raw_text", body.getString("text"))
                    .put("text", format(body.getString("text"), body.optJSONArray("custom_words"))).put("requires_review", false));
        }
        if (route.equals("/dictations/stream-sessions") && method.equals("POST")) {
            if (!paid) return new Reply(402, error("subscription_required"));
            return new Reply(201, relay.open(session));
        }
        if (route.equals("/delegations") && method.equals("POST")) {
            if (!paid) return new Reply(402, error("subscription_required"));
            String id = body.getString("run_id");
            JSONObject task = tasks.get(id);
            if (task == null) {
                task = new JSONObject().put("delegation_id", id).put("status", "queued").put("stage", "queued").put("version", 1)
                        .put("result", JSONObject.NULL).put("sources", new JSONArray()).put("error_code", JSONObject.NULL)
                        .put("instruction", body.getString("instruction")).put("updated_at", now())
                        .put("owner", owner(session)).put("request", body);
                tasks.put(id, task);
                event(task);
            }
            return new Reply(202, snapshot(task));
        }
        if (route.startsWith("/delegations/")) {
            String[] part = route.split("/");
            JSONObject task = tasks.get(part[2]);
            if (task == null || !task.getString("owner").equals(owner(session))) return new Reply(404, error("delegation_not_found"));
            if (part.length == 3) return new Reply(200, snapshot(task));
            return command(task, part[3], body);
        }
        if (route.equals("/events") && params.containsKey("after")) {
            for (JSONObject task : new ArrayList<>(tasks.values())) {
                if (task.getString("owner").equals(owner(session))) advance(task);
            }
            long after = Long.parseLong(params.get("after"));
            JSONArray page = new JSONArray();
            for (JSONObject event : events) {
                if (event.getString("owner").equals(owner(session)) && event.getLong("cursor") > after && page.length() < 100) {
                    page.put(new JSONObject().put("cursor", event.get("cursor")).put("delegation_id", event.get("delegation_id"))
                            .put("notify", event.get("notify")));
                }
            }
            return new Reply(200, new JSONObject().put("events", page).put("has_more", false));
        }
        return new Reply(404, error("not_found"));
    }

    private Reply command(JSONObject task, String kind, JSONObject body) throws Exception {
        String commandId = body.getString("command_id");
        if (commands.containsKey(commandId)) return new Reply(200, snapshot(task));
        String status = task.getString("status");
        boolean cancel = kind.equals("cancel");
        JSONObject result = task.optJSONObject("result");
        boolean open = cancel ? List.of("queued", "running", "awaiting_approval", "needs_input").contains(status)
                || ("done".equals(status) && "reminder_scheduled".equals(task.optString("stage")) && result != null
                && result.optJSONObject("reminder") != null
                && "scheduled".equals(result.getJSONObject("reminder").optString("state")))
                : "awaiting_approval".equals(status);
        if (!open) return new Reply(409, error("delegation_not_active"));
        if (body.optLong("expected_version") != task.getLong("version")) return new Reply(409, error("delegation_version_changed"));
        commands.put(commandId, body);
        if (cancel || "reject".equals(body.optString("decision"))) {
            set(task, "cancelled", "cancelled", null, null);
        } else if ("reminder".equals(result.getString("kind"))) {
            set(task, "done", "reminder_scheduled", result, null);
        } else {
            set(task, "done", "done", new JSONObject().put("kind", "draft").put("text", result.getString("text")), null);
        }
        return new Reply(200, snapshot(task));
    }

    /** One step of the agent stand-in: queued, running, then the state the instruction asks for. */
    private void advance(JSONObject task) throws Exception {
        String status = task.getString("status");
        String instruction = task.getString("instruction").split("[\n。]", 2)[0];
        if (status.equals("queued")) {
            set(task, "running", "running", null, null);
        } else if (status.equals("running")) {
            if (instruction.contains("失败")) set(task, "failed", "failed", null, "agent_failed");
            else if (instruction.contains("补充")) set(task, "needs_input", "needs_input", null, null);
            else if (instruction.contains("批准")) {
                set(task, "awaiting_approval", "awaiting_approval", instruction.contains("提醒") ? reminder(instruction)
                        : new JSONObject().put("kind", "draft").put("text", "待你批准：" + instruction), null);
            } else if (instruction.contains("提醒")) {
                set(task, "done", "reminder_scheduled", reminder(instruction), null);
            } else {
                String kind = instruction.contains("草稿") ? "draft" : instruction.contains("调研") ? "research" : "answer";
                JSONArray cited = new JSONArray();
                JSONArray context = task.getJSONObject("request").optJSONArray("context");
                for (int i = 0; context != null && i < context.length(); i++) cited.put(context.getJSONObject(i).getString("source_id"));
                set(task, "done", "done", new JSONObject().put("kind", kind).put("source_ids", cited)
                        .put("text", ("draft".equals(kind) ? "草稿：" : "关于“") + instruction
                                + ("draft".equals(kind) ? "" : "”：已根据 " + cited.length() + " 条来源整理。")), null);
            }
        }
    }

    /** A reminder result due in the "N分钟后" the instruction names, else in 60 minutes. */
    private static JSONObject reminder(String instruction) throws Exception {
        Matcher minutes = Pattern.compile("(\\d+)\\s*分钟后").matcher(instruction);
        OffsetDateTime due = OffsetDateTime.now(ZoneOffset.ofHours(8)).withNano(0)
                .plusMinutes(minutes.find() ? Long.parseLong(minutes.group(1)) : 60);
        String title = instruction.replaceAll("\\d+\\s*分钟后|提醒我?|批准", "").trim();
        return new JSONObject().put("kind", "reminder").put("text", "已安排提醒：" + title)
                .put("reminder", new JSONObject().put("state", "scheduled").put("due_at", due.toString())
                        .put("title", title.isEmpty() ? instruction : title));
    }

    private void set(JSONObject task, String status, String stage, JSONObject result, String error) throws Exception {
        task.put("status", status).put("stage", stage).put("version", task.getLong("version") + 1).put("updated_at", now())
                .put("result", result == null ? (status.equals("done") ? task.get("result") : JSONObject.NULL) : result)
                .put("error_code", error == null ? JSONObject.NULL : error);
        event(task);
    }

    private void event(JSONObject task) throws Exception {
        boolean notify = "completion".equals(task.getJSONObject("request").optString("notification_policy"))
                && List.of("done", "failed", "needs_input", "awaiting_approval").contains(task.getString("status"));
        events.add(new JSONObject().put("cursor", events.size() + 1).put("delegation_id", task.get("delegation_id"))
                .put("notify", notify).put("owner", task.get("owner")));
    }

    private static JSONObject snapshot(JSONObject task) throws Exception {
        JSONObject copy = new JSONObject(task.toString());
        copy.remove("owner");
        copy.remove("request");
        return copy;
    }

    private Reply exchange(JSONObject body) throws Exception {
        JSONObject code = codes.remove(body.optString("code"));
        if (code == null || code.getLong("expires_at") < System.currentTimeMillis()) return new Reply(400, error("pairing_code_invalid"));
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(body.optString("code_verifier").getBytes(StandardCharsets.US_ASCII)));
        if (!challenge.equals(code.getString("challenge"))) return new Reply(400, error("pairing_verifier_mismatch"));
        String token = random(32);
        JSONObject session = new JSONObject().put("user_id", userId).put("workspace_id", workspaceId)
                .put("device_id", UUID.randomUUID().toString()).put("expires_at", System.currentTimeMillis() + 30L * 86_400_000L);
        tokens.put(token, session);
        return new Reply(200, new JSONObject(session.toString()).put("token", token).put("token_type", "Bearer"));
    }

    private void pairingPage(HttpExchange exchange, Map<String, String> params) throws Exception {
        String state = params.getOrDefault("state", "");
        String location;
        if (!"doitflow://pair".equals(params.get("redirect_uri")) || !"S256".equals(params.get("code_challenge_method"))
                || params.getOrDefault("code_challenge", "").isEmpty()) {
            location = "doitflow://pair?error=invalid_request&state=" + state;
        } else {
            String code = random(24);
            codes.put(code, new JSONObject().put("challenge", params.get("code_challenge"))
                    .put("expires_at", System.currentTimeMillis() + 5 * 60_000L));
            location = "doitflow://pair?code=" + code + "&state=" + state;
        }
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static String format(String text, JSONArray customWords) throws Exception {
        String value = text.trim().replaceAll("\\s+", " ").replaceAll("(?<=\\p{IsHan}) (?=\\p{IsHan})", "")
                .replaceAll("(?i)\\b(um|uh)\\b\\s*|[嗯呃]+[，,]?", "").trim();
        for (int i = 0; customWords != null && i < customWords.length(); i++) {
            JSONObject word = customWords.optJSONObject(i);
            if (word != null && !word.optString("from").isEmpty()) value = value.replace(word.getString("from"), word.optString("to"));
        }
        if (value.isEmpty()) return text;
        return value.matches(".*[。！？.!?]$") ? value : value + (value.matches(".*\\p{IsHan}.*") ? "。" : ".");
    }

    private String owner(JSONObject session) throws Exception {
        return session.getString("user_id") + ":" + session.getString("workspace_id");
    }

    private static JSONObject error(String code) {
        return new JSONObject(Map.of("error", Map.of("code", code)));
    }

    private static String now() { return OffsetDateTime.now(ZoneOffset.UTC).withNano(0).toString(); }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        new java.security.SecureRandom().nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> out = new LinkedHashMap<>();
        if (query == null) return out;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, new Reply(status, body));
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        byte[] data = reply.body == null ? new byte[0] : reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
    }
}
