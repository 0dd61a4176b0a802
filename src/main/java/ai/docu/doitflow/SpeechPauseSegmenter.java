/*
 * Turns raw PCM and timed speech-to-text chunks into a transcript, adding a comma between two
 * words only where the word timestamps and the measured audio both show a real pause. acceptPcm
 * measures 20 ms frames and records runs of quiet frames. commit cleans each final chunk, matches
 * its word timings to character offsets, and rebuilds the whole punctuated text from every segment
 * so far. preview and finish only append or close that cached result. Audio must be fed before the
 * chunk that covers it, because word timings and quiet spans are checked against the audio
 * received so far.
 */
package ai.docu.doitflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Device-local decisions over sequential STT chunks. */
public final class SpeechPauseSegmenter {
    /**
     * One recognized word with times in seconds from the start of the audio stream; align checks
     * these values and does not trust them.
     */
    public static final class Word {
        public final String text;
        public final double startSeconds;
        public final double endSeconds;

        public Word(String text, double startSeconds, double endSeconds) {
            this.text = text;
            this.startSeconds = startSeconds;
            this.endSeconds = endSeconds;
        }
    }

    public static final class Result {
        public final String raw;
        public final String punctuated;

        Result(String raw, String punctuated) {
            this.raw = raw;
            this.punctuated = punctuated;
        }
    }

    /**
     * A run of consecutive quiet frames in stream milliseconds; end grows while later frames stay
     * quiet.
     */
    private static final class QuietSpan {
        final long start;
        long end;

        QuietSpan(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * A word placed in the transcript: from/to are character offsets into the raw text, and
     * start/end are its times rounded to milliseconds.
     */
    private static final class TimedWord {
        final String text;
        final int from;
        final int to;
        final long start;
        final long end;

        TimedWord(String text, int from, int to, long start, long end) {
            this.text = text;
            this.from = from;
            this.to = to;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * A committed chunk; words is empty when its timings could not be aligned, so no commas are
     * ever placed inside it.
     */
    private static final class Segment {
        final String raw;
        final List<TimedWord> words;

        Segment(String raw, List<TimedWord> words) {
            this.raw = raw;
            this.words = words;
        }
    }

    /**
     * A comma needs at least this gap between one word's end and the next word's start, and at
     * least MIN_QUIET_MS of measured quiet inside that gap.
     */
    static final long MIN_WORD_GAP_MS = 650;
    static final long MIN_QUIET_MS = 450;

    private final int sampleRate;
    private final boolean chinese;
    private final int frameSize;
    /**
     * These hold the frame still being filled, so a frame that straddles two acceptPcm calls is
     * still measured as one.
     */
    private double energy;
    private int frameSamples;
    private int peak;
    private long samples;
    /**
     * A running estimate of background RMS that sets the quiet threshold; it starts at 90, giving
     * a first threshold of 270.
     */
    private double noiseFloor = 90;
    private boolean previousQuiet;
    private final List<QuietSpan> quiet = new ArrayList<>();
    private final List<Segment> segments = new ArrayList<>();
    private Result committed = new Result("", "");

    public SpeechPauseSegmenter(int sampleRate, boolean chinese) {
        if (sampleRate < 8000 || sampleRate > 192000)
            throw new IllegalArgumentException("sample rate");
        this.sampleRate = sampleRate;
        this.chinese = chinese;
        // sampleRate / 50 makes each frame 20 ms, so 16000 Hz gives 320 samples.
        this.frameSize = Math.max(1, sampleRate / 50);
    }

    public void acceptPcm(short[] pcm, int count) {
        if (pcm == null || count < 0 || count > pcm.length)
            throw new IllegalArgumentException("PCM count");
        for (int index = 0; index < count; index++) {
            short value = pcm[index];
            energy += value * (double) value;
            peak = Math.max(peak, Math.abs((int) value));
            frameSamples++;
            samples++;
            if (frameSamples != frameSize) continue;
            // Threshold is three times the noise floor, clamped to 220..650, and a quiet frame
            // must also keep its peak below max(800, 4 × threshold), which is 1080 at the starting
            // floor.
            double rms = Math.sqrt(energy / frameSamples);
            double threshold = Math.max(220, Math.min(650, noiseFloor * 3));
            boolean currentlyQuiet = rms < threshold
                    && peak < Math.max(800, threshold * 4);
            long now = audioMillis();
            // Computed before frameSamples is reset, so it is the frame's own start time; now is
            // its end.
            long frameStart = (samples - frameSamples) * 1000 / sampleRate;
            if (currentlyQuiet) {
                // Quiet frames in a row stretch the last span, so a run of quiet becomes one span.
                // New spans stop being added after 4000; a run that was not stored then stretches
                // nothing, since the last span ended before it.
                if (previousQuiet && !quiet.isEmpty() && quiet.get(quiet.size() - 1).end == frameStart)
                    quiet.get(quiet.size() - 1).end = now;
                else if (quiet.size() < 4000)
                    quiet.add(new QuietSpan(frameStart, now));
                // The floor adapts only on quiet frames, by 2% a frame, and each rms is capped at
                // 200, so loud frames and spikes cannot raise the threshold.
                noiseFloor = noiseFloor * 0.98 + Math.min(200, rms) * 0.02;
            }
            previousQuiet = currentlyQuiet;
            frameSamples = 0;
            peak = 0;
            energy = 0;
        }
    }

    public long audioMillis() {
        // Integer division truncates, so 44100 samples at 44100 Hz give exactly 1000 ms.
        return samples * 1000 / sampleRate;
    }

    public void commit(String text, List<Word> words) {
        String clean = clean(text);
        if (clean.isEmpty()) return;
        segments.add(new Segment(clean, align(clean, words)));
        // Rebuilds the punctuation from every segment at each commit, because a pause can only be
        // judged once both words beside it are known.
        committed = render("", false);
    }

    /**
     * Appends the cleaned partial to the cached committed text, with no commas placed inside the
     * partial.
     */
    public Result preview(String partial) {
        String clean = clean(partial);
        StringBuilder raw = new StringBuilder(committed.raw);
        StringBuilder text = new StringBuilder(committed.punctuated);
        appendRaw(raw, clean);
        appendRaw(text, clean);
        return new Result(raw.toString(), text.toString());
    }

    public Result finish() {
        return new Result(committed.raw, finishText(committed.punctuated, chinese));
    }

    /**
     * Any bad timing makes the whole chunk untimed by returning an empty list. Word ends may run
     * up to 100 ms past the audio received, and words must appear in order with only whitespace
     * between them and after the last. For text "a b" and words "a","b", "a" maps to 0..1 and "b"
     * to 2..3.
     */
    private List<TimedWord> align(String text, List<Word> words) {
        if (words == null || words.isEmpty() || words.size() > 3000)
            return Collections.emptyList();
        List<TimedWord> aligned = new ArrayList<>();
        int position = 0;
        long previousEnd = -1;
        for (Word word : words) {
            if (word == null || word.text == null || !Double.isFinite(word.startSeconds)
                    || !Double.isFinite(word.endSeconds)
                    || word.startSeconds < 0
                    || word.endSeconds < word.startSeconds
                    || word.endSeconds * 1000 > audioMillis() + 100)
                return Collections.emptyList();
            String token = clean(word.text);
            if (token.isEmpty()) return Collections.emptyList();
            long start = Math.round(word.startSeconds * 1000);
            long end = Math.round(word.endSeconds * 1000);
            if (start < previousEnd) return Collections.emptyList();
            int index = text.indexOf(token, position);
            if (index < 0 || !text.substring(position, index).trim().isEmpty())
                return Collections.emptyList();
            position = index + token.length();
            aligned.add(new TimedWord(token, index, position, start, end));
            previousEnd = end;
        }
        if (!text.substring(position).trim().isEmpty()) return Collections.emptyList();
        return aligned;
    }

    private Result render(String preview, boolean finish) {
        StringBuilder raw = new StringBuilder();
        List<TimedWord> timed = new ArrayList<>();
        for (Segment segment : segments) {
            // Shifts each word's offsets by where its segment landed in the joined text, since
            // appendRaw may insert a space first.
            int offset = appendRaw(raw, segment.raw);
            for (TimedWord word : segment.words)
                timed.add(new TimedWord(
                        word.text, offset + word.from, offset + word.to, word.start, word.end));
        }
        appendRaw(raw, preview);
        String committedRaw = raw.toString();
        StringBuilder punctuated = new StringBuilder();
        int cursor = 0;
        int lastContentStart = 0;
        for (int index = 1; index < timed.size(); index++) {
            TimedWord previous = timed.get(index - 1);
            TimedWord next = timed.get(index);
            // The comma goes right after the earlier word, and lastContentStart moves to the next
            // word so the following clause length counts from there. For example, a word ending at
            // 1000 ms and the next starting at 1800 ms give an 800 ms gap. Quiet from 1100 to 1600
            // overlaps the trimmed range 1060..1740 by 500 ms, which passes.
            if (next.from >= previous.to
                    && committedRaw.substring(previous.to, next.from).trim().isEmpty()
                    && next.start - previous.end >= MIN_WORD_GAP_MS
                    && quietBetween(previous.end, next.start)
                    && safeBoundary(committedRaw, previous, next, lastContentStart)) {
                punctuated.append(committedRaw, cursor, previous.to)
                        .append(chinese ? '，' : ',');
                cursor = previous.to;
                lastContentStart = next.from;
            }
        }
        punctuated.append(committedRaw, cursor, committedRaw.length());
        String text = finish ? finishText(punctuated.toString(), chinese)
                : punctuated.toString();
        // The result must differ from the raw text only by inserted punctuation; otherwise the raw
        // text is shown unchanged.
        if (!insertionOnly(committedRaw, text)) text = committedRaw;
        return new Result(committedRaw, text);
    }

    private boolean quietBetween(long start, long end) {
        // Trims 60 ms from each end so quiet at the word edges does not count; a gap shorter than
        // about 570 ms can never pass.
        long rangeStart = start + 60;
        long rangeEnd = end - 60;
        for (QuietSpan span : quiet) {
            long overlap = Math.min(rangeEnd, span.end) - Math.max(rangeStart, span.start);
            if (overlap >= MIN_QUIET_MS) return true;
        }
        return false;
    }

    private boolean safeBoundary(
            String text,
            TimedWord previous,
            TimedWord next,
            int lastContentStart
    ) {
        // The text since the last inserted comma must reach 6 code points for Chinese or 8
        // otherwise before another comma is allowed.
        String clause = text.substring(lastContentStart, previous.to).trim();
        int minimum = chinese ? 6 : 8;
        if (clause.codePointCount(0, clause.length()) < minimum) return false;
        if (protectedToken(previous.text) || protectedToken(next.text)
                || endsNegation(text.substring(0, previous.to))
                || startsNegation(text.substring(next.from))) return false;
        // No comma before a word starting with one of these institution or title suffixes, which
        // usually ends a name.
        String pairSuffix =
                "(?:大学|学院|学校|医院|银行|公司|集团|有限|责任|科技|中心|先生|女士|股份).*";
        if (next.text.matches(pairSuffix)) return false;
        // Two Han words where either is a single character are kept together.
        if (hanOnly(previous.text) && hanOnly(next.text)
                && (previous.text.length() == 1 || next.text.length() == 1)) return false;
        // No comma next to punctuation that is already there.
        int before = text.codePointBefore(previous.to);
        int after = text.codePointAt(next.from);
        return !punctuation(before) && !punctuation(after);
    }

    /**
     * Marks words that must not be split from their neighbours: anything with a digit, numeral and
     * date characters, time, currency and unit words, and negation words.
     */
    private static boolean protectedToken(String text) {
        String value = text.toLowerCase(Locale.ROOT);
        if (value.matches(".*[0-9].*")) return true;
        if (value.matches("[零〇一二两三四五六七八九十百千万亿兆点年月日号周星期时分秒元块角毛百分之%％.,:/-]+"))
            return true;
        if (value.matches(
                "(?:周|星期|礼拜|下周|本周|上周|下个月|这个月|今天|明天|后天|昨天|前天|上午|下午|晚上|早上|凌晨|人民币|美元|欧元|港币|万元|亿元|公斤|千克|毫升|摄氏度)"))
            return true;
        return value.matches("[不未没勿无别非].{0,5}")
                || value.matches("(?:not|no|never|cannot|.*n't)");
    }

    /**
     * Negation checks run on the whole text before and after the boundary, so a word ending or
     * starting with a negation also blocks a comma.
     */
    private static boolean endsNegation(String text) {
        return text.matches(
                        "(?is).*(?:不要|不能|不想|不必|不得|不许|不愿意|不允许|不可以|无需|不用|尚未|并未|未曾|从未|没有|从不|无法|禁止|不|没|未|别|勿|无|非)$")
                || text.matches("(?is).*\\bnot(?:\\s+(?:yet|really|ever))?$");
    }

    private static boolean startsNegation(String text) {
        return text.matches(
                "(?is)^(?:不要|不能|不想|不必|不得|不许|没有|从不|无法|禁止|不|没|未|别|勿|无|非).*");
    }

    private static boolean hanOnly(String text) {
        return text.matches("[\\p{IsHan}]+");
    }

    /**
     * Returns the offset where value starts in output; for an empty value it returns the current
     * length and appends nothing. A space is added unless the join is Han–Han, Han–digit or
     * digit–Han.
     */
    private static int appendRaw(StringBuilder output, String value) {
        if (value.isEmpty()) return output.length();
        if (output.length() > 0 && !joinWithoutSpace(
                output.codePointBefore(output.length()), value.codePointAt(0)))
            output.append(' ');
        int start = output.length();
        output.append(value);
        return start;
    }

    private static boolean hanOrDigit(int value) {
        return Character.isDigit(value)
                || Character.UnicodeScript.of(value)
                        == Character.UnicodeScript.HAN;
    }

    private static boolean joinWithoutSpace(int before, int after) {
        if (!hanOrDigit(before) || !hanOrDigit(after)) return false;
        // Two digits always get a space, so separate numbers stay apart.
        return !Character.isDigit(before) || !Character.isDigit(after);
    }

    /**
     * Trims and removes spaces between Han characters, from Han to a digit, and from a digit to
     * Han, so recognizer spacing in Chinese text is dropped.
     */
    public static String clean(String text) {
        return text == null ? "" : text.trim()
                .replaceAll("(?<=\\p{IsHan})\\s+(?=[\\p{IsHan}0-9])|(?<=[0-9])\\s+(?=\\p{IsHan})", "");
    }

    public static String finishText(String text, boolean chinese) {
        String value = text == null ? "" : text.trim();
        if (value.isEmpty()) return value;
        // Text made only of numbers, dates and symbols is returned as is.
        if (value.matches("[\\s0-9零〇一二两三四五六七八九十百千万亿兆点年月日号周星期时分秒元块角毛百分之%％.,:/+-]+"))
            return value;
        int end = value.length();
        // Skips trailing closing quotes and brackets to find the last real character; if that is
        // already punctuation, nothing is added.
        while (end > 0 && "\"'”’）)]】」』".indexOf(value.charAt(end - 1)) >= 0)
            end--;
        if (end == 0 || punctuation(value.codePointBefore(end))) return value;
        boolean hasLetters = false;
        for (int i = 0; i < value.length(); i += Character.charCount(value.codePointAt(i))) {
            if (Character.isLetter(value.codePointAt(i))) hasLetters = true;
        }
        // A final mark is added only when some letter is present (Han characters count as
        // letters), and it goes after any closing quotes.
        return hasLetters ? value + (chinese ? "。" : ".") : value;
    }

    private static boolean punctuation(int value) {
        return "。！？!?：:；;，,.、…\n".indexOf(value) >= 0;
    }

    /**
     * Walks both strings together, consuming matching characters first and skipping only allowed
     * marks in the output. Every raw character must be matched and any leftover output must be
     * allowed marks, so "ab" against "a,b." passes and "ab" against "a;b" fails.
     */
    public static boolean insertionOnly(String raw, String punctuated) {
        if (raw == null || punctuated == null) return false;
        int source = 0;
        int output = 0;
        while (source < raw.length() && output < punctuated.length()) {
            if (raw.charAt(source) == punctuated.charAt(output)) {
                source++;
                output++;
            } else if ("，,。.!?！？\n".indexOf(punctuated.charAt(output)) >= 0) {
                output++;
            } else return false;
        }
        if (source != raw.length()) return false;
        while (output < punctuated.length()) {
            if ("，,。.!?！？\n".indexOf(punctuated.charAt(output++)) < 0)
                return false;
        }
        return true;
    }
}
