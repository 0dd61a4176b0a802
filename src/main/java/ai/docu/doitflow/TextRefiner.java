/*
 * Cleans a raw transcript on the device. It trims the text and may swap in the evidence text when
 * the "punctuate" preference is on and SpeechPauseSegmenter.insertionOnly accepts the pair. It
 * then applies a user dictionary of from/to pairs read as JSON from preferences, and for languages
 * starting with "zh" it runs SpeechPauseSegmenter.finishText. replaceTerms scans left to right,
 * trying longer terms first at each position, and wordBoundary keeps terms that begin or end in
 * ASCII word characters from matching inside larger ASCII words.
 */
package ai.docu.doitflow;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TextRefiner {
    private TextRefiner() {}

    /**
     * Uses the raw text as its own evidence.
     */
    public static String local(Context c, String raw) { return local(c, raw, raw); }

    public static String local(Context c, String raw, String evidence) {
        // A null input becomes an empty string, and empty input returns before any preference is
        // read.
        String s = raw == null ? "" : raw.trim();
        if (s.isEmpty()) return s;
        boolean punctuate = Prefs.get(c).getBoolean("punctuate", true);
        if (punctuate && evidence != null && SpeechPauseSegmenter.insertionOnly(s, evidence.trim())) s = evidence.trim();
        List<String[]> dictionary = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        try {
            // If the stored JSON fails to parse, the dictionary stays empty and the text is still
            // processed.
            JSONArray array = new JSONArray(Prefs.get(c).getString("dictionary", "[]"));
            // Only the first 100 array entries are examined, and skipped entries still count
            // toward that cap.
            for (int index = 0; index < Math.min(100, array.length()); index++) {
                JSONObject item = array.optJSONObject(index);
                if (item == null) continue;
                String from = item.optString("from"), to = item.optString("to");
                // If several entries share the same "from", seen.add rejects the later ones, so
                // the first one wins.
                if (from.isEmpty() || from.length() > 80 || to.isEmpty() || to.length() > 80 || !seen.add(from)) continue;
                dictionary.add(new String[] { from, to });
            }
        } catch (Exception ignored) {}
        s = replaceTerms(s, dictionary);
        if (punctuate && Prefs.language(c).startsWith("zh")) s = SpeechPauseSegmenter.finishText(s, true);
        return s;
    }

    static String replaceTerms(String text, List<String[]> dictionary) {
        // Sorts a copy, so the caller's list keeps its order.
        List<String[]> terms = new ArrayList<>(dictionary);
        // Longest terms first so they win over their own prefixes.
        Collections.sort(terms, (a, b) -> Integer.compare(b[0].length(), a[0].length()));
        StringBuilder result = new StringBuilder();
        int index = 0;
        while (index < text.length()) {
            boolean replaced = false;
            for (String[] term : terms) {
                // Example: with the term "ab"→"X", the text "ab abc" gives "X abc", because the
                // second "ab" is followed by 'c' and fails the boundary check.
                if (text.startsWith(term[0], index) && wordBoundary(text, index, term[0])) {
                    result.append(term[1]);
                    // Matched text is skipped and the output is never rescanned, so a replacement
                    // cannot trigger another term.
                    index += term[0].length();
                    replaced = true;
                    break;
                }
            }
            if (!replaced) {
                result.append(text.charAt(index));
                index++;
            }
        }
        return result.toString();
    }

    /**
     * Each side is checked only when the term's own edge character is an ASCII word character, so
     * a term starting with a CJK character can match right after a letter.
     */
    private static boolean wordBoundary(String text, int position, String term) {
        int end = position + term.length();
        return (!asciiWord(term.charAt(0)) || position <= 0 || !asciiWord(text.charAt(position - 1)))
                && (!asciiWord(term.charAt(term.length() - 1)) || end >= text.length()
                || !asciiWord(text.charAt(end)));
    }

    /**
     * Only ASCII letters, digits and underscore count; all other Unicode letters count as non-word
     * characters.
     */
    private static boolean asciiWord(char character) {
        return (character >= 'a' && character <= 'z') || (character >= 'A' && character <= 'Z')
                || (character >= '0' && character <= '9') || character == '_';
    }
}
