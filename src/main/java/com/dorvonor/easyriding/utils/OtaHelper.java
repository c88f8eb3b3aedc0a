package com.dorvonor.easyriding.utils;

import java.util.Arrays;

/**
 * Cuts a firmware image into OTA packets: Telink OTA for the 8258 chip, TI OAD for the 3432 chip.
 * Both carry 16 firmware bytes a packet, the last one filled up with 0xFF.
 */
public class OtaHelper {

    private static final int PACKET_SIZE = 16;

    private final byte[] data;

    public OtaHelper(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getTotal() {
        return (data.length + PACKET_SIZE - 1) / PACKET_SIZE;
    }

    /** 8258: OTA version command 0xFF00 */
    public byte[] getOtaPrepareCmd() {
        return new byte[]{0x00, (byte) 0xFF};
    }

    /** 8258: OTA start command 0xFF01 */
    public byte[] getOtaStartCmd() {
        return new byte[]{0x01, (byte) 0xFF};
    }

    /** 8258: index, 16 firmware bytes, CRC-16 of both, little-endian */
    public byte[] getPackage(int index) {
        byte[] packet = Arrays.copyOf(getPackage3432(index), PACKET_SIZE + 4);
        int crc = crc16(packet, PACKET_SIZE + 2);
        packet[PACKET_SIZE + 2] = (byte) crc;
        packet[PACKET_SIZE + 3] = (byte) (crc >> 8);
        return packet;
    }

    /** 8258: OTA end command 0xFF02, the last index and its complement */
    public byte[] getLastPackageCmd(int total) {
        int last = total - 1;
        return new byte[]{0x02, (byte) 0xFF, (byte) last, (byte) (last >> 8), (byte) ~last, (byte) (~last >> 8)};
    }

    /** 3432: image identify, the version, length, uid and reserved bytes of the image header */
    public byte[] getOtaPrepareCmd3432() {
        return Arrays.copyOfRange(data, 4, 16);
    }

    /** 3432: image block, index and 16 firmware bytes, little-endian */
    public byte[] getPackage3432(int index) {
        byte[] packet = new byte[PACKET_SIZE + 2];
        Arrays.fill(packet, (byte) 0xFF);
        packet[0] = (byte) index;
        packet[1] = (byte) (index >> 8);
        int from = index * PACKET_SIZE;
        System.arraycopy(data, from, packet, 2, Math.min(PACKET_SIZE, data.length - from));
        return packet;
    }

    /** Telink's CRC-16: polynomial 0xA001 reflected, start 0xFFFF */
    private static int crc16(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
