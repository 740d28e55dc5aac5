package com.ibm.crypto.provider;

/*
 * Constants of the AES ciphers.
 */
interface AESConstants {
    // the AES key sizes in bytes, ascending
    int[] AES_KEYSIZES = { 16, 24, 32 };
}
