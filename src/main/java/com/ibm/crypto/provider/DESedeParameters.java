/*
 * Holds the 8-byte initialisation vector for DESede cipher parameters. It converts that vector to
 * and from an IvParameterSpec, a DER OCTET STRING encoding, and a hex-dump text form. Either
 * engineInit form must run before the getters, which only read iv. Format names passed to the init
 * and encode methods are ignored, so only the DER form is handled.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class DESedeParameters extends AlgorithmParametersSpi {
  /**
   * Exactly 8 bytes once set by either engineInit.
   */
  private byte[] iv;
  private static final String[] strings;
  
  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    if (!(paramSpec instanceof IvParameterSpec))
      throw new InvalidParameterSpecException(strings[1]); 
    byte[] ivBytes = ((IvParameterSpec)paramSpec).getIV();
    if (ivBytes.length != 8)
      throw new InvalidParameterSpecException(strings[5]); 
    // A copy is stored so that later changes to the array returned by the spec cannot alter these
    // parameters.
    this.iv = ivBytes.clone();
  }
  
  protected void engineInit(byte[] params) throws IOException {
    DerInputStream derInputStream = null;
    try {
      // An array-bounds failure from the DER parser is rethrown as IOException so that malformed
      // input surfaces as the declared exception.
      derInputStream = new DerInputStream(params);
    } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
      throw new IOException(arrayIndexOutOfBoundsException.getMessage());
    } 
    byte[] ivBytes = derInputStream.getOctetString();
    // Bytes left after the OCTET STRING make the whole encoding invalid, not just ignored.
    if (derInputStream.available() != 0)
      throw new IOException(strings[6]); 
    if (ivBytes.length != 8)
      throw new IOException(strings[5]); 
    this.iv = ivBytes;
  }
  
  /**
   * The format argument has no effect; input is always parsed as DER.
   */
  protected void engineInit(byte[] params, String format) throws IOException { engineInit(params); }
  
  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
    try {
      // The requested class must be the class named by strings[2] or a subtype of it; otherwise
      // the spec is refused.
      if (!Class.forName(strings[2]).isAssignableFrom(paramSpec))
        throw new InvalidParameterSpecException(strings[1]); 
    } catch (ClassNotFoundException classNotFoundException) {
      // A failed lookup of that class name is reported as a parameter-spec error, with the lookup
      // message appended.
      throw new InvalidParameterSpecException(strings[0] + classNotFoundException.getMessage());
    } 
    return new IvParameterSpec(this.iv);
  }
  
  protected byte[] engineGetEncoded() throws IOException {
    DerOutputStream derOutputStream = new DerOutputStream();
    // For an 8-byte IV the result is 10 bytes: tag 0x04, length 0x08, then the IV bytes.
    derOutputStream.putOctetString(this.iv);
    return derOutputStream.toByteArray();
  }
  
  protected byte[] engineGetEncoded(String format) throws IOException { return engineGetEncoded(); }
  
  protected String engineToString() {
    String str = strings[3];
    HexDumpEncoder hexDumpEncoder = new HexDumpEncoder();
    // The IV is shown as a hex dump placed between two fixed message strings.
    str = str + hexDumpEncoder.encodeBuffer(this.iv);
    return str + strings[4];
  }
  
  // Decodes the XOR-masked message strings.
  static  {
    String[] encoded = { "", "", "", "", "", "", "" };
    strings = new String[encoded.length];
    for (int b1 = 0; b1 < encoded.length; b1++) {
      char[] arrayOfChar = encoded[b1].toCharArray();
      for (int b2 = 0; b2 < arrayOfChar.length; b2++)
        arrayOfChar[b2] = (char)(arrayOfChar[b2] ^ 
          ((b2 % 5 == 0) ? 88 : ((b2 % 5 == 1) ? 109 : ((b2 % 5 == 2) ? 9 : ((b2 % 5 == 3) ? 10 : 56)))));
      strings[b1] = (new String(arrayOfChar)).intern();
    } 
  }
}
