package com.dalletra.bouncycastle.crypto;

/**
 * Block cipher interface
 */
public interface BlockCipher
{
    /**
     * Initialize the block cipher.
     *
     * @param forEncryption  true if we are setting up for encryption, false otherwise.
     * @param params  the parameters required to set up the cipher.
     * @throws IllegalArgumentException if the parameters argument is inappropriate.
     */
    void init(
        boolean            forEncryption, 
        CipherParameters    params) 
        throws IllegalArgumentException;

    /**
     * Get the name of the algorithm.
     *
     * @return the algorithm name.
     */
    String getAlgorithmName();

    /**
     * Get the block size for this cipher, in bytes.
     *
     * @return the block size for this cipher in bytes.
     */
    int getBlockSize();
    
    /**
     * Encrypt/decrypt a single block.
     *
     * @param in the array containing the input data.
     * @param inOff offset into the in array the data starts at.
     * @param out the array the output data will be copied into.
     * @param outOff the offset into the out array the output will start at.
     * @return the number of bytes processed and produced.
     * @throws DataLengthException if there isn't enough data in in, or
     * space in out.
     * @throws IllegalStateException if the cipher isn't initialised.
     */
    int processBlock(
        byte[]    in,
        int        inOff,
        byte[]    out,
        int        outOff) 
        throws DataLengthException, IllegalStateException;

    /**
     * Reset the cipher. After resetting the cipher is in the same state
     * as it was after the last init (if there was one).
     */
    void reset();
}
