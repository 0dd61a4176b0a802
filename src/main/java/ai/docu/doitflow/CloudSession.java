/*
 * The paired cloud account. connect opens the workspace pairing page in the system browser with a
 * PKCE challenge; completePairing checks the returned state, spends the one verifier through
 * CloudClient.exchange and stores the credential in no-backup storage. markInvalid and disconnect
 * end the session; disconnect queues the token for revocation, which retryRevocations sends. Every
 * change of session bumps the generation, sends SESSION_CHANGED to this package and runs the
 * speech invalidation listeners. Reads are served from memory and never touch the network.
 */
package ai.docu.doitflow;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudSession {
    public static final String ACTION_SESSION_CHANGED = "ai.docu.doitflow.cloud.SESSION_CHANGED";
    static final String PAIR_PAGE = "https://workspace.example/zh-CN/flow-native/pair";
    static final String REDIRECT = "doitflow://pair";
    private static final long PENDING_MS = 10 * 60_000L;
    private static final int MAX_REVOCATIONS = 20;
    private static final Object LOCK = new Object();
    private static final Set<Runnable> LISTENERS = new CopyOnWriteArraySet<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static JSONObject state;
    private static File loadedFrom;
    private static Credential current;
    private static long generation;

    private CloudSession() {}

    public static final class Credential {
        public final String userId;
        public final String workspaceId;
        public final String deviceId;
        public final String token;
        public final long expiresAt;
        public volatile boolean invalid;

        Credential(JSONObject o) {
            userId = o.optString("user_id");
            workspaceId = o.optString("workspace_id");
            deviceId = o.optString("device_id");
            token = o.optString("token");
            expiresAt = o.optLong("expires_at");
            invalid = o.optBoolean("invalid");
        }

        JSONObject json() throws org.json.JSONException {
            return new JSONObject().put("user_id", userId).put("workspace_id", workspaceId)
                    .put("device_id", deviceId).put("token", token).put("expires_at", expiresAt)
                    .put("invalid", invalid);
        }

        boolean usable() { return !invalid && expiresAt > System.currentTimeMillis(); }
    }

    /** Binds one cloud-speech run to the credential and generation current when it started. */
    public static final class SpeechLease {
        public final Credential credential;
        private final long leased;

        SpeechLease(Credential credential, long leased) {
            this.credential = credential;
            this.leased = leased;
        }

        public boolean valid(Context context) {
            synchronized (LOCK) {
                if (generation != leased) return false;
            }
            return credential.usable() && sameScope(context, credential);
        }
    }

    public interface Callback {
        void onSuccess(JSONObject data);
        void onError(String message);
    }

    public static boolean connected(Context context) {
        synchronized (LOCK) {
            load(context);
            return current != null && current.usable();
        }
    }

    public static Credential requireCredential(Context context) throws IOException {
        synchronized (LOCK) {
            load(context);
            if (current != null && current.usable()) return current;
        }
        throw new CloudClient.CloudException(401, "native_session_required");
    }

    public static boolean sameScope(Context context, Credential credential) {
        if (credential == null) return false;
        synchronized (LOCK) {
            load(context);
            return current != null && current.usable() && current.userId.equals(credential.userId)
                    && current.workspaceId.equals(credential.workspaceId)
                    && current.deviceId.equals(credential.deviceId);
        }
    }

    public static String scopeKey(Credential credential) {
        return credential.userId + ":" + credential.workspaceId;
    }

    /** The session without its token; identity keys only while a credential is stored. */
    public static JSONObject snapshot(Context context) {
        JSONObject out = new JSONObject();
        try {
            synchronized (LOCK) {
                load(context);
                boolean usable = current != null && current.usable();
                out.put("state", usable ? "connected" : "disconnected");
                out.put("reason", usable ? "" : current == null
                        ? (Prefs.get(context).getBoolean("cloud_disconnected", false) ? "user_disconnected" : "never_connected")
                        : current.invalid ? "invalid" : "expired");
                if (current != null) {
                    out.put("user_id", current.userId).put("workspace_id", current.workspaceId)
                            .put("device_id", current.deviceId).put("expires_at", current.expiresAt);
                }
                out.put("pairing_pending", state.optJSONObject("pending") != null);
                out.put("revocations_pending", state.optJSONArray("revocations").length());
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /** Opens the workspace pairing page in the system browser with a fresh PKCE challenge. */
    public static void connect(Context context) {
        String verifier = random(32);
        String pairState = random(24);
        String challenge;
        try {
            challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII)),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            synchronized (LOCK) {
                load(context);
                state.put("pending", new JSONObject().put("verifier", verifier)
                        .put("state", pairState).put("created_at", System.currentTimeMillis()));
                save(context);
            }
        } catch (Exception e) {
            Toast.makeText(context, "无法发起连接", Toast.LENGTH_SHORT).show();
            return;
        }
        String model = Build.MODEL == null ? "" : Build.MODEL;
        Uri uri = Uri.parse(PAIR_PAGE).buildUpon()
                .appendQueryParameter("client", CloudClient.PROTOCOL)
                .appendQueryParameter("code_challenge", challenge)
                .appendQueryParameter("code_challenge_method", "S256")
                .appendQueryParameter("state", pairState)
                .appendQueryParameter("redirect_uri", REDIRECT)
                .appendQueryParameter("device_name", model.length() > 80 ? model.substring(0, 80) : model)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可用的浏览器", Toast.LENGTH_SHORT).show();
        }
    }

    /** Checks the return link, spends the verifier and stores the exchanged credential. */
    public static void completePairing(Context context, Uri data, Callback callback) {
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        String verifier;
        String code = data == null ? null : data.getQueryParameter("code");
        synchronized (LOCK) {
            load(app);
            JSONObject pending = state.optJSONObject("pending");
            boolean ok = data != null && "doitflow".equals(data.getScheme()) && "pair".equals(data.getHost())
                    && data.getFragment() == null && data.getUserInfo() == null
                    && data.getQueryParameter("error") == null
                    && code != null && code.matches("[A-Za-z0-9_-]{16,512}")
                    && pending != null && System.currentTimeMillis() - pending.optLong("created_at") < PENDING_MS
                    && MessageDigest.isEqual(pending.optString("state").getBytes(StandardCharsets.UTF_8),
                            String.valueOf(data.getQueryParameter("state")).getBytes(StandardCharsets.UTF_8));
            verifier = ok ? pending.optString("verifier") : null;
            // The verifier is single use: any return link, good or bad, spends the pending pairing.
            if (pending != null && data != null) {
                state.remove("pending");
                save(app);
            }
        }
        if (verifier == null) {
            main.post(() -> callback.onError("配对链接无效或已过期"));
            return;
        }
        new Thread(() -> {
            try {
                JSONObject reply = CloudClient.exchange(code, verifier);
                CloudClient.requireUuid(reply.optString("user_id"));
                CloudClient.requireUuid(reply.optString("workspace_id"));
                String token = reply.optString("token");
                if (reply.optString("device_id").isEmpty() || token.isEmpty() || token.length() > 4096
                        || !token.matches("[\\x21-\\x7e]+")
                        || reply.optLong("expires_at") <= System.currentTimeMillis()) {
                    throw new IOException("云端配对回执无法验证");
                }
                Credential fresh = new Credential(new JSONObject().put("user_id", reply.optString("user_id"))
                        .put("workspace_id", reply.optString("workspace_id"))
                        .put("device_id", reply.optString("device_id")).put("token", token)
                        .put("expires_at", reply.optLong("expires_at")));
                synchronized (LOCK) {
                    load(app);
                    if (current != null && !current.token.equals(fresh.token)) queueRevocation(current);
                    replace(app, fresh);
                }
                Prefs.get(app).edit().putBoolean("cloud_disconnected", false).commit();
                changed(app);
                DelegationSync.kick(app);
                JSONObject snapshot = snapshot(app);
                main.post(() -> callback.onSuccess(snapshot));
            } catch (Exception e) {
                String message = e instanceof IOException && e.getMessage() != null ? e.getMessage() : "连接未完成";
                main.post(() -> callback.onError(message));
            }
        }, "DoitPairing").start();
    }

    /** The server refused the token: keep the identity, mark it invalid and tell everyone once. */
    public static void markInvalid(Context context) {
        synchronized (LOCK) {
            load(context);
            if (current == null || current.invalid) return;
            current.invalid = true;
            try {
                state.put("credential", current.json());
            } catch (Exception ignored) {
            }
            generation++;
            save(context);
        }
        changed(context);
    }

    /** Unlinks this device: the credential is queued for revocation and cleared. */
    public static void disconnect(Context context) {
        synchronized (LOCK) {
            load(context);
            if (current != null) {
                queueRevocation(current);
                current.invalid = true;
            }
            current = null;
            state.remove("credential");
            state.remove("pending");
            generation++;
            save(context);
        }
        Prefs.get(context).edit().putBoolean("cloud_disconnected", true).commit();
        changed(context);
        DelegationSync.kick(context);
    }

    public static boolean hasRevocations(Context context) {
        synchronized (LOCK) {
            load(context);
            return state.optJSONArray("revocations").length() > 0;
        }
    }

    /** Sends DELETE /session for each queued token; keeps the failures and throws the first. */
    public static void retryRevocations(Context context) throws IOException {
        JSONArray queue;
        synchronized (LOCK) {
            load(context);
            queue = state.optJSONArray("revocations");
        }
        IOException first = null;
        JSONArray kept = new JSONArray();
        for (int i = 0; i < queue.length(); i++) {
            Credential c = new Credential(queue.optJSONObject(i));
            if (c.expiresAt <= System.currentTimeMillis()) continue;
            try {
                CloudClient.revoke(c);
            } catch (CloudClient.CloudException e) {
                if (e.status != 401 && e.status != 404) {
                    kept.put(queue.optJSONObject(i));
                    if (first == null) first = e;
                }
            } catch (IOException e) {
                kept.put(queue.optJSONObject(i));
                if (first == null) first = e;
            }
        }
        synchronized (LOCK) {
            JSONArray now = state.optJSONArray("revocations");
            // Entries queued while this pass ran stay behind the ones it kept.
            for (int i = queue.length(); i < now.length(); i++) kept.put(now.opt(i));
            try {
                state.put("revocations", kept);
            } catch (Exception ignored) {
            }
            save(context);
        }
        if (first != null) throw first;
    }

    public static SpeechLease acquireSpeechLease(Context context) throws IOException {
        Credential credential = requireCredential(context);
        synchronized (LOCK) {
            return new SpeechLease(credential, generation);
        }
    }

    public static void addSpeechInvalidationListener(Runnable listener) { LISTENERS.add(listener); }

    public static void removeSpeechInvalidationListener(Runnable listener) { LISTENERS.remove(listener); }

    private static void replace(Context context, Credential fresh) throws org.json.JSONException {
        if (current != null) current.invalid = true;
        current = fresh;
        state.put("credential", fresh.json());
        generation++;
        save(context);
    }

    private static void queueRevocation(Credential credential) {
        try {
            JSONArray queue = state.optJSONArray("revocations");
            queue.put(credential.json().put("invalid", false).put("queued_at", System.currentTimeMillis()));
            while (queue.length() > MAX_REVOCATIONS) queue.remove(0);
        } catch (Exception ignored) {
        }
    }

    private static void changed(Context context) {
        context.sendBroadcast(new Intent(ACTION_SESSION_CHANGED).setPackage(context.getPackageName()));
        Handler main = new Handler(Looper.getMainLooper());
        for (Runnable listener : LISTENERS) main.post(listener);
    }

    private static File file(Context context) {
        return new File(context.getNoBackupFilesDir(), "cloud-session-v1.json");
    }

    private static void load(Context context) {
        File file = file(context);
        if (state != null && file.equals(loadedFrom)) return;
        loadedFrom = file;
        JSONObject loaded;
        try {
            loaded = new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            loaded = new JSONObject();
        }
        try {
            if (loaded.optJSONArray("revocations") == null) loaded.put("revocations", new JSONArray());
        } catch (Exception ignored) {
        }
        state = loaded;
        JSONObject credential = loaded.optJSONObject("credential");
        current = credential == null ? null : new Credential(credential);
    }

    private static void save(Context context) {
        AtomicFile atomic = new AtomicFile(file(context));
        FileOutputStream out = null;
        try {
            out = atomic.startWrite();
            out.write(state.toString().getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(out);
        } catch (IOException e) {
            if (out != null) atomic.failWrite(out);
        }
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
