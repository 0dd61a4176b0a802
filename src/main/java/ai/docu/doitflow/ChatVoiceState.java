/*
 * Tracks one voice conversation as a phase plus a generation counter. Callers keep the number
 * returned by start, prepare or captured and hand it back with each later callback (ready,
 * captured, submitted, speak), which is accepted only while that number is still current. Every
 * step that invalidates pending work, such as finishing a capture, muting while listening, pausing
 * or ending, increments the counter so callbacks holding the older number fail. Within one
 * thinking generation, the turn string ties submitted and speak to the same applied turn.
 */
package ai.docu.doitflow;

/**
 * Keeps voice chat serial: capture, understanding, speaking and resume
 * can only progress once for the current generation. Late callbacks
 * carry their generation and degrade to no-ops after mute, pause or exit.
 */
public final class ChatVoiceState {
    public enum Phase { READY, PREPARING, LISTENING, THINKING, SPEAKING, PAUSED, ENDED }

    private Phase phase = Phase.READY;
    private long generation;
    private boolean active;
    private boolean muted;
    private String turn = "";

    public Phase phase() { return phase; }
    public long generation() { return generation; }
    public boolean active() { return active; }
    public boolean muted() { return muted; }
    public String turn() { return turn; }

    /**
     * Only an exact generation match while active passes, so after end() even the newest number is
     * refused.
     */
    public boolean current(long callbackGeneration) {
        return active && callbackGeneration == generation;
    }

    /**
     * Because active is set and muted cleared first, the prepare call here always succeeds and
     * returns a fresh generation.
     */
    public long start() {
        active = true;
        muted = false;
        turn = "";
        return prepare();
    }

    /**
     * When refused, it returns -1 without touching the generation; otherwise, for example,
     * generation 3 becomes 4, the turn is cleared and 4 is returned.
     */
    public long prepare() {
        if (!active || muted) {
            phase = active ? Phase.PAUSED : Phase.ENDED;
            return -1L;
        }
        generation++;
        turn = "";
        phase = Phase.PREPARING;
        return generation;
    }

    public boolean ready(long callbackGeneration) {
        if (!current(callbackGeneration) || phase != Phase.PREPARING) return false;
        phase = Phase.LISTENING;
        return true;
    }

    /**
     * PREPARING is also accepted, so a result that arrives before ready() still counts. The
     * generation advances even for blank speech, so repeated capture callbacks of the old number
     * are dropped.
     */
    public long captured(long callbackGeneration, String spoken) {
        if (!current(callbackGeneration) ||
                (phase != Phase.LISTENING && phase != Phase.PREPARING)) {
            return -1L;
        }
        generation++;
        if (spoken == null || spoken.trim().isEmpty()) {
            phase = Phase.PAUSED;
            return -1L;
        }
        phase = Phase.THINKING;
        return generation;
    }

    public boolean submitted(long callbackGeneration, String appliedTurn) {
        if (!current(callbackGeneration) || phase != Phase.THINKING ||
                appliedTurn == null || appliedTurn.isEmpty()) {
            return false;
        }
        // The first non-empty turn in a generation is latched; only prepare clears it again.
        if (!turn.isEmpty() && !turn.equals(appliedTurn)) return false;
        turn = appliedTurn;
        return true;
    }

    public boolean speak(long callbackGeneration, String appliedTurn) {
        if (!current(callbackGeneration) || phase != Phase.THINKING ||
                !turn.equals(appliedTurn)) {
            return false;
        }
        phase = Phase.SPEAKING;
        return true;
    }

    /**
     * Unmuting only clears the flag, so the caller must call prepare to resume. Muting during
     * THINKING or SPEAKING leaves phase and generation alone and only blocks the next prepare.
     */
    public void mute(boolean nextMuted) {
        muted = nextMuted;
        if (nextMuted && (phase == Phase.LISTENING || phase == Phase.PREPARING)) {
            generation++;
            phase = Phase.PAUSED;
        }
    }

    /**
     * Repeated pauses still increment the generation each time.
     */
    public void pause() {
        if (!active) return;
        generation++;
        phase = Phase.PAUSED;
    }

    public void end() {
        generation++;
        active = false;
        phase = Phase.ENDED;
    }
}
