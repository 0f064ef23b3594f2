// Stand-in for the application server's security API, which the server supplies at run time.
package com.ibm.websphere.security;

/**
 * Server's class extends WSSecurityException instead.
 */
public class EntryNotFoundException extends Exception
{
    public EntryNotFoundException(String message)
    {
        super(message);
    }
}
