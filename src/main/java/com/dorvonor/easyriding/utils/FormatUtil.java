/*
 * Converts between hex strings and byte arrays, the form in which commands and received packets
 * are shown and compared.
 */
package com.dorvonor.easyriding.utils;

public class FormatUtil {

    /** "F05c0A" -> {0xF0, 0x5C, 0x0A}; either case. */
    public static byte[] hexStringToByteArray(String hex) {
        // Two characters per byte; an odd trailing character is ignored, e.g. "F05" gives {0xF0}.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // %02X prints a byte as two unsigned hex digits, e.g. (byte) -16 becomes F0.
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
