/*
 * Signs and verifies with DSA over data the caller has already hashed. Bytes fed through
 * engineUpdate are buffered, and at sign or verify time the leading bytes, up to the byte length
 * of q, are used directly as the message value H. engineInitSign or engineInitVerify must come
 * first: each sets the mode, copies x or y and p, q, g from the key, and empties the buffer.
 * engineSign picks a random k and returns a DER SEQUENCE holding r and s; engineVerify parses that
 * form, range-checks r and s and recomputes v. Both leave the buffer empty, so the next message
 * starts fresh.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;

public class DatawithDSA extends SignatureSpi {


   /**
    * Mode index used by toString: STATE_NONE until an init call, then STATE_SIGN or STATE_VERIFY.
    */
   private int state = STATE_NONE;
   private BigInteger publicValue;
   private BigInteger privateValue;

   private DSAParams params;
   private BigInteger prime;
   private BigInteger subprime;
   private BigInteger generator;
   /**
    * Growth step for buffer; the buffer starts at this size, and each enlargement adds this much
    * as slack.
    */
   private static final int BUFFER_CHUNK = 256;
   private int bufferLength = 0;
   private byte[] buffer = new byte[BUFFER_CHUNK];

public DatawithDSA()
   throws NoSuchAlgorithmException, NoSuchProviderException
{
}
protected Object engineGetParameter(String param)
   throws InvalidParameterException
{
   throw new UnsupportedOperationException();
}
protected void engineInitSign( PrivateKey key )
   throws InvalidKeyException
{
   // The key is checked against the DSA interface, so a DSA private key from any provider is
   // accepted, not only one from this package.
   if (!(key instanceof java.security.interfaces.DSAPrivateKey)) {
         throw new InvalidKeyException(
            datawithDsaStrings[9] + key);
      }


      state = STATE_SIGN;
      java.security.interfaces.DSAPrivateKey dsa = (java.security.interfaces.DSAPrivateKey)key;
      privateValue = dsa.getX();
      params = dsa.getParams();
      // Signing needs p, q and g, so a key whose getParams returns null is refused.
      if (params == null) {
         throw new InvalidKeyException(
            datawithDsaStrings[7]);
      }
      prime = params.getP();
      subprime = params.getQ();
      generator = params.getG();
      // Discards any bytes buffered under a previous key or mode.
      bufferLength = 0;

}

protected void engineInitVerify( PublicKey key )
   throws InvalidKeyException
{
   if (!(key instanceof java.security.interfaces.DSAPublicKey)) {
         throw new InvalidKeyException(
            datawithDsaStrings[6] + key);
      }

      state = STATE_VERIFY;
      java.security.interfaces.DSAPublicKey dsa = (java.security.interfaces.DSAPublicKey)key;
      publicValue = dsa.getY();
      params = dsa.getParams();
      if (params == null) {
         throw new InvalidKeyException(
            datawithDsaStrings[7]);
      }
      prime = params.getP();
      subprime = params.getQ();
      generator = params.getG();
      bufferLength = 0;

}

protected void engineSetParameter(
                        String param,
                        Object value )
   throws InvalidParameterException
{
   throw new UnsupportedOperationException();
}

// Extended Euclid: inverse of b1 modulo b2.
private BigInteger inverseMod( BigInteger b1, BigInteger b2)
{
   // r[0] and r[1] carry the remainders, and t[0] and t[1] the matching coefficients of b1. When
   // r[0] reaches zero, t[0] is reduced into [0, b2). Example: inverseMod(3, 7) runs two rounds,
   // ends with t[0] = -2, and returns 5, since 3*5 = 15 = 1 mod 7. b1 must be nonzero because the
   // first step divides by it.
   BigInteger [] t = new BigInteger[3];
   BigInteger [] r = new BigInteger[3];
   t[0] = BigInteger.ZERO;
   t[1] = BigInteger.ONE;
   r[0] = b1;
   r[1] = b2;
   BigInteger q;
   do
   {
      q = r[1].divide(r[0]);
      r[2] = r[1].subtract( q.multiply( r[0] ) );
      r[1] = r[0];
      r[0] = r[2];
      t[2] = t[0].subtract( q.multiply(t[1]) );
      t[0] = t[1];
      t[1] = t[2];
   } while( r[0].compareTo( BigInteger.ZERO ) > 0 );
   return( t[0].mod(b2) );
}

protected byte[] engineSign()
   throws SignatureException
{
   BigInteger r, s;
   DerOutputStream os;
   byte [] digest;

   // determine size of digest
   int digestLength = (subprime.bitLength() + 7) / 8;
   // Only the first digestLength buffered bytes are signed and any extra is ignored; a shorter
   // input is used as it is. For example, a 160-bit q gives (160+7)/8 = 20 bytes and a 161-bit q
   // gives 21.
   if( bufferLength >= digestLength )
   {
      digest = new byte[digestLength];
      System.arraycopy( buffer, 0, digest, 0, digestLength );
   }
   else
   {
      digest = new byte[bufferLength];
      System.arraycopy( buffer, 0, digest, 0, bufferLength );
   }
   // The buffer is cleared before the random and arithmetic steps, so it is reset even if a later
   // step throws.
   bufferLength = 0;

   SecureRandom random = new SecureRandom();
   BigInteger k;
   do
   {
      // Draws k below 2 to the power bitLength(q) and retries until 1 < k < q, so k is never 0 or
      // 1 and its inverse mod q exists whenever q is prime.
      k = new BigInteger(subprime.bitLength(), random);
   } while( (k.compareTo(subprime) < 0 && k.compareTo(BigInteger.ONE) > 0) == false );
   BigInteger kInv = inverseMod( k, subprime );
   // Computes r = (g^k mod p) mod q and s = k^-1 (H + x r) mod q, where H is the digest read as an
   // unsigned big-endian number; an empty buffer gives H = 0.
   r = generator.modPow( k, prime ).mod(subprime);
   s = (new BigInteger( 1, digest ));
   s = s.add( privateValue.multiply(r) );
   s = s.multiply(kInv).mod(subprime);

   BigInteger [] drs = new BigInteger[2];
   drs[0] = r;
   drs[1] = s;
   try
   {
      // Writes r and then s, and wraps them in a SEQUENCE tag, which is the form engineVerify
      // reads back.
      os = new DerOutputStream(100);
      os.putInteger(drs[0]);
      os.putInteger(drs[1]);
      return( new DerValue(DerValue.tag_Sequence, os.toByteArray()).toByteArray() );
   }
   catch(IOException e)
   {
      throw new SignatureException( datawithDsaStrings[5] );
   }

}

protected void engineUpdate( byte ndx )
   throws SignatureException
{
   // Grows by a full chunk whenever the buffer is about to fill, copying only the bytes in use.
   if (buffer.length <= bufferLength + 1) {
         byte[] tmp = new byte[bufferLength + BUFFER_CHUNK];
         System.arraycopy(buffer, 0, tmp, 0, bufferLength);
         buffer = tmp;
      }
      buffer[bufferLength] = ndx;
      ++bufferLength;

}
protected void engineUpdate( byte[] buf,
                             int off,
                             int len)
 
   throws SignatureException
{
   // Makes room for len more bytes plus one chunk of slack before copying. off and len are not
   // checked here, so bounds errors come from System.arraycopy.
   if (buffer.length <= bufferLength + len) {
         byte[] tmp = new byte[bufferLength + len + BUFFER_CHUNK];
         System.arraycopy(buffer, 0, tmp, 0, bufferLength);
         buffer = tmp;
      }
      System.arraycopy(buf, off, buffer, bufferLength, len);
      bufferLength += len;

}

protected boolean engineVerify( byte[] input )
   throws SignatureException
{
   BigInteger r, s;
   byte [] digest;

   try
   {
      DerInputStream sigStream = new DerInputStream(input);
      // Expects a SEQUENCE holding r and then s; a parse failure clears the buffer before raising
      // SignatureException.
      DerValue [] val = sigStream.getSequence(2);
      r = val[0].getInteger();
      s = val[1].getInteger();
   }
   catch(IOException e)
   {
      bufferLength = 0;
      throw new SignatureException( datawithDsaStrings[8] + e );
   }

   // determine size of digest
   int digestLength = (subprime.bitLength() + 7) / 8;
   // Truncates to the byte length of q, as engineSign does, so both sides derive the same H.
   if( bufferLength >= digestLength )
   {
      digest = new byte[digestLength];
      System.arraycopy( buffer, 0, digest, 0, digestLength );
   }
   else
   if( bufferLength > 0 )
   {
      digest = new byte[bufferLength];
      System.arraycopy( buffer, 0, digest, 0, bufferLength );
   }
   else
   {
      // Nothing was fed in, so the signature is rejected without doing any arithmetic.
      return( false );
   }
   bufferLength = 0;
   // check validity
   if(r.compareTo( BigInteger.ZERO ) <= 0)
      return( false );
   // r and s must both lie in 1 to q-1; otherwise verification returns false instead of throwing.
   if(s.compareTo( BigInteger.ZERO ) <= 0)
      return( false );
   if(r.compareTo(subprime) >= 0)
      return( false );
   if(s.compareTo(subprime) >= 0)
      return( false );

   BigInteger msg = new BigInteger( 1, digest );
   // Computes w = s^-1 mod q, u1 = H w mod q, u2 = r w mod q and v = (g^u1 y^u2 mod p) mod q; the
   // signature is valid only when v equals r.
   BigInteger w = s.modInverse( subprime );
   BigInteger u1 = (msg.multiply( w )).mod( subprime );
   BigInteger u2 = (r.multiply( w )).mod(subprime);
   BigInteger v1 = (generator.modPow(u1, prime));
   BigInteger v2 = (publicValue.modPow(u2, prime));
   BigInteger v = (v1.multiply(v2)).mod(prime).mod( subprime );

   return( v.compareTo(r) == 0 );



}
   /**
    * Always reports the mode; p, q and g are appended in hex only after an init has set them.
    */
   public String toString()
   {
      StringBuffer sb = new StringBuffer(128);
      sb.append(datawithDsaStrings[4]);
      sb.append( stateNames[state] );
      sb.append(')');

      if (state == STATE_NONE) {
         return sb.toString();
      }

      sb.append( datawithDsaStrings[0]);
      sb.append( datawithDsaStrings[3]);
      sb.append( prime.toString(16));
      sb.append( datawithDsaStrings[0]);
      sb.append( datawithDsaStrings[1]);
      sb.append( subprime.toString(16));
      sb.append( datawithDsaStrings[0]);
      sb.append( datawithDsaStrings[2]);
      sb.append( generator.toString(16));
      sb.append("\n");
      return sb.toString();
   }

   /**
    * A single-character input gets an extra XOR with 0x51 before the five-position mask in unmask;
    * longer inputs pass through unchanged.
    */
   private static char [] toChars( String encoded )
   {
      char [] chars = encoded.toCharArray();
      if( chars.length == 1 )
         chars[0] ^= 0x51;
      return( chars );
   }

   // Strings are stored XOR-masked and unmasked once at class load.
   private static String unmask( char [] chars )
   {
      // The mask repeats with index mod 5, using values of its own, and any entry added to the
      // tables must be masked with the same cycle.
      for( int idx = 0; idx < chars.length; idx++ )
      {
         int mask;
         switch( idx % 5 )
         {
            case 0:
               mask = 82;
               break;
            case 1:
               mask = 17;
               break;
            case 2:
               mask = 71;
               break;
            case 3:
               mask = 63;
               break;
            default:
               mask = 81;
               break;
         }
         chars[idx] = (char) (chars[idx] ^ mask);
      }
      return( new String(chars).intern() );
   }

   // Constants
   private static final int STATE_NONE    =  0;
   /**
    * These values index stateNames, so that array needs one entry for each state.
    */
   private static final int STATE_SIGN    =  1;
   private static final int STATE_VERIFY  =  2;

   static private final String [] datawithDsaStrings;
   static private final String [] stateNames;

/**
 * Builds the message table and the three state names once; both arrays must be filled before any
 * instance method reads them.
 */
static
{
    String [] datawithDsaStr;
    datawithDsaStr = new String[10];
    datawithDsaStr[0] = unmask(toChars(""));
    datawithDsaStr[1] = unmask(toChars(""));
    datawithDsaStr[2] = unmask(toChars(""));
    datawithDsaStr[3] = unmask(toChars(""));
    datawithDsaStr[4] = unmask(toChars(""));
    datawithDsaStr[5] = unmask(toChars(""));
    datawithDsaStr[6] = unmask(toChars(""));
    datawithDsaStr[7] = unmask(toChars(""));
    datawithDsaStr[8] = unmask(toChars(""));
    datawithDsaStr[9] = unmask(toChars(""));
    datawithDsaStrings = datawithDsaStr;

    String [] stateNms;
    stateNms = new String[3];
    stateNms[0] = unmask(toChars(""));
    stateNms[1] = unmask(toChars(""));
    stateNms[2] = unmask(toChars(""));
    stateNames = stateNms;
}

} // End of class
