/*
 * Paces follow-up syncs after a requested change, so one request yields a burst of extra syncs at
 * fixed offsets from the first changed sync. request() arms it, afterSync() reports each sync and
 * may return a Plan, and fire() must confirm that Plan's generation before the sync runs.
 */
package ai.docu.doitflow;

final class ActiveSyncBurst {
    private static final long[] OFFSETS = {
            3_000L, 8_000L, 15_000L, 30_000L, 60_000L, 120_000L
    };

    private boolean requested;
    private boolean active;
    private boolean pending;
    private long startedAt;
    private long generation;
    private int next;

    synchronized void request() {
        if (!active) requested = true;
    }

    /**
     * An unchanged sync ends any burst and bumps generation, so older Plans fail in fire(); while
     * a Plan is pending no second one is issued.
     */
    synchronized Plan afterSync(boolean changed, long now) {
        if (!changed) {
            requested = false;
            active = false;
            pending = false;
            generation++;
            return null;
        }
        if (!active) {
            if (!requested) return null;
            requested = false;
            active = true;
            pending = false;
            startedAt = now;
            next = 0;
            generation++;
        }
        if (pending) return null;
        while (next < OFFSETS.length && startedAt + OFFSETS[next] < now) next++;
        if (next == OFFSETS.length) {
            active = false;
            generation++;
            return null;
        }
        pending = true;
        long current = generation;
        // Example: startedAt=1000, now=4100, next=1 gives 1000+8000-4100=4900 ms.
        long delay = Math.max(1L, startedAt + OFFSETS[next++] - now);
        return new Plan(current, delay);
    }

    boolean fire(long expected) {
        synchronized (this) {
            if (!active || !pending || generation != expected) return false;
            pending = false;
        }
        return true;
    }

    static final class Plan {
        final long generation;
        final long delayMillis;

        Plan(long generation, long delayMillis) {
            this.generation = generation;
            this.delayMillis = delayMillis;
        }
    }
}
