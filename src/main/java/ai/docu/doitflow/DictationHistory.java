/*
 * Keeps a newest-first JSON array of dictation entries in an app-private file, capped by entry
 * count and byte size. add re-reads the array through list, puts the new entry in front, then
 * rewrites the whole file through write; clear rewrites it empty. Every public call holds one
 * static lock, so instances never interleave reads and writes, and add's nested list call simply
 * re-enters it.
 */
package ai.docu.doitflow;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DictationHistory {
    private static final Object LOCK = new Object();
    private final AtomicFile file;

    public DictationHistory(Context context) {
        file = new AtomicFile(new File(context.getFilesDir(), "dictation-history.json"));
    }

    public JSONArray list() throws IOException {
        synchronized (LOCK) {
            // A missing file reads as an empty history, not an error.
            if (!file.getBaseFile().exists()) return new JSONArray();
            try (FileInputStream inputStream = file.openRead();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = inputStream.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                    // Refuse to load a history file larger than 2 MiB
                    if (buffer.size() > 2097152) {
                        throw new IOException("历史文件超过保护范围，请保留原文件后处理");
                    }
                }
                return new JSONArray(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Malformed JSON is reported as an IOException and the file on disk is left
                // unchanged.
                throw new IOException("历史记录暂时无法读取，请保留应用数据");
            }
        }
    }

    public void add(String raw, String text, String app) throws Exception {
        synchronized (LOCK) {
            JSONArray old = list();
            JSONArray next = new JSONArray();
            JSONObject item = new JSONObject().put("id", UUID.randomUUID().toString())
                    .put("created_at", System.currentTimeMillis())
                    .put("raw", raw.length() > 12000 ? raw.substring(0, 12000) : raw)
                    .put("text", text.length() > 12000 ? text.substring(0, 12000) : text)
                    .put("app", app);
            next.put(item);
            // Keep the new entry plus up to 49 older ones, within the size budget
            int bytes = next.toString().getBytes(StandardCharsets.UTF_8).length;
            for (int i = 0; i < Math.min(49, old.length()); i++) {
                JSONObject candidate = old.getJSONObject(i);
                // The extra byte is the comma between entries; with a 300-byte new entry and
                // 400-byte old ones, the total runs 300, 701, 1102 and so on. The first entry that
                // pushes it past 1700000 and every older one after it are dropped.
                bytes += candidate.toString().getBytes(StandardCharsets.UTF_8).length + 1;
                if (bytes > 1700000) break;
                next.put(candidate);
            }
            write(next);
        }
    }

    public void clear() throws IOException {
        synchronized (LOCK) {
            write(new JSONArray());
        }
    }

    private void write(JSONArray value) throws IOException {
        FileOutputStream output = null;
        try {
            // Any failed write is discarded with failWrite, so the previous file stays intact.
            output = file.startWrite();
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (IOException e) {
            if (output != null) file.failWrite(output);
            throw e;
        }
    }
}
