/*
 * Plain data holder with package-visible fields, no methods and no checks; whatever code builds an
 * entry sets the fields directly.
 */
package com.ibm.crypto.provider;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A key entry read from a RACF key ring: its label, the owner of its
 * certificate, the private key protected for the key store, the key type
 * given by RACF and the certificate chain.
 */
class HWKeyEntry {
    String alias;
    String certOwner;
    Date date;
    byte[] encToken;
    int keyType;
    X509Certificate[] chain;
}
