/*
 * Orders transcript entries by timestamp and breaks ties by comparing ids code point by code
 * point, so supplementary characters compare by their full value.
 */
package ai.docu.doitflow;

final class TranscriptOrder {
    private TranscriptOrder() {}

    static int compare(double firstTimestamp, String firstId,
                       double secondTimestamp, String secondId) {
        if (firstTimestamp < secondTimestamp) return -1;
        if (firstTimestamp > secondTimestamp) return 1;
        int first = 0, second = 0;
        while (first < firstId.length() && second < secondId.length()) {
            int firstCode = firstId.codePointAt(first);
            int secondCode = secondId.codePointAt(second);
            if (firstCode != secondCode) return Integer.compare(firstCode, secondCode);
            first += Character.charCount(firstCode);
            second += Character.charCount(secondCode);
        }
        // At least one id is used up here, so an id that is a prefix of the other sorts first, and
        // equal ids give 0.
        return Integer.compare(firstId.length() - first, secondId.length() - second);
    }
}
