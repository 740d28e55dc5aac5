/*
 * Holds a PBE salt and iteration count for java.security.AlgorithmParameters, loading them from a
 * PBEParameterSpec or from DER and handing them back as a fresh spec, as DER or as text. Both init
 * paths set the two fields together, and the encoder writes salt then count, the order in which
 * the decoder reads them.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

/*
 * The parameters of password-based encryption, the salt and the iteration
 * count, encoded as the PKCS #5 PBEParameter:
 * SEQUENCE { salt OCTET STRING, iterationCount INTEGER }.
 */
public final class PBEParameters extends AlgorithmParametersSpi {
  private byte[] salt;
  private int iterationCount;

  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    if (!(paramSpec instanceof PBEParameterSpec))
      throw new InvalidParameterSpecException("Inappropriate parameter specification");
    this.salt = ((PBEParameterSpec)paramSpec).getSalt();
    this.iterationCount = ((PBEParameterSpec)paramSpec).getIterationCount();
  }

  protected void engineInit(byte[] encoded) throws IOException {
    DerValue derValue = new DerValue(encoded);
    if (derValue.getTag() != DerValue.tag_Sequence)
      throw new IOException("PBE parameters are not a sequence");
    DerInputStream derInputStream = derValue.toDerInputStream();
    byte[] salt = derInputStream.getOctetString();
    int iterationCount = derInputStream.getInteger().intValue();
    // Bytes left inside the sequence after the count make the whole encoding invalid.
    if (derInputStream.available() != 0)
      throw new IOException("Extra data in PBE parameters");
    // The fields change only after every check has passed, so a rejected encoding leaves the
    // earlier parameters in place.
    this.salt = salt;
    this.iterationCount = iterationCount;
  }

  /**
   * The format name is ignored; DER is the only encoding read.
   */
  protected void engineInit(byte[] encoded, String format) throws IOException { engineInit(encoded); }

  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramClass) throws InvalidParameterSpecException {
    // Accepts PBEParameterSpec and its subclasses; each call builds a new spec from the fields.
    if (!PBEParameterSpec.class.isAssignableFrom(paramClass))
      throw new InvalidParameterSpecException("Inappropriate parameter specification");
    return new PBEParameterSpec(this.salt, this.iterationCount);
  }

  protected byte[] engineGetEncoded() throws IOException {
    DerOutputStream sequence = new DerOutputStream();
    sequence.putOctetString(this.salt);
    sequence.putInteger(BigInteger.valueOf(this.iterationCount));
    DerOutputStream derOutputStream = new DerOutputStream();
    // The contents are wrapped in a SEQUENCE: an 8-byte salt with 2048 iterations gives 30 0E,
    // then 04 08 and the salt, then 02 02 08 00.
    derOutputStream.write(DerValue.tag_Sequence, sequence);
    return derOutputStream.toByteArray();
  }

  /**
   * The format name is ignored here too, so every request yields the DER encoding.
   */
  protected byte[] engineGetEncoded(String format) throws IOException { return engineGetEncoded(); }

  protected String engineToString() {
    return "salt:\n" + new HexDumpEncoder().encodeBuffer(this.salt) + "\niteration count: " + this.iterationCount;
  }
}
