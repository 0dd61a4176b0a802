/*
 * Encodes and decodes length-prefixed binary frames: a 12-byte prelude of total length, header
 * length and prelude CRC32, then headers, payload and a CRC32 over the whole frame. encode()
 * builds a single frame and audio() wraps it with fixed headers. push() is stateful: it takes
 * arbitrary chunks, returns each frame once all its bytes have arrived, and keeps the unfinished
 * tail until later calls. finish() checks that no partial frame is left over.
 */
package ai.docu.doitflow;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public final class AwsEventStream {
    /**
     * Caps a single frame at 1 MiB, and push() caps buffered input at twice that.
     */
    private static final int MAX = 1024 * 1024;
    private byte[] pending = new byte[0];

    public static final class Event {
        public final Map<String, String> headers;
        public final byte[] payload;
        Event(Map<String, String> h, byte[] p) { headers = h; payload = p; }
    }

    public static byte[] audio(byte[] bytes) throws IOException {
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put(":content-type", "application/octet-stream");
        headers.put(":event-type", "AudioEvent");
        headers.put(":message-type", "event");
        return encode(headers, bytes);
    }

    public static byte[] encode(Map<String, String> headers, byte[] payload) throws IOException {
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(h);
        for (Map.Entry<String, String> e : headers.entrySet()) {
            byte[] name = e.getKey().getBytes(StandardCharsets.UTF_8);
            byte[] value = e.getValue().getBytes(StandardCharsets.UTF_8);
            if (name.length < 1 || name.length > 255 || value.length > 65535) throw new IOException("invalid_header");
            // Each header is a 1-byte name length, the name, type byte 7, a 2-byte big-endian
            // value length and the value; these match the bounds checked above.
            hd.writeByte(name.length); hd.write(name); hd.writeByte(7); hd.writeShort(value.length); hd.write(value);
        }
        // The 16 counts the 12-byte prelude plus the 4-byte trailing CRC; for example, no headers
        // and a 5-byte payload give total 21.
        int total = 16 + h.size() + payload.length;
        if (total > MAX) throw new IOException("frame_too_large");
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(f);
        // The prelude CRC covers only the 8 bytes already written, and the trailing CRC covers
        // everything written before it, so the write order fixes both checksums.
        out.writeInt(total); out.writeInt(h.size()); out.writeInt(crc(f.toByteArray(), 0, 8));
        out.write(h.toByteArray()); out.write(payload); out.writeInt(crc(f.toByteArray(), 0, f.size()));
        return f.toByteArray();
    }

    public synchronized List<Event> push(byte[] data) throws IOException {
        // Rejects input before copying when the leftover bytes plus the new chunk exceed 2 MiB.
        if (pending.length + data.length > MAX * 2) throw new IOException("frame_too_large");
        byte[] b = Arrays.copyOf(pending, pending.length + data.length);
        System.arraycopy(data, 0, b, pending.length, data.length);
        ArrayList<Event> out = new ArrayList<>();
        int p = 0;
        while (b.length - p >= 12) {
            ByteBuffer rem = ByteBuffer.wrap(b, p, b.length - p).slice().order(ByteOrder.BIG_ENDIAN);
            int total = rem.getInt(), hl = rem.getInt(), crc = rem.getInt();
            // The prelude is validated as soon as its 12 bytes are present, even before the rest
            // of the frame arrives, so a corrupt length fails at once instead of stalling the
            // buffer.
            if (total < 16 || total > MAX || hl < 0 || hl > total - 16 || crc != crc(b, p, 8)) throw new IOException("invalid_frame_prelude");
            if (b.length - p < total) break;
            int end = p + total;
            int msgCrc = ByteBuffer.wrap(b, end - 4, 4).getInt();
            if (msgCrc != crc(b, p, total - 4)) throw new IOException("invalid_frame_crc");
            LinkedHashMap<String, String> headers = new LinkedHashMap<>();
            int hp = p + 12, he = hp + hl;
            while (hp < he) {
                // The +3 leaves room for the type byte and the two length bytes after the name.
                int len = b[hp++] & 255; if (len == 0 || hp + len + 3 > he) throw new IOException("invalid_header");
                String name = utf8(b, hp, len);
                hp += len;
                if (b[hp++] != 7) throw new IOException("unsupported_header_type");
                int vlen = ((b[hp++] & 255) << 8) | (b[hp++] & 255);
                // A header whose name repeats an earlier one rejects the whole frame.
                if (hp + vlen > he || headers.containsKey(name)) throw new IOException("invalid_header");
                headers.put(name, utf8(b, hp, vlen)); hp += vlen;
            }
            // The payload is whatever lies between the headers and the trailing CRC.
            out.add(new Event(Collections.unmodifiableMap(headers), Arrays.copyOfRange(b, he, end - 4)));
            p = end;
        }
        // Unconsumed bytes are kept for the next push; a clean run leaves this empty.
        pending = Arrays.copyOfRange(b, p, b.length);
        return out;
    }

    public synchronized void finish() throws IOException { if (pending.length != 0) throw new IOException("incomplete_frame"); }

    public static String utf8(byte[] b, int off, int len) throws IOException {
        // The decoder reports bad bytes instead of replacing them, so invalid text fails the
        // frame.
        try { return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b, off, len)).toString(); }
        catch (CharacterCodingException e) { throw new IOException("invalid_utf8"); }
    }
    /**
     * Truncating to int makes the value comparable with the signed ints read by getInt().
     */
    private static int crc(byte[] b, int off, int len) { CRC32 c = new CRC32(); c.update(b, off, len); return (int) c.getValue(); }
}
