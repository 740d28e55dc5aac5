/*
 * Carries the four PBMParameter values as an immutable spec. The salt array is copied on the way
 * in and on the way out, so callers can't change it, while the two AlgorithmId values are kept and
 * returned as given.
 */
package com.ibm.crypto.provider;

import com.ibm.security.x509.AlgorithmId;

import java.security.spec.AlgorithmParameterSpec;

/*
 * The parameters of the password-based MAC of RFC 4210 (PBMParameter): the
 * salt, the one-way function, the iteration count and the MAC algorithm.
 */
public class PBMParameterSpec implements AlgorithmParameterSpec {

    private final byte[] salt;
    private final AlgorithmId owf;
    private final int iterationCount;
    private final AlgorithmId mac;

    public PBMParameterSpec(byte[] salt, AlgorithmId owf, int iterationCount, AlgorithmId mac) {
        // A null salt stays null rather than failing.
        this.salt = (salt == null) ? null : salt.clone();
        this.owf = owf;
        this.iterationCount = iterationCount;
        this.mac = mac;
    }

    /** Returns a copy of the salt. */
    public byte[] getSalt() {
        return (salt == null) ? null : salt.clone();
    }

    public AlgorithmId getOwf() {
        return owf;
    }

    public int getIterationCount() {
        return iterationCount;
    }

    public AlgorithmId getMac() {
        return mac;
    }
}
