/*
 * Keeps screenshot-and-text drafts as JSON files in the app's no-backup directory, each named by a
 * random UUID, and builds size-capped JPEG image entries from bitmaps or content URIs. save stamps
 * a draft with an id, an owner and fresh flags, validates it and writes it atomically. read,
 * claimAuto and consumed reload and recheck that file under one shared lock, so a flag set on disk
 * is never cleared by these methods. The owner string ties a draft to the connected cloud user and
 * workspace, and reads fail once it changes. openChat saves the draft, then starts ChatActivity
 * with the id in the capture_id extra.
 */
package ai.docu.doitflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CaptureStore {
    /**
     * validate enforces this count per draft.
     */
    public static final int MAX_IMAGES = 2;
    /**
     * Cap on one image's decoded bytes, checked in validate and used as the JPEG target in
     * fromBitmap.
     */
    public static final int IMAGE_BYTES = 180_000;
    /**
     * Cap on the sum of decoded image bytes in one draft, used by validate and fitSecond.
     */
    public static final int TOTAL_BYTES = 260_000;
    /**
     * One static lock for all callers; claimAuto and consumed call read while holding it, which
     * works because Java monitors are reentrant.
     */
    private static final Object LOCK = new Object();
    private CaptureStore() {}

    /**
     * Returns "local" when disconnected or either id is empty, otherwise user and workspace joined
     * by a colon, e.g. "u1" and "w9" give "u1:w9"; a draft saved as "local" fails read after
     * sign-in because the strings differ.
     */
    public static String owner(Context context) {
        JSONObject session = CloudSession.snapshot(context);
        String user = session.optString("user_id");
        String workspace = session.optString("workspace_id");
        return !CloudSession.connected(context) || user.isEmpty() || workspace.isEmpty()
                ? "local" : user + ":" + workspace;
    }

    private static File directory(Context context) throws IOException {
        File directory = new File(context.getNoBackupFilesDir(), "explicit-captures-v1");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("截图草稿暂时无法保存");
        }
        return directory;
    }

    private static File file(Context context, String id) throws Exception {
        // Rejects ids that are not UUIDs, so no path can escape the directory.
        UUID.fromString(id);
        return new File(directory(context), id + ".json");
    }

    private static byte[] bytes(File file, int limit) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            return limited(input, limit);
        }
    }

    private static byte[] limited(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            // The check runs before each write, so exactly limit bytes pass; with limit 480000,
            // size 475000 and a full 8192-byte read, 483192 exceeds it and throws.
            if (output.size() + count > limit) throw new IOException("图片过大，请缩小范围或分开发送");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    private static void write(File file, JSONObject object) throws Exception {
        byte[] content = object.toString().getBytes(StandardCharsets.UTF_8);
        // The same 480000 cap is the read limit in read, so anything written here can be read
        // back.
        if (content.length > 480_000) throw new IOException("这次图文内容过大，请分开发送");
        // finishWrite replaces the file only after the full write; failWrite drops the partial
        // data and leaves the earlier contents intact.
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(content);
            atomic.finishWrite(output);
            // Restrict access to the app's own user.
            file.setReadable(false, false);
            file.setWritable(false, false);
            file.setReadable(true, true);
            file.setWritable(true, true);
        } catch (Exception error) {
            // A null stream means startWrite itself failed, so there is nothing to roll back.
            if (output != null) {
                atomic.failWrite(output);
            }
            throw error;
        }
    }

    public static String save(Context context, JSONObject draft) throws Exception {
        synchronized (LOCK) {
            // Every stored draft counts toward the 64-file cap, consumed or not, until its file is
            // removed.
            File[] existing = directory(context).listFiles((directory, name) -> name.endsWith(".json"));
            if (existing != null && existing.length >= 64) {
                throw new IOException("本机截图草稿较多，请先完成已有草稿");
            }
            String currentOwner = owner(context);
            // A draft with no owner is taken as the current owner's; one built under another
            // account is rejected.
            String draftOwner = draft.optString("owner", currentOwner);
            if (!draftOwner.equals(currentOwner)) {
                throw new IOException("账号已变化，原资料没有发送到其他账号");
            }
            // Copies the draft through its string form so the puts below leave the caller's object
            // unchanged.
            JSONObject stored = new JSONObject(draft.toString());
            String id = UUID.randomUUID().toString();
            stored.put("capture_id", id).put("owner", draftOwner)
                    .put("created_at", System.currentTimeMillis())
                    .put("explicitConfirmed", draft.optBoolean("explicitConfirmed"))
                    .put("consumed", false).put("auto_claimed", false);
            // Validation runs after stamping and before writing, so a rejected draft leaves no
            // file.
            validate(stored);
            write(file(context, id), stored);
            return id;
        }
    }

    public static JSONObject read(Context context, String id) throws Exception {
        synchronized (LOCK) {
            JSONObject object = new JSONObject(new String(
                    bytes(file(context, id), 480_000), StandardCharsets.UTF_8));
            // The stored id must match the file name and the owner must match the current account.
            if (!id.equals(object.getString("capture_id"))
                    || !owner(context).equals(object.getString("owner"))) {
                throw new IOException("截图所属账号已变化，未自动发送给其他账号");
            }
            validate(object);
            // Only the returned object is changed; auto_send on disk stays as stored.
            if (object.optBoolean("consumed") || object.optBoolean("auto_claimed")) {
                object.put("auto_send", false);
            }
            return object;
        }
    }

    public static boolean claimAuto(Context context, String id) throws Exception {
        synchronized (LOCK) {
            JSONObject object = read(context, id);
            // All four checks and the write happen under the lock, so of two calls on one draft
            // only the first returns true.
            if (!object.optBoolean("explicitConfirmed") || !object.optBoolean("auto_send")
                    || object.optBoolean("consumed") || object.optBoolean("auto_claimed")) {
                return false;
            }
            object.put("auto_claimed", true);
            // auto_send is still the stored value here, because read forces it off only in cases
            // already returned above.
            write(file(context, id), object);
            return true;
        }
    }

    public static void consumed(Context context, String id) throws Exception {
        synchronized (LOCK) {
            JSONObject object = read(context, id);
            // Clearing auto_send on disk as well keeps later reads and claims from sending again;
            // repeat calls just rewrite the same flags.
            object.put("consumed", true).put("auto_send", false);
            write(file(context, id), object);
        }
    }

    public static void openChat(Activity activity, JSONObject draft) throws Exception {
        // Any exception from save propagates before an activity is started.
        openChat(activity, save(activity, draft));
    }

    public static void openChat(Context context, String id) {
        context.startActivity(new Intent(context, ChatActivity.class)
                .putExtra("capture_id", id)
                .addFlags(context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Checks text length, the image count and types, each image's decoded size and SHA-256, a
     * running byte total and the size of the context array; e.g. two 150000-byte images pass
     * singly but total 300000 > 260000 at the second.
     */
    private static void validate(JSONObject draft) throws Exception {
        String text = draft.optString("text");
        if (text.length() > 12_000) throw new IOException("问题过长，请缩短后再发");
        JSONArray images = draft.optJSONArray("images");
        if (images != null) {
            if (images.length() > MAX_IMAGES) throw new IOException("每次最多两张图片");
            int total = 0;
            for (int index = 0; index < images.length(); index++) {
                JSONObject image = images.getJSONObject(index);
                String type = image.getString("media_type");
                if (!Arrays.asList("image/jpeg", "image/png", "image/webp").contains(type)) {
                    throw new IOException("不支持的图片类型");
                }
                // Malformed Base64 makes Base64.decode throw IllegalArgumentException rather than
                // this method's IOException.
                byte[] decoded = Base64.decode(image.getString("data_base64"), Base64.NO_WRAP);
                total += decoded.length;
                if (decoded.length == 0 || decoded.length > IMAGE_BYTES || total > TOTAL_BYTES
                        || !hash(decoded).equals(image.getString("content_sha256"))) {
                    throw new IOException("图片内容无法验证，原草稿已保留");
                }
            }
        }
        JSONArray context = draft.optJSONArray("context");
        if (context != null && context.length() > 20) throw new IOException("资料过多，请分开发送");
    }

    public static JSONObject fromBitmap(Bitmap source, String label) throws Exception {
        if (source == null || source.getWidth() < 2 || source.getHeight() < 2) {
            throw new IOException("没有收到可读截图");
        }
        // Only scales down: 4000x3000 gives ratio 0.5 and 2000x1500, while a 1200-pixel-wide image
        // keeps ratio 1.0.
        double ratio = Math.min(1.0, 2_000.0 / Math.max(source.getWidth(), source.getHeight()));
        Bitmap working = Bitmap.createScaledBitmap(source,
                Math.max(2, (int) (source.getWidth() * ratio)),
                Math.max(2, (int) (source.getHeight() * ratio)), true);
        try {
            // Try lower JPEG qualities first, then shrink the bitmap and retry.
            for (int scale = 0; scale < 4; scale++) {
                for (int quality : new int[] { 90, 80, 68, 55 }) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    working.compress(Bitmap.CompressFormat.JPEG, quality, output);
                    byte[] encoded = output.toByteArray();
                    if (encoded.length <= IMAGE_BYTES) {
                        return image(encoded, label, working.getWidth(), working.getHeight());
                    }
                }
                Bitmap smaller = Bitmap.createScaledBitmap(working,
                        Math.max(2, (int) (working.getWidth() * 0.8)),
                        Math.max(2, (int) (working.getHeight() * 0.8)), true);
                // createScaledBitmap can return its input when the size is unchanged, so the
                // caller's bitmap is never recycled here.
                if (working != source) {
                    working.recycle();
                }
                working = smaller;
            }
            throw new IOException("截图过大，请选择更小的截图范围");
        } finally {
            // Runs on success too, since the returned entry holds only encoded bytes.
            if (working != source) working.recycle();
        }
    }

    public static JSONObject fromUri(Context context, Uri uri, String label) throws Exception {
        // Only content URIs are accepted; file and other schemes are rejected.
        if (uri == null || !"content".equals(uri.getScheme())) {
            throw new IOException("请选择系统照片中的图片");
        }
        String mime = context.getContentResolver().getType(uri);
        if (mime == null || !mime.toLowerCase(Locale.ROOT).startsWith("image/")) {
            throw new IOException("分享的文件不是图片");
        }
        byte[] encoded;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("图片暂时无法打开");
            encoded = limited(input, 16 * 1024 * 1024);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the dimensions; the pixel count is multiplied as a long so sizes near the
        // 100-million cap cannot overflow int.
        BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || (long) bounds.outWidth * bounds.outHeight > 100_000_000L) {
            throw new IOException("图片尺寸无法安全读取");
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        // Doubles the sample until the long side divided by it is at most 2400, e.g. 6000 tries 2
        // (3000) then settles on 4 (1500).
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 2_400) sample *= 2;
        decode.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length, decode);
        if (bitmap == null) throw new IOException("图片格式无法解码");
        try {
            return fromBitmap(bitmap, label);
        } finally {
            // fromBitmap never recycles its source, so the decoded bitmap is freed here.
            bitmap.recycle();
        }
    }

    /**
     * Returns the second entry untouched when both fit under TOTAL_BYTES; otherwise re-encodes
     * only the second, e.g. a 170000-byte first leaves 90000 bytes for it.
     */
    public static JSONObject fitSecond(JSONObject first, JSONObject second) throws Exception {
        byte[] firstBytes = Base64.decode(first.getString("data_base64"), Base64.NO_WRAP);
        byte[] secondBytes = Base64.decode(second.getString("data_base64"), Base64.NO_WRAP);
        if (firstBytes.length + secondBytes.length <= TOTAL_BYTES) return second;
        // The second image is decoded at full size; only JPEG quality drops, its dimensions never
        // do.
        Bitmap bitmap = BitmapFactory.decodeByteArray(secondBytes, 0, secondBytes.length);
        if (bitmap == null) throw new IOException("第二张图片无法读取");
        try {
            for (int quality : new int[] { 75, 60, 45, 30 }) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
                byte[] compressed = output.toByteArray();
                if (firstBytes.length + compressed.length <= TOTAL_BYTES) {
                    return image(compressed, second.optString("label"),
                            bitmap.getWidth(), bitmap.getHeight());
                }
            }
            throw new IOException("两张图片合计过大，请分开发送");
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Always labeled image/jpeg, with a new source_id on each call and the label cut to 120
     * characters.
     */
    private static JSONObject image(byte[] bytes, String label, int width, int height) throws Exception {
        return new JSONObject().put("source_id", "capture:" + UUID.randomUUID())
                .put("media_type", "image/jpeg")
                .put("data_base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                .put("content_sha256", hash(bytes))
                .put("label", label.substring(0, Math.min(label.length(), 120)));
    }

    private static String hash(byte[] bytes) throws Exception {
        StringBuilder builder = new StringBuilder();
        // Produces 64 lowercase hex characters; masking with 255 makes each byte unsigned, which
        // validate relies on when comparing with content_sha256.
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            builder.append(String.format(Locale.ROOT, "%02x", item & 255));
        }
        return builder.toString();
    }
}
