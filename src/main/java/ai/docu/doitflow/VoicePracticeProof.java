/*
 * Pairs a session id with a raw transcript. Instances come only from single(), which returns null
 * unless the engine is "cloud", consent is given, prefix and suffix are both empty, raw holds
 * non-blank text and the id parses as a version 4 UUID.
 */
package ai.docu.doitflow;

import java.util.UUID;

final class VoicePracticeProof {
    final String sessionId, raw;

    private VoicePracticeProof(String id, String raw) {
        this.sessionId = id;
        this.raw = raw;
    }

    static VoicePracticeProof single(String engine, boolean consent,
                                     String prefix, String suffix, String id, String raw) {
        if (!"cloud".equals(engine) || !consent || prefix == null || suffix == null
                || !prefix.isEmpty() || !suffix.isEmpty() || id == null
                || raw == null || raw.trim().isEmpty()) return null;
        int version;
        // A malformed id makes UUID.fromString throw, and that case returns null.
        try { version = UUID.fromString(id).version(); }
        catch (Exception error) { return null; }
        if (version != 4) return null;
        return new VoicePracticeProof(id, raw);
    }
}
