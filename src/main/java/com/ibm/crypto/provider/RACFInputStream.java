package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class RACFInputStream extends InputStream {

    /*
     * magic number for the RACF keyring stream
     */
    private final static int JCERACFKS_MAGIC = 0xCECECACF;

    /*
     * Serial format version 1
     */
    private final static int VERSION_1 = 0x1;

    /*
     * Serial format version 2, the one written by this stream
     */
    private final static int VERSION_2 = 0x2;

    /*
     * Entries loaded from the RACF keyring; every element is a HWKeyEntry or a TrustedCertEntry
     */
    Vector entries = null;

    /*
     * Byte arrays output stream
     */
    ByteArrayOutputStream baos = null;

    /*
     * Data output stream
     */
    DataOutputStream dos = null;

    /*
     * Serialized keystore data that is handed out by the read methods
     */
    byte[] ba = null;

    /*
     * Index of the current location of the ba array
     */
    int current = 0;

    /*
     * Instance of the RACF object
     */
    RACF racf = null;

    /*
     * Instance of the CertificateFactory object
     */
    CertificateFactory cf = null;

    /*
     * Debug instance variable. Used for printing out all of the methods' entries, exits and exceptions.
     */
    private static Debug debug = null;

    private static String className = null;

    private final static String[] stringTable;

    // decoding logic
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", ""
        };
        String[] table = new String[54];
        for (int i = 0; i < table.length; i++) {
            table[i] = decode(toChars(encoded[i]));
        }
        stringTable = table;
        debug = Debug.getInstance(decode(toChars("")));
        className = decode(toChars(""));
    }

    /**
     * Constructor for the RACFInputStream class
     * 
     * @param user
     *            the user name
     * @param keyring
     *            the name of the keyring
     * @param password
     *            password
     */
    public RACFInputStream(String user, String keyring, char[] password) throws IOException {

        if (debug != null) {
            Object[] args = {user, keyring, password};
            debug.entry(16384L, className, stringTable[53], args);
        }

        if (password == null)
            password = stringTable[25].toCharArray();
        else
            password = (char[]) password.clone();

        MessageDigest digestPw = null;

        if (user != null)
            user = user.toUpperCase();

        if (keyring != null) {
            baos = new ByteArrayOutputStream();

            if (password != null) {
                try {
                    digestPw = digestPassword(password);
                } catch (Exception e) {
                    if (debug != null) {
                        debug.exception(16384L, className, stringTable[53], e);
                    }
                    throw new IOException(e.getMessage());
                }
            }
            try {
                cf = CertificateFactory.getInstance(stringTable[50], stringTable[8]);
            } catch (Exception e) {
                if (debug != null) {
                    debug.exception(16384L, className, stringTable[53], e);
                }
                throw new IOException(e.getMessage());
            }
            if (password != null) {
                dos = new DataOutputStream(new DigestOutputStream(baos, digestPw));
            } else {
                dos = new DataOutputStream(baos);
            }

            racf = new RACF();

            /*
             * Turn on debugging in the RACF helper when tracing is enabled
             */
            if (debug != null) {
                racf.setDebug(true);
            }

            entries = loadEntries(user, keyring, password);

            Object obj = null;
            dos.writeInt(JCERACFKS_MAGIC);
            dos.writeInt(VERSION_2);
            dos.writeInt(entries.size());

            try {
                int mm = 0;
                while (mm < entries.size()) {
                    obj = entries.elementAt(mm);
                    String alias = null;
                    if (obj instanceof HWKeyEntry) {
                        HWKeyEntry entry = (HWKeyEntry) obj;
                        alias = entry.alias;
                        String couser = entry.certOwner;
                        dos.writeInt(1);
                        dos.writeUTF(alias);
                        dos.writeUTF(couser);
                        dos.writeLong(entry.date.getTime());
                        dos.writeInt(entry.encToken.length);
                        dos.write(entry.encToken);
                        int numOfCerts = -1;
                        if (entry.chain == null) {
                            numOfCerts = 0;
                        } else {
                            numOfCerts = entry.chain.length;
                        }
                        dos.writeInt(numOfCerts);

                        // Encode the entire chain and write it to the stream
                        for (int i = 0; i < numOfCerts; i++) {

                            byte[] encoded = entry.chain[i].getEncoded();
                            dos.writeUTF(entry.chain[i].getType());
                            dos.writeInt(encoded.length);
                            dos.write(encoded);

                        }
                    } else if (obj instanceof TrustedCertEntry) {
                        TrustedCertEntry entry = (TrustedCertEntry) obj;
                        alias = entry.alias;
                        String couser = entry.certOwner;
                        dos.writeInt(2);
                        dos.writeUTF(alias);
                        dos.writeUTF(couser);
                        dos.writeLong(entry.date.getTime());
                        byte[] encoded = entry.cert.getEncoded();
                        dos.writeUTF(entry.cert.getType());
                        dos.writeInt(encoded.length);
                        dos.write(encoded);
                    }
                    mm++;
                }
                if (password != null) {
                    byte[] digest = digestPw.digest();
                    dos.write(digest);
                }
                dos.flush();
                ba = baos.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
                if (debug != null) {
                    debug.text(16384L, className, stringTable[53],

                    stringTable[52] + e.toString() + stringTable[51]);
                }
                throw new IOException(e.toString());
            }

        }
        if (ba == null) {
            if (debug != null) {
                debug.text(16384L, className, stringTable[53], stringTable[49]);
            }
            throw new IOException(stringTable[49]);
        }

        if (debug != null) {
            debug.exit(16384L, className, stringTable[53]);
        }

    }

    /**
     * Reads from the stream
     * 
     * @param inBuffer
     *            the buffer where the read data will be stored
     * @return number of bytes that have been read from the stream or, -1 when the buffer is too small
     */
    public int read(byte[] inBuffer) throws IOException {
        if (debug != null) {
            Object[] args = {inBuffer};
            debug.entry(16384L, className, stringTable[36], args);
        }
        return read(inBuffer, 0, inBuffer.length);
    }

    /**
     * Reads from the stream
     * 
     * @param inBuffer
     *            the buffer where the read data will be stored
     * @param offset
     *            the offset of the read data to be stored in the inBuffer
     * @param length
     *            the number of bytes to be read
     * @return number of bytes that have been read from the stream or, -1 when the buffer is too small or the end of data has been reached
     */
    public int read(byte[] inBuffer, int offset, int length) throws IOException {
        if (debug != null) {
            Object[] args = {inBuffer, new Integer(offset), new Integer(length)};
            debug.entry(16384L, className, stringTable[36], args);
        }

        if (inBuffer.length - offset < length || (current >= ba.length && length > 0)) {
            return -1;
        }
        length = Math.min(length, ba.length - current);

        System.arraycopy(ba, current, inBuffer, offset, length);
        current += length;

        if (debug != null)
            debug.exit(16384L, className, stringTable[36], length);

        return length;
    }

    /**
     * Reads one byte from the stream
     * 
     * @return one byte from the input stream or, -1 when end of data has been reached
     */
    public int read() throws IOException {
        if (debug != null)
            debug.entry(16384L, className, stringTable[36]);

        if (current >= ba.length) {
            return -1;
        }

        int by = ba[current] & 0xFF;
        current++;

        if (debug != null)
            debug.exit(16384L, className, stringTable[36], by);

        return by;
    }

    /**
     * @return number of bytes that are available for reading
     */
    public int available() {
        return ba.length - current;
    }

    /**
     * @return always false
     */
    public boolean markSupported() {
        return false;
    }

    /**
     * @description Close the stream.
     */
    public void close() throws IOException {
        baos.close();
    }

    /**
     * @description Set the marker at the current read position. We do nothing since we support no notion of a mark.
     */
    public synchronized void mark(int readlimit) {
        return;
    }

    /**
     * @description Reset the stream to the point of the last mark. Always fails since no marks are supported.
     */

    public synchronized void reset() throws IOException {
        throw new IOException(stringTable[48]);
    }

    /**
     * Loads all entries of the given keyring and builds the certificate chains of the key entries.
     * 
     * @param user
     *            the user name
     * @param keyring
     *            the name of the keyring
     * @param password
     *            the user's password
     * @return A vector of HWKeyEntry and TrustedCertEntry objects.
     */
    private Vector loadEntries(String user, String keyring, char[] password) throws IOException {

        Vector retValue = new Vector();
        Vector caVect = new Vector();
        X509Certificate userCert = null;

        if (debug != null) {
            Object[] args = {user, keyring};
            debug.entry(16384L, className, stringTable[47], args);

        }
        int value = -1;

        try {
            value = racf.getRecords(user, stringTable[46], keyring);
        } catch (Exception e) {
            if (debug != null)
                debug.exception(16384L, className, stringTable[47], e);
            throw new IOException(e.getMessage());
        }

        if (value <= 8) {
            /*
             * Get the certificates for each alias from the RACF extract
             */
            Hashtable ss = racf.getRACFHashtable();
            Enumeration enu = ss.keys();
            String alias;
            Object obj;
            while (enu.hasMoreElements()) {
                alias = (String) enu.nextElement();
                if (debug != null)
                    debug.text(16384L, className, stringTable[47], stringTable[45] + alias);
                obj = getEntry(ss, alias, password);
                if (obj != null) {
                    retValue.addElement(obj);
                } else {
                    if (debug != null)
                        debug.text(16384L, className, stringTable[47], stringTable[16] + alias + stringTable[41]);
                }

            }
        }

        try {

            /*
             * Collect the first certificate of every key entry and every trusted certificate as candidates for the certificate paths; the trusted certificates also become trust anchors.
             */
            ArrayList chain = new ArrayList();
            HashSet cas = new HashSet();

            Enumeration enu = retValue.elements();
            while (enu.hasMoreElements()) {
                Object obj = enu.nextElement();
                if (obj instanceof HWKeyEntry) {
                    if (debug != null) {
                        debug.text(16384L, className, stringTable[47], stringTable[38] + ((HWKeyEntry) obj).chain[0].getClass().getName());
                        debug.text(16384L, className, stringTable[47], stringTable[43] + ((HWKeyEntry) obj).alias);
                    }
                    chain.add(((HWKeyEntry) obj).chain[0]);
                } else if (obj instanceof TrustedCertEntry) {
                    if (debug != null) {
                        debug.text(16384L, className, stringTable[47], stringTable[38] + ((TrustedCertEntry) obj).cert.getClass().getName());
                        debug.text(16384L, className, stringTable[47], stringTable[43] + ((TrustedCertEntry) obj).alias);
                    }
                    cas.add(new TrustAnchor(((TrustedCertEntry) obj).cert, null));
                    chain.add(((TrustedCertEntry) obj).cert);
                }
            }

            /*
             * Build the full certificate chain for every key entry
             */
            enu = retValue.elements();
            while (enu.hasMoreElements()) {
                Object obj = enu.nextElement();
                if (obj instanceof HWKeyEntry) {
                    if (debug != null)
                        debug.text(16384L, className, stringTable[47], stringTable[39] + ((HWKeyEntry) obj).alias);
                    try {
                        userCert = ((HWKeyEntry) obj).chain[0];
                        CertificatePathBuilder certPathBuilder = new CertificatePathBuilder();

                        certPathBuilder.initCertPath(userCert, chain);

                        if (certPathBuilder != null) {
                            if (obj instanceof HWKeyEntry) {
                                List certPath = certPathBuilder.getCertificates();
                                int t = 0;
                                ((HWKeyEntry) obj).chain = new X509Certificate[certPath.size() + 1]; //added the rootCert
                                for (Iterator iterator = certPath.iterator(); iterator.hasNext();)
                                    ((HWKeyEntry) obj).chain[t++] = (X509Certificate) iterator.next();
                                ((HWKeyEntry) obj).chain[t] = (X509Certificate) certPathBuilder.getRootCertificate();
                            }
                            if (debug != null) {
                                debug.text(16384L, className, stringTable[47], stringTable[42] + ((HWKeyEntry) obj).alias);
                            }
                            caVect.addElement(obj);
                        } else {
                            if (debug != null) {
                                debug.text(16384L, className, stringTable[47], stringTable[42] + ((HWKeyEntry) obj).alias);
                            }
                            caVect.addElement(obj);
                        }
                    } catch (CertificateException e) {
                        if (debug != null) {
                            debug.exception(16384L, className, stringTable[47], e);
                            debug.text(16384L, className, stringTable[47], stringTable[37] + e.getMessage());
                        }
                        if (debug != null) {
                            debug.text(16384L, className, stringTable[47], stringTable[42] + ((HWKeyEntry) obj).alias);
                        }
                        caVect.addElement(obj);
                    }

                } else if (obj instanceof TrustedCertEntry) {
                    if (debug != null)
                        debug.text(16384L, className, stringTable[47], stringTable[40] + ((TrustedCertEntry) obj).alias);
                    caVect.addElement(obj);
                }
            }
        } catch (InvalidAlgorithmParameterException e) {
            if (debug != null) {
                debug.exception(16384L, className, stringTable[47], e);
                debug.text(16384L, className, stringTable[47], stringTable[44]);
            }
            throw new IOException(stringTable[44]);
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, className, stringTable[47], e);
                debug.text(16384L, className, stringTable[47], e.getMessage());
            }
            throw new IOException(e.getMessage());
        }
        if (debug != null)
            debug.exit(16384L, className, stringTable[47], caVect);
        return caVect;
    }

    public String x2c(byte[] o) {
        StringBuffer sb1 = new StringBuffer(o.length + 100);
        StringBuffer sb2 = new StringBuffer(stringTable[3]);

        sb1.append(stringTable[6] + o.length + stringTable[2] + stringTable[1]);

        for (int i = 0; i < o.length; i++) {
            int x = new Byte(o[i]).intValue();
            x = x & 0xFF;

            if (x < 16) {
                sb1.append("");
            }
            sb1.append(Integer.toHexString(x));
            try {

                if (i % 16 == 15) {
                    sb1.append(stringTable[5] + new String(o, i - 15, 16, stringTable[4]) + stringTable[1]);
                } else if (i + 1 == o.length) {
                    sb1.append(sb2.substring((i % 16 * 2) + ((i % 16) / 4)));
                    sb1.append(new String(o, i - (i % 16), (i % 16) + 1, stringTable[4]) + stringTable[1]);
                } else if (i % 4 == 3) {
                    sb1.append(" ");
                }
            } catch (Exception exc) {
                if (debug != null) {
                    debug.exception(16384L, className, stringTable[0], exc);
                }
            }
        }
        return sb1.toString();
    }

    /**
     * Retrieves an entry from the keystore
     * 
     * @param hashtable
     *            Contains the racfInfo items retrieved from the RACF database
     * @param alias
     *            Name of the entry
     * @param password
     *            User's password
     * @return Returns a TrustedCertEntry if the entry contains a trusted cert, otherwise a HWKeyEntry, or null if the entry or its certificate is missing.
     */
    public Object getEntry(Hashtable hashtable, String alias, char[] password) throws IOException {
        RACFObject racfObj = null;
        X509Certificate userCert = null;
        HWKeyEntry retVal = null;

        if (debug != null)
            debug.entry(16384L, className, stringTable[26], hashtable, alias);

        if (password == null) {
            password = stringTable[25].toCharArray();
        }

        /*
         * First, get the element with the corresponding alias from the hashtable
         */
        racfObj = (RACFObject) hashtable.get(alias);
        if (racfObj == null) {
            if (debug != null) {
                debug.text(16384L, className, stringTable[26], stringTable[22] + alias);
                debug.exit(16384L, className, stringTable[29], null);
            }
            return null;
        }
        if (racfObj.getCert() == null) {
            if (debug != null) {
                debug.text(16384L, className, stringTable[26], stringTable[19] + alias);
                debug.exit(16384L, className, stringTable[30], null);
            }
            return null;
        }
        /*
         * Construct the certificate
         */
        try {
            userCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(racfObj.getCert()));
        } catch (Exception e) {
            if (debug != null) {
                debug.text(16384L, className, stringTable[26], stringTable[20] + e.toString() + stringTable[15]);
                debug.exception(16384L, className, stringTable[26], e);
            }
            throw new IOException(e.getMessage());
        }

        if (debug != null) {
            debug.text(16384L, className, stringTable[26], stringTable[16] + alias + stringTable[18]);
            debug.text(16384L, className, stringTable[26], stringTable[16] + alias + stringTable[23] + racfObj.getUsage());
        }

        /*
         * Usage 2 yields a TrustedCertEntry, usage 8 a HWKeyEntry; any other usage is rejected
         */
        if (racfObj.getUsage() == 2) {
            if (debug != null) {
                debug.text(16384L, className, stringTable[26], stringTable[16] + alias + stringTable[32]);
            }
            TrustedCertEntry entry = new TrustedCertEntry();
            entry.alias = new String(alias);
            entry.certOwner = racfObj.getCertOwner();
            entry.date = new Date();
            entry.cert = userCert;
            if (debug != null)
                debug.exit(16384L, className, stringTable[33], entry);
            return entry;
        }
        if (racfObj.getUsage() != 8) {
            if (debug != null) {
                debug.text(16384L, className, stringTable[26], stringTable[35] + alias + stringTable[17]);
            }
            throw new IOException(stringTable[35] + alias + stringTable[17]);
        }

        if (racfObj.getKeyLength() == 0) {
            if (debug != null) {
                debug.text(16384L, className, stringTable[26], stringTable[13] + alias + stringTable[14]);
            }
            throw new IOException(stringTable[13] + alias + stringTable[14]);
        }
        if (debug != null) {
            debug.text(16384L, className, stringTable[26], stringTable[16] + alias + stringTable[24]);
        }

        if ((racfObj.getKeyType() == 2) || (racfObj.getKeyType() == 3)) {
            if (debug != null) {
                debug.text(16384L, className, stringTable[26], stringTable[16] + alias + stringTable[27] + racfObj.getKeyType() + stringTable[21]);
                debug.text(16384L, className, stringTable[26], stringTable[12] + alias);
            }
        } else if (racfObj.getKeyType() != 1) {
            /*
             * Only key type 1 is converted here; any other key type is rejected
             */
            if (debug != null) {
                debug.text(16384L, className, stringTable[26], stringTable[13] + alias + stringTable[11]);
            }
            throw new IOException(stringTable[13] + alias + stringTable[34]);
        } else {
            if (debug != null) {
                debug.text(16384L, className, stringTable[26], stringTable[16] + alias + stringTable[28]);
            }
            try {
                retVal = new HWKeyEntry();
                retVal.date = new Date();
                retVal.alias = new String(alias);
                retVal.certOwner = racfObj.getCertOwner();
                retVal.chain = new X509Certificate[1];
                retVal.chain[0] = userCert;
                retVal.keyType = racfObj.getKeyType();
                PbeKeyProtector encryptor = new PbeKeyProtector(password);
                PKCS8EncodedKeySpec keyspec = new PKCS8EncodedKeySpec(racfObj.getKey());
                KeyFactory keyFactory = KeyFactory.getInstance(stringTable[31], stringTable[8]);
                PrivateKey key = keyFactory.generatePrivate(keyspec);
                retVal.encToken = encryptor.encryptPrivateKey(key);
            } catch (Exception e) {
                if (debug != null) {
                    debug.text(16384L, className, stringTable[26], stringTable[20] + e.toString() + stringTable[15]);
                    debug.exception(16384L, className, stringTable[26], e);
                }
                throw new IOException(e.getMessage());
            }
        }
        if (debug != null)
            debug.exit(16384L, className, stringTable[26], retVal);
        return retVal;

    }

    /**
     * Creates a digest from the given password.
     * 
     * @param password
     *            The user's password
     * @return A digest created from the given password.
     */
    private MessageDigest digestPassword(char[] password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(stringTable[9], stringTable[8]);
        } catch (NoSuchProviderException e) {
            md = MessageDigest.getInstance(stringTable[9]);
        }

        byte[] bytes = new byte[password.length * 2];
        int j = 0;
        for (int i = 0; i < password.length; i++) {
            bytes[j++] = (byte) (password[i] >> 8);
            bytes[j++] = (byte) (password[i]);
        }
        md.update(bytes);

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = 0;
        }

        md.update(stringTable[7].getBytes(stringTable[10]));
        return md;
    }

    /*
     * First step of the string decoding: single characters are masked with 0x70
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x70;
        }
        return chars;
    }

    /*
     * Second step of the string decoding: XOR with a repeating five character key
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 88;
                    break;
                case 1:
                    mask = 117;
                    break;
                case 2:
                    mask = 76;
                    break;
                case 3:
                    mask = 113;
                    break;
                default:
                    mask = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
