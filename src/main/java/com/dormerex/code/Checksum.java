package com.dormerex.code;

/**
 * BCD conversion, CRC-8, two-byte check and whitening helpers.
 */
public class Checksum {

    /**
     * 35 -> 0x35
     */
    public static byte toBcd(byte val){
        // (tens << 4) + ones
        byte tens = (byte) (val / 10);
        // Inputs 0..99 give two BCD digits. Example for 35: tens = 3, result = 0x30, plus 35 gives
        // 0x53, minus 30 gives 0x35.
        byte result = (byte) (tens << 4);
        tens *= 10;
        result += val;
        result -= tens;
        return result;
    }

    /**
     * 0x35 -> 35
     */
    public static byte fromBcd(byte val){
        // Masking drops the sign extension of the byte, so 0x99 gives 99 rather than a negative
        // value.
        return (byte) (((val & 0xF0) >> 4) * 10 + (val & 0x0F));
    }

    public static boolean isBcd(byte val){
        // True only when both nibbles are 0..9.
        return (val & 0xF0) < 0xA0 && (val & 0x0F) < 0x0A;
    }

    /**
     * Parity of each 4-bit value.
     */
    private static final short[] bitLane = new short[] { 0,1,1,0,1,0,0,1,1,0,0,1,0,1,1,0 };

    /**
     * Reflected CRC-8 with polynomial 0x8C over the first limit bytes;
     * 0 for a null array or a limit beyond its length.
     */
    public static byte crc8(byte[] data, int limit) {
        // Returns 0 for a null array or a limit past its end, but 0 is also a valid CRC, so a 0
        // result does not show which case happened.
        short crc = 0;
        if(data == null || limit > data.length){
            return 0;
        }
        int i = 0;
        while (i < limit) {
            // value starts sign-extended from the byte, but only its low eight bits reach bit 0
            // during the eight shifts, so the extension has no effect.
            for (short value = data[i], bit = 0; bit < 8; bit++) {
                short mix = (short) (value ^ crc);
                crc >>= 1;
                value >>= 1;
                if ((mix & 1) != 0) {
                    // 140 is 0x8C. crc starts at 0 and only shifts right or XORs with 0x8C, so it
                    // stays within eight bits.
                    crc = (short) (crc ^ 140);
                }
            }
            i++;
        }
        return (byte) crc;
    }

    /**
     * Writes the two inverted check bytes over data[start..start+limit)
     * into check[offset] and check[offset + 1].
     */
    public static void writeCheck(byte[] data, int start, int limit, byte[] check, int offset) {
        // Both halves start at 0xFF, the same start state as verifyRange uses.
        byte digest1 = -1;
        byte digest2 = -1;

        for (int index = 0; index < limit; index++) {
            // data must hold at least start + limit bytes.
            byte mix = (byte) (data[index + start] ^ digest1);
            mix = (byte) (mix ^ (mix << 4));

            // (mix & 0xff) >>> 4 keeps sign bits out of the shift. Bits that mix << 3 pushes above
            // eight are dropped by the byte cast.
            digest1 = (byte) (digest2 ^ ((mix & 0xff) >>> 4) ^ (mix << 3));
            digest2 = (byte) (mix ^ ((mix & 0xff) >>> 5));
        }

        // Stored inverted. With limit 0 the digests stay 0xFF, so both check bytes are 0x00.
        check[offset] = (byte)~digest1;
        check[offset+1] = (byte)~digest2;
    }

    /**
     * Copies the first limit bytes and appends their two check bytes.
     */
    public static byte[] appendCheck(byte[] data, int limit) {
        // Bytes of data past limit are not copied.
        byte[] result = new byte[(limit + 2)];
        System.arraycopy(data, 0, result, 0, limit);
        writeCheck(data, 0, limit, result, limit);
        return result;
    }

    /**
     * Copies the whole array but whitens only indices offset..limit-1.
     */
    public static byte[] whitenCopy(byte[] data, long key, int limit, int offset) {
        byte[] b = new byte[data.length];

        System.arraycopy(data, 0, b, 0, b.length);

        whiten(b, key, limit, offset);

        return b;
    }

    /**
     * XORs data[offset..limit) with the keystream of an LFSR seeded with key;
     * the feedback constant is built from the factors below.
     */
    public static void whiten(byte[] data, long key, int limit, int offset) {
        // factors[0] is how many of the following entries multiply into ik. All remaining entries
        // multiply into product.
        int[] factors = new int[]{6, 2, 3, 5, 17917577, 2, 2, 2, 2, 2, 3, 13, 23, 47, 2, 2, 2, 199};
        // 2^32.
        long ik = 0xFFFFFFFFL + 1L;
        int i;
        for (i = 1; i <= factors[0]; i++) {
            ik *= factors[i];
        }
        // product is an int, so these multiplications wrap at 32 bits before being added to ik.
        int product = 1;
        while (i < factors.length) {
            product *= factors[i];
            i++;
        }
        long ik2 = ik + product;
        // Here limit is an end index, not a length.
        for (i = offset; i < limit; i++) {
            data[i] = (byte)(data[i] ^ (key & 0xFFL));
            // One right shift per byte. ik2 is XORed in whenever the bit shifted out was 1.
            if ((key & 1) == 1L) {
                key = (key >>> 1) ^ ik2;
            } else {
                key >>>= 1;
            }
        }
    }

    /**
     * Same stepping as whiten, but the caller supplies the feedback value. offset is the start and
     * length is a count, and the result is a new array.
     */
    public static byte[] unwhiten(long poly, long state, byte[] data, int offset, int length) {
        byte[] result = new byte[length];
        for (int index = 0; index < result.length; index++) {
            result[index] = (byte) (data[index + offset] ^ (state & 0xFFL));
            if ((1 & state) == 1) {
                state = (state >>> 1) ^ poly;
            } else {
                state >>>= 1;
            }
        }
        return result;
    }

    public static boolean verifyCheck(byte[] data, int limit) {
        return verifyRange(data, 0, limit);
    }

    /**
     * True when the running check over data[offset..offset+limit),
     * check bytes included, ends at the residue 0xF0B8.
     */
    public static boolean verifyRange(byte[] data, int offset, int limit) {
        byte digest1 = (byte)255;
        byte digest2 = (byte)255;

        for (int index = 0; index < limit; index++) {
            byte mix = (byte) (data[index + offset] ^ digest1);
            mix = (byte) (mix ^ (mix << 4));

            digest1 = (byte) (digest2 ^ ((mix & 0xff) >>> 4) ^ (mix << 3));
            digest2 = (byte) (mix ^ ((mix & 0xff) >>> 5));
        }

        // -72 is 0xB8 and -16 is 0xF0.
        return digest1 == -72 && digest2 == -16;
    }

    public static byte[] keyBytes(int offset0, int offset1){

        // whitening key bytes (placeholder values)
        byte[] possWhite = new byte[24];

        int offset = 0;
        byte[] fullKey = new byte[8];
        // Both offsets must be 0..20, otherwise arraycopy throws ArrayIndexOutOfBoundsException.
        System.arraycopy(possWhite, offset0, fullKey, offset, 4);
        offset+=4;
        // Bytes 4..7 of the key come from offset1.
        System.arraycopy(possWhite, offset1, fullKey, offset, 4);
        return fullKey;
    }
}
