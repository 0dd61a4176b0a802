/*
 * Decides whether a server failure means the account lacks a cloud subscription, and gives the
 * matching user-facing messages. It also shows the subscription dialog, opens the billing page in
 * a browser, and turns a plan-status JSON object into a short label. Every member is static, and
 * the class cannot be constructed.
 */
package ai.docu.doitflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

/** One source for Android's subscription copy and Doit's account entrypoints. */
final class SubscriptionAccess {
    static final String TITLE = "Doit 月度订阅";
    static final String PRICE = "¥35/月";
    static final String BILLING_URL = "https://www.billing-portal.example/zh-CN/settings?tab=billing";

    /**
     * Error codes from the server; the second is an older code that is treated the same way.
     */
    private static final String REQUIRED = "subscription_required";
    private static final String LEGACY = "wallet_insufficient_balance";
    private static final String REQUIRED_MESSAGE =
            "此云端功能需要 Doit 月度订阅（¥35/月）。本机内容已保留。";
    private static final String LEGACY_MESSAGE = "当前账号暂不能使用此云端功能。请查看订阅状态。";

    private SubscriptionAccess() {}

    static boolean isAccessCode(String value) {
        return REQUIRED.equals(value) || LEGACY.equals(value);
    }

    static boolean isAccessError(int status, String code) {
        // HTTP 402 counts as an access error whatever the code.
        return status == 402 || isAccessCode(code);
    }

    static boolean isAccessError(Throwable error) {
        // Follows the cause chain at most 8 levels, which also stops at a cause cycle; the first
        // client failure with a matching status or code wins.
        for (int depth = 0; error != null && depth < 8; depth++, error = error.getCause()) {
            if (error instanceof CloudClient.CloudException) {
                CloudClient.CloudException cloud = (CloudClient.CloudException) error;
                if (isAccessError(cloud.status, cloud.code)) return true;
            } else if (error instanceof ChatClient.Failure) {
                ChatClient.Failure chat = (ChatClient.Failure) error;
                if (isAccessError(chat.status, chat.code)) return true;
            }
        }
        return false;
    }

    static String message(String code) {
        // Any code other than the required one, including null, gets the general message.
        return REQUIRED.equals(code) ? REQUIRED_MESSAGE : LEGACY_MESSAGE;
    }

    /** Treat already-displayed quota errors as the same account-access class too. */
    static boolean isAccessMessage(String value) {
        return value != null && (value.startsWith(REQUIRED_MESSAGE)
                || value.startsWith(LEGACY_MESSAGE)
                || value.startsWith("云端额度不足")
                || isAccessCode(value));
    }

    /**
     * value must not be null. Old quota text and raw codes become the current messages; other text
     * passes through.
     */
    static String displayError(String value) {
        if (value.startsWith("云端额度不足")) return LEGACY_MESSAGE;
        return isAccessCode(value) ? message(value) : value;
    }

    static void prompt(Activity activity) {
        // Does nothing when the activity is closing, so no dialog is attached to a window that is
        // going away.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity)
                .setTitle(TITLE)
                .setMessage("在官网开通或续期，同一账号可在网站、PWA、Doit Flow 和侧栏使用。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("查看订阅", (d, w) -> SubscriptionActivity.open(activity))
                .show();
    }

    static void openBilling(Activity activity) {
        try {
            activity.startActivity(new Intent(
                    Intent.ACTION_VIEW, Uri.parse(BILLING_URL)));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(activity, "请在浏览器打开 Doit 官网的订阅设置。",
                    Toast.LENGTH_LONG).show();
        }
    }

    static String status(JSONObject status) throws IOException {
        Object amount = status.opt("amount_minor");
        Object enabled = status.opt("enabled");
        // Only one plan is accepted: 3500 minor units (35.00, matching PRICE), CNY, monthly.
        // Missing or different fields throw IOException, and so does an unknown status further
        // down.
        if (!(enabled instanceof Boolean) || !(amount instanceof Number)
                || ((Number) amount).doubleValue() != 3500
                || !"doit_monthly".equals(status.optString("plan"))
                || !"CNY".equals(status.optString("currency"))
                || !"month".equals(status.optString("interval"))) {
            throw new IOException("订阅方案信息暂不可用。");
        }
        if (!(Boolean) enabled) return "月度订阅暂未开放。";
        switch (status.optString("status")) {
            case "active": return withDate("订阅生效中", status);
            case "expired": return "订阅已到期";
            case "legacy_access": return withDate("原有权益仍可使用", status);
            case "inactive": return "尚未开通";
            default: throw new IOException("订阅状态暂不可用。");
        }
    }

    private static String withDate(String label, JSONObject status) {
        // isNull is also true for a missing key, so a label without a date is returned.
        if (status.isNull("access_until")) return label;
        try {
            // The timestamp is shifted to the device's time zone before it is formatted.
            label += " · 有效至 " + OffsetDateTime
                    .parse(status.optString("access_until"))
                    .atZoneSameInstant(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        } catch (DateTimeException ignored) {
            // Unparseable dates leave the label without one.
        }
        return label;
    }
}
