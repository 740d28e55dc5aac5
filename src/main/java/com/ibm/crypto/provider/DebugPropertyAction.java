/*
 * Reports, as a Boolean inside a privileged action, whether a system property's value equals a
 * fixed string ignoring case. The property name and the fixed string come from a table rebuilt at
 * class load by the XOR routine.
 */
package com.ibm.crypto.provider;

import java.security.PrivilegedAction;

final class DebugPropertyAction implements PrivilegedAction<Boolean> {
	// Strings are stored XOR-encoded with a five-byte repeating key.
	private static final String[] strings = { decode(""), decode("") };

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 21;
				break;
			case 1:
				key = 29;
				break;
			case 2:
				key = 127;
				break;
			case 3:
				key = 54;
				break;
			default:
				key = 82;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	DebugPropertyAction() {
	}

	@Override
	public Boolean run() {
		// The fixed string is also the default, so an unset property makes this return true.
		return strings[0].equalsIgnoreCase(System.getProperty(strings[1], strings[0]));
	}
}
