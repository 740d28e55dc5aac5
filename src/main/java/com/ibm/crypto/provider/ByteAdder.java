/*
 * Adds unsigned big-endian byte arrays aligned at their least significant end. The sum goes into a
 * result of fixed length, with a carry passed from each byte to the next.
 */
package com.ibm.crypto.provider;

public class ByteAdder {

	public static byte[] add(int lengthReturned, byte[]... addends) {
		byte[] rtn = new byte[lengthReturned];

		long sum = 0;
		// k counts from the least significant byte; null addends, and addends too short to reach
		// position k, add nothing there. Example: add(2, {0x01,0xFF}, {0x01}) sums 0x100 at k=0,
		// writes 0x00 and carries 1, then sums 0x02 at k=1, giving {0x02,0x00}. Any carry left
		// after lengthReturned bytes is dropped.
		for (int k = 0; k < lengthReturned; ++k) {
			for (byte[] addend : addends) {
				if (addend == null || addend.length <= k)
					continue;

				long lastSum = sum;
				sum += addend[addend.length - 1 - k] & 0xFF;
				if (lastSum > sum)
					throw new IllegalStateException(overflowMessage);
			}
			rtn[lengthReturned - 1 - k] = (byte) sum;
			sum = sum >> 8;
		}
		return rtn;
	}

	private ByteAdder() {
		// Do not construct. . .
	}

	private static final String overflowMessage;

	// Decodes the XOR-masked message string
	static {
		char[] indices = "".toCharArray();

		for (int i = 0; i < indices.length; i++)
			indices[i] ^= ((i % 5) == 0) ? 0x01 : ((i % 5) == 1) ? 0x0E : ((i % 5) == 2) ? 0x1F : ((i % 5) == 3) ? 0x5C : 0x4C;

		overflowMessage = new String(indices).intern();
	}
}
