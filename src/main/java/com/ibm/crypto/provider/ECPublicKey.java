/*
 * Holds an EC public point W with its curve parameters and an X.509 encoding whose key bits are an
 * uncompressed point. The building constructor derives the algorithm identifier from the
 * parameters, lays out 4 followed by X and Y (each padded to the field's byte length) and calls
 * encode. parseKeyBits reads the curve from the algorithm identifier and splits the bits back into
 * coordinates. The static helpers algorithmId, parameters and toBytes are shared with
 * ECPrivateKey.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

/**
 * This class is an elliptic curve public key on a named curve, in the X.509
 * encoding with the point uncompressed.
 */
final class ECPublicKey extends X509Key implements java.security.interfaces.ECPublicKey {
    static final long serialVersionUID = 1L;
    private static final int EC_data[] = { 1, 2, 840, 10045, 2, 1 };
    private ECPoint w;
    private ECParameterSpec params;

    public ECPublicKey(ECPoint w, ECParameterSpec params) throws InvalidParameterSpecException {
        this.w = w;
        this.params = params;
        algid = algorithmId(params);
        // n is the field size rounded up to whole bytes. For a 256-bit field n = 32, and the key
        // bits take 2·32 + 1 = 65 bytes.
        int n = (params.getCurve().getField().getFieldSize() + 7) / 8;
        key = new byte[2 * n + 1];
        // The leading 4 marks the uncompressed point form, and parseKeyBits demands it back.
        key[0] = 4;
        System.arraycopy(toBytes(w.getAffineX(), n), 0, key, 1, n);
        System.arraycopy(toBytes(w.getAffineY(), n), 0, key, n + 1, n);
        try {
            encode();
        } catch (IOException e) {
            throw new InvalidParameterSpecException(e.getMessage());
        }
    }

    public ECPublicKey(byte encoded[]) throws InvalidKeyException {
        decode(encoded);
    }

    protected void parseKeyBits() throws IOException {
        params = parameters(algid);
        int n = (params.getCurve().getField().getFieldSize() + 7) / 8;
        // Compressed or wrongly sized points are refused; a 65-byte key fits only a curve with n =
        // 32.
        if (key.length != 2 * n + 1 || key[0] != 4)
            throw new IOException("the point is not an uncompressed point of the curve");
        w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(key, 1, n + 1)),
                new BigInteger(1, Arrays.copyOfRange(key, n + 1, key.length)));
    }

    public ECPoint getW() {
        return w;
    }

    public ECParameterSpec getParams() {
        return params;
    }

    // the algorithm identifier of EC keys with the named curve of params
    static AlgorithmId algorithmId(ECParameterSpec params) throws InvalidParameterSpecException {
        try {
            AlgorithmParameters curve = AlgorithmParameters.getInstance("EC");
            // The platform's EC parameters supply the encoded curve for the identifier. An
            // InvalidParameterSpecException from init passes out unchanged.
            curve.init(params);
            return new AlgorithmId(new ObjectIdentifier(EC_data), curve.getEncoded());
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new InvalidParameterSpecException(e.getMessage());
        }
    }

    static ECParameterSpec parameters(AlgorithmId algid) throws IOException {
        AlgorithmParameters curve = algid.getAlgParameters();
        // Keys whose identifier carries no parameters, or names an algorithm other than EC, are
        // refused.
        if (curve == null || !algid.getName().equals("EC"))
            throw new IOException("not an EC key on a named curve");
        try {
            return curve.getParameterSpec(ECParameterSpec.class);
        } catch (InvalidParameterSpecException e) {
            throw new IOException(e.getMessage());
        }
    }

    // the unsigned value left-padded with zeros to length bytes
    static byte[] toBytes(BigInteger value, int length) {
        byte[] b = value.toByteArray();
        byte[] out = new byte[length];
        int n = Math.min(b.length, length);
        // toByteArray is signed and minimal, so it may carry an extra leading zero or be shorter
        // than length; copying its last n bytes right-aligned handles both. With length 32, a
        // 33-byte array loses its sign zero and a 30-byte array gains two leading zeros.
        System.arraycopy(b, b.length - n, out, length - n, n);
        return out;
    }
}
