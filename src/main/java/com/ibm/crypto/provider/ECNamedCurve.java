/*
 * Resolves a curve name into full EC domain parameters. It asks the platform's EC
 * AlgorithmParameters to initialise from the name and then export an ECParameterSpec.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * This class looks up the domain parameters of the named elliptic curves, which
 * the JDK's "EC" algorithm parameters hold.
 */
final class ECNamedCurve {

    private ECNamedCurve() {
    }

    /**
     * Returns the parameters of the curve of the given name, or null when the
     * name is not known.
     */
    static ECParameterSpec getECParameterSpec(String name) {
        try {
            // Every lookup or conversion failure, including an unknown name, becomes a null result
            // rather than an exception, so callers must check for null.
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec(name));
            return params.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
