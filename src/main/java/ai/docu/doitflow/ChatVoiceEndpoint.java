/*
 * Decides when to end voice capture from timestamps alone. ready starts timing, level and text
 * record speech, and shouldStop applies the limits. Every call before ready is ignored.
 */
package ai.docu.doitflow;

/** Pure end-of-speech policy. */
public final class ChatVoiceEndpoint {
    private long began = -1L;
    private long lastVoice = -1L;
    private long lastText = -1L;
    private boolean heard;

    public void ready(long now) {
        began = now;
        lastVoice = now;
        lastText = now;
        heard = false;
    }

    public void level(long now, float rms) {
        if (began < 0L) return;
        if (Float.isFinite(rms) && rms >= 0.055f) {
            lastVoice = now;
            heard = true;
        }
    }

    public void text(long now, String text) {
        if (began < 0L) return;
        if (text != null && !text.trim().isEmpty()) {
            lastText = now;
            heard = true;
        }
    }

    /**
     * Stops at a hard 45s cap, or at 12s if nothing was heard. Once speech is heard it stops after
     * 0.7s total and 1.6s of silence: a last voice at 3.0s stops at 4.6s.
     */
    public boolean shouldStop(long now) {
        if (began < 0L || now < began) return false;
        if (now - began >= 45_000L) return true;
        if (!heard) return now - began >= 12_000L;
        return now - began >= 700L
                && now - Math.max(lastVoice, lastText) >= 1_600L;
    }
}
