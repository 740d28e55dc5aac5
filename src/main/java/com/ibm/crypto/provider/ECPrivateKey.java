/*
 * Holds an EC private scalar s with its curve parameters and a matching PKCS #8 encoding. The
 * building constructor takes the algorithm identifier from ECPublicKey.algorithmId and writes a
 * SEQUENCE of version 1 and s as an octet string, padded to the byte length of the curve order,
 * before calling encode. parseKeyBits reverses this, recovering the curve from the algorithm
 * identifier.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class is an elliptic curve private key on a named curve, in the PKCS #8
 * encoding of an ECPrivateKey (RFC 5915).
 */
final class ECPrivateKey extends PrivateKeyInfo implements java.security.interfaces.ECPrivateKey {
    static final long serialVersionUID = 1L;
    private BigInteger s;
    private ECParameterSpec params;

    public ECPrivateKey(BigInteger s, ECParameterSpec params) throws InvalidParameterSpecException {
        this.s = s;
        this.params = params;
        algid = ECPublicKey.algorithmId(params);
        try {
            DerOutputStream values = new DerOutputStream();
            values.putInteger(BigInteger.ONE);
            // A 256-bit order gives (256 + 7) / 8 = 32 bytes, so even a small s is written as 32
            // bytes.
            values.putOctetString(ECPublicKey.toBytes(s, (params.getOrder().bitLength() + 7) / 8));
            key = new DerValue(DerValue.tag_Sequence, values.toByteArray()).toByteArray();
            encode();
        } catch (IOException e) {
            // Encoding errors are reported as InvalidParameterSpecException, the same type
            // algorithmId throws.
            throw new InvalidParameterSpecException(e.getMessage());
        }
    }

    public ECPrivateKey(byte encoded[]) throws InvalidKeyException {
        try {
            decode(encoded);
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    protected void parseKeyBits() throws IOException {
        params = ECPublicKey.parameters(algid);
        DerValue value = new DerValue(key);
        if (value.getTag() != DerValue.tag_Sequence)
            throw new IOException("EC private key is not a sequence");
        DerInputStream in = value.getData();
        // The version is read just to step past it; any fields after the private key octets are
        // left unread.
        in.getInteger();
        // The octets are read as unsigned, so a leading byte of 0x80 or above still gives a
        // positive s.
        s = new BigInteger(1, in.getOctetString());
    }

    public BigInteger getS() {
        return s;
    }

    public ECParameterSpec getParams() {
        return params;
    }
}
