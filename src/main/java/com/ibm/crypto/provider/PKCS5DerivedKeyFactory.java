package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
This class implements the KeyFactory for Generating Derived keys.<P>
Title: Password-based Cryptography Standard <P>
*/
public final class PKCS5DerivedKeyFactory extends SecretKeyFactorySpi {

  /** Decoded string constants. */
  private static final String[] stringTable;

  // Decodes the obfuscated string constants with a repeating XOR mask.
  static {
    String[] encoded = { "", "", "", "", "", "", "" };
    String[] table = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 5) {
          case 0: mask = 125; break;
          case 1: mask = 37; break;
          case 2: mask = 18; break;
          case 3: mask = 124; break;
          default: mask = 123; break;
        }
        chars[i] = (char) (chars[i] ^ mask);
      }
      table[n] = new String(chars).intern();
    }
    stringTable = table;
  }

    /*
     * Creates a SecretKey object from the provided key specification.
     * This method is invoked by the JCE's <code>javax.crypto.
     * SecretKeyFactory</code>.
     *
     * @param keySpec the specification from which the secret key
     * will be generated.
     *
     * @return the generated secret key.
     *
     * @exception InvalidKeySpecException if cannot generate
     * a secret key from the provided key specification.
     */
    protected SecretKey engineGenerateSecret(KeySpec keySpec)
        throws InvalidKeySpecException
    {
      if ( (keySpec  == null) || !(keySpec instanceof PKCS5DerivedKeySpec) ) {
        throw new InvalidKeySpecException(stringTable[5]);
      }

      return new PKCS5DerivedKey( (PKCS5DerivedKeySpec) keySpec );
    }

    /*
     * Returns a specification of the given key object.
     * <code>keySpec</code> identifies the specification class in which
     * the key is to be returned.
     * This method is invoked by the JCE's <code>javax.crypto.
     * SecretKeyFactory</code>.
     *
     * @param key the key requiring conversion.
     * @param keySpec the specification class in which
     * the key is to be returned.
     *
     * @return the underlying key specification (key material).
     *
     * @exception InvalidKeySpecException if the requested key specification
     * is inappropriate for the given key, or the given key cannot be
     * processed.
     */
    protected KeySpec engineGetKeySpec(SecretKey key,Class keySpec)
        throws InvalidKeySpecException
    {
      try {
        if ( (key == null) || !(key instanceof PKCS5DerivedKey) ) {
          throw new InvalidKeySpecException(stringTable[0]);
        } else if ( !(key.getFormat().equalsIgnoreCase(stringTable[2])) ) {
          throw new InvalidKeySpecException(stringTable[0]);
        }
        Class cl = Class.forName( stringTable[1] );
        if ( (keySpec == null) || !cl.isAssignableFrom(keySpec) ) {
          throw new InvalidKeySpecException(stringTable[5]);
        }

        byte[] b = ((PKCS5DerivedKey) key).getEncodedKey();
        DerInputStream der;
        byte[] dob;
        try { der = new DerInputStream(b); der.getOctetString(); }  // derived key
        catch (IOException e) { throw new InvalidKeySpecException(stringTable[4]); }
        try { dob = der.getOctetString(); }  // password
        catch (IOException e) { throw new InvalidKeySpecException(stringTable[4]); }
        char[] psw = new char[dob.length];
        for (int i=0; i < psw.length; i++) {
           psw[i] = (char) (0xFF  &  dob[i]);
        }

        byte[] salt;
        try { salt = der.getOctetString(); }  //salt
        catch (IOException e) { throw new InvalidKeySpecException(stringTable[4]); }
        int iCount;
        try { iCount = ( der.getInteger( ) ).intValue( ); } //iterations
        catch (IOException e) { throw new InvalidKeySpecException(stringTable[4]); }
        int keyLength;
        try { keyLength = ( der.getInteger( ) ).intValue( ); } //keyLength
        catch (IOException e) { throw new InvalidKeySpecException(stringTable[4]); }
        String encryptionFunction;
        try { encryptionFunction = der.getDerValue().getPrintableString( ); } //encryptionFunction
        catch (IOException e) { throw new InvalidKeySpecException(stringTable[4]); }

        PKCS5DerivedKeySpec
        pbekeyspec = new PKCS5DerivedKeySpec(
          psw, salt, iCount, keyLength * 8, encryptionFunction );

        Arrays.fill(psw, (char) 0x20);
        Arrays.fill(dob, (byte) 0x00);

         return pbekeyspec;
      } catch(ClassNotFoundException e) {
         throw new InvalidKeySpecException(stringTable[3]+e.getMessage());
      }
    }

    /*
     * Translates a key object, whose provider may be unknown or
     * potentially unreliable, into a corresponding
     * key object of this SecretKeyFactory.
     *
     * @param key the key whose provider is unknown or potentially
     * unreliable.
     *
     * @return the translated key.
     *
     * @exception InvalidKeyException if the key cannot be translated
     * into a corresponding key.
     */
    protected SecretKey engineTranslateKey(SecretKey key)
        throws InvalidKeyException
    {
      try {

        if (key == null) {
          throw new InvalidKeyException(stringTable[0]);
        }
        if (key instanceof PKCS5DerivedKey) {
          return key;
        }

        // Convert key to spec
        PKCS5DerivedKeySpec
        pdks =(PKCS5DerivedKeySpec) engineGetKeySpec(key, PKCS5DerivedKeySpec.class);

        // Create key from spec, and return it
        return engineGenerateSecret(pdks);

      } catch (InvalidKeySpecException e) {
        throw new InvalidKeyException(stringTable[6] + e.getMessage());
      }
    }

   }
