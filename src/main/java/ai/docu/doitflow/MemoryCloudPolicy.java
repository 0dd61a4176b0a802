/*
 * Keeps one JSON consent record in shared preferences under a single key, stating which upload
 * sources are allowed, until when, and for which connected user and workspace. enable checks its
 * input against the current cloud credential and writes a new record. disable turns the record off
 * and stamps a revocation time. Both save with commit before calling MemoryCloudSync.kick.
 * snapshot derives a state from expiry, connection and account match on every read, and
 * sourceAllowed tests one event against a stored record.
 */
package ai.docu.doitflow;

import android.content.Context;

import java.io.IOException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Consent-scoped authorization for cloud memory uploads: expiry, allowed
 * source kinds, allowed visible apps, and the connected user and workspace.
 */
public final class MemoryCloudPolicy {
    private static final String KEY = "memory_cloud_policy_v1";

    private MemoryCloudPolicy() { }

    public static JSONObject enable(
            Context context,
            boolean microphone,
            boolean sharedText,
            Set<String> visibleApps,
            long durationMillis,
            boolean dailySummary) throws Exception {
        // The credential is fetched before any argument checks. Its userId, workspaceId and expiry
        // are bound into the record.
        CloudSession.Credential credential = CloudSession.requireCredential(context);
        // The duration must be above zero and at most 604,800,000 ms (seven days).
        if (durationMillis <= 0 || durationMillis > 7L * 24 * 60 * 60 * 1000) {
            throw new IOException("请选择 7 天以内的云端授权期限");
        }
        // A null set counts as empty. Sorting gives visible_apps a stable order.
        List<String> apps = new ArrayList<>(visibleApps == null
                ? Collections.<String>emptySet() : visibleApps);
        Collections.sort(apps);
        for (String packageName : apps) {
            // Requires at least two dot-separated segments: "com.example" passes, while "example"
            // or "com.ex-ample" fails. This app's own package is always rejected.
            if (packageName == null || !packageName.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")
                    || packageName.equals(context.getPackageName())) {
                throw new IOException("云端授权应用范围无效");
            }
        }
        if (!microphone && !sharedText && apps.isEmpty()) {
            throw new IOException("至少明确选择一种允许上传的来源");
        }
        long now = System.currentTimeMillis();
        // Expiry is capped by the credential's expiry. Asking for seven days when the credential
        // ends in two hours yields two hours.
        long expires = Math.min(now + durationMillis, credential.expiresAt);
        if (expires <= now) throw new IOException("设备连接已经过期，请先重新连接");
        // Each enable creates a new policy_id. The daily time is fixed at 08:00 in the device's
        // current time zone.
        JSONObject policy = new JSONObject()
                .put("enabled", true)
                .put("policy_id", UUID.randomUUID().toString())
                .put("user_id", credential.userId)
                .put("workspace_id", credential.workspaceId)
                .put("consent_at", now)
                .put("expires_at", expires)
                .put("microphone", microphone)
                .put("shared_text", sharedText)
                .put("visible_apps", new JSONArray(apps))
                .put("daily_summary", dailySummary)
                .put("daily_hour", 8)
                .put("daily_minute", 0)
                .put("timezone", ZoneId.systemDefault().getId())
                .put("upload_format", "text_only_no_original_audio")
                .put("batch_interval_minutes", 15);
        // commit, unlike apply, reports failure, so sync is only kicked after the record is saved.
        if (!Prefs.get(context).edit().putString(KEY, policy.toString()).commit()) {
            throw new IOException("云端同意范围未能保存，未开启自动上传");
        }
        MemoryCloudSync.kick(context);
        return snapshot(context);
    }

    public static void disable(Context context) throws IOException {
        // Keeps all earlier fields and adds enabled=false and revoked_at. With no stored record, a
        // record holding only these two fields is written.
        JSONObject policy = raw(context);
        try {
            policy.put("enabled", false).put("revoked_at", System.currentTimeMillis());
        } catch (Exception error) {
            throw new IOException("无法整理授权撤销记录", error);
        }
        if (!Prefs.get(context).edit().putString(KEY, policy.toString()).commit()) {
            throw new IOException("云端授权关闭状态未能保存，请重试");
        }
        MemoryCloudSync.kick(context);
    }

    /**
     * Yields "disabled", "expired", "needs_connection", "scope_changed" or "enabled". The enabled
     * field is overwritten, so it is true only in the last state. Any exception yields "invalid".
     */
    public static JSONObject snapshot(Context context) {
        JSONObject policy = raw(context);
        String state = "disabled";
        try {
            if (policy.optBoolean("enabled")) {
                if (policy.optLong("expires_at") <= System.currentTimeMillis()) {
                    state = "expired";
                } else if (!CloudSession.connected(context)) {
                    state = "needs_connection";
                } else {
                    CloudSession.Credential credential = CloudSession.requireCredential(context);
                    state = credential.userId.equals(policy.optString("user_id"))
                            && credential.workspaceId.equals(policy.optString("workspace_id"))
                            ? "enabled" : "scope_changed";
                }
            }
            policy.put("state", state).put("enabled", "enabled".equals(state));
            return policy;
        } catch (Exception error) {
            try { return policy.put("enabled", false).put("state", "invalid"); }
            catch (Exception ignored) { return policy; }
        }
    }

    public static boolean enabled(Context context) {
        return snapshot(context).optBoolean("enabled");
    }

    static JSONObject raw(Context context) {
        try {
            // A missing key reads as "{}", and an unparsable value becomes an empty object. Both
            // lead to "disabled".
            return new JSONObject(Prefs.get(context).getString(KEY, "{}"));
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    static boolean sourceAllowed(JSONObject policy, JSONObject event) {
        // Accepts camelCase or snake_case keys. With consent_at 1000 and expires_at 5000, an event
        // from 1200 to 4800 passes and one from 900 to 1200 fails.
        long start = event.optLong("startedAt", event.optLong("started_at"));
        long end = event.optLong("endedAt", event.optLong("ended_at"));
        if (start <= 0 || end < start || start < policy.optLong("consent_at")
                || start > policy.optLong("expires_at") || end > policy.optLong("expires_at")) {
            return false;
        }
        String origin = event.optString("origin");
        // Visible-screen events need an exact package match in visible_apps.
        if ("consented_visible_screen".equals(origin)) {
            JSONArray apps = policy.optJSONArray("visible_apps");
            if (apps == null) return false;
            String source = event.optString("sourcePackage");
            for (int index = 0; index < apps.length(); index++) {
                if (apps.optString(index).equals(source)) return true;
            }
            return false;
        }
        if ("user_started_microphone".equals(origin)) return policy.optBoolean("microphone");
        // Any other origin is refused.
        return "user_shared_text".equals(origin) && policy.optBoolean("shared_text");
    }
}
