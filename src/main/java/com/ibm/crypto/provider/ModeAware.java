package com.ibm.crypto.provider;

/**
 * Marks a cipher that runs its engine in the modes of operation.
 */
interface ModeAware
{
}
