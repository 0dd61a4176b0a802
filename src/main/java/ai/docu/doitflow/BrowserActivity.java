/*
 * Hosts a locked-down WebView on the workspace chat page and lets the user carry text, passed in
 * by `open`, into the page's saved chat draft. The user taps the import button, and `importDraft`
 * injects a script. The script checks the signed-in identity and writes the text into the page's
 * localStorage. It leaves its outcome in a window global, which `poll` reads every 250 ms until
 * `finishImport` settles the UI. `pendingText` and `transferId` survive activity recreation, while
 * `activeOperation`, `importing` and `destroyed` keep stale callbacks from acting.
 */
package ai.docu.doitflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class BrowserActivity extends Activity {
    public static final String EXTRA_TEXT = "draft_text";
    /**
     * Must match the global name written literally inside the injected script, since `poll` reads
     * the result through this constant and not through the script.
     */
    private static final String RESULT_KEY = "__doitFlowDraftResultV1";
    /**
     * Bound to the main looper so delayed poll retries touch views on the UI thread; `onDestroy`
     * clears its queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView web;
    private TextView status;
    private Button importButton;
    private String pendingText = "";
    /**
     * Kept across recreation so a retried import reuses the same receipt key in localStorage,
     * which stops the same text from being appended twice.
     */
    private String transferId;
    /**
     * Holds the id of the one import attempt allowed to finish; any callback carrying a different
     * id returns without effect.
     */
    private String activeOperation;
    private boolean importing;
    private boolean destroyed;

    public static void open(Context context, String text) {
        // Text over 100000 chars is refused here with a toast, and `onCreate` applies the same
        // limit to restored or intent text.
        if (text != null && text.length() > 100000) {
            Toast.makeText(context, "内容过长，请分成几段交给 Doit", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(context, BrowserActivity.class);
        // Blank text is not sent at all, so the activity opens with the import button hidden.
        if (text != null && !text.trim().isEmpty()) intent.putExtra(EXTRA_TEXT, text);
        // Starting an activity from a non-Activity context requires a new task flag.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.window(this);
        // Saved state wins over the intent. After a successful import `pendingText` is empty, so a
        // rotation does not offer the old text again.
        pendingText = state != null ? state.getString("pending_text", "") : getIntent().getStringExtra(EXTRA_TEXT);
        if (pendingText == null) pendingText = "";
        // Oversized text is dropped silently rather than truncated.
        if (pendingText.length() > 100000) pendingText = "";
        transferId = state != null ? state.getString("transfer_id") : null;
        // A fresh id is drawn only when none was saved, keeping it stable for the life of this
        // transfer.
        if (transferId == null) transferId = UUID.randomUUID().toString();
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.CREAM);
        Ui.insets(root);
        LinearLayout top = Ui.row(this);
        top.setPadding(dp(12), dp(8), dp(12), dp(4));
        TextView title = Ui.heading(this, "Doit 工作台", 18);
        title.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        top.addView(Ui.button(this, "返回", false, this::finish));
        root.addView(top);
        status = Ui.text(this, pendingText.isEmpty()
                ? "在这里登录并继续处理你的事项。"
                : "登录后点击下方按钮，内容将保存为草稿，由你在网页发送。", 13, Ui.MUTED);
        status.setPadding(dp(16), dp(4), dp(16), dp(8));
        root.addView(status);
        importButton = Ui.button(this, "放入 Doit 草稿", true, this::importDraft);
        // The button starts disabled and becomes enabled in `onPageFinished` once a trusted page
        // has loaded.
        importButton.setEnabled(!pendingText.isEmpty());
        importButton.setVisibility(pendingText.isEmpty() ? View.GONE : View.VISIBLE);
        root.addView(importButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setGeolocationEnabled(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Returning null lets the WebView load normally, so subresources and trusted
                // main-frame loads pass. Any other main-frame load gets a 403 text body instead.
                if (!request.isForMainFrame() || GatewayClient.isTrustedUrl(request.getUrl().toString())) return null;
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                        Collections.singletonMap("Cache-Control", "no-store"),
                        new ByteArrayInputStream("请在系统浏览器中打开外部页面。".getBytes(StandardCharsets.UTF_8)));
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // False lets the WebView load trusted URLs itself, and every other navigation is
                // cancelled by the final `return true`.
                if (GatewayClient.isTrustedUrl(request.getUrl().toString())) return false;
                // External https links opened by the user go to the system browser
                if (request.isForMainFrame() && request.hasGesture() && "https".equalsIgnoreCase(request.getUrl().getScheme())) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); }
                    catch (Exception ignored) { status.setText("无法打开这个链接。"); }
                }
                return true;
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Acts as a second guard for any untrusted page that starts loading anyway; it
                // also disables import so the script can't run there.
                if (GatewayClient.isTrustedUrl(url)) return;
                view.stopLoading();
                importButton.setEnabled(false);
                status.setText("外部页面无法在这里打开。请返回 Doit 工作台继续。");
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling refuses the connection on any certificate error; the load never
                // proceeds.
                handler.cancel();
                status.setText("连接验证失败，请稍后重试。");
            }
            @Override public void onPageFinished(WebView view, String url) {
                if (!GatewayClient.isTrustedUrl(url)) {
                    view.stopLoading(); importButton.setEnabled(false);
                    status.setText("请从 Doit 工作台继续。"); return;
                }
                // Re-enables the button only when no import is running and text remains, so a page
                // reload mid-import does not allow a second tap.
                if (!importing && !pendingText.isEmpty()) importButton.setEnabled(true);
            }
        });
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        web.loadUrl("https://workspace.example/zh-CN/chat");
    }

    private void importDraft() {
        // Guards against re-entry while an attempt is running; whitespace-only text is ignored.
        if (importing || pendingText.trim().isEmpty()) return;
        if (!GatewayClient.isTrustedUrl(web.getUrl())) {
            status.setText("请先打开 Doit 工作台并登录。");
            return;
        }
        importing = true;
        importButton.setEnabled(false);
        status.setText("正在核对当前账号并保存草稿…");
        // Each tap gets its own operation id, which the script writes into every result so `poll`
        // can tell this attempt's outcome from an older one.
        String operation = UUID.randomUUID().toString();
        activeOperation = operation;
        // Saves the text as a chat draft in the page's localStorage, scoped to the signed-in user and
        // workspace; a receipt keyed by transferId keeps retries idempotent and the outcome is left in
        // window.__doitFlowDraftResultV1 for poll().
        String script = "(()=>{const root=window;const op=" + quote(operation) + ";const text=" + quote(pendingText)
                + ";const run=" + quote(transferId) + ";root.__doitFlowDraftResultV1={op,status:'pending'};"
                + "(async()=>{const origin=" + quote("https://workspace.example") + ";"
                + "if(window.top!==window.self||location.origin!==origin)throw Error('origin');"
                + "const read=(s,k)=>{try{return s.getItem(k);}catch(e){throw Error('storage');}};"
                + "const write=(s,k,v)=>{try{s.setItem(k,v);}catch(e){throw Error('storage');}};"
                + "const controller=new AbortController();const timeout=setTimeout(()=>controller.abort(),12000);"
                + "try{const who=async()=>{if(location.origin!==origin)throw Error('origin');const r=await fetch('/api/v1/auth/whoami',"
                + "{method:'GET',credentials:'same-origin',redirect:'error',cache:'no-store',signal:controller.signal});"
                + "if(!r.ok)throw Error(r.status===401||r.status===403?'sign_in':'unavailable');const v=await r.json();"
                + "const ids=[v.user&&v.user.id,v.workspace_id];if(!ids.every(x=>typeof x==='string'&&"
                + "/^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$/i.test(x)))throw Error('sign_in');"
                + "return ids;};const scope=await who();const digest=Array.from(new Uint8Array(await crypto.subtle.digest("
                + "'SHA-256',new TextEncoder().encode(text))),b=>b.toString(16).padStart(2,'0')).join('');"
                + "const prefix='docuai.chat_draft.v2:'+encodeURIComponent(JSON.stringify(scope))+':';"
                + "const key=prefix+'new';const receiptKey=prefix+'doit-flow-receipt:'+run;"
                + "if(JSON.stringify(await who())!==JSON.stringify(scope))throw Error('scope');"
                + "if(!root.__doitFlowDraftResultV1||root.__doitFlowDraftResultV1.op!==op)throw Error('cancelled');"
                + "let receipt=null;try{receipt=JSON.parse(read(localStorage,receiptKey)||'null');}catch(e){throw Error('storage');}"
                + "if(receipt&&(receipt.digest!==digest||JSON.stringify(receipt.scope)!==JSON.stringify(scope)))throw Error('scope');"
                + "if(receipt&&receipt.stage==='done'){root.__doitFlowDraftResultV1={op,status:'done'};return;}"
                + "let prior=read(localStorage,key);let existing='';if(prior){try{const p=JSON.parse(prior);"
                + "if(typeof p.text!=='string')throw Error();existing=p.text;}catch(e){throw Error('storage');}}"
                + "let next=JSON.stringify({text:existing.trim()?existing+'\\n\\n'+text:text,at:Date.now()});"
                + "if(receipt&&receipt.stage==='prepared'){if(prior===receipt.next){write(localStorage,receiptKey,"
                + "JSON.stringify({stage:'done',digest,scope}));root.__doitFlowDraftResultV1={op,status:'done'};return;}"
                + "if(prior!==receipt.prior)throw Error('draft_changed');next=receipt.next;}"
                + "else write(localStorage,receiptKey,JSON.stringify({stage:'prepared',digest,scope,prior,next}));"
                + "write(localStorage,key,next);if(read(localStorage,key)!==next)throw Error('storage');"
                + "write(localStorage,receiptKey,JSON.stringify({stage:'done',digest,scope}));"
                + "root.__doitFlowDraftResultV1={op,status:'done'};"
                + "}finally{clearTimeout(timeout);}})().catch(e=>{if(root.__doitFlowDraftResultV1&&"
                + "root.__doitFlowDraftResultV1.op===op)root.__doitFlowDraftResultV1={op,status:'error',code:"
                + "['sign_in','scope','storage','draft_changed'].includes(e.message)?e.message:'unavailable'};});return true;})()";
        // The callback fires when the outer function returns true, before the async work ends, so
        // polling starts at once. The script asks whoami twice and requires identical user and
        // workspace ids. It then follows a two-stage receipt: "prepared" records the prior and
        // next draft, and "done" marks completion. A retry whose receipt is "prepared" and whose
        // draft already equals the recorded next just marks it done. If the draft moved since the
        // receipt, it reports draft_changed.
        web.evaluateJavascript(script, ignored -> poll(operation, 0));
    }

    // Checks the page's result every 250 ms, giving up after 65 attempts or when the page leaves the trusted origin.
    private void poll(String operation, int count) {
        // Stops if the activity is gone or a newer attempt, or `finishImport`, replaced this
        // operation.
        if (destroyed || !operation.equals(activeOperation)) return;
        // 65 attempts at 250 ms give about 16 s, longer than the script's 12 s fetch abort timer.
        // Leaving the trusted page also ends the wait, because the result global belongs to that
        // page.
        if (!GatewayClient.isTrustedUrl(web.getUrl()) || count >= 65) {
            finishImport(false, "还无法确认草稿已保存。请回到工作台检查后再试。");
            return;
        }
        // `JSON.stringify` yields a string, and `evaluateJavascript` JSON-encodes it again. So
        // `nextValue` returns a String that is then parsed as an object. When the global is unset,
        // the inner text is "null" and parsing throws.
        web.evaluateJavascript("JSON.stringify(window." + RESULT_KEY + "||null)", raw -> {
            if (destroyed || !operation.equals(activeOperation)) return;
            try {
                Object value = new JSONTokener(raw).nextValue();
                JSONObject result = value instanceof String ? new JSONObject((String) value) : null;
                // A result with another op, or with status "pending", falls through to another
                // poll.
                if (result != null && operation.equals(result.optString("op"))) {
                    if ("done".equals(result.optString("status"))) {
                        finishImport(true, "已放入 Doit 草稿，尚未发送。请在网页确认后发送。");
                        web.loadUrl("https://workspace.example/zh-CN/chat");
                        return;
                    }
                    if ("error".equals(result.optString("status"))) {
                        String code = result.optString("code");
                        // Codes not listed here, including "unavailable", get the generic
                        // connection message.
                        finishImport(false, "sign_in".equals(code) ? "请先登录，再点击“放入 Doit 草稿”。"
                                : "scope".equals(code) ? "账号或工作区发生变化，请核对后重试。"
                                : "draft_changed".equals(code) ? "原草稿已发生变化，请先在工作台检查。"
                                : "storage".equals(code) ? "无法保存网页草稿，请检查网页存储是否可用。"
                                : "暂时无法连接 Doit，草稿尚未确认保存。");
                        return;
                    }
                }
            } catch (Exception ignored) { }
            handler.postDelayed(() -> poll(operation, count + 1), 250);
        });
    }

    private void finishImport(boolean ok, String message) {
        importing = false;
        // Clearing the id makes any queued poll callback return early.
        activeOperation = null;
        status.setText(message);
        if (ok) {
            // Emptying the text means `onSaveInstanceState` saves nothing to import, and the
            // button stays disabled after recreation.
            pendingText = "";
            importButton.setText("已放入草稿 · 由你发送");
            importButton.setEnabled(false);
        } else {
            importButton.setEnabled(!pendingText.isEmpty());
        }
    }

    private static String quote(String value) {
        return JSONObject.quote(value).replace("<", "\\u003c")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }
    /**
     * Converts dp to pixels; at density 2.625, dp(12) = round(31.5) = 32.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("pending_text", pendingText);
        state.putString("transfer_id", transferId);
    }
    /**
     * While importing, back never navigates the WebView. It finishes the activity, and the
     * `destroyed` flag then halts polling.
     */
    @Override public void onBackPressed() { if (!importing && web.canGoBack()) web.goBack(); else finish(); }
    @Override protected void onDestroy() {
        destroyed = true;
        // Drops any queued poll retry so none runs against the destroyed WebView.
        handler.removeCallbacksAndMessages(null);
        if (web != null) { web.stopLoading(); web.destroy(); }
        super.onDestroy();
    }
}
