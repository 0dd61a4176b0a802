/*
 * Holds the client-side rules for a chat feature. It decides which message states count as active,
 * terminal or resendable, which request method and path pairs may be sent, and how states and
 * stages map to display text. The validators check server responses field by field and throw
 * IOException at the first mismatch. On success they return the same JSONObject unchanged. thread
 * calls message for each listed message, message calls action for each action, and turn reuses
 * message for its reply, so ownership, identifier and length rules apply the same way at every
 * level; evidence instead builds a new outgoing object from checked fields only.
 */
package ai.docu.doitflow;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatPolicy {
    /**
     * States in which a message is still in flight. cancel_pending_receipt is here but not in
     * terminal, so a stop that the server has not yet confirmed still counts as in progress.
     */
    static final Set<String> ACTIVE = new HashSet<>(Arrays.asList("outbox", "sending", "retry", "unconfirmed", "queued", "running", "cancel_pending_receipt"));
    /**
     * Every status a server turn may report; turn rejects anything outside this set.
     */
    static final Set<String> REMOTE = new HashSet<>(Arrays.asList("queued", "running", "done", "failed", "cancelled", "interrupted"));
    /**
     * Every status an action may report. action rejects anything outside this set, and actionLabel
     * has a label for each of them.
     */
    static final Set<String> ACTIONS = new HashSet<>(Arrays.asList("proposed", "not_connected", "accepted", "running", "done", "failed", "cancelled", "delivery_unknown"));
    private ChatPolicy() {}

    static boolean active(String state) { return ACTIVE.contains(state); }
    /**
     * cancelled_local and blocked are terminal here although neither appears in ACTIVE or REMOTE.
     */
    static boolean terminal(String state) { return Arrays.asList("done", "failed", "cancelled", "interrupted", "cancelled_local", "blocked").contains(state); }
    static boolean shouldResend(String state, boolean deleted, int attempt, long version) {
        // Resends only messages that are not deleted, still have version 0 and are in a
        // pre-receipt local state, up to three attempts. For example, "retry" with attempt 2 gives
        // true and with attempt 3 gives false. queued or running never resend.
        return !deleted && version == 0 && attempt < 3 && Arrays.asList("outbox", "retry", "unconfirmed", "sending").contains(state);
    }
    static String locale(String value) {
        // Any value outside the list falls back to zh-CN, including null, since
        // List.contains(null) returns false here.
        return Arrays.asList("zh-CN", "en-US", "vi-VN", "ja-JP", "ko-KR", "es-ES", "ar").contains(value) ? value : "zh-CN";
    }
    /**
     * Allowlist of method and path pairs; the path includes the query string and matches() must
     * cover the whole string. So "/threads?limit=20&cursor=x" is refused, because the pattern
     * needs cursor first. The identifier patterns accept any 36 characters drawn from hex digits
     * and hyphens.
     */
    static boolean route(String method, String path) {
        if ("PATCH".equals(method)) return path.equals("/settings");
        if ("POST".equals(method)) return path.matches("/events/[0-9]{1,18}/read") || path.equals("/threads") || path.matches("/threads/[a-fA-F0-9-]{36}/turns") || path.matches("/turns/[a-fA-F0-9-]{36}/cancel") || path.matches("/actions/[a-fA-F0-9-]{36}/approve");
        return "GET".equals(method) && (Arrays.asList("/capabilities", "/settings", "/threads?limit=20", "/mail/status", "/mail/messages?limit=20").contains(path) || path.matches("/(?:threads|turns|actions)/[a-fA-F0-9-]{36}") || path.matches("/events\\?after=[0-9]{1,18}&limit=50") || path.matches("/threads\\?cursor=[A-Za-z0-9%._~+\\-]{1,1536}&limit=20"));
    }
    /**
     * Accepts only one exact https entry point: fixed host, default or 443 port, no user info or
     * fragment, a fixed path and the exact query "connect=1". getPort() is -1 when no port is
     * written.
     */
    static boolean connectUrl(String value) {
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme()) && "preview.app.example".equals(uri.getHost()) &&
                    uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getFragment() == null &&
                    uri.getPath().equals("/zh-CN/outreach") && "connect=1".equals(uri.getQuery());
        } catch (Exception ignored) { return false; }
    }
    static boolean sourceUrl(String value) {
        // A relative reference has no scheme and fails the check, as does a URL with user info or
        // no host.
        try { URI uri = new URI(value); return Arrays.asList("https", "http").contains(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null; }
        catch (Exception ignored) { return false; }
    }
    static String stateLabel(String state) {
        // Unknown states get the default label, so a new server state still displays something.
        switch (state) {
            case "outbox": return "已保存在本机，等待发送";
            case "sending": return "正在确认云端接收";
            case "retry": return "网络未完成，原消息已保留";
            case "unconfirmed": return "云端接收待核对";
            case "queued": return "Doit已接收，等待处理";
            case "running": return "Doit正在处理";
            case "done": return "回复已完成";
            case "failed": return "本次处理未完成";
            case "cancelled": return "云端已停止当前回复";
            case "cancel_pending_receipt": return "本机已停止继续提交，远端取消待确认";
            case "interrupted": return "回复已中断，已有内容保留";
            case "blocked": return "需要你核对后继续";
            default: return "状态待核对";
        }
    }
    static String actionLabel(JSONObject action) {
        // optString returns an empty string for a missing status, which lands on the default
        // label.
        switch (action.optString("status")) {
            case "not_connected": return "邮箱尚未连接";
            case "delivery_unknown": return "发送状态待核对 · 请勿重复发送";
            case "cancelled": return "此动作已取消";
            case "failed": return "执行未完成";
            case "accepted": return "后端已接受 · 等待执行";
            case "running": return "正在执行";
            // email_draft actions get their own wording for done and proposed; other action types
            // share the generic text.
            case "done": return "email_draft".equals(action.optString("type")) ? "已有实际邮件服务回执" : "执行已完成";
            case "proposed": return "email_draft".equals(action.optString("type")) ? "邮件草稿 · 尚未发送" : "待确认的执行方案";
            default: return "待核对";
        }
    }

    static String stageLabel(String stage) {
        switch (stage) {
            case "thinking": case "planning": return "正在理解这段对话";
            case "generating": case "answering": return "正在组织回复";
            case "mail_draft": return "正在准备待审阅的邮件草稿";
            case "proposing": return "正在准备待确认的方案";
            case "queued": return "等待云端处理";
            default: return "正在处理当前消息";
        }
    }
    /** Serializes a JSON value with object keys in sorted order. */
    static String canonical(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) keys.add(iterator.next());
            // Keys are sorted by String natural order. Arrays keep their order. So
            // {"b":1,"a":[true,"x"]} becomes {"a":[true,"x"],"b":1}, and equal content gives the
            // same string whatever the insertion order.
            Collections.sort(keys);
            StringBuilder out = new StringBuilder("{");
            for (String key : keys) {
                // The builder starts as "{", so a length above 1 means a member is already written
                // and needs a comma before the next.
                if (out.length() > 1) out.append(',');
                out.append(JSONObject.quote(key)).append(':').append(canonical(object.get(key)));
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) out.append(',');
                out.append(canonical(array.get(i)));
            }
            return out.append(']').toString();
        }
        if (value instanceof String) return JSONObject.quote((String) value);
        // Numbers and booleans use their own toString form.
        return String.valueOf(value);
    }

    /**
     * Builds a new request body holding only checked fields from the "context" and "images"
     * arrays. A null request or missing arrays give two empty arrays. Any rule break throws
     * IOException and nothing partial is returned.
     */
    static JSONObject evidence(JSONObject request) throws Exception {
        JSONArray inputText = request == null ? null : request.optJSONArray("context");
        JSONArray inputImages = request == null ? null : request.optJSONArray("images");
        JSONArray context = new JSONArray();
        JSONArray images = new JSONArray();
        // One identity set covers text and images, so an image cannot reuse a text source_id, and
        // vice versa.
        Set<String> identities = new HashSet<>();
        int totalTextCodePoints = 0;
        if (inputText != null) {
            if (inputText.length() > 20) throw new IOException("一次最多附20条文字来源");
            for (int index = 0; index < inputText.length(); index++) {
                JSONObject source = inputText.getJSONObject(index);
                String sourceId = text(source, "source_id", 240, false);
                // add() returns false for a repeat, so a duplicate id is rejected the same way as
                // a "web:" id.
                if (sourceId.startsWith("web:") || !identities.add(sourceId)) throw new IOException("来源标识重复或不在客户端范围");
                String type = text(source, "type", 60, false);
                if (!Arrays.asList("shared_text", "audio_transcript", "user_edited_transcript", "visible_screen", "url", "text").contains(type)) {
                    throw new IOException("来源类型无法验证");
                }
                // Text may be empty, since optional is true. Each entry may hold up to 48000 code
                // points, and the running total below enforces the same limit across all entries.
                // For example, 30000 plus 20000 fails on the second entry.
                String sentenceText = text(source, "text", 48000, true);
                totalTextCodePoints += sentenceText.codePointCount(0, sentenceText.length());
                if (totalTextCodePoints > 48000) throw new IOException("附带文字合计最多48000字");
                JSONObject item = new JSONObject().put("source_id", sourceId).put("type", type).put("text", sentenceText).put("label", source.optString("label", ""));
                // The label check runs after the item is built, so an overlong label still aborts
                // the whole call.
                if (item.optString("label").codePointCount(0, item.optString("label").length()) > 300) throw new IOException("来源标签过长");
                String url = source.optString("url", "");
                // An absent url, an empty string and the literal text "null" all count as no URL.
                if (!url.isEmpty() && !url.equals("null")) {
                    if (url.length() > 2000 || !sourceUrl(url)) throw new IOException("来源网址无法验证");
                    item.put("url", url);
                }
                for (String timestamp : new String[]{"started_at", "ended_at"}) {
                    // Timestamps must be whole JSON numbers of at least 0, and they are copied
                    // only when present and not JSON null.
                    if (source.has(timestamp) && !source.isNull(timestamp)) item.put(timestamp, number(source, timestamp, 0));
                }
                // Equal start and end are allowed; only a start later than the end is rejected.
                if (item.has("started_at") && item.has("ended_at") && item.getLong("started_at") > item.getLong("ended_at")) {
                    throw new IOException("来源时间顺序无效");
                }
                context.put(item);
            }
        }
        if (inputImages != null) {
            if (inputImages.length() > CaptureStore.MAX_IMAGES) throw new IOException("一次最多附两张图片");
            int totalBytes = 0;
            for (int index = 0; index < inputImages.length(); index++) {
                JSONObject image = inputImages.getJSONObject(index);
                String sourceId = text(image, "source_id", 240, false);
                if (!sourceId.startsWith("capture:")) throw new IOException("图片缺少本次截图标识");
                // "capture:" is 8 characters, so the rest of the id must be a UUID.
                CloudClient.requireUuid(sourceId.substring(8));
                if (!identities.add(sourceId)) throw new IOException("图片来源标识重复");
                String mediaType = text(image, "media_type", 40, false);
                if (!Arrays.asList("image/jpeg", "image/png", "image/webp").contains(mediaType)) throw new IOException("图片格式不受支持");
                // The encoded string is limited before decoding. Its byte limits are applied after
                // decoding.
                String encoded = text(image, "data_base64", 240000, false);
                byte[] imageBytes;
                try {
                    imageBytes = Base64.getDecoder().decode(encoded);
                } catch (IllegalArgumentException exception) {
                    throw new IOException("图片编码无法验证");
                }
                // The total is updated before the check, so two 150000-byte images pass the
                // per-image limit of 180000 but fail on the second because 300000 is over 260000.
                totalBytes += imageBytes.length;
                if (imageBytes.length == 0 || imageBytes.length > CaptureStore.IMAGE_BYTES || totalBytes > CaptureStore.TOTAL_BYTES) {
                    throw new IOException("图片超过本次大小上限，请分开发送");
                }
                StringBuilder digestHex = new StringBuilder();
                // Two lowercase hex digits per byte give a 64-character SHA-256 digest. Masking
                // with 0xff stops negative bytes from printing as sign-extended values.
                for (byte value : MessageDigest.getInstance("SHA-256").digest(imageBytes)) {
                    digestHex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                String digest = digestHex.toString();
                // A caller-supplied hash is only compared, never trusted. The output always
                // carries the digest computed here.
                if (image.has("content_sha256") && !digest.equals(image.getString("content_sha256"))) {
                    throw new IOException("图片内容已变化，未继续发送");
                }
                String label = image.optString("label", "图片");
                if (label.codePointCount(0, label.length()) > 120) throw new IOException("图片标签过长");
                JSONObject item = new JSONObject().put("source_id", sourceId).put("media_type", mediaType).put("data_base64", encoded).put("content_sha256", digest).put("label", label);
                String url = image.optString("url", "");
                if (!url.isEmpty() && !url.equals("null")) {
                    // Unlike text sources, image URLs must use https.
                    if (!url.startsWith("https://") || url.length() > 2000 || !sourceUrl(url)) throw new IOException("图片来源网址无法验证");
                    item.put("url", url);
                }
                images.put(item);
            }
        }
        return new JSONObject().put("context", context).put("images", images);
    }
    static long number(JSONObject object, String name, long minimum) throws Exception {
        // get() throws JSONException for a missing key before the type check is reached. Numeric
        // strings such as "5" fail the instanceof test.
        Object value = object.get(name);
        if (!(value instanceof Number)) throw new IOException("对话版本格式无效");
        long result;
        // longValueExact accepts 2.0 as 2 but rejects 1.5 or values beyond long range. Any such
        // failure is reported with the same format message.
        try { result = new BigDecimal(value.toString()).longValueExact(); } catch (Exception exception) { throw new IOException("对话版本格式无效"); }
        // The upper bound sits below Long.MAX_VALUE. The minimum is chosen by the caller: 0 for
        // timestamps and 1 for versions.
        if (result < minimum || result > 9_000_000_000_000_000L) throw new IOException("对话版本超出范围");
        return result;
    }

    /**
     * optional only allows an empty string. The key must still exist and hold a String, so JSON
     * null fails. Lengths count code points, so an emoji counts as one, not two.
     */
    static String text(JSONObject object, String name, int maximum, boolean optional) throws Exception {
        Object value = object.get(name);
        if (!(value instanceof String)) throw new IOException("对话字段无法验证：" + name);
        String result = (String) value;
        if ((!optional && result.isEmpty()) || result.codePointCount(0, result.length()) > maximum) throw new IOException("对话字段长度无法验证：" + name);
        return result;
    }

    /**
     * Both user_id and workspace_id must equal the session credential. A missing field throws from
     * getString.
     */
    static void owner(JSONObject object, CloudSession.Credential cloud) throws Exception {
        if (!cloud.userId.equals(object.getString("user_id")) || !cloud.workspaceId.equals(object.getString("workspace_id"))) {
            throw new IOException("对话属于另一账号或工作台，未显示此响应");
        }
    }

    /**
     * requestedId may be null to skip the id match. list turns on checking every embedded message,
     * each against this thread with any turn, and rejects repeated message ids.
     */
    static JSONObject thread(JSONObject object, CloudSession.Credential cloud, String requestedId, boolean list) throws Exception {
        owner(object, cloud);
        String stableId = object.getString("thread_id");
        CloudClient.requireUuid(stableId);
        if (requestedId != null && !requestedId.equals(stableId)) throw new IOException("会话回执标识不匹配");
        number(object, "version", 1);
        text(object, "title", 300, true);
        // active_turn_id is optional but must be a UUID when present.
        if (!object.isNull("active_turn_id")) CloudClient.requireUuid(object.getString("active_turn_id"));
        if (list) {
            JSONArray messages = object.getJSONArray("messages");
            if (messages.length() > 5000) throw new IOException("会话消息数量超出保护范围");
            Set<String> identities = new HashSet<>();
            for (int index = 0; index < messages.length(); index++) {
                String identity = message(messages.getJSONObject(index), cloud, stableId, null).getString("message_id");
                if (!identities.add(identity)) throw new IOException("服务端消息标识重复");
            }
        }
        return object;
    }

    static JSONObject message(JSONObject object, CloudSession.Credential cloud, String threadId, String turnId) throws Exception {
        CloudClient.requireUuid(object.getString("message_id"));
        String messageTurn = object.getString("turn_id");
        CloudClient.requireUuid(messageTurn);
        // A null turnId, as thread passes, accepts a message from any turn.
        if (turnId != null && !turnId.equals(messageTurn)) throw new IOException("回复对应另一条消息");
        if (!Arrays.asList("user", "assistant").contains(object.getString("role"))) throw new IOException("消息角色无法验证");
        text(object, "text", 96000, true);
        JSONArray sources = object.getJSONArray("sources");
        if (sources.length() > 100) throw new IOException("来源数量异常");
        for (int index = 0; index < sources.length(); index++) {
            JSONObject source = sources.getJSONObject(index);
            text(source, "source_id", 240, false);
            text(source, "label", 500, true);
            // A null or empty source url is skipped; any other value must pass sourceUrl.
            if (!source.isNull("url") && !source.optString("url").isEmpty() && !sourceUrl(source.getString("url"))) throw new IOException("来源地址无法验证");
        }
        JSONArray actions = object.getJSONArray("actions");
        if (actions.length() > 20) throw new IOException("动作数量异常");
        // Actions are checked against the message's own turn_id, so an action must belong to the
        // same thread and turn as the message that carries it.
        for (int index = 0; index < actions.length(); index++) action(actions.getJSONObject(index), cloud, threadId, messageTurn);
        return object;
    }

    static JSONObject turn(JSONObject object, CloudSession.Credential cloud, String threadId, String turnId) throws Exception {
        owner(object, cloud);
        // Both identifiers must match the ones the caller asked for, which ties a response to its
        // request.
        if (!threadId.equals(object.getString("thread_id")) || !turnId.equals(object.getString("turn_id"))) throw new IOException("对话消息回执标识不匹配");
        number(object, "version", 1);
        number(object, "thread_version", 1);
        if (!REMOTE.contains(object.getString("status"))) throw new IOException("回复状态无法验证");
        text(object, "stage", 200, true);
        // error is optional. When present, it needs a non-empty code, and its message may be
        // empty.
        if (!object.isNull("error")) { JSONObject error = object.getJSONObject("error"); text(error, "code", 200, false); text(error, "message", 1000, true); }
        if (!object.isNull("assistant_message")) {
            JSONObject assistant = message(object.getJSONObject("assistant_message"), cloud, threadId, turnId);
            // message alone also accepts the user role, so the reply is narrowed to assistant
            // here.
            if (!"assistant".equals(assistant.getString("role"))) throw new IOException("云端回复角色无法验证");
        }
        return object;
    }

    static JSONObject action(JSONObject object, CloudSession.Credential cloud, String threadId, String turnId) throws Exception {
        owner(object, cloud);
        CloudClient.requireUuid(object.getString("action_id"));
        if (!threadId.equals(object.getString("thread_id")) || !turnId.equals(object.getString("turn_id"))) throw new IOException("动作对应另一条对话");
        number(object, "version", 1);
        String type = object.getString("type");
        String status = object.getString("status");
        if (!Arrays.asList("delegation", "email_draft").contains(type) || !ACTIONS.contains(status)) throw new IOException("动作类型或状态无法验证");
        // The field must be a real JSON boolean and true; the string "true" or false is refused.
        if (!(object.get("requires_confirmation") instanceof Boolean) || !object.getBoolean("requires_confirmation")) throw new IOException("外部动作缺少明确确认要求");
        text(object, "title", 500, true);
        // A proposed email draft must carry its draft, so the user can review the full mail before
        // approving it.
        if ("email_draft".equals(type) && "proposed".equals(status) && object.isNull("draft")) throw new IOException("待发送动作没有可审阅的完整邮件草稿");
        if ("email_draft".equals(type) && !object.isNull("draft")) {
            JSONObject draft = object.getJSONObject("draft");
            text(draft, "to", 2000, false);
            text(draft, "subject", 1000, true);
            text(draft, "body", 96000, true);
            // Sender is required only while the draft is still proposed; later statuses may omit
            // it.
            if ("proposed".equals(status)) text(draft, "sender", 500, false);
        }
        if (!object.isNull("task_id")) CloudClient.requireUuid(object.getString("task_id"));
        String connect = object.optString("connect_url", "");
        // As in evidence, the literal text "null" counts as absent. Any other non-empty value must
        // pass connectUrl.
        if (!connect.isEmpty() && !connect.equals("null") && !connectUrl(connect)) throw new IOException("邮箱授权入口不在允许范围");
        return object;
    }
}
