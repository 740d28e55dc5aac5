package com.ibm.crypto.provider;

/**
 * A marker interface; it has no members.
 */
interface CipherOptions {
}
