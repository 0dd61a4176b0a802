/*
 * Reads chat replies aloud with the system TextToSpeech in the app's language. Markdown marks are
 * dropped and long replies are split into pieces the engine accepts. done follows the last piece;
 * a speak that can't start reports error, so the conversation never waits forever.
 */
package ai.docu.doitflow;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

final class ChatVoiceSpeaker implements ChatVoicePlayback {
    interface Listener {
        void initialized(boolean available);
        void done();
        void error(String message);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private final TextToSpeech tts;
    private volatile boolean ready;
    private volatile boolean closed;
    private volatile long generation;

    ChatVoiceSpeaker(Context context, Listener listener) {
        this.listener = listener;
        tts = new TextToSpeech(context, status -> {
            boolean available = status == TextToSpeech.SUCCESS && tts().setLanguage(
                    Locale.forLanguageTag(Prefs.language(context))) >= TextToSpeech.LANG_AVAILABLE;
            ready = available;
            post(() -> listener.initialized(available));
        });
        tts.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { }
            @Override public void onDone(String id) {
                if (id.equals(generation + ":last")) post(listener::done);
            }
            @Override public void onError(String id) {
                if (id.startsWith(generation + ":")) post(() -> listener.error("系统朗读未完成，回复文字已保留"));
            }
        });
    }

    private TextToSpeech tts() { return tts; }

    @Override public boolean speak(String text) {
        String plain = text == null ? "" : text.replaceAll("\\[([^\\]]*)\\]\\([^)]*\\)", "$1")
                .replaceAll("[#*`>_~]", "").trim();
        long current = ++generation;
        if (!ready || closed || plain.isEmpty()) {
            post(() -> listener.error("系统中文朗读未就绪，回复文字已保留"));
            return false;
        }
        int max = Math.max(100, TextToSpeech.getMaxSpeechInputLength() - 100);
        int start = 0;
        while (start < plain.length()) {
            int end = Math.min(plain.length(), start + max);
            if (end < plain.length()) {
                int cut = Math.max(plain.lastIndexOf('。', end), plain.lastIndexOf('\n', end));
                if (cut > start) end = cut + 1;
            }
            String id = current + ":" + (end >= plain.length() ? "last" : String.valueOf(start));
            if (tts.speak(plain.substring(start, end), start == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD,
                    null, id) != TextToSpeech.SUCCESS) {
                post(() -> listener.error("系统朗读未完成，回复文字已保留"));
                return false;
            }
            start = end;
        }
        return true;
    }

    @Override public void stop() {
        generation++;
        tts.stop();
    }

    @Override public void close() {
        if (closed) return;
        closed = true;
        stop();
        tts.shutdown();
    }

    private void post(Runnable action) {
        main.post(() -> {
            if (!closed) action.run();
        });
    }
}
