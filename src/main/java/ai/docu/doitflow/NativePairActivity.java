/*
 * Shows a small screen that passes the incoming intent's data URI to CloudSession.completePairing
 * and then writes the success or error text into the status label. The button sends the user back
 * to MainActivity on the settings tab and closes this screen. The destroyed flag, set in
 * onDestroy, lets the pairing callbacks tell whether the screen is still alive.
 */
package ai.docu.doitflow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Receives the pairing return link and completes pairing with the cloud account.
 */
public final class NativePairActivity extends Activity {
    private TextView status;
    private Button done;
    private boolean destroyed;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE keeps this window out of screenshots and recent-apps thumbnails while
        // pairing details are shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(40, 60, 40, 60);
        root.setBackgroundColor(0xFFF9F6EF);
        TextView title = new TextView(this);
        title.setText("连接 Doit Flow");
        title.setTextSize(26);
        title.setTextColor(0xFF192C23);
        root.addView(title);
        status = new TextView(this);
        status.setText("正在验证本机配对证明与云端账号…");
        status.setTextSize(16);
        status.setPadding(0, 30, 0, 30);
        root.addView(status);
        done = new Button(this);
        done.setText("返回 Doit Flow");
        done.setOnClickListener(v -> {
            // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity in the task and
            // hands it this intent, instead of stacking a second copy on top of this screen.
            startActivity(new Intent(this, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
            ).putExtra("tab", "settings"));
            finish();
        });
        root.addView(done);
        setContentView(root);
        // Pairing starts only after setContentView, so both callbacks always have a status view to
        // write into.
        CloudSession.completePairing(this, getIntent().getData(), new CloudSession.Callback() {
            @Override public void onSuccess(JSONObject data) {
                // The callback can arrive after the user has already left. The destroyed flag and
                // isFinishing stop it from updating a closed screen.
                if (destroyed || isFinishing()) return;
                status.setText("设备已连接。只有你确认的委派内容或单独授权的记忆范围才会上传。");
            }

            @Override public void onError(String message) {
                if (destroyed || isFinishing()) return;
                status.setText(message + "\n\n没有提取网页 Cookie，也没有自动发送记忆。请返回应用重新发起连接。");
            }
        });
    }

    @Override protected void onDestroy() {
        // The flag is set before super.onDestroy, so any callback that arrives from then on sees
        // the screen as gone.
        destroyed = true;
        super.onDestroy();
    }
}
