package com.dalletra.bouncycastle.crypto;

/**
 * this exception is thrown if a buffer that is meant to have output
 * copied into it turns out to be too short, or if we've been given 
 * insufficient input.
 */
public class DataLengthException
    extends RuntimeException
{
    /**
     * base constructor.
     */
    public DataLengthException()
    {
    }

    /**
     * create a DataLengthException with the given message.
     *
     * @param message the message to be carried with the exception.
     */
    public DataLengthException(String message)
    {
        // The message becomes the detail message; being unchecked, it need not be declared by
        // callers.
        super(message);
    }
}
