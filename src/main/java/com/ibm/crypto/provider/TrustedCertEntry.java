/*
 * Plain data holder: four package-visible fields with no constructor, behavior or checks, filled
 * in and read directly by callers.
 */
package com.ibm.crypto.provider;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A certificate entry read from a RACF key ring: its label, the owner of
 * the certificate and the certificate.
 */
class TrustedCertEntry {
    String alias;
    String certOwner;
    Date date;
    X509Certificate cert;
}
