/*
 * Stand-in for com.selvanix.core.exceptions.ResponseErrorException of the Xiami SDK (not served
 * by Maven Central): an answer that could not be produced or read.
 */
package com.selvanix.core.exceptions;

public class ResponseErrorException extends Exception
{
    public ResponseErrorException(String message)
    {
        super(message);
    }
}
