/*
 * Serializable data holder with package-visible fields and no checks; unlike TrustedCertEntry it
 * keeps the certificate as a general Certificate rather than an X509Certificate.
 */
package com.ibm.crypto.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A trusted certificate entry of the RACF key store. The owner of the
 * certificate is null unless the entry came from the RACF key ring. The key
 * store writes the entries to RACFOutputStream as serialized objects.
 */
class TrustedCertEntryRACF implements Serializable {
    /**
     * Fixed so that serialized entries still read back after compatible field changes; a different
     * value makes older streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    String alias;
    String certOwner;
    Date date;
    Certificate cert;
}
