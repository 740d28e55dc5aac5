package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PKCS12KeyStore extends KeyStoreSpi
{
  private Hashtable entries = new Hashtable();

  private static String[] strings = new String[16]; // decoded at class initialization

  private static Date defaultDate;

  /**
    * Retrieves the key associated with the given alias in this key store.
    * The key is protected with the given password (if any).
    * @param  alias Specifies the alias of the key to be retrieved.
    * @param  password Password for the given key.
    * @return The requested <code>Key</code>, or <code>null</code> if 
    *         no such key exists.
    * @exception NoSuchAlgorithmException Could not find the algorithm to
    *            recover the requested <code>Key</code>. 
    * @exception UnrecoverableKeyException Could not recover the requested 
    *            <code>Key</code>.
    */
  public Key engineGetKey(String alias, char[] password)
    throws NoSuchAlgorithmException, UnrecoverableKeyException
  {
    Key key=null;
    Object entry=entries.get(alias.toLowerCase());
    if((entry==null) || 
       (entry instanceof TrustedCertificateEntry) ||
       (entry instanceof UnnamedCertificateEntry))
      return null;
    PbeKeyProtector protector=new PbeKeyProtector(password);
    if(entry instanceof PrivateKeyEntry) {
      byte[] enc=((PrivateKeyEntry)entry).encryptedKey;
      EncryptedPrivateKeyInfo epki=null;
      try {
        epki=new EncryptedPrivateKeyInfo(enc);
      } catch(IOException e) {
        throw new UnrecoverableKeyException(strings[1]);
      }
      key=protector.decryptPrivateKeyInfo(epki);
    } else if(entry instanceof ShroudedKeyEntry) {
      byte[] enc=((ShroudedKeyEntry)entry).encryptedKey;
      EncryptedPrivateKeyInfo epki=null;
      try {
        epki=new EncryptedPrivateKeyInfo(enc);
      } catch(IOException e) {
        throw new UnrecoverableKeyException(strings[1]);
      }
      key=protector.decryptPrivateKeyInfo(epki);
    }
    return key;
  }

  /**
    * Retrieves the certificate chain associated with the given alias in
    * this key store.
    * @param  alias Specifies the alias of the certificate chain to be retrieved.
    * @return The requested <code>Certificate</code> chain, or <code>null</code>
    *         if either no such certificate chain exists, the alias specifies a
    *         trusted certificate entry, or the alias specifies an unnamed
    *         certificate entry (encountered during a load from an existing 
    *         keys store, but no matching private key or matching certificate 
    *         name found).
    */
  public Certificate[] engineGetCertificateChain(String alias)
  {
    Certificate[] chain=null;
    Object entry=entries.get(alias.toLowerCase());
    if(entry!=null) {
      if((entry instanceof PrivateKeyEntry) && 
          (((PrivateKeyEntry)entry).certChain!=null))
        chain=(Certificate[])((PrivateKeyEntry)entry).certChain.clone();
      else if((entry instanceof ShroudedKeyEntry) && 
               (((ShroudedKeyEntry)entry).certChain!=null))
        chain=(Certificate[])((ShroudedKeyEntry)entry).certChain.clone();
    }
    return chain;
  }

  /**
    * Retrieves the certificate associated with the given alias.
    * For key entries this is the first certificate of the chain.
    * @param  alias Specifies the alias of the certificate to retrieved.
    * @return The requested <code>Certificate</code>, or <code>null</code> 
    *         if either no such entry exists, or a key entry has no
    *         certificate chain.
    */
  public Certificate engineGetCertificate(String alias)
  {
    Certificate cert=null;
    Object entry=entries.get(alias.toLowerCase());
    if(entry!=null) {
      if(entry instanceof TrustedCertificateEntry)
        cert=((TrustedCertificateEntry)entry).certificate;
      else if(entry instanceof UnnamedCertificateEntry)
        cert=((UnnamedCertificateEntry)entry).certificate;
      else if((entry instanceof PrivateKeyEntry) && 
              (((PrivateKeyEntry)entry).certChain!=null))
        cert=((PrivateKeyEntry)entry).certChain[0];
      else if((entry instanceof ShroudedKeyEntry) && 
              (((ShroudedKeyEntry)entry).certChain!=null))
        cert=((ShroudedKeyEntry)entry).certChain[0];
    }
    return cert;
  }

  /**
    * Retrieves the creation date of the given alias.
    * @param  alias Specifies the alias of the date to retrieved.
    * @return The received creation date or <code>new Date(0)</code> if no such
    *         entry exists.
    */
  public Date engineGetCreationDate(String alias)
  {
    Object entry=entries.get(alias.toLowerCase());
    Date creationDate=null;
    if(entry!=null) {
      if(entry instanceof PrivateKeyEntry)
        creationDate=((PrivateKeyEntry)entry).getDate();
      else if(entry instanceof TrustedCertificateEntry)
        creationDate=((TrustedCertificateEntry)entry).getDate();
      else if(entry instanceof UnnamedCertificateEntry)
        creationDate=((UnnamedCertificateEntry)entry).getDate();
      else if(entry instanceof ShroudedKeyEntry)
        creationDate=((ShroudedKeyEntry)entry).getDate();
    }
    return ((creationDate!=null)?creationDate:new Date(0L));
  }

  /**
    * Assigns the given key to the given alias, and protects it with the 
    * given password. If the given key is already in the key store under the 
    * given alias, it is overwritten.
    * @param  alias Specifies the alias of the key.
    * @param  key The key to be assigned to the given alias.
    * @param  chain Certificate chain for the key.
    * @param  password The password to be used to protect the key.
    * @exception KeyStoreException Could not assign the key to the alias.
    */
  public void engineSetKeyEntry(String alias, Key key, char[] password, 
                                Certificate[] chain) throws KeyStoreException
  {
    synchronized(entries) {
      try {
        PbeKeyProtector protector=new PbeKeyProtector(password);
        if(key instanceof PrivateKey) {
          PrivateKeyEntry entry=new PrivateKeyEntry(this);
          entry.setDate(new Date());
          entry.encryptedKey=protector.encryptPrivateKey((PrivateKey)key);
          if(chain!=null)
            entry.certChain=(Certificate[])chain.clone();
          entries.put(alias.toLowerCase(), entry);
        } // end if private key
      } catch(Exception e) {
        throw new KeyStoreException(e.getMessage());
      }
    }
  }

  /**
    * Assigning an already protected key is not supported by this key store.
    * @param  alias Specifies the alias of the key to be assigned.
    * @param  key The key to be assigned to the given alias.
    * @param  chain Certificate chain for the key.
    * @exception KeyStoreException Thrown in all cases.
    */
  public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
    throws KeyStoreException
  {
    throw new KeyStoreException(strings[2]);
  }

  /**
    * Assigns the given certificate to the given alias as a trusted
    * certificate entry. An existing entry under the alias is overwritten,
    * unless it is a private key entry.
    * @param  alias Specifies the alias of the certificate.
    * @param  certificate The certificate to be assigned to the given alias.
    * @exception KeyStoreException The alias already specifies a private
    *            key entry.
    */
  public void engineSetCertificateEntry(String alias, Certificate certificate) 
    throws KeyStoreException
  {
    synchronized(entries) {
      Object entry=entries.get(alias.toLowerCase());
      if((entry!=null) &&
        (entry instanceof PrivateKeyEntry))
        throw new KeyStoreException(strings[0]);
      TrustedCertificateEntry ent=new TrustedCertificateEntry(this);
      ent.certificate=certificate;
      entries.put(alias.toLowerCase(), ent);
    }
  }

  /**
    * Deletes the entry having alias <code>alias</code>.
    * @param  alias Specifies the alias.
    * @exception KeyStoreException Could not delete the entry.
    */
  public void engineDeleteEntry(String alias) throws KeyStoreException
  {
    synchronized(entries) {
      entries.remove(alias.toLowerCase());
    }
  }

  /**
    * List all the aliases in this keystore.
    * @return  enumeration of the alias names
    */
  public Enumeration engineAliases()
  {
    return entries.keys();
  }

  /**
    * Checks if the given alias exists in this keystore.
    * @param  alias the alias name
    * @return  true if the alias exists, false otherwise
    */
  public boolean engineContainsAlias(String alias)
  {
    return entries.containsKey(alias.toLowerCase());
  }

  /**
    * Retrieves the number of entries in this keystore.
    * @return  the number of entries in this keystore
    */
  public int engineSize()
  {
    return entries.size();
  }

  /**
    * Checks if the given alias is a key entry.
    * @param  alias The alias to be checked.
    * @return true if the alias specifies a key entry, false otherwise.
    */
  public boolean engineIsKeyEntry(String alias)
  {
    boolean isKey=false;
    Object entry=entries.get(alias.toLowerCase());
    if((entry!=null) && 
       ((entry instanceof PrivateKeyEntry) || 
        (entry instanceof ShroudedKeyEntry)))
      isKey=true;
    return isKey;
  }

  /**
    * Checks if the given alias is a certificate entry.
    * @param  alias The alias to be checked.
    * @return true if the alias specifies a certificate entry, false otherwise.
    */
  public boolean engineIsCertificateEntry(String alias)
  {
    boolean isCert=false;
    Object entry=entries.get(alias.toLowerCase());
    if((entry!=null) && 
       ((entry instanceof TrustedCertificateEntry) ||
        (entry instanceof UnnamedCertificateEntry)))
      isCert=true;
    return isCert;
  }

  /**
    * Returns the (first) alias that corresponds to the given certificate.
    * @param  cert The Certificate to match with the alias.
    * @return the (first) alias name corresponding to the given certificate, or 
    *         null if no alias corresponds to the given certificate.
    */
  public String engineGetCertificateAlias(Certificate cert)
  {
    Certificate tmp=null;
    Enumeration aliases=entries.keys();
    // Loop through the entries and compare each entry's certificate
    while(aliases.hasMoreElements()) {
      String key=(String)aliases.nextElement();
      Object entry=entries.get(key);
      if(entry instanceof TrustedCertificateEntry)
        tmp=((TrustedCertificateEntry)entry).certificate;
      else if(entry instanceof UnnamedCertificateEntry)
        tmp=((UnnamedCertificateEntry)entry).certificate;
      else if((entry instanceof PrivateKeyEntry) &&
              (((PrivateKeyEntry)entry).certChain!=null))
        tmp=((PrivateKeyEntry)entry).certChain[0];
      else if((entry instanceof ShroudedKeyEntry) &&
              (((ShroudedKeyEntry)entry).certChain!=null))
        tmp=((ShroudedKeyEntry)entry).certChain[0];
      else
        continue;
      if(tmp.equals(cert))
        return key;
    }
    return null;
  }

  /**
    * Stores this keystore to the given output stream, and protects its
    * integrity with the given password.
    * @param  stream the output stream to which this keystore is written.
    * @param  password the password to generate the keystore integrity check
    * @exception IOException If there was an I/O problem with data
    * @exception NoSuchAlgorithmException If the appropriate data integrity
    *            algorithm could not be found
    * @exception CertificateException If any of the certificates included in
    *            the keystore data could not be stored
    */
  public void engineStore(OutputStream stream, char[] password) 
    throws IOException, NoSuchAlgorithmException, CertificateException
  {
    synchronized(entries) {
      if(password==null)
        throw new IllegalArgumentException(strings[13]);
      long localKeyIdSeed=(new Date()).getTime();
      try {
        PFX pfx=new PFX();
        Enumeration e=entries.keys();
        while(e.hasMoreElements()) {
          String alias=(String)e.nextElement();
          Object entry=entries.get(alias);
          if(entry instanceof PrivateKeyEntry) {
            // Add the private key to the PKCS12 object
            byte[] localKeyId=String.valueOf(localKeyIdSeed++).getBytes();
            PbeKeyProtector protector=new PbeKeyProtector(password);
            byte[] enc=((PrivateKeyEntry)entry).encryptedKey;
            Key key=protector.decryptPrivateKeyInfo(new EncryptedPrivateKeyInfo(enc));
            Date creationDate=((PrivateKeyEntry)entry).getDate();
            if(creationDate!=null)
              localKeyId=String.valueOf(creationDate.getTime()).getBytes();
            pfx.addPrivateKey((PrivateKey)key, alias, localKeyId);
            Certificate[] chain=((PrivateKeyEntry)entry).certChain;
            if(chain!=null)
              for(int i=0;i<chain.length;i++) {
                pfx.addCertificate(chain[i], alias, localKeyId);
                localKeyId=String.valueOf(localKeyIdSeed++).getBytes();
              }
          } else if(entry instanceof ShroudedKeyEntry) {
            // Add the shrouded key to the PKCS12 object
            byte[] localKeyId=String.valueOf(localKeyIdSeed++).getBytes();
            PbeKeyProtector protector=new PbeKeyProtector(password);
            byte[] enc=((ShroudedKeyEntry)entry).encryptedKey;
            Key key=protector.decryptPrivateKeyInfo(new EncryptedPrivateKeyInfo(enc));
            pfx.addPrivateKey((PrivateKey)key, null, localKeyId);
            Certificate[] chain=((ShroudedKeyEntry)entry).certChain;
            if(chain!=null)
              for(int i=0;i<chain.length;i++) {
                pfx.addCertificate(chain[i], null, localKeyId);
                localKeyId=String.valueOf(localKeyIdSeed++).getBytes();
              }
          } else if(entry instanceof TrustedCertificateEntry) {
            // Add the trusted cert to the PKCS12 object
            byte[] localKeyId=String.valueOf(localKeyIdSeed++).getBytes();
            pfx.addCertificate(((TrustedCertificateEntry)entry).certificate, 
                               alias, localKeyId);
          } else if(entry instanceof UnnamedCertificateEntry) {
            // Add the unnamed cert to the PKCS12 object
            byte[] localKeyId=String.valueOf(localKeyIdSeed++).getBytes();
            pfx.addCertificate(((UnnamedCertificateEntry)entry).certificate, 
                               null, localKeyId);
          }
        }
        pfx.protect(strings[15], password);
        pfx.encode(stream);
      } catch(Exception exc) {
        throw new IOException(strings[14]+exc.getMessage());
      }
    }
  }

  /**
    * Loads this KeyStore from the given input stream.
    * @param stream the input stream from which the keystore is loaded, or
    *               <code>null</code>.
    * @param password the password used to check the integrity of the
    *                 keystore, the password used to unlock the keystore,
    *                 or <code>null</code>.
    * @exception IOException If there was an I/O problem with data
    * @exception NoSuchAlgorithmException If the appropriate data integrity
    *            algorithm could not be found
    * @exception CertificateException If any of the certificates included in
    *            the keystore data could not be loaded
    */
  public void engineLoad(InputStream stream, char[] password) 
    throws IOException, NoSuchAlgorithmException, CertificateException
  {
    synchronized(entries) {
      if(stream==null)
        return;
      if(password==null)
        return;
      byte[] buf=stream.readAllBytes();
      PFX pfx=new PFX(buf);
      if(!pfx.verifyMac(password))
        throw new IOException(strings[11]);
      String[] friendlyNames=null;
      try {
        friendlyNames=pfx.getFriendlyNames(password);
      } catch(Exception fne) {
        friendlyNames=null;
      }
      PrivateKeyInfo[] generalKeys=null;
      EncryptedPrivateKeyInfo[] shroudedKeys=null;
      Certificate[] generalCerts=null;
      Vector foundCerts=new Vector();
      Vector foundPrivateKeys=new Vector();
      Vector foundEncryptedKeys=new Vector();
      Vector usedCerts=new Vector();
      try {
        generalCerts=pfx.getCertificates(password);
        generalKeys=pfx.getPrivateKeys(password);
        shroudedKeys=pfx.getShroudedKeys(password);
      } catch(Exception parse) {
        throw new IOException(strings[12]+parse.getMessage());
      }
      if(friendlyNames!=null) {
        try {
          for(int i=0;i<friendlyNames.length;i++) {
            PrivateKeyInfo[] foundPrivateKeysLoop=
              pfx.getPrivateKeysByFriendlyName(password, 
                                               friendlyNames[i]);
            EncryptedPrivateKeyInfo[] foundShroudedLoop=
              pfx.getShroudedKeysByFriendlyName(password, 
                                                friendlyNames[i]);
            Certificate[] foundCertsLoop=
              pfx.getCertificatesByFriendlyName(password, 
                                                friendlyNames[i]);
            if(foundCertsLoop!=null)
              for(int j=0;j<foundCertsLoop.length;j++)
                foundCerts.add(foundCertsLoop[j]);
            long creationDate=0L;
            if(foundPrivateKeysLoop!=null)
              for(int j=0;j<foundPrivateKeysLoop.length;j++)
                foundPrivateKeys.add(foundPrivateKeysLoop[j]);
            if(foundShroudedLoop!=null)
              for(int j=0;j<foundShroudedLoop.length;j++)
                foundEncryptedKeys.add(foundShroudedLoop[j]);
            if(foundPrivateKeysLoop!=null && foundPrivateKeysLoop.length!=0) {
              Certificate[] certChain=generalCerts;
              PrivateKey tmp=foundPrivateKeysLoop[0];
              tmp=reparsePrivateKey(tmp);
              certChain=buildCertChain(tmp, certChain);
              byte[] localKeyId=pfx.getLocalKeyIdOfPrivateKey(new PrivateKeyInfo(tmp.getEncoded()), password);
              try {
                creationDate=Long.parseLong(new String(localKeyId));
              } catch(Exception e) {
                creationDate=0;
              }
              PrivateKeyEntry entry=new PrivateKeyEntry(this);
              entry.setDate(new Date(creationDate));
              if(certChain!=null) {
                entry.certChain=(Certificate[])certChain.clone();
                usedCerts.add(entry.certChain[0]);
              }
              PbeKeyProtector protector=new 
                PbeKeyProtector(password);
              entry.encryptedKey=protector.encryptPrivateKey(foundPrivateKeysLoop[0]);
              entries.put(friendlyNames[i].toLowerCase(), entry);
            } else if(foundShroudedLoop!=null && foundShroudedLoop.length!=0) {
              PrivateKeyInfo tmpPki=new PrivateKeyInfo(foundShroudedLoop[0].decrypt(password));
              PrivateKey tmp=tmpPki;
              tmp=reparsePrivateKey(tmp);
              Certificate[] certChain=
                buildCertChain(tmp, pfx.getCertificates(password));
              byte[] localKeyId=pfx.getLocalKeyIdOfPrivateKey(tmpPki, password);
              try {
                creationDate=Long.parseLong(new String(localKeyId));
              } catch(Exception e) {
                creationDate=0;
              }
              PrivateKeyEntry entry=new PrivateKeyEntry(this);
              entry.setDate(new Date(creationDate));
              if(certChain!=null) {
                entry.certChain=(Certificate[])certChain.clone();
                usedCerts.add(entry.certChain[0]);
              }
              PbeKeyProtector protector=new 
                PbeKeyProtector(password);
              entry.encryptedKey=protector.encryptPrivateKey(tmp);
              entries.put(friendlyNames[i].toLowerCase(), entry);
            } else if(foundCertsLoop!=null && foundCertsLoop.length!=0) {
              TrustedCertificateEntry entry=new TrustedCertificateEntry(this);
              entry.certificate=foundCertsLoop[foundCertsLoop.length-1];
              entries.put(friendlyNames[i].toLowerCase(), entry);
            }
          } // for
        } catch(Exception parse) {
          throw new IOException(strings[12]+parse.getMessage());
        }
      } // if(friendlyNames!=null)
      if(generalKeys!=null && generalKeys.length!=0) {
        if(foundPrivateKeys.size()==0) {
          for(int j=0;j<generalKeys.length;j++)
            try {
              PrivateKey tmp=generalKeys[j];
              tmp=reparsePrivateKey(tmp);
              Certificate[] certChain=buildCertChain(tmp, generalCerts);
              ShroudedKeyEntry entry=new ShroudedKeyEntry(this);
              if(certChain!=null) {
                entry.certChain=(Certificate[])certChain.clone();
                usedCerts.add(entry.certChain[0]);
                PbeKeyProtector protector=new 
                  PbeKeyProtector(password);
                entry.encryptedKey=protector.encryptPrivateKey(generalKeys[j]);
                String alias=((X509Certificate)entry.certChain[0]).getSerialNumber().toString()+((X509Certificate)entry.certChain[0]).getSubjectDN().toString()+((X509Certificate)entry.certChain[0]).getIssuerDN().toString();
                entries.put(alias.toLowerCase(), entry);
              }
            } catch(Exception parse) {
              throw new IOException(parse.getMessage());
            }
        } else if(foundPrivateKeys.size()<generalKeys.length) {
          Vector toProcess=new Vector();
          for(int j=0;j<generalKeys.length;j++)
            toProcess.add(generalKeys[j]);
          Enumeration certs=foundPrivateKeys.elements();
          while(certs.hasMoreElements()) {
            PrivateKey tmp=(PrivateKey)certs.nextElement();
            for(int j=0;j<toProcess.size();j++) {
              PrivateKey cert2=(PrivateKey)toProcess.elementAt(j);
              if(bytesEqual(tmp.getEncoded(), cert2.getEncoded())) {
                toProcess.remove(j);
                j=toProcess.size();
              }
            }
          }
          if(toProcess.size()!=0)
            for(int j=0;j<toProcess.size();j++)
              try {
                PrivateKey tmp=(PrivateKey)toProcess.elementAt(j);
                tmp=reparsePrivateKey(tmp);
                Certificate[] certChain=buildCertChain(tmp, generalCerts);
                ShroudedKeyEntry entry=new ShroudedKeyEntry(this);
                if(certChain!=null) {
                  entry.certChain=(Certificate[])certChain.clone();
                  usedCerts.add(entry.certChain[0]);
                  PbeKeyProtector protector=new 
                    PbeKeyProtector(password);
                  entry.encryptedKey=protector.encryptPrivateKey(tmp);
                  String alias=((X509Certificate)entry.certChain[0]).getSerialNumber().toString()+((X509Certificate)entry.certChain[0]).getSubjectDN().toString()+((X509Certificate)entry.certChain[0]).getIssuerDN().toString();
                  entries.put(alias.toLowerCase(), entry);
                }
              } catch(Exception parse) {}
        }
      }
      if(shroudedKeys!=null && shroudedKeys.length!=0) {
        if(foundEncryptedKeys.size()==0) {
          for(int j=0;j<shroudedKeys.length;j++)
            try {
              PrivateKeyInfo tmp = 
                new PrivateKeyInfo(shroudedKeys[j].decrypt(password));
              Certificate[] certChain = buildCertChain(reparsePrivateKey(tmp), 
                                                       generalCerts);
              ShroudedKeyEntry entry=new ShroudedKeyEntry(this);
              if(certChain!=null) {
                entry.certChain=(Certificate[])certChain.clone();
                usedCerts.add(entry.certChain[0]);
                PbeKeyProtector protector=new 
                  PbeKeyProtector(password);
                entry.encryptedKey=protector.encryptPrivateKey(tmp);
                String alias=((X509Certificate)entry.certChain[0]).getSerialNumber().toString()+((X509Certificate)entry.certChain[0]).getSubjectDN().toString()+((X509Certificate)entry.certChain[0]).getIssuerDN().toString();
                entries.put(alias.toLowerCase(), entry);
              }
            } catch(Exception parse) {
              throw new IOException(parse.getMessage());
            }
        } else if(foundEncryptedKeys.size()<shroudedKeys.length) {
          Vector toProcess=new Vector();
          for(int j=0;j<shroudedKeys.length;j++)
            toProcess.add(shroudedKeys[j]);
          Enumeration certs=foundEncryptedKeys.elements();
          while(certs.hasMoreElements()) {
            EncryptedPrivateKeyInfo tmp=(EncryptedPrivateKeyInfo)certs.nextElement();
            for(int j=0;j<toProcess.size();j++) {
              EncryptedPrivateKeyInfo cert2=(EncryptedPrivateKeyInfo)toProcess.elementAt(j);
              if(bytesEqual(tmp.encode(), cert2.encode())) {
                toProcess.remove(j);
                j=toProcess.size();
              }
            }
          }
          if(toProcess.size()!=0)
            for(int j=0;j<toProcess.size();j++)
              try {
                EncryptedPrivateKeyInfo tmp=(EncryptedPrivateKeyInfo)toProcess.elementAt(j);
                PrivateKeyInfo tmp2=new PrivateKeyInfo(tmp.decrypt(password));
                PrivateKey key = reparsePrivateKey(tmp2);
                Certificate[] certChain = buildCertChain(key, generalCerts);
                ShroudedKeyEntry entry=new ShroudedKeyEntry(this);
                if(certChain!=null) {
                  entry.certChain=(Certificate[])certChain.clone();
                  usedCerts.add(entry.certChain[0]);
                  PbeKeyProtector protector=new 
                    PbeKeyProtector(password);
                  entry.encryptedKey=protector.encryptPrivateKey(key);
                  String alias=((X509Certificate)entry.certChain[0]).getSerialNumber().toString()+((X509Certificate)entry.certChain[0]).getSubjectDN().toString()+((X509Certificate)entry.certChain[0]).getIssuerDN().toString();
                  entries.put(alias.toLowerCase(), entry);
                }
              } catch(Exception parse) {}
        }
      }
      if(generalCerts!=null && generalCerts.length!=0) {
        if(foundCerts.size()==0 && usedCerts.size()==0) {
          for(int j=0;j<generalCerts.length;j++)
            try {
              UnnamedCertificateEntry entry=new 
                UnnamedCertificateEntry(this);
              entry.certificate=generalCerts[j];
              String alias=((X509Certificate)entry.certificate).getSerialNumber().toString()+((X509Certificate)entry.certificate).getSubjectDN().toString()+((X509Certificate)entry.certificate).getIssuerDN().toString();
              entries.put(alias.toLowerCase(), entry);
            } catch(Exception parse) {
              throw new IOException(parse.getMessage());
            }
        } else if(foundCerts.size()<generalCerts.length) {
          Vector toProcess=new Vector();
          for(int j=0;j<generalCerts.length;j++)
            toProcess.add(generalCerts[j]);
          Enumeration certs=foundCerts.elements();
          while(certs.hasMoreElements()) {
            Certificate tmp=(Certificate)certs.nextElement();
            for(int j=0;j<toProcess.size();j++) {
              Certificate cert2=(Certificate)toProcess.elementAt(j);
              if(((X509Certificate)tmp).getSerialNumber().
                compareTo(((X509Certificate)cert2).
                getSerialNumber())==0 &&
                bytesEqual(tmp.getEncoded(), cert2.getEncoded())) {
                toProcess.remove(j);
                j=toProcess.size();
              }
            }
          }
          if(usedCerts.size()!=0) {
            certs=usedCerts.elements();
            while(certs.hasMoreElements()) {
              Certificate tmp=(Certificate)certs.nextElement();
              for(int j=0;j<toProcess.size();j++) {
                Certificate cert2=(Certificate)toProcess.elementAt(j);
                if(((X509Certificate)tmp).getSerialNumber().
                  compareTo(((X509Certificate)cert2).
                  getSerialNumber())==0 &&
                  bytesEqual(tmp.getEncoded(), cert2.getEncoded())) {
                  toProcess.remove(j);
                  j=toProcess.size();
                }
              }
            }
          }
          if(toProcess.size()!=0) {
            for(int j=0;j<toProcess.size();j++) {
              UnnamedCertificateEntry entry=new
                UnnamedCertificateEntry(this);
              entry.certificate=(Certificate)toProcess.elementAt(j);
              String alias=((X509Certificate)entry.certificate).getSerialNumber().toString()+((X509Certificate)entry.certificate).getIssuerDN().toString();
              entries.put(alias.toLowerCase(), entry);
            }
          }
        }
      }
    }
  }

  private PrivateKey reparsePrivateKey(PrivateKey original) throws Exception
  {
    PKCS8EncodedKeySpec encodedKey=new PKCS8EncodedKeySpec(original.getEncoded());
    KeyFactory kf = KeyFactory.getInstance(original.getAlgorithm(), strings[3]);
    return kf.generatePrivate(encodedKey);
  }

  private boolean bytesEqual(byte[] array1, byte[] array2)
  {
    if(array1.length!=array2.length)
      return false;
    for(int i=0;i<array1.length;i++)
      if(array1[i]!=array2[i])
        return false;
    return true;
  }

  private Certificate[] buildCertChain(PrivateKey key, Certificate[] certs)
    throws Exception
  {
    // Find the certificate whose public key verifies a signature made
    // with the given private key
    Signature sig=null;
    String keyAlg=key.getAlgorithm();
    boolean keyFound=false;
    Certificate mainCert=null;
    for(int i=0;keyFound==false&&i<certs.length;i++) {
      if(keyAlg.equalsIgnoreCase(strings[5]) ||
         keyAlg.equalsIgnoreCase(strings[10]))
        sig=Signature.getInstance(strings[4], strings[3]);
      else if(keyAlg.equalsIgnoreCase(strings[6]))
        sig=Signature.getInstance(strings[8], strings[3]);
      else if(keyAlg.equalsIgnoreCase(strings[7]))
        sig=Signature.getInstance(strings[9], strings[3]);
      try {
        sig.initSign(key);
        sig.update(challenge);
        byte[] signed=sig.sign();
        sig.initVerify(certs[i].getPublicKey());
        sig.update(challenge);
        if(sig.verify(signed)) {
          keyFound=true;
          mainCert=certs[i];
        }
      } catch(Exception e) {} // No match
    } // for
    if(keyFound==false)
      return null;
    try {
      mainCert.verify(mainCert.getPublicKey());
      return (new Certificate[] {mainCert});
    } catch(Exception certVerify) { // Not self-signed,
      boolean foundRoot=false;      // build chain
      int certIndex=0;
      Certificate tmp=mainCert;
      Vector result=new Vector();
      result.addElement(mainCert);
      Principal issuer=((X509Certificate)tmp).getIssuerDN();
      while(foundRoot==false&&certIndex<certs.length) {
        // Check subject of each cert for a match to the issuer
        Principal subject=((X509Certificate)certs[certIndex]).getSubjectDN();
        if(subject.equals(issuer)&&!result.contains(certs[certIndex])) {
          try {
            // Double-check signature
            ((X509Certificate)tmp).verify(((X509Certificate)certs[certIndex]).
                                                                getPublicKey());
            result.addElement(certs[certIndex]); // Found intermediate or root
            issuer=((X509Certificate)certs[certIndex]).getIssuerDN();
            if(subject.equals(issuer)) // Root
              foundRoot=true;
            tmp=certs[certIndex];
            certIndex=-1;
          } catch(Exception e) {} // Bad sig -- skip cert
        }
        certIndex++;
      } // while
      Certificate[] cc=new Certificate[result.size()];
      for(int i=0;i<cc.length;i++)
        cc[i]=(Certificate)result.elementAt(i);
      result.removeAllElements();
      return cc;
    } // try/catch
  } // buildCertChain

  private static char[] prepareChars(String original) 
  {
    char[] crypted = original.toCharArray();
    if (crypted.length==1)
      crypted[0] ^= '0';
    return crypted;
  }

  private static String xorDecode(char[] encoded) 
  {
    for (int i=0, end=encoded.length; i < end; i++)
      encoded[i] ^= (i%5 == 0) ? 'I' : (i%5 == 1) ? 'H' : (i%5 == 2) ? '^' : (i%5 == 3) ? 'V' : '0';
    return new String(encoded).intern();
  }

  private static byte[] challenge;

  static {
    String temp1 = "";
    int i1 = -1;
    int i2 = 0;

decode:
while (true) {
temp1 = xorDecode(prepareChars(temp1));
strings[i2] = temp1;
        switch (i1) {
  case 14:
        defaultDate = new Date(0L);
        challenge = xorDecode(prepareChars("")).getBytes();
        break decode;
case 0:
  i2 = 2;
  temp1 = "";
  i1 = 1;
  break;
case 1:
  i2 = 3;
  temp1 = "";
  i1 = 2;
  break;
case 2:
  i2 = 4;
  temp1 = "";
  i1 = 3;
  break;
case 3:
  i2 = 5;
  temp1 = "";
  i1 = 4;
  break;
case 4:
  i2 = 6;
  temp1 = "";
  i1 = 5;
  break;
case 5:
  i2 = 7;
  temp1 = "";
  i1 = 6;
  break;
case 6:
  i2 = 8;
  temp1 = "";
  i1 = 7;
  break;
case 7:
  i2 = 9;
  temp1 = "";
  i1 = 8;
  break;
case 8:
  i2 = 10;
  temp1 = "";
  i1 = 9;
  break;
case 9:
  i2 = 11;
  temp1 = "";
  i1 = 10;
  break;
case 10:
  i2 = 12;
  temp1 = "";
  i1 = 11;
  break;
case 11:
  i2 = 13;
  temp1 = "";
  i1 = 12;
  break;
case 12:
  i2 = 14;
  temp1 = "";
  i1 = 13;
  break;
case 13:
  i2 = 15;
  temp1 = "";
  i1 = 14;
  break;
default:
  i2 = 1;
  temp1 = "";
  i1 = 0;
}

}
}

  // A private key with its certificate chain, protected by a PbeKeyProtector
  private static class PrivateKeyEntry extends DatedEntry
  {
    byte[] encryptedKey;
    Certificate[] certChain;

    PrivateKeyEntry(PKCS12KeyStore keyStore) {}
  }

  // A private key without a friendly name, protected by a PbeKeyProtector
  private static class ShroudedKeyEntry extends DatedEntry
  {
    byte[] encryptedKey;
    Certificate[] certChain;

    ShroudedKeyEntry(PKCS12KeyStore keyStore) {}
  }

  // A trusted certificate
  private static class TrustedCertificateEntry extends DatedEntry
  {
    Certificate certificate;

    TrustedCertificateEntry(PKCS12KeyStore keyStore) {}
  }

  // A certificate without a friendly name
  private static class UnnamedCertificateEntry extends DatedEntry
  {
    Certificate certificate;

    UnnamedCertificateEntry(PKCS12KeyStore keyStore) {}
  }

  // The creation date of an entry, or null when it is unknown
  private static class DatedEntry
  {
    private Date date;

    Date getDate() { return date; }

    void setDate(Date date) { this.date = date; }
  }
}
