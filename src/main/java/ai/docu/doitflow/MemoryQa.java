/*
 * Answers questions and builds day reviews from stored memory records by quoting and counting
 * saved text, without generating new content. askLocal lists keyword matches as numbered
 * citations. dailyReview walks every non-corrupt memory's timeline, keeps the items that overlap
 * one local day, counts audio segments by transcription state and quotes up to 24 excerpts in time
 * order. selectedContext collects full texts for chosen source ids under a count and size limit.
 * All JSON writes go through put, so every failure reaches callers as an IOException.
 */
package ai.docu.doitflow;

import android.content.Context;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local source retrieval and extractive review over stored memory records. */
public final class MemoryQa {
    private final MemoryStore store;

    public MemoryQa(Context context) { store = new MemoryStore(context); }

    public JSONObject askLocal(String question) throws IOException {
        // At most eight matches are returned, and the message at the top of the answer depends
        // only on whether any matched.
        List<JSONObject> matches = store.search(question, 8);
        JSONObject result = new JSONObject();
        JSONArray citations = new JSONArray();
        StringBuilder answer = new StringBuilder(matches.isEmpty()
                ? "本机已转录的记录中没有找到匹配原文。未录到、尚待转录或关键词不同都可能导致没有结果。"
                : "在本机记录中找到以下相关原文（关键词检索，尚未进行 AI 综合判断）：\n");
        for (JSONObject match : matches) {
            citations.put(match);
            // The citation number is read after the match is added, so numbering starts at 1 and
            // follows the citations array order.
            answer.append("\n[").append(citations.length()).append("] ")
                    .append(match.optString("sourceLabel")).append("\n")
                    .append(match.optString("snippet", match.optString("text"))).append('\n');
        }
        put(result, "mode", "local_source_retrieval");
        put(result, "question", question == null ? "" : question);
        put(result, "answer", answer.toString());
        put(result, "citations", citations);
        put(result, "notice", "自动转录可能有误，可通过 source_id 回看原文、原音和采集时间。没有匹配不等于事情未发生。");
        return result;
    }

    public JSONObject dailyReview(LocalDate date, ZoneId zone) throws IOException {
        // Day bounds come from local midnights in the given zone, so a day with a clock change
        // spans 23 or 25 hours.
        long start = date.atStartOfDay(zone).toInstant().toEpochMilli();
        long end = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        List<JSONObject> sources = new ArrayList<>();
        int recorded = 0;
        int pending = 0;
        int failed = 0;
        long audioMs = 0L;
        int transcribed = 0;
        for (JSONObject memory : store.list()) {
            if ("corrupt".equals(memory.optString("status"))) continue;
            for (JSONObject item : store.timeline(memory.optString("id"))) {
                long itemStart = item.optLong("startedAt");
                long itemEnd = item.optLong("endedAt");
                // Items with a real duration use half-open overlap, so one that starts at the next
                // midnight is excluded. Items whose end is not after their start count only when
                // they start inside the day.
                boolean overlaps = itemEnd > itemStart
                        ? itemStart < end && itemEnd > start
                        : itemStart >= start && itemStart < end;
                if (!overlaps) continue;
                sources.add(item);
                if ("audio_transcript".equals(item.optString("type"))) {
                    if ("recorded".equals(item.optString("audioStatus"))) {
                        recorded++;
                        // Recorded duration is clipped to the day; a segment from 23:50 to 00:20
                        // adds ten minutes to each of the two dates.
                        if (itemEnd > itemStart) {
                            audioMs += Math.max(0, Math.min(itemEnd, end)
                                    - Math.max(itemStart, start));
                        }
                    }
                    // Any state other than ready, no_speech, failed or unavailable, including a
                    // missing one, counts as pending.
                    String state = item.optString("asrState");
                    if ("ready".equals(state) || "no_speech".equals(state)) transcribed++;
                    else if ("failed".equals(state) || "unavailable".equals(state)) failed++;
                    else pending++;
                }
            }
        }
        Collections.sort(sources, (left, right) -> Long.compare(left.optLong("startedAt"),
                right.optLong("startedAt")));
        StringBuilder summary = new StringBuilder(date.toString())
                .append(" 记录回顾（本地原文摘录）\n")
                .append("已保存音频 ").append(recorded).append(" 段，覆盖约 ")
                .append(audioMs / 60_000).append(" 分钟；已转录 ").append(transcribed)
                .append(" 段，尚未转录 ").append(pending).append(" 段，需重试 ")
                .append(failed).append(" 段。\n")
                .append("仅反映本机保存的记录，空白时段不会被补成经历或推断。\n");
        JSONArray citations = new JSONArray();
        DateTimeFormatter format = DateTimeFormatter.ofPattern("HH:mm").withZone(zone);
        for (JSONObject source : sources) {
            String text = source.optString("text").trim();
            // Items with blank text are counted above but produce no citation.
            if (text.isEmpty()) continue;
            // Excerpts keep the first 500 characters; the excerpt flag and the trailing ellipsis
            // mark longer texts.
            String excerpt = text.substring(0, Math.min(500, text.length()));
            JSONObject citation = new JSONObject();
            put(citation, "source_id", source.optString("source_id"));
            put(citation, "started_at", source.optLong("startedAt"));
            put(citation, "text", excerpt);
            put(citation, "sourceLabel", source.optString("sourceLabel"));
            put(citation, "excerpt", text.length() > 500);
            citations.put(citation);
            summary.append('\n').append(format.format(Instant.ofEpochMilli(
                    source.optLong("startedAt")))).append(" · ")
                    .append(source.optString("sourceLabel")).append('\n')
                    .append(excerpt).append(text.length() > 500 ? "…" : "")
                    .append('\n').append("[").append(source.optString("source_id"))
                    .append("]\n");
            // The loop stops after the 24th citation and appends a pointer to the timeline.
            if (citations.length() >= 24) {
                summary.append("\n其余记录可在时间线继续查看。\n");
                break;
            }
        }
        JSONObject result = new JSONObject();
        put(result, "mode", "local_extractive_review");
        put(result, "date", date.toString());
        put(result, "timezone", zone.getId());
        put(result, "text", summary.toString());
        put(result, "citations", citations);
        put(result, "recordedSegments", recorded);
        put(result, "recordedMs", audioMs);
        put(result, "transcribedSegments", transcribed);
        put(result, "pendingSegments", pending);
        put(result, "failedSegments", failed);
        return result;
    }

    public JSONArray selectedContext(List<String> sourceIds) throws IOException {
        // The 20-item limit applies to the list as given, duplicates included; null is rejected
        // the same way.
        if (sourceIds == null || sourceIds.size() > 20) {
            throw new IOException("每次最多选择 20 个来源片段");
        }
        JSONArray context = new JSONArray();
        int total = 0;
        // Duplicate ids are dropped while the first-seen order is kept.
        for (String sourceId : new LinkedHashSet<>(sourceIds)) {
            JSONObject source = store.getSource(sourceId);
            String text = source.optString("text");
            // Blank sources are skipped and add nothing to the total.
            if (text.trim().isEmpty()) continue;
            // The whole call fails once the running character total would exceed 48000; nothing is
            // truncated or partially returned.
            if (total + text.length() > 48_000) {
                throw new IOException("选中来源超过 48000 字，请缩小范围后确认");
            }
            total += text.length();
            JSONObject item = new JSONObject();
            put(item, "source_id", source.optString("source_id"));
            put(item, "type", source.optString("type"));
            put(item, "text", text);
            put(item, "started_at", source.optLong("startedAt"));
            put(item, "ended_at", source.optLong("endedAt"));
            put(item, "source_label", source.optString("sourceLabel"));
            put(item, "origin", source.optString("origin"));
            put(item, "is_user_edited", source.optBoolean("isUserEdited"));
            context.put(item);
        }
        return context;
    }

    /**
     * Turns JSONException into IOException so every public method reports a single failure type.
     */
    private static void put(JSONObject target, String name, Object value) throws IOException {
        try { target.put(name, value); } catch (JSONException failure) {
            throw new IOException("来源数据无法整理", failure);
        }
    }
}
