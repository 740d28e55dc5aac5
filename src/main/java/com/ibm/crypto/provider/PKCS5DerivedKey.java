package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 Password-derived secret key, computed either by iterated hashing
 or by an HMAC-based derivation.
 Title: Password-based Cryptography Standard<p>
 */
class PKCS5DerivedKey implements SecretKey
{
  /** for serialization */
  static final long serialVersionUID = 463050993315590179L;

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
          case 0: mask = 38; break;
          case 1: mask = 125; break;
          case 2: mask = 53; break;
          case 3: mask = 18; break;
          default: mask = 37; break;
        }
        chars[i] = (char) (chars[i] ^ mask);
      }
      table[n] = new String(chars).intern();
    }
    stringTable = table;
  }

  /** Underlying PKCS5 password. */
  private byte[] pwd;

 /** Underlying PKCS5 salt */
  private byte[] salt;

  /** Underlying PKCS5 iteration count */
  private int iCount;

  /** Underlying key length */
  private int keyLen;

  /** Underlying encryption function */
  private String encrFunction;

  /** Underlying algorithm*/
  private String algorithm;

  /** Underlying provider */
   private String IBM_PROVIDER = stringTable[5];

   /** Pseudo-random function used by the HMAC-based derivation */
  private transient Mac prf;

  /** Underlying Derived Key */
  private byte[] key;

 /**
  Method PKCS5DerivedKey Constructor
  @param S A PKCS5DerivedKeySpec
  @exception InvalidKeySpecException if the key cannot be derived
  */
 public PKCS5DerivedKey(PKCS5DerivedKeySpec S) throws InvalidKeySpecException {

    char[] cpwd = S.getPassword( );
    this.pwd = new byte[cpwd.length];
    // Cheap char to byte, requires the low byte of each char be correct.
    for (int i=0; i < cpwd.length; i++) {
       this.pwd[i] = (byte) (cpwd[i] & 0xFF);
    }
    Arrays.fill(cpwd, (char) 0x20);
    this.salt = S.getSalt( );
    this.iCount = S.getIterationCount( );
    this.keyLen = S.getKeyLength( );
    this.encrFunction = S.getEncryptionFunction( );
    this.algorithm = S.getEncryptionFunction( );

    if( encrFunction.equals(stringTable[2])){ key = derivePbkdf1Key();}
    else if( encrFunction.equals(stringTable[4])){ key = derivePbkdf1Key();}
    else if( encrFunction.equals(stringTable[6])){ key = derivePbkdf1Key();}
    else { key = derivePbkdf2Key();}

    if ( key == null) {
       throw new InvalidKeySpecException(stringTable[3]);
    }

 }

 /*
  Derives the key by hashing password and salt, then rehashing the
  digest iteration count minus one times.
  @return the derived key, or null if no digest is available
  */
 private byte[] derivePbkdf1Key() {

    byte[] text = new byte[pwd.length + salt.length];
    System.arraycopy(pwd, 0, text, 0, pwd.length);
    System.arraycopy(salt, 0, text, pwd.length, salt.length);

    MessageDigest md = null;
    try {
      md = MessageDigest.getInstance(encrFunction, IBM_PROVIDER);
    }
    catch (Exception ex) {
      try {
        md = MessageDigest.getInstance(encrFunction);
      }
      catch (Exception ex2) {
        return null;
      }
    }

    md.update(text);
    byte[] buf = md.digest();

    for (int i=1; i < iCount; i++) {
       md.update(buf);
       buf = md.digest();
    }

    Arrays.fill(text, (byte) 0x00);
    text = new byte[keyLen];
    System.arraycopy(buf, 0, text, 0, keyLen);
    return text;
 }
 /*
  Derives the key block by block with the MAC as pseudo-random function.
  @return the derived key
  */
 private byte[] derivePbkdf2Key() throws InvalidKeySpecException {

   try {
     prf = Mac.getInstance(encrFunction);
   } catch(NoSuchAlgorithmException e) {
     InvalidKeySpecException invalidKS = new InvalidKeySpecException();
     invalidKS.initCause(e);
     throw invalidKS;
   }

   byte[] text = new byte[keyLen];
   try {
      int hLen, l, r;
      hLen = prf.getMacLength();
      l = (keyLen + hLen - 1)/hLen;
      r = keyLen - (l - 1)*hLen;
      byte[] U = new byte[hLen];
      byte[] T = new byte[hLen];
      int i, j, k;
      SecretKeySpec key= new SecretKeySpec(pwd, prf.getAlgorithm());
      prf.init(key);
      byte[] I = new byte[4];
      for (i=1; i <= l ; i++) {
         prf.update(salt);
         I[3] = (byte)(i);
         I[2] = (byte)((i >> 8) & 0xFF);
         I[1] = (byte)((i >> 16) & 0xFF);
         I[0] = (byte)((i >> 24) & 0xFF);
         prf.update(I);
         prf.doFinal(U,0);
         System.arraycopy(U, 0, T, 0, U.length);
         for (j = 2; j <= iCount; j++) {
            prf.update(U);
            prf.doFinal(U,0);
            for (k=0; k < U.length; k++) {
               T[k] ^= U[k];
            }
         }
         if (i == l ) {
            System.arraycopy(T, 0, text, (i - 1)*hLen, r);
         } else {
            System.arraycopy(T, 0, text, (i - 1)*hLen, hLen);
         }
      }

   } catch (GeneralSecurityException e) {
     throw new RuntimeException(stringTable[0]);
   }

   return text;

 }

 protected void finalize() {

    if (key != null) {
       Arrays.fill(key, (byte) 0x00);
       key = null;
    }

    if (pwd != null) {
       Arrays.fill(pwd, (byte) 0x00);
       pwd = null;
    }
 }

 /** Always returns null. */
 public String getAlgorithm(){
   return null;

 }

 /** Returns the DER encoding of the key, password, salt, iteration count, key length and encryption function. */
 public synchronized byte[] getEncodedKey() {

   DerOutputStream der = new DerOutputStream();
   try {
     der.putOctetString(key);
     der.putOctetString(pwd);
     der.putOctetString(salt);
     der.putInteger(BigInteger.valueOf(iCount));
     der.putInteger(BigInteger.valueOf(keyLen));
     der.putPrintableString(encrFunction);
   } catch (IOException e) {
      return null;
   }
   return der.toByteArray();
  }

  /** Returns raw bits of key. */
  public byte[] getEncoded(){

    return( key.clone() );
  }

  /** Returns getEncryptionFunction() */
  public String getEncryptionFunction(){
    return new String(encrFunction);
  }

  /** Returns the name of the encoding format. */
  public String getFormat(){
    return stringTable[1];
  }

  /** Returns arbitrary hash value for this key.  */
  public int hashCode(){
    int hash = 0;
    for(int i=1; i<key.length; i++ ){
      hash += ( key[i]*i );
    }
    for(int i=1; i<salt.length; i++ ){
      hash += ( salt[i]*i );
    }
    hash = hash ^ iCount ^ keyLen ^ getEncryptionFunction().toLowerCase().hashCode();
    return hash;
  }

 /** Returns true if the other key is a derived key with the same raw bits, salt, iteration count, length and function */
  public boolean equals(Object other){
    if (other == this){
      return true;
    }
    //verify classes
    if (!(other instanceof PKCS5DerivedKey)){
      return false;
    }
    PKCS5DerivedKey otherRawKey = (PKCS5DerivedKey) other;

    byte[] otherKey = otherRawKey.getEncoded();
    boolean equals = Arrays.equals(getEncoded(), otherKey) && Arrays.equals(salt, otherRawKey.salt)
      && iCount == otherRawKey.iCount && keyLen == otherRawKey.keyLen
      && encrFunction.equalsIgnoreCase(otherRawKey.encrFunction);
    Arrays.fill(otherKey,  (byte) 0x00);
    return equals;
  }

}
