package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;

import javax.crypto.IllegalBlockSizeException;

final class CTSMode extends CBCMode
{
    private static final String feedbackMode;

    private static final String blockSizeMessage;

    static {
	blockSizeMessage = unmask("");
	feedbackMode = unmask("");
    }

    // strings are stored XOR-masked with a repeating five-value key
    private static String unmask(String masked) {
	char dst[] = masked.toCharArray();

	for (int i = 0, l = dst.length; i < l; i++)
	    switch (i % 5) {
		case 0:
		    dst[i] = (char)(dst[i] ^ 51);
		    break;
		case 1:
		    dst[i] = (char)(dst[i] ^ 104);
		    break;
		case 2:
		    dst[i] = (char)(dst[i] ^ 96);
		    break;
		case 3:
		    dst[i] = (char)(dst[i] ^ 88);
		    break;
		default:
		    dst[i] = (char)(dst[i] ^ 83);
		    break;
	    }

	return new String(dst).intern();
    }

    CTSMode(BlockCipher cipherMode) throws NoSuchAlgorithmException {
	setCipher(cipherMode);
    }

    /**
     * Gets the feedback mode.
     *
     * @return the name of this feedback mode.
     */
    @Override
    public String getFeedback() {
	return feedbackMode;
    }


    @Override
    void encryptCts(byte[] inbuffer,
		    int inOffset,
		    int inLength,
		    byte[] outbuffer,
		    int outOffset) throws IllegalBlockSizeException {

	if (inLength < blockSize) {
	    throw new IllegalBlockSizeException(blockSizeMessage);
	}

	if (inLength == blockSize) {
	    encrypt(inbuffer, inOffset, inLength, outbuffer, outOffset);
	} else {
	    int remaining = inLength % blockSize;
	    if (remaining == 0) {
		// inLength >= 2*blockSize and is a multiple of blockSize
		encrypt(inbuffer, inOffset, inLength, outbuffer, outOffset);
		// just need to swap 2nd last and last blocks
		int lastBlock = outOffset + inLength - blockSize;
		int secondLastBlock = lastBlock - blockSize;
		byte[] temp = new byte[blockSize];
		System.arraycopy(outbuffer, lastBlock, temp, 0, blockSize);
		System.arraycopy(outbuffer, secondLastBlock,
				 outbuffer, lastBlock , blockSize);
		System.arraycopy(temp, 0, outbuffer, secondLastBlock, blockSize);
	    } else {
		// inLength > blockSize and is not a multiple of blockSize
		int lastFullBlockInputLength = inLength - (blockSize + remaining);
		if (lastFullBlockInputLength > 0) {
		    encrypt(inbuffer, inOffset, lastFullBlockInputLength,
			    outbuffer, outOffset);
		    inOffset += lastFullBlockInputLength;
		    outOffset += lastFullBlockInputLength;
		}
		// xor with the chaining register
		byte[] temp = new byte[blockSize];
		for (int i = 0; i < blockSize; i++) {
		    temp[i] = (byte)(inbuffer[inOffset+i] ^ register[i]);
		}
		// encrypt into a temporary out buffer
		byte[] tempOut = new byte[blockSize];
		embeddedCipher.encrypt(temp, 0, blockSize, tempOut, 0);
		// copy out the first nonFull portion
		System.arraycopy(tempOut, 0, outbuffer, outOffset + blockSize,
				 remaining);
		// xor the partial input block into the encrypted block
		for (int i = 0; i < remaining; i++) {
		    tempOut[i] = (byte)(inbuffer[inOffset+blockSize+i] ^ tempOut[i]);
		}
		// encrypt full block
		embeddedCipher.encrypt(tempOut, 0, blockSize, outbuffer, outOffset);
	    }
	}
    }

    @Override
    void decryptCts(byte[] inbuffer,
		    int inOffset,
		    int inLength,
		    byte[] outbuffer,
		    int outOffset) throws IllegalBlockSizeException {

	if (inLength < blockSize) {
	    throw new IllegalBlockSizeException(blockSizeMessage);
	}

	if (inLength == blockSize) {
	    decrypt(inbuffer, inOffset, inLength, outbuffer, outOffset);
	} else {
	    int remaining = inLength % blockSize;
	    if (remaining == 0) {
		// inLength >= 2*blockSize and is a multiple of blockSize
		// just need to swap 2nd last and last blocks
		int lastBlock = inOffset + inLength - blockSize;
		int secondLastBlock = inOffset + inLength - 2 * blockSize;
		byte[] temp = new byte[2 * blockSize];
		System.arraycopy(inbuffer, lastBlock, temp, 0, blockSize);
		System.arraycopy(inbuffer, secondLastBlock,
				 temp, blockSize, blockSize);
		int dLength = inLength - 2 * blockSize;
		decrypt(inbuffer, inOffset, dLength, outbuffer, outOffset);
		decrypt(temp, 0, 2*blockSize, outbuffer, outOffset + dLength);
	    } else {
		// inLength > blockSize and is not a multiple of blockSize
		int lastFullBlockInputLength = inLength - (blockSize + remaining);
		if (lastFullBlockInputLength > 0) {
		    decrypt(inbuffer, inOffset, lastFullBlockInputLength,
			    outbuffer, outOffset);
		    inOffset += lastFullBlockInputLength;
		    outOffset += lastFullBlockInputLength;
		}
		// decrypt using temporary buffer
		byte[] temp = new byte[blockSize];
		embeddedCipher.decrypt(inbuffer, inOffset, blockSize, temp, 0);
		// xor with spillover portion and add to output buffer
		for (int i = 0; i < remaining; i++) {
		    outbuffer[outOffset+blockSize+i] = (byte)
			(inbuffer[inOffset+blockSize+i] ^ temp[i]);
		}
		// put the partial ciphertext in front of the rest of the
		// decrypted block
		System.arraycopy(inbuffer, inOffset+blockSize, temp, 0, remaining);
		// decrypt directly to outbuffer
		embeddedCipher.decrypt(temp, 0, blockSize, outbuffer, outOffset);
		// xor with the chaining register
		for (int i = 0; i < blockSize; i++) {
		    outbuffer[outOffset+i] = (byte)
			(outbuffer[outOffset+i] ^ register[i]);
		}
	    }
	}
    }
}
