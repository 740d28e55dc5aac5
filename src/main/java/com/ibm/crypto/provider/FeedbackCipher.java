package com.ibm.crypto.provider;

/**
 * A mode of operation that starts from an initialization vector.
 */
interface FeedbackCipher
{
	/**
	 * Returns the IV.
	 */
	byte[] getIV();

	/**
	 * Goes back to the IV, as it was after the key was set.
	 */
	void reset();

	/**
	 * Returns the name of the mode.
	 */
	String getFeedback();
}
