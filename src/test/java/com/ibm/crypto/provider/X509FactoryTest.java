/*
 * Shows that the X.509 certificate factory and the certificate path builder both fail while they
 * are being constructed.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/*
 * Both jobs stop at a system property whose name is a hidden string:
 * System.getProperty("") throws IllegalArgumentException.
 */
class X509FactoryTest {
	@Test
	void certificateFactoryStopsAtHiddenPropertyName() {
		CertificateException e = assertThrows(CertificateException.class,
				() -> CertificateFactory.getInstance("X.509", new IBMJCE()));
		// The factory's failure arrives wrapped twice, so the test reaches two causes down.
		Throwable cause = e.getCause().getCause();
		assertEquals(IllegalArgumentException.class, cause.getClass());
		// The stack trace ties the exception to X509Factory's constructor rather than to some
		// later call.
		assertTrue(Arrays.stream(cause.getStackTrace())
				.anyMatch(f -> f.getClassName().equals(X509Factory.class.getName()) && f.getMethodName().equals("<init>")));
	}

	@Test
	void pathBuilderStopsAtHiddenTrustStoreProperty() {
		// Only the no-argument constructor of CertificatePathBuilder is run.
		assertThrows(IOException.class, CertificatePathBuilder::new);
	}
}
