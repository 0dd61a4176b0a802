/*
 * Keeps microphone audio in a fixed ring of 16-bit samples holding 8 seconds at RATE (128000
 * samples). append writes after the oldest sample, peekPcm copies up to CHUNK samples from head as
 * little-endian bytes without removing them, and discard zeroes and drops them. destroy wipes
 * everything and blocks later append and peek calls. The static helpers limit how many samples may
 * be sent, based on elapsed time.
 */
package ai.docu.doitflow;

import java.util.Arrays;

final class SpeechAudioBuffer {
    static final int RATE = 16_000;
    static final int CHUNK = 1600;
    static final int CAPACITY = RATE * 8;
    private final short[] samples = new short[CAPACITY];
    private int head;
    private int size;
    private boolean destroyed;

    int size() { return size; }

    int available(long processedFrames) {
        long frames = Math.max(0, processedFrames);
        // The reserve is half the processed frames, rounded up: 5 frames reserve 3, so available
        // is 128000 − size − 3.
        long reserve = frames / 2 + frames % 2;
        return (int) Math.max(0, CAPACITY - size - Math.min(CAPACITY, reserve));
    }

    void append(short[] input, int length) {
        // append checks available(0), so it fails when the ring is full instead of overwriting old
        // audio.
        if (destroyed || length < 0 || length > input.length || length > available(0)) {
            throw new IllegalStateException("audio_buffer_limit");
        }
        for (int index = 0; index < length; index++) samples[(head + size + index) % CAPACITY] = input[index];
        size += length;
    }

    byte[] peekPcm(int frames) {
        if (destroyed || frames < 0 || frames > size || frames > CHUNK) throw new IllegalStateException("audio_buffer_read");
        byte[] result = new byte[frames * 2];
        for (int index = 0; index < frames; index++) {
            short sample = samples[(head + index) % CAPACITY];
            // The low byte comes first, giving little-endian 16-bit PCM.
            result[index * 2] = (byte) sample;
            result[index * 2 + 1] = (byte) (sample >>> 8);
        }
        return result;
    }

    void discard(int frames) {
        if (frames < 0 || frames > size) throw new IllegalStateException("audio_buffer_discard");
        // Consumed slots are zeroed so zeroed() can confirm that no audio remains.
        for (int index = 0; index < frames; index++) samples[(head + index) % CAPACITY] = 0;
        head = (head + frames) % CAPACITY;
        size -= frames;
    }

    void destroy() {
        Arrays.fill(samples, (short) 0);
        size = 0;
        head = 0;
        destroyed = true;
    }

    boolean zeroed() {
        for (short value : samples) if (value != 0) return false;
        return true;
    }

    static long permittedSamples(long startElapsedMillis, long nowElapsedMillis) {
        // Elapsed time is clamped to 0–120000 ms. Then 500 ms permits 16000 + 8000 = 24000
        // samples, one second of lead plus real time.
        long duration = Math.min(120_000, Math.max(0, nowElapsedMillis - startElapsedMillis));
        return RATE + duration * RATE / 1000;
    }

    static int sendCount(int requested, long sent, long startElapsedMillis, long nowElapsedMillis) {
        long permitted = permittedSamples(startElapsedMillis, nowElapsedMillis);
        int frames = Math.max(0, Math.min(CHUNK, requested));
        // Sending is all or nothing. With requested 3000, frames is 1600, and if only 1000 more
        // samples are permitted the result is 0.
        return permitted - sent >= frames ? frames : 0;
    }
}
