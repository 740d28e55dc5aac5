package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PKCS12KeyStoreS extends KeyStoreSpi {

    // the stored entries
    private Hashtable entries = new Hashtable();

    // the creation date reported for every entry
    private static Date creationDate = new Date(0L);

    // the challenge data signed and verified to match a private key with a certificate
    private static final byte[] challenge = decodeToString(toXorChars("")).getBytes();

    // the cert factory for the keystore
    private CertificateFactory certFactory = null;

    // the certificate class looked up at class initialization; stays null if it cannot be loaded
    private static java.lang.Class certClass = null;

    private static final String[] strings = new String[] {
        decodeToString(toXorChars("")),
        decodeToString(toXorChars("")),
        decodeToString(toXorChars("")),
        decodeToString(toXorChars("")),
        decodeToString(toXorChars("")),
        decodeToString(toXorChars("")),
        decodeToString(toXorChars("")),
        decodeToString(toXorChars("")),
        decodeToString(toXorChars("")),
        decodeToString(toXorChars("")),
        decodeToString(toXorChars("")),
        decodeToString(toXorChars("")),
        decodeToString(toXorChars("")),
        decodeToString(toXorChars("")),
        decodeToString(toXorChars("")),
        decodeToString(toXorChars("")),
        decodeToString(toXorChars("")),
        decodeToString(toXorChars("")),
        decodeToString(toXorChars("")),
        decodeToString(toXorChars(""))
    };

    static {
        try {
            certClass = java.lang.Class.forName(decodeToString(toXorChars("")));
        } catch(Exception ex) {}
    }


    /**
     * Returns the key associated with the given alias/password,
     * or null if the given alias does not exist.
     * <p> If the entry is either of the {@link PrivateKeyEntry},
     * {@link UnnamedKeyEntry} object types,
     * a key is returned, and it is decrypted using the specified password.
     * Otherwise, a null value is returned.
     *
     * @param alias the alias name
     * @param password the password of the entry to be recovered
     */
    public Key engineGetKey(String alias, char[] password)
        throws NoSuchAlgorithmException, UnrecoverableKeyException {
        Key key = null;
        Object entry = entries.get(alias.toLowerCase());

        if ((entry == null) ||
            (entry instanceof CertificateEntry) ||
            (entry instanceof UnnamedCertificateEntry)) {
            return null;
        }

        PbeKeyProtector pk = new PbeKeyProtector(password);

        if (entry instanceof PrivateKeyEntry) {
            byte[] encryptedKey = ((PrivateKeyEntry) entry).encryptedKey;
            EncryptedPrivateKeyInfo ki;
            try {
                ki = new EncryptedPrivateKeyInfo(encryptedKey);
            } catch (IOException ioe) {
                throw new UnrecoverableKeyException(strings[16]);
            }
            key = pk.decryptPrivateKeyInfo(ki);
        } else if (entry instanceof UnnamedKeyEntry) {
            byte[] encryptedKey = ((UnnamedKeyEntry) entry).encryptedKey;
            EncryptedPrivateKeyInfo ki;
            try {
                ki = new EncryptedPrivateKeyInfo(encryptedKey);
            } catch (IOException ioe) {
                throw new UnrecoverableKeyException(strings[16]);
            }
            key = pk.decryptPrivateKeyInfo(ki);
        }

        return key;
    }


    /**
     * Returns the certificate chain associated with the given alias,
     * or null if the given alias does not exist or does not
     * contain a certificate chain.
     */
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate[] certChain = null;
        Certificate cert;
        Object entry = entries.get(alias.toLowerCase());

        if (entry != null) {
            if ((entry instanceof PrivateKeyEntry) &&
                (((PrivateKeyEntry) entry).certChain != null)) {
                certChain = ((PrivateKeyEntry) entry).certChain;
                certChain = (Certificate[]) certChain.clone();
            } else if ((entry instanceof UnnamedKeyEntry) &&
                (((UnnamedKeyEntry) entry).certChain != null)) {
                certChain = ((UnnamedKeyEntry) entry).certChain;
                certChain = (Certificate[]) certChain.clone();
            }
        }

        if ((certChain != null) && (certFactory != null) &&
            (certChain[0] != null) &&
            (certClass != null) &&
            (certClass.isInstance(certChain[0]) == false)) {
            for (int i = 0; i < certChain.length; i++) {
                if (certChain[i] == null) {
                    continue;
                }
                cert = certChain[i];
                try {
                    byte[] certBuf = certChain[i].getEncoded();
                    ByteArrayInputStream bin = new ByteArrayInputStream(certBuf);
                    certChain[i] = certFactory.generateCertificate(bin);
                } catch (Exception ex) {
                    certChain[i] = cert;
                }
            }
        }

        return certChain;
    }


    /**
     * Returns the cerificate associated with the given alias,
     * or null if the given alias does not exist or does not
     * contain a certificate.
     */
    public Certificate engineGetCertificate(String alias) {
        Certificate cert = null;
        Object entry;

        entry = entries.get(alias.toLowerCase());

        if (entry != null) {
            if (entry instanceof CertificateEntry) {
                cert = ((CertificateEntry) entry).certificate;
            } else if (entry instanceof UnnamedCertificateEntry) {
                cert = ((UnnamedCertificateEntry) entry).certificate;
            } else if ((entry instanceof PrivateKeyEntry) &&
                (((PrivateKeyEntry) entry).certChain != null)) {
                cert = ((PrivateKeyEntry) entry).certChain[0];
            } else if ((entry instanceof UnnamedKeyEntry) &&
                (((UnnamedKeyEntry) entry).certChain != null)) {
                cert = ((UnnamedKeyEntry) entry).certChain[0];
            }
        }

        if ((cert != null) && (certFactory != null) &&
            (certClass != null) &&
            (certClass.isInstance(cert) == false)) {
            Certificate origCert = cert;
            try {
                byte[] certBuf = cert.getEncoded();
                ByteArrayInputStream bin = new ByteArrayInputStream(certBuf);
                cert = certFactory.generateCertificate(bin);
            } catch (Exception ex) {
                cert = origCert;
            }
        }

        return cert;
    }


    /**
     * Returns the creation date of the entry identified by the given alias.
     */
    public Date engineGetCreationDate(String alias) {
        return creationDate;
    }


    /**
     * Assigns the given key to the given alias,
     * protecting it with the given password.
     *
     * <p>Only keys of type <code>java.security.PrivateKey</code> are stored;
     * other keys are ignored.
     * <p>If the given alias already exists, the keystore information
     * associated with it is overridden by the given key.
     *
     * @param alias the alias name
     * @param key the key to be associated with the alias
     * @param password the password to protect the key
     * @param chain the certificate chain for the corresponding public
     *             key, may be null.
     *
     * @exception KeyStoreException if this operation fails.
     */
    public void engineSetKeyEntry(
        String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {

        synchronized (entries) {
            PrivateKeyEntry entry;
            try {
                PbeKeyProtector pk = new PbeKeyProtector(password);
                if (key instanceof java.security.PrivateKey) {
                    entry = new PrivateKeyEntry(this);
                    entry.encryptedKey = pk.encryptPrivateKey((PrivateKey)key);
                    if (chain != null) {
                        entry.certChain = (Certificate[]) chain.clone();
                    }
                    entries.put(alias.toLowerCase(), entry);
                }
            } catch (Exception e) {
                throw (new KeyStoreException(e.getMessage()));
            }
        }
    }

    /**
     * Not supported.
     *
     * @exception KeyStoreException always
     */
    public void engineSetKeyEntry(String alias,
        byte[] key,
        Certificate[] chain)
        throws KeyStoreException {

        throw new KeyStoreException(strings[9]);
    }

    /**
     * Assigns the given certificate to the given alias.
     *
     * <p>If the given alias already exists in this keystore and identifies a
     * <i>key entry</i>, then a KeyStoreException is thrown.
     * If the given alias already exists in the keystore, then the keystore
     * information associated with that alias is overridden by the given
     * certificate.
     *
     * @param alias the alias name
     * @param cert the certificate
     *
     * @exception KeyStoreException if the given alias already exists and
     *      identifies a <i>key entry</i>.
     */
    public void engineSetCertificateEntry(String alias,
        Certificate cert)
        throws KeyStoreException {

        synchronized (entries) {
            Object entry = entries.get(alias.toLowerCase());

            if ((entry != null) && (entry instanceof PrivateKeyEntry))
                throw new KeyStoreException(strings[8]);

            CertificateEntry certEntry = new CertificateEntry(this);

            certEntry.certificate = cert;

            entries.put(alias.toLowerCase(), certEntry);
        }
    }

    /**
     * Deletes the entry identified by the given alias from this keystore.
     *
     * @param alias the alias name
     *
     * @exception KeyStoreException if this operation fails.
     */
    public void engineDeleteEntry(String alias)
        throws KeyStoreException {

        synchronized (entries) {
            entries.remove(alias.toLowerCase());
        }
    }


    /**
     * Lists all the alias names of this keystore.
     */
    public Enumeration engineAliases() {
        return entries.keys();
    }


    /**
     * Checks if the given alias exists in this keystore.
     *
     * @param alias the alias name
     *
     * @return true if the alias exists, false otherwise
     */
    public boolean engineContainsAlias(String alias) {
        return entries.containsKey(alias.toLowerCase());
    }


    /**
     * Retrieves the number of entries in this keystore.
     *
     * @return the number of entries in this keystore
     */
    public int engineSize() {
        return entries.size();
    }


    /**
     * Returns true if the entry identified by the given alias is a
     * <i>key entry</i>.
     * @param alias the alias for the keystore entry to be checked
     * @return true if the entry identified by the given alias is a
     * <i>key entry</i>, false otherwise.
     */
    public boolean engineIsKeyEntry(String alias) {
        boolean returnValue = false;

        Object entry = entries.get(alias.toLowerCase());

        if ((entry != null) &&
            ((entry instanceof PrivateKeyEntry) ||
            (entry instanceof UnnamedKeyEntry))) {
            returnValue = true;
        }

        return returnValue;
    }


    /**
     * Returns true if the entry identified by the given alias is a
     * <i>certificate entry</i>.
     * @param alias the alias for the keystore entry to be checked
     * @return true if the entry identified by the given alias contains a
     * trusted certificate, false otherwise.
     */
    public boolean engineIsCertificateEntry(String alias) {
        boolean returnValue = false;

        Object entry = entries.get(alias.toLowerCase());

        if ((entry != null) &&
            ((entry instanceof CertificateEntry) ||
            (entry instanceof UnnamedCertificateEntry))) {
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Returns the (alias) name of the first keystore entry whose certificate
     * matches the given certificate.
     *
     * <p> This method attempts to match the given certificate against
     * each keystore entry, and returns the alias name of the first
     * entry whose certificate matches. For key entries the first
     * certificate of the chain is compared.
     *
     * @param cert the certificate to match with.
     *
     * @return the (alias) name of the first entry with matching certificate,
     * or null if no such entry exists in the keystore.
     */
    public String engineGetCertificateAlias(Certificate cert) {
        Certificate tcert;
        Object entry;
        Enumeration e = entries.keys();
        while (e.hasMoreElements()) {
            String alias = (String) e.nextElement();
            entry = entries.get(alias);
            if (entry instanceof CertificateEntry) {
                tcert = ((CertificateEntry) entry).certificate;
            } else if (entry instanceof UnnamedCertificateEntry) {
                tcert = ((UnnamedCertificateEntry) entry).certificate;
            } else if ((entry instanceof PrivateKeyEntry) &&
                ((PrivateKeyEntry) entry).certChain != null) {
                tcert = ((PrivateKeyEntry) entry).certChain[0];
            } else if ((entry instanceof UnnamedKeyEntry) &&
                ((UnnamedKeyEntry) entry).certChain != null) {
                tcert = ((UnnamedKeyEntry) entry).certChain[0];
            } else {
                continue;
            }

            if (tcert.equals(cert)) {
                return alias;
            }
        }
        return null;
    }


    /**
     * Stores this keystore to the given output stream, and protects its
     * Mac integrity using the given password.
     *
     * @param stream the output stream to which the keystore is written
     * @param password the password used to protect the integrity of the keystore
     *
     * @exception IOException if the keystore could not be written
     */
    public void engineStore(OutputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException {

        // Synchronize to avoid being modified while we're storing.
        synchronized (entries) {
            if (password == null) {
                throw new IllegalArgumentException(strings[17]);
            }

            long storeNum = (new Date()).getTime();

            try {
                PFX pfx = new PFX();

                Enumeration pre_e = entries.keys();
                while (pre_e.hasMoreElements()) {
                    String alias = (String) pre_e.nextElement();
                    Object entry = entries.get(alias);

                    if (entry instanceof PrivateKeyEntry) {
                        byte[] friendlyNameData =
                            String.valueOf(storeNum++).getBytes();
                        PbeKeyProtector pk = new PbeKeyProtector(password);
                        byte[] encryptedKey = ((PrivateKeyEntry) entry).encryptedKey;
                        PrivateKey key = (PrivateKey) pk.decryptPrivateKeyInfo(new EncryptedPrivateKeyInfo(encryptedKey));

                        pfx.addPrivateKey(key, alias, friendlyNameData);
                        Certificate[] chain = ((PrivateKeyEntry) entry).certChain;
                        if (chain != null) {
                            for (int i = 0; i < chain.length; i++) {
                                pfx.addCertificate(chain[i], alias, friendlyNameData);
                                friendlyNameData = String.valueOf(storeNum++).getBytes();
                            }
                        }

                    } else if (entry instanceof UnnamedKeyEntry) {
                        byte[] friendlyNameData =
                            String.valueOf(storeNum++).getBytes();
                        PbeKeyProtector pk = new PbeKeyProtector(password);
                        byte[] encryptedKey = ((UnnamedKeyEntry) entry).encryptedKey;
                        PrivateKey key = (PrivateKey) pk.decryptPrivateKeyInfo(new EncryptedPrivateKeyInfo(encryptedKey));

                        pfx.addPrivateKey(key, null, friendlyNameData);
                        Certificate[] chain = ((UnnamedKeyEntry) entry).certChain;
                        if (chain != null) {
                            for (int i = 0; i < chain.length; i++) {
                                pfx.addCertificate(chain[i], null, friendlyNameData);
                                friendlyNameData = String.valueOf(storeNum++).getBytes();
                            }
                        }

                    } else if (entry instanceof CertificateEntry) {
                        byte[] friendlyNameData =
                            String.valueOf(storeNum++).getBytes();
                        pfx.addCertificate(((CertificateEntry) entry).certificate, alias, friendlyNameData);
                    } else if (entry instanceof UnnamedCertificateEntry) {
                        byte[] friendlyNameData =
                            String.valueOf(storeNum++).getBytes();
                        pfx.addCertificate(((UnnamedCertificateEntry) entry).certificate, null, friendlyNameData);
                    }
                }

                pfx.protect(strings[18], password);
                pfx.encode(stream);

            } catch (Exception e) {
                throw new IOException(strings[19] + e.getMessage());
            }
        }
    }


    /**
     * Loads the keystore from the given input stream.
     *
     * <p>Nothing is loaded if the stream or the password is null.
     * Otherwise the password is used to check the integrity of the
     * keystore.
     *
     * @param stream the input stream from which the keystore is loaded.
     * @param password the password used to check the integrity
     * of the keystore.
     *
     * @exception IOException if there is an I/O or format problem with the
     * keystore data
     * @exception CertificateException if any of the certificates in the
     * keystore could not be loaded
     */
    public void engineLoad(InputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException {

        try {
            String versionProp = System.getProperty(strings[12]);
            if (versionProp.compareTo(strings[13]) < 0) {
                try {
                    certFactory = CertificateFactory.getInstance(strings[14], strings[11]);
                } catch(NoSuchProviderException nspe) {
                    certFactory = null;
                }
            }
        } catch(SecurityException ex) {
            certFactory = null;
        }

        // Synchronize to avoid being modified while we're loading.
        synchronized (entries) {
            if (stream == null) {
                return;
            }
            if (password == null) {
                return;
            }

            byte[] pfxBuffer = stream.readAllBytes();
            PFX pfx = new PFX(pfxBuffer);

            // check the integrity of the PFX
            if (!pfx.verifyMac(password)) {
                throw new IOException(strings[15]);
            }

            String[] friendlyNames = null;
            try {
                friendlyNames = pfx.getFriendlyNames(password);
            } catch(Exception ex) {}

            PrivateKeyInfo[] keys = null;
            java.security.PrivateKey keyTmp2 = null;
            Certificate[] certs = null;
            Vector trustCertList = new Vector(); // of Certificates
            Vector keyList = new Vector(); // of PrivateKeyInfos
            Vector shroudKeyList = new Vector(); // of EncryptedPrivateKeyInfos
            Vector keyCertList = new Vector(); // of the first Certificates of key entry chains
            EncryptedPrivateKeyInfo[] shroudKey = null;

            try {
                certs = pfx.getCertificates(password);
                keys = pfx.getPrivateKeys(password);
                shroudKey = pfx.getShroudedKeys(password);
            } catch (Exception ex) {
                throw new IOException(strings[10] + ex.getMessage());
            }

            // loop through the friendly names
            try {
                if (friendlyNames != null) {
                    for (int i = 0; i < friendlyNames.length; i++) {
                        PrivateKeyInfo[] newKeys =
                            pfx.getPrivateKeysByFriendlyName(password, friendlyNames[i]);
                        EncryptedPrivateKeyInfo[] newShroudedKeys =
                            pfx.getShroudedKeysByFriendlyName(password, friendlyNames[i]);
                        Certificate[] certs2 =
                            pfx.getCertificatesByFriendlyName(password, friendlyNames[i]);

                        if (certs2 != null) {
                            for (int j = 0; j < certs2.length; j++) {
                                trustCertList.add(certs2[j]);
                            }
                        }

                        if (newKeys != null) {
                            for (int j = 0; j < newKeys.length; j++) {
                                keyList.add(newKeys[j]);
                            }
                        }

                        if (newShroudedKeys != null) {
                            for (int j = 0; j < newShroudedKeys.length; j++) {
                                shroudKeyList.add(newShroudedKeys[j]);
                            }
                        }

                        if ((newKeys != null) &&
                            (newKeys.length != 0)) {
                            PrivateKey newKey =
                                reencodePrivateKey(newKeys[0]);

                            // check to see if we need to build the cert chain
                            Certificate[] tempCerts;
                            tempCerts = buildCertChain(newKey, certs);

                            PrivateKeyEntry pkentry =
                                new PrivateKeyEntry(this);
                            if (tempCerts != null) {
                                pkentry.certChain = (Certificate[]) tempCerts.clone();
                                keyCertList.add(pkentry.certChain[0]);
                            }
                            PbeKeyProtector pk = new PbeKeyProtector(password);
                            pkentry.encryptedKey = pk.encryptPrivateKey(newKeys[0]);
                            entries.put(friendlyNames[i].toLowerCase(), pkentry);

                        } else if ((newShroudedKeys != null) && newShroudedKeys.length != 0) {
                            keyTmp2 = reencodePrivateKey(new PrivateKeyInfo(newShroudedKeys[0].decrypt(password)));

                            // check to see if we need to build the cert chain
                            Certificate[] tempCerts;
                            tempCerts = buildCertChain(keyTmp2, pfx.getCertificates(password));
                            PrivateKeyEntry pkentry =
                                new PrivateKeyEntry(this);
                            if (tempCerts != null) {
                                pkentry.certChain = (Certificate[]) tempCerts.clone();
                                keyCertList.add(pkentry.certChain[0]);
                            }
                            PbeKeyProtector pk = new PbeKeyProtector(password);
                            pkentry.encryptedKey = pk.encryptPrivateKey(keyTmp2);
                            entries.put(friendlyNames[i].toLowerCase(), pkentry);
                        } else if ((certs2 != null) && (certs2.length != 0)) {
                            CertificateEntry certentry;
                            certentry = new CertificateEntry(this);

                            certentry.certificate = certs2[certs2.length - 1];
                            entries.put(friendlyNames[i].toLowerCase(), certentry);
                        }
                    }
                }
            } catch (Exception ex) {
                throw new IOException(strings[10] + ex.getMessage());
            }

            // get the keys and certs that get stored as unamed keystore entries
            if ((keys != null) && (keys.length != 0)) {
                if (keyList.size() == 0) {
                    for (int i = 0; i < keys.length; i++) {
                        try {
                            PrivateKey tempKey = reencodePrivateKey(keys[i]);

                            // check to see if we need to build the cert chain
                            Certificate[] tempCerts;
                            tempCerts = buildCertChain(tempKey, certs);
                            UnnamedKeyEntry pkentry =
                                new UnnamedKeyEntry(this);
                            if (tempCerts != null) {
                                pkentry.certChain = (Certificate[]) tempCerts.clone();
                                keyCertList.add(pkentry.certChain[0]);
                                PbeKeyProtector pk = new PbeKeyProtector(password);
                                pkentry.encryptedKey = pk.encryptPrivateKey(keys[i]);

                                String alias =
                                    ((X509Certificate) pkentry.certChain[0]).getSerialNumber().toString()
                                    + ((X509Certificate) pkentry.certChain[0]).getSubjectDN().toString()
                                    + ((X509Certificate) pkentry.certChain[0]).getIssuerDN().toString();
                                entries.put(alias.toLowerCase(), pkentry);
                            }
                        } catch (Exception ex) {
                            throw new IOException(ex.getMessage());
                        }
                    }
                } else if (keyList.size() < keys.length) {
                    Vector keysToCome = new Vector();
                    for (int i = 0; i < keys.length; i++) {
                        keysToCome.add(keys[i]);
                    }
                    Enumeration enum2 = keyList.elements();
                    while (enum2.hasMoreElements()) {
                        java.security.PrivateKey nextKey =
                            (java.security.PrivateKey) enum2.nextElement();
                        for (int i = 0; i < keysToCome.size(); i++) {
                            if (bytesEqual(nextKey.getEncoded(),
                                ((java.security.PrivateKey) keysToCome.elementAt(i)).getEncoded())) {
                                keysToCome.remove(i);
                                i = keysToCome.size();
                            }
                        }
                    }

                    // check what's left
                    if (keysToCome.size() != 0) {
                        for (int i = 0; i < keysToCome.size(); i++) {
                            try {
                                PrivateKey tempKey = reencodePrivateKey((java.security.PrivateKey) keysToCome.elementAt(i));

                                // check to see if we need to build the cert chain
                                Certificate[] tempCerts;
                                tempCerts = buildCertChain(tempKey, certs);
                                UnnamedKeyEntry pkentry =
                                    new UnnamedKeyEntry(this);
                                if (tempCerts != null) {
                                    pkentry.certChain = (Certificate[]) tempCerts.clone();
                                    keyCertList.add(pkentry.certChain[0]);
                                    PbeKeyProtector pk = new PbeKeyProtector(password);
                                    pkentry.encryptedKey = pk.encryptPrivateKey(tempKey);

                                    String alias =
                                        ((X509Certificate) pkentry.certChain[0]).getSerialNumber().toString()
                                        + ((X509Certificate) pkentry.certChain[0]).getSubjectDN().toString()
                                        + ((X509Certificate) pkentry.certChain[0]).getIssuerDN().toString();
                                    entries.put(alias.toLowerCase(), pkentry);
                                }
                            } catch (Exception ex) {}
                        }
                    }
                }
            }

            if ((shroudKey != null) && (shroudKey.length != 0)) {
                if (shroudKeyList.size() == 0) {
                    for (int i = 0; i < shroudKey.length; i++) {
                        try {
                            PrivateKeyInfo pki = new PrivateKeyInfo(shroudKey[i].decrypt(password));
                            PrivateKey tempKey = reencodePrivateKey(pki);

                            // check to see if we need to build the cert chain
                            Certificate[] tempCerts;
                            tempCerts = buildCertChain(tempKey, certs);
                            UnnamedKeyEntry pkentry =
                                new UnnamedKeyEntry(this);
                            if (tempCerts != null) {
                                pkentry.certChain = (Certificate[]) tempCerts.clone();
                                keyCertList.add(pkentry.certChain[0]);
                                PbeKeyProtector pk = new PbeKeyProtector(password);
                                pkentry.encryptedKey = pk.encryptPrivateKey(pki);

                                String alias =
                                    ((X509Certificate) pkentry.certChain[0]).getSerialNumber().toString()
                                    + ((X509Certificate) pkentry.certChain[0]).getSubjectDN().toString()
                                    + ((X509Certificate) pkentry.certChain[0]).getIssuerDN().toString();
                                entries.put(alias.toLowerCase(), pkentry);
                            }
                        } catch (Exception ex) {
                            throw new IOException(ex.getMessage());
                        }
                    }
                } else if (shroudKeyList.size() < shroudKey.length) {
                    Vector keysToCome = new Vector();
                    for (int i = 0; i < shroudKey.length; i++) {
                        keysToCome.add(shroudKey[i]);
                    }
                    Enumeration enum2 = shroudKeyList.elements();
                    while (enum2.hasMoreElements()) {
                        EncryptedPrivateKeyInfo nextKey =
                            (EncryptedPrivateKeyInfo) enum2.nextElement();
                        for (int i = 0; i < keysToCome.size(); i++) {
                            if (bytesEqual(nextKey.encode(),
                                ((EncryptedPrivateKeyInfo) keysToCome.elementAt(i)).encode())) {
                                keysToCome.remove(i);
                                i = keysToCome.size();
                            }
                        }
                    }

                    // check what's left
                    if (keysToCome.size() != 0) {
                        for (int i = 0; i < keysToCome.size(); i++) {
                            try {
                                PrivateKeyInfo pki = new PrivateKeyInfo(((EncryptedPrivateKeyInfo) keysToCome.elementAt(i)).decrypt(password));


                                PrivateKey tempKey = reencodePrivateKey(pki);

                                // check to see if we need to build the cert chain
                                Certificate[] tempCerts;
                                tempCerts = buildCertChain(tempKey, certs);
                                UnnamedKeyEntry pkentry =
                                    new UnnamedKeyEntry(this);
                                if (tempCerts != null) {
                                    pkentry.certChain = (Certificate[]) tempCerts.clone();
                                    keyCertList.add(pkentry.certChain[0]);
                                    PbeKeyProtector pk = new PbeKeyProtector(password);
                                    pkentry.encryptedKey = pk.encryptPrivateKey(tempKey);

                                    String alias =
                                        ((X509Certificate) pkentry.certChain[0]).getSerialNumber().toString()
                                        + ((X509Certificate) pkentry.certChain[0]).getSubjectDN().toString()
                                        + ((X509Certificate) pkentry.certChain[0]).getIssuerDN().toString();
                                    entries.put(alias.toLowerCase(), pkentry);
                                }
                            } catch (Exception ex) {}
                        }
                    }
                }
            }

            if ((certs != null) && (certs.length != 0)) {
                if ((trustCertList.size() == 0) &&
                    (keyCertList.size() == 0)) {
                    // add the remaining certs as UnnamedCertificateEntries
                    for (int i = 0; i < certs.length; i++) {
                        try {
                            UnnamedCertificateEntry certentry =
                                new UnnamedCertificateEntry(this);
                            certentry.certificate = certs[i];
                            String alias = ((X509Certificate) certentry.certificate).getSerialNumber().toString()
                                + ((X509Certificate) certentry.certificate).getSubjectDN().toString()
                                + ((X509Certificate) certentry.certificate).getIssuerDN().toString();
                            entries.put(alias.toLowerCase(), certentry);
                        } catch (Exception ex) {
                            throw new IOException(ex.getMessage());
                        }
                    }
                } else if (trustCertList.size() < certs.length) {
                    Vector certsToCome = new Vector();
                    for (int i = 0; i < certs.length; i++) {
                        certsToCome.add(certs[i]);
                    }
                    Enumeration enum2 = trustCertList.elements();
                    while (enum2.hasMoreElements()) {
                        Certificate nextCert = (Certificate) enum2.nextElement();
                        for (int i = 0; i < certsToCome.size(); i++) {
                            if (((X509Certificate) nextCert).getSerialNumber().compareTo(((X509Certificate) certsToCome.elementAt(i)).getSerialNumber()) == 0) {
                                if (bytesEqual(nextCert.getEncoded(),
                                    ((X509Certificate) certsToCome.elementAt(i)).getEncoded())) {
                                    certsToCome.remove(i);
                                }
                            }
                        }
                    }

                    enum2 = keyCertList.elements();
                    while (enum2.hasMoreElements()) {
                        Certificate nextCert = (Certificate) enum2.nextElement();
                        for (int i = 0; i < certsToCome.size(); i++) {
                            if (((X509Certificate) nextCert).getSerialNumber().compareTo(((X509Certificate) certsToCome.elementAt(i)).getSerialNumber()) == 0) {
                                if (bytesEqual(nextCert.getEncoded(),
                                    ((X509Certificate) certsToCome.elementAt(i)).getEncoded())) {
                                    certsToCome.remove(i);
                                }
                            }
                        }
                    }
                    // now add what ever we haven't stored yet as Trusted Certs
                    if (certsToCome.size() != 0) {
                        for (int i = 0; i < certsToCome.size(); i++) {
                            UnnamedCertificateEntry certentry =
                                new UnnamedCertificateEntry(this);
                            certentry.certificate =
                                (Certificate) certsToCome.elementAt(i);
                            String alias = ((X509Certificate) certentry.certificate).getSerialNumber().toString()
                                + ((X509Certificate) certentry.certificate).getIssuerDN().toString();
                            entries.put(alias.toLowerCase(), certentry);
                        }
                    }
                }
            }
        }
    }

    private PrivateKey reencodePrivateKey(PrivateKey newKey) throws Exception {
        PKCS8EncodedKeySpec pkcs8 = new PKCS8EncodedKeySpec(newKey.getEncoded());
        newKey = KeyFactory.getInstance(newKey.getAlgorithm(), strings[0]).generatePrivate(pkcs8);
        return (newKey);
    }

    private boolean bytesEqual(byte[] bytes1, byte[] bytes2) {
        if (bytes1.length != bytes2.length) {
            return false;
        }
        for (int i = 0; i < bytes1.length; i++) {
            if (bytes1[i] != bytes2[i]) {
                return false;
            }
        }
        return true;
    }

    private Certificate[] buildCertChain(
        PrivateKey tempKey, Certificate[] certs)
        throws Exception {

        boolean match = false;
        int index = 0;
        Certificate certTmp = null;
        // test sign / verify with key & certs
        Signature signer = null;
        Signature verifier = null;
        String keyAlgo = tempKey.getAlgorithm();
        for (; (match == false) && (index < certs.length); index++) {
            if (keyAlgo.equalsIgnoreCase(strings[6]) ||
                keyAlgo.equalsIgnoreCase(strings[4])) {
                signer = Signature.getInstance(strings[5], strings[0]);
            } else if (keyAlgo.equalsIgnoreCase(strings[7])) {
                signer = Signature.getInstance(strings[2], strings[0]);
            } else if (keyAlgo.equalsIgnoreCase(strings[1])) {
                signer = Signature.getInstance(strings[3], strings[0]);
            }

            try {
                signer.initSign(tempKey);
                signer.update(challenge);
                byte[] sigData = signer.sign();
                verifier = signer;
                verifier.initVerify(certs[index].getPublicKey());
                verifier.update(challenge);
                if (verifier.verify(sigData)) {
                    match = true;
                    certTmp = certs[index];
                }
            } catch (Exception e) {}
        }

        if (match == true) {
            // build the chain
            try {
                certTmp.verify(certTmp.getPublicKey());
                Certificate[] tempCerts = new Certificate[1];
                tempCerts[0] = certTmp;
                return (tempCerts);
            } catch (Exception ne) {
                // not self-signed: follow the issuers through the given certificates
                boolean isRoot = false;
                index = 0;

                Vector chain = new Vector();
                chain.addElement(certTmp);
                Principal p1 = ((X509Certificate) certTmp).getIssuerDN();
                while (isRoot == false && index < certs.length) {
                    Principal p2 = ((X509Certificate) certs[index]).getSubjectDN();
                    if (p2.equals(p1)) {
                        chain.addElement(certs[index]);
                        p1 = ((X509Certificate) certs[index]).getIssuerDN();
                        if (p2.equals(p1)) {
                            isRoot = true;
                        } else {
                            index = -1;
                        }
                    }
                    index++;
                }
                Certificate[] tempCerts = new Certificate[chain.size()];
                for (int i = 0; i < tempCerts.length; i++) {
                    tempCerts[i] = (Certificate) chain.elementAt(i);
                }
                chain.removeAllElements();
                return (tempCerts);
            }
        } else {
            return (null);
        }
    }


    private static char[] toXorChars(String str) {
        char[] b = str.toCharArray();
        if (b.length == 1)
            b[0] ^= 0x2f;
        return b;
    }

    private static String decodeToString(char[] bytes) {
        char[] b = new char[bytes.length];
        for (int i = 0; i < b.length; i++) {
            switch (i%5) {
                case 0:
                    b[i] = (char)(bytes[i] ^ 0x72);
                    break;
                case 1:
                    b[i] = (char)(bytes[i] ^ 0x1b);
                    break;
                case 2:
                    b[i] = (char)(bytes[i] ^ 0x68);
                    break;
                case 3:
                    b[i] = (char)(bytes[i] ^ 0x5f);
                    break;
                default:
                    b[i] = (char)(bytes[i] ^ 0x2f);
                    break;
            }
        }
        return new String(b).intern();
    }

    // a private key with its certificate chain, protected by a PbeKeyProtector
    private static class PrivateKeyEntry {
        byte[] encryptedKey;
        Certificate[] certChain;

        PrivateKeyEntry(PKCS12KeyStoreS keyStore) {
        }
    }

    // a private key without a friendly name, protected by a PbeKeyProtector
    private static class UnnamedKeyEntry {
        byte[] encryptedKey;
        Certificate[] certChain;

        UnnamedKeyEntry(PKCS12KeyStoreS keyStore) {
        }
    }

    // a trusted certificate
    private static class CertificateEntry {
        Certificate certificate;

        CertificateEntry(PKCS12KeyStoreS keyStore) {
        }
    }

    // a certificate without a friendly name
    private static class UnnamedCertificateEntry {
        Certificate certificate;

        UnnamedCertificateEntry(PKCS12KeyStoreS keyStore) {
        }
    }
}
