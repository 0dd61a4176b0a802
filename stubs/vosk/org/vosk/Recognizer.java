/*
 * Stand-in for Vosk's Recognizer: it gathers 16-bit mono audio, closes an utterance after a pause
 * (or at the end of the stream) and hands it to Debian's pocketsphinx_continuous, returning the
 * words and their timings in Vosk's JSON shapes: {"text", "result":[{"word","start","end","conf"}]}
 * and {"partial"}.
 */
package org.vosk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class Recognizer implements AutoCloseable {
    private static final int RATE = 16000;
    private final float sampleRate;
    private final ByteArrayOutputStream utterance = new ByteArrayOutputStream();
    private long consumed;
    private int voiced;
    private int quiet;
    private String partial = "";

    public Recognizer(Model model, float sampleRate) throws IOException {
        if (model == null || sampleRate < 8000) throw new IOException("Failed to create a recognizer");
        this.sampleRate = sampleRate;
    }

    /**
     * The flag is ignored here: every result that has words carries the result array with timings
     * and conf, whereas Vosk adds that array only after setWords(true).
     */
    public void setWords(boolean words) {
    }

    /** Returns true when a pause of 0.8 s closes an utterance that held speech. */
    public boolean acceptWaveForm(short[] data, int count) {
        for (int i = 0; i < count; i++) {
            utterance.write(data[i] & 255);
            utterance.write((data[i] >> 8) & 255);
            if (Math.abs(data[i]) > 1500) {
                voiced++;
                quiet = 0;
            } else {
                quiet++;
            }
        }
        // Pauses are found by amplitude alone: at 16 kHz it returns true once more than 1600
        // samples above 1500 have gathered since the last decode and more than 12800 quieter
        // samples follow in a row.
        return voiced > sampleRate * 0.1f && quiet > sampleRate * 0.8f;
    }

    public String getResult() { return decode(); }

    public String getFinalResult() { return decode(); }

    /**
     * Unlike Vosk, whose partial covers the utterance still being heard, this returns the text of
     * the last decoded utterance.
     */
    public String getPartialResult() { return new JSONObject(java.util.Map.of("partial", partial)).toString(); }

    @Override public void close() { utterance.reset(); }

    private String decode() {
        byte[] audio = utterance.toByteArray();
        double offset = consumed / (double) sampleRate;
        consumed += audio.length / 2;
        utterance.reset();
        voiced = 0;
        quiet = 0;
        JSONObject out = new JSONObject();
        StringBuilder text = new StringBuilder();
        JSONArray words = new JSONArray();
        try {
            for (String line : run(resample(audio)).split("\n")) {
                String[] part = line.trim().split("\\s+");
                // Word lines are "word start end confidence"; the hypothesis line and fillers are skipped.
                if (part.length != 4 || !line.matches("\\S+( [0-9.]+){3}") || part[0].startsWith("<")
                        || part[0].startsWith("[")) continue;
                String word = part[0].replaceAll("\\(\\d+\\)$", "");
                words.put(new JSONObject().put("word", word).put("start", offset + Double.parseDouble(part[1]))
                        .put("end", offset + Double.parseDouble(part[2])).put("conf", Double.parseDouble(part[3])));
                text.append(text.length() == 0 ? "" : " ").append(word);
            }
            if (words.length() > 0) out.put("result", words);
            out.put("text", text.toString());
        } catch (Exception e) {
            try { out.put("text", ""); } catch (Exception ignored) { }
        }
        partial = text.toString();
        return out.toString();
    }

    private byte[] resample(byte[] audio) {
        if ((int) sampleRate == RATE) return audio;
        int in = audio.length / 2;
        int n = (int) ((long) in * RATE / (long) sampleRate);
        byte[] out = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            int j = (int) Math.min(in - 1, (long) i * (long) sampleRate / RATE);
            out[2 * i] = audio[2 * j];
            out[2 * i + 1] = audio[2 * j + 1];
        }
        return out;
    }

    private static String run(byte[] audio) throws IOException, InterruptedException {
        if (audio.length < 3200) return "";
        File raw = File.createTempFile("vosk-stand-in", ".raw");
        try {
            try (FileOutputStream file = new FileOutputStream(raw)) { file.write(audio); }
            Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", raw.getPath(),
                    "-time", "yes", "-samprate", String.valueOf(RATE), "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] output;
            try (InputStream stdout = process.getInputStream()) { output = stdout.readAllBytes(); }
            if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly();
            return new String(output, StandardCharsets.UTF_8);
        } finally {
            raw.delete();
        }
    }
}
