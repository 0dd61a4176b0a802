/*
 * Chat counterpart of CloudClient. Calls go only to CloudClient.API_ORIGIN + API_PREFIX + "/chat"
 * plus a path that ChatPolicy.route allows, with the stored credential and CloudClient's headers,
 * over a dedicated OkHttp client that keeps no cookies and follows no redirects. The epoch changes
 * with every session change, so work started under one account is never written under another.
 * Typed calls validate their replies with ChatPolicy; send registers its call under the turn id
 * while holding ChatStopFence.LOCK, so a stop either refuses it or cancels it.
 */
package ai.docu.doitflow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

final class ChatClient {
    static final String BASE = CloudClient.API_ORIGIN + CloudClient.API_PREFIX + "/chat";
    static final String ACTION_CHANGED = "ai.docu.doitflow.chat.CHANGED";
    /** Every chat write carries an idempotency key, so a call on a dropped connection may retry. */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .cookieJar(CookieJar.NO_COOKIES)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(true)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    /** The app's epoch and the session it last saw, kept per application context. */
    private static final Map<Context, long[]> EPOCHS = new java.util.WeakHashMap<>();
    private static final Map<Context, String> SEEN = new java.util.WeakHashMap<>();
    private static final Set<Call> CALLS = ConcurrentHashMap.newKeySet();
    private static final Map<String, Call> TURNS = new ConcurrentHashMap<>();
    private static Context registeredOn;

    private ChatClient() {}

    static final class Scope {
        final CloudSession.Credential credential;
        final long epoch;

        Scope(CloudSession.Credential credential, long epoch) {
            this.credential = credential;
            this.epoch = epoch;
        }

        String owner() { return ChatStore.scope(credential); }
    }

    static final class Failure extends IOException {
        final int status;
        final String code;

        Failure(int status, String code) {
            super(message(status, code));
            this.status = status;
            this.code = code;
        }
    }

    /**
     * Registers once for session changes: each one moves the epoch, once even when a receiver
     * that ran first already read the new one, and cancels every call.
     */
    static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        if (registeredOn == app) return;
        registeredOn = app;
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                epoch(app);
                cancelNetwork();
                ChatProactive.invalidated(app);
            }
        }, new IntentFilter(CloudSession.ACTION_SESSION_CHANGED), Context.RECEIVER_NOT_EXPORTED);
    }

    /** Also notices a session change in a process that never called init, such as a job's. */
    static long epoch(Context context) {
        Context app = context.getApplicationContext();
        JSONObject s = CloudSession.snapshot(app);
        String now = s.optString("state") + "|" + s.optString("user_id") + "|"
                + s.optString("workspace_id") + "|" + s.optString("device_id") + "|" + s.optLong("expires_at");
        synchronized (EPOCHS) {
            long[] epoch = EPOCHS.computeIfAbsent(app, key -> new long[] {1});
            String before = SEEN.put(app, now);
            if (before != null && !before.equals(now)) epoch[0]++;
            return epoch[0];
        }
    }

    static Scope acquire(Context context) throws IOException {
        long before = epoch(context);
        CloudSession.Credential credential = CloudSession.requireCredential(context);
        if (epoch(context) != before) throw new IOException("账号或设备连接已变化，请重试");
        return new Scope(credential, before);
    }

    static boolean valid(Context context, Scope scope) {
        return scope != null && scope.epoch == epoch(context) && CloudSession.sameScope(context, scope.credential);
    }

    static void require(Context context, Scope scope) throws IOException {
        if (!valid(context, scope)) throw new IOException("账号或设备连接已变化，未写入此结果");
    }

    static void changed(Context context) {
        context.sendBroadcast(new Intent(ACTION_CHANGED).setPackage(context.getPackageName()));
    }

    static String safe(Exception error) {
        if (SubscriptionAccess.isAccessError(error)) {
            for (Throwable e = error; e != null; e = e.getCause()) {
                if (e instanceof Failure) return SubscriptionAccess.message(((Failure) e).code);
                if (e instanceof CloudClient.CloudException) return SubscriptionAccess.message(((CloudClient.CloudException) e).code);
            }
        }
        if (error instanceof JSONException) return "云端回复格式无法验证，未显示此响应";
        String message = error == null ? null : error.getMessage();
        // Only the project's own texts, which are Chinese, are shown; transport errors are not.
        return message != null && message.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN)
                ? message : "云端对话暂时未完成，本机消息已保留";
    }

    static void cancelTurn(String turnId) {
        Call call = turnId == null ? null : TURNS.remove(turnId);
        if (call != null) call.cancel();
    }

    static void cancelNetwork() {
        for (Call call : CALLS) call.cancel();
    }

    static JSONObject request(Context context, Scope scope, String method, String path,
            JSONObject body, int expectedStatus) throws IOException {
        return execute(context, scope, method, path, body, null, expectedStatus);
    }

    static JSONObject getThread(Context context, Scope scope, String threadId) throws IOException {
        CloudClient.requireUuid(threadId);
        JSONObject reply = execute(context, scope, "GET", "/threads/" + threadId, null, null, 200);
        return check(() -> ChatPolicy.thread(reply, scope.credential, threadId, true));
    }

    static JSONObject createThread(Context context, Scope scope, JSONObject createBody) throws IOException {
        String threadId = createBody.optString("thread_id");
        CloudClient.requireUuid(threadId);
        JSONObject reply = execute(context, scope, "POST", "/threads", createBody, null, 200, 201);
        return check(() -> ChatPolicy.thread(reply, scope.credential, threadId, reply.has("messages")));
    }

    static JSONObject send(Context context, Scope scope, String threadId, JSONObject requestBody) throws IOException {
        String turnId = requestBody.optString("turn_id");
        CloudClient.requireUuid(threadId);
        CloudClient.requireUuid(turnId);
        JSONObject reply = execute(context, scope, "POST", "/threads/" + threadId + "/turns", requestBody,
                () -> ChatStopFence.stopped(context, scope.owner(), threadId, turnId) ? null : turnId, 200, 201, 202);
        return check(() -> ChatPolicy.turn(reply, scope.credential, threadId, turnId));
    }

    static JSONObject turn(Context context, Scope scope, String threadId, String turnId) throws IOException {
        CloudClient.requireUuid(turnId);
        JSONObject reply = execute(context, scope, "GET", "/turns/" + turnId, null, null, 200);
        return check(() -> ChatPolicy.turn(reply, scope.credential, threadId, turnId));
    }

    static JSONObject cancel(Context context, Scope scope, String threadId, String turnId,
            JSONObject cancelBody) throws IOException {
        CloudClient.requireUuid(turnId);
        JSONObject reply = execute(context, scope, "POST", "/turns/" + turnId + "/cancel", cancelBody, null, 200, 202);
        return check(() -> ChatPolicy.turn(reply, scope.credential, threadId, turnId));
    }

    static JSONObject action(Context context, Scope scope, String threadId, String turnId,
            String actionId) throws IOException {
        CloudClient.requireUuid(actionId);
        JSONObject reply = execute(context, scope, "GET", "/actions/" + actionId, null, null, 200);
        return checkAction(reply, scope, threadId, turnId, actionId);
    }

    static JSONObject approve(Context context, Scope scope, String threadId, String turnId,
            String actionId, JSONObject body) throws IOException {
        CloudClient.requireUuid(actionId);
        JSONObject reply = execute(context, scope, "POST", "/actions/" + actionId + "/approve", body, null, 200, 202);
        return checkAction(reply, scope, threadId, turnId, actionId);
    }

    private interface Validation { JSONObject run() throws Exception; }

    /** Names the turn a call belongs to, or null when the turn was stopped before it left. */
    private interface TurnGuard { String turn(); }

    private static JSONObject checkAction(JSONObject reply, Scope scope, String threadId, String turnId,
            String actionId) throws IOException {
        JSONObject action = check(() -> ChatPolicy.action(reply, scope.credential, threadId, turnId));
        if (!actionId.equals(action.optString("action_id"))) throw new IOException("云端动作回执无法验证");
        return action;
    }

    private static JSONObject check(Validation validation) throws IOException {
        try {
            return validation.run();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("云端回复格式无法验证，未显示此响应", e);
        }
    }

    private static JSONObject execute(Context context, Scope scope, String method, String path, JSONObject body,
            TurnGuard guard, int... expected) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IOException("云端请求必须在后台线程执行");
        if (!ChatPolicy.route(method, path)) throw new IOException("云端路径不在允许范围");
        if (CookieHandler.getDefault() != null) throw new IOException("原生传输存在 Cookie 处理器，已拒绝发送");
        CloudSession.Credential credential = scope.credential;
        if (credential.invalid || credential.expiresAt <= System.currentTimeMillis()) {
            throw new Failure(401, "native_session_required");
        }
        RequestBody payload = null;
        if (body != null) {
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            if (data.length > 512 * 1024) throw new IOException("待发送内容过大，请缩小内容");
            payload = RequestBody.create(data, MediaType.get("application/json; charset=utf-8"));
        } else if (!"GET".equals(method)) {
            payload = RequestBody.create(new byte[0], null);
        }
        Request request = new Request.Builder().url(BASE + path).method(method, payload)
                .header("X-Doit-Client", CloudClient.PROTOCOL)
                .header("Accept", "application/json")
                .header("Cache-Control", "no-store")
                .header("Authorization", "Bearer " + credential.token)
                .header("X-Expected-User-Id", credential.userId)
                .header("X-Expected-Workspace-Id", credential.workspaceId)
                .build();
        Call call = HTTP.newCall(request);
        String turnId = null;
        if (guard != null) {
            synchronized (ChatStopFence.LOCK) {
                turnId = guard.turn();
                if (turnId == null) throw new IOException("这条消息已停止，未提交");
                TURNS.put(turnId, call);
            }
        }
        CALLS.add(call);
        try (Response response = call.execute()) {
            String text = read(response.body());
            JSONObject result = new JSONObject();
            int status = response.code();
            boolean ok = false;
            for (int e : expected) ok |= e == status;
            if (!text.trim().isEmpty()) {
                try {
                    result = new JSONObject(text);
                } catch (JSONException e) {
                    if (ok) throw new IOException("云端回复格式无法验证，未显示此响应");
                }
            }
            if (!ok) {
                if (status == 401) CloudSession.markInvalid(context);
                throw new Failure(status, CloudClient.errorCode(result, status));
            }
            return result;
        } finally {
            CALLS.remove(call);
            if (turnId != null) TURNS.remove(turnId, call);
        }
    }

    private static String read(ResponseBody body) throws IOException {
        if (body == null) return "";
        try (InputStream in = body.byteStream()) {
            byte[] data = in.readNBytes(8 * 1024 * 1024 + 1);
            if (data.length > 8 * 1024 * 1024) throw new IOException("云端响应超过保护上限");
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static String message(int status, String code) {
        if (SubscriptionAccess.isAccessError(status, code)) return SubscriptionAccess.message(code);
        if (status == 401) return "云端连接已过期或撤销，请重新连接；对话未切换到其他账号";
        if (status == 404) return "云端没有找到这段对话或消息";
        if (status == 409) return "对话或动作已有更新，请刷新核对最新内容后再继续（" + code + "）";
        if (status == 422) return "请求内容不符合云端约定，请核对后重新发送；尚未确认接收";
        if (status == 429) return "云端处理繁忙，本机消息已保留，稍后重试";
        if (status >= 500) return "云端对话暂不可用，尚未确认接收（" + code + "）";
        if (status >= 300 && status < 400) return "云端返回了不允许的跳转，已停止请求";
        return "云端请求未成功（" + status + "，" + code + "）";
    }
}
