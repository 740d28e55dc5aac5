package com.ibm.crypto.provider;

import com.ibm.security.x509.AlgorithmId;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class PBM extends MacSpi implements Cloneable {

    /**
     * Blocksize.
     */
    private static final int blockLength = 64;

    /**
     * Digest length.
     */
    private static final int digestLength = 20;
    
    /**
     * Provider name.
     */
    private static final String providerName = decode("");

    /**
     * Message and algorithm strings, stored encoded.
     */
    private static final String[] strings = {
	decode(""),
	decode(""),
	decode(""),
	decode(""),
	decode(""),
	decode(""),
	decode(""),
	decode(""),
	decode(""),
	decode(""),
	decode(""),
	decode(""),
	decode(""),
	decode(""),
	decode(""),
	decode("")
    };

    /**
     * Underlying MAC algorithm.
     */
    private Mac mac = null;

    /**
     * Reverses the XOR encoding of a stored string.
     */
    private static String decode(String encoded) {
	char[] chars = encoded.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int mask;
	    switch (i % 5) {
		case 0:
		    mask = 102;
		    break;
		case 1:
		    mask = 21;
		    break;
		case 2:
		    mask = 117;
		    break;
		case 3:
		    mask = 54;
		    break;
		default:
		    mask = 22;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	return new String(chars).intern();
    }
    
    /**
     * Constructor.
     */
    public PBM() throws NoSuchAlgorithmException {

	if (!IBMJCE.isVerified(getClass()))
	    throw new SecurityException(strings[0]);
    }

    /**
     * Returns the length of the MAC in bytes.
     *
     * @return the MAC length in bytes.
     * */
    @Override
    protected int engineGetMacLength() {
	return digestLength;
    }

    /**
     * Initializes the MAC with the key and MAC specification.
     *
     * @param key The key.
     * @param paramSpec The algorithm parameter spec.
     *
     * @exception InvalidKeyException 
     * @exception  InvalidAlgorithmParameterException 
     */
    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec paramSpec)
	    throws InvalidKeyException, InvalidAlgorithmParameterException
    {

	// Validate parameters
	if (key == null || !(key instanceof SecretKey)) {
	    throw new InvalidKeyException(strings[12]);
	}
	byte[] baseKey = key.getEncoded();
	if (baseKey == null || baseKey.length == 0) {
	    throw new InvalidKeyException(strings[4]);
	}
	if (!(paramSpec instanceof PBMParameterSpec)) {
	    throw new InvalidAlgorithmParameterException(strings[15]);
	}
	byte[] salt =  ((PBMParameterSpec)paramSpec).getSalt();
	if (salt == null || salt.length == 0)
	    throw new InvalidAlgorithmParameterException(strings[7]);
	int iterationCount = ((PBMParameterSpec)paramSpec).getIterationCount();
	if (iterationCount < 1)
	    throw new InvalidAlgorithmParameterException(strings[8]);
	AlgorithmId owf = ((PBMParameterSpec)paramSpec).getOwf();
	if (owf == null)
	    throw new InvalidAlgorithmParameterException(strings[2]);
	String owfName = owf.getName();
	if (!(owfName.equalsIgnoreCase(strings[13]) ||
		owfName.equalsIgnoreCase(strings[14])))
	    throw new InvalidAlgorithmParameterException(strings[3]+owfName+strings[11]);
	MessageDigest owfDigest = null;
	try {
	    try {
		owfDigest = MessageDigest.getInstance(owfName, providerName);	
	    } catch (NoSuchProviderException e) {
		owfDigest = MessageDigest.getInstance(owfName);
	    }
	} catch (NoSuchAlgorithmException e) {
	    throw new InvalidAlgorithmParameterException(strings[3]+owfName+strings[11]);
	}
	AlgorithmId macAlg = ((PBMParameterSpec)paramSpec).getMac();
	if (macAlg == null)
	    throw new InvalidAlgorithmParameterException(strings[5]);
	String macName = macAlg.getName(); 
	if (!(macName.equalsIgnoreCase(strings[10]) ||
		macName.equalsIgnoreCase(strings[9])))
	    throw new InvalidAlgorithmParameterException(strings[6]+macName+strings[11]);
	try {
	    try {
		mac = Mac.getInstance(macName, providerName);	
	    } catch (NoSuchProviderException e) {
		mac = Mac.getInstance(macName);
	    }
	} catch (NoSuchAlgorithmException e) {
	    throw new InvalidAlgorithmParameterException(strings[6]+macName+strings[11]);
	}

	// S = BASEKEY || SALT
	byte[] s = new byte[baseKey.length+salt.length];
	System.arraycopy(baseKey,0,s,0,baseKey.length);
	System.arraycopy(salt,0,s,baseKey.length,salt.length);

	// Hash S for remaining iterations
	do{
	    s = owfDigest.digest(s);	
	} while (--iterationCount > 0);

	// Use S as key for mac
	SecretKey sKey = new SecretKeySpec(s,strings[1]);
	mac.init(sKey); 

	// Zeroize keying material.
	for (int i=0; i<baseKey.length; i++)
	    baseKey[i] = 0;
	for (int i=0; i<salt.length; i++)
	    salt[i] = 0;
	s = null;
	sKey = null;
    }

    /**
     * Processes the input data.
     *
     * @param input The input byte.
     */
    @Override
    protected void engineUpdate(byte input) {
	mac.update(input);
    }

    /**
     * Processes the input data with the specified offset and length.
     *
     * @param input The input buffer.
     * @param offset The starting offset.
     * @param len The input length
     */
    @Override
    protected void engineUpdate(byte input[], int offset, int len) {
	mac.update(input,offset,len);
    }

    /**
     * Process the input data and complete the MAC process.
     *
     * @return The MAC.
     */
    @Override
    protected byte[] engineDoFinal() {
	return mac.doFinal();
    }

    /**
     * Reset the MAC to continue processing data.
     */
    @Override
    protected void engineReset() {
	mac.reset();
    }

    /**
     * Returns a copy of this MAC with its own underlying MAC.
     *
     * @return The copy.
     *
     * @exception CloneNotSupportedException if the underlying MAC cannot be cloned.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
	PBM that = (PBM) super.clone();
	if (mac != null)
	    that.mac = (Mac) mac.clone();
	return that;
    }

}
