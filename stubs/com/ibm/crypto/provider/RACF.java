/*
 * Plain stand-in for the z/OS RACF key-ring service (a host, reached through native code),
 * which can't be had: an in-memory set of key rings, one for each owner and ring name,
 * shared by the whole program. putRecords applies the remove and add records that
 * RACFOutputStream writes and reports the outcome in the RACFResults it is given, as the
 * host's native code does; getRecords serves a ring back as RACFObjects by label.
 */
package com.ibm.crypto.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;

public class RACF {
	// the host's code page, in which owners, ring names and labels come
	private static final String HOST_CODE_PAGE = "IBM1047";

	private static final int NEW_RING = 7, DATA_PUT = 8, DATA_REMOVE = 9;

	// the key rings by "OWNER/ring", each a table of its entries by label
	private static final Hashtable<String, Hashtable<String, RACFObject>> rings = new Hashtable<>();

	private static int labelsMade = 0;

	private Hashtable<String, RACFObject> entries = new Hashtable<>();

	private boolean debug = false;

	public void setDebug(boolean on) {
		debug = on;
	}

	/*
	 * Reads the ring of the given owner; the selector is not looked at: every entry is
	 * served. Returns the SAF return code: 0, or 8 when there is no such ring.
	 */
	public int getRecords(String user, String selector, String ring) {
		synchronized (rings) {
			Hashtable<String, RACFObject> found = rings.get(user + '/' + ring);
			entries = found == null ? new Hashtable<>() : new Hashtable<>(found);
			return found == null ? 8 : 0;
		}
	}

	public Hashtable<String, RACFObject> getRACFHashtable() {
		return entries;
	}

	/*
	 * Applies the records to the owner's ring, making the ring if there is none. A record
	 * is five ints (0 remove, 2 certificate, 8 certificate and key; then the lengths of the
	 * owner, the label, the DER certificate and the PKCS #8 key) and those fields. A removal
	 * of an entry that the ring does not hold under that label and owner stops with SAF and
	 * RACF return codes 8 (this stand-in gives no reason code). Returns the SAF return code.
	 */
	public int putRecords(RACFResults results, byte[] owner, byte[] ring, int numRemove, int numAdd, byte[] records)
			throws Exception {
		String ownerId = new String(owner, HOST_CODE_PAGE);
		String name = ownerId + '/' + new String(ring, HOST_CODE_PAGE);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(records));
		synchronized (rings) {
			Hashtable<String, RACFObject> entries = rings.get(name);
			if (entries == null) {
				entries = new Hashtable<>();
				rings.put(name, entries);
			}
			int function = NEW_RING;
			for (int i = 0; i < numRemove + numAdd; i++) {
				int id = in.readInt();
				byte[][] fields = new byte[4][];
				for (int f = 0; f < fields.length; f++)
					fields[f] = new byte[in.readInt()];
				for (byte[] field : fields)
					in.readFully(field);
				String certOwner = new String(fields[0], HOST_CODE_PAGE);
				String label = new String(fields[1], HOST_CODE_PAGE);
				if (debug)
					System.err.println("RACF: " + name + " record " + id + " " + certOwner + " " + label);
				if (id == 0) {
					function = DATA_REMOVE;
					RACFObject old = entries.get(label);
					if (old == null || !old.getCertOwner().equals(certOwner)) {
						report(results, function, 8, 8, 0, owner, ring);
						return 8;
					}
					entries.remove(label);
				} else if (id == 2 || id == 8) {
					function = DATA_PUT;
					if (label.isEmpty())
						label = labelOf(entries, fields[2]);
					entries.put(label, new RACFObject(fields[2], id, ownerId, id == 8 ? fields[3] : null));
				} else {
					throw new IOException("RACF: unknown record " + id);
				}
			}
			report(results, function, 0, 0, 0, owner, ring);
			return 0;
		}
	}

	// the label of a certificate that came without one: the one it has in the ring, or a new one
	private static String labelOf(Hashtable<String, RACFObject> entries, byte[] cert) {
		for (String label : entries.keySet())
			if (Arrays.equals(entries.get(label).getCert(), cert))
				return label;
		return String.format("LABEL%08d", ++labelsMade);
	}

	/*
	 * Fills the results as the host's native code does: the function and the SAF return
	 * code, RACF return code and reason code, then the owner and ring they concern.
	 */
	private static void report(RACFResults results, int function, int safRc, int racfRc, int reason, byte[] owner,
			byte[] ring) throws Exception {
		ByteArrayOutputStream codes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(codes);
		out.writeInt(function);
		out.writeInt(safRc);
		out.writeInt(racfRc);
		out.writeInt(reason);
		String[] names = { "resultsBytes", "useridBytes", "aliasBytes" };
		byte[][] values = { codes.toByteArray(), owner, ring };
		for (int i = 0; i < names.length; i++) {
			Field field = RACFResults.class.getDeclaredField(names[i]);
			field.setAccessible(true);
			field.set(results, values[i]);
		}
	}
}
