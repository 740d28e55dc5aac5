/*
 * Performs elliptic-curve Diffie-Hellman as a JCE key agreement provider. engineInit takes an EC
 * private key and optional explicit or named-curve parameters, checks that they agree, and stores
 * the curve, generator, order, cofactor and private scalar. engineDoPhase checks the peer public
 * key against those stored values, confirms its point lies on the curve, and records the point.
 * engineGenerateSecret multiplies the peer point by the private scalar and returns its x
 * coordinate as a big-endian array of the field's byte length; the other generateSecret forms wrap
 * or copy that array. Calls must run in the order init, doPhase, then one generateSecret, and
 * secretReady enforces this.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each instance carries the state of one agreement at a time in its fields; engineInit clears that
 * state and fills it again.
 */
public class ECDHKeyAgreement extends KeyAgreementSpi implements KeyAgreementMarker
{
    /**
     * Set by engineDoPhase and cleared by engineInit and by every byte-array engineGenerateSecret,
     * so each doPhase allows exactly one secret.
     */
    private boolean secretReady = false;
    private ECParameterSpec params;

    /**
     * These three are reset to null by engineInit, and engineDoPhase refuses to run while any of
     * them is still null.
     */
    private EllipticCurve curve = null;
    private ECPoint generator = null;
    private BigInteger order = null;
    /**
     * Compared with the peer's cofactor on every doPhase, even when the peer's other parameters
     * are null.
     */
    private int cofactor = 1;
    /**
     * The scalar S of the private key, assigned only at the end of a successful engineInit.
     */
    private BigInteger privateKey;
    private ECPoint publicPoint;
    private static final String[] strings;

    static
    {
        // Message strings are stored XOR-masked and unmasked once at class load.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 38;
                        break;
                    case 1:
                        mask = 49;
                        break;
                    case 2:
                        mask = 113;
                        break;
                    case 3:
                        mask = 125;
                        break;
                    default:
                        mask = 51;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            strings[i] = new String(chars).intern();
        }
    }

    /**
     * Throws SecurityException whenever IBMJCE.isVerified rejects this class, so no instance
     * exists unless that check passes.
     */
    public ECDHKeyAgreement()
    {
        if (!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(
                    strings[11]);
        }
    }

    /**
     * Needs a prior successful engineInit. Any peer parameter part that is null skips its
     * comparison, but the cofactor is always compared because it is an int.
     */
    protected Key engineDoPhase(Key key, boolean lastPhase)
            throws InvalidKeyException, IllegalStateException
    {
        if (!(key instanceof java.security.interfaces.ECPublicKey)) {
            throw new InvalidKeyException(
                    strings[19]);
        }
        java.security.interfaces.ECPublicKey pubKey = (java.security.interfaces.ECPublicKey)key;
        if ((curve == null) || (generator == null) || (order == null)) {
            throw new IllegalStateException(
                    strings[18]);
        }

        EllipticCurve pubCurve = pubKey.getParams().getCurve();
        ECPoint pubGenerator = pubKey.getParams().getGenerator();
        BigInteger pubOrder = pubKey.getParams().getOrder();
        int pubCofactor = pubKey.getParams().getCofactor();

        if (pubCurve != null) {
            if (!curve.equals(pubCurve)) {
                throw new InvalidKeyException(
                        strings[16]);
            }
        }

        if (pubGenerator != null) {
            if (!generator.equals(pubGenerator)) {
                throw new InvalidKeyException(
                        strings[16]);
            }

        }

        if (pubOrder != null) {
            if (!order.equals(pubOrder)) {
                throw new InvalidKeyException(
                        strings[16]);
            }
        }

        if (cofactor != pubCofactor) {
            throw new InvalidKeyException(
                    strings[16]);
        }

        // isOnCurve rejects a null point, the point at infinity and out-of-range coordinates
        // before the point is accepted.
        ECPoint w = pubKey.getW();
        if (!isOnCurve(w, this.curve)) {
            throw new InvalidKeyException("Public point is not on the curve");
        }
        // Only the point is stored here; the scalar multiplication waits until
        // engineGenerateSecret.
        publicPoint = w;
        secretReady = true;

        // For a non-final phase the secret is consumed at once, which clears secretReady. Its
        // bytes are read as a non-negative integer that multiplies the generator, and the result
        // is returned as an ECPublicKey on the stored parameters.
        if (!lastPhase) {
            byte[] sharedValue = this.engineGenerateSecret();
            try {
                return new ECPublicKey(
                        ECUtils.multiply(new BigInteger(
                                1, sharedValue), generator, curve),
                        new ECParameterSpec(this.curve, this.generator, this.order, this.cofactor));
            } catch (InvalidParameterSpecException e) {
                throw new InvalidKeyException(
                        strings[17]);
            }
        }
        // On the last phase nothing is returned and the secret stays pending for
        // engineGenerateSecret.
        return null;
    }

    /**
     * Returns true only for an affine point with reduced coordinates that satisfies the curve
     * equation; any field type other than prime or binary yields false.
     */
    private static boolean isOnCurve(ECPoint p, EllipticCurve c)
    {
        if ((p == null) || ECPoint.POINT_INFINITY.equals(p)) {
            return false;
        }
        BigInteger x = p.getAffineX();
        BigInteger y = p.getAffineY();
        BigInteger a = c.getA();
        BigInteger b = c.getB();
        ECField field = c.getField();
        if (field instanceof ECFieldFp) {
            BigInteger q = ((ECFieldFp) field).getP();
            if ((x.signum() < 0) || (x.compareTo(q) >= 0) || (y.signum() < 0) || (y.compareTo(q) >= 0)) {
                return false;
            }
            // Checks y^2 = x^3 + ax + b mod q, with the right side computed as ((x*x + a)*x + b).
            // Example: q=7, a=0, b=3, point (1,2): lhs 4, rhs 4, so the point is accepted.
            BigInteger lhs = y.multiply(y).mod(q);
            BigInteger rhs = x.multiply(x).add(a).multiply(x).add(b).mod(q);
            return lhs.equals(rhs);
        }
        // For binary fields the equation is y^2 + xy = x^3 + ax^2 + b, where addition is XOR and
        // products use f2mMultiply.
        if (field instanceof ECFieldF2m) {
            ECFieldF2m f = (ECFieldF2m) field;
            int m = f.getM();
            BigInteger rp = f.getReductionPolynomial();
            if ((x.signum() < 0) || (x.bitLength() > m) || (y.signum() < 0) || (y.bitLength() > m)) {
                return false;
            }
            BigInteger xx = f2mMultiply(x, x, rp, m);
            BigInteger lhs = f2mMultiply(y, y, rp, m).xor(f2mMultiply(x, y, rp, m));
            BigInteger rhs = f2mMultiply(xx, x, rp, m).xor(f2mMultiply(a, xx, rp, m)).xor(b);
            return lhs.equals(rhs);
        }
        return false;
    }

    /**
     * Multiplies two polynomials over GF(2) by shift-and-add, reading b from its top bit down and
     * XORing rp in whenever bit m appears. a should already have bitLength at most m. Example:
     * m=3, rp=1011, a=010, b=100 gives r=010, then 100, then 1000 reduced to 011.
     */
    static BigInteger f2mMultiply(BigInteger a, BigInteger b, BigInteger rp, int m)
    {
        BigInteger r = BigInteger.ZERO;
        for (int i = b.bitLength() - 1; i >= 0; i--) {
            r = r.shiftLeft(1);
            if (r.testBit(m)) {
                r = r.xor(rp);
            }
            if (b.testBit(i)) {
                r = r.xor(a);
            }
        }
        return r;
    }

    /**
     * Computes the secret for the point stored by the last doPhase and returns the affine x
     * coordinate as unsigned big-endian bytes, left-padded to the field's byte length.
     */
    protected byte[] engineGenerateSecret()
            throws IllegalStateException
    {
        if (!secretReady) {
            throw new IllegalStateException(
                    strings[0]);
        }

        // The flag is cleared before the multiplication, so the state is consumed even if the
        // multiplication throws.
        secretReady = false;
        ECPoint Q = ECUtils.multiply(this.privateKey, this.publicPoint, this.curve);

        BigInteger bi = Q.getAffineX();

        byte[] b = bi.toByteArray();

        // Drop the sign byte that toByteArray adds when the top bit is set.
        if ((bi.bitLength() % 8) == 0) {
            // Example: x = 0x80 has bitLength 8, and toByteArray gives {0x00, 0x80}; the copy
            // keeps {0x80}.
            byte[] temp = new byte[b.length - 1];
            System.arraycopy(b, 1, temp, 0, temp.length);
            b = temp;
        }

        // Field byte length, rounded up. Example: a 256-bit field gives 32 bytes and a 521-bit
        // field gives 66 bytes.
        int qLength = (this.curve.getField().getFieldSize() + 7) / 8;

        // Left-pad with zeros to the byte length of the field.
        if (b.length < qLength)
        {
            byte[] newArray = new byte[qLength];
            for (int i = 0; i < qLength - b.length; i++) {
                newArray[i] = 0;
            }
            System.arraycopy(b, 0, newArray, qLength - b.length, b.length);
            if ((new BigInteger(b)).compareTo(new BigInteger(newArray)) == 0) {
                return newArray;
            }
            return newArray;
        }

        // An array that already has the field's byte length is returned unchanged.
        return b;
    }

    /**
     * Consumes the secret before matching the name. As a result, an unknown name, or an AES secret
     * too short for any key size, still uses up the pending secret.
     */
    protected SecretKey engineGenerateSecret(String algorithm)
            throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException
    {
        if (algorithm == null) {
            throw new NoSuchAlgorithmException(strings[5]);
        }

        byte[] array = engineGenerateSecret();

        if (algorithm.equalsIgnoreCase(strings[3]))
            return new DESKey(array);
        if ((algorithm.equalsIgnoreCase(strings[10])) || (algorithm.equalsIgnoreCase(strings[2]))) {
            return new DESedeKey(array);
        }
        if (algorithm.equalsIgnoreCase(strings[7])) {
            int length = array.length;
            // Uses at most the first 56 bytes of the secret; a shorter secret is used whole.
            if (length >= 56) {
                length = 56;
            }
            return new SecretKeySpec(array, 0, length, strings[7]);
        }

        if (algorithm.equalsIgnoreCase(strings[8])) {
            int length = array.length;
            SecretKeySpec key = null;
            // Scans the key size table from its last entry down to the first and keeps the first
            // size not larger than the secret's byte length, using that many leading bytes.
            for (int i = AESConstants.AES_KEYSIZES.length - 1; (key == null) && (i >= 0); i--) {
                if (length >= AESConstants.AES_KEYSIZES[i]) {
                    length = AESConstants.AES_KEYSIZES[i];
                    key = new SecretKeySpec(array, 0, length, strings[8]);
                }
            }
            if (key == null) {
                throw new InvalidKeyException(
                        strings[6]);
            }
            return key;
        }

        // Unlike the other names, this one is matched case-sensitively, and the whole secret
        // becomes the key.
        if (algorithm.equals(strings[4])) {
            return new SecretKeySpec(array, strings[4]);
        }

        throw new NoSuchAlgorithmException(strings[9] +
                algorithm);
    }

    /**
     * Writes the secret into the caller's buffer at offset and returns the number of bytes
     * written, which is the field's byte length.
     */
    protected int engineGenerateSecret(byte[] sharedSecret, int offset)
            throws IllegalStateException, ShortBufferException
    {
        if (!secretReady) {
            throw new IllegalStateException(
                    strings[0]);
        }

        // The buffer is checked before the secret is computed, so a null or short buffer throws
        // but leaves secretReady set for a retry.
        if ((sharedSecret == null) || (sharedSecret.length - offset < (this.curve.getField().getFieldSize() + 7) / 8)) {
            throw new ShortBufferException(strings[1]);
        }

        byte[] array = engineGenerateSecret();
        System.arraycopy(array, 0, sharedSecret, offset, array.length);
        return array.length;
    }

    /**
     * With null params the three-argument engineInit throws no InvalidAlgorithmParameterException,
     * so the empty catch never runs.
     */
    protected void engineInit(Key key, java.security.SecureRandom random)
            throws InvalidKeyException
    {
        try
        {
            engineInit(key, null, random);
        }
        catch (InvalidAlgorithmParameterException e) {
        }
    }

    /**
     * Every earlier state is discarded first, so a failed init leaves the instance unusable until
     * a later init succeeds.
     */
    protected void engineInit(Key key, AlgorithmParameterSpec params, java.security.SecureRandom newRandom)
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        secretReady = false;

        this.curve = null;
        this.generator = null;
        this.order = null;
        this.cofactor = 1;

        if ((params != null) && (!(params instanceof ECParameterSpec)) && (!(params instanceof ECGenParameterSpec))) {
            throw new InvalidAlgorithmParameterException(
                    strings[15]);
        }

        // A named curve is swapped for its full parameters from ECNamedCurve, and an unknown name
        // throws.
        if ((params instanceof ECGenParameterSpec)) {
            ECParameterSpec namedParams = ECNamedCurve.getECParameterSpec(((ECGenParameterSpec)params).getName());

            if (namedParams == null) {
                throw new InvalidAlgorithmParameterException(
                        strings[14]);
            }
            params = namedParams;
        }

        if (!(key instanceof java.security.interfaces.ECPrivateKey)) {
            throw new InvalidKeyException(
                    strings[12]);
        }
        java.security.interfaces.ECPrivateKey privKey = (java.security.interfaces.ECPrivateKey)key;

        // Explicit parameters are held only so they can be compared with the key's own parameters.
        if (params != null) {
            this.curve = ((ECParameterSpec)params).getCurve();
            this.generator = ((ECParameterSpec)params).getGenerator();
            this.order = ((ECParameterSpec)params).getOrder();
            this.cofactor = ((ECParameterSpec)params).getCofactor();
        }

        EllipticCurve k_curve = privKey.getParams().getCurve();
        ECPoint k_generator = privKey.getParams().getGenerator();
        BigInteger k_order = privKey.getParams().getOrder();
        int k_cofactor = privKey.getParams().getCofactor();

        // Each comparison is skipped when either side is null; the cofactor is compared only when
        // parameters were supplied.
        if ((this.curve != null) && (k_curve != null) && (!this.curve.equals(k_curve))) {
            throw new InvalidKeyException(
                    strings[16]);
        }

        if ((this.generator != null) && (k_generator != null) && (!this.generator.equals(k_generator))) {
            throw new InvalidKeyException(
                    strings[16]);
        }

        if ((this.order != null) && (k_order != null) && (!this.order.equals(k_order))) {
            throw new InvalidKeyException(
                    strings[16]);
        }

        if ((params != null) && (this.cofactor != k_cofactor)) {
            throw new InvalidKeyException(
                    strings[16]);
        }

        // Each of curve, generator and order must come from the parameters or from the key. The
        // key's values then overwrite the stored ones, so a null key part that the parameters
        // supplied ends up null, and doPhase later throws IllegalStateException.
        if (((this.curve != null) || (k_curve != null)) && ((this.generator != null) || (k_generator != null)) && ((this.order != null) || (k_order != null))) {
            this.curve = k_curve;
            this.generator = k_generator;
            this.order = k_order;
            this.cofactor = k_cofactor;
            this.privateKey = privKey.getS();
        }
        else {
            throw new InvalidKeyException(
                    strings[13]);
        }
    }
}
