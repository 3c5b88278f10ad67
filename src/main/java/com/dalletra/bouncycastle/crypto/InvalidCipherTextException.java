package com.dalletra.bouncycastle.crypto;

/**
 * this exception is thrown whenever we find something we don't expect in a 
 * message.
 */
public class InvalidCipherTextException
    extends Exception
{
    /**
     * base constructor.
     */
    public InvalidCipherTextException()
    {
    }

    /**
     * create a InvalidCipherTextException with the given message.
     *
     * @param message the message to be carried with the exception.
     */
    public InvalidCipherTextException(String message)
    {
        // Unlike DataLengthException this is a checked Exception, so callers must catch or declare
        // it.
        super(message);
    }
}
