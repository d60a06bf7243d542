package se.jalrizo.mobile.util;

import java.io.IOException;
import java.util.Random;

/**
 * Simple symmetric stream cypher. The first two bytes of a message carry
 * the key, the rest is the data xor:ed with a pseudo random sequence.
 */
public class SttCipher {

    /**
     * Input stream that decypher data as read
     * 
     */
    public static class InputStream extends FilterInputStream {

        private boolean initialized = false;

        private int key;

        /**
         * Reads the two key bytes at once, so construction blocks until they arrive.
         */
        public InputStream(java.io.InputStream in) throws IOException {
            super(in);
            initialize();
        }

        /**
         * Works byte by byte, so the key advances exactly once per byte. Returns -1 only when no
         * byte could be read, otherwise the number of bytes read.
         */
        public int read(byte[] b, int off, int len) throws IOException {
            int i = off;
            for (; i < (off + len); i++) {
                int ib = read();
                if (ib != -1) {
                    b[i] = (byte) (ib & 0xFF);
                } else {
                    if (i == off) {
                        return -1;
                    } else {
                        break;
                    }
                }
            }
            return i - off;
        }

        public int read() throws IOException {
            int b = in.read();
            if (b == -1) {
                return -1;
            }
            // The key is a running state: bytes must be decrypted in stream order from the first
            // data byte.
            key = GetNewRandom(key);
            int ret = b ^ key;
            return ret & 0xFF;
        }

        private void initialize() throws IOException {
            if (!initialized) {
                // the key is read from the two first bytes
                int firstByte = in.read();
                int secondByte = in.read();
                // The inverse of EncryptMessage: for key 200 the header bytes are 12 and 8, and
                // (12 << 4) + 8 = 200.
                key = (firstByte << 4) + secondByte;
                initialized = true;
            }
        }

    }

    // Steps the key forward to the next pseudo random value
    static int GetNewRandom(int rand) {
        // Eight shifts per call. Each shift feeds the parity of tap bits 7, 3, 2 and 1 into bit 0.
        // Only the low 8 bits are returned, giving 0..255.
        int x0 = rand;
        for (int i = 0; i < 8; i++) {
            int taps = x0 & 142;

            int mask = 1 << 7;

            x0 = x0 << 1;

            for (int j = 1; j < 8; j++) {
                if ((taps & mask) != 0) {
                    x0 = x0 ^ 1;
                }
                mask = mask >> 1;
            }
        }
        return (x0 & 0xFF);
    }

    static int GetSystemRandom() {
        Random r = new Random(System.currentTimeMillis());
        // Gives 0..254, so the key fits the 4-bit split of the two header bytes.
        return r.nextInt(255);
    }

    public static byte[] EncryptMessage(byte[] yourPlainMess) {
        int RanX = GetSystemRandom(); // System internal random number
        // The output is always two bytes longer than the input.
        byte[] CryptMess = new byte[yourPlainMess.length + 2];
        CryptMess[0] = (byte) (RanX >> 4);
        CryptMess[1] = (byte) (RanX & 0xF);
        for (int i = 0; i < yourPlainMess.length; i++) {
            RanX = GetNewRandom(RanX);
            int ret = yourPlainMess[i] ^ RanX;
            CryptMess[i + 2] = (byte) (ret & 0xFF);
        }
        return CryptMess;
    }

    // Decrypts into the start of the given buffer and returns that buffer
    public static byte[] DecryptMessage(byte[] CryptMess) {
        int RanX = (CryptMess[0] << 4) + CryptMess[1];
        int j = 0;
        for (int i = 2; i < CryptMess.length; i++) {
            RanX = GetNewRandom(RanX);
            int ret = CryptMess[i] ^ RanX;
            // The plain text ends up in the first length - 2 bytes. The last two bytes keep their
            // encrypted values.
            CryptMess[j] = (byte) (ret & 0xFF);
            j++;
        }
        return CryptMess;
    }

    /**
     * Writes the plain text over the data from index 2 and leaves the header bytes in place.
     * Returns the length of the plain text. Needs at least two bytes.
     */
    public static int DecryptMessageInPlace(byte[] CryptMess) {
        int RanX = (CryptMess[0] << 4) + CryptMess[1];
        int j = 2;
        for (int i = 2; i < CryptMess.length; i++) {
            RanX = GetNewRandom(RanX);
            int ret = (CryptMess[i] ^ RanX);
            CryptMess[j] = (byte) (ret & 0xFF);
            j++;
        }
        return CryptMess.length - 2;
    }
}
