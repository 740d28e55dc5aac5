/*
 * Derives the per-direction TLS/SSL connection keys from a master secret and the two hello randoms
 * and returns them as a TlsKeyMaterialSpec. Only the AlgorithmParameterSpec form of engineInit is
 * accepted; it stores the spec and a packed protocol version that engineGenerateKey later reads,
 * so init must come first. Generation picks one of three key-block derivations by version and
 * cipher name and cuts the block into MAC keys, write keys and IVs. For exportable suites it
 * expands the short write keys in a second, version-specific step.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.TlsKeyMaterialParameterSpec;
import ibm.security.internal.spec.TlsKeyMaterialSpec;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * JCE provider TlsKeyMaterialGenerator class..
 */

final public class TlsKeyMaterialGenerator extends KeyGeneratorSpi
{
    private static final String defaultErrorMessage = decode("");
    /**
     * Major version shifted left by 8 and ORed with the minor, e.g. 3 and 1 give 769; only 768 to
     * 771 get past engineInit.
     */
    private int protocolVersion;
    private TlsKeyMaterialParameterSpec parameterSpec;
    private static final String[] stringTable;

    static {
        // Entries are used by index: 0 in the constructor, 9 as the required master-secret format,
        // 1, 8, 10 and 11 as error texts, 6 and 7 as the two digest names, 4 as the MAC key
        // algorithm, and 2, 3 and 5 as cipher-name markers.
        stringTable = new String[] {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
        };
    }

    // Reverses the XOR masking applied to the string table entries.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 29;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 96;
                    break;
                case 3:
                    mask = 99;
                    break;
                default:
                    mask = 57;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public TlsKeyMaterialGenerator()
    {
        // Construction fails with SecurityException when IBMJCE.isVerified rejects this class.
        if (!(IBMJCE.isVerified(getClass())))
        {
            throw new SecurityException(stringTable[0]);
        }
    }

    protected void engineInit(java.security.SecureRandom random)
    {
        
        // Key material cannot be derived without a parameter spec, so this form and the key-size
        // form always throw.
        throw new InvalidParameterException(defaultErrorMessage);

    }

    protected void engineInit(AlgorithmParameterSpec params, java.security.SecureRandom random)
      throws InvalidAlgorithmParameterException
    {
        
        if (!(params instanceof TlsKeyMaterialParameterSpec))
        {
            throw new InvalidAlgorithmParameterException(defaultErrorMessage);
        }
        
        parameterSpec = (TlsKeyMaterialParameterSpec) params;
        
        // The master secret's getFormat() must equal entry 9, since its getEncoded() bytes are fed
        // straight into the derivation.
        if (!(stringTable[9].equals(parameterSpec.getMasterSecret().getFormat())))
        {
            throw new InvalidAlgorithmParameterException(stringTable[8]);
        }
        
        protocolVersion = (parameterSpec.getMajorVersion() << 8 | parameterSpec.getMinorVersion());
        // This range covers major 3 with minor 0 to 3; any other pair, e.g. 3 and 4 giving 772, is
        // rejected.
        if ((protocolVersion < 768) || (protocolVersion > 771))
        {
            throw new InvalidAlgorithmParameterException(stringTable[10]);
        }

    }

    protected void engineInit(int keySize, java.security.SecureRandom random)
    {
        
        throw new InvalidParameterException(defaultErrorMessage);

    }

    protected SecretKey engineGenerateKey()
    {
        
        // A successful spec-based engineInit must come first; otherwise IllegalStateException.
        if (parameterSpec == null)
        {
            throw new IllegalStateException(stringTable[11]);
        }

        try
        {
            return generateKeyMaterial();
        }
        catch (GeneralSecurityException e) {
             // Checked failures such as an unavailable digest are rethrown unchecked, since this
             // method declares no checked exceptions.
             throw new ProviderException(e);
        }
    }

    private SecretKey generateKeyMaterial()
    throws GeneralSecurityException
    {
        byte[] masterSecret = this.parameterSpec.getMasterSecret().getEncoded();
        byte[] clientRandom = this.parameterSpec.getClientRandom();
        byte[] serverRandom = this.parameterSpec.getServerRandom();
        SecretKeySpec clientMacKey = null;
        SecretKeySpec serverMacKey = null;
        IvParameterSpec clientIv = null;
        IvParameterSpec serverIv = null;
        int macKeyLength = this.parameterSpec.getMacKeyLength();
        int expandedCipherKeyLength = this.parameterSpec.getExpandedCipherKeyLength();
        // A nonzero expanded length marks an exportable suite: its write keys are expanded later
        // and its IVs are not taken from the key block.
        int isExportable = expandedCipherKeyLength != 0 ? 1 : 0;
        int cipherKeyLength = this.parameterSpec.getCipherKeyLength();
        int ivLength = this.parameterSpec.getIvLength();
        // Doubled for the client and server halves. E.g. MAC 20, key 16, IV 8, not exportable:
        // (20+16+8)<<1 = 88 bytes; exportable with MAC 16 and key 5: (16+5)<<1 = 42.
        int keyMaterialSize = (macKeyLength + cipherKeyLength + (isExportable != 0 ? 0 : ivLength)) << 1;
        byte[] keyMaterial = new byte[keyMaterialSize];
        MessageDigest md5 = null;
        MessageDigest sha1 = null;
        String cipherName = this.parameterSpec.getCipherName();
        // Version 771 uses prfExpand with the hash, hash length and block size from the spec; key
        // expansion passes the server random first.
        if (this.protocolVersion >= 771)
        {
            byte[] random = TlsPrf.concatRandoms(serverRandom, clientRandom);
            keyMaterial = TlsPrf.prfExpand(masterSecret, TlsPrf.keyExpansionLabel, random, keyMaterialSize, this.parameterSpec.getPRFHashAlg(), this.parameterSpec.getPRFHashLength(), this.parameterSpec.getPRFBlockSize());
        }
        else if ((this.protocolVersion >= 769) || (cipherName.equals(stringTable[5])) || (cipherName.equals(stringTable[2])))
        {
            // Versions 769 and 770, and 768 when the cipher name equals entry 5 or 2, use the
            // two-digest legacy PRF; md5 and sha1 stay set for the export step below.
            md5 = MessageDigest.getInstance(stringTable[6]);
            sha1 = MessageDigest.getInstance(stringTable[7]);
            byte[] random = TlsPrf.concatRandoms(serverRandom, clientRandom);
            keyMaterial = TlsPrf.legacyPrf(masterSecret, TlsPrf.keyExpansionLabel, random, keyMaterialSize, md5, sha1);
        }
        else
        {
            // SSLv3 key block: one 16-byte round per prefix
            md5 = MessageDigest.getInstance(stringTable[6]);
            sha1 = MessageDigest.getInstance(stringTable[7]);
            keyMaterial = new byte[keyMaterialSize];
            // Sized for a full SHA-1 result; it also receives the last MD5 output when fewer than
            // 16 bytes remain.
            byte[] roundDigest = new byte[20];
            // Each round fills 16 bytes at offset k<<4. For 88 bytes, rounds 0 to 4 write full
            // blocks over 0..79 with 88, 72, 56, 40 and 24 left. At k=5 only 8 remain, so that MD5
            // result goes to roundDigest and its first 8 bytes are copied to offset 80.
            for (int k = 0; keyMaterialSize > 0; k++, keyMaterialSize -= 16)
            {
                // sslRoundPrefixes needs an entry for every round, i.e. at least
                // keyMaterialSize/16 rounded up.
                sha1.update(TlsPrf.sslRoundPrefixes[k]);
                sha1.update(masterSecret);
                sha1.update(serverRandom);
                sha1.update(clientRandom);
                sha1.digest(roundDigest, 0, 20);
  
                // MD5 over the master secret and this round's SHA-1 result; each digest call
                // resets its digest for the next round.
                md5.update(masterSecret);
                md5.update(roundDigest);
                if (keyMaterialSize >= 16)
                {
                    md5.digest(keyMaterial, k << 4, 16);
  
                }
                else
                {
                    md5.digest(roundDigest, 0, 16);
                    System.arraycopy(roundDigest, 0, keyMaterial, k << 4, keyMaterialSize);

                }
            }
        }
        // Cursor into keyMaterial; slices are taken in the order client MAC, server MAC, client
        // key, server key, client IV, server IV.
        int keyMaterialPtr = 0;
                
        // When the cipher name contains entry 3, no MAC keys are taken, both stay null and the
        // cursor starts at the write keys.
        if (!(cipherName.contains(stringTable[3])))
        {
            byte[] macKey = new byte[macKeyLength];
            System.arraycopy(keyMaterial, keyMaterialPtr, macKey, 0, macKeyLength);
            keyMaterialPtr += macKeyLength;
            clientMacKey = new SecretKeySpec(macKey, stringTable[4]);
            // The macKey buffer is reused for the server key; SecretKeySpec copies its input, so
            // the client key is unaffected.
            System.arraycopy(keyMaterial, keyMaterialPtr, macKey, 0, macKeyLength);
            keyMaterialPtr += macKeyLength;
            serverMacKey = new SecretKeySpec(macKey, stringTable[4]);
            
            // A suite with no cipher key returns here with just the two MAC keys.
            if (cipherKeyLength == 0)
            {
                return new TlsKeyMaterialSpec(clientMacKey, serverMacKey);
            }
        }
        
        String cipherAlgorithm = this.parameterSpec.getCipherAlgorithm();
        byte[] clientWriteKey = new byte[cipherKeyLength];
        System.arraycopy(keyMaterial, keyMaterialPtr, clientWriteKey, 0, cipherKeyLength);
        keyMaterialPtr += cipherKeyLength;
        byte[] serverWriteKey = new byte[cipherKeyLength];
        System.arraycopy(keyMaterial, keyMaterialPtr, serverWriteKey, 0, cipherKeyLength);
        keyMaterialPtr += cipherKeyLength;
        SecretKeySpec clientCipherKey;
        SecretKeySpec serverCipherKey;
        // Not exportable: the write keys are used as sliced, and the IVs are read from the key
        // block right after them.
        if (isExportable == 0)
        {
            clientCipherKey = new SecretKeySpec(clientWriteKey, cipherAlgorithm);
            serverCipherKey = new SecretKeySpec(serverWriteKey, cipherAlgorithm);
            if (ivLength != 0)
            {
                // One buffer serves both IVs because IvParameterSpec copies its input.
                byte[] keyDataWritten = new byte[ivLength];
                System.arraycopy(keyMaterial, keyMaterialPtr, keyDataWritten, 0, ivLength);
                keyMaterialPtr += ivLength;
                clientIv = new IvParameterSpec(keyDataWritten);
                System.arraycopy(keyMaterial, keyMaterialPtr, keyDataWritten, 0, ivLength);
                keyMaterialPtr += ivLength;
                serverIv = new IvParameterSpec(keyDataWritten);
            }
        }
        else
        {
            // Exportable suites are refused at 770 and 771 with a RuntimeException, which leaves
            // engineGenerateKey without being wrapped.
            if (this.protocolVersion >= 770) 
            {
                throw new RuntimeException(stringTable[1]);
            }
            else if (this.protocolVersion == 769) 
            {
                // Client random comes first here, the reverse of key expansion; md5 and sha1 are
                // set because version 769 took the legacy PRF branch.
                byte[] clientServerRandom = TlsPrf.concatRandoms(clientRandom, serverRandom);
                byte[] expanded = TlsPrf.legacyPrf(clientWriteKey, TlsPrf.clientWriteKeyLabel, clientServerRandom, expandedCipherKeyLength, md5, sha1);
                clientCipherKey = new SecretKeySpec(expanded, cipherAlgorithm);
                expanded = TlsPrf.legacyPrf(serverWriteKey, TlsPrf.serverWriteKeyLabel, clientServerRandom, expandedCipherKeyLength, md5, sha1);
                serverCipherKey = new SecretKeySpec(expanded, cipherAlgorithm);
                
                if (ivLength != 0)
                {
                    byte[] keyDataWritten = new byte[ivLength];
                    // With a null secret the IV block depends only on the label and randoms; its
                    // 2*ivLength bytes split into client, then server.
                    expanded = TlsPrf.legacyPrf(null, TlsPrf.ivBlockLabel, clientServerRandom, ivLength << 1, md5, sha1);
                    System.arraycopy(expanded, 0, keyDataWritten, 0, ivLength);
                    clientIv = new IvParameterSpec(keyDataWritten);
                    System.arraycopy(expanded, ivLength, keyDataWritten, 0, ivLength);
                    serverIv = new IvParameterSpec(keyDataWritten);
                }
            }
            else 
            {
                // Each exported key is the first expandedCipherKeyLength bytes of one 16-byte MD5
                // digest, so that length must not exceed 16 or arraycopy throws; md5 was set by
                // whichever derivation branch ran.
                byte[] keyDataWritten = new byte[expandedCipherKeyLength];
                md5.update(clientWriteKey);
                md5.update(clientRandom);
                md5.update(serverRandom);
                byte[] digestOutput = md5.digest();
                System.arraycopy(digestOutput, 0, keyDataWritten, 0, expandedCipherKeyLength);
                clientCipherKey = new SecretKeySpec(keyDataWritten, cipherAlgorithm);
                // The server key hashes the randoms in the opposite order; reusing the buffer is
                // fine because SecretKeySpec copied it.
                md5.update(serverWriteKey);
                md5.update(serverRandom);
                md5.update(clientRandom);
                digestOutput = md5.digest();
                System.arraycopy(digestOutput, 0, keyDataWritten, 0, expandedCipherKeyLength);
                serverCipherKey = new SecretKeySpec(keyDataWritten, cipherAlgorithm);
                
                if (ivLength != 0)
                {
                    byte[] keyDataWritten1 = new byte[ivLength];
                    // IVs are MD5 of the randoms alone, client first for the client IV and server
                    // first for the server IV; ivLength must also be at most 16.
                    md5.update(clientRandom);
                    md5.update(serverRandom);
                    digestOutput = md5.digest();
                    System.arraycopy(digestOutput, 0, keyDataWritten1, 0, ivLength);
                    clientIv = new IvParameterSpec(keyDataWritten1);
                    
                    md5.update(serverRandom);
                    md5.update(clientRandom);
                    digestOutput = md5.digest();
                    System.arraycopy(digestOutput, 0, keyDataWritten1, 0, ivLength);
                    serverIv = new IvParameterSpec(keyDataWritten1);

                }
            }
        }

        // MAC keys are null when the branch above skipped them, and IVs are null when ivLength is
        // 0.
        return new TlsKeyMaterialSpec(clientMacKey, serverMacKey, clientCipherKey, clientIv, serverCipherKey, serverIv);

    }

    
}
