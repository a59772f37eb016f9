/*
 * Stand-in for com.selvanix.core.exceptions.AuthExpiredException of the Xiami SDK (not served by
 * Maven Central): a request whose authorisation is no longer accepted.
 */
package com.selvanix.core.exceptions;

public class AuthExpiredException extends Exception
{
    public AuthExpiredException(String message)
    {
        super(message);
    }
}
