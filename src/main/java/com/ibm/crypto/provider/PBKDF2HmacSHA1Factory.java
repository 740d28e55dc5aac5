package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;

public final class PBKDF2HmacSHA1Factory extends SecretKeyFactorySpi {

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
	decode("")
    };

    /**
     * Reverses the XOR encoding of a stored string.
     */
    private static String decode(String encoded) {
	char[] chars = encoded.toCharArray();
	for (int i = 0; i < chars.length; i++) {
	    int mask;
	    switch (i % 5) {
		case 0:
		    mask = 17;
		    break;
		case 1:
		    mask = 62;
		    break;
		case 2:
		    mask = 87;
		    break;
		case 3:
		    mask = 29;
		    break;
		default:
		    mask = 12;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ mask);
	}
	return new String(chars).intern();
    }

    /**
     * Constructor.
     */
    public PBKDF2HmacSHA1Factory() {
	super();
	if (!IBMJCE.isVerified(getClass()))
	    throw new SecurityException(strings[2]);
    }

    /**
     * Generates a <code>SecretKey</code> object from the provided key specification (key material). 
     *
     * @param keySpec  key specification.
     *
     * @return the generated secret key.
     *
     * @exception InvalidKeySpecException if the given key specification is not PBEKeySpec.
     */
    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec)
	    throws InvalidKeySpecException
    {
	if (!(keySpec instanceof PBEKeySpec)) {
	    throw new InvalidKeySpecException(strings[0]);
	}
	PBEKeySpec ks = (PBEKeySpec) keySpec;
	return new PBKDF2KeyImpl(ks,strings[5]);
    }

    /**
     * Returns a specification (key material) of the given key
     * object. <code>keySpec</code> identifies the specification
     * class in which  the key material  should be returned. It could,
     * for example, be  <code>DESKeySpec.class</code>, to indicate
     * that the  key material  should be  returned in  an instance of
     * the   <code>DESKeySpec</code>  class.    
     *
     * @param key the key.
     * @param keySpec the specification class in which the key material should be returned.
     *
     * @return the underlying key specification (key material) in an instance of the requested specification class.
     *
     * @exception InvalidKeySpecException if the requested key specification is not a PBEKeySpec, or the given key cannot be dealt with (e.g., the given key has an unsupported format).
     */
    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
	    throws InvalidKeySpecException
    {
	if (!(key instanceof javax.crypto.interfaces.PBEKey)) {
	    throw new InvalidKeySpecException(strings[1]);
	}
	if (keySpec == null || !PBEKeySpec.class.isAssignableFrom(keySpec)) { 
	    throw new InvalidKeySpecException(strings[0]);
	}
	javax.crypto.interfaces.PBEKey pkey = (javax.crypto.interfaces.PBEKey) key;
	
	return new PBEKeySpec(pkey.getPassword(),
		pkey.getSalt(),
		pkey.getIterationCount(),
		pkey.getEncoded().length * 8);
    }

    /**
     * Translates a  SecretKey  object, whose  provider may be unknown
     * or potentially  untrusted, into a corresponding  SecretKey obje
     * ct  of  this  factory.
     *
     * @param key  key whose provider may be unknown or potentially untrusted.
     * @return  SecretKey object of this factory.
     *
     */
    @Override
    protected SecretKey engineTranslateKey(SecretKey key)
	    throws InvalidKeyException
    {    
	if (key == null ||
		!key.getAlgorithm().equalsIgnoreCase(strings[6]) ||
		!key.getFormat().equalsIgnoreCase(strings[4])) 
	{ 
	    throw new InvalidKeyException(strings[1]);
	}

	if (key instanceof PBKDF2KeyImpl) {
	    // Already a key of this factory; returned as is.
	    return key;
	}
	if (key instanceof javax.crypto.interfaces.PBEKey) {
	    javax.crypto.interfaces.PBEKey opk =
		(javax.crypto.interfaces.PBEKey) key;
	    try {
		PBEKeySpec pks = new PBEKeySpec(opk.getPassword(),
			opk.getSalt(),
			opk.getIterationCount(),
			opk.getEncoded().length * 8);
		return new PBKDF2KeyImpl(pks, strings[5]);
	    } catch (InvalidKeySpecException e) {
		InvalidKeyException ikse = new InvalidKeyException(strings[3]);
		ikse.initCause(e);
		throw ikse;
	    }
	} else {
	    throw new InvalidKeyException(strings[1]);
	}
    }
}
