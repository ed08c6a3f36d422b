/*
 * Stand-in for the app's own backend (which can't be had): Java port of the app's request/response
 * cipher, i.e. stubs/native/encryption.c as wrapped by EncryptionTools and TokenCrypto.
 *
 *   seed  = FNV-1a 64 over the UTF-8 bytes of the
 *           key, then over the decimal text of time
 *   per byte: seed = seed * 6364136223846793005 + 1442695040888963407 (mod 2^64);
 *             out = in XOR (seed >>> 56)
 *   text form = Base64 (no wrap) of the XORed UTF-8 bytes; an empty key means "KEY_HERE";
 *   time = Long.parseLong(timestamp) or 0 when empty / not numeric.
 *
 * CLI for hand tests:  java backend.Cipher enc|dec KEY TIMESTAMP TEXT
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Cipher {
    public static final String DEFAULT_KEY = "KEY_HERE";
    // 14695981039346656037 as an unsigned 64-bit value
    private static final long FNV_OFFSET = 0xcbf29ce484222325L;
    private static final long FNV_PRIME = 1099511628211L;

    private Cipher() {
    }

    /** The native encode/decode (they are the same operation). */
    public static byte[] crypt(byte[] data, String key, long time) {
        long h = fnv(FNV_OFFSET, key.getBytes(StandardCharsets.UTF_8));
        long state = fnv(h, Long.toString(time).getBytes(StandardCharsets.US_ASCII));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            state = state * 6364136223846793005L + 1442695040888963407L;
            out[i] = (byte) (data[i] ^ (int) (state >>> 56));
        }
        return out;
    }

    private static long fnv(long h, byte[] bytes) {
        for (byte b : bytes) {
            h ^= (b & 0xff);
            h *= FNV_PRIME;
        }
        return h;
    }

    /** TokenCrypto's time argument: the timestamp text as a long, else 0. */
    public static long time(String timestamp) {
        try {
            return timestamp == null || timestamp.isEmpty() ? 0 : Long.parseLong(timestamp.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String key(String key) {
        return key == null || key.isEmpty() ? DEFAULT_KEY : key;
    }

    /** TokenCrypto.encrypt: Base64 NO_WRAP of the cipher over the UTF-8 text. */
    public static String encrypt(String text, String key, long time) {
        byte[] enc = crypt(text.getBytes(StandardCharsets.UTF_8), key(key), time);
        return Base64.getEncoder().encodeToString(enc);
    }

    /**
     * TokenCrypto.decrypt: lenient Base64 (characters outside the alphabet, e.g. the trailing
     * newline, are skipped like Android's decoder does), then everything after the last '}' is
     * dropped. Returns null when the text is not Base64.
     */
    public static String decrypt(String text, String key, long time) {
        byte[] raw;
        try {
            raw = Base64.getMimeDecoder().decode(text.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
        String s = new String(crypt(raw, key(key), time), StandardCharsets.UTF_8);
        int end = s.lastIndexOf('}');
        return end >= 0 ? s.substring(0, end + 1) : s;
    }

    public static void main(String[] args) {
        if (args.length != 4 || !(args[0].equals("enc") || args[0].equals("dec"))) {
            System.err.println("usage: Cipher enc|dec KEY TIMESTAMP TEXT");
            System.exit(2);
        }
        long t = time(args[2]);
        System.out.println(args[0].equals("enc") ? encrypt(args[3], args[1], t) : decrypt(args[3], args[1], t));
    }
}
