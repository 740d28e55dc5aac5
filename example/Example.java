/*
 * Registers the IBMJCE provider with the JCA and prints its name and service count. When it is
 * given a cipher name and at least one word of text, it round-trips the joined words through that
 * cipher with a freshly generated key.
 */
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import com.ibm.crypto.provider.IBMJCE;

/*
 * Does the host's part: installs the provider, prints its name and how many
 * services it registers, then encrypts and decrypts the text given on the
 * command line with the cipher named there.
 *
 * Usage: Example [cipher text...]
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Provider provider = new IBMJCE();
		Security.addProvider(provider);
		System.out.println(provider.getName() + ": " + provider.getServices().size() + " services");
		// With fewer than two arguments there is no text to encrypt, so only the provider summary
		// is printed.
		if (args.length < 2)
			return;

		// Every argument after the cipher name becomes the text, joined by single spaces.
		String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
		// Security.addProvider appends the provider at the lowest preference, so the key generator
		// may come from any installed provider; only the Cipher below is tied to this provider.
		SecretKey key = KeyGenerator.getInstance(args[0]).generateKey();
		Cipher cipher = Cipher.getInstance(args[0], provider);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		System.out.println("ciphertext: " + HexFormat.of().formatHex(encrypted));
		// The same Cipher object is reused, and init discards the encryption state before
		// decrypting.
		cipher.init(Cipher.DECRYPT_MODE, key);
		System.out.println("decrypted:  " + new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
	}
}
