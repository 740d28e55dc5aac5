package com.ibm.crypto.provider;

/**
 * Marks a block cipher engine that keeps its key.
 */
interface KeyHolder
{
}
