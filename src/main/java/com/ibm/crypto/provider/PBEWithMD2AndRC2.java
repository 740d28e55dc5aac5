package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

public final class PBEWithMD2AndRC2
  extends CipherSpi
{
  protected int iterationCount = 10;
  protected byte[] salt;
  protected RC2 rc2Cipher;
  private static final String[] decodedStrings;
  
  static
  {
    String[] arrayOfString1 = new String[16];
    String[] arrayOfString2 = arrayOfString1;
    int i = 0;String str1 = "";
    
    int j = -1;
    label822:
    for (;;)
    {
      char[] arrayOfChar = str1.toCharArray();
      int k = arrayOfChar.length;
      int m = 0;
      while (k > m)
      {
        // rotating five-byte XOR key
        int i2;
        switch (m % 5)
        {
        case 0: 
          i2 = 91;
          break;
        case 1: 
          i2 = 127;
          break;
        case 2: 
          i2 = 124;
          break;
        case 3: 
          i2 = 20;
          break;
        default: 
          i2 = 110;
        }
        arrayOfChar[m] = (char)(arrayOfChar[m] ^ i2);
        
        m++;
      }
      String str3 = new String(arrayOfChar).intern();
      switch (j)
      {
      case 0: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 2;str1 = "";
        j = 1;
        break;
      case 1: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 3;str1 = "";
        j = 2;
        break;
      case 2: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 4;str1 = "";
        j = 3;
        break;
      case 3: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 5;str1 = "";
        j = 4;
        break;
      case 4: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 6;str1 = "";
        j = 5;
        break;
      case 5: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 7;str1 = "";
        j = 6;
        break;
      case 6: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 8;str1 = "";
        j = 7;
        break;
      case 7: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 9;str1 = "";
        j = 8;
        break;
      case 8: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 10;str1 = "";
        j = 9;
        break;
      case 9: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 11;str1 = "";
        j = 10;
        break;
      case 10: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 12;str1 = "";
        j = 11;
        break;
      case 11: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 13;str1 = "";
        j = 12;
        break;
      case 12: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 14;str1 = "";
        j = 13;
        break;
      case 13: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 15;str1 = "";
        j = 14;
        break;
      case 14: 
        arrayOfString2[i] = str3;
        break label822;
      default: 
        arrayOfString2[i] = str3;
        arrayOfString2 = arrayOfString1;
        i = 1;str1 = "";
        j = 0;
      }
    }
    decodedStrings = arrayOfString1;
  }
  
  public PBEWithMD2AndRC2()
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    if (!IBMJCE.isVerified(getClass())) {
      throw new SecurityException(decodedStrings[15]);
    }
    this.rc2Cipher = new RC2(decodedStrings[10], decodedStrings[7]);
  }
  
  protected void engineSetMode(String paramString)
    throws NoSuchAlgorithmException
  {
    if ((paramString != null) && (!paramString.equalsIgnoreCase(decodedStrings[10]))) {
      throw new NoSuchAlgorithmException(new StringBuffer(decodedStrings[11]).append(paramString).toString());
    }
  }
  
  protected void engineSetPadding(String paramString)
    throws NoSuchPaddingException
  {
    if ((paramString != null) && (!paramString.equalsIgnoreCase(decodedStrings[7]))) {
      throw new NoSuchPaddingException(new StringBuffer(decodedStrings[8]).append(paramString).toString());
    }
  }
  
  protected int engineGetBlockSize()
  {
    return this.rc2Cipher.engineGetBlockSize();
  }
  
  protected int engineGetOutputSize(int paramInt)
  {
    return this.rc2Cipher.engineGetOutputSize(paramInt);
  }
  
  protected byte[] engineGetIV()
  {
    return this.rc2Cipher.engineGetIV();
  }
  
  protected AlgorithmParameters engineGetParameters()
  {
    AlgorithmParameters localAlgorithmParameters = null;
    if (this.salt == null) {
      return null;
    }
    PBEParameterSpec localPBEParameterSpec = new PBEParameterSpec(this.salt, this.iterationCount);
    try
    {
      localAlgorithmParameters = AlgorithmParameters.getInstance(decodedStrings[1], decodedStrings[5]);
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      throw new RuntimeException(decodedStrings[14]);
    }
    catch (NoSuchProviderException localNoSuchProviderException)
    {
      throw new RuntimeException(decodedStrings[14]);
    }
    try
    {
      localAlgorithmParameters.init(localPBEParameterSpec);
    }
    catch (InvalidParameterSpecException localInvalidParameterSpecException)
    {
      throw new RuntimeException(decodedStrings[13]);
    }
    return localAlgorithmParameters;
  }
  
  protected void engineInit(int paramInt, Key paramKey, SecureRandom paramSecureRandom)
    throws InvalidKeyException
  {
    if ((paramInt == Cipher.DECRYPT_MODE) || (paramInt == Cipher.UNWRAP_MODE)) {
      throw new InvalidKeyException(decodedStrings[4]);
    }
    try
    {
      engineInit(paramInt, paramKey, (AlgorithmParameterSpec)null, paramSecureRandom);
    }
    catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException)
    {
      throw new RuntimeException(localInvalidAlgorithmParameterException.getMessage());
    }
  }
  
  protected void engineInit(int paramInt, Key paramKey, AlgorithmParameterSpec paramAlgorithmParameterSpec, SecureRandom paramSecureRandom)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (((paramInt == Cipher.DECRYPT_MODE) || (paramInt == Cipher.UNWRAP_MODE)) && (paramAlgorithmParameterSpec == null)) {
      throw new InvalidAlgorithmParameterException(decodedStrings[4]);
    }
    try
    {
      if ((paramKey == null) || (!paramKey.getAlgorithm().toUpperCase().startsWith(decodedStrings[1]))) {
        throw new InvalidKeyException(decodedStrings[3]);
      }
      if (paramAlgorithmParameterSpec == null)
      {
        this.salt = new byte[8];
        paramSecureRandom.nextBytes(this.salt);
      }
      else
      {
        if (!(paramAlgorithmParameterSpec instanceof PBEParameterSpec)) {
          throw new InvalidAlgorithmParameterException(decodedStrings[0]);
        }
        this.salt = ((PBEParameterSpec)paramAlgorithmParameterSpec).getSalt();
        if (this.salt.length != 8) {
          throw new InvalidAlgorithmParameterException(decodedStrings[2]);
        }
        this.iterationCount = ((PBEParameterSpec)paramAlgorithmParameterSpec).getIterationCount();
      }
      byte[] arrayOfByte1 = paramKey.getEncoded();
      byte[] arrayOfByte2 = new byte[arrayOfByte1.length + this.salt.length];
      System.arraycopy(arrayOfByte1, 0, arrayOfByte2, 0, arrayOfByte1.length);
      Arrays.fill(arrayOfByte1, (byte)0);
      System.arraycopy(this.salt, 0, arrayOfByte2, arrayOfByte1.length, this.salt.length);
      
      MessageDigest localMessageDigest = MessageDigest.getInstance(decodedStrings[6], decodedStrings[5]);
      
      byte[] arrayOfByte3 = arrayOfByte2;
      for (int i = 0; i < this.iterationCount; i++)
      {
        localMessageDigest.update(arrayOfByte3);
        arrayOfByte3 = localMessageDigest.digest();
      }
      Arrays.fill(arrayOfByte2, (byte)0);
      
      RC2SecretKey localSecretKey = new RC2SecretKey(Arrays.copyOf(arrayOfByte3, 8));
      RC2ParameterSpec localIvParameterSpec = new RC2ParameterSpec(64, arrayOfByte3, 8);
      
      this.rc2Cipher.engineInit(paramInt, localSecretKey, localIvParameterSpec, paramSecureRandom);
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      throw new RuntimeException(localNoSuchAlgorithmException.getMessage());
    }
    catch (NoSuchProviderException localNoSuchProviderException)
    {
      throw new RuntimeException(localNoSuchProviderException.getMessage());
    }
  }
  
  protected void engineInit(int paramInt, Key paramKey, AlgorithmParameters paramAlgorithmParameters, SecureRandom paramSecureRandom)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    PBEParameterSpec localPBEParameterSpec = null;
    if (paramAlgorithmParameters != null) {
      try
      {
        localPBEParameterSpec = paramAlgorithmParameters.getParameterSpec(PBEParameterSpec.class);
      }
      catch (InvalidParameterSpecException localInvalidParameterSpecException)
      {
        throw new InvalidAlgorithmParameterException(decodedStrings[9]);
      }
    }
    engineInit(paramInt, paramKey, localPBEParameterSpec, paramSecureRandom);
  }
  
  protected byte[] engineUpdate(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    return this.rc2Cipher.engineUpdate(paramArrayOfByte, paramInt1, paramInt2);
  }
  
  protected int engineUpdate(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws ShortBufferException
  {
    return this.rc2Cipher.engineUpdate(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, paramInt3);
  }
  
  protected byte[] engineDoFinal(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return this.rc2Cipher.engineDoFinal(paramArrayOfByte, paramInt1, paramInt2);
  }
  
  protected int engineDoFinal(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    return this.rc2Cipher.engineDoFinal(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, paramInt3);
  }
  
  protected int engineGetKeySize(Key paramKey)
    throws InvalidKeyException
  {
    return 128;
  }
  
  protected byte[] engineWrap(Key paramKey)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] arrayOfByte = null;
    try
    {
      arrayOfByte = paramKey.getEncoded();
      if ((arrayOfByte == null) || (arrayOfByte.length == 0)) {
        throw new InvalidKeyException(decodedStrings[12]);
      }
      return engineDoFinal(arrayOfByte, 0, arrayOfByte.length);
    }
    catch (BadPaddingException localBadPaddingException) {}
    return null;
  }
  
  protected Key engineUnwrap(byte[] paramArrayOfByte, String paramString, int paramInt)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    byte[] arrayOfByte = null;
    try
    {
      arrayOfByte = engineDoFinal(paramArrayOfByte, 0, paramArrayOfByte.length);
    }
    catch (BadPaddingException localBadPaddingException)
    {
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException localIllegalBlockSizeException)
    {
      throw new InvalidKeyException();
    }
    switch (paramInt)
    {
    case Cipher.SECRET_KEY: 
      return ConstructKeys.secretKeyFrom(arrayOfByte, paramString);
    case Cipher.PRIVATE_KEY: 
      return ConstructKeys.privateKeyFrom(arrayOfByte, paramString);
    case Cipher.PUBLIC_KEY: 
      return ConstructKeys.publicKeyFrom(arrayOfByte, paramString);
    }
    return null;
  }
}
