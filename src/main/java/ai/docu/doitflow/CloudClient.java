/*
 * Sends calls to the native cloud API only over fixed routes under one origin and prefix, checks
 * the JSON replies and turns unexpected statuses into CloudException. Public methods take a
 * Context, fetch the stored credential through CloudSession.requireCredential and delegate to
 * package-private *With variants. Those variants funnel into request(), which enforces the route
 * pattern, main-thread and cookie checks and the body limits. validateTask then checks task-shaped
 * replies against the id that was asked for. Speech sessions use a separate OkHttp client instead:
 * prepareSpeechSession registers a Call, and executeSpeechSession runs a Call only if it takes it
 * out of that registry, so each prepared Call runs at most once.
 */
package ai.docu.doitflow;

import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small HTTPS/JSON boundary for the native cloud API.  No caller may pass an
 * endpoint, so a Bearer token cannot be followed to another host.
 */
public final class CloudClient {
    public static final String API_ORIGIN = "https://api.service.example";
    public static final String API_PREFIX = "/api/v1/flow-native";
    public static final String PROTOCOL = "doit-flow-v1";
    /**
     * These are the only task statuses validateTask accepts; an absent or unknown status rejects
     * the reply.
     */
    private static final Set<String> STATES = new HashSet<>(Arrays.asList(
            "queued", "running", "done", "failed", "needs_input",
            "awaiting_approval", "cancelled"));

    /**
     * The user-facing message is fixed at construction from message(status, code).
     */
    public static final class CloudException extends IOException {
        public final int status;
        public final String code;
        public final boolean retryable;
        CloudException(int status, String code) {
            super(message(status, code));
            this.status = status;
            this.code = code;
            // For example, 503 or 429 is retryable, while 401, 409 or 422 is not.
            this.retryable = status == 408 || status == 429 || status >= 500;
        }
    }

    private CloudClient() {}

    /**
     * Speech session requests go through a dedicated HTTP/1.1 client that
     * carries no Cookie jar, cannot follow redirects and never retries.  The
     * interceptor only lets the stream-session request on the API host and the
     * stream upgrade on the relay host through; the caller may not select a URL.
     */
    private static final OkHttpClient SPEECH_HTTP = new OkHttpClient.Builder()
            .cookieJar(CookieJar.NO_COOKIES)
            .followRedirects(false)
            .followSslRedirects(false)
            .protocols(Collections.singletonList(Protocol.HTTP_1_1))
            .retryOnConnectionFailure(false)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .pingInterval(15, TimeUnit.SECONDS)
            .addInterceptor(chain -> {
                Request request = chain.request();
                String path = request.url().encodedPath();
                // Only two shapes pass: a POST to the exact stream-sessions path, or a GET to a
                // stream path that ends in exactly 36 hex digits or hyphens.
                boolean submit = "POST".equals(request.method()) &&
                        path.equals(API_PREFIX + "/dictations/stream-sessions");
                boolean read = "GET".equals(request.method()) &&
                        path.matches(API_PREFIX + "/dictations/stream/[a-fA-F0-9-]{36}");
                // The URL must also be HTTPS on port 443, on the API host for the submit and on the
                // relay host for the stream upgrade, with no user info, query or fragment. It must
                // carry the PROTOCOL client header and no Cookie, Origin or Sec-Fetch-Site header.
                // Any mismatch throws before the request leaves the client.
                if (!"https".equals(request.url().scheme()) ||
                        !(read ? "speech-relay.example" : "api.service.example").equals(request.url().host()) ||
                        request.url().port() != 443 ||
                        !request.url().username().isEmpty() ||
                        !request.url().password().isEmpty() ||
                        request.url().encodedQuery() != null ||
                        request.url().encodedFragment() != null ||
                        (!submit && !read) || !PROTOCOL.equals(request.header("X-Doit-Client")) ||
                        request.header("Cookie") != null || request.header("Origin") != null ||
                        request.header("Sec-Fetch-Site") != null) {
                    throw new IOException("语音传输目的地或请求不在允许范围");
                }
                return chain.proceed(request);
            }).build();
    /**
     * Holds Calls built by prepareSpeechSession, with weak keys so a prepared but never executed
     * Call can be collected. The set is guarded by synchronizing on itself because WeakHashMap is
     * not thread-safe.
     */
    private static final Set<Call> SPEECH_CALLS = Collections.newSetFromMap(new WeakHashMap<>());

    public static JSONObject submit(Context context, JSONObject command) throws IOException {
        return submitWith(CloudSession.requireCredential(context), command);
    }

    static JSONObject submitWith(CloudSession.Credential credential, JSONObject command)
            throws IOException {
        String runId = command.optString("run_id");
        // The command's run_id must be a UUID, and the 202 reply is accepted only if its
        // delegation_id equals that same run_id.
        requireUuid(runId);
        return validateTask(request("POST", "/delegations", command, credential, 202), runId);
    }

    public static JSONObject session(Context context) throws IOException {
        return sessionWith(CloudSession.requireCredential(context));
    }

    static JSONObject sessionWith(CloudSession.Credential credential) throws IOException {
        JSONObject session = request("GET", "/session", null, credential, 200);
        // The session must still match the stored user, workspace and device. Otherwise it fails
        // as 409 native_scope_changed, which message() maps to the scope text because the code
        // contains "scope".
        if (!credential.userId.equals(session.optString("user_id")) ||
                !credential.workspaceId.equals(session.optString("workspace_id")) ||
                !credential.deviceId.equals(session.optString("device_id"))) {
            throw new CloudException(409, "native_scope_changed");
        }
        return session;
    }

    public static JSONObject read(Context context, String delegationId) throws IOException {
        return readWith(CloudSession.requireCredential(context), delegationId);
    }

    static JSONObject readWith(CloudSession.Credential credential, String delegationId)
            throws IOException {
        requireUuid(delegationId);
        return validateTask(request("GET", "/delegations/" + delegationId, null, credential, 200),
                delegationId);
    }

    public static JSONObject events(Context context, long cursor) throws IOException {
        return eventsWith(CloudSession.requireCredential(context), cursor);
    }

    static JSONObject eventsWith(CloudSession.Credential credential, long cursor)
            throws IOException {
        // Only a non-negative cursor can form a route that matches the events pattern in
        // request(), which allows digits only.
        if (cursor < 0) throw new IOException("事件游标无效");
        JSONObject result = request("GET",
                "/events?after=" + cursor + "&limit=100", null, credential, 200);
        // A 200 reply without an events array is still refused.
        if (result.optJSONArray("events") == null) throw new IOException("云端事件响应格式无效");
        return result;
    }

    public static JSONObject cancel(Context context, String delegationId, String commandId,
            long expectedVersion) throws IOException {
        return command(context, delegationId, commandId, expectedVersion, null);
    }

    public static JSONObject approve(Context context, String delegationId, String commandId,
            long expectedVersion, boolean approved) throws IOException {
        // cancel passes a null decision, which commandWith uses to choose the /cancel route and to
        // leave out the decision field.
        return command(context, delegationId, commandId, expectedVersion, approved ? "approve" : "reject");
    }

    private static JSONObject command(Context context, String delegationId, String commandId,
            long expectedVersion, String decision) throws IOException {
        return commandWith(CloudSession.requireCredential(context), delegationId, commandId,
                expectedVersion, decision);
    }

    static JSONObject commandWith(CloudSession.Credential credential, String delegationId,
            String commandId, long expectedVersion, String decision) throws IOException {
        requireUuid(delegationId);
        requireUuid(commandId);
        // A version below 1 means the caller has not synced the task, so the command is refused
        // before any request is sent.
        if (expectedVersion < 1) throw new IOException("请先同步并核对当前任务版本");
        try {
            JSONObject body = new JSONObject()
                    .put("command_id", commandId)
                    .put("expected_version", expectedVersion);
            if (decision != null) body.put("decision", decision);
            return validateTask(request("POST", "/delegations/" + delegationId +
                    (decision == null ? "/cancel" : "/approval"), body, credential, 200),
                    delegationId);
        } catch (JSONException e) { throw new IOException("任务命令无法整理", e); }
    }

    static JSONObject exchange(String pairingCode, String verifier) throws IOException {
        try {
            // No credential is passed, so no Authorization or expected-id headers are sent; the
            // code and verifier travel only in the JSON body.
            return request("POST", "/pairings/exchange", new JSONObject()
                    .put("code", pairingCode).put("code_verifier", verifier), null, 200);
        } catch (JSONException e) { throw new IOException("连接数据无法整理", e); }
    }

    static void revoke(CloudSession.Credential credential) throws IOException {
        // A 204 reply normally has no body, so request() returns an empty object, which is
        // discarded here.
        request("DELETE", "/session", null, credential, 204);
    }

    static OkHttpClient speechHttp() {
        return SPEECH_HTTP;
    }

    static Call prepareSpeechSession(JSONObject request, CloudSession.Credential credential)
            throws IOException {
        // This is checked again in executeSpeechSession because a process-wide handler could be
        // installed between preparing and executing.
        if (CookieHandler.getDefault() != null) {
            throw new IOException("原生传输存在 Cookie 处理器，已拒绝发送");
        }
        // An invalidated or expired credential, compared against wall-clock milliseconds, fails
        // locally as 401 without any request.
        if (credential == null || credential.invalid ||
                credential.expiresAt <= System.currentTimeMillis()) {
            throw new CloudException(401, "native_session_required");
        }
        if (request == null) throw new IOException("语音会话请求缺少内容");
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        // The limit is 512 KiB of UTF-8 bytes, the same cap request() applies.
        if (body.length > 512 * 1024) throw new IOException("待发送内容过大，请缩小选择范围");
        Request okRequest = new Request.Builder()
                .url(API_ORIGIN + API_PREFIX + "/dictations/stream-sessions")
                .header("X-Doit-Client", PROTOCOL)
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store")
                .header("Authorization", "Bearer " + credential.token)
                .header("X-Expected-User-Id", credential.userId)
                .header("X-Expected-Workspace-Id", credential.workspaceId)
                .post(RequestBody.create(body,
                        MediaType.get("application/json; charset=utf-8")))
                .build();
        Call call = SPEECH_HTTP.newCall(okRequest);
        // Only registered Calls are accepted by executeSpeechSession; a Call built directly on
        // speechHttp() is refused there.
        synchronized (SPEECH_CALLS) { SPEECH_CALLS.add(call); }
        return call;
    }

    static JSONObject executeSpeechSession(Call call) throws IOException {
        // call.execute() blocks, so running on the main looper is refused.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("云端请求必须在后台线程执行");
        }
        if (call == null) throw new IOException("语音会话请求无效");
        synchronized (SPEECH_CALLS) {
            // remove() returns false for an unknown Call or one that was already executed, so each
            // prepared Call runs once.
            if (!SPEECH_CALLS.remove(call)) throw new IOException("语音会话请求不在允许范围");
        }
        if (CookieHandler.getDefault() != null) {
            // The Call is cancelled as well, since it has already left the registry and can no
            // longer pass the check above.
            call.cancel();
            throw new IOException("原生传输存在 Cookie 处理器，已拒绝发送");
        }
        try (Response response = call.execute()) {
            String text = readBody(response.body() == null ? null : response.body().byteStream());
            JSONObject result = new JSONObject();
            if (!text.trim().isEmpty()) {
                // Unparseable text is an error only on 201; on other statuses the result stays
                // empty and errorCode falls back to http_<status>.
                try { result = new JSONObject(text); } catch (Exception e) {
                    if (response.code() == 201) {
                        throw new IOException("云端返回了无法验证的响应");
                    }
                }
            }
            // Only 201 counts as success. For example, a 400 with {"error":{"code":"bad_audio"}}
            // throws CloudException(400, "bad_audio").
            if (response.code() != 201) {
                throw new CloudException(response.code(), errorCode(result, response.code()));
            }
            return result;
        }
    }

    static JSONObject request(String method, String route, JSONObject body,
            CloudSession.Credential credential, int expectedStatus) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("云端请求必须在后台线程执行");
        }
        // The whole route must match this list: session, subscription, pairing exchange, the
        // dictation paths, delegations with an optional 36-character id and a cancel or approval
        // suffix, and the events query with digits and limit=100.
        if (!route.matches("/(?:session|subscription|pairings/exchange|dictations/(?:stream-sessions|format|sessions/[a-fA-F0-9-]{36})|delegations(?:/[a-fA-F0-9-]{36}(?:/(?:cancel|approval))?)?|events\\?after=[0-9]+&limit=100)")) {
            throw new IOException("云端路径不在允许范围");
        }
        if (CookieHandler.getDefault() != null) {
            throw new IOException("原生传输存在 Cookie 处理器，已拒绝发送");
        }
        HttpURLConnection connection = (HttpURLConnection)
                new URL(API_ORIGIN + API_PREFIX + route).openConnection();
        // A 3xx is not followed, so it never equals an expected status and becomes a
        // CloudException with the redirect message.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestMethod(method);
        connection.setUseCaches(false);
        connection.setRequestProperty("X-Doit-Client", PROTOCOL);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-store");
        // Only exchange passes a null credential among the callers shown.
        if (credential != null) {
            connection.setRequestProperty("Authorization", "Bearer " + credential.token);
            connection.setRequestProperty("X-Expected-User-Id", credential.userId);
            connection.setRequestProperty("X-Expected-Workspace-Id", credential.workspaceId);
        }
        try {
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                if (data.length > 512 * 1024) throw new IOException("待发送内容过大，请缩小选择范围");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                // The Content-Length is fixed at data.length, so the body is streamed without
                // being buffered again.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(data); }
            }
            int status = connection.getResponseCode();
            // Non-2xx bodies come from the error stream, which may be null; readBody turns that
            // into empty text.
            String text = readBody(status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream());
            JSONObject result = new JSONObject();
            if (!text.trim().isEmpty()) {
                try { result = new JSONObject(text); } catch (Exception e) {
                    if (status == expectedStatus) throw new IOException("云端返回了无法验证的响应");
                }
            }
            // Status must equal expectedStatus exactly; for example, a 200 where 202 is expected
            // still throws CloudException(200, ...).
            if (status != expectedStatus) {
                throw new CloudException(status, errorCode(result, status));
            }
            return result;
        } finally {
            // disconnect runs on every path, including size and parse failures.
            connection.disconnect();
        }
    }

    static JSONObject validateTask(JSONObject task, String expectedId) throws IOException {
        // The echoed delegation_id must match, the status must be known and the version must be at
        // least 1. The result may be absent, JSON null or an object.
        if (!expectedId.equals(task.optString("delegation_id")) ||
                !STATES.contains(task.optString("status")) ||
                task.optLong("version") < 1) {
            throw new IOException("云端任务回执无法验证，尚未确认接收");
        }
        Object result = task.opt("result");
        if (result != null && result != JSONObject.NULL && !(result instanceof JSONObject)) {
            throw new IOException("云端结果格式无效");
        }
        // For example, {"status":"done","result":{"kind":"draft","text":" "}} is rejected because
        // the text is blank.
        if ("done".equals(task.optString("status"))) {
            JSONObject value = task.optJSONObject("result");
            if (value == null || value.optString("text").trim().isEmpty() ||
                    !Arrays.asList("answer", "draft", "research", "reminder")
                            .contains(value.optString("kind"))) {
                throw new IOException("完成回执缺少可验证的实际结果");
            }
        }
        return task;
    }

    public static void requireUuid(String value) throws IOException {
        // The value must be in 8-4-4-4-12 hex form in any case, and null fails as well.
        if (value == null || !value.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")) {
            throw new IOException("任务或账号编号无效");
        }
    }

    /** Reads the whole body as UTF-8, closes the stream and refuses more than 2 MiB. */
    private static String readBody(InputStream input) throws IOException {
        if (input == null) return "";
        // Listing input in the try header closes the caller's stream on every exit.
        try (input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // The size is checked after each chunk, so up to 2 MiB plus one 8 KiB buffer is
                // read before the failure.
                if (out.size() > 2 * 1024 * 1024) throw new IOException("云端响应超过保护上限");
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The code is taken from error, else detail.error, else detail itself, else the top level.
     * Anything other than 1 to 100 letters, digits, underscores, colons or hyphens becomes
     * http_<status>; for example, "rate limited" at 429 gives http_429 because of the space.
     */
    static String errorCode(JSONObject body, int status) {
        JSONObject error = body.optJSONObject("error");
        JSONObject detail = body.optJSONObject("detail");
        if (error == null && detail != null) {
            error = detail.optJSONObject("error");
            if (error == null) error = detail;
        }
        String code = (error == null ? body : error).optString("code", "");
        return code.matches("[a-zA-Z0-9_:-]{1,100}") ? code : "http_" + status;
    }

    private static String message(int status, String code) {
        // Subscription errors take precedence over the status cases. Within 409, the order
        // matters: delegation_not_active first, then any code containing "version", then scope,
        // workspace or user, and otherwise the code is shown in the text.
        if (SubscriptionAccess.isAccessError(status, code)) return SubscriptionAccess.message(code);
        if (status == 401) return "云端连接已过期或撤销，请重新连接；任务未切换到其他账号";
        if (status == 409) {
            if ("delegation_not_active".equals(code)) return "这条云端任务已结束，正在核对最新状态；如需再次执行，请重新核对指令创建新任务。";
            if (code.contains("version")) return "任务已有更新，请先同步并核对最新内容，再决定是否继续。";
            if (code.contains("scope") || code.contains("workspace") || code.contains("user")) {
                return "工作台连接发生变化，请核对当前账户后再试。";
            }
            return "任务状态或内容发生变化，请先同步最新结果后再试（" + code + "）";
        }
        if (status == 429) return "云端活跃任务已达限制，本机队列保留，稍后重试";
        if (status == 422) return "请求内容或设备时间不符合云端约定，请核对后重新提交；尚未确认接收";
        if (status == 503) return "云端执行能力暂不可用，尚未确认接收任务（" + code + "）";
        if (status >= 300 && status < 400) return "云端返回了不允许的跳转，已停止请求";
        return "云端请求未成功（" + status + "，" + code + "），没有生成完成结果";
    }
}
