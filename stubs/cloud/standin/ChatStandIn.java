/*
 * The chat part of the cloud stand-in (CloudStandIn routes /chat here): threads, turns, actions,
 * proactive settings and events, mail status, in the shapes ChatPolicy and ChatProactive check.
 * The model behind turns can't be rebuilt; a plain stand-in computes each reply from the user's
 * message: it restates the message ("收到：…"), proposes an email draft to the address the message
 * names when it mentions 邮件, and a delegation of the message when it mentions 任务. A turn moves
 * one step on each read: queued, running, done with the reply; a message asking to take time (慢慢)
 * stays running for 50 reads. While the proactive settings are
 * enabled and unexpired, each events poll adds one suggestion about the latest user message to
 * its thread, up to the daily limit. Turns are paid-only.
 */
package standin;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatStandIn {
    private final Map<String, JSONObject> threads = new LinkedHashMap<>();
    private final Map<String, JSONObject> turns = new LinkedHashMap<>();
    private final Map<String, JSONObject> actions = new LinkedHashMap<>();
    private final Map<String, JSONObject> settings = new LinkedHashMap<>();
    private final Map<String, JSONObject> commands = new LinkedHashMap<>();
    private final List<JSONObject> events = new ArrayList<>();

    /** Answers one chat route; null when the route is unknown. */
    CloudStandIn.Reply route(String method, String route, Map<String, String> params, JSONObject body,
            JSONObject session, boolean paid) throws Exception {
        String owner = session.getString("user_id") + ":" + session.getString("workspace_id");
        String[] part = route.split("[/?]");
        if (method.equals("POST") && route.equals("/threads")) {
            String id = body.getString("thread_id");
            JSONObject thread = threads.get(id);
            if (thread != null && !thread.getString("owner").equals(owner)) return error(409, "thread_owner_conflict");
            if (thread == null) {
                thread = owned(session).put("thread_id", id).put("version", 1).put("title", "").put("active_turn_id", JSONObject.NULL)
                        .put("updated_at", now()).put("messages", new JSONArray()).put("owner", owner);
                threads.put(id, thread);
                return reply(201, thread);
            }
            return reply(200, thread);
        }
        if (method.equals("GET") && route.startsWith("/threads?")) {
            JSONArray list = new JSONArray();
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject thread : threads.values()) if (thread.getString("owner").equals(owner)) mine.add(0, thread);
            for (JSONObject thread : mine) if (list.length() < 20) list.put(clean(thread));
            return reply(200, new JSONObject().put("threads", list).put("next_cursor", JSONObject.NULL));
        }
        if (route.startsWith("/threads/")) {
            JSONObject thread = threads.get(part[2]);
            if (thread == null || !thread.getString("owner").equals(owner)) return error(404, "thread_not_found");
            if (method.equals("GET")) return reply(200, thread);
            if (!paid) return error(402, "subscription_required");
            String turnId = body.getString("turn_id");
            JSONObject turn = turns.get(turnId);
            if (turn != null) return reply(200, turn);
            if (!thread.isNull("active_turn_id")) return error(409, "turn_already_active");
            String text = body.getString("text");
            thread.getJSONArray("messages").put(message(turnId, "user", text));
            if (thread.getString("title").isEmpty()) thread.put("title", text.length() > 40 ? text.substring(0, 40) : text);
            thread.put("version", thread.getLong("version") + 1).put("active_turn_id", turnId).put("updated_at", now());
            turn = owned(session).put("thread_id", thread.get("thread_id")).put("turn_id", turnId).put("version", 1)
                    .put("thread_version", thread.get("version")).put("status", "queued").put("stage", "queued")
                    .put("error", JSONObject.NULL).put("assistant_message", JSONObject.NULL).put("text", text);
            turns.put(turnId, turn);
            return reply(202, turn);
        }
        if (route.startsWith("/turns/")) {
            JSONObject turn = turns.get(part[2]);
            if (turn == null || !owns(turn, session)) return error(404, "turn_not_found");
            JSONObject thread = threads.get(turn.getString("thread_id"));
            boolean open = List.of("queued", "running").contains(turn.getString("status"));
            if (method.equals("GET")) {
                if (open) advance(turn, thread, session);
                return reply(200, turn);
            }
            if (commands.containsKey(body.getString("command_id")) || !open) return reply(200, turn);
            if (body.optLong("expected_version") != turn.getLong("version")) return error(409, "turn_version_conflict");
            commands.put(body.getString("command_id"), body);
            thread.put("active_turn_id", JSONObject.NULL).put("version", thread.getLong("version") + 1);
            turn.put("status", "cancelled").put("stage", "").put("version", turn.getLong("version") + 1)
                    .put("thread_version", thread.get("version"));
            return reply(200, turn);
        }
        if (route.startsWith("/actions/")) {
            JSONObject action = actions.get(part[2]);
            if (action == null || !owns(action, session)) return error(404, "action_not_found");
            if (method.equals("GET")) {
                String status = action.getString("status");
                if (status.equals("accepted")) bump(action.put("status", "running"));
                else if (status.equals("running")) {
                    bump(action.put("status", "done").put("receipt", new JSONObject().put("status", "sent")
                            .put("provider_message_id", UUID.randomUUID().toString())));
                }
                return reply(200, action);
            }
            if (commands.containsKey(body.getString("command_id"))) return reply(200, action);
            if (body.optLong("expected_version") != action.getLong("version") || !action.getString("status").equals("proposed")) {
                return error(409, "action_version_conflict");
            }
            commands.put(body.getString("command_id"), body);
            return reply(200, bump(action.put("status", "accepted")));
        }
        if (route.equals("/settings")) {
            JSONObject current = settings.computeIfAbsent(owner, key -> defaults(session));
            if (method.equals("GET")) return reply(200, current);
            if (commands.containsKey(body.getString("command_id"))) return reply(200, current);
            if (body.optLong("expected_version") != current.getLong("version")) return error(409, "settings_version_conflict");
            int limit = body.optInt("daily_limit");
            if (!"submitted_results".equals(body.optString("scope")) || body.optBoolean("include_mail") || limit < 1 || limit > 3) {
                return error(422, "settings_invalid");
            }
            commands.put(body.getString("command_id"), body);
            boolean on = body.getBoolean("enabled") && !body.getBoolean("paused");
            for (String key : new String[] {"enabled", "paused", "quiet_start", "quiet_end", "timezone", "daily_limit"}) {
                current.put(key, body.get(key));
            }
            current.put("expires_at", on ? OffsetDateTime.now(ZoneOffset.UTC).withNano(0).plusHours(body.getInt("duration_hours")).toString()
                    : JSONObject.NULL);
            return reply(200, bump(current));
        }
        if (method.equals("GET") && route.startsWith("/events?")) {
            suggest(owner, session);
            long after = Long.parseLong(params.get("after"));
            JSONArray page = new JSONArray();
            for (JSONObject event : events) {
                if (event.getString("owner").equals(owner) && event.getLong("cursor") > after && page.length() < 50) page.put(clean(event));
            }
            return reply(200, new JSONObject().put("events", page));
        }
        if (method.equals("POST") && route.startsWith("/events/")) {
            for (JSONObject event : events) {
                if (event.getString("owner").equals(owner) && event.getLong("cursor") == Long.parseLong(part[2])) {
                    for (JSONObject m : each(threads.get(event.getString("thread_id")).getJSONArray("messages"))) {
                        if (m.getString("message_id").equals(event.getString("message_id"))) m.put("unread", false);
                    }
                    event.put("unread", false);
                }
            }
            return reply(200, new JSONObject().put("cursor", Long.parseLong(part[2])).put("unread", false));
        }
        if (route.equals("/mail/status")) {
            return reply(200, new JSONObject().put("connected", false).put("connect_url", "https://preview.app.example/zh-CN/outreach?connect=1"));
        }
        if (route.startsWith("/mail/messages")) return reply(200, new JSONObject().put("messages", new JSONArray()));
        if (route.equals("/capabilities")) return reply(200, new JSONObject().put("proactive", true).put("mail", false));
        return null;
    }

    /** One step of a turn: running, then done with the reply computed from the message. */
    private void advance(JSONObject turn, JSONObject thread, JSONObject session) throws Exception {
        if (turn.getString("text").contains("慢慢") && turn.getLong("version") < 50) {
            if (turn.getString("status").equals("queued")) turn.put("status", "running").put("stage", "thinking");
            turn.put("version", turn.getLong("version") + 1);
            return;
        }
        turn.put("version", turn.getLong("version") + 1);
        if (turn.getString("status").equals("queued")) {
            turn.put("status", "running").put("stage", "generating");
            return;
        }
        String text = turn.getString("text");
        String turnId = turn.getString("turn_id");
        JSONObject reply = message(turnId, "assistant", "收到：" + text);
        if (text.contains("邮件")) {
            Matcher address = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+").matcher(text);
            reply.getJSONArray("actions").put(action(session, thread, turnId, "email_draft", "邮件草稿")
                    .put("draft", new JSONObject().put("to", address.find() ? address.group() : "收件人待确认")
                            .put("subject", text.length() > 30 ? text.substring(0, 30) : text).put("body", text)
                            .put("sender", session.getString("user_id") + "@workspace.example")));
        }
        if (text.contains("任务")) {
            reply.getJSONArray("actions").put(action(session, thread, turnId, "delegation", "交给 Doit 执行").put("instruction", text));
        }
        thread.getJSONArray("messages").put(reply);
        thread.put("version", thread.getLong("version") + 1).put("active_turn_id", JSONObject.NULL).put("updated_at", now());
        turn.put("status", "done").put("stage", "").put("assistant_message", reply).put("thread_version", thread.get("version"));
    }

    private JSONObject action(JSONObject session, JSONObject thread, String turnId, String type, String title) throws Exception {
        JSONObject action = owned(session).put("action_id", UUID.randomUUID().toString()).put("thread_id", thread.get("thread_id"))
                .put("turn_id", turnId).put("version", 1).put("type", type).put("status", "proposed")
                .put("requires_confirmation", true).put("title", title);
        actions.put(action.getString("action_id"), action);
        return action;
    }

    /** A proactive suggestion about the owner's latest user message, while settings allow one. */
    private void suggest(String owner, JSONObject session) throws Exception {
        JSONObject current = settings.get(owner);
        if (current == null || !current.getBoolean("enabled") || current.getBoolean("paused") || current.isNull("expires_at")
                || OffsetDateTime.parse(current.getString("expires_at")).isBefore(OffsetDateTime.now())) return;
        long sent = events.stream().filter(e -> e.optString("owner").equals(owner)).count();
        if (sent >= current.getInt("daily_limit")) return;
        JSONObject latest = null;
        JSONObject where = null;
        for (JSONObject thread : threads.values()) {
            if (!thread.getString("owner").equals(owner)) continue;
            for (JSONObject m : each(thread.getJSONArray("messages"))) {
                if ("user".equals(m.getString("role"))) {
                    latest = m;
                    where = thread;
                }
            }
        }
        if (latest == null) return;
        JSONObject message = message(latest.getString("turn_id"), "assistant", "还要继续处理“" + latest.getString("text") + "”吗？")
                .put("origin", "proactive").put("unread", true);
        where.getJSONArray("messages").put(message);
        where.put("version", where.getLong("version") + 1).put("updated_at", now());
        events.add(new JSONObject().put("cursor", events.size() + 1).put("thread_id", where.get("thread_id"))
                .put("message_id", message.get("message_id")).put("quiet", false).put("unread", true).put("owner", owner));
    }

    private static List<JSONObject> each(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.optJSONObject(i));
        return out;
    }

    private static JSONObject message(String turnId, String role, String text) throws Exception {
        return new JSONObject().put("message_id", UUID.randomUUID().toString()).put("turn_id", turnId).put("role", role)
                .put("text", text).put("sources", new JSONArray()).put("actions", new JSONArray());
    }

    private static JSONObject defaults(JSONObject session) {
        try {
            return owned(session).put("version", 1).put("enabled", false).put("paused", false).put("scope", "submitted_results")
                    .put("include_mail", false).put("daily_limit", 3).put("expires_at", JSONObject.NULL).put("quiet_start", "22:00")
                    .put("quiet_end", "08:00").put("timezone", "Asia/Shanghai").put("pause_reason", JSONObject.NULL);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject owned(JSONObject session) throws Exception {
        return new JSONObject().put("user_id", session.get("user_id")).put("workspace_id", session.get("workspace_id"));
    }

    private static boolean owns(JSONObject object, JSONObject session) throws Exception {
        return object.getString("user_id").equals(session.getString("user_id"))
                && object.getString("workspace_id").equals(session.getString("workspace_id"));
    }

    private static JSONObject bump(JSONObject object) throws Exception {
        return object.put("version", object.getLong("version") + 1);
    }

    /** A copy without the stand-in's own bookkeeping. */
    private static JSONObject clean(JSONObject object) throws Exception {
        JSONObject copy = new JSONObject(object.toString());
        copy.remove("owner");
        copy.remove("text");
        return copy;
    }

    private static CloudStandIn.Reply reply(int status, JSONObject body) throws Exception {
        return new CloudStandIn.Reply(status, clean(body));
    }

    private static CloudStandIn.Reply error(int status, String code) {
        return new CloudStandIn.Reply(status, new JSONObject(Map.of("error", Map.of("code", code))));
    }

    private static String now() { return OffsetDateTime.now(ZoneOffset.UTC).withNano(0).toString(); }
}
