/*
 * Protects keys with a password. encryptPrivateKey encrypts a private key's encoding under a fresh
 * 8-byte salt and 20 iterations and returns a DER EncryptedPrivateKeyInfo. decryptPrivateKeyInfo
 * accepts two algorithm OIDs: pbeOid goes back through the PBE cipher using the stored salt and
 * count, while legacyPbeOid goes through unwrapKeyBytes, a digest-driven XOR stream with a
 * trailing integrity check. Either way the plaintext becomes a key through a KeyFactory. sealKey
 * and unsealKey do the same job for any Key via SealedObject. The caller's password array is kept
 * as given, not copied.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

final class PbeKeyProtector {

    /**
     * The two algorithm OIDs decryptPrivateKeyInfo accepts; encryptPrivateKey only ever writes
     * pbeOid.
     */
    private static final String pbeOid;
    private static final String legacyPbeOid;
    /**
     * Used only when encrypting; decryption reads the count back from the stored parameters.
     */
    private final static int pbeIterationCount = 20;
    /**
     * Sizes both the leading salt and the trailing integrity digest in the legacy layout read by
     * unwrapKeyBytes.
     */
    private final static int digestLength = 20;
    private char[] password;
    /**
     * Set only inside unwrapKeyBytes and zeroed and nulled there once the integrity digest has
     * consumed it.
     */
    private byte[] passwordBytes;
    private static Provider provider;

    /**
     * Filled by the static block below; callers pick entries by index.
     */
    private static final String stringTable[] = new String[11];

    static {
	pbeOid = unmask("");
	legacyPbeOid = unmask("");
	for (int i = 0; i < stringTable.length; i++) {
	    stringTable[i] = unmask("");
	}
    }

    static {
	// Static initializers run in textual order, so stringTable is already filled when this
	// provider lookup reads it.
	provider = Security.getProvider(stringTable[4]);
    }

    // strings are stored XOR-masked with a repeating five-value key
    private static String unmask(String masked) {
	char dst[] = masked.toCharArray();

	for (int i = 0, l = dst.length; i < l; i++)
	    switch (i % 5) {
		case 0:
		    dst[i] = (char)(dst[i] ^ 17);
		    break;
		case 1:
		    dst[i] = (char)(dst[i] ^ 33);
		    break;
		case 2:
		    dst[i] = (char)(dst[i] ^ 35);
		    break;
		case 3:
		    dst[i] = (char)(dst[i] ^ 19);
		    break;
		default:
		    dst[i] = (char)(dst[i] ^ 36);
		    break;
	    }

	return new String(dst).intern();
    }

    PbeKeyProtector(char[] password) {
	if (password == null) {
	    // A null password is rejected here so later calls can read password.length without checks.
	    throw new IllegalArgumentException(stringTable[9]);
	}
	this.password = password;
    }

    @Override
    protected void finalize() {
	// Zeroes passwordBytes if a call left it set when the object is finalized.
	if (passwordBytes != null) {
	    Arrays.fill(passwordBytes, (byte)0);
	    passwordBytes = null;
	}
    }

    byte[] encryptPrivateKey(PrivateKey key) throws Exception {
	SecureRandom random = null;
	try {
	    // Falls back to the default SecureRandom when the named algorithm is unavailable.
	    random = SecureRandom.getInstance(stringTable[1]);
	} catch (NoSuchAlgorithmException e) {
	    random = new SecureRandom();
	}
	byte[] salt = new byte[8];
	random.nextBytes(salt);
	PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, pbeIterationCount);
	PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
	PBEKey pbeKey = new PBEKey(pbeKeySpec, stringTable[0]);
	Arrays.fill(pbeKeySpec.getPassword(), ' ');
	PBEWithMD5AndTripleDESCipher cipher = new PBEWithMD5AndTripleDESCipher();
	// Initializes the cipher SPI directly with a null SecureRandom.
	cipher.engineInit(Cipher.ENCRYPT_MODE, pbeKey, pbeSpec, null);
	byte[] encodedKey = key.getEncoded();
	byte[] encryptedKey = cipher.engineDoFinal(encodedKey, 0, encodedKey.length);

	// Encodes the same salt and iteration count into the AlgorithmId, so decryptPrivateKeyInfo can
	// rebuild the PBEParameterSpec from it.
	PBEParameters pbeParams = new PBEParameters();
	pbeParams.engineInit(pbeSpec);
	AlgorithmId algId = new AlgorithmId(pbeOid, pbeParams.engineGetEncoded());
	EncryptedPrivateKeyInfo encryptedKeyInfo = new EncryptedPrivateKeyInfo(algId,
										encryptedKey);
	DerOutputStream encryptedKeyDER = new DerOutputStream();
	encryptedKeyInfo.encode(encryptedKeyDER);
	return encryptedKeyDER.toByteArray();
    }

    Key decryptPrivateKeyInfo(EncryptedPrivateKeyInfo encryptedKeyInfo)
	throws UnrecoverableKeyException, NoSuchAlgorithmException {

	try {
	    String encryptAlgOID = encryptedKeyInfo.getAlgorithmId().getOID().toString();

	    // Any other OID fails at once with UnrecoverableKeyException.
	    if ((!encryptAlgOID.equals(pbeOid)) && (!encryptAlgOID.equals(legacyPbeOid))) {
		throw new UnrecoverableKeyException(stringTable[8]);
	    }

	    byte[] plainKey;

	    if (encryptAlgOID.equals(legacyPbeOid)) {
		// The legacy format carries no AlgorithmId parameters; its salt is the first bytes of the
		// encrypted data.
		plainKey = unwrapKeyBytes(encryptedKeyInfo.getEncryptedData());
	    } else {
		PBEParameters pbeParams = new PBEParameters();
		pbeParams.engineInit(encryptedKeyInfo.getAlgorithmId().getParameters());
		// The parameter spec class is loaded by name, so a failed lookup surfaces as
		// ClassNotFoundException and is converted below.
		PBEParameterSpec pbeSpec =
		    (PBEParameterSpec) pbeParams.engineGetParameterSpec(Class.forName(stringTable[7]));

		PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
		PBEKey pbeKey = new PBEKey(pbeKeySpec, stringTable[0]);
		Arrays.fill(pbeKeySpec.getPassword(), ' ');
		PBEWithMD5AndTripleDESCipher cipher = new PBEWithMD5AndTripleDESCipher();
		cipher.engineInit(Cipher.DECRYPT_MODE, pbeKey, pbeSpec, null);
		plainKey = cipher.engineDoFinal(encryptedKeyInfo.getEncryptedData(), 0,
						encryptedKeyInfo.getEncryptedData().length);
	    }

	    // Parses the plaintext to learn the key's own algorithm OID, which chooses the KeyFactory.
	    PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(plainKey);
	    String privateKeyAlgoOID = privateKeyInfo.getAlgorithmId().getOID().toString();

	    KeyFactory kFactory = null;

	    try {
		// Tries provider stringTable[4] first; if it lacks the algorithm, stringTable[2] is tried,
		// while a missing first provider becomes a RuntimeException.
		kFactory = KeyFactory.getInstance(privateKeyAlgoOID, stringTable[4]);
	    } catch (NoSuchProviderException e) {
		throw new RuntimeException(e.getMessage());
	    } catch (NoSuchAlgorithmException e) {
		try {
		    kFactory = KeyFactory.getInstance(privateKeyAlgoOID, stringTable[2]);
		} catch (NoSuchProviderException e2) {
		}
	    }

	    return kFactory.generatePrivate(new PKCS8EncodedKeySpec(plainKey));
	} catch (IOException e) {
	    throw new UnrecoverableKeyException(e.getMessage());
	} catch (ClassNotFoundException e) {
	    throw new UnrecoverableKeyException(e.getMessage());
	} catch (NoSuchPaddingException e) {
	    throw new UnrecoverableKeyException(e.getMessage());
	} catch (IllegalBlockSizeException e) {
	    throw new UnrecoverableKeyException(e.getMessage());
	} catch (InvalidParameterException e) {
	    throw new UnrecoverableKeyException(e.getMessage());
	} catch (InvalidAlgorithmParameterException e) {
	    throw new UnrecoverableKeyException(e.getMessage());
	} catch (InvalidParameterSpecException e) {
	    throw new UnrecoverableKeyException(e.getMessage());
	} catch (InvalidKeyException e) {
	    throw new UnrecoverableKeyException(e.getMessage());
	} catch (InvalidKeySpecException e) {
	    throw new UnrecoverableKeyException(e.getMessage());
	} catch (BadPaddingException e) {
	    throw new UnrecoverableKeyException(e.getMessage());
	}
    }

    /**
     * Reverses the legacy wrap. The input is laid out as salt (digestLength bytes), ciphertext,
     * then an integrity digest. The keystream K is a chain of digests, each over passwordBytes
     * followed by the previous output, starting from the salt. XORing K with the ciphertext gives
     * the key bytes. A digest of passwordBytes then the key bytes must match the trailing bytes.
     */
    byte[] unwrapKeyBytes(byte[] encryptedKey) throws UnrecoverableKeyException,
    NoSuchAlgorithmException {
	MessageDigest sha1 = null;
	try {
	    // Same provider order as the KeyFactory lookup; if the second provider is missing too,
	    // NoSuchAlgorithmException is thrown.
	    sha1 = MessageDigest.getInstance(stringTable[5], stringTable[4]);
	} catch (NoSuchProviderException e) {
	    throw new RuntimeException(e.getMessage());
	} catch (NoSuchAlgorithmException e) {
	    try {
		sha1 = MessageDigest.getInstance(stringTable[5], stringTable[2]);
	    } catch (NoSuchProviderException e2) {
		throw new NoSuchAlgorithmException(stringTable[3]);
	    }
	}

	// the first digest-length bytes are the salt
	byte[] salt = new byte[digestLength];
	System.arraycopy(encryptedKey, 0, salt, 0, salt.length);
	// Strips the salt and the trailing digest; for a 105-byte input this leaves 105 - 20 - 20 = 65
	// ciphertext bytes.
	int totalNumBytes = encryptedKey.length -
	    digestLength - digestLength;
	int numBlocks = totalNumBytes / digestLength;
	// Rounds up so a partial final block still gets keystream: 65 bytes gives 3 full blocks plus
	// one, so 4 rounds.
	if ((totalNumBytes % digestLength) != 0) {
	    numBlocks++;
	}
	byte[] unwrappedKey = new byte[totalNumBytes];
	System.arraycopy(encryptedKey, digestLength, unwrappedKey, 0,
			 unwrappedKey.length);

	byte[] K = new byte[unwrappedKey.length];
	int toBeCopied = -1, copied = 0;
	byte[] bytesA = salt;

	// convert the password to bytes
	passwordBytes = new byte[password.length * 2];
	int n = 0;
	// Each char becomes two bytes, high byte first, so 'A' (0x0041) yields 0x00, 0x41.
	for (int i = 0; i < password.length; i++) {
	    passwordBytes[n++] = (byte) (password[i] >> 8);
	    passwordBytes[n++] = (byte) (password[i]);
	}

	// begin computing K
	for (int i = 0; i < numBlocks; i++) {
	    sha1.update(passwordBytes);
	    // Each digest feeds the next round, chaining the keystream from the salt.
	    bytesA = sha1.digest(bytesA);
	    sha1.reset();
	    // Every round but the last copies a whole digest into K.
	    if (i < (numBlocks - 1)) {
		// copy a full digest into K
		System.arraycopy(bytesA, 0, K, copied, bytesA.length);
		toBeCopied += bytesA.length;
		copied += bytesA.length;
	    } else {
		// last round we copy only as many bytes as are left to be
		// copied into K
		toBeCopied = K.length - copied;
		System.arraycopy(bytesA, 0, K, copied, toBeCopied);
	    }
	}

	// now we generate the key - by XORing the cipherText with the computed K
	byte[] keyBytes = new byte[unwrappedKey.length];
	for (int i = 0; i < keyBytes.length; i++) {
	    keyBytes[i] = (byte) (unwrappedKey[i] ^ K[i]);
	}

	// verify the integrity digest that follows the ciphertext
	sha1.update(passwordBytes);
	// passwordBytes is cleared as soon as the integrity digest has absorbed it, before the key
	// bytes are hashed.
	Arrays.fill(passwordBytes, (byte)0);
	passwordBytes = null;
	sha1.update(keyBytes);
	byte[] integrityHash = sha1.digest();
	sha1.reset();
	for (int i = 0; i < integrityHash.length; i++) {
	    // The expected digest starts right after the ciphertext, at offset digestLength +
	    // totalNumBytes; any byte mismatch throws.
	    if (integrityHash[i] != encryptedKey[digestLength + totalNumBytes + i]) {
		throw new UnrecoverableKeyException( stringTable[6]);
	    }
	}


	return keyBytes;
    }

    /**
     * A fresh random salt is drawn on each call; SealedObject stores the cipher's parameters, and
     * unsealKey reads them back to decrypt.
     */
    SealedObject sealKey(Key key) throws Exception {
	SecureRandom random;

	try {
	    random = SecureRandom.getInstance(stringTable[1]);
	} catch (NoSuchAlgorithmException e) {
	    random = new SecureRandom();
	}
	byte[] salt = new byte[8];
	random.nextBytes(salt);
	PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, pbeIterationCount);
	PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
	PBEKey pbeKey = new PBEKey(pbeKeySpec, stringTable[0]);
	Arrays.fill(pbeKeySpec.getPassword(), ' ');

	PBEWithMD5AndTripleDESCipher cipher = new PBEWithMD5AndTripleDESCipher();


	Cipher outerCipher;
	// Wraps the cipher SPI in a Cipher, which SealedObject needs.
	outerCipher = new CipherForKeyProtector(cipher, provider, stringTable[0]);
	outerCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeSpec);

	return new SealedObject(key, outerCipher);
    }

    Key unsealKey(SealedObject sealedKey) throws NoSuchAlgorithmException,
    UnrecoverableKeyException {

	try {
	    PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
	    PBEKey pbeKey = new PBEKey(pbeKeySpec, stringTable[0]);
	    Arrays.fill(pbeKeySpec.getPassword(), ' ');

	    PBEWithMD5AndTripleDESCipher cipher = null;
	    Cipher outerCipher = null;

	    // A plain SealedObject is wrapped so its stored parameters can be read through
	    // getParameters.
	    SealedObjectForKeyProtector sKey =
		(sealedKey instanceof SealedObjectForKeyProtector) ?
		(SealedObjectForKeyProtector) sealedKey :
		new SealedObjectForKeyProtector(sealedKey);

	    AlgorithmParameters sealParams = sKey.getParameters();
	    // Without stored parameters the salt and iteration count are unknown, so decryption cannot
	    // start.
	    if (sealParams == null) {
		throw new UnrecoverableKeyException(stringTable[10]);
	    }

	    cipher = new PBEWithMD5AndTripleDESCipher();

	    outerCipher = new CipherForKeyProtector(cipher, provider, stringTable[0]);
	    outerCipher.init(Cipher.DECRYPT_MODE, pbeKey, sealParams);

	    // Decrypts and deserializes the sealed content; the result is cast to Key, and failures
	    // map to UnrecoverableKeyException below.
	    return (Key) sKey.getObject(outerCipher);
	} catch (IOException e) {
	    throw new UnrecoverableKeyException(e.getMessage());
	} catch (ClassNotFoundException e) {
	    throw new UnrecoverableKeyException(e.getMessage());
	} catch (InvalidKeyException e) {
	    throw new UnrecoverableKeyException(e.getMessage());
	} catch (InvalidKeySpecException e) {
	    throw new UnrecoverableKeyException(e.getMessage());
	} catch (NoSuchPaddingException e) {
	    throw new UnrecoverableKeyException(e.getMessage());
	} catch (IllegalBlockSizeException e) {
	    throw new UnrecoverableKeyException(e.getMessage());
	} catch (InvalidAlgorithmParameterException e) {
	    throw new UnrecoverableKeyException(e.getMessage());
	} catch (BadPaddingException e) {
	    throw new UnrecoverableKeyException(e.getMessage());
	}
    }
}
