package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
  * This class implements the parameter (IV) used with the Symmetric Mars
  * algorithm in feedback-mode.
  * <p>
  * The Mars parameter (IV) is encoded as below. 
  *
  *         Asn1Encoding ::= {
  *                 octet-string         ; IV
  *         }
  *
  * @see		java.security.AlgorithmParameterGeneratorSpi
  * @see		IvParameterSpec
  * @see		MarsKeySpec
  *
  */


public final class MarsParameters extends AlgorithmParametersSpi {

	// the IV
	private byte[] iv;

	private static final String[] messages;

	// the message texts are stored masked and unmasked here
	static {
		String[] encoded = { "", "", "", "", "", "", "" };
		int[] mask = { 101, 101, 90, 7, 69 };
		messages = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				chars[j] = (char) (chars[j] ^ mask[j % 5]);
			}
			messages[i] = new String(chars).intern();
		}
	}

	/**
	 * Initializes this parameter object using the parameters
	 * specified in the provided algorithm parameter specification.
	 *
	 * <p>
	 *
	 * @param paramSpec the parameter specification.
	 *
	 * @exception InvalidParameterSpecException if the given parameter
	 * specification is inappropriate for the initialization of this
	 * parameter object.
	 */

	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec)
	throws InvalidParameterSpecException {

		if (! (paramSpec instanceof IvParameterSpec)) {
			throw new InvalidParameterSpecException(
			    messages[0]);
		}

		byte[] tmpIv = ((IvParameterSpec) paramSpec).getIV();

		if (tmpIv.length != 16) {
			throw new InvalidParameterSpecException(
			    messages[5]);
		}
		iv = tmpIv.clone();
	}

	/**
	 * Imports the encoded Mars parameters and decodes them into
	 * this parameter object.
	 *
	 * <p>
	 *
	 * @param encoded the Mars parameters, encoded according to the
	 * ASN.1 definition for Mars parameters.
	 *
	 * @exception IOException on decoding errors
	 */

	@Override
	protected void engineInit(byte[] encoded) throws IOException {
		DerInputStream derIn;
		byte[] octStr;

		try {
			derIn = new DerInputStream(encoded);
		} catch (ArrayIndexOutOfBoundsException ex) {
			IOException ioe = new IOException(ex.getMessage());
			throw ioe;
		}

		octStr = derIn.getOctetString();	// this is the IV 
		if (derIn.available() != 0) {
			throw new IOException(
			    messages[6]);
		}
		if (octStr.length != 16) {
			throw new IOException(messages[5]);
		}
		iv = octStr;
	}

	/**
	 * Imports the encoded Mars parameters and decodes them into
	 * this parameter object.
	 *
	 * <p>
	 *
	 * @param encoded the Mars parameters, encoded according to the
	 * ASN.1 definition for Mars parameters.
	 * @param decodingMethod the ASN.1 decoding scheme. This parameter is ignored.
	 *
	 * @exception IOException on decoding errors
	 */

	@Override
	protected void engineInit(byte[] encoded, String decodingMethod)
	throws IOException {
		engineInit(encoded);
	}

	/**
	 * Returns a (transparent) specification of this
	 * parameter object.
	 * See AlgorithmParametersSpi.engineGetParameterSpec()
	 *
	 * <p>
	 *
	 * @param paramSpec the specification class in which
	 * the parameter is to be returned.
	 *
	 * @exception InvalidParameterSpecException if the requested parameter
	 * specification is inappropriate for this parameter object.
	 */

	@Override
	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
	throws InvalidParameterSpecException {
		try {
			if (! Class.forName(messages[1]).isAssignableFrom(
				paramSpec)) {
				throw new InvalidParameterSpecException(
				    messages[0]);
			}
		} catch (ClassNotFoundException cnfe) {
			throw new InvalidParameterSpecException(
				messages[2] +
				cnfe.getMessage());
		}

		return new IvParameterSpec(iv);
	}

	/**
	 * Returns the parameters in their (default) encoding format.
	 *
	 * <p>
	 *
	 * @return the parameters encoded using the ASN.1 encoding format for
	 * Mars params.
	 *
	 * @exception IOException on conversion or encoding errors.
	 */

	@Override
	protected byte[] engineGetEncoded() throws IOException {

		DerOutputStream derOut = new DerOutputStream();

		derOut.putOctetString(iv);  // this is the IV

		return derOut.toByteArray();

	}

	/**
	 * Returns the parameters encoded in the
	 * specified scheme.
	 * See AlgorithmParametersSpi.engineGetEncoded(format)
	 *
	 * <p>
	 *
	 * @param encodingScheme the name of the encoding scheme.
	 *
	 * @return the parameters encoded using the ASN.1 encoding format for
	 * Mars params.
	 *
	 * @exception IOException on conversion or encoding errors.
	 */

	@Override
	protected byte[] engineGetEncoded(String encodingScheme)
	throws IOException {
		return engineGetEncoded();
	}

	/**
	 * Returns a formatted string describing the parameters.
	 *
	 * <p>
	 *
	 * @return a string describing the contents of these parameters.
	 */

	@Override
	protected String engineToString() {
		String valuesString = messages[4];

		HexDumpEncoder hde = new HexDumpEncoder();
		valuesString += hde.encodeBuffer(iv);
		valuesString +=  messages[3];

		return valuesString;
	}
}
