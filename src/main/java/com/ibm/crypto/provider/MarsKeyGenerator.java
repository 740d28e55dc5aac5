/*
 * Produces random secret keys for this cipher: 16 bytes by default, or 16, 24 or 32 bytes after
 * init with 128, 192 or 256 bits. Construction requires IBMJCE.isVerified. Key generation uses the
 * SecureRandom given at init or, if none, one obtained by the algorithm name at index 3, falling
 * back to the default SecureRandom, and keeps it for later calls. Init with a parameter spec
 * always fails.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class MarsKeyGenerator
extends KeyGeneratorSpi
{
    private java.security.SecureRandom random = null;
    /**
     * Key length in bytes; 16 when no key size is given.
     */
    private int keyLength = 16;

    public MarsKeyGenerator()
    {
        if (!IBMJCE.isVerified(getClass()))
            throw new SecurityException(strings[2]);
    }


    protected void	engineInit(java.security.SecureRandom random)
    {
        // May store null, which leaves the choice of generator to engineGenerateKey.
        this.random = random;
    }


    protected void	engineInit(AlgorithmParameterSpec params, java.security.SecureRandom random)
    throws InvalidAlgorithmParameterException
    {
        // No parameter specs are supported, whatever is passed.
        throw new InvalidAlgorithmParameterException(strings[0]);
    }


    protected void	engineInit(int keysize, java.security.SecureRandom random)
    {
        // E.g. 192 gives a 24-byte key; any other size, such as 64, throws
        // InvalidParameterException.
        if (!(keysize == 128 || keysize == 192 || keysize == 256))
            throw new InvalidParameterException(strings[1]);

        this.keyLength = keysize / 8;
        engineInit(random);
    }


    protected SecretKey	engineGenerateKey()
    {
        // The generator made here is stored in random, so later keys reuse it.
        if (random == null)
        {
            try 
            {
            	random = java.security.SecureRandom.getInstance(
            	    strings[3]);
            }
            catch (NoSuchAlgorithmException nsae)
            {
                random = new java.security.SecureRandom();  
            }
        }
        byte[] keydata = new byte[keyLength];
        random.nextBytes(keydata);
        // Wrapped as a SecretKeySpec tagged with the algorithm name at index 4.
        return new SecretKeySpec(keydata, strings[4]); 
    }

    private static final String strings[];

    static
    {
      // State -1 stores entry 0, states 0 to 2 store entries 1 to 3, and state 3 stores entry 4
      // and stops; each pass XORs chars with a mask chosen by position modulo 5.
      String[] decoded = new String[5];
      int stringIndex = 0;
      String str = "";
      int state = -1;
      decode:
      while (true)
      {
        // each entry is stored masked with a repeating five-value XOR key
        char[] chars = str.toCharArray();
        for (int pos = 0; pos < chars.length; pos++)
        {
          int mask;
          switch (pos % 5)
          {
          case 0:  mask = 12;  break;
          case 1:  mask = 55;  break;
          case 2:  mask = 114;  break;
          case 3:  mask = 111;  break;
          default:  mask = 69;  break;
          }
          chars[pos] = (char) (chars[pos] ^ mask);
        }
        str = new String(chars).intern();
        switch (state)
        {
        case 0:
          decoded[stringIndex] = str;  stringIndex = 2;  str = "";  state = 1;  continue;
        case 1:
          decoded[stringIndex] = str;  stringIndex = 3;  str = "";  state = 2;  continue;
        case 2:
          decoded[stringIndex] = str;  stringIndex = 4;  str = "";  state = 3;  continue;
        case 3:
          decoded[stringIndex] = str;
          break decode;
        default:
          decoded[stringIndex] = str;  stringIndex = 1;  str = "";  state = 0;  continue;
        }
      }
      strings = decoded;
    }

}
