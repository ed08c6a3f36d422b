/*
 * Computes a 16-bit CRC over the first paramInt bytes of an array, using a 16-entry table so that
 * each byte is handled as two 4-bit steps, high nibble first.
 */
package com.dallavex;

public class Crc16 {
	private static final short[] crcTable = new short[] {
			0,            4129,         8258,         12387,        16516,        20645,        24774,         28903,
			-32504,      -28375,       -24246,       -20117,       -15988,       -11859,       -7730,        -3601,
	};

	// CRC-16 (polynomial 0x1021), processed one nibble at a time
	public static short crc16(byte[] bytes, int paramInt) {
		int i = 0;
		short crc;
		for (crc = 0; i < paramInt; i++)
		{
			int k = (byte) ((0xFF & crc >> 8) >> 4) ^ (bytes[i] & 0xFF) / 16;
			short tmp = (short) ((short) (crc << 4) ^ crcTable[k]);
			int m = (byte) ((0xFF & tmp >> 8) >> 4) ^ bytes[i] & 0xF;
			crc = (short) ((short) (tmp << 4) ^ crcTable[m]);
		}
		return (short)(crc & 0xFFFF);
	}
}
