/*
 * Checks that IBMJCE works once it is installed in Security under the name "IBMJCE". Also checks
 * that its isVerified self-check accepts the provider's own classes and refuses test and JDK
 * classes.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Provider;
import java.security.Security;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.Test;

class IBMJCETest {
	@Test
	void installedProviderServesItsKeyGenerator() throws Exception {
		Provider provider = new IBMJCE();
		// Installing the provider lets the lookup by provider name below work; the finally block
		// removes it so other tests keep the default provider list.
		Security.addProvider(provider);
		try {
			KeyGenerator generator = KeyGenerator.getInstance("HmacSHA1", "IBMJCE");
			assertEquals(provider.getClass(), generator.getProvider().getClass());
			generator.init(200);
			// 200 bits gives 200 / 8 = 25 bytes.
			assertEquals(25, generator.generateKey().getEncoded().length);
		} finally {
			Security.removeProvider("IBMJCE");
		}
	}

	@Test
	void selfCheckAcceptsOnlyTheProvidersCodeSource() {
		assertTrue(IBMJCE.isVerified(HmacSHA1KeyGenerator.class));
		assertFalse(IBMJCE.isVerified(IBMJCETest.class));
		assertFalse(IBMJCE.isVerified(String.class));
	}
}
