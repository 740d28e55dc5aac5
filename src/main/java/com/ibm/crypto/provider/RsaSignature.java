/*
 * Signs and verifies with RSA PKCS #1 v1.5 for a digest chosen by the subclass. Updates feed the
 * MessageDigest; engineSign or engineVerify finishes the digest and passes it, with the DER
 * algorithm identifier, to RsaPkcs1Helper, which builds or checks the padded DigestInfo. Starting
 * one role clears the other role's key and resets the digest, so data fed before init is dropped.
 * Signing or verifying without the matching init throws.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * This class is the base of the RSA signatures of PKCS #1 v1.5: the digest of
 * the data, in a DigestInfo with the digest's algorithm identifier, padded as
 * block type 1.
 */
abstract class RsaSignature extends SignatureSpi {
    private final MessageDigest md;
    // DER encoding of the digest's AlgorithmIdentifier
    private final byte[] algorithmId;
    private RSAPrivateKey privateKey;
    private RSAPublicKey publicKey;

    RsaSignature(String digestAlgorithm, byte[] algorithmId, String provider) {
        try {
            // A digest that can't be found fails here, at construction, as an unchecked
            // ProviderException, not later at init.
            md = MessageDigest.getInstance(digestAlgorithm, provider);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new ProviderException(e.getMessage());
        }
        this.algorithmId = algorithmId;
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        if (!(key instanceof RSAPrivateKey))
            throw new InvalidKeyException("not an RSA private key: " + key);
        privateKey = (RSAPrivateKey) key;
        // Clearing the other key makes engineVerify throw until engineInitVerify runs again.
        publicKey = null;
        // The reset drops any data fed before this init.
        md.reset();
    }

    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        // RSAPublicKey here is the imported java.security.interfaces type, not the provider's
        // class of the same name, so any implementation of that interface is accepted.
        if (!(key instanceof RSAPublicKey))
            throw new InvalidKeyException("not an RSA public key: " + key);
        publicKey = (RSAPublicKey) key;
        privateKey = null;
        md.reset();
    }

    protected void engineUpdate(byte b) throws SignatureException {
        md.update(b);
    }

    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        md.update(b, off, len);
    }

    protected byte[] engineSign() throws SignatureException {
        if (privateKey == null)
            throw new SignatureException("not initialized for signing");
        // digest() also resets the digest, so the next signature starts from empty data.
        byte[] digest = md.digest();
        byte[] signature;
        // CRT keys take the helper's CRT path with all of the key's factors; other private keys
        // use only the modulus and the private exponent.
        if (privateKey instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) privateKey;
            signature = RsaPkcs1Helper.crtSignDigestInfo(k.getModulus(), k.getPublicExponent(),
                    k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(),
                    k.getPrimeExponentQ(), k.getCrtCoefficient(), digest, 0, digest.length, algorithmId, true);
        } else {
            // The key is passed as the two's-complement bytes of the modulus and the private
            // exponent.
            byte[][] key = { privateKey.getModulus().toByteArray(), privateKey.getPrivateExponent().toByteArray() };
            signature = RsaPkcs1Helper.signDigestInfo(key, digest, 0, digest.length, algorithmId);
        }
        // A null result is taken to mean the modulus is too short to hold the DigestInfo for this
        // digest.
        if (signature == null)
            throw new SignatureException("the key is too short for the digest");
        return signature;
    }

    protected boolean engineVerify(byte[] signature) throws SignatureException {
        if (publicKey == null)
            throw new SignatureException("not initialized for verification");
        byte[] digest = md.digest();
        // Only the modulus and the public exponent are needed; the digest has already been
        // finished and reset, whatever the outcome.
        byte[][] key = { publicKey.getModulus().toByteArray(), publicKey.getPublicExponent().toByteArray() };
        return RsaPkcs1Helper.verifySignature(key, digest, 0, digest.length, signature, 0, signature.length,
                true, algorithmId);
    }

    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        // No named parameters are supported, so both calls throw.
        throw new UnsupportedOperationException();
    }

    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new UnsupportedOperationException();
    }
}
