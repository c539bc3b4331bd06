package ValdaTor.Driver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds firmware data records in tests: little-endian fields at their offsets, and the
 * LZW-compressed form that CompressibleDevice reads.
 */
final class Records {
    private Records() {
    }

    /** Writes the low n bytes of value at offset, low byte first. */
    static void le(byte[] record, int offset, long value, int n) {
        for (int i = 0; i < n; i++) {
            record[offset + i] = (byte) (value >> (8 * i));
        }
    }

    /** A field of an object whose class the test cannot name, such as a private nested one. */
    static Object field(Object obj, String name) throws ReflectiveOperationException {
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(obj);
    }

    /** The 6-byte header (type 1, LZW; payload length) and the LZW payload of data. */
    static byte[] compressed(byte[] data) {
        byte[] payload = lzw(data);
        byte[] out = new byte[6 + payload.length];
        le(out, 0, 1, 2);
        le(out, 2, payload.length, 4);
        System.arraycopy(payload, 0, out, 6, payload.length);
        return out;
    }

    /** LZW with 12-bit codes packed most significant bit first, new codes from 256 to 4095. */
    static byte[] lzw(byte[] data) {
        Map<String, Integer> dict = new HashMap<>();
        for (int i = 0; i < 256; i++) {
            dict.put(String.valueOf((char) i), i);
        }
        List<Integer> codes = new ArrayList<>();
        String w = "";
        for (byte b : data) {
            String wc = w + (char) (b & 0xff);
            if (dict.containsKey(wc)) {
                w = wc;
                continue;
            }
            codes.add(dict.get(w));
            if (dict.size() < 4096) {
                dict.put(wc, dict.size());
            }
            w = String.valueOf((char) (b & 0xff));
        }
        if (!w.isEmpty()) {
            codes.add(dict.get(w));
        }
        byte[] out = new byte[(codes.size() * 12 + 7) / 8];
        for (int bit = 0; bit < codes.size() * 12; bit++) {
            if ((codes.get(bit / 12) >> (11 - bit % 12) & 1) != 0) {
                out[bit / 8] |= (byte) (0x80 >> (bit % 8));
            }
        }
        return out;
    }
}
