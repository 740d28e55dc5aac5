/*
 * Performs PKCS#1 v1.5 block type 1 RSA signing and verification on raw key material. Signing can
 * first wrap a digest and an algorithm identifier into a DER DigestInfo sequence. It then pads the
 * block and raises it to a key exponent, either with a modulus/exponent pair or with CRT
 * components and optional multiplicative blinding. Verification applies the exponent, strips and
 * checks the padding, can parse the DigestInfo, and compares the recovered bytes with the expected
 * digest. The static block fills the message table and the shared SecureRandom when the class is
 * initialised, before any method runs.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.util.Arrays;

final class RsaPkcs1Helper
{

    // XOR key for the string table built in the static block
    private static final int ROOT_KEY[] = { 97, 4, 42, 48, 101 };

    /**
     * Shared source of blinding factors for crtBlindedPrivateOp, created last in the static block.
     */
    private static final SecureRandom secureRandom;
    /**
     * Exception messages filled by the static block: indexes 0 to 2 are used by DigestInfo checks
     * during verification, and index 3 by DigestInfo encoding failures during signing.
     */
    private static final String messages[];

    /**
     * key[0] is the modulus and key[1] the exponent, both as big-endian two's-complement bytes.
     * Data is right-aligned in a block one byte wider than the modulus, padded when signing, then
     * raised to key[1] mod key[0]. Returns null when the data does not fit or the padding check
     * fails.
     */
    private static byte[] rsaPadOrUnpadBlock(boolean pad, byte key[][], byte data[], int offset, int length)
    {
        BigInteger keyParts[] = new BigInteger[key.length];
        keyParts[0] = new BigInteger(key[0]);
        keyParts[1] = new BigInteger(key[1]);
        // Bytes needed for the modulus, e.g. a 2048-bit modulus gives (2048 + 7) / 8 = 256.
        int modulusLength = (keyParts[0].bitLength() + 7) / 8;
        byte block[] = new byte[modulusLength + 1];
        int start = (modulusLength + 1) - length;
        if(start < 0)
            return null;
        System.arraycopy(data, offset, block, start, length);
        if(pad)
        {
            // PKCS#1 block type 1 (00 01 FF..FF 00 data) behind an extra sign byte
            int padLength = (modulusLength - length) - 3;
            // With a 256-byte modulus and 35 data bytes, start is 222 and padLength is 218, so FF
            // fills positions 3 to 220 and block[221] stays 00 as the separator. block[0] also
            // stays zero, which keeps the BigInteger non-negative.
            block[2] = 1;
            for(int pos = 3; padLength-- > 0; block[pos++] = (byte)0xFF);
        }
        BigInteger input = new BigInteger(block);
        byte result[] = input.modPow(keyParts[1], keyParts[0]).toByteArray();
        int pos;
        if(pad)
        {
            // toByteArray may add a sign byte or drop leading zeros, so the result is shifted to
            // exactly modulusLength bytes, left-filled with zeros when it is shorter.
            int excess = result.length - modulusLength;
            byte trimmed[] = new byte[modulusLength];
            if(excess == 0)
                return result;
            int to = 0;
            int from = excess;
            if(from < 0)
            {
                to = -from;
                from = 0;
            }
            System.arraycopy(result, from, trimmed, to, trimmed.length - to);
            return trimmed;
        }
        // The leading 00 of a decrypted block disappears in toByteArray, so a valid result is
        // modulusLength - 1 bytes long and starts with 01.
        if(result.length != modulusLength - 1 || result[0] != 1)
            return null;
        // skip the padding up to and including the zero separator; every padding byte must be 0xFF
        for(pos = 1; pos < result.length && result[pos] != 0; pos++)
            if(result[pos] != (byte)0xFF)
                return null;
        // Reached the end without a zero separator.
        if(pos >= result.length)
            return null;
        pos++;
        int recoveredLength = result.length - pos;
        // A separator with no message after it is rejected.
        if(recoveredLength == 0)
            return null;
        byte recovered[] = new byte[recoveredLength];
        System.arraycopy(result, pos, recovered, 0, recovered.length);
        return recovered;
    }

    /**
     * Returns false, rather than throwing, on a length mismatch, a DigestInfo parse or check
     * failure, or an expected range that does not fit. The SignatureExceptions thrown inside the
     * try are caught here too.
     */
    static boolean verifySignature(byte key[][], byte expected[], int expectedOffset, int expectedLength, byte signature[], int signatureOffset, int signatureLength, boolean decodeDigestInfo, byte algorithmIdEncoding[])
        throws SignatureException
    {
        byte digest[] = new byte[expectedLength];
        // The signature must be as long as the modulus without a leading 00 sign byte, e.g. a
        // 257-byte key[0] starting with 00 requires 256 signature bytes.
        int j = key[0].length;
        if(key[0][0] == 0)
            j--;
        if(j != signatureLength)
            return false;
        byte recovered[] = rsaPadOrUnpadBlock(false, key, signature, signatureOffset, j);
        if(decodeDigestInfo)
        {
            DerValue sequence[];
            try
            {
                DerInputStream derStream = new DerInputStream(recovered);
                // The DigestInfo must be exactly a two-element sequence with no trailing bytes.
                sequence = derStream.getSequence(2);
                if(sequence.length != 2 || derStream.available() != 0)
                    throw new SignatureException(messages[1]);
                AlgorithmId algorithmId = new AlgorithmId(sequence[0]);
                // Only the OIDs are compared against the expected encoding; parameters are handled
                // by the next check.
                if(algorithmIdEncoding != null)
                {
                    AlgorithmId expectedAlgorithmId = new AlgorithmId(new DerInputStream(algorithmIdEncoding).getDerValue());
                    if(!algorithmId.getOID().equals(expectedAlgorithmId.getOID()))
                        throw new SignatureException(messages[2] + algorithmId.getOID());
                }
                // Any encoded parameters reported by AlgorithmId cause rejection.
                if(algorithmId.getEncodedParams() != null)
                    throw new SignatureException(messages[0]);
                recovered = sequence[1].getOctetString();
            }
            catch(Exception e)
            {
                return false;
            }
        }
        try
        {
            System.arraycopy(expected, expectedOffset, digest, 0, expectedLength);
        }
        catch(Exception e)
        {
            return false;
        }
        // Arrays.equals also compares lengths, so a recovered digest of a different size fails.
        return Arrays.equals(digest, recovered);
    }

    /**
     * Pads the same way as rsaPadOrUnpadBlock, then exponentiates by CRT as m = mq + q *
     * (coefficient * (mp - mq) mod p). Returns exactly modulusLength bytes, or null when the data
     * is too long.
     */
    private static byte[] crtBlindedPrivateOp(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent, BigInteger primeP, BigInteger primeQ, BigInteger primeExponentP, BigInteger primeExponentQ, BigInteger crtCoefficient, 
            byte data[], int offset, int length, boolean blind)
    {
        int modulusLength = (modulus.bitLength() + 7) / 8;
        byte block[] = new byte[modulusLength + 1];
        int start = (modulusLength + 1) - length;
        if(start < 0)
            return null;
        System.arraycopy(data, offset, block, start, length);
        // PKCS#1 block type 1 (00 01 FF..FF 00 data) behind an extra sign byte
        int padLength = (modulusLength - length) - 3;
        block[2] = 1;
        for(int pos = 3; padLength-- > 0; block[pos++] = (byte)0xFF);
        BigInteger input = new BigInteger(block);
        BigInteger blindingFactor = null;
        if(blind)
        {
            // multiply the input by r^e mod n so the private operation works on a blinded value
            byte randomBytes[] = new byte[modulus.bitLength() / 24 + 3];
            // The random value has about a third of the modulus bits, e.g. 2048 / 24 + 3 = 88
            // bytes, or 704 bits, for a 2048-bit modulus.
            secureRandom.nextBytes(randomBytes);
            blindingFactor = new BigInteger(1, randomBytes);
            input = input.multiply(blindingFactor.modPow(publicExponent, modulus));
        }
        // Chinese remainder theorem: combine the results modulo p and q
        BigInteger resultP = input.modPow(primeExponentP, primeP);
        BigInteger resultQ = input.modPow(primeExponentQ, primeQ);
        BigInteger difference = resultP.subtract(resultQ);
        // A negative difference is raised by p before the multiply, and the following mod p
        // normalises the product.
        if(difference.signum() < 0)
            difference = difference.add(primeP);
        BigInteger h = difference.multiply(crtCoefficient).mod(primeP);
        BigInteger result = h.multiply(primeQ).add(resultQ);
        if(blind)
        {
            // The input was m * r^e, so the CRT result is s * r, and multiplying by r^-1 mod n
            // leaves s.
            BigInteger inverse = blindingFactor.modInverse(modulus);
            result = result.multiply(inverse).mod(modulus);
        }
        byte resultBytes[] = result.toByteArray();
        int from;
        int to;
        // Same trimming to modulusLength bytes as in rsaPadOrUnpadBlock.
        if((from = resultBytes.length - modulusLength) == 0)
            return resultBytes;
        to = 0;
        if(from < 0)
        {
            to = -from;
            from = 0;
        }
        byte trimmed[] = new byte[modulusLength];
        System.arraycopy(resultBytes, from, trimmed, to, trimmed.length - to);
        return trimmed;
    }

    /**
     * When algorithmId is given, the digest is DER-wrapped with it before padding; otherwise data
     * is padded as it is. An encoding failure becomes a SignatureException.
     */
    static byte[] signDigestInfo(byte key[][], byte data[], int offset, int length, byte algorithmId[])
        throws SignatureException
    {
        if(algorithmId != null)
        {
            DerOutputStream derStream = null;
            // Digests longer than 64 bytes are cut to their first 64, e.g. an 80-byte input wraps
            // only bytes 0 to 63.
            int k = length <= 64 ? length : 64;
            byte digest[] = new byte[k];
            try
            {
                derStream = new DerOutputStream();
                System.arraycopy(data, offset, digest, 0, k);
                derStream.putSequence(new DerValue[] {
                    new DerValue(algorithmId), new DerValue(DerValue.tag_OctetString, digest)
                });
            }
            catch(Exception e)
            {
                throw new SignatureException(messages[3]);
            }
            data = derStream.toByteArray();
            offset = 0;
            length = derStream.toByteArray().length;
        }
        return rsaPadOrUnpadBlock(true, key, data, offset, length);
    }

    /**
     * Uses the same DigestInfo wrapping as signDigestInfo, but signs through crtBlindedPrivateOp
     * with the CRT components and the blind flag.
     */
    static byte[] crtSignDigestInfo(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent, BigInteger primeP, BigInteger primeQ, BigInteger primeExponentP, BigInteger primeExponentQ, BigInteger crtCoefficient, 
            byte data[], int offset, int length, byte algorithmId[], boolean blind)
        throws SignatureException
    {
        if(algorithmId != null)
        {
            DerOutputStream derStream = null;
            int k = length <= 64 ? length : 64;
            byte digest[] = new byte[k];
            try
            {
                derStream = new DerOutputStream();
                System.arraycopy(data, offset, digest, 0, k);
                derStream.putSequence(new DerValue[] {
                    new DerValue(algorithmId), new DerValue(DerValue.tag_OctetString, digest)
                });
            }
            catch(Exception e)
            {
                throw new SignatureException(messages[3]);
            }
            data = derStream.toByteArray();
            offset = 0;
            length = derStream.toByteArray().length;
        }
        return crtBlindedPrivateOp(modulus, publicExponent, privateExponent, primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient, data, offset, length, blind);
    }

    /**
     * Builds each of the four messages by XOR-ing its characters with ROOT_KEY cyclically and
     * interning the result, then creates the shared SecureRandom.
     */
    static 
    {
        String strings[] = new String[4];
        int i = 0;
        char chars[] = "".toCharArray();
        for(int j = 0; j < chars.length; j++)
            chars[j] ^= (char)ROOT_KEY[j % ROOT_KEY.length];

        strings[i++] = (new String(chars)).intern();
        chars = "".toCharArray();
        for(int k = 0; k < chars.length; k++)
            chars[k] ^= (char)ROOT_KEY[k % ROOT_KEY.length];

        strings[i++] = (new String(chars)).intern();
        chars = "".toCharArray();
        for(int l = 0; l < chars.length; l++)
            chars[l] ^= (char)ROOT_KEY[l % ROOT_KEY.length];

        strings[i++] = (new String(chars)).intern();
        chars = "".toCharArray();
        for(int i1 = 0; i1 < chars.length; i1++)
            chars[i1] ^= (char)ROOT_KEY[i1 % ROOT_KEY.length];

        strings[i++] = (new String(chars)).intern();
        messages = strings;
        secureRandom = new SecureRandom();
    }
}
