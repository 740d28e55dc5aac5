/*
 * Keeps private-key entries and trusted-certificate entries in an in-memory alias table, exposed
 * through the standard KeyStoreSpi engine methods, and reads and writes that table as a
 * digest-checked binary stream. Every alias lookup goes through getEntry, which tries an exact
 * match and then a case-insensitive scan, so the add, delete and query methods all share one
 * notion of alias equality. Private keys are held only in protected form: engineSetKeyEntry has
 * PbeKeyProtector encrypt them and engineGetKey decrypts them with the caller's password. Entries
 * that came from engineLoad carry a certOwner; when such an entry is replaced or deleted it moves
 * into oldEntries, which engineStore writes out ahead of the live entries.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.SecretKey;

/**
 * Methods that change the table, store it or load it synchronize on the entries map. Pure readers
 * such as engineAliases, engineGetCertificateAlias and engineSize do not take that lock.
 */
public final class JceRACFKeyStore extends KeyStoreSpi {

    /**
     * Written as the first object of every stream engineStore produces.
     */
    private static final String storeType = xorDecode(toXoredChars(""));

    /**
     * Live alias-to-entry map, also used as the lock for mutations. Keys keep the case the alias
     * had when it was added or loaded. Values are either PrivateKeyEntryRACF or
     * TrustedCertEntryRACF.
     */
    private Hashtable entries = new Hashtable();

    /**
     * Loaded entries (certOwner non-null) that were later replaced or deleted, keyed by the alias
     * passed to that call. engineLoad never clears this map. engineStore writes it before the live
     * entries.
     */
    private Hashtable oldEntries = new Hashtable();

    /**
     * Header value that engineLoad requires before it accepts a stream. engineStore writes it
     * right after the type object.
     */
    private static final int MAGIC = -825308465;

    /**
     * Stream format whose certificates all use one factory type, taken from the strings table.
     */
    private static final int VERSION_1 = 1;

    /**
     * Stream format in which each certificate is preceded by the name of its own
     * certificate-factory type.
     */
    private static final int VERSION_2 = 2;

    /**
     * Shared table of messages and names, read by index throughout. Index 2 supplies the default
     * password, 16 the preferred provider name, 19 the digest algorithm and 50 the version-1
     * certificate type. Most other indices are exception texts or method names passed to the
     * tracer.
     */
    private static final String[] strings = new String[] {
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars("")),
    xorDecode(toXoredChars(""))};

    /**
     * Tracer that is null when tracing is off. That is why every trace call in this class is
     * guarded by a null check.
     */
    private static Debug debug = Debug.getInstance(xorDecode(toXoredChars("")));

    /**
     * Class name passed as the class argument of each tracer call.
     */
    private static String debugClass = xorDecode(toXoredChars(""));

/**
 * Starts with empty entries. engineLoad fills the table from a stream, and the set methods fill it
 * in memory.
 */
public JceRACFKeyStore() {
}

/**
 * Returns the Hashtable's own key enumeration, not a copy. Aliases appear in the case they were
 * stored with, which may differ from the case a caller later uses to look them up.
 */
@Override
public Enumeration engineAliases() {
        if (debug != null) {
            debug.entry(16384L, debugClass, strings[68]);
            debug.exit(16384L, debugClass, strings[68],
                       entries.keys());
        }
		return entries.keys();
	}

/**
 * True when getEntry finds the alias exactly or ignoring case, so "Key1" matches a stored "key1".
 * A null alias throws IllegalArgumentException.
 */
@Override
public boolean engineContainsAlias(String alias) {
        if (debug != null)
            debug.entry(16384L, debugClass, strings[10], alias);
        if (alias == null) {
            IllegalArgumentException iae =
                new IllegalArgumentException(strings[1]);
            if (debug != null) {
                debug.exception(16384L, debugClass, strings[10], iae);
                debug.exit(16384L, debugClass, strings[10]);
            }
            throw iae;
        }
        boolean alias_exists = false;
        if (getEntry(alias) != null)
            alias_exists = true;
        if (debug != null)
            debug.exit(16384L, debugClass, strings[10], new Boolean(alias_exists));
        return alias_exists;
    }

    /**
     * Rejects a null alias, an empty alias and any alias longer than 32 chars, each with its own
     * IllegalArgumentException. A 32-char alias passes and a 33-char one fails.
     */
    private void checkAlias(String alias) {
        if (debug != null)
            debug.entry(16384L, debugClass, strings[11], alias);
        if (alias == null) {
            IllegalArgumentException iae =
                new IllegalArgumentException(strings[1]);
            if (debug != null) {
                debug.exception(16384L, debugClass, strings[11], iae);
                debug.exit(16384L, debugClass, strings[11]);
            }
            throw iae;
        }
        if (alias.length() < 1) {
            IllegalArgumentException iae =
                new IllegalArgumentException(strings[13]);
            if (debug != null) {
                debug.exception(16384L, debugClass, strings[11], iae);
                debug.exit(16384L, debugClass, strings[11]);
            }
            throw iae;
        }
        if (alias.length() > 32) {
            IllegalArgumentException iae =
                new IllegalArgumentException(strings[12]);
            if (debug != null) {
                debug.exception(16384L, debugClass, strings[11], iae);
                debug.exit(16384L, debugClass, strings[11]);
            }
            throw iae;
        }
        if (debug != null)
            debug.exit(16384L, debugClass, strings[11]);
    }

    /**
     * Runs only when the alias already exists, from the set methods, and throws before anything is
     * changed. The existing entry's kind must match the input: a key entry needs a key and a
     * certificate entry must not get one. The new certificate must be a non-null X509Certificate.
     * Both the new certificate and the one currently stored must be within their validity period
     * right now. inputType is spliced into each message so the caller can be identified.
     */
    private void checkEntryConsistency(String alias, PrivateKey key, 
                                       Certificate cert, String inputType) 
                throws KeyStoreException {

        HexDumpEncoder encoder = null;

        if (debug != null) {
            debug.entry(16384L, debugClass, strings[45], inputType);
            encoder = new HexDumpEncoder();
        }

        // An existing key entry cannot be overwritten by a certificate-only input, which arrives
        // with a null key.
        if ( (true == engineIsKeyEntry(alias)) && (null == key)) {
            KeyStoreException kse =
                new KeyStoreException(strings[35]
                                                         + inputType
                                                         + strings[42]
                                                         + strings[38]);
            if (debug != null) {

                debug.exception(16384L, debugClass, strings[45], kse);
                debug.exit(16384L, debugClass, strings[45], strings[43]);
            }
            throw kse;
        }
        // An existing trusted-certificate entry cannot be turned into a key entry through this
        // path.
        if ( (true == engineIsCertificateEntry(alias)) && (null != key)) {
            KeyStoreException kse =
                new KeyStoreException(strings[35]
                                                         + inputType
                                                         + strings[42]
                                                         + strings[40]);

            if (debug != null) {

                debug.exception(16384L, debugClass, strings[45], kse);
                debug.exit(16384L, debugClass, strings[45], strings[43]);
            }
            throw kse;
        }
        // Checked before the instanceof test so a null certificate gets its own message rather
        // than the not-X.509 one.
        if (null == cert) {
            KeyStoreException kse =
                new KeyStoreException(strings[35]
                                                         + inputType
                                                         + strings[42]
                                                         + strings[41]);

            if (debug != null) {

                debug.exception(16384L, debugClass, strings[45], kse);
                debug.exit(16384L, debugClass, strings[45], strings[43]);
            }
            throw kse;
        }
        // checkValidity below needs X509Certificate, so any other Certificate type is refused
        // here.
        if (!(cert instanceof X509Certificate)) {
            KeyStoreException kse =
                new KeyStoreException(strings[39]
                                                         + inputType
                                                         + strings[42]
                                                         + strings[33]);

            if (debug != null) {

                debug.exception(16384L, debugClass, strings[45], kse);
                debug.exit(16384L, debugClass, strings[45], strings[43]);
            }

            throw kse;
        }

	// Checks the incoming certificate against the current time. Expiry becomes a
	// KeyStoreException. Any other failure, such as a certificate that is not yet valid, is
	// wrapped in a RuntimeException that keeps the original as its cause.
	try {
              ((X509Certificate) cert).checkValidity();
        } catch (Exception exception) {         
            if (exception instanceof CertificateExpiredException)  {
                KeyStoreException kse =
                    new KeyStoreException(strings[35]
                        + inputType
                        + strings[42]
                        + strings[37]);

                if (debug != null) {

                    debug.exception(16384L, debugClass, strings[45], kse);
                    debug.exit(16384L, debugClass, strings[45], strings[43]);
                }

                throw kse;
            }
            RuntimeException rte =
                new RuntimeException(strings[47]
                    + inputType
                    + "", exception);

            if (debug != null) {

                debug.exception(16384L, debugClass, strings[45], rte);
                debug.exit(16384L, debugClass, strings[45], strings[34]);
            }

            throw rte;
        }

        // Applies the same validity rule to the certificate already stored under the alias. For a
        // key entry that is the first element of its chain, as returned by engineGetCertificate.
        try {
           ((X509Certificate) engineGetCertificate(alias)).checkValidity();
        } catch (Exception exception) {         
            if (exception instanceof CertificateExpiredException)  {
                KeyStoreException kse =
                    new KeyStoreException(strings[35]
                        + inputType
                        + strings[42]
                        + strings[36]);

                if (debug != null) {

                    debug.exception(16384L, debugClass, strings[45], kse);
                    debug.exit(16384L, debugClass, strings[45], strings[43]);
                }

                throw kse;
            }
            RuntimeException rte =
                new RuntimeException(strings[46]
                    + inputType
                    + "", exception);

            if (debug != null) {

                debug.exception(16384L, debugClass, strings[45], rte);
                debug.exit(16384L, debugClass, strings[45], strings[43]);
            }

            throw rte;
        }

        if (debug != null) 
            debug.exit(16384L, debugClass, strings[45], strings[44]);
    }

/**
 * Returns null for an unknown alias or for a trusted-certificate entry. For a key entry, the
 * stored bytes are parsed as EncryptedPrivateKeyInfo and handed to a PbeKeyProtector built from
 * the password.
 */
@Override
public Key engineGetKey(String alias, char[] password) 
		throws NoSuchAlgorithmException, UnrecoverableKeyException { 
        if (debug != null) {
            Object debugInputs[] = new Object[2];
            debugInputs[0] = alias;
            debugInputs[1] = password;
            debug.entry(16384L, debugClass, strings[3], debugInputs);
        }
     
        if (alias == null) {
            IllegalArgumentException iae =
                new IllegalArgumentException(strings[1]);
            if (debug != null) {
                debug.exception(16384L, debugClass, strings[3], iae);
                debug.exit(16384L, debugClass, strings[3]);
            }
            throw iae;
        }
		Key myKey = null;
		
		char[] myPassword;
        // A null password falls back to the default password from the strings table, matching what
        // engineSetKeyEntry uses when it gets a null password.
        if (password == null) {
			myPassword = strings[2].toCharArray();
		} else {
			myPassword = password;
		}
	
		Object entry = getEntry(alias);

		// Lookup is case-insensitive through getEntry. This early return skips the tracer exit
		// call.
		if (entry == null || entry instanceof TrustedCertEntryRACF) {
            return null;
		} 
		
		// Built from the caller's password, or from the default when none was given.
		PbeKeyProtector protector = 
						new PbeKeyProtector(myPassword);
		
		if( entry instanceof PrivateKeyEntryRACF) {
			byte[] protectedKey = 
                            ((PrivateKeyEntryRACF) entry).protectedKey;
			EncryptedPrivateKeyInfo encrInfo;

			// Bytes that do not parse as EncryptedPrivateKeyInfo are reported as
			// UnrecoverableKeyException, so a corrupt entry looks to the caller like an
			// unrecoverable key.
			try {
				encrInfo = 
                                    new EncryptedPrivateKeyInfo(protectedKey);
			} catch (IOException ioe)    {
     			        throw new  UnrecoverableKeyException(strings[0]);		
			}

			myKey = protector.decryptPrivateKeyInfo(encrInfo);	
		} 

        if (debug != null)
            debug.exit(16384L, debugClass, strings[3], myKey);
		
		return myKey;
	}

/**
 * Only key entries with a non-null chain yield a result. Trusted-certificate entries and unknown
 * aliases give null.
 */
@Override
public Certificate[] engineGetCertificateChain(String alias) {

        if (debug != null)
            debug.entry(16384L, debugClass, strings[65], alias);
        if (alias == null) {
            IllegalArgumentException iae =
                new IllegalArgumentException(strings[1]);
            if (debug != null) {
                debug.exception(16384L, debugClass, strings[65], iae);
                debug.exit(16384L, debugClass, strings[65]);
            }
            throw iae;
        }
        Certificate[] cert_chain = null;
        Object entry = getEntry(alias);

        // Returns a clone of the array, so a caller cannot reorder or replace the stored chain.
        // The Certificate objects themselves are shared.
        if (entry != null)
            if ((entry instanceof PrivateKeyEntryRACF)
                                && ((PrivateKeyEntryRACF) entry).chain != null)
                cert_chain = (Certificate[]) ((PrivateKeyEntryRACF) entry).chain.clone();

        if (debug != null)
            debug.exit(16384L, debugClass, strings[65], cert_chain);
        return cert_chain;
    }

/**
 * A trusted entry gives its single certificate. A key entry gives chain[0], the end-entity
 * certificate, and gives null if its chain is null.
 */
@Override
public Certificate engineGetCertificate(String alias) {

        if (debug != null)
            debug.entry(16384L, debugClass, strings[25], alias);
        if (alias == null) {
            IllegalArgumentException iae =
                new IllegalArgumentException(strings[1]);
            if (debug != null) {
                debug.exception(16384L, debugClass, strings[25], iae);
                debug.exit(16384L, debugClass, strings[25]);
            }
            throw iae;
        }
        Certificate certificate = null;
        Object entry = getEntry(alias);

        // Unknown aliases leave certificate null instead of throwing.
        if (entry != null) {
            if (entry instanceof TrustedCertEntryRACF) {
                certificate = ((TrustedCertEntryRACF) entry).cert;
            } else if ((entry instanceof PrivateKeyEntryRACF)
                                && ((PrivateKeyEntryRACF) entry).chain != null)
                certificate = ((PrivateKeyEntryRACF) entry).chain[0];
        }
        if (debug != null)
            debug.exit(16384L, debugClass, strings[25], certificate);
        return certificate;
    }

/**
 * A fresh Date is returned each time, so a caller changing it cannot alter the stored creation
 * time.
 */
@Override
public Date engineGetCreationDate(String alias) {

        if (debug != null)
            debug.entry(16384L, debugClass, strings[26], alias);
        if (alias == null) {
            IllegalArgumentException iae =
                new IllegalArgumentException(strings[1]);
            if (debug != null) {
                debug.exception(16384L, debugClass, strings[26], iae);
                debug.exit(16384L, debugClass, strings[26]);
            }
            throw iae;
        }
        Date creationDate = null;
        Object entry = getEntry(alias);

        if (entry != null) {
            if (entry instanceof TrustedCertEntryRACF) {
                // Copied through getTime rather than shared, for the same reason as the return
                // value.
                creationDate = new Date(((TrustedCertEntryRACF) entry).date.getTime());
            } else if (entry instanceof PrivateKeyEntryRACF) {
                creationDate = new Date(((PrivateKeyEntryRACF) entry).date.getTime());
            }
        }
        if (debug != null)
            debug.exit(16384L, debugClass, strings[26], creationDate);
        return creationDate;
    }

/**
 * Validates the alias and, for an existing alias, checks consistency before handing the entry to
 * the default KeyStoreSpi.engineSetEntry. That default implementation dispatches to
 * engineSetKeyEntry or engineSetCertificateEntry, so the checks in those methods run as well.
 */
@Override
public void engineSetEntry(String alias, KeyStore.Entry entry,
		KeyStore.ProtectionParameter protParam) throws KeyStoreException {
        if (debug != null) {
            Object debugInputs[] = new Object[3];
            debugInputs[0] = alias;
            debugInputs[1] = entry;
            debugInputs[2] = protParam;
            debug.entry(16384L, debugClass, strings[15], debugInputs);
        }

        checkAlias(alias);

        // Pulls the key and certificate out of the two standard entry types. Any other entry type
        // leaves both null, and the consistency check then fails on the null certificate.
        if (this.engineContainsAlias(alias)) {
            PrivateKey key = null;
            Certificate cert = null;

            if (entry instanceof KeyStore.TrustedCertificateEntry) {
                cert = ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate();
            } else if (entry instanceof KeyStore.PrivateKeyEntry) {
                key = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                cert = ((KeyStore.PrivateKeyEntry) entry).getCertificate();
            }
            this.checkEntryConsistency(alias, key, cert, strings[14]);
        }

        // For a PrivateKeyEntry the default implementation takes the password from protParam when
        // it is a PasswordProtection, then calls engineSetKeyEntry.
        super.engineSetEntry(alias, entry, protParam);

        if (debug != null)
            debug.exit(16384L, debugClass, strings[15]);
    }

/**
 * Adds or replaces a private-key entry. The order of checks is fixed: secret keys are refused
 * first, then the alias, then a null chain, an empty chain and a null key. Each of these throws
 * IllegalArgumentException. Only RSA private keys are stored; DSA keys and every other type get a
 * KeyStoreException.
 */
@Override
public void engineSetKeyEntry(String alias, Key key, 
		char[] password, Certificate[] chain) throws KeyStoreException {
        if (debug != null) {
            Object debugInputs[] = new Object[4];
            debugInputs[0] = alias;
            debugInputs[1] = key;
            debugInputs[2] = password;
            debugInputs[3] = chain;
            debug.entry(16384L, debugClass, strings[62], debugInputs);
        }
	
        // Tested before checkAlias, so a SecretKey is refused even when the alias is also invalid.
        if (key instanceof SecretKey) {
            IllegalArgumentException iae =
                new IllegalArgumentException(strings[59]);
            if (debug != null) {
                debug.exception(16384L, debugClass, strings[62], iae);
                debug.exit(16384L, debugClass, strings[62]);
            }
            throw iae;
        }

        checkAlias(alias);

        if (chain == null) {
            IllegalArgumentException iae =
                new IllegalArgumentException(strings[64]);
            if (debug != null) {
                debug.exception(16384L, debugClass, strings[62], iae);
                debug.exit(16384L, debugClass, strings[62]);
            }
            throw iae;
        }
        if (chain.length == 0) {
            IllegalArgumentException iae =
                new IllegalArgumentException(strings[61]);
            if (debug != null) {
                debug.exception(16384L, debugClass, strings[62], iae);
                debug.exit(16384L, debugClass, strings[62]);
            }
            throw iae;
        }
        if (key == null) {
            IllegalArgumentException iae =
                new IllegalArgumentException(strings[60]);
            if (debug != null) {
                debug.exception(16384L, debugClass, strings[62], iae);
                debug.exit(16384L, debugClass, strings[62]);
            }
            throw iae;
        }
        char[] myPassword;
		
        // Same default-password fallback as engineGetKey, so a key stored without a password can
        // be read back without one.
        if (password == null) {
            myPassword = strings[2].toCharArray();
        } else {
            myPassword = password;
        }

		// Only an existing alias is checked. chain[0] is the certificate whose validity and type
		// are tested.
		if (this.engineContainsAlias(alias)) {
			this.checkEntryConsistency(alias, ((PrivateKey)key), chain[0], strings[58]);
		}

		Object entryToReplace = null;
		
		PrivateKeyEntryRACF entry;

		// Creating the entry and swapping it into the map happen under one lock, so concurrent
		// setters cannot interleave the remove and the put.
		synchronized (entries) {
			// Both RSA key forms take the same path. DSA gets its own message, and any other key
			// type gets a generic one.
			if (key instanceof RSAPrivateKey || 
							key  instanceof RSAPrivateCrtKey ) {

				entry = createPrivateKeyEntry(alias, key, myPassword, 
																		chain);
			}
			else if (key instanceof DSAPrivateKey) {
				KeyStoreException kse = 
                                    new KeyStoreException(strings[63]);
                                if (debug != null) {
                                    debug.exception(16384L, debugClass, strings[62], kse);
                                    debug.exit(16384L, debugClass, strings[62]);
                                }
                                throw kse;
			}
			else  {
				KeyStoreException kse = new KeyStoreException(strings[57]);
                                if (debug != null) {
                                    debug.exception(16384L, debugClass, strings[62], kse);
                                    debug.exit(16384L, debugClass, strings[62]);
                                }
                                throw kse;
			}
			
			// Replacement works like this: look up the current entry ignoring case, keep it in
			// oldEntries if it was loaded, remove it under its stored alias, then insert the new
			// entry under the caller's alias.
			if (entry != null) {
				entryToReplace = getEntry(alias);

				if( entryToReplace != null){
					String certOwner = null;
					
					if (entryToReplace instanceof TrustedCertEntryRACF) {
						certOwner = 
                                                        ((TrustedCertEntryRACF)
                                                                 entryToReplace).certOwner;
					}
					else 	if (entryToReplace instanceof PrivateKeyEntryRACF) {
						certOwner = 
                                                        ((PrivateKeyEntryRACF)
                                                                 entryToReplace).certOwner;						
					} 
						
					// Only entries with a certOwner, that is entries read by engineLoad, are kept.
					// Entries created in memory have a null certOwner and are simply dropped.
					if (certOwner !=null ) 
						oldEntries.put(alias, entryToReplace);
					// Removal uses the stored alias, not the caller's. Example: stored "Key1" and
					// new alias "key1" would otherwise leave both keys in the map.
					entries.remove(storedAlias(entryToReplace));
				}	

				// The new entry takes the caller's case, so a later engineAliases shows "key1"
				// where it used to show "Key1".
				entries.put(alias, entry);

			} 
		}
        if (debug != null)
            debug.exit(16384L, debugClass, strings[62]);
	}

	
/**
 * Storing pre-protected key bytes is not supported. Every call throws KeyStoreException after
 * tracing.
 */
@Override
public void engineSetKeyEntry(String alias, byte[] key, 
		    Certificate[] chain) throws KeyStoreException {
        if (debug != null) {
            Object debugInputs[] = new Object[3];
            debugInputs[0] = alias;
            debugInputs[1] = key;
            debugInputs[2] = chain;
            debug.entry(16384L, debugClass, strings[62], debugInputs);
        }
        KeyStoreException kse =
            new KeyStoreException(strings[69]);

        if (debug != null) {
            debug.exception(16384L, debugClass, strings[62], kse);
            debug.exit(16384L, debugClass, strings[62]);
        }
        throw kse;
    }

    /**
     * Builds a new key entry stamped with the current time. The key is encrypted by a
     * PbeKeyProtector made from myPassword, and the caller's chain is copied. Any failure while
     * encrypting is wrapped in a KeyStoreException that keeps the cause.
     */
    private PrivateKeyEntryRACF createPrivateKeyEntry(String alias, Key key, 
				char[] myPassword, Certificate[] chain) 
                            throws KeyStoreException {

        if (debug != null) {
            Object debugInputs[] = new Object[4];
            debugInputs[0] = alias;
            debugInputs[1] = key;
            debugInputs[2] = myPassword;
            debugInputs[3] = chain;
            debug.entry(16384L, debugClass, strings[66], debugInputs);
        }
        // The same password must later be given to engineGetKey, which builds its own protector,
        // to recover the key.
        PbeKeyProtector protector = new PbeKeyProtector(myPassword);
        PrivateKeyEntryRACF entry = new PrivateKeyEntryRACF();

        entry.alias = new String(alias);
        // A null certOwner keeps this entry out of oldEntries if it is later replaced or deleted.
        entry.certOwner = null;
        entry.date = new Date();
        try {
            // The cast is needed because the protector takes a PrivateKey. engineSetKeyEntry only
            // reaches here with RSA private keys.
            entry.protectedKey = 
                protector.encryptPrivateKey((PrivateKey) key);
        } catch (Exception e) {
            KeyStoreException kse =
                new KeyStoreException(strings[67], e);

            if (debug != null) {
                debug.exception(16384L, debugClass, strings[66], e);
                debug.exception(16384L, debugClass, strings[66], kse);
                debug.exit(16384L, debugClass, strings[66]);
            }

            throw kse;
        }

        // Shallow copy: later changes to the caller's array do not reach the entry.
        entry.chain = (Certificate[]) chain.clone();
        if (debug != null)
            debug.exit(16384L, debugClass, strings[66], entry);
        return entry;
    }

    // Looks the alias up exactly first, then ignoring case.
    private Object getEntry(String alias) {
        if (debug != null)
            debug.entry(16384L, debugClass, strings[28], alias);
        // The exact hit is tried first because it costs one hash lookup. The fallback scans every
        // key.
        Object entry = entries.get(alias);
	
        if (entry == null) {
            Enumeration e = entries.keys();
            for (; e.hasMoreElements();) {
                String storedAlias = (String) e.nextElement();

                if (debug != null) 
                    debug.text(16384L, debugClass, strings[29], storedAlias);
                    
                // When several stored aliases differ only in case, the first one the Hashtable
                // enumerates wins, and that order is not defined.
                if (alias.compareToIgnoreCase(storedAlias) == 0) {
                    entry = entries.get(storedAlias);
                    if (debug != null)
                        debug.exit(16384L, debugClass, strings[32], entry);
                    return entry;
                }
            }
            if (debug != null)
                debug.exit(16384L, debugClass, strings[30], null);

            return null;
        } 

        if (debug != null)
            debug.exit(16384L, debugClass, strings[31], entry);

        return entry;
    }

    // The alias under which an entry is stored; getEntry finds it ignoring case.
    private static String storedAlias(Object entry) {
        if (entry instanceof TrustedCertEntryRACF)
            return ((TrustedCertEntryRACF) entry).alias;
        // Anything that is not a trusted-certificate entry is cast as a key entry. Callers only
        // pass values taken from entries.
        return ((PrivateKeyEntryRACF) entry).alias;
    }

    /**
     * Starts the integrity digest for store and load. It first tries the preferred provider and
     * falls back to any provider on NoSuchProviderException. It then feeds in the password and a
     * fixed string from the table, encoded with the charset named there. Store and load must use
     * the same password so both sides start from identical digest state.
     */
    private MessageDigest createDigest(char[] password) 
			throws NoSuchAlgorithmException, UnsupportedEncodingException {

        if (debug != null)
            debug.entry(16384L, debugClass, strings[17], password);

        MessageDigest md = null;
		
        try{
        	md = MessageDigest.getInstance(strings[19], strings[16]);
        } catch (NoSuchProviderException nspe)  {
        	md = MessageDigest.getInstance(strings[19]);
        }
		
        // Each char becomes two bytes, high byte first. For example, 'A' (0x0041) becomes 0x00
        // then 0x41, so a 3-char password gives a 6-byte buffer.
        byte b[] = new byte[password.length * 2];
        int    n = 0;
		
        for (int i = 0; i < password.length; i++) {
             b[n++] = (byte) (password[i] >> 8);
             b[n++] = (byte) password[i];
        }		
        md.update(b);
		
        // Zeroes the temporary byte copy of the password once the digest has absorbed it. The
        // caller's char array is not touched.
        for (int i = 0; i < b.length; i++)
             b[i] = 0;
			
        // Absorbed after the password, so the same password with a different fixed string would
        // give a different digest.
        md.update(strings[18].getBytes(strings[20]));	
        if (debug != null)
            debug.exit(16384L, debugClass, strings[17], md);
        return md;
    }
	
/**
 * Adds or replaces a trusted-certificate entry. A certificate can only replace another trusted
 * certificate; an existing key entry causes a KeyStoreException.
 */
@Override
public void engineSetCertificateEntry(String alias, Certificate cert) 
						throws KeyStoreException {

        if (debug != null)
            debug.entry(16384L, debugClass, strings[6], alias, cert);
        // All checks and the swap run under the entries lock, unlike engineSetKeyEntry, which
        // validates before locking.
        synchronized (entries) {
			checkAlias(alias); 
		
			// For an existing alias this runs before the null-certificate test. In that case a
			// null certificate is reported as a KeyStoreException rather than an
			// IllegalArgumentException.
			if (this.engineContainsAlias(alias)) {
				checkEntryConsistency(alias, 
									null, 
									cert,
									strings[8]);
			}
			// Reached with a null certificate only when the alias was new.
			if (cert == null) {
                            IllegalArgumentException iae =
                                new IllegalArgumentException(strings[5]);
                            if (debug != null) {
                                debug.exception(16384L, debugClass, strings[7], iae);
                                debug.exit(16384L, debugClass, strings[7]);
                            }
                            throw iae;

			}

			// Case-insensitive lookup, so "Root" replaces a stored "root".
			Object entryToReplace = getEntry(alias);
			
			// A key entry with a null key would already fail in checkEntryConsistency. This test
			// also covers any non-trusted entry.
			if (entryToReplace != null && !(entryToReplace instanceof TrustedCertEntryRACF)) {
				KeyStoreException kse =
                                    new KeyStoreException(strings[9]);

                                if (debug != null) {
                                    debug.exception(16384L, debugClass, strings[7], kse);
                                    debug.exit(16384L, debugClass, strings[7]);
                                }
                                throw kse;
			}

			TrustedCertEntryRACF entry = new TrustedCertEntryRACF();
	
			entry.alias = new String(alias);
			entry.certOwner = null;
			entry.date = new Date();
			entry.cert = cert;

			// The cast is valid because the previous test threw for every other entry type. Only
			// loaded entries, which have a certOwner, are kept in oldEntries.
			if (entryToReplace != null && 
									((TrustedCertEntryRACF) entryToReplace).certOwner != null ) 
							oldEntries.put(alias, entryToReplace);
			// Removed under its stored alias, then reinserted under the caller's alias, as in
			// engineSetKeyEntry.
			if (entryToReplace != null)
				entries.remove(storedAlias(entryToReplace));
			 entries.put(alias, entry);			
		}
        if (debug != null)
            debug.exit(16384L, debugClass, strings[7]);
	}

/**
 * Deleting an unknown alias does nothing and does not throw. Only a null alias is an error.
 */
@Override
public void engineDeleteEntry(String alias) throws KeyStoreException {
        if (debug != null)
            debug.entry(16384L, debugClass, strings[23], alias);
        if (alias == null) {
            IllegalArgumentException iae =
                new IllegalArgumentException(strings[1]);
            if (debug != null) {
                debug.exception(16384L, debugClass, strings[23], iae);
                debug.exit(16384L, debugClass, strings[23]);
            }
            throw iae;
        }

        synchronized (entries) {

			Object certToBeDeleted = getEntry(alias);

			// A loaded entry is kept in oldEntries under the caller's alias, so engineStore still
			// writes it. An entry created in memory is discarded.
			if (certToBeDeleted != null ) {
				String certOwner = null;
					
				if (certToBeDeleted instanceof TrustedCertEntryRACF) {
					certOwner = 
                                                ((TrustedCertEntryRACF)
                                                         certToBeDeleted).certOwner;

				}
				else 	if (certToBeDeleted instanceof PrivateKeyEntryRACF) {
					certOwner = 
                                                ((PrivateKeyEntryRACF)
                                                         certToBeDeleted).certOwner;						
				}		
				if (certOwner != null )
                                    oldEntries.put(alias, certToBeDeleted);
				// The map key may differ in case from alias, so the entry's own stored alias is
				// used.
				entries.remove(storedAlias(certToBeDeleted));				
			}
                    }
        if (debug != null)
            debug.exit(16384L, debugClass, strings[23]);
    }
	
    
/**
 * True only for a key entry, found ignoring case. An unknown alias gives false.
 */
@Override
public boolean engineIsKeyEntry(String alias) {
        if (debug != null)
            debug.entry(16384L, debugClass, strings[24], alias);
        if (alias == null) {
            IllegalArgumentException iae =
                new IllegalArgumentException(strings[1]);
            if (debug != null) {
                debug.exception(16384L, debugClass, strings[24], iae);
                debug.exit(16384L, debugClass, strings[24]);
            }
            throw iae;
        }
        boolean is_key_entry = false;
        Object entry = getEntry(alias);

        if (entry != null && entry instanceof PrivateKeyEntryRACF)
            is_key_entry = true;
        if (debug != null)
            debug.exit(16384L, debugClass, strings[24], is_key_entry);
        return is_key_entry;
    }

/**
 * True only for a trusted-certificate entry, found ignoring case.
 */
@Override
public boolean engineIsCertificateEntry(String alias) {

        if (debug != null)
            debug.entry(16384L, debugClass, strings[4], alias);
        if (alias == null) {
            IllegalArgumentException iae =
                new IllegalArgumentException(strings[1]);
            if (debug != null) {
                debug.exception(16384L, debugClass, strings[4], iae);
                debug.exit(16384L, debugClass, strings[4]);
            }
            throw iae;
        }
        boolean is_cert_entry = false;
        Object entry = getEntry(alias);

        if (entry != null && entry instanceof TrustedCertEntryRACF)
            is_cert_entry = true;
        if (debug != null)
            debug.exit(16384L, debugClass, strings[4], is_cert_entry);
        return is_cert_entry;
    }

/**
 * Returns the first alias, in Hashtable order, whose trusted certificate or chain[0] equals cert.
 * Entries in oldEntries are not searched. A null cert matches nothing, so null is returned.
 */
@Override
public String engineGetCertificateAlias(Certificate cert) {
        if (debug != null)
            debug.entry(16384L, debugClass, strings[27], cert);
        // Iterates the live map without taking the entries lock.
        for (Enumeration e = entries.keys(); e.hasMoreElements();) {
            String alias = (String) e.nextElement();
            Object entry = entries.get(alias);
            Certificate entry_cert;

            if (entry instanceof TrustedCertEntryRACF)
                entry_cert = ((TrustedCertEntryRACF) entry).cert;
            else if ((entry instanceof PrivateKeyEntryRACF)
                                && ((PrivateKeyEntryRACF) entry).chain != null)
                entry_cert = ((PrivateKeyEntryRACF) entry).chain[0];
            else
                continue;
            // Uses Certificate.equals. For X.509 certificates that compares encoded forms, not
            // object identity.
            if (entry_cert.equals(cert)) {
                if (debug != null)
                    debug.exit(16384L, debugClass, strings[27], alias);
                return alias;
            }
        }
        if (debug != null)
            debug.exit(16384L, debugClass, strings[27], null);

        return null;
    }

/**
 * Counts live entries only. oldEntries is not included.
 */
@Override
public int engineSize() {
        if (debug != null) {
            debug.entry(16384L, debugClass, strings[56]);
            debug.exit(16384L, debugClass, strings[56], entries.size());
        }

        return entries.size();
    }

/**
 * Writes the table through an ObjectOutputStream wrapped in a DigestOutputStream. The sequence is
 * the type object, MAGIC, VERSION_1, the two map sizes, each oldEntries value, each entries value,
 * and then the digest bytes. A null stream throws IllegalArgumentException. A null password uses
 * the default from the table.
 */
@Override
public void engineStore(OutputStream stream, char[] password)
		throws IOException, NoSuchAlgorithmException, CertificateException {

        if (debug != null)
            debug.entry(16384L, debugClass, strings[21], stream, password);
        MessageDigest md = null;
		
        if (stream == null) {
            IllegalArgumentException iae =
                new IllegalArgumentException(strings[22]);
            if (debug != null) {
                debug.exception(16384L, debugClass, strings[21], iae);
                debug.exit(16384L, debugClass, strings[21]);
            }
            throw iae;
        }	
		
        // Held for the whole write, so no entry can be added or removed partway through.
        synchronized(entries) {
			char[] myPassword=null;
			
            if (password == null) {
                myPassword = strings[2].toCharArray();
            } else {
                // Clones the password so the caller's array cannot change while the digest is set
                // up.
                myPassword = (char[])password.clone();
            }

            md = createDigest(myPassword);

            // Each byte written, including the ObjectOutputStream's own stream header, passes
            // through the digest.
            ObjectOutputStream oos = 
			new ObjectOutputStream(new DigestOutputStream(stream, md));
			
            oos.writeObject(storeType);
            oos.writeInt(MAGIC);
            oos.writeInt(VERSION_1);

            // oldEntries goes first in both the counts and the entry records.
            oos.writeInt(oldEntries.size());
			
            oos.writeInt(entries.size());

            for (Enumeration e = oldEntries.keys(); e.hasMoreElements();) {
				String alias = (String)e.nextElement();
                Object entry = oldEntries.get(alias);
	
                oos.writeObject(entry);
            }
			
            for (Enumeration e = entries.keys(); e.hasMoreElements();) {
            	String alias = (String)e.nextElement();
                Object entry = entries.get(alias);
	
                oos.writeObject(entry);
            }

            // Flushes first so every buffered byte reaches the DigestOutputStream before the
            // digest is finalized. Otherwise the digest would miss the tail of the data.
            oos.flush();
            // digest() also resets md, so the digest bytes written next are not part of the value
            // just computed.
            byte[] computed = md.digest();

            // Write out the digest.
            oos.write(computed);
            oos.flush();
        }
        if (debug != null)
            debug.exit(16384L, debugClass, strings[21]);
    }

/**
 * Replaces the live table with records parsed from the stream. The header is two ints (magic and
 * version), then a record count, then the records, then a digest. oldEntries is left as it was. A
 * null stream returns with the table unchanged. A null password skips the digest check entirely.
 */
@Override
public void engineLoad(InputStream stream, char[] password)
	throws IOException, NoSuchAlgorithmException, CertificateException {

        if (debug != null)
            debug.entry(16384L, debugClass, strings[53], stream, password);
        synchronized(entries) {
            DataInputStream dis = null;
			MessageDigest md = null;
		
            CertificateFactory cf = null;
            Hashtable cfs = null;
            int size = 0;
		
            PrivateKeyEntryRACF privateKey = null;
            TrustedCertEntryRACF trustedCert = null;


            if (stream == null) {
                return;
			}

            // With a password, every byte read from here on feeds the digest, including magic and
            // version.
            if (password != null) {
                md = createDigest(password);
                dis = new DataInputStream(new DigestInputStream(stream, md));
            } else {
                dis = new DataInputStream(stream);
            }

            int magic = dis.readInt();
            int version = dis.readInt();

            // Any other magic value, or a version outside 1 to 2, fails before anything is
            // cleared. A bad header therefore leaves the current entries intact.
            if (magic != MAGIC || (version != VERSION_1 && version != VERSION_2)) {
                throw new IOException(strings[54]);
            }

            // Version 1 uses one factory for every certificate. Version 2 resolves a factory per
            // certificate and caches it by type name in cfs.
            if (version == VERSION_1)  {
                try { 
                    cf = CertificateFactory.getInstance(strings[50], strings[16]);
                } catch (NoSuchProviderException nspe)  {
                    cf = CertificateFactory.getInstance(strings[50]);
                }
            } else {
                // Set up a HashTable so that it's not necessary to keep on getting the factory.
                cfs = new Hashtable(3);
            }

            // Cleared only after the header passes. A failure while reading records leaves the
            // records read so far in the table.
            entries.clear();

            size = dis.readInt();

            for (int i = 0; i < size; i++) {
                int type = dis.readInt();

                // Type 1 record layout: alias UTF, certOwner UTF, creation time as a long, key
                // length then key bytes, chain length, and then, for each certificate, an optional
                // factory type (version 2), length and bytes.
                if (type == 1) {
                    privateKey = new PrivateKeyEntryRACF();
                    String alias = dis.readUTF();

                    privateKey.alias = new String(alias);
                    // A loaded entry always gets a non-null certOwner. Replacing or deleting it
                    // later therefore moves it to oldEntries.
                    privateKey.certOwner = new String(dis.readUTF());

                    privateKey.date = new Date(dis.readLong());

                    try {
                        // The length comes from the stream. A negative value or an allocation
                        // failure is turned into an IOException with the same message.
                        privateKey.protectedKey = readBytes(dis, dis.readInt(), strings[55]);
                    } catch (OutOfMemoryError oome) {
                        throw new IOException(strings[55]);
                    }

                    int chainLength = dis.readInt();
                    // A chain length of 0 is accepted and gives an empty chain array.
                    if (chainLength < 0) {
                        throw new IOException(strings[48]);
                    }
                    ArrayList chainList = new ArrayList();

                    for (int i2 = 0; i2 < chainLength; i2++) {
                        // Factories are looked up by type name with the preferred provider,
                        // falling back to any provider, and cached so each type is resolved once
                        // per load.
                        if (version == VERSION_2) {
                            // Get the particular Certificate Factory from the HashTable
                            String factoryType = dis.readUTF();
                            if (cfs.containsKey(factoryType))
                                cf = (CertificateFactory)cfs.get(factoryType);
                            else {
                                try {
                                    cf = CertificateFactory.getInstance(factoryType, strings[16]);
                                } catch (NoSuchProviderException nspe) {
                                    cf = CertificateFactory.getInstance(factoryType);
                                }
                                cfs.put(factoryType, cf);
                            }
                        }
                        byte b[];
                        try {
                            b = readBytes(dis, dis.readInt(), strings[49]);
                        } catch (OutOfMemoryError oome) {
                            throw new IOException(strings[49]);
                        }

                        ByteArrayInputStream byteStream = new ByteArrayInputStream(b);
                        // Each certificate is parsed from its own byte array, so the factory
                        // cannot read past that certificate's length.
                        chainList.add(cf.generateCertificate(byteStream));	
                        byteStream.close();
                    }

                    // An empty list gives an empty array, not null.
                    privateKey.chain = (Certificate[]) chainList.toArray(new Certificate[chainList.size()]);

                    entries.put(alias, privateKey);

                } else if (type == 2) {
                    trustedCert = new TrustedCertEntryRACF();
                    String alias = dis.readUTF();

                    trustedCert.alias = new String(alias);
                    trustedCert.certOwner = new String(dis.readUTF());
                    trustedCert.date = new Date(dis.readLong());
                    // Type 2 record layout: alias, certOwner and date as for keys, then one
                    // certificate with an optional factory type.
                    if (version == VERSION_2) {
                        // Get the particular Certificate Factory from the HashTable
                        String factoryType = dis.readUTF();
                        if (cfs.containsKey(factoryType))
                            cf = (CertificateFactory)cfs.get(factoryType);
                        else {
                            try {
                                cf = CertificateFactory.getInstance(factoryType, strings[16]);
                            } catch (NoSuchProviderException nspe) {
                                cf = CertificateFactory.getInstance(factoryType);
                            }
                            cfs.put(factoryType, cf);
                        }
                    }
                    byte b[];
                    try {
                        b = readBytes(dis, dis.readInt(), strings[49]);
                    } catch (OutOfMemoryError oome) {
                        throw new  IOException(strings[49]);
                    }

                    ByteArrayInputStream byteStream = new ByteArrayInputStream(b);
                    trustedCert.cert = cf.generateCertificate(byteStream);
                    byteStream.close();
                    // A later record with the same alias overwrites this one in the map.
                    entries.put(alias, trustedCert);
                } else {
                    // Any type other than 1 or 2 aborts the load with an IOException.
                    throw new IOException(strings[51]);					
                }
            }

            // The digest is computed before the trailing bytes are read. The stored value is read
            // as the same number of bytes and compared byte by byte, and the first mismatch throws
            // IOException.
            if (password != null) {
                byte computed[] = md.digest();
                byte pky[] = new byte[computed.length];

                // readFully throws EOFException if the stream ends before a full digest is read.
                dis.readFully(pky);

                for (int i = 0; i < computed.length; i++) {
                    if (computed[i] != pky[i]) {
                        throw new IOException(strings[52]);
                    }
                }
            }
        }
        if (debug != null)
            debug.exit(16384L, debugClass, strings[53]);
        return;
    }

    /**
     * Reads exactly length bytes in chunks of at most 8192. A forged large length therefore does
     * not force one huge allocation before any data arrives. Example: 20000 is read as 8192, 8192
     * and 3616. A length of 0 gives an empty array. A negative length throws IOException with the
     * given message, and a short stream throws EOFException.
     */
    private static byte[] readBytes(DataInputStream dis, int length, String message)
            throws IOException {
        if (length < 0) {
            throw new IOException(message);
        }
        // The buffer is never larger than the data, so small reads allocate small buffers.
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            dis.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * toCharArray returns a fresh array, so the in-place XOR in xorDecode never touches the
     * literal. Only a one-char string gets the extra XOR with 0x30. Combined with the position-0
     * key of 115 in xorDecode, its single char ends up XORed with 67.
     */
    private static char[] toXoredChars(String s) {
        final char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x30;
        }
        return cs;
    }

    // XORs each char with a key that cycles every five positions.
    private static String xorDecode(char[] xc) {
        final int xl = xc.length;
        for (int i = 0; i < xl; ++i) {
            int key;
            // Position i uses key i % 5. For example, position 6 uses index 1, key 83.
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 48;
                    break;
            }
            xc[i] ^= key;
        }
        // Interned, so equal results share one String instance.
        return new String(xc).intern();
    }
}
