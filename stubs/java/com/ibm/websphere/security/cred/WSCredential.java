// Stand-in for the application server's security API, which the server supplies at run time.
package com.ibm.websphere.security.cred;

/**
 * Empty here; the server's interface declares credential accessors.
 */
public interface WSCredential
{
}
