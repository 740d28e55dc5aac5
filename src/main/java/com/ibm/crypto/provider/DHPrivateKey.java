/*
 * Holds a Diffie-Hellman private value x with its group parameters p, g and an optional length l,
 * kept in step with a PKCS #8 encoding. The building constructor DER-encodes p, g and (when it is
 * nonzero) l as the algorithm parameters. It encodes x as an INTEGER key and then calls encode.
 * The byte-array constructor calls decode, and parseKeyBits reads the same four fields back from
 * the decoded algorithm identifier and key bytes. An l of 0 means no length was given.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHParameterSpec;

/**
 * This class is a Diffie-Hellman private key, in the PKCS #8 encoding with the
 * PKCS #3 parameters.
 */
final class DHPrivateKey extends PrivateKeyInfo implements javax.crypto.interfaces.DHPrivateKey {
    static final long serialVersionUID = 1L;
    private static final int DH_data[] = { 1, 2, 840, 113549, 1, 3, 1 };
    private BigInteger x;
    private BigInteger p;
    private BigInteger g;
    private int l;

    public DHPrivateKey(BigInteger x, BigInteger p, BigInteger g) throws InvalidKeyException {
        this(x, p, g, 0);
    }

    public DHPrivateKey(BigInteger x, BigInteger p, BigInteger g, int l) throws InvalidKeyException {
        this.x = x;
        this.p = p;
        this.g = g;
        this.l = l;
        try {
            DerOutputStream paramsOut = new DerOutputStream();
            paramsOut.putInteger(p);
            paramsOut.putInteger(g);
            // A zero l is left out of the encoding, which is why parseKeyBits accepts either two
            // or three parameter values.
            if (l != 0)
                paramsOut.putInteger(BigInteger.valueOf(l));
            DerOutputStream params = new DerOutputStream();
            params.write(DerValue.tag_Sequence, paramsOut);
            algid = new AlgorithmId(new ObjectIdentifier(DH_data), params.toByteArray());
            // toByteArray gives the two's-complement bytes DER wants for an INTEGER, including a
            // leading zero when the top bit is set.
            key = new DerValue(DerValue.tag_Integer, x.toByteArray()).toByteArray();
            encode();
        } catch (IOException e) {
            // Encoding failures surface as InvalidKeyException carrying the same message.
            throw new InvalidKeyException(e.getMessage());
        }
    }

    public DHPrivateKey(byte encoded[]) throws InvalidKeyException {
        try {
            decode(encoded);
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    protected void parseKeyBits() throws IOException {
        x = new DerInputStream(key).getInteger();
        byte[] params = algid.getEncodedParams();
        if (params == null)
            throw new IOException("missing Diffie-Hellman parameters");
        // The parameter sequence must hold exactly two or three values: p, g and optionally l.
        DerValue[] values = new DerInputStream(params).getSequence(3);
        if (values.length < 2 || values.length > 3)
            throw new IOException("bad Diffie-Hellman parameters");
        p = values[0].getInteger();
        g = values[1].getInteger();
        if (values.length == 3)
            l = values[2].getInteger().intValue();
    }

    public BigInteger getX() {
        return x;
    }

    public DHParameterSpec getParams() {
        // When l is 0, the two-argument spec is used so that no length is claimed.
        if (l != 0)
            return new DHParameterSpec(p, g, l);
        else
            return new DHParameterSpec(p, g);
    }
}
