/*
 * Stand-in for the maker's com.ibm.security.pkcs7.Content, which can't be had:
 * the content that a PKCS#7 ContentInfo carries (here only SignedData).
 */
package com.ibm.security.pkcs7;

public abstract class Content {
}
