package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * KeyStore implementation for PKCS#12 files.
 */
public class PKCS12KeyStoreV2 extends KeyStoreSpi {
  // Default creation date.
  private static Date defaultDate = new Date(0);
  // Counter used to generate aliases for keys without a friendly name
  private static volatile int counter = 0;

  private static Class certificateClass;

  public PKCS12KeyStoreV2() {
  }

  // Private keys and their supporting certificate chains
  private Map<String, Object> entries = new HashMap<String, Object>();
  // The certificateFactory to generate Certificates
  private CertificateFactory certificateFactory = null;
  // The source of random numbers
  private java.security.SecureRandom random;

  /**
   * Returns the key associated with the given alias, using the given password to recover it.
   *
   * @param alias The alias name.
   * @param password The password for recovering the key.
   * @return The key associated with alias, or null if the alias does not exist.
   * @exception NoSuchAlgorithmException If the algorithm for recovering the key cannot be found.
   * @exception UnrecoverableKeyException If the key cannot be recovered.
   */
  @Override
  public Key engineGetKey(String alias, char[] password)
    throws NoSuchAlgorithmException, UnrecoverableKeyException {
    Key key = null;
    Object entry = entries.get(alias.toLowerCase());
    if (entry != null && entry instanceof KeyEntry) {
      if (((KeyEntry) entry).encryptedKey != null) {
        byte[] encryptedPrivateKey = ((KeyEntry) entry).encryptedKey.getEncryptedData();
        AlgorithmId encPrivKeyAlgId = ((KeyEntry) entry).encryptedKey.getAlgorithmId();
        AlgorithmParameters encPrivKeyAlgParams = encPrivKeyAlgId.getAlgParameters();
        try {
          SecretKey secretKey = deriveSecretKey(password);
          Cipher decryptCipher = Cipher.getInstance(encPrivKeyAlgId.getName());
          decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, encPrivKeyAlgParams);
          byte[] decryptedPrivateKey = decryptCipher.doFinal(encryptedPrivateKey);
          PKCS8EncodedKeySpec p8KeySpec = new PKCS8EncodedKeySpec(decryptedPrivateKey);
                    // Use the OID to get the private key algorithm and information
          DerValue rawP8 = new DerValue(decryptedPrivateKey);
          DerInputStream der = rawP8.toDerInputStream();
          @SuppressWarnings("unused")
          int version = der.getInteger().intValue();
          DerValue[] tuple = der.getSequence(2);
          AlgorithmId algid = new AlgorithmId(tuple[ 0 ].getOID());
          KeyFactory kf = KeyFactory.getInstance(algid.getName());
          key = kf.generatePrivate(p8KeySpec);
        } catch (Exception e) {
          e.printStackTrace();
          UnrecoverableKeyException ue = new UnrecoverableKeyException(strings[30] + e.getMessage());
          ue.initCause(e);
          throw ue;
        }
      } else {
        key = null;
      }
    }
    return key;
  }

  /**
   * Returns the certificate chain associated with the given alias.
   *
   * @param alias The alias name.
   * @return The certificate chain associated with the given alias, or null if the alias does not exist.
   */
  @Override
  public Certificate[] engineGetCertificateChain(String alias) {
    Certificate[] certArray = null;
    Object entry = entries.get(alias.toLowerCase());
    if (entry != null && entry instanceof KeyEntry) {
      if (((KeyEntry) entry).certChain != null) {
        certArray = (Certificate[]) ((KeyEntry) entry).certChain.clone();
      }
    }
    if (certArray != null && certificateFactory != null && certArray[0] != null) {
      if (certificateClass != null && !certificateClass.isInstance(certArray[0])) {
        for (int i = 0; i < certArray.length; i++) {
          if (certArray[i] != null) {
            Certificate cert = certArray[i];
            try {
              byte[] certBytes = certArray[i].getEncoded();
              ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);
              certArray[i] = certificateFactory.generateCertificate(bais);
            }
            // keep old cert if conversion fails
            catch (Exception e) {
              certArray[i] = cert;
            }
          }
        }
      }
    }
    return certArray;
  }

  /**
   * Returns the certificate issued to the given alias.
   *
   * @param alias The alias name.
   * @return The certificate issued to the given alias, or null if the alias does not exist.
   */
  @Override
  public Certificate engineGetCertificate(String alias) {
    Certificate certificate = null;
    Object entry = entries.get(alias.toLowerCase());
    if (entry != null && entry instanceof KeyEntry) {
      if (((KeyEntry) entry).certChain == null) {
        certificate = null;
      } else {
        certificate = ((KeyEntry) entry).certChain[0];
      }
    }
    return certificate;
  }

  /**
   * Returns the creation date of the entry corresponding to the specified alias.
   *
   * @param alias The alias name.
   * @return The creation date of the entry corresponding to the specified alias, or the epoch if it is unknown.
   */
  @Override
  public Date engineGetCreationDate(String alias) {
    Date creationDate = null;
    Object entry = entries.get(alias.toLowerCase());
    if (entry != null && entry instanceof KeyEntry) {
      creationDate = ((KeyEntry) entry).creationDate;
    }
    if(creationDate != null){
      return creationDate;
    }else{
      return new Date(0);
    }
  }

  /**
   * Assigns the given key to the given alias, protecting it with the given password.
   *
   * @param alias The alias name.
   * @param key the The key to be associated with the alias.
   * @param password The password to protect the key.
   * @param chain The certificate chain for the key.
   * @exception KeyStoreException if the given key(s) cannot be protected.
   */
  @Override
  public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
    throws KeyStoreException {
    synchronized (entries) {
      try {
        KeyEntry entry = new KeyEntry(this);
        if (!(key instanceof PrivateKey)) {
          throw new KeyStoreException(strings[28]);
        }
        if (!key.getFormat().equals(strings[26]) &&
                        !key.getFormat().equals(strings[24])) {
          throw new KeyStoreException(strings[27]);
        }
        byte[] skey = key.getEncoded();
        entry.encryptedKey = encryptKey(skey, password);
        if (chain != null) {
          if (chain.length > 1) {
            if (!isChainValid(chain)) {
              throw new KeyStoreException(strings[29]);
            }
          }
          entry.certChain = (Certificate[]) chain.clone();
        }
        entry.keyId = (strings[16] + new Date().getTime()).getBytes(strings[14]);
        entries.put(alias.toLowerCase(), entry);
      }

      catch (Exception e1) {
        KeyStoreException ke = new KeyStoreException(strings[25] + e1);
        ke.initCause(e1);
        throw ke;
      }
    }
  }

  /**
   * Encrypts the passed key with a key derived from the given password. On success returns an EncryptedPrivateKeyInfo.
   *
   * @param key The unencrypted key.
   * @param password The Password.
   * @return The encrypted key.
   * @exception IOException if the algParams can't be encoded.
   * @exception NoSuchAlgorithmException if algorithm is not supported.
   * @exception UnrecoverableKeyException if the key cannot be encrypted.
   */
  private EncryptedPrivateKeyInfo encryptKey(byte[] key, char[] password)
    throws IOException, NoSuchAlgorithmException, UnrecoverableKeyException {
    EncryptedPrivateKeyInfo encryptedKey = null;
    try {
      // Create parameters for the pbe
      AlgorithmParameters algParams = createAlgorithmParameters(strings[1]);
      SecretKey secretKey = deriveSecretKey(password);
      Cipher cipher = Cipher.getInstance(strings[17]);
      cipher.init(Cipher.ENCRYPT_MODE, secretKey, algParams);
      byte[] encrypted = cipher.doFinal(key);
            // Wrap the key into an EncryptedPrivateKeyInfo
      AlgorithmId algid = new AlgorithmId(PKCSOID.PBEWITHSHAAND3KEYTRIPLEDESCBC_OID, algParams.getEncoded());
      encryptedKey = new EncryptedPrivateKeyInfo(algid, encrypted);
    } catch (Exception e) {
      UnrecoverableKeyException uke = new UnrecoverableKeyException(strings[18] + e.getMessage());
      uke.initCause(e);
      throw uke;
    }
    return encryptedKey;
  }

  /**
   * Creates algorithm parameters for the PBE algorithm.
   *
   * @param algorithm The name of the algorithm.
   * @return The algorithm parameters for the given PBE algorithm.
   * @exception IOException If algorithm parameters of the given type cannot be found.
   */
  private AlgorithmParameters createAlgorithmParameters(String algorithm)
    throws IOException {
    AlgorithmParameters AlgParams = null;
    // Create a random salt
    PBEParameterSpec algParamSpec = new PBEParameterSpec(generateSalt(), 1024);
    try {
      AlgParams = AlgorithmParameters.getInstance(algorithm);
      AlgParams.init(algParamSpec);
    } catch (Exception e) {
      IOException ioe = new IOException(strings[20] + e.getMessage());
      ioe.initCause(e);
      throw ioe;
    }
    return AlgParams;
  }

  /**
   * generate salt(20 byte) randomly
   */
  private byte[] generateSalt() {
    byte salt[] = new byte[20];
    if (random == null) {
      random = new java.security.SecureRandom();
    }
    salt = random.generateSeed(20);
    return salt;
  }

  /**
   * Derives a PBE secret key from the password.
   *
   * @param password The password.
   * @return The secret key.
   * @exception IOException If the key cannot be derived.
   */
  private SecretKey deriveSecretKey(char[] password)
    throws IOException {
    SecretKey secretKey = null;
    try {
      PBEKeySpec pbeSpec = new PBEKeySpec(password);
      secretKey = SecretKeyFactory.getInstance(strings[1]).generateSecret(pbeSpec);
    } catch (Exception e) {
      IOException ioe = new IOException(strings[0] + e.getMessage());
      ioe.initCause(e);
      throw ioe;
    }
    return secretKey;
  }

  /**
   * Assigns the given key (that has already been protected) to the given alias.
   *
   * @param alias The alias to use for the object.
   * @param key The encoded protected key.
   * @param chain The certicate chain for the corresponding public key.
   * @exception KeyStoreException This method is not supported.
   */
  @Override
  public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
    throws KeyStoreException {
    throw new KeyStoreException(strings[19]);
  }

  /**
   * Assigns the given certificate to the given alias.
   *
   * @param alias The alias to use for the certificate.
   * @param cert The certificate to be associated with the alias.
   * @exception KeyStoreException Always; certificate entries are not supported.
   */
  @Override
  public void engineSetCertificateEntry(String alias, Certificate cert)
    throws KeyStoreException {
    Object entry = entries.get(alias.toLowerCase());
    if (entry != null && entry instanceof KeyEntry) {
      throw new KeyStoreException(strings[3]);
    } else {
      throw new KeyStoreException(strings[2]);
    }
  }

  /**
   * Deletes the keystore entry with the given alias.
   *
   * @param alias The alias for the keystore entry to be deleted.
   */
  @Override
  public void engineDeleteEntry(String alias)
    throws KeyStoreException {
    synchronized (entries) {
      entries.remove(alias.toLowerCase());
    }
  }

  /**
   * Lists all the alias names of this keystore.
   *
   * @return Enumeration of the alias names.
   */
  @Override
  public Enumeration engineAliases() {
    return Collections.enumeration(entries.keySet());
  }

  /**
   * Checks if the given alias exists in this keystore.
   *
   * @param alias The alias name.
   * @return True if the alias exists, false otherwise.
   */
  @Override
  public boolean engineContainsAlias(String alias) {
    return entries.containsKey(alias.toLowerCase());
  }

  /**
   * Retrieves the number of entries in this keystore.
   *
   * @return The number of entries in this keystore.
   */
  @Override
  public int engineSize() {
    return entries.size();
  }

  /**
   * Returns true if the entry identified by the given alias is a key entry.
   *
   * @param alias The alias for the keystore entry to be checked.
   * @return true if the entry identified by the given alias is a key entry, false otherwise.
   */
  @Override
  public boolean engineIsKeyEntry(String alias) {
    boolean keyEntry = false;
    Object entry = entries.get(alias.toLowerCase());
    if (entry != null && entry instanceof KeyEntry) {
      keyEntry = true;
    }
    return keyEntry;
  }

  /**
   * Always implemented to return false.
   *
   * @param alias The alias for the keystore entry to be checked.
   * @return Always returns false.
   */
  @Override
  public boolean engineIsCertificateEntry(String alias) {
    return false;
  }

  /**
   * Returns the (alias) name of the first keystore entry whose certificate matches the given certificate.
   *
   * @param cert The certificate to match.
   * @return The alias name of the first entry with a matching certificate, or null if no such entry exists in this keystore.
   */
  @Override
  public String engineGetCertificateAlias(Certificate cert) {
    Enumeration e = Collections.enumeration(entries.keySet());
    while (e.hasMoreElements()) {
      String alias = (String) e.nextElement();
      Object entry = entries.get(alias);
      if ((entry instanceof KeyEntry) &&
                        (((KeyEntry) entry).certChain != null && ((KeyEntry) entry).certChain[ 0 ].equals(cert))) {
        return alias;
      }
    }
    return null;
  }

  /**
   * Stores this keystore to the given output stream, and protects its integrity with the given password.
   *
   * @param stream the output stream to which this keystore is written.
   * @param password the password to generate the keystore integrity check.
   * @exception IOException if there was an I/O problem with data.
   * @exception NoSuchAlgorithmException if the appropriate data integrity algorithm could not be found.
   * @exception CertificateException if any of the certificates included in the keystore data could not be stored.
   */
  @Override
  public void engineStore(OutputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException, CertificateException {
    synchronized (entries) {
      if (password == null) {
        throw new IllegalArgumentException(strings[23]);
      }
      try {
        PFX pfx = new PFX();
        Enumeration e = Collections.enumeration(entries.keySet());
        while (e.hasMoreElements()) {
          String alias = (String) e.nextElement();
          Object entry = entries.get(alias);
          if (entry instanceof KeyEntry) {
            pfx.addShroudedKey(
                                ((KeyEntry) entry).encryptedKey, alias, ((KeyEntry) entry).keyId);
            Certificate[] certChain = ((KeyEntry) entry).certChain;
            if (certChain != null) {
              for (int i = 0; i < certChain.length; i++) {
                pfx.addCertificate(certChain[ i ], alias, ((KeyEntry) entry).keyId);
              }
            }
          }
        }
        pfx.protect(strings[21], password);
        pfx.encode(stream);
      } catch (Exception e) {
        throw new IOException(strings[22] + e.getMessage());
      }
    }
  }

  /**
   * Loads the keystore from the given input stream. The integrity of the PFX data is checked by verifying the
   * Message Authentication Code (MAC) using the password.
   *
   * @param stream The input stream from which the keystore is loaded.
   * @param password The password used to check the integrity of the keystore. If null, nothing is loaded.
   * @exception IOException if the keystore has been tampered with or cannot be read.
   * @exception NoSuchAlgorithmException if the appropriate data integrity algorithm could not be found.
   * @exception CertificateException if any of the certificates in the keystore could not be loaded.
   */
  @Override
  public void engineLoad(InputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException, CertificateException {
    synchronized (entries) {
      if (stream == null || password == null) {
        return;
      }
      byte[] in = stream.readAllBytes();
      PFX pfx = new PFX(in);
      if (!pfx.verifyMac(password)) {
        throw new IOException(strings[13]);
      }
      EncryptedPrivateKeyInfo[] safeKeys = null;
      try {
        safeKeys = pfx.getShroudedKeys(password);
      } catch (Exception e) {
        throw new IOException(strings[15] + e.getMessage());
      }
      if (safeKeys != null) {
        try {
          for (int i = 0; i < safeKeys.length; i++) {
            KeyEntry entry = new KeyEntry(this);
            entry.encryptedKey = safeKeys[ i ];
            entry.keyId = pfx.getLocalKeyIdOfShroudedKey(entry.encryptedKey, password);
            String hint = new String(entry.keyId, strings[14]);
            Date date = null;
            // The key id may carry the creation time in milliseconds
            if (hint.startsWith(strings[16])) {
              try {
                date = new Date(Long.parseLong(hint.substring(5)));
              } catch (Exception e) {
                date = null;
              }
            }
            if (date == null) {
              date = new Date(0);
            }
            entry.creationDate = date;
            Certificate[] certChain = buildCertificateChain(entry.encryptedKey, entry.keyId, password, pfx);
            if (certChain != null) {
              entry.certChain = (Certificate[]) certChain.clone();
            }
            String p12FriendlyName = pfx.getFriendlyNameOfShroudedKey(entry.encryptedKey, password);
            if (p12FriendlyName == null) {
              if (entry.certChain == null) {
                p12FriendlyName = nextAlias();
              } else {

                p12FriendlyName =
                                        ((X509Certificate) entry.certChain[ 0 ]).getSerialNumber().toString() +
                                                        ((X509Certificate) entry.certChain[ 0 ]).getSubjectDN().toString() +
                                                        ((X509Certificate) entry.certChain[ 0 ]).getIssuerDN().toString();
              }
            }
            entries.put(p12FriendlyName.toLowerCase(), entry);
          }
        } catch (Exception e) {
          throw new IOException(strings[15] + e.getMessage());
        }
      }
    }
  }

  private PrivateKey convertKey(PrivateKey key) throws Exception {
    PKCS8EncodedKeySpec p8Spec = new PKCS8EncodedKeySpec(key.getEncoded());
    KeyFactory kf = KeyFactory.getInstance(key.getAlgorithm(), strings[11]);
    key = kf.generatePrivate(p8Spec);
    return key;
  }

  private Certificate[] buildCertificateChain(EncryptedPrivateKeyInfo ePriv, byte[] keyId, char[] pass, PFX pfx)
    throws Exception {
    Certificate[] chain = null;
        // Get the supporting certificate(s).
    Certificate mainCert = null;
    Certificate[] certs = pfx.getCertificatesByLocalKeyId(pass, keyId);
    if (certs != null) {
      PrivateKey rawKey = convertKey(new PrivateKeyInfo(ePriv.decrypt(pass)));
      String algorithm = rawKey.getAlgorithm();
      // Find the certificate whose public key verifies a signature made with the private key
      for (Certificate c : certs) {
        Signature sig = null;
        if (algorithm.equalsIgnoreCase(strings[8]) || algorithm.equalsIgnoreCase(strings[6])) {
          sig = Signature.getInstance(strings[9], strings[11]);
        } else if (algorithm.equalsIgnoreCase(strings[10])) {
          sig = Signature.getInstance(strings[12], strings[11]);
        } else if (algorithm.equalsIgnoreCase(strings[5])) {
          sig = Signature.getInstance(strings[7], strings[11]);
        }
        if (sig == null)
          continue;
        sig.initSign(rawKey);
        final String dataString = strings[4];
        sig.update(dataString.getBytes());
        byte[] signature = sig.sign();
        sig.initVerify(c.getPublicKey());
        sig.update(dataString.getBytes());
        boolean verified = sig.verify(signature);
        if (verified) {
          mainCert = c;
          break;
        }
      }
    }
        // Now build a chain in the proper order.
    if (mainCert != null) {
      try {
                // Self-signed cert
        mainCert.verify(mainCert.getPublicKey());
        chain = new Certificate[] { mainCert };
      } catch (Exception selfSignedVerifyingException) {
        boolean chainDone = false;
        Certificate certToAdd = mainCert;
        LinkedList<Certificate> chainList = new LinkedList<Certificate>();
        chainList.add(mainCert);
        Principal issuer = ((X509Certificate) certToAdd).getIssuerDN();
        for (int index = 0; (!chainDone) && (index < certs.length); index++) {
          Principal subject = ((X509Certificate) certs[index]).getSubjectDN();
          if (subject.equals(issuer) && !chainList.contains(certs[index])) {
            chainList.add(certs[index]);
            issuer = ((X509Certificate) certs[index]).getIssuerDN();
            if (subject.equals(issuer)) {
              chainDone = true;
            }
            index = -1;
          }
        }
        chain = new Certificate[chainList.size()];
        for (int i = 0; i < chain.length; i++) {
          chain[ i ] = chainList.get(i);
        }
        chainList.clear();
      }
    }
    return chain;
  }

  private boolean isChainValid(Certificate[] chain) {
    // check self consistency
    boolean verified = true;
    Certificate savedCert = null;
    for (int i = 0; i < chain.length - 1; i++) {
      savedCert = chain[ i ];
      if (!((X509Certificate) savedCert).getIssuerX500Principal().equals(
                        ((X509Certificate) chain[ i + 1 ]).getSubjectX500Principal())) {
        verified = false;
        break;
      }
    }
    return verified;
  }

  private String nextAlias() {
    counter++;
    return String.valueOf(counter);
  }

  private static char[] xorChars(String dec) {
    char[] array = dec.toCharArray();
    if (array.length == 1) {
      array[ 0 ] ^= 42;
    }
    return array;
  }

  private static String decodeString(char[] in) {
    int len = in.length;
    for (int i = 0; i < len; i++) {
      char val = in[ i ];
      int mask = 42;
      switch (i % 5) {
      case 0:
        mask = 122;
        break;
      case 1:
        mask = 40;
        break;
      case 2:
        mask = 65;
        break;
      case 3:
        mask = 18;
        break;
      case 4:
        mask = 42;
        break;
      }
      in[ i ] = (char) (val ^ mask);
    }
    return new String(in).intern();
  }
  private static final String[] strings;

  static {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      ""
    };
    String[] in = new String[31];
    for (int i = 0; i < in.length; i++) {
      in[ i ] = decodeString(xorChars(encoded[ i ]));
    }
    strings = in;
    // Certificate class that needs no conversion in engineGetCertificateChain
    certificateClass = null;
    try {
      certificateClass = Class.forName(decodeString(xorChars("")));
    } catch (Exception e) {
    }
  }

  /**
   * A private key, encrypted, with its certificate chain, local key id and creation date.
   */
  private static class KeyEntry {
    EncryptedPrivateKeyInfo encryptedKey;
    Certificate[] certChain;
    byte[] keyId;
    Date creationDate;

    KeyEntry(PKCS12KeyStoreV2 keyStore) {
    }
  }
}
