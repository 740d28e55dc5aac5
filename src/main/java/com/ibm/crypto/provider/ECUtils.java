/*
 * Multiplies a point on an elliptic curve by a scalar, for curves over prime fields or binary
 * fields. multiply walks the scalar's bits and calls add once per doubling and once per added
 * point. add picks its formulas from the type of the curve's field; for binary fields it divides
 * with f2mInverse and uses ECDHKeyAgreement.f2mMultiply as the field product. Points are affine,
 * and ECPoint.POINT_INFINITY, compared by reference, is the identity.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * This class does the arithmetic of points on elliptic curves in affine
 * coordinates, over prime fields (y^2 = x^3 + ax + b) and binary fields
 * (y^2 + xy = x^3 + ax^2 + b).
 */
final class ECUtils {

    private static final BigInteger THREE = BigInteger.valueOf(3);

    private ECUtils() {
    }

    /**
     * Returns k times the point p on the curve c.
     */
    static ECPoint multiply(BigInteger k, ECPoint p, EllipticCurve c) {
        ECPoint r = ECPoint.POINT_INFINITY;
        // Left-to-right double-and-add: for k = 5 (binary 101), r goes p, 2p, 4p, 5p. For k = 0
        // the bit length is 0, so infinity is returned.
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            r = add(r, r, c);
            if (k.testBit(i))
                r = add(r, p, c);
        }
        return r;
    }

    private static ECPoint add(ECPoint p, ECPoint q, EllipticCurve c) {
        // The identity is checked by reference, which works because add returns that same
        // constant, so results fed back from multiply still match.
        if (p == ECPoint.POINT_INFINITY)
            return q;
        if (q == ECPoint.POINT_INFINITY)
            return p;
        BigInteger x1 = p.getAffineX();
        BigInteger y1 = p.getAffineY();
        BigInteger x2 = q.getAffineX();
        BigInteger y2 = q.getAffineY();
        BigInteger lambda;
        if (c.getField() instanceof ECFieldFp) {
            BigInteger m = ((ECFieldFp) c.getField()).getP();
            if (x1.equals(x2)) {
                // doubling; p + (-p) is the point at infinity
                if (!y1.equals(y2) || y1.signum() == 0)
                    return ECPoint.POINT_INFINITY;
                // Tangent slope (3x^2 + a) / 2y, with the division done as a multiplication by the
                // modular inverse.
                lambda = x1.multiply(x1).multiply(THREE).add(c.getA()).multiply(y1.shiftLeft(1).modInverse(m));
            } else {
                lambda = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(m));
            }
            // Reduced here because the subtractions above can leave a negative value;
            // BigInteger.mod always returns a value in [0, m).
            lambda = lambda.mod(m);
            BigInteger x3 = lambda.multiply(lambda).subtract(x1).subtract(x2).mod(m);
            return new ECPoint(x3, lambda.multiply(x1.subtract(x3)).subtract(y1).mod(m));
        }
        ECFieldF2m field = (ECFieldF2m) c.getField();
        int m = field.getM();
        BigInteger rp = field.getReductionPolynomial();
        if (x1.equals(x2)) {
            // doubling; p + (-p) is the point at infinity, with -(x, y) = (x, x + y)
            if (!y1.equals(y2) || x1.signum() == 0)
                return ECPoint.POINT_INFINITY;
            // Doubling slope x + y/x; the check above has ruled out x1 = 0, which has no inverse.
            lambda = x1.xor(ECDHKeyAgreement.f2mMultiply(y1, f2mInverse(x1, rp), rp, m));
        } else {
            lambda = ECDHKeyAgreement.f2mMultiply(y1.xor(y2), f2mInverse(x1.xor(x2), rp), rp, m);
        }
        // Addition in GF(2^m) is XOR, so this is x3 = lambda^2 + lambda + x1 + x2 + a.
        BigInteger x3 = ECDHKeyAgreement.f2mMultiply(lambda, lambda, rp, m).xor(lambda).xor(x1).xor(x2).xor(c.getA());
        BigInteger y3 = ECDHKeyAgreement.f2mMultiply(lambda, x1.xor(x3), rp, m).xor(x3).xor(y1);
        return new ECPoint(x3, y3);
    }

    // inverse in GF(2^m) by the extended Euclidean algorithm on polynomials
    private static BigInteger f2mInverse(BigInteger a, BigInteger rp) {
        BigInteger u = a;
        BigInteger v = rp;
        BigInteger g1 = BigInteger.ONE;
        BigInteger g2 = BigInteger.ZERO;
        // Invariant: g1*a equals u and g2*a equals v modulo rp. Each step cancels u's top bit with
        // v shifted to the same degree, so u's degree falls until u is 1 and g1 is the inverse.
        while (!u.equals(BigInteger.ONE)) {
            int j = u.bitLength() - v.bitLength();
            if (j < 0) {
                BigInteger t = u;
                u = v;
                v = t;
                t = g1;
                g1 = g2;
                g2 = t;
                j = -j;
            }
            u = u.xor(v.shiftLeft(j));
            g1 = g1.xor(g2.shiftLeft(j));
        }
        return g1;
    }
}
