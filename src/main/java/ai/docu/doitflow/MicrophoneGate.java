/*
 * Gives one owner at a time exclusive use of the microphone through a process-wide lease.
 * tryAcquire returns null instead of waiting when the lease is taken.
 */
package ai.docu.doitflow;

public final class MicrophoneGate {
    public enum Owner { LIVE, MEMORY }

    private static Lease current;

    private MicrophoneGate() {}

    public static synchronized Lease tryAcquire(Owner owner) {
        if (owner == null) throw new IllegalArgumentException("microphone owner required");
        if (current != null) return null;
        current = new Lease(owner);
        return current;
    }

    public static synchronized boolean release(Lease lease) {
        // Only the current lease frees the gate; a stale or repeated release returns false, so
        // closing twice is harmless.
        if (lease == null || current != lease) return false;
        current = null;
        return true;
    }

    public static synchronized boolean isLiveInUse() {
        return current != null && current.owner == Owner.LIVE;
    }

    public static synchronized boolean isMemoryInUse() {
        return current != null && current.owner == Owner.MEMORY;
    }

    public static synchronized boolean isBusy() { return current != null; }

    public static final class Lease implements AutoCloseable {
        private final Owner owner;

        private Lease(Owner owner) { this.owner = owner; }

        public Owner owner() { return owner; }

        @Override public void close() { release(this); }
    }
}
