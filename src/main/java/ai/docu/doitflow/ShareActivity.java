/*
 * Accepts system share and process-text intents and turns them into one launch of
 * CaptureDraftActivity. Images must be one or two content URIs, which are passed on as
 * selected_uris and as ClipData items carrying a read grant. Text becomes a single JSON item,
 * marked as a URL when the whole trimmed text is one http or https URI. Any rejection shows a
 * toast and finishes. The result is never changed from RESULT_CANCELED, so a process-text caller
 * gets no replacement text back.
 */
package ai.docu.doitflow;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import java.net.URI;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShareActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps this window out of screenshots and off non-secure displays while the
        // shared content is being handled.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setResult(RESULT_CANCELED);
        try {
            Intent in = getIntent();
            String action = in == null ? "" : in.getAction();
            String type = in == null ? "" : in.getType();
            if (in == null || !(Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action) ||
                    Intent.ACTION_PROCESS_TEXT.equals(action))) {
                fail("请从图片或文字的系统分享入口选择 Doit"); return;
            }
            Intent out = new Intent(this, CaptureDraftActivity.class);
            JSONArray context = new JSONArray();
            // Process-text intents always take the text branch, even if they report an image type.
            if (type != null && type.startsWith("image/") && !Intent.ACTION_PROCESS_TEXT.equals(action)) {
                ArrayList<Uri> uris = new ArrayList<>();
                if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    ArrayList<Uri> value = in.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (value != null) uris.addAll(value);
                } else {
                    Uri value = in.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (value != null) uris.add(value);
                }
                // ClipData is only a fallback, used when EXTRA_STREAM gave no URI.
                if (uris.isEmpty() && in.getClipData() != null) {
                    for (int i = 0; i < in.getClipData().getItemCount(); i++) {
                        Uri value = in.getClipData().getItemAt(i).getUri();
                        if (value != null) uris.add(value);
                    }
                }
                // For example, three shared images or none at all are rejected before any URI is
                // checked.
                if (uris.isEmpty() || uris.size() > 2) { fail("每次请选择一到两张图片，更多图片可分开发送"); return; }
                // Only content URIs are accepted, so file or web URIs fail here.
                for (Uri uri : uris) if (!"content".equals(uri.getScheme())) {
                    fail("请使用系统照片或文件管理器分享图片"); return;
                }
                out.putParcelableArrayListExtra("selected_uris", uris);
                // The first URI creates the ClipData and the rest are added as items. Together
                // with FLAG_GRANT_READ_URI_PERMISSION, this passes read access for every URI to
                // CaptureDraftActivity.
                ClipData clip = ClipData.newUri(getContentResolver(), "本次选择图片", uris.get(0));
                for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
                out.setClipData(clip);
                out.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else if ("text/plain".equals(type) || "text/html".equals(type)) {
                CharSequence value = in.getCharSequenceExtra(Intent.ACTION_PROCESS_TEXT.equals(action) ?
                        Intent.EXTRA_PROCESS_TEXT : Intent.EXTRA_TEXT);
                // Whitespace-only text is rejected. The 48000 limit counts UTF-16 chars of the
                // untrimmed value.
                if (value == null || value.toString().trim().isEmpty() || value.length() > 48000) {
                    fail("请选择1到48000字的文字或链接，也可以直接分享截图"); return;
                }
                String text = value.toString();
                JSONObject item = new JSONObject()
                        .put("source_id", "shared:" + UUID.randomUUID())
                        .put("type", "shared_text").put("text", text).put("label", "本次主动分享的原文");
                try {
                    // The item becomes a url only if the trimmed text parses, uses http or https,
                    // has a host and no user info, and matches the URI's string form. Text with
                    // spaces throws and stays shared_text.
                    URI url = new URI(text.trim());
                    if (("https".equalsIgnoreCase(url.getScheme()) || "http".equalsIgnoreCase(url.getScheme())) &&
                            url.getHost() != null && url.getRawUserInfo() == null &&
                            text.trim().equals(url.toString())) item.put("type", "url").put("url", url.toString());
                } catch (Exception ignored) { }
                context.put(item);
            } else { fail("目前支持分享图片、文字或网页链接"); return; }
            // For images the context array stays empty. The text extra is always blank.
            out.putExtra("context", context.toString());
            out.putExtra("text", "");
            startActivity(out); finish();
        } catch (Exception e) { fail("这次分享未能读取，可重新分享图片或粘贴文字"); }
    }

    private void fail(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); finish(); }
}
