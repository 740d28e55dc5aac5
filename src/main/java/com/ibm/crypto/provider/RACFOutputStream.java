/*
 * Collects serialized key store data in memory and, on flush, turns it into RACF records for one
 * owner and alias. The constructor checks and stores the owner, alias and password, and the write
 * methods only append to a byte buffer while the stream is open. flush parses that buffer as a
 * header, then key entries, then certificate entries, then a trailing digest. It builds
 * length-prefixed records through writeEntry, writeCertEntry and writeNewCerts, and hands them to
 * RACF through putRacfRecords. The stored password seeds the checking digest and also decrypts
 * private keys. Callers must flush before close, because close stores nothing.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Vector;

/**
 * Buffers serialized JceRACFKeyStore entries and, on flush, checks their header
 * and digest and stores them in RACF for the owner and alias given to the
 * constructor.
 */

public class RACFOutputStream extends java.io.OutputStream {

	/**
	 * flush rejects the buffer unless the header's first object equals this tag.
	 */
	private static final String HEADER_TAG;

	/**
	 * The first int of the header must equal this value exactly, or flush throws IOException.
	 */
	private static final int MAGIC_NUMBER = -825308465;

	/**
	 * flush accepts only this header version.
	 */
	private static final int VERSION = 1;

	// Trace method names and exception messages.
	private static final String[] strings;

	/**
	 * Holds every byte written since construction or since the last successful flush, and nothing
	 * else ever sends these bytes onward.
	 */
	ByteArrayOutputStream buffer = null;

	/**
	 * Set only at the end of the constructor and cleared by close. Each write method and flush
	 * throw IOException while it is false.
	 */
	private boolean open = false;

	private String ownerId = null;

	private String alias = null;

	/**
	 * The owner and alias are encoded once in the static charset, and the same arrays are passed
	 * to RACF on every flush.
	 */
	private byte[] ownerBytes = null;

	private byte[] aliasBytes = null;

	/**
	 * Private copy of the password, used both to seed the digest and to build the key protector.
	 * The constructor never leaves it null.
	 */
	private char[] password = null;

	private static final int FORMAT_FLAG = 1;

	// This is the maximum length of an alias
	private static final int MAX_ALIAS_LENGTH = 237;

	// This is the maximum length of an owner name
	private static final int MAX_OWNER_LENGTH = 8;

	/**
	 * Validates and records the target, then opens an empty buffer. Any rejected argument is
	 * traced and thrown before the buffer exists.
	 */
	public RACFOutputStream(String owner, String alias, char[] password)
			throws java.io.IOException {
		if (debug != null) {
			Object[] source = { owner, alias, password };
			debug.entry(16384L, debugClass, strings[11], source);
		}

		// The alias is checked in order: null, then empty, then longer than MAX_ALIAS_LENGTH
		// characters. Each case throws IllegalArgumentException with its own message.
		if (alias == null) {
			IllegalArgumentException except = new IllegalArgumentException(strings[12]);
			if (debug != null) {
				debug.exception(16384L, debugClass, strings[11], except);
				debug.exit(16384L, debugClass, strings[11]);
			}
			throw except;
		} else if (alias.length() < 1) {
			java.lang.IllegalArgumentException except = new java.lang.IllegalArgumentException(
					strings[10]);
			if (debug != null) {
				debug.exception(16384L, debugClass, strings[11], except);
				debug.exit(16384L, debugClass, strings[11]);
			}
			throw except;
		}

		if (alias.length() > MAX_ALIAS_LENGTH) {
			IllegalArgumentException except = new IllegalArgumentException(
					strings[9]);
			if (debug != null) {
				debug.exception(16384L, debugClass, strings[11], except);
				debug.exit(16384L, debugClass, strings[11]);
			}
			throw except;
		}

		this.alias = new String(alias);

		// A null password is replaced by a fixed default from the strings table, so later code
		// never sees null. A given array is cloned, so later changes to the caller's array do not
		// affect this stream.
		if (password == null) {
			this.password = strings[13].toCharArray();
		} else {
			this.password = (char[]) password.clone();
		}

		// The owner is optional, and null becomes an empty string. Otherwise it is upper-cased
		// before the length check, so an eight-character name passes and a nine-character one
		// fails.
		if (owner == null) {
			ownerId = new String("");
		} else {
			ownerId = new String(owner.toUpperCase());
		}

		if (ownerId.length() > MAX_OWNER_LENGTH) {
			IllegalArgumentException except = new IllegalArgumentException(strings[14]);

			if (debug != null) {
				debug.exception(16384L, debugClass, strings[11], except);
				debug.exit(16384L, debugClass, strings[11]);
			}

			throw except;
		}

		// Both length limits above count characters, not encoded bytes. An encoding failure here
		// is reported as IOException rather than IllegalArgumentException.
		try {
			ownerBytes = ownerId.getBytes(charset);
			aliasBytes = this.alias.getBytes(charset);
		} catch (java.io.UnsupportedEncodingException except) {
			IOException aioe = new IOException(strings[8] + except.getMessage());
			if (debug != null) {
				debug.exception(16384L, debugClass, strings[11], except);
				debug.exception(16384L, debugClass, strings[11], aioe);
				debug.exit(16384L, debugClass, strings[11]);
			}
			throw aioe;
		}

		buffer = new ByteArrayOutputStream();
		open = true;
		if (debug != null)
			debug.exit(16384L, debugClass, strings[11]);
	}

	/**
	 * Write out the data entry
	 */
	@Override
	public void write(int b) throws java.io.IOException {
		if (debug != null) {
			Object[] source = { b };
			debug.entry(16384L, debugClass, strings[31], source);
		}
		// Bytes only accumulate in memory, and nothing is sent to RACF until flush.
		if (!open) {
			IOException ioe = new IOException(strings[15]);
			if (debug != null) {
				debug.exception(16384L, debugClass, strings[31], ioe);
				debug.exit(16384L, debugClass, strings[31]);
			}
			throw ioe;
		}

		buffer.write(b);
		if (debug != null) {
			debug.exit(16384L, debugClass, strings[31]);
		}
	}

	@Override
	public void write(byte[] b) throws java.io.IOException {
		// When tracing, the whole array is hex-dumped, so large writes give large traces. A null
		// array is traced as an empty string.
		if (debug != null) {
			HexDumpEncoder hde = new HexDumpEncoder();

			Object str = null;

			if (null == b) {
				str = "";
			} else {
				str = hde.encodeBuffer(b);
			}
			Object[] source = { str };
			debug.entry(16384L, debugClass, strings[31], source);
		}
		if (!open) {
			IOException ioe = new IOException(strings[15]);
			if (debug != null) {
				debug.exception(16384L, debugClass, strings[31], ioe);
				debug.exit(16384L, debugClass, strings[31]);
			}
			throw ioe;
		}

		buffer.write(b);
		if (debug != null) {
			debug.exit(16384L, debugClass, strings[31]);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws java.io.IOException {
		if (debug != null) {
			HexDumpEncoder hde = new HexDumpEncoder();

			Object str = null;

			if (null == b) {
				str = "";
			} else {
				// The dump covers the whole array, not only the off to off+len slice that is
				// buffered.
				str = hde.encodeBuffer(b);
			}
			Object[] source = { str, off, len };
			debug.entry(16384L, debugClass, strings[31], source);
		}
		if (!open) {
			IOException ioe = new IOException(strings[15]);
			if (debug != null) {
				debug.exception(16384L, debugClass, strings[31], ioe);
				debug.exit(16384L, debugClass, strings[31]);
			}
			throw ioe;
		}

		buffer.write(b, off, len);
		if (debug != null) {
			debug.exit(16384L, debugClass, strings[31]);
		}
	}

	@Override
	public void close() throws java.io.IOException {
		if (debug != null) {
			debug.entry(16384L, debugClass, strings[46]);
		}
		// close only marks the stream closed and closes the buffer, so data written since the last
		// flush is never stored. A second close changes nothing.
		if (open) {
			open = false;
			if (buffer != null) {
				buffer.close();
			}
		}
		if (debug != null) {
			debug.exit(16384L, debugClass, strings[46]);
		}
	}

	/**
	 * Reads the buffered entries back, checks the header and digest, and
	 * stores the entries in RACF.
	 */

	@Override
	public void flush() throws java.io.IOException {
		if (debug != null) {
			debug.entry(16384L, debugClass, strings[19]);
		}

		// A closed stream cannot be flushed, even when the buffer is empty.
		if (!open) {
			IOException ioe = new IOException(strings[15]);
			if (debug != null) {
				debug.exception(16384L, debugClass, strings[19], ioe);
				debug.exit(16384L, debugClass, strings[19]);
			}
			throw ioe;
		}

		if (buffer == null) {
			IOException ioe = new IOException(strings[16]);
			if (debug != null) {
				debug.exception(16384L, debugClass, strings[19], ioe);
				debug.exit(16384L, debugClass, strings[19]);
			}
			throw ioe;
		}

		// Nothing buffered, nothing to store.
		if (buffer.size() == 0) {
			if (debug != null) {
				debug.text(16384L, debugClass, strings[19], strings[18]);
				debug.exit(16384L, debugClass, strings[19]);
			}
			return;
		}

		// The whole buffer is read back as one serialization stream. DigestInputStream feeds each
		// byte the ObjectInputStream pulls through it into the password-seeded digest, and the
		// trailer is later compared against that digest.
		ByteArrayInputStream is = new ByteArrayInputStream(buffer.toByteArray());
		ObjectInputStream ois = null;
		MessageDigest digest = null;

		try {
			// Only algorithm lookup is caught here. The UnsupportedEncodingException that
			// createDigest declares is itself an IOException and propagates unchanged.
			digest = createDigest(password);
		} catch (NoSuchAlgorithmException e) {
			IOException ioe = new IOException(strings[20] + e.getMessage());
			if (debug != null) {
				debug.exception(16384L, debugClass, strings[19], e);
				debug.exception(16384L, debugClass, strings[19], ioe);
				debug.exit(16384L, debugClass, strings[19]);
			}
			throw ioe;
		}

		try {
			// Constructing an ObjectInputStream reads the serialization stream header at once, so
			// input without that header fails here.
			ois = new ObjectInputStream(new DigestInputStream(is, digest));
		} catch (Exception e) {
			IOException ioe = new IOException(strings[25] + e.getMessage());
			if (debug != null) {
				debug.exception(16384L, debugClass, strings[19], e);
				debug.exception(16384L, debugClass, strings[19], ioe);
				debug.exit(16384L, debugClass, strings[19]);
			}
			throw ioe;
		}

		int magic, version, numKeys, numCerts;
		String owner = null;
		try {
			// The header order is fixed: a String tag, then four ints for magic, version, key
			// count and certificate count. Any read or cast failure becomes one IOException.
			owner = (String) ois.readObject();
			magic = ois.readInt();
			version = ois.readInt();
			numKeys = ois.readInt();
			numCerts = ois.readInt();

		} catch (Exception e) {
			IOException ioe = new IOException(strings[23] + e.getMessage());
			if (debug != null) {
				debug.exception(16384L, debugClass, strings[19], e);
				debug.exception(16384L, debugClass, strings[19], ioe);
				debug.exit(16384L, debugClass, strings[19]);
			}
			throw ioe;
		}

		// For example, 2 keys and 3 certificates give 5 entry objects to read. The counts come
		// from the data itself.
		int numElements = numKeys + numCerts;

		// A wrong magic, version or tag rejects the whole buffer before any entry is converted.
		if (magic != MAGIC_NUMBER || version != VERSION
				|| !owner.equals(HEADER_TAG)) {
			IOException ioe = new IOException(strings[22]);
			if (debug != null) {
				debug.exception(16384L, debugClass, strings[19], ioe);
				debug.exit(16384L, debugClass, strings[19]);
			}
			throw ioe;
		}

		// The header is followed by the key entries and then the certificate
		// entries. Certificates are collected in Vectors so that chain
		// certificates are written only once.

		int i;
		Object nextObject = null;
		// Records bound for RACF are built here, separately from buffer, which still holds the
		// input being parsed.
		ByteArrayOutputStream loadBuffer = new ByteArrayOutputStream();

		DataOutputStream dataOut = new DataOutputStream(loadBuffer);

		// primaryCertsToWrite holds each certificate that already gets its own record.
		// secondaryCertsToWrite holds chain certificates after index 0 that may still need one.
		Vector primaryCertsToWrite = new Vector();
		Vector secondaryCertsToWrite = new Vector();

		for (i = 0; i < numElements; i++) {
			String msg = strings[17] + i + "";
			if (debug != null)
				debug.text(16384L, debugClass, strings[19], msg);

			try {
				nextObject = ois.readObject();
			} catch (Exception e) {
				IOException ioe = new IOException(strings[24] + e.getMessage());
				if (debug != null) {
					debug.exception(16384L, debugClass, strings[19], e);
					debug.exception(16384L, debugClass, strings[19], ioe);
					debug.exit(16384L, debugClass, strings[19]);
				}
				throw ioe;
			}
			// The first numKeys objects become owner records and the rest become certificate
			// records. With numKeys 2 and numCerts 3, i = 0 and 1 call writeEntry, and i = 2, 3
			// and 4 call writeCertEntry.
			if (i < numKeys)
				writeEntry(nextObject, dataOut);
			else
				writeCertEntry(nextObject, dataOut, primaryCertsToWrite,
						secondaryCertsToWrite);
		}

		// Before we write new records, we check the digest stored after the
		// entries.

		if (password != null && numElements != 0) {
			// digest() is taken before readFully, so the stored trailer bytes are not part of the
			// computed value. readFully throws if fewer bytes remain. When numElements is 0, no
			// trailer is read or checked.
			byte[] computedDigest = digest.digest();
			byte[] storedDigest = new byte[computedDigest.length];
			ois.readFully(storedDigest);
			for (int j = 0; j < computedDigest.length; j++) {
				if (computedDigest[j] != storedDigest[j]) {
					IOException ioe = new IOException(strings[21]);
					if (debug != null) {
						debug.exception(16384L, debugClass, strings[19], ioe);
						debug.exit(16384L, debugClass, strings[19]);
					}
					throw ioe;
				}
			}
		}

		// The buffer is reset only after every check has passed. After any earlier exception the
		// bytes stay buffered, and the next flush parses them again. After a reset, a flush with
		// no new writes returns early.
		buffer.reset();

		// Chain certificates not yet written are added as extra cert records.
		numCerts += writeNewCerts(dataOut, primaryCertsToWrite,
				secondaryCertsToWrite);

		// The certificate count includes the extra chain certificates. For example, 3 certificate
		// entries plus 2 new chain certificates give numCerts 5.
		putRacfRecords(loadBuffer, numKeys, numCerts);

		if (debug != null) {
			debug.exit(16384L, debugClass, strings[19]);
		}
		return;
	}

	/**
	 * Writes the owner record of a key entry: the entry's certificate owner
	 * and alias.
	 */

	private void writeEntry(Object nextEntry, DataOutputStream returnStream)
			throws java.io.IOException {
		if (debug != null) {
			Object[] source = { nextEntry, returnStream };
			debug.entry(16384L, debugClass, strings[4], source);
		}

		String certOwner = null;
		String alias = null;
		// Both entry types give a record with ID 0, the certificate owner as object name, the
		// alias as application data, and no certificate or key bytes. Any other object type throws
		// IOException.
		if (nextEntry instanceof TrustedCertEntryRACF) {
			TrustedCertEntryRACF tcer = (TrustedCertEntryRACF) nextEntry;
			certOwner = tcer.certOwner;
			alias = tcer.alias;
		} else if (nextEntry instanceof PrivateKeyEntryRACF) {
			PrivateKeyEntryRACF pker = (PrivateKeyEntryRACF) nextEntry;
			certOwner = pker.certOwner;
			alias = pker.alias;
		} else {
			IOException ioe = new IOException(strings[3]);
			if (debug != null) {
				debug.exception(16384L, debugClass, strings[4], ioe);
				debug.exit(16384L, debugClass, strings[4]);
			}
			throw (ioe);
		}

		writeRecord(returnStream, 0, certOwner,
				alias, null, null);
		if (debug != null)
			debug.exit(16384L, debugClass, strings[4]);
	}

	/**
	 * Writes the certificate record of an entry (with the decrypted key for a
	 * private key entry) and collects its primary certificate and the rest of
	 * its chain.
	 */

	private void writeCertEntry(Object nextEntry, DataOutputStream returnStream,
			Vector primaryCertsToWrite, Vector secondaryCertsToWrite)
			throws java.io.IOException {
		if (debug != null) {
			Object[] source = { nextEntry, returnStream, primaryCertsToWrite,
					secondaryCertsToWrite };
			debug.entry(16384L, debugClass, strings[6], source);
		}
		int recordId = 0;
		String alias = null;
		Certificate primaryCert = null;
		int cLength = 1;
		byte[] privateKeyBytes = null;
		Certificate[] chain = null;
		byte[] certEncoding = null;

		// A trusted certificate entry gives record ID 2 with one certificate. A private key entry
		// gives ID 8 and also carries the decrypted key as the last field.
		if (nextEntry instanceof TrustedCertEntryRACF) {
			TrustedCertEntryRACF tcer = (TrustedCertEntryRACF) nextEntry;
			recordId = 2;
			alias = tcer.alias;
			primaryCert = tcer.cert;
		} else if (nextEntry instanceof PrivateKeyEntryRACF) {
			PrivateKeyEntryRACF pker = (PrivateKeyEntryRACF) nextEntry;

			recordId = 8;
			alias = pker.alias;
			cLength = pker.chain.length;
			primaryCert = pker.chain[0];
			chain = pker.chain;
			// Each entry is decrypted with the stream's password. A wrong password surfaces as
			// IOException from decryptKey and stops the flush before anything reaches RACF.
			privateKeyBytes = decryptKey(pker.protectedKey); // throws
																// IOException
		} else {
			IOException ioe = new IOException(strings[3]);
			if (debug != null) {
				debug.exception(16384L, debugClass, strings[6], ioe);
				debug.exit(16384L, debugClass, strings[6]);
			}
			throw (ioe);
		}
		try {
			certEncoding = primaryCert.getEncoded();
		} catch (CertificateEncodingException e0) {
			IOException ioe = new IOException(strings[7] + e0.getMessage());
			if (debug != null) {
				debug.exception(16384L, debugClass, strings[6], e0);
				debug.exception(16384L, debugClass, strings[6], ioe);
				debug.exit(16384L, debugClass, strings[6]);
			}
			throw (ioe);
		}

		// Recording the entry's own certificate lets writeNewCerts skip chain certificates that
		// already have a record.
		primaryCertsToWrite.add(primaryCert);

		// cLength stays 1 for trusted entries, so this loop adds nothing for them. With a
		// three-certificate chain, chain[1] and chain[2] are queued, and duplicates are only
		// dropped later.
		for (int i = 1; i < cLength; i++) {
			secondaryCertsToWrite.add(chain[i]);
		}

		writeRecord(returnStream, recordId, null, alias, certEncoding,
				privateKeyBytes);

		if (debug != null)
			debug.exit(16384L, debugClass, strings[5]);

		return;

	}

	/**
	 * Decrypts a protected private key with the stream's password and returns
	 * the key's encoding.
	 */

	private byte[] decryptKey(byte[] keyBytes) throws IOException {

		if (debug != null) {
			debug.entry(16384L, debugClass, strings[1], keyBytes);
		}

		byte[] keyValue = null;

		// The protector uses the same password that seeded the digest, so one password must fit
		// both the trailer check and every protected key.
		PbeKeyProtector p = new PbeKeyProtector(password);

		Key theKey = null;

		try {

			// The protected bytes are parsed as a PKCS#8 EncryptedPrivateKeyInfo. The returned
			// value is the recovered key's getEncoded() form. Both checked failures are wrapped in
			// IOException with distinct messages.
			theKey = p.decryptPrivateKeyInfo(new EncryptedPrivateKeyInfo(
					keyBytes));
		} catch (UnrecoverableKeyException e) {
			IOException ioe = new IOException(strings[2] + e.getMessage());
			if (debug != null) {
				debug.exception(16384L, debugClass, strings[1], e);
				debug.exception(16384L, debugClass, strings[1], ioe);
				debug.exit(16384L, debugClass, strings[1]);
			}
			throw ioe;
		} catch (NoSuchAlgorithmException n) {
			IOException ioe = new IOException(strings[0] + n.getMessage());
			if (debug != null) {
				debug.exception(16384L, debugClass, strings[1], n);
				debug.exception(16384L, debugClass, strings[1], ioe);
				debug.exit(16384L, debugClass, strings[1]);
			}
			throw ioe;
		}

		keyValue = theKey.getEncoded();

		if (debug != null) {
			debug.exit(16384L, debugClass, strings[1], keyValue);
		}
		return (keyValue);
	}

	/**
	 * Writes a cert record for each chain certificate that has not been
	 * written yet and returns how many were written.
	 */

	private int writeNewCerts(DataOutputStream returnStream,
			Vector primaryCertsToWrite, Vector secondaryCertsToWrite)
			throws IOException {
		if (debug != null) {
			Object[] source = { returnStream, primaryCertsToWrite,
					secondaryCertsToWrite };
			debug.entry(16384L, debugClass, strings[45], source);
		}
		int i;
		int count = 0;

		// Vector.contains uses Certificate.equals, which compares encoded forms, so a chain
		// certificate equal to one already written is skipped. Adding each written certificate to
		// primaryCertsToWrite also skips later repeats. For example, chains A-B-C and D-B queue
		// [B, C, B]: B and C are written, the second B is skipped, and the count is 2.
		for (i = 0; i < secondaryCertsToWrite.size(); i++) {
			if (primaryCertsToWrite.contains(secondaryCertsToWrite
					.elementAt(i))) {
				continue;
			}
			count++;
			primaryCertsToWrite.add(secondaryCertsToWrite.elementAt(i));
			byte[] certBytes = null;
			try {
				certBytes = ((Certificate) secondaryCertsToWrite.elementAt(i))
						.getEncoded();
			} catch (CertificateEncodingException e1) {
				IOException ioe = new IOException(strings[7] + e1.getMessage());
				if (debug != null) {
					debug.exception(16384L, debugClass, strings[45], e1);
					debug.exception(16384L, debugClass, strings[45], ioe);
					debug.exit(16384L, debugClass, strings[45]);
				}
				throw (ioe);
			}
			// Extra chain certificates get record ID 2 holding only the encoded certificate, with
			// no name or alias.
			writeRecord(returnStream, 2, null, null,
					certBytes, null);
		}

		if (debug != null) {
			debug.exit(16384L, debugClass, strings[45], count);
		}
		return (count);
	}

	/**
	 * Writes one record: the record ID and the four field lengths, followed
	 * by the fields that are present. Any of the fields may be null, in which
	 * case its length is 0.
	 */

	private void writeRecord(DataOutputStream returnStream, int recordId,
			String objectName, String appData, byte[] bulkData, byte[] otherData)
			throws IOException {
		if (debug != null) {
			Object[] source = { returnStream, recordId, objectName, appData,
					bulkData, otherData };
			debug.entry(16384L, debugClass, strings[41], source);
		}
		int objectNameLength = 0;
		int appDataLength = 0;
		int bulkDataLength = 0;
		int otherDataLength = 0;

		// Determine lengths of the various arrays for writing out.

		objectNameLength = (objectName == null) ? 0 : objectName.length();
		appDataLength = (null == appData) ? 0 : appData.length();
		bulkDataLength = (bulkData == null) ? 0 : bulkData.length;
		otherDataLength = (otherData == null) ? 0 : otherData.length;

		String msg = strings[39] + appData + strings[32] + recordId
				+ strings[35] + objectName + strings[34] + objectNameLength
				+ strings[37] + appDataLength + strings[36] + bulkDataLength
				+ strings[33] + otherDataLength + "";

		if (debug != null)
			debug.text(16384L, debugClass, strings[41], msg);

		// Every record starts with five big-endian ints (20 bytes) before any field. For example,
		// an alias "abc" alone gives ID, 0, 3, 0, 0 followed by three bytes.
		returnStream.writeInt(recordId);
		returnStream.writeInt(objectNameLength);
		returnStream.writeInt(appDataLength);
		returnStream.writeInt(bulkDataLength);
		returnStream.writeInt(otherDataLength);

		if (objectNameLength > 0) {
			try {
				// The string is encoded in the static charset, but exactly length() bytes are
				// written, matching the length already written in the record's header.
				byte[] utf8Bytes = objectName.getBytes(charset);
				returnStream.write(utf8Bytes, 0, objectName.length());
			} catch (UnsupportedEncodingException e) {
				IOException ioe = new IOException(strings[40] + objectName
						+ strings[38] + e.getMessage());
				if (debug != null) {
					debug.exception(16384L, debugClass, strings[41], e);
					debug.exception(16384L, debugClass, strings[41], ioe);
					debug.exit(16384L, debugClass, strings[41]);
				}
				throw ioe;
			}
		}

		if (appDataLength > 0) {
			try {
				byte[] utf8Bytes = appData.getBytes(charset);
				returnStream.write(utf8Bytes, 0, appData.length());
			} catch (UnsupportedEncodingException e) {
				IOException ioe = new IOException(strings[42] + appData
						+ strings[38] + e.getMessage());
				if (debug != null) {
					debug.exception(16384L, debugClass, strings[41], e);
					debug.exception(16384L, debugClass, strings[41], ioe);
					debug.exit(16384L, debugClass, strings[41]);
				}
				throw ioe;
			}
		}

		// The byte fields follow the strings in order, bulk data then other data, so a reader
		// splits them using the four lengths.
		if (bulkDataLength > 0)
			returnStream.write(bulkData, 0, bulkData.length);
		if (otherDataLength > 0)
			returnStream.write(otherData, 0, otherDataLength);

		if (debug != null)
			debug.exit(16384L, debugClass, strings[41]);
	}

	private void putRacfRecords(ByteArrayOutputStream buffer, int numKeys,
			int numCerts) throws IOException {
		if (debug != null) {
			Object[] source = { buffer, numKeys, numCerts };
			debug.entry(16384L, debugClass, strings[44], source);
		}
		// Each call creates a new RACF handle and results object. RACF-side tracing is on exactly
		// when this class has a Debug instance.
		RACFResults theResults = new RACFResults();
		RACF r = new RACF();

		if (debug != null)
			r.setDebug(true);

		try {
			// Any exception from putRecords is wrapped in IOException. checkResults runs only
			// after putRecords returns normally.
			r.putRecords(theResults, ownerBytes, aliasBytes, numKeys, numCerts,
					buffer.toByteArray());
		} catch (Exception e) {
			IOException ioe = new IOException(strings[43] + e.getMessage());
			if (debug != null) {
				debug.exception(16384L, debugClass, strings[44], e);
				debug.exception(16384L, debugClass, strings[44], ioe);
				debug.exit(16384L, debugClass, strings[44]);
			}
			throw ioe;
		}

		theResults.checkResults();

		if (debug != null) {
			debug.exit(16384L, debugClass, strings[44]);
		}
	}

	/**
	 * Creates the digest that checks the buffered entries, seeded with the
	 * password.
	 */
	private MessageDigest createDigest(char[] keyPassword)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		if (debug != null) {
			debug.entry(16384L, debugClass, strings[27], keyPassword);
		}

		MessageDigest digest = null;
		try {
			// The algorithm is requested from a named provider first, and from the installed
			// providers only if that provider is missing. A missing algorithm still throws
			// NoSuchAlgorithmException to flush.
			digest = MessageDigest.getInstance(strings[26], strings[28]);
		} catch (NoSuchProviderException e) {
			digest = MessageDigest.getInstance(strings[26]); // use default
																// provider
		}

		// Each char becomes two bytes, high byte first. For example, 'A' (0x0041) gives 0x00 then
		// 0x41, so a five-char password feeds 10 bytes.
		byte[] passwordBytes = new byte[2 * keyPassword.length];
		int i, j;
		for (i = 0, j = 0; i < keyPassword.length; i++) {
			passwordBytes[j++] = (byte) (keyPassword[i] >> 8);
			passwordBytes[j++] = (byte) keyPassword[i];
		}
		digest.update(passwordBytes);
		for (i = 0; i < passwordBytes.length; i++) {
			// NB: must clear passwordBytes
			passwordBytes[i] = 0;
		}
		// A fixed string in a named encoding is added after the password, so the same password
		// always gives the same starting digest state.
		digest.update(strings[29].getBytes(strings[30]));
		if (debug != null) {
			debug.exit(16384L, debugClass, strings[27], digest);
		}
		return (digest);
	}

	/**
	 * Encoding used for the owner, the alias and the string fields of records.
	 */
	private static String charset;

	private static String debugPrefix;

	/**
	 * Every trace call in this class first checks this field for null, so a null result from
	 * Debug.getInstance turns tracing off.
	 */
	private static Debug debug;

	private static String debugClass;

	static {
		// All constants are built at class load through prepare and then unmask. The table must
		// hold 47 entries, because indexes up to 46 are used.
		HEADER_TAG = unmask(prepare(""));
		String[] decoded = new String[47];
		decoded[0] = unmask(prepare(""));
		decoded[1] = unmask(prepare(""));
		decoded[2] = unmask(prepare(""));
		decoded[3] = unmask(prepare(""));
		decoded[4] = unmask(prepare(""));
		decoded[5] = unmask(prepare(""));
		decoded[6] = unmask(prepare(""));
		decoded[7] = unmask(prepare(""));
		decoded[8] = unmask(prepare(""));
		decoded[9] = unmask(prepare(""));
		decoded[10] = unmask(prepare(""));
		decoded[11] = unmask(prepare(""));
		decoded[12] = unmask(prepare(""));
		decoded[13] = unmask(prepare(""));
		decoded[14] = unmask(prepare(""));
		decoded[15] = unmask(prepare(""));
		decoded[16] = unmask(prepare(""));
		decoded[17] = unmask(prepare(""));
		decoded[18] = unmask(prepare(""));
		decoded[19] = unmask(prepare(""));
		decoded[20] = unmask(prepare(""));
		decoded[21] = unmask(prepare(""));
		decoded[22] = unmask(prepare(""));
		decoded[23] = unmask(prepare(""));
		decoded[24] = unmask(prepare(""));
		decoded[25] = unmask(prepare(""));
		decoded[26] = unmask(prepare(""));
		decoded[27] = unmask(prepare(""));
		decoded[28] = unmask(prepare(""));
		decoded[29] = unmask(prepare(""));
		decoded[30] = unmask(prepare(""));
		decoded[31] = unmask(prepare(""));
		decoded[32] = unmask(prepare(""));
		decoded[33] = unmask(prepare(""));
		decoded[34] = unmask(prepare(""));
		decoded[35] = unmask(prepare(""));
		decoded[36] = unmask(prepare(""));
		decoded[37] = unmask(prepare(""));
		decoded[38] = unmask(prepare(""));
		decoded[39] = unmask(prepare(""));
		decoded[40] = unmask(prepare(""));
		decoded[41] = unmask(prepare(""));
		decoded[42] = unmask(prepare(""));
		decoded[43] = unmask(prepare(""));
		decoded[44] = unmask(prepare(""));
		decoded[45] = unmask(prepare(""));
		decoded[46] = unmask(prepare(""));
		strings = decoded;
		charset = unmask(prepare(""));
		debugPrefix = unmask(prepare(""));
		debug = Debug.getInstance(unmask(prepare("")));
		debugClass = unmask(prepare(""));
	}

	/**
	 * A one-character input gets an extra XOR with 0x11 before unmask, and longer inputs pass
	 * through unchanged. The returned array is the one unmask then changes in place.
	 */
	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x11;
		}
		return chars;
	}

	// XORs each character with a five-value repeating key.
	private static String unmask(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key depends only on position. For example, index 7 uses 7 % 5 = 2, which is key
			// 111.
			switch (i % 5) {
			case 0:
				key = 54;
				break;
			case 1:
				key = 61;
				break;
			case 2:
				key = 111;
				break;
			case 3:
				key = 88;
				break;
			default:
				key = 17;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// The result is interned, so equal constants share one String instance.
		return new String(chars).intern();
	}
}
