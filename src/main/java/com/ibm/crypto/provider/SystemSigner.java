/*
 * Extends java.security.Signer with a trusted flag and package-private wrappers over the inherited
 * protected setters. Package code uses them to install a key pair, info and certificates and to
 * read back the private key. toString appends one of two string-table entries picked by the flag.
 * Unlike SystemIdentity, setTrusted here is package-private, so only this package can change the
 * flag.
 */
package com.ibm.crypto.provider;

import java.security.Certificate;
import java.security.IdentityScope;
import java.security.InvalidParameterException;
import java.security.KeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signer;

public class SystemSigner
    extends Signer
{
    private static final long serialVersionUID = -2127743304301557711L;
    /**
     * Starts false and is not transient, so it is written out along with the rest of the signer's
     * serialized state.
     */
    private boolean trusted = false;
    private static final String[] stringTable;

    public SystemSigner(String name)
    {
        super(name);
    }

    public SystemSigner(String name, IdentityScope scope)
    throws KeyManagementException
    {
        super(name, scope);
    }

    void setTrusted(boolean trust)
    {
        trusted = trust;
    }

    public boolean isTrusted()
    {
        return trusted;
    }

    /**
     * Delegates to Signer.setKeyPair, which installs both halves of the pair; its exceptions
     * propagate unchanged to the caller.
     */
    void assignKeyPair(KeyPair pair)
    throws InvalidParameterException, KeyException
    {
        super.setKeyPair(pair);

    }

    PrivateKey readPrivateKey()
    {
        return super.getPrivateKey();

    }

    void assignInfo(String info)
    {
        super.setInfo(info);
    }

    void attachCertificate(Certificate certificate)
    throws KeyManagementException
    {
        super.addCertificate(certificate);

    }

    /**
     * Removes each certificate in the array returned by certificates(); with none the loop does
     * nothing, and a failing removal stops it with the later ones still attached.
     */
    void removeAllCertificates()
    throws KeyManagementException
    {
        Certificate certificates[] = super.certificates();
        for (int i = 0; i < certificates.length; i++)
            super.removeCertificate(certificates[i]);
    }

    public String toString()
    {
        // Defaults to the entry at index 0 and switches to index 1 only when the flag is set.
        String suffix = stringTable[0];
        if (trusted)
            suffix = stringTable[1];

        return (super.toString() + "" + suffix + "");

    }

    static {
        stringTable = new String[] { decode(""), decode("") };
    }

    // Reverses the XOR masking applied to the string table entries.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            // The mask cycles with position mod 5, e.g. position 4 takes the default case and is
            // XORed with 68; results are interned.
            switch (i % 5)
            {
                case 0:
                    mask = 84;
                    break;
                case 1:
                    mask = 111;
                    break;
                case 2:
                    mask = 67;
                    break;
                case 3:
                    mask = 51;
                    break;
                default:
                    mask = 68;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
