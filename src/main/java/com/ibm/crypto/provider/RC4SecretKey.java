/*
 * Holds RC4 key bytes as a raw SecretKey. The constructor accepts 1 to 256 bytes and copies them,
 * and getEncoded returns a fresh copy, so neither the caller's array nor a returned array shares
 * the stored key.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * An RC4 secret key of 1 to 256 bytes.
 */
final class RC4SecretKey implements SecretKey {

    static final long serialVersionUID = 3127405911257238190L;

    private byte[] key;

    RC4SecretKey(byte[] k) throws InvalidKeyException
    {
        if((k==null) || (k.length<1) || (k.length>256)){
            throw new InvalidKeyException("An RC4 key must be 1 to 256 bytes long");
        }
        key= k.clone();
    }

    @Override
    public String getAlgorithm()
    {
        return "RC4";
    }

    @Override
    public String getFormat()
    {
        return "RAW";
    }

    @Override
    public byte[] getEncoded()
    {
        return key.clone();
    }
}
