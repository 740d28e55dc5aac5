/*
 * Validates keys and stores their 24 encoded bytes in the inherited key field. setKey checks, in
 * order, that the key is present, that its algorithm matches either of two names, that its format
 * matches, and that an encoding exists and is 24 bytes long. Each failure carries its own message.
 * The names and messages come from a string table that the static initializer builds when the
 * class loads.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The triple DES (DESede) engine: checks the given key and keeps its 24 encoded bytes.
 */
class CipherCore extends DesCore implements KeyHolder
{
    /**
     * Initialize with the key.
     * @param key key to initialize with.
     * @exception InvalidKeyException if the key is null, has the wrong algorithm
     * or format, has no encoding or is not 24 bytes long
     */
    @Override
    void setKey(Key key) throws InvalidKeyException
    {
	byte data[];

	if (key == null)
	    throw new InvalidKeyException(strings[4]);
	// Both algorithm names and the format are compared ignoring case, against entries of the
	// string table.
	if (!key.getAlgorithm().equalsIgnoreCase(strings[6])
            && !key.getAlgorithm().equalsIgnoreCase(strings[7]))
	    throw new InvalidKeyException(strings[5]);
	if (!key.getFormat().equalsIgnoreCase(strings[2]))
	    throw new InvalidKeyException(strings[3]);
	// The encoded bytes are stored as getEncoded returns them; this method makes no copy of its
	// own.
	data = key.getEncoded();
	if (data == null)
	    throw new InvalidKeyException(strings[0]);
	if (data.length != 24)
	    throw new InvalidKeyException(strings[1]);
	this.key = data;
    }

    @Override
    void setKey(Key key, AlgorithmParameterSpec p)
            throws InvalidKeyException
    {
	// Parameters have no effect, so keying is the same as the one-argument call.
	setKey(key);
    }

   /*
    * The strings used in this file.
    */
   private static final String[] strings;

    static {
        // A small state machine fills the table. Each pass XORs the characters of s with a
        // repeating five-character key, interns the result and stores it at the next index. The
        // default case fills entry 0 and state 6 fills entry 7 and leaves, so all eight slots are
        // set.
        String[] ss = new String[8];
        int     i = 0;
        String  s = "";
        int     state = -1;
        loop:
        do {
            char[] toDecrypt = s.toCharArray();
            for (int j = 0; j < toDecrypt.length; j++) {
                toDecrypt[j] ^= "'1g}M".charAt(j % 5);
            }
            s = new String(toDecrypt).intern();
            switch (state) {
                case 0:  ss[i++] = s;  s = ""; state = 1; break;
                case 1:  ss[i++] = s;  s = ""; state = 2; break;
                case 2:  ss[i++] = s;  s = ""; state = 3; break;
                case 3:  ss[i++] = s;  s = ""; state = 4; break;
                case 4:  ss[i++] = s;  s = ""; state = 5; break;
                case 5:  ss[i++] = s;  s = ""; state = 6; break;
                case 6:  ss[i++] = s;  break loop;
                default: ss[i++] = s;  s = ""; state = 0; break;
            }
        } while (true);
        // The table is published only after every entry is in place.
        strings = ss;
   }
}
