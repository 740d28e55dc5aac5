/*
 * Represents a DSA public value y as an X.509 key, storing y together with the inherited algorithm
 * identifier and encoded bytes. Building from y and p, q, g produces the encoding, while building
 * from bytes decodes an existing one. getParams recovers the domain values that DatawithDSA needs
 * in order to verify.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

final class DSAPublicKey extends X509Key
  implements java.security.interfaces.DSAPublicKey, Serializable
{
   /**
    * Public value, set by the first constructor or by parseKeyBits.
    */
   private BigInteger y;
   static final long serialVersionUID = -2034453286688059956L;

public DSAPublicKey( BigInteger pub,
                     BigInteger prime,
                     BigInteger sub_prime,
                     BigInteger base ) 
   throws InvalidKeyException
{
   y = pub;
   algid = new AlgIdDSA( prime, sub_prime, base );
   try
   {
      // The key bits hold y as a DER INTEGER and must exist before encode() builds the full
      // encoding.
      key = new DerValue(DerValue.tag_Integer, y.toByteArray()).toByteArray();
      encode();
   }
   catch( IOException e )
   {
      throw new InvalidKeyException( dsaPublicKeyStrings[0] +
                                      e.getMessage());
   }
}

public DSAPublicKey( byte encoded[] )
   throws InvalidKeyException
{ 
   // The encoded form supplies both the key bits and the algorithm identifier.
   decode( encoded );
}

public BigInteger getY()
{
   return( y );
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
         AlgorithmParameters params = algid.getAlgParameters();
         // Null means the identifier carries no parameters; a spec that cannot be converted also
         // yields null, through the empty catch below.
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
protected void parseKeyBits()
   throws InvalidKeyException
{
   try
   {
      // Only the first INTEGER of the key bits is read, and read errors become
      // InvalidKeyException.
      DerInputStream in = new DerInputStream(key);
      y = in.getInteger();
   }
   catch(IOException e)
   {
      throw new InvalidKeyException( dsaPublicKeyStrings[2] +
                                      e.getMessage());
   }
   return;
}
/**
 * Prints y in decimal after a label from the table.
 */
public String toString()
{
   return(
          dsaPublicKeyStrings[1] +
                   y.toString() + "\n"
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
            mask = 81;
            break;
         case 1:
            mask = 18;
            break;
         case 2:
            mask = 90;
            break;
         case 3:
            mask = 62;
            break;
         default:
            mask = 47;
            break;
      }
      chars[idx] = (char) (chars[idx] ^ mask);
   }
   return( new String(chars).intern() );
}

/**
 * Three messages and labels, built once when the class loads.
 */
static private final String [] dsaPublicKeyStrings;

static
{
    String [] dsaPublicKeyStr;
    dsaPublicKeyStr = new String[3];
    dsaPublicKeyStr[0] = decode("");
    dsaPublicKeyStr[1] = decode("");
    dsaPublicKeyStr[2] = decode("");
    dsaPublicKeyStrings = dsaPublicKeyStr;
}

} // End of Class
