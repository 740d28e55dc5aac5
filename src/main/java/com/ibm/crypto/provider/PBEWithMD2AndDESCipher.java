/*
 * Wraps an inner DESCipher whose mode and padding are fixed, and forwards block size, output size,
 * IV, update and final calls to it unchanged. The one real piece of work is setup. Both other
 * engineInit overloads call the one that takes an AlgorithmParameterSpec. That overload takes the
 * salt from the spec or makes a random one, digests the key encoding plus salt again and again,
 * and initializes the inner cipher with the result. The salt and iteration count stay in fields
 * after setup, so engineGetParameters can report them. Wrap and unwrap go through engineDoFinal,
 * and a static block fills the name and message table.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based DES cipher. The DES key and IV are derived from the
 * encoded password and an 8-byte salt by an iterated message digest.
 */
public final class PBEWithMD2AndDESCipher extends CipherSpi {
	/**
	 * Inner cipher that does all block processing; it is created once and set up again on each
	 * engineInit.
	 */
	protected DESCipher cipher;
	/**
	 * Salt from the last engineInit; it stays null until then, which makes engineGetParameters
	 * return null.
	 */
	protected byte[] salt;
	/**
	 * Starts at 10 and is replaced only by a spec's count, so a count set by an earlier spec
	 * carries over to later setups without parameters.
	 */
	protected int iterationCount = 10;

	public PBEWithMD2AndDESCipher() throws NoSuchAlgorithmException,
		NoSuchPaddingException {
		// Stops construction with a SecurityException when IBMJCE does not report this class as
		// verified.
		if (!IBMJCE.isVerified(getClass()))
			throw new SecurityException(strings[3]);
		// The inner cipher is fixed to the mode in strings[0] and the padding in strings[2], the
		// only values engineSetMode and engineSetPadding accept.
		cipher = new DESCipher(strings[0],strings[2]);
	}

	protected void engineSetMode(String mode)
		throws NoSuchAlgorithmException {
		// A null mode or the inner cipher's own mode changes nothing; any other mode is refused
		// because the inner cipher cannot be switched.
		if ((mode == null) || mode.equalsIgnoreCase(strings[0]))
			return;
		throw new NoSuchAlgorithmException(strings[1] + mode);
	}

	protected void engineSetPadding(String padding)
		throws NoSuchPaddingException {
		// Same rule as engineSetMode, checked against the fixed padding name.
		if ((padding == null) || padding.equalsIgnoreCase(strings[2]))
			return;
		throw new NoSuchPaddingException(strings[14] + padding);
	}

	protected int engineGetBlockSize() {
		return cipher.engineGetBlockSize();
	}

	protected int engineGetOutputSize(int inputLen) {
		return cipher.engineGetOutputSize(inputLen);
	}

	protected byte[] engineGetIV() {
		return cipher.engineGetIV();
	}

	protected AlgorithmParameters engineGetParameters() {
		AlgorithmParameters param = null;
		if (salt == null)
			return (null);
		// Puts the current salt and count back into a spec so a decrypting peer can get the same
		// key and IV.
		PBEParameterSpec spec = new PBEParameterSpec (salt, iterationCount);
		try {
			// Looks up the parameter type by the same name in strings[8] that engineInit requires
			// as the key algorithm prefix, from the provider named in strings[6].
			param = AlgorithmParameters.getInstance(strings[8], strings[6]);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(strings[9]);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(strings[9]);
		}
		try {
			param.init(spec);
		} catch (InvalidParameterSpecException e) {
			throw new RuntimeException(strings[7]);
		}
		return param;
	}

	protected void engineInit(int opmode, Key key,
		java.security.SecureRandom random)
		throws InvalidKeyException {
		// decryption and unwrapping need the salt from the parameters
		if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
			throw new InvalidKeyException(strings[4]);
		try {
			engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
		} catch (InvalidAlgorithmParameterException e) { // SHOULD NOT OCCUR
			throw new RuntimeException(e.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key,
		AlgorithmParameterSpec param,
		java.security.SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException {
		// A decrypting or unwrapping side cannot make up a salt; it must be given the one the
		// encrypting side used.
		if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
			&& (param == null))
			throw new InvalidAlgorithmParameterException(strings[4]);
		try {
				// The key's algorithm name is upper-cased, so any key whose name starts with the
				// strings[8] prefix is accepted, whatever its case.
				if (key == null || !key.getAlgorithm().toUpperCase().startsWith
(strings[8])) {
					throw new InvalidKeyException(strings[13]);
			} else if (param == null) {
				// For encryption with no spec, a fresh 8-byte salt comes from the caller's random
				// source and the count keeps its current value.
				salt = new byte[8];
				random.nextBytes(salt);
			} else {
				if ((param instanceof PBEParameterSpec)) {
					salt = ((PBEParameterSpec)param).getSalt();
					// Any salt length other than 8 is refused.
					if (salt.length != 8)
						throw new InvalidAlgorithmParameterException(strings[12]);
					iterationCount = ((PBEParameterSpec)param).getIterationCount();
				} else
					throw new InvalidAlgorithmParameterException(strings[11]);
			}
			byte[] in_key = key.getEncoded();
			// Builds the first digest input: key encoding, then salt. For example, a 6-byte
			// encoding gives 14 bytes, with the encoding at 0 to 5 and the salt at 6 to 13.
			byte[] tmp = new byte[in_key.length+salt.length];
			System.arraycopy(in_key,0,tmp,0,in_key.length);
			// Clears the original encoding once it is copied, so the key bytes do not stay behind
			// in that array.
			Arrays.fill(in_key,(byte)0);
			in_key = tmp;
			tmp = null;
			System.arraycopy(salt,0,in_key,in_key.length-salt.length,salt.length);
			MessageDigest dig = MessageDigest.getInstance(strings[10],strings[6]);
			byte[] out_key = in_key;
			// The first round digests the key plus salt; each later round digests only the
			// previous digest. With the default count of 10, there are ten digests in a row.
			for (int i = 0; i < iterationCount; i++) {
				dig.update(out_key);
				out_key = dig.digest();
			}
			// Clears the combined key plus salt buffer; only the final digest is kept.
			Arrays.fill(in_key,(byte)0);
			in_key = null;
			// first 8 bytes of the digest form the key, the next 8 the IV
			Key new_key = new DESKey(out_key);
			// The digest must be at least 16 bytes long, since the IV is read from bytes 8 to 15.
			param = new IvParameterSpec(out_key,8,8);
			cipher.engineInit(opmode, new_key, param, random);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException (e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new RuntimeException (e.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key,
		AlgorithmParameters params,
		java.security.SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException {
		PBEParameterSpec spec = null;

		try {
			// A null AlgorithmParameters object becomes a null spec, so encryption gets a random
			// salt and decryption is refused by the overload it calls.
			if (params != null)
				spec = params.getParameterSpec(PBEParameterSpec.class);
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(strings[15]);
		}
		engineInit(opmode, key, spec, random);
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		return cipher.engineUpdate(input, inputOffset, inputLen);
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
		byte[] output, int outputOffset)
		throws ShortBufferException {
		return cipher.engineUpdate(input, inputOffset, inputLen,
			output, outputOffset);
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
		throws IllegalBlockSizeException, BadPaddingException {
		return cipher.engineDoFinal(input, inputOffset, inputLen);
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
		byte[] output, int outputOffset)
		throws ShortBufferException,
		IllegalBlockSizeException, BadPaddingException {
		return cipher.engineDoFinal(input, inputOffset, inputLen,
			output, outputOffset);
	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// Gives 56 whatever key is passed in, since the inner cipher is always DES.
		return 56;
	}

	protected byte[] engineWrap(Key key)
		throws IllegalBlockSizeException, InvalidKeyException {
		byte[] output = null;
		try {
			// The key to wrap is encrypted as plain data with the setup already done, so the
			// cipher must be in wrap mode first.
			byte[] input = key.getEncoded();
			if ((input == null) || (input.length == 0))
				throw new InvalidKeyException(strings[5]);
			output = engineDoFinal(input, 0, input.length);
		} catch (BadPaddingException e) {
		}
		return output;
	}

	protected Key engineUnwrap(byte[] wrappedKey,
		String wrappedKeyAlgorithm,
		int wrappedKeyType)
		throws InvalidKeyException, NoSuchAlgorithmException {
		Key key = null;
		byte[] encoding;
		try {
			// Decrypts the wrapped bytes first; a bad padding or block-size error becomes an
			// InvalidKeyException with no message.
			encoding = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException e) {
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException();
		}
		// Rebuilds the key through ConstructKeys by the given type; a type not listed leaves the
		// result null.
		switch (wrappedKeyType) {
		case Cipher.PUBLIC_KEY:
			key = ConstructKeys.publicKeyFrom(encoding, wrappedKeyAlgorithm);
			break;
		case Cipher.PRIVATE_KEY:
			key = ConstructKeys.privateKeyFrom(encoding, wrappedKeyAlgorithm);
			break;
		case Cipher.SECRET_KEY:
			key = ConstructKeys.secretKeyFrom(encoding, wrappedKeyAlgorithm);
			break;
		}
		return key;
	}

	private static final String[] strings;
	static {
		// Each pass of the loop below decodes one entry and stores it in the next slot, starting
		// at slot 0 and stopping after slot 15.
		int ncrs = 16;
		String magic_string = "";
		int current_index = -1;
		strings = new String[ncrs];
		decode:
		while (true) {
			String temp = magic_string;
			char[] ac = temp.toCharArray();
			int x = ac.length;
			for(int i = 0; x > i; i = i + 1){
				char c = ac[i];
				// Each character is XORed with one of five fixed values, picked by its position
				// modulo 5, so the same position always gets the same value.
				switch(i % 5){
					case 0:
						c = (char)(( c ^ 74)); 
						break;
					case 1:
						c = (char)(( c ^ 1)); 
						break;
					case 2:
						c = (char)(( c ^ 126)); 
						break;
					case 3:
						c = (char)(( c ^ 20)); 
						break;
					default :
						c = (char)(( c ^ 62)); 
				break;
				}
				ac[i] = c;
			}
			temp = (new String(ac)).intern();
			// current_index starts at -1, so the first pass reaches the default case and fills
			// slot 0; each case then moves the index on by one.
			switch(current_index){
				case 0:
					strings[1] = temp;
					current_index = 1;
					magic_string = "";
					break;
				case 1:
					strings[2] = temp;
					current_index = 2;
					magic_string = "";
					break;
				case 2:
					strings[3] = temp;
					current_index = 3;
					magic_string = "";
					break;
				case 3:
					strings[4] = temp;
					current_index = 4;
					magic_string = "";
					break;
				case 4:
					strings[5] = temp;
					current_index = 5;
					magic_string = "";
					break;
				case 5:
					strings[6] = temp;
					current_index = 6;
					magic_string = "";
					break;
				case 6:
					strings[7] = temp;
					current_index = 7;
					magic_string = "";
					break;
				case 7:
					strings[8] = temp;
					current_index = 8;
					magic_string = "";
					break;
				case 8:
					strings[9] = temp;
					current_index = 9;
					magic_string = "";
					break;
				case 9:
					strings[10] = temp;
					current_index = 10;
					magic_string = "";
					break;
				case 10:
					strings[11] = temp;
					current_index = 11;
					magic_string = "";
					break;
				case 11:
					strings[12] = temp;
					current_index = 12;
					magic_string = "";
					break;
				case 12:
					strings[13] = temp;
					current_index = 13;
					magic_string = "";
					break;
				case 13:
					strings[14] = temp;
					current_index = 14;
					magic_string = "";
					break;
				case 14:
					strings[15] = temp;
					// Slot 15 is the last one; leaving the labelled loop ends the static setup.
					break decode;
				default :
					strings[0] = temp;
					current_index = 0;
					magic_string ="";
					break;
			}
		}
	}
}
