/*
 * Implements a KeyStoreSpi that keeps private keys, secret keys and trusted certificates in one
 * alias-keyed Hashtable, and reads and writes them as a binary stream closed by a password-keyed
 * digest. The setters lower-case the alias and store one of three private entry types, and the
 * Key-taking setter wraps keys through PbeKeyProtector. engineGetKey unwraps them with the same
 * protector type. engineStore and engineLoad both start from passwordDigest, and that primed
 * MessageDigest sees the stream bytes through a digest stream, so the digest written by one is
 * checked by the other when a password is given. The setters, engineDeleteEntry, engineStore and
 * engineLoad all lock the entries table.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SealedObject;

public final class JceKeyStore extends KeyStoreSpi {

    // Constants for keystore.
    private static final int MAGIC_JCEKS = -825307442;
    /**
     * Only read by engineLoad, which accepts this magic as well as MAGIC_JCEKS; engineStore always
     * writes MAGIC_JCEKS.
     */
    private static final int MAGIC_JKS   = -17957139;
    /**
     * Version 1 streams carry no certificate type string and are parsed with one fixed
     * CertificateFactory; version 2, the only one engineStore writes, names the type before each
     * certificate.
     */
    private static final int VERSION_1 = 1;
    private static final int VERSION_2 = 2;

    // Hashtable of entries.
    private Hashtable entries = new Hashtable();

    // Message and algorithm strings, stored XOR-encoded and decoded at class load.
    private static final String[] strings;

    static {
        final String[] decoded = new String[20];
        for (int index = 0; index < decoded.length; index++) {
            // Each of the 20 slots is built from its own char array, and each char is XORed with a
            // key chosen by its position modulo 5, so position 5 reuses the key of position 0.
            final char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 0x31;
                        break;
                    case 1:
                        key = 0x13;
                        break;
                    case 2:
                        key = 0x77;
                        break;
                    case 3:
                        key = 0x10;
                        break;
                    default:
                        key = 0x17;
                        break;
                }
                chars[i] ^= key;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * Returns a digest already fed with the password and a fixed suffix, so callers only add the
     * stream bytes and then call digest().
     */
    private MessageDigest passwordDigest(char[] givenPassword)
    throws NoSuchAlgorithmException, UnsupportedEncodingException {

        // Get hash of password first.
        MessageDigest md = null;
        // Lookup order: the strings[3] provider first, the default provider if that provider is
        // absent, and the strings[9] provider if the algorithm is missing; failing the last gives
        // NoSuchAlgorithmException.
        try {
            md = MessageDigest
                    .getInstance(strings[12], strings[3]);
        } catch (java.security.NoSuchProviderException e) {
            md = MessageDigest.getInstance(strings[12]);
        } catch (java.security.NoSuchAlgorithmException nsae) {
            try {
                md = MessageDigest.getInstance(strings[12], strings[9]);
            } catch (java.security.NoSuchProviderException e) {
                throw new NoSuchAlgorithmException(
                        strings[11]
                );
            }
        }
        // Convert char array to byte array.
        byte[] bPassword = new byte[2 * givenPassword.length];
        // Each char becomes two bytes, high byte first, so 'A' (0x0041) yields 0x00, 0x41, and a
        // 3-char password yields 6 bytes.
        for(int i = 0, j = 0; i < givenPassword.length; i++) {
            bPassword[j++] = (byte)(givenPassword[i] >> 8);
            bPassword[j++] = (byte)givenPassword[i];
        }
        md.update(bPassword);
        // Delete copy of password from memory.
        for(int i = 0; i < bPassword.length; i++)
            bPassword[i] = 0;
        // The suffix goes in after the password in both engineStore and engineLoad, so a given
        // password always yields the same starting state on both sides.
        md.update(strings[10].getBytes(strings[13]));
        return md;
    }

    public Key engineGetKey(String alias, char[] password)
    throws NoSuchAlgorithmException, UnrecoverableKeyException {

        // A null alias throws NullPointerException here.
        alias = alias.toLowerCase(); // Case-insensitive searches.
        Object entry = null;
        entry = entries.get(alias);


        // A trusted certificate holds no key, so it answers null like an unknown alias, and the
        // password is not used in either case.
        if ((entry == null) || (entry instanceof TrustedCertEntry)) {
            return null;
        }

        PbeKeyProtector keyProtector = new PbeKeyProtector(password);

        Key key = null;
        if (entry instanceof PrivateKeyEntry) {
            EncryptedPrivateKeyInfo info = null;
            byte[] encodedEncryptedKey = ((PrivateKeyEntry)entry).protectedKey;
            try {
                // Bytes stored through the byte[] variant of engineSetKeyEntry are parsed here as
                // well, so malformed bytes only surface on retrieval, as
                // UnrecoverableKeyException.
                info = new EncryptedPrivateKeyInfo(encodedEncryptedKey);
            } catch (IOException ioe) {
                throw new UnrecoverableKeyException(strings[16]);
            }

            key = keyProtector
                .decryptPrivateKeyInfo(info);
        } else {
            // Any entry that is neither a trusted certificate nor a private key entry is taken to
            // be a SecretKeyEntry.
            key = keyProtector
                .unsealKey(((SecretKeyEntry)entry).sealedKey);
        }

        return key;
    }

    public Certificate[] engineGetCertificateChain(String alias) {

        alias = alias.toLowerCase(); // Case-insensitive searches.
        Certificate[] cert = null;

        Object entry = entries.get(alias);
        // Returns a copy of the array so callers cannot replace the stored chain, though the
        // certificates are shared. Secret key entries, trusted certificate entries and chainless
        // private keys all give null.
        if((entry != null) && (entry instanceof PrivateKeyEntry)) {
            if(((PrivateKeyEntry)entry).chain != null)
                cert = (Certificate[])((PrivateKeyEntry)entry).chain.clone();
        }
        return cert;
    }

    public Certificate engineGetCertificate(String alias) {

        alias = alias.toLowerCase(); // Case-insensitive searches.
        Certificate ret = null;
        Object entry = entries.get(alias);
        if(entry != null) {
            // A private key entry yields its first chain certificate, and null if the chain is
            // absent or empty; secret key entries always yield null.
            if(entry instanceof TrustedCertEntry)
                ret = ((TrustedCertEntry)entry).cert;
            else if(entry instanceof PrivateKeyEntry)
                if(((PrivateKeyEntry)entry).chain != null &&
                   ((PrivateKeyEntry)entry).chain.length > 0)
                    ret = ((PrivateKeyEntry)entry).chain[0];
        }
        return ret;
    }

    public Date engineGetCreationDate(String alias) {

        alias = alias.toLowerCase(); // Case-insensitive searches.
        Date ret = null;
        Object entry = entries.get(alias);
        if(entry != null) {
            if(entry instanceof TrustedCertEntry)
                ret = new Date(((TrustedCertEntry)entry).date.getTime());
            else if(entry instanceof PrivateKeyEntry)
                ret = new Date(((PrivateKeyEntry)entry).date.getTime());
            else
                ret = new Date(((SecretKeyEntry)entry).date.getTime());
        }
        return ret;
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password,
                                  Certificate[] chain)
    throws KeyStoreException {

        // The lock covers lower-casing, protection and insertion, so writers on the same table
        // cannot interleave.
        synchronized(this.entries)
        {
            alias = alias.toLowerCase(); // Case-insensitive searches.

            try {
                PbeKeyProtector keyProtector = new PbeKeyProtector(password);

                if(key instanceof PrivateKey) {

                    // A private key whose class name contains strings[14] is refused before any
                    // protection is tried.
                    if(key.getClass().getName().indexOf(strings[14])>=0) {
                        throw new KeyStoreException(strings[15]);
                    }

                    PrivateKeyEntry entry = new PrivateKeyEntry(this);
                    entry.date = new Date();
                    entry.protectedKey = keyProtector
                            .encryptPrivateKey((PrivateKey)key);
                    // The chain array is copied, so later changes to the caller's array do not
                    // reach the entry.
                    if (chain != null)
                        entry.chain = (Certificate[])chain.clone();
                    entries.put(alias, entry);
                } else {
                    // Every key that is not a PrivateKey is sealed as a secret key, whatever its
                    // type, and the chain argument is ignored on this path.
                    SecretKeyEntry entry = new SecretKeyEntry(this);
                    entry.date = new Date();
                    entry.sealedKey = keyProtector.sealKey(key);
                    entries.put(alias, entry);
                }
            } catch(Exception nsae) {
                 // Every failure, including the KeyStoreException thrown above, is rethrown as a
                 // new KeyStoreException that carries only the message, so the original cause is
                 // not attached.
                 throw new KeyStoreException(nsae.getMessage());
            }
        }
    }

    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
    throws KeyStoreException {

        synchronized(entries) {
            alias = alias.toLowerCase(); // Case-insensitive searches.

            PrivateKeyEntry entry = new PrivateKeyEntry(this);
            entry.date = new Date();
            // The bytes are copied but not checked; engineGetKey later parses them as
            // EncryptedPrivateKeyInfo.
            entry.protectedKey = (byte[])key.clone();

            if (chain != null)
                entry.chain = (Certificate[])chain.clone();
            entries.put(alias, entry);
        }
    }

    public void engineSetCertificateEntry(String alias, Certificate cert)
    throws KeyStoreException {

        synchronized(entries) {
            // First, if an entry exists and it's a key, we won't overwrite it.
            alias = alias.toLowerCase(); // Case-insensitive searches.
            // An existing key entry blocks the call, but an existing trusted certificate under the
            // alias is replaced.
            Object entry = entries.get(alias);
            if(entry != null) {
                if(entry instanceof PrivateKeyEntry )
                    throw new KeyStoreException(strings[18]);

                if(entry instanceof SecretKeyEntry )
                    throw new KeyStoreException(strings[17]);
            }

            // Create the new TrustedCertEntry.
            TrustedCertEntry trustedCert = new TrustedCertEntry(this);
            // The certificate is stored by reference, not copied.
            trustedCert.cert = cert;
            trustedCert.date = new Date();
            entries.put(alias, trustedCert);
        }
    }


    public void engineDeleteEntry(String alias)
    throws KeyStoreException {

        synchronized(entries) {
            alias = alias.toLowerCase(); // Case-insensitive searches.
            // Removing an alias that is not present leaves the table unchanged and raises nothing.
            entries.remove(alias);
        }
    }


    public Enumeration engineAliases() {
        // Aliases come back as stored, and this enumeration is taken without the entries lock.
        return entries.keys();
    }

    public boolean engineContainsAlias(String alias) {
        alias = alias.toLowerCase(); // Case-insensitive searches.
        return entries.containsKey(alias);
    }


    public int engineSize() {
        return entries.size();
    }


    public boolean engineIsKeyEntry(String alias) {

        alias = alias.toLowerCase(); // Case-insensitive searches.
        Object entry = entries.get(alias);
        if((entry != null) &&
           ((entry instanceof PrivateKeyEntry) || (entry instanceof SecretKeyEntry))) {
            return true;
        }
        return false;
    }

    public boolean engineIsCertificateEntry(String alias) {
        alias = alias.toLowerCase(); // Case-insensitive searches.
        Object entry = entries.get(alias);
        if((entry != null) && (entry instanceof TrustedCertEntry))
            return true;
        return false;
    }

    public String engineGetCertificateAlias(Certificate cert) {

        Certificate c;
        String alias;
        // Scans every entry and returns the first alias, in the table's enumeration order, whose
        // trusted certificate or first chain certificate equals cert. Secret key entries and empty
        // chains are skipped, and null means no match.
        for(Enumeration e = entries.keys(); e.hasMoreElements(); ) {
            alias = (String)e.nextElement();
            Object entry = entries.get(alias);
            if(entry instanceof TrustedCertEntry)
                c = ((TrustedCertEntry)entry).cert;
            else if((entry instanceof PrivateKeyEntry) &&
                    (((PrivateKeyEntry)entry).chain != null) &&
                    (((PrivateKeyEntry)entry).chain.length > 0)) {
                c = ((PrivateKeyEntry)entry).chain[0];
            }
            else
                continue;

            if(c.equals(cert))
                return alias;
        }
        return null;
    }

    public void engineStore(OutputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException, CertificateException {

        synchronized(entries) {
        MessageDigest md;

        // A null password is refused because the closing digest needs one.
        if(password == null) {
            throw new IllegalArgumentException(strings[19]);
        }

        md = passwordDigest(password);

        // DigestOutputStream feeds every byte written below into md, so the final digest covers
        // the header and all entries.
        DataOutputStream dos =
            new DataOutputStream(new DigestOutputStream(stream, md));

        dos.writeInt(MAGIC_JCEKS);
        dos.writeInt(VERSION_2);
        // Layout: magic, version, entry count, then for each entry an int tag (1 private, 2
        // trusted, 3 secret), the alias as UTF and the date in milliseconds.
        dos.writeInt(entries.size());

        String alias;
        for(Enumeration e = entries.keys(); e.hasMoreElements(); ) {
            alias = (String)e.nextElement();
            Object entry = entries.get(alias);
            if(entry instanceof PrivateKeyEntry) {
                PrivateKeyEntry pri = (PrivateKeyEntry)entry;

                dos.writeInt(1);
                // For alias "ca", writeUTF emits the 2-byte length 2 and then 'c','a', and the
                // 8-byte date follows.
                dos.writeUTF(alias);
                dos.writeLong(pri.date.getTime());
                dos.writeInt(pri.protectedKey.length);
                dos.write(pri.protectedKey);

                // A null chain is written as count 0, which engineLoad reads back as an empty
                // array rather than null.
                int cLen = (pri.chain == null) ? 0 : pri.chain.length;

                dos.writeInt(cLen);
                for(int i = 0; i < cLen; i++) {
                    // Each certificate is written as its type string, a length and its encoded
                    // bytes, in that order, matching the version 2 reader.
                    byte[] cb = pri.chain[i].getEncoded();
                    dos.writeUTF(pri.chain[i].getType());
                    dos.writeInt(cb.length);
                    dos.write(cb);
                }
            } else if(entry instanceof TrustedCertEntry) {
                dos.writeInt(2);
                dos.writeUTF(alias);
                dos.writeLong(((TrustedCertEntry)entry).date.getTime());
                byte[] cb = ((TrustedCertEntry)entry).cert.getEncoded();
                dos.writeUTF(((TrustedCertEntry)entry).cert.getType());
                dos.writeInt(cb.length);
                dos.write(cb);
            } else {
                dos.writeInt(3);
                dos.writeUTF(alias);
                dos.writeLong(((SecretKeyEntry)entry).date.getTime());

                // A new ObjectOutputStream for each secret entry writes its own stream header,
                // which matches the new ObjectInputStream that engineLoad builds for each entry.
                ObjectOutputStream oos = new ObjectOutputStream(dos);
                oos.writeObject(((SecretKeyEntry)entry).sealedKey);
            }
        }

        // Write the keyed hash which is used to detect tampering with
        //  the keystore (such as deleting or modifying key or
        // certificate entries).
        byte[] digest = md.digest();

        // The digest is finished before it is written, so its own bytes are not part of it;
        // engineLoad likewise computes its digest before reading the stored one.
        dos.write(digest);
        dos.flush();
        }
    }


    public void engineLoad(InputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException,
            CertificateException {

        synchronized(entries) {
        DataInputStream dis = null;
        MessageDigest md = null;
        CertificateFactory cf = null;
        Hashtable cfs = null;

        // new keystore
        if(stream == null)
            return;

        // Without a password the stream is parsed, but the trailing digest is neither read nor
        // checked.
        if(password != null) {
            md = passwordDigest(password);

            dis = new DataInputStream(new DigestInputStream(stream, md));
        } else
            dis = new DataInputStream(stream);

        int xMagic = dis.readInt();
        int xVersion = dis.readInt();

        // Either known magic is accepted with either version.
        if ( ((xMagic != MAGIC_JCEKS) && (xMagic != MAGIC_JKS)) ||
             ((xVersion != VERSION_1) && (xVersion !=VERSION_2))) {
            throw new IOException(strings[0]);
        }
        if (xVersion == VERSION_1) {
           try {
              // Version 1 uses one factory for every certificate. Version 2 starts an empty cache
              // and fills it by type name as certificates are read.
              cf = CertificateFactory.getInstance(strings[4], strings[3]);
           } catch (NoSuchProviderException nspe) {
              cf = CertificateFactory.getInstance(strings[4]);
           }
        } else {
           cfs = new Hashtable(3);
        }

        // Clearing waits until the header passes, so a bad magic or version keeps the old entries,
        // while a failure later leaves only the entries read so far.
        entries.clear();

        int certType;
        int ents = dis.readInt();

        Object entry = null;

        String alias = null;
        for(int i = 0; i < ents; i++) {

           certType = dis.readInt();
           if (certType == 1) {
             PrivateKeyEntry pentry = new PrivateKeyEntry(this);
             alias = dis.readUTF();
             pentry.date = new Date(dis.readLong());
             try {
                 // Lengths come from the stream; an allocation too large for the heap is turned
                 // into an IOException instead of an OutOfMemoryError.
                 pentry.protectedKey = new byte[dis.readInt()];
             } catch (java.lang.OutOfMemoryError e) {
                 throw new IOException(strings[7]);
             }

             dis.readFully(pentry.protectedKey);

             // read the certificate chain
             try {
                pentry.chain = new Certificate[dis.readInt()];
             } catch (java.lang.OutOfMemoryError e) {
                 throw new IOException(strings[2]);
             }


             for (int a = 0; a < pentry.chain.length; a++) {
                if (xVersion == VERSION_2) {
                  String certTypeStr = dis.readUTF();
                  // Factories are cached by type name, so a stream holding many certificates of
                  // one type looks that factory up only once.
                  if (cfs.containsKey(certTypeStr)) {
                     cf = (CertificateFactory)cfs.get(certTypeStr);
                  } else {
                     try {
                       cf = CertificateFactory.getInstance(certTypeStr,
                                                             strings[3]);
                     } catch (NoSuchProviderException nspe) {
                       cf = CertificateFactory.getInstance(certTypeStr);
                     }
                     cfs.put(certTypeStr, cf);
                  }
                }
                byte[] tmp;
                try {
                  tmp = new byte[dis.readInt()];
                } catch (java.lang.OutOfMemoryError e) {
                    throw new IOException(strings[8]);
                }
                dis.readFully(tmp);
                ByteArrayInputStream bais = new ByteArrayInputStream(tmp);
                pentry.chain[a] = cf.generateCertificate(bais);
                bais.close();
             }
             entry = pentry;
           } else if (certType == 2) {
             TrustedCertEntry tentry = new TrustedCertEntry(this);
             alias = dis.readUTF();
             tentry.date = new Date(dis.readLong());
             if (xVersion == VERSION_2) {
               String certTypeStr = dis.readUTF();

               if (cfs.containsKey(certTypeStr)) {
                 cf = (CertificateFactory)cfs.get(certTypeStr);
               } else {
                 try {
                    cf = CertificateFactory.getInstance(certTypeStr,
                                                        strings[3]);
                 } catch (NoSuchProviderException nspe) {
                    cf = CertificateFactory.getInstance(certTypeStr);
                 }
                 cfs.put(certTypeStr, cf);
               }
             }
             byte[] ttmp;
             try {
               ttmp = new byte[dis.readInt()];
             } catch (java.lang.OutOfMemoryError e) {
                throw new IOException(strings[8]);
             }
             dis.readFully(ttmp);
             ByteArrayInputStream bais = new ByteArrayInputStream(ttmp);
             tentry.cert = cf.generateCertificate(bais);
             bais.close();
             entry = tentry;
           } else if (certType == 3) {
             SecretKeyEntry skentry = new SecretKeyEntry(this);
             alias = dis.readUTF();
             skentry.date = new Date(dis.readLong());

             ObjectInputStream ois = new ObjectInputStream(dis) {
                 protected Class resolveClass(ObjectStreamClass desc)
                 throws IOException, ClassNotFoundException {
                     Class cl = super.resolveClass(desc);
                     // Only SealedObject classes, byte arrays and String are resolved. Any other
                     // class named in the stream fails with InvalidClassException before an
                     // instance of it is created.
                     if (SealedObject.class.isAssignableFrom(cl) ||
                         cl == byte[].class || cl == String.class) {
                         return cl;
                     }
                     throw new InvalidClassException(desc.getName());
                 }
             };
             try {
                skentry.sealedKey = (SealedObject) ois.readObject();
             } catch (ClassNotFoundException cnfe) {
               throw new IOException(cnfe.getMessage());
             }
             entry = skentry;
           } else {
             // Any tag other than 1, 2 or 3 stops the load with an IOException.
             throw new IOException(strings[6]);
           }
           // The alias is stored exactly as read from the stream.
           entries.put(alias, entry);
        }

        // If a password has been provided, we check the keyed digest
        // at the end. If this check fails, the store has been tampered
        // with
        if (password != null) {
            byte computed[], actual[];
            // The digest is finished before the stored bytes are read, mirroring engineStore. A
            // stream too short for the digest ends in EOFException from readFully.
            computed = md.digest();
            actual = new byte[computed.length];
            dis.readFully(actual);
            for (int i =0; i < computed.length; i++) {
                if (computed[i] != actual[i]) {
                  // A mismatch in any byte throws an IOException whose cause is an
                  // UnrecoverableKeyException.
                  UnrecoverableKeyException uke =
                        new UnrecoverableKeyException(strings[1]);
                  throw (IOException)
                        new IOException(strings[5]).initCause(uke);
                }
            }
        }
        }

    }

    // Private key and its certificate chain; the key is protected by a PbeKeyProtector.
    private static final class PrivateKeyEntry {
        Date date;
        /**
         * Holds the bytes from PbeKeyProtector.encryptPrivateKey, or the raw bytes passed to the
         * byte[] setter.
         */
        byte[] protectedKey;
        Certificate[] chain;

        /**
         * The keystore argument is accepted but not kept; the same holds for the other two entry
         * types.
         */
        PrivateKeyEntry(JceKeyStore keyStore) {
        }
    }

    // Secret key, sealed by a PbeKeyProtector.
    private static final class SecretKeyEntry {
        Date date;
        /**
         * Created by PbeKeyProtector.sealKey and opened by unsealKey in engineGetKey.
         */
        SealedObject sealedKey;

        SecretKeyEntry(JceKeyStore keyStore) {
        }
    }

    // Trusted certificate.
    private static final class TrustedCertEntry {
        Date date;
        Certificate cert;

        TrustedCertEntry(JceKeyStore keyStore) {
        }
    }
}
