/*
 * Holds the DSA domain values p, q and g for the JCA AlgorithmParameters framework. They are
 * filled either from a DSAParameterSpec or from a DER SEQUENCE of three INTEGERs, and given back
 * as a spec, as that same DER SEQUENCE, or as text. The three fields are the shared state: either
 * engineInit writes them, and the getters read whatever the last init stored, so they depend on an
 * init having run first. Message and label text comes from a static table built once when the
 * class loads.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAParameters extends AlgorithmParametersSpi
{
   protected BigInteger prime;
   protected BigInteger subprime;
   protected BigInteger generator;

/**
 * Rejects any spec that is not a DSAParameterSpec, including null, because instanceof is false for
 * null; otherwise p, q and g are copied as given, with no range checks.
 */
protected void engineInit(AlgorithmParameterSpec paramSpec)
   throws InvalidParameterSpecException
{
   if( !(paramSpec instanceof DSAParameterSpec) )
      throw new InvalidParameterSpecException( dsaParamStrings[9] );
   prime = ((DSAParameterSpec) paramSpec).getP();
   subprime = ((DSAParameterSpec) paramSpec).getQ();
   generator = ((DSAParameterSpec) paramSpec).getG();
}

protected void engineInit(byte params[])
   throws IOException
{
   DerValue encodedParams = new DerValue( params );
   if( encodedParams.getTag() != DerValue.tag_Sequence )
      throw new IOException( dsaParamStrings[0] );
   // Rewinds the content stream so the three reads start at the first INTEGER of the SEQUENCE
   // body.
   encodedParams.getData().reset();
   // Reads p, q and g in this fixed order, which must match the order engineGetEncoded writes them
   // in.
   prime = encodedParams.getData().getInteger();
   subprime = encodedParams.getData().getInteger();
   generator = encodedParams.getData().getInteger();
   // Leftover bytes after g make the encoding invalid, and the message reports how many remain.
   // The fields have already been overwritten by the time this check fails.
   if( encodedParams.getData().available() != 0 )
      throw new IOException( dsaParamStrings[1] +
         encodedParams.getData().available() + dsaParamStrings[2]);
   return;

}

/**
 * The decoder name is ignored, so only the default DER form is accepted.
 */
protected void engineInit( byte params[],
                           String decoderName )
   throws IOException
{
engineInit(params);

   return;
}
protected AlgorithmParameterSpec engineGetParameterSpec( Class paramSpec )
   throws InvalidParameterSpecException
{
   try
   {
      // Loads the accepted spec class by name from the table and answers any requested class that
      // is that class or a subtype of it; every other request falls through to the exception
      // below.
      if( Class.forName(dsaParamStrings[8]).isAssignableFrom(paramSpec) )
         return( new DSAParameterSpec(prime, subprime, generator) );
   }
   catch(ClassNotFoundException e)
   {   
      // A class-loading failure is turned into InvalidParameterSpecException, so callers see one
      // checked exception type.
      throw new InvalidParameterSpecException( dsaParamStrings[6] +
                                                e.getMessage() );
   }
   throw new InvalidParameterSpecException( dsaParamStrings[7] );
}

protected byte[] engineGetEncoded()
   throws IOException
{
   // Writes the three INTEGERs into an inner stream, then wraps its bytes in one SEQUENCE tag in
   // the outer stream, giving the layout that engineInit(byte[]) parses.
   DerOutputStream os = new DerOutputStream();
   DerOutputStream os1 = new DerOutputStream();
   os1.putInteger(prime);
   os1.putInteger(subprime);
   os1.putInteger(generator);
   os.write(DerValue.tag_Sequence, os1);
   return( os.toByteArray() );
}

protected byte[] engineGetEncoded( String decoderName )
   throws IOException
{
   return( engineGetEncoded() );
}
/**
 * Renders the three values in decimal, with label text from the table between them.
 */
protected String engineToString()
{
   return(
          dsaParamStrings[5] +
           prime.toString() +
          dsaParamStrings[4] +
           subprime.toString() +
          dsaParamStrings[3] +
           generator.toString() +
          "\n"
   );
}

// Strings are stored XOR-masked and unmasked once at class load.
private static String decode( String encoded )
{
   // XORs each char with a mask that repeats every five positions, so index 7 uses the same mask
   // as index 2; the result is interned.
   char [] chars = encoded.toCharArray();
   for( int idx = 0; idx < chars.length; idx++ )
   {
      int mask;
      switch( idx % 5 )
      {
         case 0:
            mask = 8;
            break;
         case 1:
            mask = 115;
            break;
         case 2:
            mask = 78;
            break;
         case 3:
            mask = 115;
            break;
         default:
            mask = 100;
            break;
      }
      chars[idx] = (char) (chars[idx] ^ mask);
   }
   return( new String(chars).intern() );
}

/**
 * Built once in the static block below; indexes 0 to 9 serve as the messages and labels used
 * above.
 */
static private final String [] dsaParamStrings;

static
{
    String [] dsaParamStr;
    dsaParamStr = new String[10];
    dsaParamStr[0] = decode("");
    dsaParamStr[1] = decode("");
    dsaParamStr[2] = decode("");
    dsaParamStr[3] = decode("");
    dsaParamStr[4] = decode("");
    dsaParamStr[5] = decode("");
    dsaParamStr[6] = decode("");
    dsaParamStr[7] = decode("");
    dsaParamStr[8] = decode("");
    dsaParamStr[9] = decode("");
    dsaParamStrings = dsaParamStr;
}

} // End of class
