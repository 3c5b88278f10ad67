/*
 * Marker type for the parameter objects handed to a cipher's init.
 */
package com.dalletra.bouncycastle.crypto;

public interface CipherParameters
{
}
