/*
 * Static helpers that gzip and un-gzip strings, hex-encode bytes, encrypt text with a public key
 * in fixed-size chunks, hash merged string lists, and compute order-independent Adler32 checksums
 * of nested values. Charset names, the hex format pattern, algorithm names and log messages all
 * come from the strings table, which is built when the class loads. Encryption and digest failures
 * are logged and turned into an empty string, not thrown.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import lombok.SneakyThrows;

public class Codec {
    /**
     * Built once at class initialisation; the indices serve as charset names, a format pattern,
     * algorithm names, a null marker and log messages.
     */
    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
    private static final String tag = Codec.class.getSimpleName();

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        // The key depends on the position modulo 5, so the character at index 7 uses 7 % 5 = 2,
        // key 104; XOR undoes itself, so masking a result again gives back the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    @SneakyThrows
    public static byte[] readAll(InputStream in) {
        ByteArrayOutputStream iobuf = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            int read;
            while (-1 != (read = in.read(buf)))
                iobuf.write(buf, 0, read);
            in.close();
            return iobuf.toByteArray();
        } finally {
            in.close();
            iobuf.close();
        }
    }

    @SneakyThrows
    public static byte[] compress(String str) {
        ByteArrayOutputStream iobuf = new ByteArrayOutputStream();
        byte[] bytes = str.getBytes(strings[0]);
        GZIPOutputStream gzip = new GZIPOutputStream(iobuf);
        try {
            gzip.write(bytes);
        } finally {
            gzip.close();
            iobuf.close();
        }
        return iobuf.toByteArray();
    }

    /**
     * readAll closes the GZIPInputStream; malformed gzip data surfaces here as an IOException.
     */
    public static String decompress(byte[] data) throws IOException {
        byte[] decompressed = readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
        return new String(decompressed, strings[13]);
    }

    /**
     * Appends the strings[2] format result for each byte in order, so the output length depends on
     * that pattern; an empty array gives an empty string.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(strings[2], b));
        }
        return sb.toString();
    }


    /**
     * Encoded public key in the X.509 SubjectPublicKeyInfo form that X509EncodedKeySpec expects;
     * read by encrypt.
     */
    public static final byte[] emptyBytes = new byte[]{
        // PUBLICKEY
    };

    /**
     * Rebuilds the public key and cipher on every call, encrypts the input's strings[5]-encoded
     * bytes chunk by chunk, then passes the result through Encoder.encode; a security or charset
     * error is reported remotely and yields "".
     */
    public static String encrypt(String input) {
        try {
            Cipher cipher;
            java.security.PublicKey pub = KeyFactory.getInstance(strings[3]).generatePublic( new X509EncodedKeySpec(emptyBytes) );
            cipher = Cipher.getInstance(strings[7]);
            cipher.init(Cipher.ENCRYPT_MODE, pub);

            byte[] encrypted  = processBlocks(input.getBytes(strings[5]),Cipher.ENCRYPT_MODE,cipher); // Encrypting
            return com.apptimize.Encoder.encode(encrypted);

        } catch(GeneralSecurityException e) {
            ApptimizeLog.logErrorRemoteThrowable(tag, strings[4], e);
        } catch (UnsupportedEncodingException e) {
            ApptimizeLog.logErrorRemoteThrowable(tag, strings[6], e);
        }

        return "";
    }

    /**
     * Runs each chunk of 100 bytes (encrypt) or 128 bytes (other modes) through its own doFinal
     * and joins the outputs. For a 250-byte encrypt, the chunks flush at i=100 and i=200, the last
     * one sized 250-200=50, giving three doFinal calls. Empty input makes one doFinal call on an
     * empty array.
     */
    private static byte[] processBlocks(byte[] input, int mode, Cipher ecipher) throws BadPaddingException, IllegalBlockSizeException {
        byte[] ret = new byte[0];
        int size = (mode == Cipher.ENCRYPT_MODE) ? 100 : 128;
        byte[] block = new byte[Math.min(size, input.length)];

        for (int i = 0; i < input.length; i++) {
            if (i > 0 && i % size == 0) {
                byte[] data = ecipher.doFinal(block);
                ret = concat(ret, data);
                int newLength = size;
                if (i + size    > input.length)
                    newLength = input.length - i;
                block = new byte[newLength];
            }
            // Each new block starts at a multiple of size, so i % size indexes from 0 within the
            // current block.
            block[i % size] = input[i];
        }

        byte[] data = ecipher.doFinal(block);
        ret = concat(ret, data);
        return ret;
    }

    /**
     * Returns a new array holding a's bytes followed by b's; neither input is changed.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }


    /**
     * Null lists are skipped, and the TreeSet sorts the strings and drops duplicates, so the hash
     * does not depend on list order or on which list held a string. Each string is preceded by two
     * zero bytes before its strings[11]-encoded bytes. The result is hex-encoded; on failure it
     * logs and returns "".
     */
    public static String digestSets(List<String> set1,
                                    List<String> set2, List<String> set3, List<String> set4) {
        try {
            SortedSet<String> sorted = new TreeSet<String>();
            if (set1 != null) sorted.addAll(set1);
            if (set2 != null) sorted.addAll(set2);
            if (set3 != null) sorted.addAll(set3);
            if (set4 != null) sorted.addAll(set4);
            MessageDigest digest = MessageDigest.getInstance(strings[10]);
            for (String str : sorted) {
                digest.update((byte) 0);
                digest.update((byte) 0);
                digest.update(str.getBytes(strings[11]));
            }
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            ApptimizeLog.logErrorThrowable(tag, strings[9], e);
        } catch (UnsupportedEncodingException e) {
            ApptimizeLog.logErrorThrowable(tag, strings[12], e);
        }
        return "";
    }

    /**
     * Whole-valued Double and Float become Long, so 3.0 and 3 both print as "3" and checksum
     * alike; 2.5 is returned unchanged.
     */
    private static Object normalizeNumber(Object o) {
        if (o instanceof Double) {
            double doubleValue = (Double) o;
            if (doubleValue == (long) doubleValue)
                return (long) doubleValue;
        }
        if (o instanceof Float) {
            float floatValue = (Float) o;
            if (floatValue == (long) floatValue)
                return (long) floatValue;
        }
        return o;
    }

    /**
     * Collections XOR their element checksums, so order has no effect and two equal elements
     * cancel: [x, x] matches an empty list. Maps use mapChecksum. Both results are then fed as 8
     * bytes to a fresh Adler32. Other values hash their normalized toString bytes in the platform
     * default charset, and null hashes the strings[8] bytes.
     */
    public static long checksum(Object o) {
        Adler32 checksum = new Adler32();
        if (o instanceof Collection<?>) {
            long h = 0;
            for (Object i : (Collection<?>) o) {
                h ^= checksum(i);
            }
            updateChecksum(checksum, h);
            return checksum.getValue();
        }
        if (o instanceof Map<?, ?>) {
            updateChecksum(checksum, mapChecksum((Map<?, ?>) o));
            return checksum.getValue();
        }

        if (o == null)
            checksum.update(strings[8].getBytes());
        else
            checksum.update(normalizeNumber(o).toString().getBytes());
        return checksum.getValue();
    }

    /**
     * Each entry hashes its key checksum, then its value checksum, into one Adler32, and the
     * per-entry results are XORed together, so entry order does not matter. The reset is what
     * keeps each entry independent of the ones before it. An empty map gives 0.
     */
    public static long mapChecksum(Map<?, ?> o) {
        long h = 0;
        Adler32 checksum = new Adler32();
        for (Map.Entry<?, ?> e : o.entrySet()) {
            updateChecksum(checksum, checksum(e.getKey()));
            updateChecksum(checksum, checksum(e.getValue()));
            h ^= checksum.getValue();
            checksum.reset();
        }
        return h;
    }

    public static void updateChecksum(java.util.zip.Checksum checksum, long v) {
        // ByteBuffer is big-endian by default, so v is written most significant byte first.
        byte[] buf = java.nio.ByteBuffer.allocate(8).putLong(v).array();
        checksum.update(buf, 0, buf.length);
    }

    /**
     * Only active when DebugFlags.checks is set; the object is written to a discarded in-memory
     * stream, and NotSerializableException, being an IOException, is logged, not thrown.
     */
    public static void checkSerializable(Object o) {
        if (DebugFlags.checks) {
            try {
                new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(o);
            } catch (IOException e) {
                ApptimizeLog.logErrorThrowable(tag, strings[1], e);
            }
        }
    }
}
