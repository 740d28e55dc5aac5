/*
 * Copies an existing SealedObject through the superclass's copy constructor, so the key protector
 * can reach the protected encodedParams and rebuild them as PBE AlgorithmParameters.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SealedObject;

/**
 * A sealed key as the key protector sees it: a copy of the SealedObject
 * that rebuilds the PBE parameters it was sealed with.
 */
final class SealedObjectForKeyProtector extends SealedObject {

    SealedObjectForKeyProtector(SealedObject so) {
        super(so);
    }

    // the PBE parameters, or null if there are none or they can't be read
    AlgorithmParameters getParameters() {
        AlgorithmParameters params = null;
        if (encodedParams != null) {
            try {
                params = AlgorithmParameters.getInstance("PBE");
                // Any failure to find or parse the PBE parameters yields null instead of an
                // exception, and each call builds a new object.
                params.init(encodedParams);
            } catch (NoSuchAlgorithmException | IOException e) {
                params = null;
            }
        }
        return params;
    }
}
