/*
 * Represents a DSA private value x as a PKCS#8 key, keeping x alongside the inherited algorithm
 * identifier and encoded key bytes. One constructor builds the encoding from x and p, q, g; the
 * other parses given bytes. getParams turns the stored identifier back into DSA domain values for
 * signers such as DatawithDSA.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

final class DSAPrivateKey extends PrivateKeyInfo
   implements java.security.interfaces.DSAPrivateKey, Serializable
{
   /**
    * Secret value, set by the first constructor or by parseKeyBits while decoding.
    */
   private BigInteger x;
   static final long serialVersionUID = 6681063074876594473L;

public DSAPrivateKey( BigInteger private_value,
                      BigInteger prime,
                      BigInteger sub_prime,
                      BigInteger base )
   throws InvalidKeyException
{
   x = private_value;
   // The identifier carries p, q and g, so the domain values travel with the encoded key.
   algid = new AlgIdDSA( prime, sub_prime, base );
   try
   {
      // The key bits are x as a DER INTEGER, and they must be set before encode() assembles the
      // full encoding.
      key = new DerValue(DerValue.tag_Integer, x.toByteArray()).toByteArray();
      encode();
   }
   catch( IOException e )
   {
      throw new InvalidKeyException( dsaPrivateKeyStrings[0] +
                                      e.getMessage());
   }
}

public DSAPrivateKey( byte encoded[] )
   throws InvalidKeyException
{ 
   try
   {
      // Parses the PKCS#8 bytes; an IOException is rethrown as InvalidKeyException with the same
      // message.
      decode(encoded);
   }
   catch(IOException e)
   {
      throw new InvalidKeyException(e.getMessage());   
   }
}

public DSAParams getParams()
{
   // Use AlgIdDSA directly if it implements DSAParams, otherwise convert its parameters.
   try
   {
      if( algid instanceof DSAParams )
         return( (DSAParams) algid );
      else
      {
         // Returns null when the identifier has no parameters or they cannot be read as a
         // DSAParameterSpec, so callers must check for null.
         AlgorithmParameters params = algid.getAlgParameters();
         if( params == null )
            return( null );
         else
            return( params.getParameterSpec(DSAParameterSpec.class) );
      }
   }
   catch(InvalidParameterSpecException e)
   {
   }
   return( null );

}

public BigInteger getX()
{
   return( x );
}
protected void parseKeyBits()
   throws IOException
{
   // Reads a single INTEGER from the key bits; no check is made for bytes after it.
   DerInputStream in = new DerInputStream(key);
   try
   {
      x = in.getInteger();
   }
   catch(IOException e)
   {
      throw new IOException(e.getMessage());
   }
   return;
}
/**
 * Only a fixed label from the table is printed; x itself never appears in the text.
 */
public String toString()
{
   return(
          dsaPrivateKeyStrings[1] + "\n"
   );
}

// Strings are stored XOR-masked and unmasked once at class load.
private static String decode( String encoded )
{
   char [] chars = encoded.toCharArray();
   for( int idx = 0; idx < chars.length; idx++ )
   {
      int mask;
      switch( idx % 5 )
      {
         case 0:
            mask = 24;
            break;
         case 1:
            mask = 31;
            break;
         case 2:
            mask = 10;
            break;
         case 3:
            mask = 45;
            break;
         default:
            mask = 118;
            break;
      }
      chars[idx] = (char) (chars[idx] ^ mask);
   }
   return( new String(chars).intern() );
}

static private final String [] dsaPrivateKeyStrings;

static
{
    String [] dsaPrivateKeyStr;
    dsaPrivateKeyStr = new String[2];
    dsaPrivateKeyStr[0] = decode("");
    dsaPrivateKeyStr[1] = decode("");
    dsaPrivateKeyStrings = dsaPrivateKeyStr;
}

} // End of class
