/*
 * Shows the monthly subscription screen and keeps its status line current by querying the cloud
 * subscription endpoint on one background thread. A query runs on every resume, on each
 * session-changed broadcast received while resumed, and from the refresh button. Each query takes
 * a new generation number, and pausing bumps it too. A reply is applied on the UI thread only if
 * it is still the latest and the screen is resumed and not finishing.
 */
package ai.docu.doitflow;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SubscriptionActivity extends Activity {
    /**
     * Single thread, so queries run one at a time. Stale ones still finish, but the generation
     * check drops their results, and onDestroy shuts it down with interruption.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Registered in onCreate and removed in onDestroy. While paused it ignores broadcasts, because
     * onResume queries again anyway.
     */
    private final BroadcastReceiver accountChanged = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (resumed) {
                refresh();
            }
        }
    };
    private TextView status;
    private Button refresh, connect;
    /**
     * A background reply captures the value current when it started and is discarded unless it
     * still equals this.
     */
    private long generation;
    private boolean resumed;

    static void open(Activity activity) {
        // CLEAR_TOP reuses an instance already in the task and closes the activities above it,
        // instead of stacking a second copy.
        activity.startActivity(new Intent(activity, SubscriptionActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.window(this);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.CREAM);
        root.setPadding(Ui.dp(this, 22), Ui.dp(this, 22), Ui.dp(this, 22), Ui.dp(this, 12));

        LinearLayout top = Ui.row(this);
        top.addView(Ui.brand(this, true), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(Ui.iconButton(this, "close", "关闭订阅", this::finish));
        Ui.add(root, top, 0);

        Ui.add(root, Ui.editorial(this, "Doit 月度订阅", 30), 26);
        Ui.add(root, Ui.text(this, "¥35/月", 22, Ui.FOREST), 10);
        Ui.add(root, Ui.text(this, "同一账号适用于网站、PWA、Doit Flow 和侧栏。", 14, Ui.MUTED), 10);
        status = Ui.text(this, "", 14, Ui.INK);
        Ui.add(root, status, 22);
        Ui.add(root, Ui.button(this, "前往官网管理订阅", true, () -> SubscriptionAccess.openBilling(this)), 22);
        connect = Ui.button(this, "连接 Doit 账号", false, () -> CloudSession.connect(this));
        connect.setVisibility(View.GONE);
        Ui.add(root, connect, 10);
        refresh = Ui.button(this, "刷新订阅状态", false, this::refresh);
        Ui.add(root, refresh, 10);
        setContentView(root);
        // Not exported, so only broadcasts from within this app reach the receiver.
        registerReceiver(accountChanged, new IntentFilter("ai.docu.doitflow.cloud.SESSION_CHANGED"),
                RECEIVER_NOT_EXPORTED);
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        refresh();
    }

    @Override protected void onPause() {
        resumed = false;
        // Invalidates any in-flight query, so its late reply cannot overwrite the status of the
        // query started by the next resume.
        generation++;
        super.onPause();
    }

    @Override protected void onDestroy() {
        unregisterReceiver(accountChanged);
        io.shutdownNow();
        super.onDestroy();
    }

    private void refresh() {
        long id = ++generation;
        // Stays disabled until a matching reply lands. If the reply is discarded, the newer query
        // that superseded it re-enables the button.
        refresh.setEnabled(false);
        connect.setVisibility(View.GONE);
        status.setText("正在查询订阅状态…");
        io.execute(() -> {
            String message = "暂时无法查询订阅，请稍后重试。";
            boolean needsConnection = false;
            try {
                CloudSession.Credential credential = CloudSession.requireCredential(this);
                String result = SubscriptionAccess.status(CloudClient.request("GET", "/subscription",
                        null, credential, 200));
                // Reads the credential again after the request. If any of the four fields changed
                // meanwhile, the fetched status belonged to the previous account, so an
                // account-switched message is shown instead.
                CloudSession.Credential latest = CloudSession.requireCredential(this);
                message = credential.token.equals(latest.token)
                        && credential.userId.equals(latest.userId)
                        && credential.workspaceId.equals(latest.workspaceId)
                        && credential.deviceId.equals(latest.deviceId)
                        ? result
                        : "账号已切换，请重新查询订阅状态。";
            } catch (CloudClient.CloudException e) {
                // A 401 means there is no usable session, so the connect button is shown. A 404
                // gets its own message, while other statuses and IOException keep the generic
                // retry message.
                needsConnection = e.status == 401;
                message = needsConnection ? "连接 Doit 账号后查看订阅状态。"
                        : e.status == 404 ? "订阅状态暂未开放。" : message;
            } catch (IOException ignored) {
            }
            String result = message;
            boolean requiresConnection = needsConnection;
            runOnUiThread(() -> {
                if (!resumed || isFinishing() || id != generation) {
                    return;
                }
                status.setText(result);
                connect.setVisibility(requiresConnection ? View.VISIBLE : View.GONE);
                refresh.setEnabled(true);
            });
        });
    }
}
