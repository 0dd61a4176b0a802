/*
 * Supplies 16-bit PCM audio samples through a small start, read, stop and close contract. The
 * Microphone implementation records mono audio at 16000 Hz from the voice-recognition source using
 * AudioRecord. A Factory creates sources and reports whether they record from the microphone.
 * Callers construct a source, call start, read repeatedly, then close it; every failure surfaces
 * as an IOException.
 */
package ai.docu.doitflow;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;

import java.io.IOException;

interface PcmSource extends AutoCloseable {

    void start() throws IOException;

    /**
     * Fills target from index 0 and returns the number of samples written; Microphone never
     * returns zero or less and throws instead.
     */
    int read(short[] target, int sampleCount) throws IOException;

    void stop();

    @Override
    void close();

    interface Factory {
        PcmSource create() throws IOException;

        /**
         * Returns true unless an implementation overrides it.
         */
        default boolean usesMicrophone() {
            return true;
        }
    }

    final class Microphone implements PcmSource {

        private final AudioRecord audio;

        Microphone() throws IOException {
            // A non-positive result is an AudioRecord error code, meaning this rate, channel and
            // encoding combination is unsupported.
            int minimum = AudioRecord.getMinBufferSize(
                    16000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) {
                throw new IOException("microphone_format_unavailable");
            }
            // The buffer is twice the minimum but never under 8192 bytes: a minimum of 1280 gives
            // 8192, and a minimum of 6000 gives 12000.
            audio = new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(16000)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setBufferSizeInBytes(Math.max(8192, minimum * 2))
                    .build();
            // The half-built recorder is released here because the constructor throws and nothing
            // else will ever hold it.
            if (audio.getState() != AudioRecord.STATE_INITIALIZED) {
                audio.release();
                throw new IOException("microphone_unavailable");
            }
        }

        @Override
        public void start() throws IOException {
            // Runtime failures from startRecording are wrapped so callers handle one exception
            // type; the IOException thrown inside the try passes through unwrapped.
            try {
                audio.startRecording();
                if (audio.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IOException("microphone_not_recording");
                }
            } catch (RuntimeException failure) {
                throw new IOException("microphone_start_failed", failure);
            }
        }

        @Override
        public int read(short[] target, int sampleCount) throws IOException {
            // The active configuration is null when not recording; a silenced client would receive
            // silence, so this fails instead of returning it.
            AudioRecordingConfiguration active = audio.getActiveRecordingConfiguration();
            if (active != null && active.isClientSilenced()) {
                throw new IOException("microphone_silenced");
            }
            int read = audio.read(target, 0, sampleCount, AudioRecord.READ_BLOCKING);
            // Zero or a negative AudioRecord error code both become an exception, so callers never
            // see a non-positive count.
            if (read <= 0) throw new IOException("microphone_read_failed");
            return read;
        }

        @Override
        public void stop() {
            // Failures from stopping are swallowed so close can still release the recorder.
            try {
                audio.stop();
            } catch (RuntimeException ignored) {
            }
        }

        @Override
        public void close() {
            stop();
            audio.release();
        }
    }
}
