/*
 * Builds the setup screen: onCreate makes a fixed frame with a close button and an empty scrolling
 * column, and render() clears and refills that column with cards. Cards cover restoring the
 * floating entry, capture, the four permission steps, the cloud link, a voice practice box and a
 * final start button. onResume, permission results and activity results each call render(), so
 * every card re-reads permission and service state from scratch. Only practiceText lives across
 * rebuilds. Every rebuild creates a new EditText and drops the old one.
 */
package ai.docu.doitflow;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

public final class SetupActivity extends Activity {
    /**
     * Points at the EditText from the latest render(). Each rebuild replaces it, so a text watcher
     * copies its text into practiceText as it is typed, before anything can trigger another render.
     */
    private EditText practice;
    private String practiceText = "";
    /**
     * Stays null until onCreate runs. render() depends on it and returns early while it is null.
     */
    private LinearLayout content;
    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        Ui.window(this);
        LinearLayout root = Ui.column(this);
        root.setBackground(Ui.atmosphere(this));
        Ui.insets(root);
        LinearLayout top = Ui.row(this);
        top.setPadding(dp(20), dp(14), dp(20), dp(12));
        top.addView(Ui.iconButton(this, "close", "关闭设置", this::finish));
        Ui.weighted(top, Ui.text(this, "随身入口", 13, Ui.MUTED), 12);
        root.addView(top);
        ScrollView scroll = new ScrollView(this);
        content = Ui.column(this);
        content.setPadding(dp(24), dp(16), dp(24), dp(28));
        scroll.addView(content);
        // A height of 0 with weight 1 lets the scroll view take all space left below the top row.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private int dp(int value) { return Ui.dp(this, value); }
    /**
     * Re-rendering on every resume picks up permissions the user changed in system settings while
     * away.
     */
    @Override protected void onResume() {
        super.onResume();
        render();
        if (getIntent().getBooleanExtra("restore_overlay", false)) {
            // Removing the extra keeps the next resume of the same intent from restoring again.
            getIntent().removeExtra("restore_overlay");
            // After 250 ms the lambda checks isFinishing and the overlay permission again, because
            // the activity may have closed or the permission changed during the delay.
            new Handler().postDelayed(() -> {
                if (!isFinishing() && Settings.canDrawOverlays(this)) {
                    try {
                        FlowOverlayService.restore(this, true);
                        render();
                        Toast.makeText(this, "已恢复入口，回到其他应用即可使用", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(this, "恢复未完成，请点恢复入口重试", Toast.LENGTH_LONG).show();
                    }
                }
            }, 250);
        }
    }
    private boolean granted(String p) { return checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED; }
    private void render() {
        if (content == null) return;
        // The whole list is discarded and rebuilt, so each card's title, subtitle and icon always
        // match the state read in this pass.
        content.removeAllViews();
        Ui.add(content, Ui.brand(this, false), 0);
        Ui.add(content, Ui.cardRow(this, "spark", "恢复悬浮入口", FlowOverlayService.stateDescription(this), () -> {
            // Without overlay permission the tap opens this package's overlay settings page. With
            // it, restore(this, true) runs, and the toast says the position was reset.
            if (!Settings.canDrawOverlays(this)) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            } else {
                try {
                    FlowOverlayService.restore(this, true);
                    Toast.makeText(this, "已恢复并重置位置，回到其他应用即可使用", Toast.LENGTH_LONG).show();
                    render();
                } catch (Exception e) { Toast.makeText(this, "入口未能恢复，请重新打开Doit后再点恢复", Toast.LENGTH_LONG).show(); }
            }
        }), 18);
        Ui.add(content, Ui.cardRow(this, "camera", "截图或分享给 Doit", "相机按钮一键分析当前页；也可选图片或粘贴文字", () -> CaptureDraftActivity.choosePhotos(this)), 12);
        Ui.add(content, Ui.editorial(this, "让 Doit，\n就在你身边。", 30), 28);
        Ui.add(content, Ui.text(this, "沿用你的键盘，在原来的应用里轻点说话。\n说给别人，或交给 Doit，由你选择。", 13, Ui.MUTED), 14);
        // The request codes 11 and 12 are never checked. onRequestPermissionsResult re-renders for
        // any result.
        permission("mic", "1 · 允许说话", granted(Manifest.permission.RECORD_AUDIO) ? "麦克风已就绪" : "只在你主动开始时收音", granted(Manifest.permission.RECORD_AUDIO), () -> requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 11));
        permission("spark", "2 · 出现在应用旁", Settings.canDrawOverlays(this) ? "悬浮窗权限已开启" : "一个轻巧的按钮，不用切换键盘", Settings.canDrawOverlays(this), () -> new AlertDialog.Builder(this).setTitle("允许显示随身入口")
                .setMessage("Doit 会显示在其他应用上方，供你轻点输入或委派。可以拖动位置、调节透明度或停止。此权限不会开启录音或记忆采集。")
                .setNegativeButton("暂不", null).setPositiveButton("前往设置", (dialog, which) -> startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())))).show());
        // A non-null DocuAccessibilityService.instance counts as a connected service. The button
        // only explains and opens accessibility settings, because this permission cannot be
        // requested in-app.
        permission("tasks", "3 · 连接输入框", DocuAccessibilityService.instance != null ? "输入框服务已连接" : "完成后填入文字，由你发送", DocuAccessibilityService.instance != null, () -> new AlertDialog.Builder(this).setTitle("连接输入框")
                .setMessage("Doit 使用无障碍服务查找兼容输入框，并在你主动说话、确认输入后填入文字；不会替你发送或点击应用。\n\n若你之后另行同意屏幕记忆，才会保存所选应用的可见文字。你主动点“截图给Doit”时，也可截取当前可见页面发送分析（有单独同意）；密码和禁止截图页面不会截取。可随时在系统设置关闭。")
                .setNegativeButton("暂不", null).setPositiveButton("已了解，去设置", (dialog, which) -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))).show());
        permission("bell", "4 · 让结果找到你", granted(Manifest.permission.POST_NOTIFICATIONS) ? "通知权限已就绪" : "显示任务结果与录音停止入口", granted(Manifest.permission.POST_NOTIFICATIONS), () -> requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 12));
        // When connected, the tap opens VoicePreferences.cloudConsent with render as its callback,
        // so the subtitle refreshes once the cloud_speech choice changes. Otherwise it starts
        // CloudSession.connect.
        Ui.add(content, Ui.cardRow(this, "link", CloudSession.connected(this) ? "Doit 工作台已连接" : "连接你的 Doit", CloudSession.connected(this) ? (Prefs.get(this).getBoolean("cloud_speech", false) ? "云端语音已开启 · 点击切回本机" : "点击选择云端语音 · 单独取得同意") : "云端语音、表达整理与任务执行", () -> {
            if (CloudSession.connected(this)) VoicePreferences.cloudConsent(this, this::render);
            else CloudSession.connect(this);
        }), 15);

        // This local card shadows the practice field, so the EditText is reached through
        // this.practice.
        LinearLayout practice = Ui.card(this);
        Ui.add(practice, Ui.editorial(this, "试着说一句。", 23), 0);
        Ui.add(practice, Ui.text(this, "例如：收到，周五下午我把方案发给你。", 11, Ui.MUTED), 10);
        this.practice = new EditText(this); this.practice.setHint("你的话会出现在这里…"); this.practice.setText(practiceText); this.practice.setTextSize(15); this.practice.setTextColor(Ui.INK); this.practice.setBackgroundColor(0);
        this.practice.setMinLines(2);
        this.practice.addTextChangedListener(new android.text.TextWatcher() { @Override public void beforeTextChanged(CharSequence t, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence t, int a, int b, int c) { practiceText = t.toString(); } @Override public void afterTextChanged(android.text.Editable e) { } });
        Ui.add(practice, this.practice, 13);
        Ui.add(practice, Ui.action(this, "开始练习", "mic", true, () -> {
            // The typed text is saved first because the result triggers a rebuild that would
            // otherwise lose it. Request 51 is matched in onActivityResult.
            practiceText = this.practice.getText().toString();
            startActivityForResult(new Intent(this, VoiceActivity.class).putExtra("mode", "input").putExtra("practice", true).putExtra("auto_start", true), 51);
        }), 15);
        Ui.add(content, practice, 22);

        // The flag is computed once per render and captured by the lambda below. The button keeps
        // this value until the next rebuild.
        boolean ready = Settings.canDrawOverlays(this) && DocuAccessibilityService.instance != null;
        Ui.add(content, Ui.button(this, ready ? "开启入口，开始 Flow  →" : "完成设置后开启入口", true, () -> {
            if (!ready) new AlertDialog.Builder(this).setMessage("先完成悬浮窗和输入框连接，随后可在其他应用中使用。").setPositiveButton("知道了", null).show();
            else {
                // restore(this, false) keeps the current position, unlike the recovery card. On an
                // exception the screen stays open for a retry.
                try { FlowOverlayService.restore(this, false); finish(); }
                catch (Exception e) { Toast.makeText(this, "入口未开启，请重试", Toast.LENGTH_LONG).show(); }
            }
        }), 24);
        Ui.add(content, Ui.text(this, "录音、屏幕记忆和云端上传，都有各自的开启选择。", 10, Ui.MUTED), 17);
    }

    /**
     * A finished step swaps its icon for "check" but keeps the same action, so tapping it again
     * still works.
     */
    private void permission(String icon, String title, String sub, boolean done, Runnable action) {
        Ui.add(content, Ui.cardRow(this, done ? "check" : icon, title, sub, action), 13);
    }
    @Override public void onRequestPermissionsResult(int c, String[] p, int[] r) { super.onRequestPermissionsResult(c, p, r); render(); }
    /**
     * Only request 51 with RESULT_OK and data copies the returned text. render() runs for every
     * result.
     */
    @Override protected void onActivityResult(int c, int result, Intent data) { super.onActivityResult(c, result, data); if (c == 51 && result == RESULT_OK && data != null) practiceText = data.getStringExtra("text"); render(); }
}
