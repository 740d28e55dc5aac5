/*
 * Builds an RSA public key from a modulus and an exponent. It checks the sizes through
 * RSAKeyFactory, DER-encodes the pair as the X509Key key bytes with the RSA algorithm id and then
 * calls encode. Size failures and encoding errors both reach the caller as InvalidKeyException.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * This class is an RSA public key, in the X.509 encoding of a PKCS #1
 * RSAPublicKey.
 */
final class RSAPublicKey extends X509Key implements java.security.interfaces.RSAPublicKey {
    static final long serialVersionUID = 1L;
    private BigInteger modulus;
    private BigInteger publicExponent;

    public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) throws InvalidKeyException {
        this.algid = new AlgIdRSA();
        this.modulus = modulus;
        this.publicExponent = publicExponent;

        // Validation runs before any encoding, so a key that is out of range is never encoded.
        RSAKeyFactory.validateKeyLength(modulus.bitLength(), publicExponent);
        try {
            DerValue[] values = new DerValue[2];
            // toByteArray keeps a leading zero byte when the top bit is set, so the INTEGER stays
            // positive.
            values[0] = new DerValue(DerValue.tag_Integer, modulus.toByteArray());
            values[1] = new DerValue(DerValue.tag_Integer, publicExponent.toByteArray());

            DerOutputStream tmp = new DerOutputStream();
            tmp.putSequence(values);
            this.key = tmp.toByteArray();
            encode();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getPublicExponent() {
        return publicExponent;
    }
}
