/*
 * Extends java.security.Identity with a serializable trusted flag. It exposes the inherited
 * protected setters through package-private methods, so other classes in this package can fill in
 * info, the public key and certificates. The flag changes only through setTrusted, and toString
 * picks one of two decoded string-table entries according to it.
 */
package com.ibm.crypto.provider;

import java.io.Serializable;
import java.security.Certificate;
import java.security.Identity;
import java.security.IdentityScope;
import java.security.InvalidParameterException;
import java.security.KeyManagementException;
import java.security.PublicKey;

public class SystemIdentity
    extends Identity
    implements Serializable
{
    /**
     * Fixed stream identifier; changing it makes instances serialized earlier fail to deserialize
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 9060648952088498478L;

    /**
   @serial
   */
    boolean trusted = false;

    private String info;

    private static final String[] stringTable;

    public SystemIdentity(String name, IdentityScope scope)
    throws InvalidParameterException, KeyManagementException
    {
        super(name, scope);
    }

    public boolean isTrusted()
    {
        return trusted;

    }

    protected void setTrusted(boolean trust)
    {
        trusted = trust;

    }

    void assignInfo(String info)
    {
        super.setInfo(info);

    }

    String readInfo()
    {
        return super.getInfo();

    }

    void assignPublicKey(PublicKey key)
    throws KeyManagementException
    {
        super.setPublicKey(key);

    }

    void attachCertificate(Certificate certificate)
    throws KeyManagementException
    {
        super.addCertificate(certificate);

    }

    /**
     * Removes each certificate in the array returned by certificates(); an identity with none
     * loops zero times. A KeyManagementException from one removal stops the loop and leaves the
     * later certificates in place.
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
        String str = stringTable[0];
        // Index 0 is the default suffix and index 1 replaces it only when the flag is set.
        if (trusted)
            str = stringTable[1];

        return (super.toString() + "" + str + "");

    } static {
        // Both entries are decoded once, at class load, before any toString call can read them.
        stringTable = new String[] { decode(""), decode("") };
    }

    // Reverses the XOR masking applied to the string table entries.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            // The mask repeats every five characters, e.g. position 7 gives 7 % 5 = 2 and is XORed
            // with 117; the result is interned so equal decoded strings share one instance.
            switch (i % 5)
            {
                case 0:
                    mask = 41;
                    break;
                case 1:
                    mask = 62;
                    break;
                case 2:
                    mask = 117;
                    break;
                case 3:
                    mask = 48;
                    break;
                default:
                    mask = 10;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
