package unnamed;

import java.util.Random;

/**
 * The cipher of the update exchange: XTEA (64 rounds, 128-bit key) in counter mode. The output is
 * an 8-byte random nonce followed by the data XORed with the key stream, so it is 8 bytes longer
 * than the input. The keys are AppState.requestKey and AppState.secretKey.
 */
public final class Encryptor {

    private static final Random random = new Random();

    /**
     * The encrypted copy of data under key (16 bytes); null when it cannot be made.
     */
    public final byte[] encrypt(byte[] data, byte[] key) {
        if (data == null || key == null || key.length < 16) {
            return null;
        }
        byte[] out = new byte[data.length + 8];
        ByteUtils.writeInt(out, 0, random.nextInt());
        ByteUtils.writeInt(out, 4, random.nextInt());
        crypt(data, 0, out, 8, data.length, out, key);
        return out;
    }

    /**
     * XORs length bytes with the key stream of the nonce (the first 8 bytes of nonce); counter
     * mode decrypts the same way, from the nonce that encrypt put first.
     */
    public static void crypt(byte[] in, int inOff, byte[] out, int outOff, int length, byte[] nonce, byte[] key) {
        int[] k = new int[4];
        for (int i = 0; i < 4; i++) {
            k[i] = ByteUtils.readInt(key, i << 2);
        }
        int nonceLeft = ByteUtils.readInt(nonce, 0);
        int nonceRight = ByteUtils.readInt(nonce, 4);
        byte[] block = new byte[8];
        for (int i = 0; i < length; i++) {
            if ((i & 7) == 0) {
                int left = nonceLeft;
                int right = nonceRight + (i >> 3);
                int sum = 0;
                for (int r = 0; r < 32; r++) {
                    left += (((right << 4) ^ (right >>> 5)) + right) ^ (sum + k[sum & 3]);
                    sum += 0x9E3779B9;
                    right += (((left << 4) ^ (left >>> 5)) + left) ^ (sum + k[(sum >>> 11) & 3]);
                }
                ByteUtils.writeInt(block, 0, left);
                ByteUtils.writeInt(block, 4, right);
            }
            out[outOff + i] = (byte) (in[inOff + i] ^ block[i & 7]);
        }
    }
}
