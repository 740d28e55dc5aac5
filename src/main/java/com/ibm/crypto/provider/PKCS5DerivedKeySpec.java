package com.ibm.crypto.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

/**
This class specifies the password, salt, iteration count, and key length
for Password-Based Derived Key.<P>
Title: Password-based Cryptography Standard <P>
*/
public class PKCS5DerivedKeySpec implements KeySpec
{
  /** Decoded string constants. */
  private static final String[] stringTable;

  // Decodes the obfuscated string constants with a repeating XOR mask.
  static {
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
    String[] table = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 5) {
          case 0: mask = 89; break;
          case 1: mask = 60; break;
          case 2: mask = 76; break;
          case 3: mask = 124; break;
          default: mask = 119; break;
        }
        chars[i] = (char) (chars[i] ^ mask);
      }
      table[n] = new String(chars).intern();
    }
    stringTable = table;
  }

  /** Underlying password. */
  private char[] password;

  /** Underlying salt */
  private byte[] salt;

  /** Underlying iterationCount */
  private int iterationCount;

  /** Underlying keyLength */
  private int keyLength;

  /** Underlying encryptionFunction */
  private String encryptionFunction;

  /**
    Method PKCS5DerivedKeySpec Constructor

    Creates a PKCS5DerivedKeySpec
    @param cpw the password, neither null nor empty.
    @param sa the salt.
    @param itcount the iteration count, at least 1.
    @param keylen the key length in bits.
    @param enc the encryption function, neither null nor empty.

    @exception IllegalArgumentException if an argument is invalid
    */

   public PKCS5DerivedKeySpec(char[] cpw, byte[] sa, int itcount, int keylen, String enc) {

     if (cpw == null || cpw.length == 0) throw new IllegalArgumentException(stringTable[7]);
     this.password = cpw.clone();

     if (enc == null || enc.length() == 0) throw new IllegalArgumentException(stringTable[8]);
     this.encryptionFunction = new String(enc);

     if (sa == null) {

       throw new IllegalArgumentException(stringTable[6]);

     }

     if (this.encryptionFunction.equals(stringTable[4])) {

       if (sa.length != 8) {

         throw new IllegalArgumentException(stringTable[1]);
       }

     } else if (this.encryptionFunction.equals(stringTable[3])) {

       if (sa.length != 8) {
         throw new IllegalArgumentException(stringTable[1]);
       }
     } else if (this.encryptionFunction.equals(stringTable[2])) {

       if (sa.length != 8) {
         throw new IllegalArgumentException(stringTable[1]);
       }
     } else if (sa.length < 8) {
        throw new IllegalArgumentException(stringTable[0]);
     }

     this.salt = sa;

     if ( itcount < 1 ) {

       throw new IllegalArgumentException(stringTable[5]);
     }
     this.iterationCount = itcount;

     // keylen is in bits
     if (keylen > 128 &&
         (this.encryptionFunction.equals(stringTable[4]) ||
          this.encryptionFunction.equals(stringTable[3])) ) {

       throw new IllegalArgumentException(stringTable[9]+keylen+stringTable[10]+this.encryptionFunction+"");
     } else if(keylen > 160 && this.encryptionFunction.equals(stringTable[2])){
       throw new IllegalArgumentException(stringTable[9]+keylen+stringTable[10]+this.encryptionFunction+"");
     }
     // in bytes
     this.keyLength = keylen/8;
   }

   /** Returns a cloned copy of the password. */
   public final char[] getPassword() {
     return this.password.clone();
   }

   /** Returns a copy of the salt. */
   public final byte[] getSalt() {
     return this.salt.clone();
   }

   /** Returns iteration count. */
   public final int  getIterationCount() {
     return iterationCount;
   }

   /** Returns key length in bytes. */
   public final int  getKeyLength() {
     return keyLength;
   }

   /** Always returns null. */
   public final String getAlgorithm() {
      return null;
    }

   /** Returns getEncryptionFunction() */
   public final String getEncryptionFunction() {
     return new String(encryptionFunction);
   }

   protected void finalize() {

     if (password != null) {
        Arrays.fill(password, (char) 0x20);
        password = null;
     }
  }

}
