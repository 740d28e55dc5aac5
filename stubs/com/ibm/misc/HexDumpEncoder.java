/*
 * Stand-in for the maker's com.ibm.misc.HexDumpEncoder, which can't be had:
 * a hex dump of 16 bytes a line, with offsets and the printable characters.
 */
package com.ibm.misc;

public class HexDumpEncoder {
	public String encodeBuffer(byte[] buf) {
		StringBuilder sb = new StringBuilder();
		for (int line = 0; line < buf.length; line += 16) {
			sb.append(String.format("%04X: ", line));
			StringBuilder text = new StringBuilder();
			for (int i = line; i < line + 16; i++) {
				if (i < buf.length) {
					sb.append(String.format("%02X ", buf[i] & 0xff));
					text.append(buf[i] >= 0x20 && buf[i] < 0x7f ? (char) buf[i] : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append(' ').append(text).append(System.lineSeparator());
		}
		return sb.toString();
	}
}
