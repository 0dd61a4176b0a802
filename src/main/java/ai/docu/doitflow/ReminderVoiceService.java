/*
 * Rings a voice reminder like an incoming call: a looping alarm tone for a limited time under the
 * row's own notification. It never opens the microphone; the text is read aloud after the user
 * answers on ReminderVoiceActivity. A ring that ends unanswered marks the row missed. The static
 * registry tells ReminderDelivery which occurrence is ringing in this process.
 */
package ai.docu.doitflow;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ReminderVoiceService extends Service {
    static final String ACTION_RING = "ai.docu.doitflow.reminders.RING";
    static final long RING_MS = 60_000L;
    private static final Map<String, String> SESSIONS = new HashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static ReminderVoiceService active;
    private ToneGenerator tone;
    private String id;
    private String owner;
    private String occurrence;
    private final Runnable timeout = () -> end(true);

    static boolean isHandling(String key, String occurrence) {
        synchronized (SESSIONS) {
            return occurrence != null && occurrence.equals(SESSIONS.get(key));
        }
    }

    static void stopFor(String key, String occurrence) {
        synchronized (SESSIONS) {
            if (occurrence == null || !occurrence.equals(SESSIONS.get(key))) return;
            SESSIONS.remove(key);
        }
        MAIN.post(() -> { if (active != null) active.end(false); });
    }

    static void stopAll() {
        synchronized (SESSIONS) {
            SESSIONS.clear();
        }
        MAIN.post(() -> { if (active != null) active.end(true); });
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        active = this;
        String newId = intent == null ? null : intent.getStringExtra("id");
        String newOwner = intent == null ? null : intent.getStringExtra("owner");
        String newOccurrence = intent == null ? null : intent.getStringExtra("occurrence");
        startForeground(4101, new android.app.Notification.Builder(this, ReminderDelivery.VOICE_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle("Doit 语音提醒").build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        if (!ACTION_RING.equals(intent == null ? null : intent.getAction())
                || newId == null || newOwner == null || newOccurrence == null) {
            end(false);
            return START_NOT_STICKY;
        }
        if (occurrence != null) end(true);
        id = newId;
        owner = newOwner;
        occurrence = newOccurrence;
        synchronized (SESSIONS) {
            SESSIONS.put(ReminderDelivery.key(id, owner), occurrence);
        }
        new Thread(() -> {
            JSONObject row;
            try {
                row = ReminderDelivery.get(this, newId, newOwner);
            } catch (Exception e) {
                row = null;
            }
            boolean ring = row != null && newOccurrence.equals(row.optString("occurrence"))
                    && "ringing".equals(row.optString("status")) && ReminderDelivery.mayRing(this)
                    && ReminderDelivery.notificationsAllowed(this, ReminderDelivery.VOICE_CHANNEL);
            JSONObject item = row;
            MAIN.post(() -> {
                if (!newOccurrence.equals(occurrence) || !isHandling(ReminderDelivery.key(newId, newOwner), newOccurrence)) return;
                if (!ring) {
                    end(true);
                    return;
                }
                startForeground(item.optInt("notification_id"), ReminderDelivery.notification(this, item, false, true),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                tone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                tone.startTone(ToneGenerator.TONE_SUP_RINGTONE, (int) RING_MS);
                MAIN.postDelayed(timeout, RING_MS);
            });
        }, "DoitReminderRing").start();
        return START_NOT_STICKY;
    }

    /** Stops the tone; an unanswered end marks the occurrence missed off the main thread. */
    private void end(boolean missed) {
        MAIN.removeCallbacks(timeout);
        if (tone != null) {
            tone.stopTone();
            tone.release();
            tone = null;
        }
        String endedId = id, endedOwner = owner, endedOccurrence = occurrence;
        id = owner = occurrence = null;
        if (endedId != null) {
            synchronized (SESSIONS) {
                SESSIONS.remove(ReminderDelivery.key(endedId, endedOwner), endedOccurrence);
            }
        }
        stopForeground(missed ? STOP_FOREGROUND_DETACH : STOP_FOREGROUND_REMOVE);
        if (missed && endedId != null) {
            Thread marker = new Thread(() -> {
                try {
                    ReminderDelivery.markMissed(getApplicationContext(), endedId, endedOwner, endedOccurrence);
                } catch (Exception ignored) {
                }
            }, "DoitReminderMissed");
            marker.start();
        }
        stopSelf();
    }

    @Override public void onDestroy() {
        if (occurrence != null) end(true);
        if (active == this) active = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
