/*
 * Reads and changes the voice-input preferences and shows the dialogs that change them. engine()
 * yields "cloud", "offline" or "system" from the stored flags and the language, and mayPolish also
 * requires CloudSession.connected. Dialogs write preferences only when the user confirms and then
 * run refresh so callers can redraw. Turning cloud audio on always goes through enableCloud, which
 * checks the language first, then the connection, then asks for consent.
 */
package ai.docu.doitflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import java.util.Arrays;

public final class VoicePreferences {
    private VoicePreferences() {}

    /**
     * Both flags are required; cloudConsent and chooseEngine clear only cloud_speech and leave the
     * consent flag set.
     */
    public static boolean cloudAudio(Context c) {
        return Prefs.get(c).getBoolean("cloud_speech", false)
                && Prefs.get(c).getBoolean("cloud_speech_consent", false);
    }

    public static boolean cloudLanguageSupported(Context c) {
        // "auto" counts as supported alongside the listed locales.
        return Arrays.asList("zh-CN", "en-US", "vi-VN", "auto").contains(Prefs.language(c));
    }

    public static String engine(Context c) {
        if (cloudAudio(c)) return "cloud";
        // Offline is used only when offline_cn (default true) is set and the language is exactly
        // "zh-CN"; for example, "en-US" falls back to system.
        return Prefs.get(c).getBoolean("offline_cn", true) && Prefs.language(c).equals("zh-CN")
                ? "offline" : "system";
    }

    public static String engineName(Context c) {
        String engine = engine(c);
        // engine() ignores the language, so cloud can stay selected for an unsupported language,
        // and the label reports that case.
        if (engine.equals("cloud") && !cloudLanguageSupported(c)) return "Doit 云端 · 当前语言不支持";
        if (engine.equals("cloud")) return "Doit 云端识别";
        if (engine.equals("offline")) return "离线中文（基础）";
        return "手机系统识别";
    }

    public static boolean mayPolish(Context c) {
        // cloud_polish defaults to true, so either consent plus a connection is enough to allow
        // polishing.
        return Prefs.get(c).getBoolean("cloud_polish", true)
                && (cloudAudio(c) || Prefs.get(c).getBoolean("cloud_text_consent", false))
                && CloudSession.connected(c);
    }

    public static String polishLabel(Context c) {
        if (!Prefs.get(c).getBoolean("cloud_polish", true)) return "云端标点与表达整理 · 已关闭";
        if (!cloudAudio(c) && !Prefs.get(c).getBoolean("cloud_text_consent", false)) return "开启云端标点与表达整理（可只传文字）";
        return CloudSession.connected(c) ? "云端标点与表达整理 · 已开启" : "云端标点与表达整理 · 需连接账号";
    }

    public static void chooseEngine(Activity context, Runnable refresh) {
        String current = engine(context);
        // Maps the engine to its dialog row: 0 for cloud, 1 for system, 2 for offline.
        int checked = current.equals("cloud") ? 0 : current.equals("system") ? 1 : 2;
        new AlertDialog.Builder(context).setTitle("选择语音识别方式")
                .setSingleChoiceItems(new String[] {
                        "Doit 云端 · 推荐，需联网与同意",
                        "手机系统 · 标点与语言取决于系统服务",
                        "离线中文 · 基础小模型，声音不上传" }, checked, (dialog, which) -> {
                    dialog.dismiss();
                    if (which == 0) {
                        // Cloud audio that is already on with a connection only refreshes;
                        // otherwise enableCloud may show another dialog and may leave settings
                        // unchanged.
                        if (cloudAudio(context) && CloudSession.connected(context)) refresh.run();
                        else enableCloud(context, refresh);
                    } else {
                        // Choosing system writes offline_cn false, so engine() returns system even
                        // for zh-CN; choosing offline writes true, but engine() yields offline
                        // only for zh-CN.
                        Prefs.get(context).edit().putBoolean("cloud_speech", false)
                                .putBoolean("offline_cn", which == 2).apply();
                        refresh.run();
                    }
                })
                .setNegativeButton("取消", null).show();
    }

    public static void cloudConsent(Activity context, Runnable refresh) {
        // Acts as a toggle: when cloud audio is on, it is turned off without a dialog and the
        // consent flag is kept.
        if (cloudAudio(context)) {
            Prefs.get(context).edit().putBoolean("cloud_speech", false).apply();
            refresh.run();
            return;
        }
        enableCloud(context, refresh);
    }

    private static void enableCloud(Activity context, Runnable refresh) {
        if (!cloudLanguageSupported(context)) {
            new AlertDialog.Builder(context).setTitle("当前语言请使用手机系统")
                    .setMessage("Doit 云端语音目前支持这里的简体中文与 English。粤语请选择手机系统；也可以先在语言设置中切换，再开启云端。文字整理可以单独同意开启。")
                    .setPositiveButton("知道了", null).show();
            return;
        }
        if (!CloudSession.connected(context)) {
            connectFirst(context, "连接账号后，可以单独同意云端语音识别。现在仍可选择手机系统或离线中文。", refresh);
            return;
        }
        new AlertDialog.Builder(context).setTitle("开启云端语音输入？")
                .setMessage("只在你主动开始语音输入时，将本次麦克风声音实时发送到 Doit 的云端语音服务。转录文字会交给模型补标点、整理口误与表达，原始识别可恢复。\n\n开启后优先使用云端识别，不再走基础离线小模型。云端处理计入工作台用量；人名、金额与专有名词仍需核对。\n\n不会开启全天录音或记忆上传。内容由你发送。")
                .setNegativeButton("暂不", null).setPositiveButton("同意并开启", (dialog, which) -> {
                    // Enabling cloud audio also turns polishing on, since mayPolish accepts cloud
                    // audio in place of text consent.
                    Prefs.get(context).edit().putBoolean("cloud_speech", true)
                            .putBoolean("cloud_speech_consent", true)
                            .putBoolean("cloud_polish", true).apply();
                    refresh.run();
                }).show();
    }

    public static void textConsent(Activity context, Runnable refresh) {
        // Mirrors mayPolish without the connection check, so the turn-off dialog appears whenever
        // polishing is switched on and consented, even while disconnected.
        if (Prefs.get(context).getBoolean("cloud_polish", true)
                && (cloudAudio(context) || Prefs.get(context).getBoolean("cloud_text_consent", false))) {
            new AlertDialog.Builder(context).setTitle("关闭云端文字整理？")
                    .setMessage("识别方式保持不变。关闭后使用识别服务返回的标点；离线中文只做基于停顿的保守断句。")
                    .setNegativeButton("保留", null)
                    .setPositiveButton("关闭整理", (dialog, which) -> {
                        // Clears the text consent too, but the cloud audio flags are left as they
                        // are.
                        Prefs.get(context).edit().putBoolean("cloud_polish", false)
                                .putBoolean("cloud_text_consent", false).apply();
                        refresh.run();
                    }).show();
            return;
        }
        if (!CloudSession.connected(context)) {
            connectFirst(context, "连接账号后，可单独同意仅上传转录文字来整理标点和表达；不会因此上传本机音频。", refresh);
            return;
        }
        new AlertDialog.Builder(context).setTitle("仅上传文字，整理标点与表达？")
                .setMessage("开启后，每次语音输入结束，将本次完成识别的文字发送到 Doit 模型，整理标点、口误与语气。\n\n"
                        + "此开关不上传本机录音；声音是否外发仍由识别方式决定。不会上传输入框之外的内容，也不会开启记忆收集。原文可恢复，结果可编辑；模型处理计入工作台用量。")
                .setNegativeButton("保持本机文字", null).setPositiveButton("同意并开启", (dialog, which) -> {
                    Prefs.get(context).edit().putBoolean("cloud_text_consent", true)
                            .putBoolean("cloud_polish", true).apply();
                    refresh.run();
                }).show();
    }

    private static void connectFirst(Activity context, String message, Runnable refresh) {
        // The connect button only calls CloudSession.connect; refresh is not run from this dialog.
        new AlertDialog.Builder(context).setTitle("先连接 Doit").setMessage(message)
                .setNegativeButton("稍后", null)
                .setPositiveButton("连接", (dialog, which) -> CloudSession.connect(context)).show();
    }
}
