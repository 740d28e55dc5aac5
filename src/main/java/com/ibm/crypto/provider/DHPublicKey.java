/*
 * Represents a Diffie-Hellman public key made of the public value y, the prime p, the base g and
 * an optional length l. The key can be built from those numbers or parsed from a DER structure.
 * Both paths keep two byte forms: key, the DER INTEGER of y that becomes the bit string content,
 * and encodedKey, the full encoding. getEncoded builds that full encoding lazily and hands out
 * copies. hashCode and equals both compare keys only through that encoding, so they agree with
 * each other.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.spec.DHParameterSpec;

class DHPublicKey implements PublicKey, javax.crypto.interfaces.DHPublicKey, Serializable {
    private BigInteger y;
    private BigInteger p;
    private BigInteger g;
    private int l;
    /**
     * DER INTEGER encoding of y; decodeY parses y back out of it, and getEncoded writes it as the
     * BIT STRING content.
     */
    private byte[] key;
    /**
     * Cached full encoding, built once by getEncoded or copied from the parsed input; getEncoded
     * only ever returns clones of it.
     */
    private byte[] encodedKey;
    /**
     * Object identifier components that getEncoded writes as the algorithm identifier of the
     * encoding.
     */
    private int DH_data[] = { 1, 2, 840, 113549, 1, 3, 1 };
    static final long serialVersionUID = 2607870640963059136L;
    /**
     * Table of 15 message and label strings, filled by the static block and indexed directly by
     * the methods below.
     */
    private static final String[] strings;
    
    // Decodes the XOR-masked string table used for names and messages.
    static {
        // Runs a small state machine: nextState starts at -1, which matches no case and so fills
        // slot 0. Each state from 0 to 12 fills its slot and moves index on by one. State 13 fills
        // slot 14 and publishes the table.
        String decoded[] = new String[15];
        String encoded = "";
        byte nextState = -1;
        String[] table = decoded;
        int index = 0;
        decoding:
        do {
            String source = encoded;
            byte state = nextState;
            String target[] = table;
            int slot = index;
            char chars[] = source.toCharArray();
            int length = chars.length;
            for(int pos = 0; pos < length; pos++) {
                char c = chars[pos];
                int mask;
                // The mask cycles every five characters; for example, the character at position 7
                // uses 7 % 5 = 2, so it is XORed with 113.
                switch(pos % 5) {
                case 0:
                    mask = 53;
                    break;

                case 1:
                    mask = 27;
                    break;

                case 2:
                    mask = 113;
                    break;

                case 3:
                    mask = 42;
                    break;

                default:
                    mask = 4;
                    break;
                }
                chars[pos] = (char)(c ^ mask);
            }

            String value = (new String(chars)).intern();
            int decodedLength = length;
            switch(state) {
            case 0:
                target[slot] = value;
                decoded = table;
                index = 2;
                encoded = "";
                nextState = 1;
                continue;

            case 1:
                target[slot] = value;
                decoded = table;
                index = 3;
                encoded = "";
                nextState = 2;
                continue;

            case 2:
                target[slot] = value;
                decoded = table;
                index = 4;
                encoded = "";
                nextState = 3;
                continue;

            case 3:
                target[slot] = value;
                decoded = table;
                index = 5;
                encoded = "";
                nextState = 4;
                continue;

            case 4:
                target[slot] = value;
                decoded = table;
                index = 6;
                encoded = "";
                nextState = 5;
                continue;

            case 5:
                target[slot] = value;
                decoded = table;
                index = 7;
                encoded = "";
                nextState = 6;
                continue;

            case 6:
                target[slot] = value;
                decoded = table;
                index = 8;
                encoded = "";
                nextState = 7;
                continue;

            case 7:
                target[slot] = value;
                decoded = table;
                index = 9;
                encoded = "";
                nextState = 8;
                continue;

            case 8:
                target[slot] = value;
                decoded = table;
                index = 10;
                encoded = "";
                nextState = 9;
                continue;

            case 9:
                target[slot] = value;
                decoded = table;
                index = 11;
                encoded = "";
                nextState = 10;
                continue;

            case 10:
                target[slot] = value;
                decoded = table;
                index = 12;
                encoded = "";
                nextState = 11;
                continue;

            case 11:
                target[slot] = value;
                decoded = table;
                index = 13;
                encoded = "";
                nextState = 12;
                continue;

            case 12:
                target[slot] = value;
                decoded = table;
                index = 14;
                encoded = "";
                nextState = 13;
                continue;

            case 13:
                target[slot] = value;
                strings = table;
                break decoding;
            }
            // Reached only from the initial state -1; it stores slot 0 and hands over to state 0,
            // which fills slot 1.
            target[slot] = value;
            decoded = table;
            index = 1;
            encoded = "";
            nextState = 0;
        } while(true);
    }

    public DHPublicKey(BigInteger y, BigInteger p, BigInteger g) throws InvalidKeyException {
        // An l of 0 means no length, so getEncoded and getParams omit it.
        this(y, p, g, 0);
    }

    public DHPublicKey(BigInteger y, BigInteger p, BigInteger g, int l) throws InvalidKeyException {
        this.y = y;
        this.p = p;
        this.g = g;
        this.l = l;
        try {
            // Uses the two's-complement bytes of y, so a value whose top bit is set gets a leading
            // zero byte and stays positive.
            key = (new DerValue(DerValue.tag_Integer, this.y.toByteArray())).toByteArray();
            // encodedKey is still null at this point, so this call builds and caches the full
            // encoding; the cache then holds the clone that getEncoded returns.
            encodedKey = getEncoded();
        }
        catch(IOException e) {
            throw new InvalidKeyException(strings[6]);
        }
    }

    public DHPublicKey(byte encoded[]) throws InvalidKeyException {
        ByteArrayInputStream input = new ByteArrayInputStream(encoded);
        try {
            // Expects an outer SEQUENCE of an algorithm SEQUENCE (OID plus parameters) followed by
            // a BIT STRING holding y.
            DerValue outer = new DerValue(input);
            if(outer.getTag() != DerValue.tag_Sequence)
                throw new InvalidKeyException(strings[9]);
            DerValue algorithm = outer.getData().getDerValue();
            if(algorithm.getTag() != DerValue.tag_Sequence)
                throw new InvalidKeyException(strings[12]);
            DerInputStream algorithmStream = algorithm.toDerInputStream();
            // The OID is read only to move past it to the parameters; its value is not compared.
            algorithmStream.getOID();
            if(algorithmStream.available() == 0)
                throw new InvalidKeyException(strings[14]);
            DerValue params = algorithmStream.getDerValue();
            // A NULL parameter field is rejected here, so p and g must always be present.
            if(params.getTag() == DerValue.tag_Null)
                throw new InvalidKeyException(strings[8]);
            if(params.getTag() != DerValue.tag_Sequence)
                throw new InvalidKeyException(strings[11]);
            // Rewinds the parameter stream to its start before the integers are read from it.
            params.getData().reset();
            p = params.getData().getInteger();
            g = params.getData().getInteger();
            // The optional third integer becomes l; when it is absent, l keeps its default of 0.
            if(params.getData().available() != 0)
                l = params.getData().getInteger().intValue();
            // Any element after l makes the parameter sequence invalid.
            if(params.getData().available() != 0)
                throw new InvalidKeyException(strings[13]);
            key = outer.getData().getBitString();
            // Parses y from the bit string bytes, which must themselves hold a DER INTEGER.
            decodeY();
            if(outer.getData().available() != 0)
                throw new InvalidKeyException(strings[7]);
            // Cached as a copy, so later changes to the caller's array cannot alter this key's
            // encoding.
            encodedKey = encoded.clone();
        }
        catch(NumberFormatException e) {
            throw new InvalidKeyException(strings[10]);
        }
        catch(IOException e) {
            throw new InvalidKeyException(e.toString());
        }
    }

    public String getFormat() {
        return strings[0];
    }

    public String getAlgorithm() {
        return strings[5];
    }

    public synchronized byte[] getEncoded() {
        // synchronized, so concurrent first calls build and store the encoding only once.
        if(encodedKey == null)
            try {
                DerOutputStream algorithmId = new DerOutputStream();
                algorithmId.putOID(new ObjectIdentifier(DH_data));
                DerOutputStream paramsOut = new DerOutputStream();
                paramsOut.putInteger(p);
                paramsOut.putInteger(g);
                if(l != 0)
                    paramsOut.putInteger(BigInteger.valueOf(l));
                // The parameters are wrapped as a SEQUENCE after the OID, giving SEQUENCE { OID,
                // SEQUENCE { p, g [, l] } }.
                algorithmId.putDerValue(new DerValue(DerValue.tag_Sequence, paramsOut.toByteArray()));
                DerOutputStream keyInfo = new DerOutputStream();
                keyInfo.write(DerValue.tag_Sequence, algorithmId);
                keyInfo.putBitString(key);
                DerOutputStream keyOut = new DerOutputStream();
                // The outer SEQUENCE wraps the algorithm identifier and the bit string, which
                // matches the layout the byte-array constructor parses.
                keyOut.write(DerValue.tag_Sequence, keyInfo);
                encodedKey = keyOut.toByteArray();
            }
            catch(IOException e) {
                // On an encoding failure nothing is cached, so a later call tries to build the
                // encoding again.
                return null;
            }
        // Returns a copy, so callers cannot modify the cached encoding.
        return encodedKey.clone();
    }

    public BigInteger getY() {
        return y;
    }

    public DHParameterSpec getParams() {
        // Chooses the two-argument spec when l is 0, so no length is reported in that case.
        if(l != 0)
            return new DHParameterSpec(p, g, l);
        else
            return new DHParameterSpec(p, g);
    }

    public String toString() {
        // Labels come from table slots 3, 4 and 2 for y, p and g; slot 1 labels l, which is
        // appended only when it is nonzero.
        StringBuffer s = new StringBuffer(strings[3] + y.toString() + "\n" + strings[4] + p.toString() + "\n" + strings[2] + g.toString());
        if(l != 0)
            s.append(strings[1] + l);
        return s.toString();
    }

    private void decodeY() throws InvalidKeyException {
        try {
            DerInputStream keyStream = new DerInputStream(key);
            y = keyStream.getInteger();
        }
        catch(IOException e) {
            throw new InvalidKeyException(e.toString());
        }
    }

    public int hashCode() {
        byte encoded[] = getEncoded();
        int i = 0;
        // Adds each byte times its position, starting at index 1; bytes are signed, so for example
        // 0x30 0x05 0x81 gives 5*1 + (-127)*2 = -249. Overflow wraps silently.
        for(int j = 1; j < encoded.length; j++)
            i += encoded[j] * j;

        return i;
    }

    public boolean equals(Object obj) {
        if(this == obj)
            return true;
        if(!(obj instanceof PublicKey))
            return false;
        else
            return Arrays.equals(getEncoded(), ((PublicKey)obj).getEncoded());
    }
}
