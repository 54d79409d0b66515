package com.dortenia.mediacenter.common.util;

public class ByteUtils {
    /**
     * true gives 1 and false gives 0.
     */
    public static byte convertBoolToByte(boolean value) {
        return (byte) (value ? 1 : 0);
    }

    /**
     * Reads the array as bits, index 0 the least significant, and writes them as hex digits, the
     * most significant first: 32 entries give 8 digits.
     */
    public static String convertByteToHex(byte[] bits) {
        StringBuilder hex = new StringBuilder();
        // Entries are read in groups of four from the top. When the length is not a multiple of 4,
        // the lowest leftover entries are left out: 6 entries give one digit, from indices 5 to 2.
        for (int i = bits.length - 1; i >= 3; i -= 4) {
            // Entries should be 0 or 1. For example, entries 3 to 0 as 1,0,1,1 give 8+0+2+1 = 11,
            // written "B".
            int digit = (bits[i] << 3) | (bits[i - 1] << 2) | (bits[i - 2] << 1) | bits[i - 3];
            hex.append(Character.toUpperCase(Character.forDigit(digit, 16)));
        }
        return hex.toString();
    }
}
