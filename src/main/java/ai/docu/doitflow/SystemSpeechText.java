/*
 * Reduces lists of alternative text candidates to a result, accepting a formatted second candidate
 * only when it differs from the first in nothing but case, spacing and removable punctuation, with
 * identical URL and email references. decode handles one list. Accumulator collects decoded
 * segments under a lock and finishes either with a single list via onResults or with the joined
 * segments via end; after that, further input is refused. Joining inserts a space only where
 * neither side is CJK, space or closing punctuation.
 */
package ai.docu.doitflow;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SystemSpeechText {
    /**
     * Any input longer than this many chars is rejected as formatting, which bounds the comparison
     * work.
     */
    private static final int MAX_COMPARE = 200_000;
    private static final Pattern REFERENCES = Pattern.compile(
            "(?i)(?<![a-z0-9._%+\\-])"
                    + "(?:(?:[a-z][a-z0-9+.-]*+://|www\\.)[^\\s，。！？；、<>\"“”]++|"
                    + "[a-z0-9._%+\\-]++@[a-z0-9.\\-]++)");

    private SystemSpeechText() {}

    public static final class Result {
        public final String raw;
        public final String text;
        public final boolean requiresReview;
        public final boolean formatted;

        private Result(String raw, String text, boolean requiresReview) {
            this.raw = raw;
            this.text = text;
            this.requiresReview = requiresReview;
            formatted = !raw.equals(text);
        }
    }

    /**
     * The first candidate is the baseline, or "" when the list is null, empty or starts with null.
     * Formatting is tried only when requested with at least two candidates, and exactly two
     * non-null ones are needed. Any other shape returns the baseline flagged for review, as does a
     * pair that fails safeFormatting.
     */
    public static Result decode(List<String> candidates, boolean formattingRequested) {
        String raw = at(candidates, 0);
        if (formattingRequested && candidates != null && candidates.size() >= 2) {
            if (candidates.size() != 2
                    || candidates.get(0) == null || candidates.get(1) == null) {
                return new Result(raw, raw, true);
            }
            String text = candidates.get(1);
            return safeFormatting(text, raw)
                    ? new Result(raw, text, false)
                    : new Result(raw, raw, true);
        }
        return new Result(raw, raw, false);
    }

    /**
     * The object's lock guards all state. Once ended by onResults, end or cancel, nothing more is
     * accepted.
     */
    public static final class Accumulator {
        private final boolean formattingRequested;
        private final List<Result> segments = new ArrayList<>();
        private boolean ended;
        private Result terminal;

        public Accumulator(boolean formattingRequested) {
            this.formattingRequested = formattingRequested;
        }

        /**
         * Segments whose two strings are both only spaces are dropped and reported as false.
         */
        public boolean addSegment(List<String> candidates) {
            synchronized (this) {
                if (ended) {
                    return false;
                }
                Result segment = decode(candidates, formattingRequested);
                if (blank(segment.raw) && blank(segment.text)) {
                    return false;
                }
                segments.add(segment);
                return true;
            }
        }

        public synchronized boolean hasSegments() {
            return !segments.isEmpty();
        }

        /**
         * After a terminal result is stored, returns it. Before that, rebuilds the join each call
         * and flags it for review if any segment was flagged.
         */
        public synchronized Result snapshot() {
            if (terminal != null) {
                return terminal;
            }
            boolean review = false;
            for (Result segment : segments) {
                review |= segment.requiresReview;
            }
            return new Result(join(segments, true), join(segments, false), review);
        }

        /**
         * Accepted only as the sole input. After any segment or after ending it returns null, so
         * collected segments take precedence.
         */
        public Result onResults(List<String> candidates) {
            Result result;
            synchronized (this) {
                if (ended || !segments.isEmpty()) {
                    return null;
                }
                ended = true;
                result = decode(candidates, formattingRequested);
                terminal = result;
            }
            return result;
        }

        /**
         * snapshot runs while terminal is still null, so the segments are joined. The lock is
         * reentrant, and a second call returns null.
         */
        public Result end() {
            synchronized (this) {
                if (ended) {
                    return null;
                }
                terminal = snapshot();
                ended = true;
                return terminal;
            }
        }

        /**
         * Stores no terminal result, so a later snapshot still joins any segments.
         */
        public synchronized void cancel() {
            ended = true;
        }
    }

    private static String at(List<String> candidates, int index) {
        return candidates != null && candidates.size() > index && candidates.get(index) != null
                ? candidates.get(index) : "";
    }

    /**
     * Example: raw "hello world how are you" and text "Hello world, how are you?" both reduce to
     * "hello world how are you", so the text is accepted. Changing a word, digit or reference
     * rejects it, and so does an empty signature, as for pure punctuation.
     */
    private static boolean safeFormatting(String text, String raw) {
        if (text.equals(raw)) {
            return true;
        }
        if (text.length() > MAX_COMPARE || raw.length() > MAX_COMPARE
                || blank(text) || blank(raw) || !references(text).equals(references(raw))) {
            return false;
        }
        String candidate = signature(text);
        return !candidate.isEmpty() && candidate.equals(signature(raw));
    }

    private static List<String> references(String text) {
        List<String> values = new ArrayList<>();
        Matcher matcher = REFERENCES.matcher(text);
        while (matcher.find()) {
            values.add(matcher.group());
        }
        return values;
    }

    /**
     * The first pass turns every space into a plain space, lowercases everything else and drops
     * punctuation that protectedPunctuation does not keep. The second pass collapses runs of
     * spaces and keeps one only between two word characters, so "你好 world" becomes "你好world" and
     * edge spaces vanish.
     */
    private static String signature(String value) {
        StringBuilder stripped = new StringBuilder();
        for (int i = 0; i < value.length();) {
            int code = value.codePointAt(i);
            int next = i + Character.charCount(code);
            if (space(code)) {
                stripped.append(' ');
            } else if (!punctuation(code) || protectedPunctuation(value, i, next, code)) {
                stripped.appendCodePoint(Character.toLowerCase(code));
            }
            i = next;
        }

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < stripped.length();) {
            int code = stripped.codePointAt(i);
            if (code == ' ') {
                do {
                    i++;
                } while (i < stripped.length() && stripped.charAt(i) == ' ');
                int before = result.length() == 0 ? -1 : result.codePointBefore(result.length());
                int after = i == stripped.length() ? -1 : stripped.codePointAt(i);
                if (word(before) && word(after)) {
                    result.append(' ');
                }
            } else {
                result.appendCodePoint(code);
                i += Character.charCount(code);
            }
        }
        return result.toString();
    }

    /**
     * Keeps punctuation that carries meaning: anything between digits across spaces, as in "3.5"
     * or "1, 000"; a dash before a digit or Chinese numeral; the listed symbols always; and an
     * apostrophe, period, colon or dash directly between word characters, as in "don't".
     */
    private static boolean protectedPunctuation(String value, int start, int end, int code) {
        int before = previousNonspace(value, start);
        int after = nextNonspace(value, end);
        if (Character.isDigit(before) && Character.isDigit(after)) {
            return true;
        }
        if (dash(code) && (Character.isDigit(after) || chineseNumber(after))) {
            return true;
        }
        if (code == '/' || code == '\\' || code == '_' || code == '@' || code == '#'
                || code == '%' || code == '&') {
            return true;
        }
        int left = start == 0 ? -1 : value.codePointBefore(start);
        int right = end == value.length() ? -1 : value.codePointAt(end);
        return (code == '\'' || code == '\u2019' || code == '.' || code == ':' || dash(code))
                && word(left) && word(right);
    }

    /**
     * Both scanners return -1 when only spaces remain, and callers read -1 as no neighbour.
     */
    private static int previousNonspace(String value, int index) {
        while (index > 0) {
            int code = value.codePointBefore(index);
            if (!space(code)) {
                return code;
            }
            index -= Character.charCount(code);
        }
        return -1;
    }

    private static int nextNonspace(String value, int index) {
        while (index < value.length()) {
            int code = value.codePointAt(index);
            if (!space(code)) {
                return code;
            }
            index += Character.charCount(code);
        }
        return -1;
    }

    private static boolean dash(int code) {
        return code == '-' || Character.getType(code) == Character.DASH_PUNCTUATION;
    }

    private static boolean chineseNumber(int code) {
        // The check excludes the -1 sentinel.
        return code >= 0
                && "零〇一二三四五六七八九十百千万亿两壹贰叁肆伍陆柒捌玖拾佰仟兆"
                .indexOf(code) >= 0;
    }

    /**
     * Counts Unicode space separators such as the no-break space as well as Java whitespace.
     */
    private static boolean space(int code) {
        return Character.isWhitespace(code) || Character.isSpaceChar(code);
    }

    private static boolean blank(String value) {
        for (int i = 0; i < value.length(); i += Character.charCount(value.codePointAt(i))) {
            if (!space(value.codePointAt(i))) return false;
        }
        return true;
    }

    private static boolean punctuation(int code) {
        int type = Character.getType(code);
        return type == Character.DASH_PUNCTUATION
                || type == Character.START_PUNCTUATION
                || type == Character.END_PUNCTUATION
                || type == Character.CONNECTOR_PUNCTUATION
                || type == Character.OTHER_PUNCTUATION
                || type == Character.INITIAL_QUOTE_PUNCTUATION
                || type == Character.FINAL_QUOTE_PUNCTUATION;
    }

    private static boolean cjk(int code) {
        if (code < 0) return false;
        Character.UnicodeScript script = Character.UnicodeScript.of(code);
        // The CJK Symbols and Punctuation block also counts as CJK.
        return script == Character.UnicodeScript.HAN
                || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA
                || code >= 0x3000 && code <= 0x303F;
    }

    /**
     * Letters and digits outside CJK scripts. The -1 sentinel is never a word.
     */
    private static boolean word(int code) {
        return code >= 0 && Character.isLetterOrDigit(code) && !cjk(code);
    }

    /**
     * Raw pieces are joined as given, while text pieces are trimmed and empty ones skipped.
     * "hello"+"world" gives "hello world", "你好"+"世界" gives "你好世界", and "hi"+"." gives "hi.".
     */
    private static String join(List<Result> segments, boolean useRaw) {
        StringBuilder result = new StringBuilder();
        for (Result segment : segments) {
            String value = useRaw ? segment.raw : segment.text;
            value = useRaw ? value : boundaryTrim(value);
            if (value.isEmpty()) continue;
            if (result.length() > 0) {
                int previous = result.codePointBefore(result.length());
                int next = value.codePointAt(0);
                if (!space(previous) && !space(next) && !cjk(previous) && !cjk(next)
                        && !closing(next)) {
                    result.append(' ');
                }
            }
            result.append(value);
        }
        return result.toString();
    }

    private static boolean closing(int code) {
        return ".,!?;:，。！？；：、)]}）】》”’".indexOf(code) >= 0;
    }

    /**
     * Uses the same space test as the rest of the file, so it also strips no-break spaces that
     * String.trim keeps.
     */
    private static String boundaryTrim(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && space(value.codePointAt(start))) {
            start += Character.charCount(value.codePointAt(start));
        }
        while (end > start && space(value.codePointBefore(end))) {
            end -= Character.charCount(value.codePointBefore(end));
        }
        return value.substring(start, end);
    }
}
