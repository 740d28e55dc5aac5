/*
 * Declares the calls of a Hash_DRBG implementation. How each call behaves, what it throws and what
 * init's int result means are left to the implementing class.
 */
package com.ibm.crypto.provider;

import java.nio.ByteBuffer;

/*
 * A Hash_DRBG deterministic random bit generator (NIST SP 800-90A),
 * driven step by step: init, instantiate, then generate and reseed.
 */
public interface IHashDrbg {

	int init(String hashAlgName, int requestedStrength, ByteBuffer entropy, boolean predictionResistant)
			throws IllegalArgumentException;

	void instantiate(byte[] nonce, byte[] personalizationString);

	byte[] generate(int requestedNumberOfBytes, boolean predictionResistanceFlag, byte[] additionalInput);

	void reseed(byte[] additionalInput);
}
