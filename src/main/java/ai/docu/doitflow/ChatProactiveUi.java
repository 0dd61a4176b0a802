/*
 * Loads the proactive-suggestion settings from the server and, only when that load succeeds, shows
 * a sheet whose controls are prefilled from the returned JSON. The save button checks the quiet
 * hours, builds a patch body that carries the loaded version and a fresh command id, sends it
 * through ChatProactive.patch, and reports the outcome. The re-query button closes the sheet and
 * runs the whole load again. The one-slot holder array is shared state: the button callbacks use
 * it to reach the dialog, which is only created after the buttons exist.
 */
package ai.docu.doitflow;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;

import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

public final class ChatProactiveUi {
    private ChatProactiveUi() {
    }

    /** Open consent only after verifying the freshly loaded server state. */
    public static void open(Activity activity, Runnable changed) {
        ChatProactive.settings(activity, (settings, failure) -> {
            // The callback can arrive after the activity has finished, and a dialog can't be
            // attached to a window that is going away.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            // A non-empty failure string means the load failed, so no form is shown and editing
            // never starts from unverified state.
            if (!failure.isEmpty()) {
                new AlertDialog.Builder(activity).setTitle("设置尚未核对")
                        .setMessage(failure).setPositiveButton("知道了", null).show();
                return;
            }
            show(activity, settings, changed);
        });
    }

    private static void show(Activity activity, JSONObject settings,
                             Runnable changed) {
        LinearLayout root = ai.docu.doitflow.Ui.column(activity);
        CheckBox enabled = new CheckBox(activity);
        enabled.setText("允许Doit主动给我建议");
        enabled.setTextColor(Ui.INK);
        enabled.setChecked(settings.optBoolean("enabled"));
        CheckBox paused = new CheckBox(activity);
        paused.setText("暂停后续分析");
        paused.setTextColor(Ui.INK);
        paused.setChecked(settings.optBoolean("paused"));
        Ui.add(root, enabled, 0);
        Ui.add(root, paused, 6);
        Ui.add(root, Ui.text(activity,
                "独立授权，仅分析你已交给Doit且在授权后新完成的私有任务与云记忆结果。不读取手机界面、未发送的本机资料或邮箱，也不会开启录音。建议只会提出方案，不能替你批准外部操作。",
                13, Ui.MUTED), 12);

        Spinner duration = new Spinner(activity);
        duration.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"24小时", "7天"}));
        Ui.add(root, Ui.text(activity, "明确开启 / 续期时长", 12, Ui.OLIVE), 16);
        Ui.add(root, duration, 6);
        NumberPicker limit = new NumberPicker(activity);
        limit.setMinValue(1);
        limit.setMaxValue(3);
        // Clamps the server value to the picker's 1–3 range: 5 becomes 3, 0 becomes 1, and a
        // missing value becomes 3.
        limit.setValue(Math.max(1, Math.min(3, settings.optInt("daily_limit", 3))));
        Ui.add(root, Ui.text(activity,
                "每天最多尝试次数（也约束失败尝试）", 12, Ui.MUTED), 14);
        Ui.add(root, limit, 0);

        EditText start = field(activity, "静默开始 HH:MM", settings.optString("quiet_start", "22:00"));
        EditText end = field(activity, "静默结束 HH:MM", settings.optString("quiet_end", "08:00"));
        // When the server sends no time zone, the device's default zone id is used.
        EditText zone = field(activity, "时区", settings.optString("timezone", TimeZone.getDefault().getID()));
        Ui.add(root, start, 8);
        Ui.add(root, end, 8);
        Ui.add(root, zone, 8);
        Ui.add(root, Ui.text(activity,
                "静默时段不会发本机通知。建议由你授权的来源更新触发。通知依赖App运行或Android允许后台同步，不保证即时到达。",
                12, Ui.MUTED), 14);

        String until = settings.optString("expires_at", "");
        // A JSON null reads back as the text "null", so both it and an empty value count as
        // absent.
        if (!until.isEmpty() && !until.equals("null")) {
            Ui.add(root, Ui.text(activity, "当前授权截止：" + until, 11, Ui.OLIVE), 10);
        }
        String reason = settings.optString("pause_reason", "");
        if (!reason.isEmpty() && !reason.equals("null")) {
            Ui.add(root, Ui.text(activity, "服务端暂停原因：" + reason, 11, Ui.MUTED), 8);
        }
        // The "_pending" object marks an earlier request whose outcome is still unconfirmed, so
        // the page warns that it shows only the server's current state.
        if (settings.optJSONObject("_pending") != null) {
            Ui.add(root, Ui.text(activity,
                    "有一条原设置请求待核对。此页显示服务端当前真实状态，不将浏览器返回或超时当作授权成功。",
                    11, Ui.RED), 10);
        }
        // The permission button appears only while notification permission is not granted.
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            Ui.add(root, Ui.button(activity, "允许本机建议通知", false, () -> activity.requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 5811)), 14);
        }
        // A single-element array lets the lambdas below reach the dialog, which is assigned only
        // after both buttons are built.
        Dialog[] holder = new Dialog[1];
        Ui.add(root, Ui.button(activity, "核对并保存授权", true, () -> {
            try {
                String quietStart = start.getText().toString().trim();
                String quietEnd = end.getText().toString().trim();
                // Each time must be a two-digit HH:MM from 00:00 to 23:59, so "7:30" is rejected.
                // Start and end must also differ, so "22:00"/"22:00" fails. The time zone text is
                // not checked here.
                if (!quietStart.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")
                        || !quietEnd.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")
                        || quietStart.equals(quietEnd)) {
                    new AlertDialog.Builder(activity).setMessage(
                            "请按HH:MM填写有效的静默时间。")
                            .setPositiveButton("知道了", null).show();
                    return;
                }
                // Any missing "version", "user_id", "workspace_id" or "_native_device" key throws
                // a JSONException, and the catch below reports it as unsaved. Spinner position 0
                // maps to 24 hours and any other position maps to 168 (7 days). Mail is always
                // excluded.
                JSONObject body = new JSONObject()
                        .put("command_id", UUID.randomUUID().toString())
                        .put("expected_version", settings.getLong("version"))
                        .put("enabled", enabled.isChecked())
                        .put("paused", paused.isChecked())
                        .put("duration_hours", duration.getSelectedItemPosition() == 0 ? 24 : 168)
                        .put("scope", "submitted_results")
                        .put("include_mail", false)
                        .put("quiet_start", quietStart)
                        .put("quiet_end", quietEnd)
                        .put("timezone", zone.getText().toString().trim())
                        .put("daily_limit", limit.getValue());
                ChatProactive.patch(activity,
                        settings.getString("user_id") + ":" + settings.getString("workspace_id"),
                        settings.getString("_native_device"), body, (response, error) -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    new AlertDialog.Builder(activity)
                            .setTitle(error.isEmpty() ? "已核对服务端设置" : "设置结果待核对")
                            .setMessage(error.isEmpty()
                                    ? "当前授权以服务端确认的范围和期限为准。关闭或暂停只阻止后续分析，不声称撤回已被接受的处理。"
                                    : error)
                            .setPositiveButton("知道了", null).show();
                    // The sheet closes only on success, so after an error the form stays filled
                    // for another try. The changed callback runs either way.
                    if (error.isEmpty())
                        holder[0].dismiss();
                    changed.run();
                });
            } catch (Exception e) {
                new AlertDialog.Builder(activity).setMessage(
                        "授权请求尚未保存，请重新核对设置。")
                        .setPositiveButton("知道了", null).show();
            }
        }), 20);
        // Closes this sheet and reloads, so the next form reflects the server's actual state and
        // version.
        Ui.add(root, Ui.button(activity, "重新查询实际状态", false, () -> {
            holder[0].dismiss();
            open(activity, changed);
        }), 12);
        holder[0] = ai.docu.doitflow.Ui.sheet(activity, "Doit主动建议", root);
        holder[0].show();
    }

    private static EditText field(Activity activity, String hint, String value) {
        EditText field = new EditText(activity);
        field.setTextColor(Ui.INK);
        field.setHint(hint);
        field.setText(value);
        field.setTextSize(14);
        return field;
    }
}
