/*
 * Implements the WebSphere UserRegistry contract for a realm whose password check is an external
 * command. checkPassword runs the command through runCommand and maps its exit code to success, a
 * failed password or a registry error. The command's standard output and error are kept per thread
 * in stdOut and stdErr, so the caller can report them. User lookups accept any name and log an
 * event, group lookups find no groups, and the realm name comes from the subclass through
 * getWasRealm. Successful password checks and user validity checks both go through logEvent to the
 * system event log.
 */
package com.ibm.mesa.ureg;

import com.ibm.mesa.MesaLog;
import com.ibm.mesa.core.catalogs.EventId;
import com.ibm.websphere.security.CertificateMapFailedException;
import com.ibm.websphere.security.CertificateMapNotSupportedException;
import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.EntryNotFoundException;
import com.ibm.websphere.security.NotImplementedException;
import com.ibm.websphere.security.PasswordCheckFailedException;
import com.ibm.websphere.security.Result;
import com.ibm.websphere.security.UserRegistry;
import com.ibm.websphere.security.cred.WSCredential;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

public abstract class MesaCustomRegistry implements UserRegistry
{
    public static final String COPYRIGHT = "Copyright.COPYRIGHT";

    // The read buffer size...each time through the buffer is filled and copied, this means
    // less system calls, but more memory allocation.
    private static final int BUFFER_SIZE=10*1280;


    // The datasource and the Service Schema (Tablespace); not used at present.
    private DataSource ds = null;
    private String serviceSchema = null; 

    // kept per thread, as concurrent logins share this registry
    ThreadLocal<String> stdOut = ThreadLocal.withInitial(() -> "");
    /**
     * runCommand fills both values on the calling thread and checkPassword reads them on that same
     * thread, so each login sees its own command output; a value stays until the next command on
     * that thread replaces it.
     */
    ThreadLocal<String> stdErr = ThreadLocal.withInitial(() -> "");

    /**
     * One logger shared by all instances; logEvent is its only user here.
     */
    private static MesaLog _mesaLog = new MesaLog(MesaCustomRegistry.class.getName());

    /**
     * Supplied by the subclass; getRealm returns it on every call, so a changed value is seen at
     * the next call.
     */
    protected abstract String getWasRealm();

    /**
     * Method to authenticate the user.
     * 
     * The name and password are checked for valid credentials.  If the name and/or password
     * are not valid, a PasswordCheckFailedException is thrown.  If valid, the security name
     * is returned if there is no error.
     *
     * @param username name to check
     * @param password password of the name
     * @return a string representing the user's security name.
     * @throws PasswordCheckFailedException thrown if the password for the user is incorrect
     * @throws CustomRegistryException thrown for any other registry problem
     */
    public String checkPassword(String username, String password) throws PasswordCheckFailedException, CustomRegistryException, RemoteException 
    {
        int result = 0;
        // Both admin spellings, in any letter case, are sent to the command as admin, e.g.
        // Admin@Local runs checkauth -- admin with the password; other names are passed as given.
        // A null username throws NullPointerException here.
        if ( username.equalsIgnoreCase("admin") || username.equalsIgnoreCase("admin@local") )
            result = runCommand(new String[] {"checkauth","--","admin",password});
        else
            result = runCommand(new String[] {"checkauth","--",username,password});
        

        // runCommand returns -1 when the process could not be started or waited on, so that case
        // is reported as a registry failure rather than a bad password.
        if (result == -1)
            throw new CustomRegistryException();

        if (result!=0)
        {
            // stdErr and stdOut hold the output of the runCommand call just made on this thread.
            System.out.println("Login failed : " + stdErr.get() + " : " + stdOut.get()); 

            throw new PasswordCheckFailedException();
        }
        else
        {
            logEvent("CWSVA0073I", "GLG_events", username);
            // The name is returned as the caller typed it, not in the form sent to the command, so
            // Admin@Local comes back as Admin@Local.
            return username;
        }
    }

     /**
     * Gets the groups for the user.
     *
     * Gets the set of group unique IDs for the user indicated by the unique ID.
     * No groups are kept in this registry, so the list is always empty.
     *
     * @param uniqueUserId user name for which group unique IDs are requested
     * @return a list of group unique IDs
     * @throws EntryNotFoundException thrown if the user specified by the unique 
     *		id cannot be found
     * @throws CustomRegistryException thrown for any other registry problem
     */
    public List<String> getUniqueGroupIds(String uniqueUserId) throws EntryNotFoundException, CustomRegistryException, RemoteException
    {
        // isValidUser accepts every name after logging an event, so this check passes and the
        // result is an empty list.
        if ( !isValidUser(uniqueUserId) )
            throw new EntryNotFoundException("Cannot obtain uniqueId for userid: " + uniqueUserId);
        return new ArrayList<String>();
    }

    public WSCredential createCredential(String userSecurityName) throws NotImplementedException, EntryNotFoundException, CustomRegistryException, RemoteException 
    {
        // Always throws; this registry builds no credentials.
        throw new NotImplementedException("createCredential");
    }

    /**
     * Returns the group's display name, which is the same as its security name.
     *
     * @param groupName group security name whose display name is unknown
     * @return the group's display name
     * @throws CustomRegistryException thrown for any other registry problem
     */
    public String getGroupDisplayName(String groupName) throws EntryNotFoundException, CustomRegistryException, RemoteException
    {
        // Groups have no separate display form, so the name is returned unchanged without checking
        // that the group exists.
        return groupName ;
    }

    /**
     * Gets the group's security name.
     *
     * Gets the group's security name.  Same as the uniqueId.
     *
     * @param uniqueGroupId unique group ID whose security name is unknown
     * @return the group's security name
     * @throws CustomRegistryException thrown for any other registry problem
     */
    public String getGroupSecurityName(String uniqueGroupId) throws EntryNotFoundException, CustomRegistryException, RemoteException
    {
        // Returned unchanged with no lookup, matching getUniqueGroupId, which treats the unique ID
        // and the security name as the same string.
        return uniqueGroupId;
    }

    /**
     * Returns all the groups which match the search criteria.
     *
     * No groups are kept in this registry, so the list is always empty.
     *
     * @param groupSecurityName search criteria for group security names
     * @param limit maximum number of group security names to return
     * @return an empty list of group security names
     * @throws CustomRegistryException thrown for any other registry problem
     */
    public Result getGroups(String groupSecurityName, int limit) throws CustomRegistryException, RemoteException
    {
        // A fresh empty list whatever the pattern or limit, so hasMore is never set.
        Result rslt = new Result();
        rslt.setList(new ArrayList<String>());
        return rslt;
    }

    /**
     * Get the list of groups that a user belongs to.
     *
     * Get the list of groups that a user belongs to.  The search parameter is for the user's
     * security name.  No groups are kept in this registry, so the list is always empty.
     *
     * @param userSecurityName user name for which group information is requested
     * @return a list of group unique IDs
     * @throws EntryNotFoundException thrown if the user specified by the user's 
     *		security name cannot be found.
     * @throws CustomRegistryException thrown for any other registry problem
     */
    public List<String> getGroupsForUser(String userSecurityName) throws EntryNotFoundException, CustomRegistryException, RemoteException
    {
        // Passes for any name, as isValidUser always returns true, so the caller gets an empty
        // list.
        if ( !isValidUser(userSecurityName) )
            throw new EntryNotFoundException("Cannot obtain uniqueId for user: " + userSecurityName);
        return new ArrayList<String>();
    }

    /**
     * Gets the realm name of the registry.
     *
     * @return the realm name of the registry
     * @throws CustomRegistryException thrown for any registry problem
     */
    public String getRealm() throws CustomRegistryException, RemoteException
    {
    	// Delegates on every call, so the realm reflects the subclass's current value.
    	return getWasRealm();
    }

    /**
     * Gets the unique id of a group.
     *
     * Gets the unique id of a group.  Same as the securityName.
     *
     * @param groupSecurityName the security name of the group to be retrieved
     * @return String the unique id of the group
     * @throws EntryNotFoundException thrown if the group cannot be found in the registry
     * @throws CustomRegistryException thrown for any other registry problem
     */
    public String getUniqueGroupId(String groupSecurityName) throws EntryNotFoundException, CustomRegistryException, RemoteException
    {
        // isValidGroup returns false for every name, so every call ends in EntryNotFoundException.
        if ( !isValidGroup(groupSecurityName) )
            throw new EntryNotFoundException("Cannot obtain uniqueId for group: " + groupSecurityName);
        return groupSecurityName;
    }

    /**
     * Gets the unique ID of a user, which is the same as its security name.
     *
     * @param userSecurityName security name whose unique ID is unknown
     * @return the user's unique ID
     * @throws CustomRegistryException thrown for any other registry problem
     */
    public String getUniqueUserId(String userSecurityName) throws EntryNotFoundException, CustomRegistryException, RemoteException
    {
        // No validity check is made; the input comes back unchanged.
        return userSecurityName;
    }

    /**
     * Gets the user's display name.
     *
     * @param username user security name whose display name is unknown
     * @return the user's display name
     * @throws EntryNotFoundException thrown if the username parameter is not a valid
     *		user security name.
     * @throws CustomRegistryException thrown for any other registry problem
     */
    public String getUserDisplayName(String username) throws EntryNotFoundException, CustomRegistryException, RemoteException
    {
        // Passes for any name, so the display name is the security name itself.
        if ( !isValidUser(username) )
            throw new EntryNotFoundException("Cannot obtain uniqueId for user: " + username);
        return username;
    }

    /**
     * Gets the user's security name.
     *
     * @param uniqueUserId unique user ID whose security name is unknown
     * @return the user's security name
     * @throws EntryNotFoundException thrown if the uniqueUserId parameter is not a valid
     *		unique user ID.
     * @throws CustomRegistryException thrown for any other registry problem
     */
    public String getUserSecurityName(String uniqueUserId) throws EntryNotFoundException, CustomRegistryException, RemoteException
    {
        // Passes for any name, so the unique ID and the security name are the same string.
        if ( !isValidUser(uniqueUserId) )
            throw new EntryNotFoundException("Cannot obtain uniqueId for user: " + uniqueUserId);
        return uniqueUserId;
    }

    /**
     * Returns all the users that match the search criteria.
     *
     * The search string may start with a realm name followed by a forward slash (/).
     * Only the admin user is known to this registry, so the list always holds "admin".
     *
     * @param userSecurityName search string for user security names
     * @param limit maximum number of user security names to return
     * @return a list of user names and a boolean indicating whether or not
     *		there are more entries than the limit (when the limit is not 0)
     * @throws CustomRegistryException thrown for any other registry problem
     */
    public Result getUsers(String userSecurityName, int limit) throws CustomRegistryException, RemoteException
    {
        Result rslt = new Result();
        checkInit();

		String tmpRealm, tmpSearch;
		String search; // realm prefix
	    
        // Splits at the first slash only, e.g. Realm/a/b gives the realm part Realm and the search
        // part a/b; with no slash the whole string is the search part. A null search string throws
        // NullPointerException here.
        String[] tmpParts = userSecurityName.split("/", 2);
        if (tmpParts.length ==1) {
        	tmpRealm = "mesaRealm";
        	tmpSearch = userSecurityName;
        	search = "";
        } else {
        	// The realm part is lower-cased, so Realm/a/b yields tmpRealm realm and the prefix
        	// realm/.
        	tmpRealm = tmpParts[0].toLowerCase();
        	tmpSearch = tmpParts[1];
        	search = tmpRealm + "/";
        }		
 
        List<String> users = new ArrayList<String>();
        // The list holds only admin, whatever the search string.
        users.add("admin");

        // Check the limit.
        if (limit != 0 && users.size() > limit)	{
            // A limit of 0 means no cap. Otherwise hasMore is set only when the single entry
            // exceeds the limit: a limit of 1 leaves it unset, while a negative limit sets it.
            rslt.setHasMore();
        }
        rslt.setList(users);
        return rslt;
    }

    /**
     * Gets all of the users in a group.
     *
     * If the group name is not found a EntryNotFoundException is thrown.  No group is
     * valid in this registry, so this always happens.
     *
     * @param groupSecurityName security name of group to return users for
     * @param limit maximum number users for which unique IDs are requested
     * @return a list of user unique IDs
     * @throws EntryNotFoundException thrown if the group specified by the group 
     *		security name cannot be found.
     * @throws CustomRegistryException thrown for any other registry problem
     */
    public Result getUsersForGroup(String groupSecurityName, int limit) throws NotImplementedException, EntryNotFoundException, CustomRegistryException, RemoteException
    {
        // isValidGroup rejects every name, so this always throws and no user list is returned.
        if ( !isValidGroup(groupSecurityName) )
            throw new EntryNotFoundException("Cannot obtain uniqueId for group: " + groupSecurityName);
        Result rslt = new Result();
        rslt.setList(new ArrayList<String>());
        return rslt;
    }

    /**
     * Initialize the custom user registry.
     *
     * This is called by the security runtime to initialize the CustomUserRegistry.
     * Nothing needs to be initialized here.
     *
     * @param props collection of key-value pairs used to initialize the 
     *		custom user registry
     */
	public void initialize(Properties props) throws CustomRegistryException, RemoteException
    {
    }

	/** 
	 * Queries whether or not the given group security name is valid.
	 *
	 * @param groupSecurityName security name of group to check
	 * @return boolean indicating whether the group is valid
	 * @throws CustomRegistryException if an error occurs
	 */
	public boolean isValidGroup(String groupSecurityName) throws CustomRegistryException, RemoteException {
		// no groups are kept in this registry
		return false;
	}

	/**
	 * Queries whether or not the given user security name is valid.
	 *
	 * @param username security name of user to check
	 * @return boolean indicating whether the user is valid
	 * @throws CustomRegistryException if an error occurs
	 */
	public boolean isValidUser(String username) throws CustomRegistryException, RemoteException {
		// Every name is logged as an event and accepted; the user lookup methods above and
		// mapCertificate depend on this to treat a name as a known user.
		logEvent("CWSVA0073I", "GLG_events", username);
		return true;
	}

	/**
	 * Builds the parameter map for the event: a fixed interface value plus the principal under
	 * user. The message ID is wrapped in an EventId and logName is passed through as the log name.
	 */
	private void logEvent(String messageId, String logName, String principal) {
		HashMap<String, String>	params = new HashMap<String, String>();
            	params.put ("interface", "LMI");
            	params.put ("user", principal);
            	EventId eventId = new EventId(messageId);
            	_mesaLog.logSystemEvent (eventId, logName, params);
	}
 

	/**
	 * Maps the certificate chain to a user.  
	 *
	 * Maps the certificate chain to a user.  The java.security.cert.X509Certificate  
	 * will contain the public key and the distinguished name (name of the user) of the 
	 * the certificate.  They are stored in order of decreasing specificity.  For 
	 * example, if we have a chain of 3 certificates, (ie. chain.length = 3) then
	 * chain[0] will be for the user, chain[1] will be for the certificate who generated
	 * chain[0], and chain[2] will be for the issuer of chain[1].
	 * The subject name of the first certificate that names a valid user is returned.  If
	 * none does, a CertificateMapFailedException is thrown.
	 *
	 * @param x509 array of java.security.cert.X509Certificate containing the certificate chain 
	 *		information for the user to be authenticated.  The chain is sorted in 
	 *		order of decreasing specificity.  Typically, 
	 *		chain[0] is for the user, chain[1] is for the certificate which signed 
	 *		chain[0], and chain[2] is for the certificate who signed chain[1].
	 * @return a string representing the user's security name.
	 * @throws CertificateMapNotSupportedException thrown if mapping the certificate to a user is 
	 *		not supported
	 * @throws CertificateMapFailedException throw if there were any errors during certificate
	 *		mapping
	 * @throws CustomRegistryException thrown for any other registry problem
	 */
	public String mapCertificate(X509Certificate[] x509) throws CertificateMapNotSupportedException, CertificateMapFailedException,
														 CustomRegistryException, RemoteException
	{
		System.out.println("mapCertificate called");
			   
		String certSubjectDN = null;
		// A null array throws NullPointerException here. An empty chain skips the loop and returns
		// null without throwing.
		int numCerts = x509.length;
		boolean validUser = false; 
	
		// Walks the chain from the most specific certificate and stops at the first subject DN
		// that isValidUser accepts; since it accepts any name, the DN of chain[0] is the one
		// returned.
		for (int i = 0; i < x509.length && validUser == false; i++) {  
			X509Certificate cert = x509[i];
			certSubjectDN = cert.getSubjectDN().getName();

			validUser = isValidUser(certSubjectDN);

			// check valid user
			if (validUser == false && (i+1) == numCerts) { // invalid user... 
				// Throws only after the last certificate also fails the check; an invalid earlier
				// certificate just moves the loop on to the next one.
				System.out.println("mapCertificate thrown exception");
				throw new CertificateMapFailedException("user: " + certSubjectDN + " is not valid"); 
			}		
		}

		System.out.println("mapCertificate returned: " + certSubjectDN);
		return certSubjectDN;
	}


    /**
     * Called by getUsers before it builds its result; it does nothing and never throws.
     */
    private void checkInit() throws CustomRegistryException
    {
        // nothing to check
    }


    // Runs the command, keeping its output in stdOut/stdErr, and returns
    // its exit code, or -1 if it could not be run.
    public int runCommand(String[] cmd) {
        // Stays -1 unless the process runs to completion; checkPassword uses this to tell a
        // failure to run apart from a rejected login.
        int result = -1;
        Runtime rt = Runtime.getRuntime();
        Process proc = null;
        try {
            // The array form passes each element as a separate argument with no shell, so spaces
            // in a password stay inside one argument.
            proc = rt.exec(cmd);
            // Standard output is read to its end before standard error is read, and both are read
            // before waitFor, so the stored text is complete when the exit code is taken.
            stdOut.set(readStreamIntoBuffer(proc.getInputStream()));
            stdErr.set(readStreamIntoBuffer(proc.getErrorStream()));
            proc.waitFor();
            // exitValue is valid only after waitFor has returned; on a process that is still
            // running it throws IllegalThreadStateException.
            result = proc.exitValue();
        } catch (Exception ex) {
            // should only get here if runtime fails; keep an interrupt for the caller
            if (ex instanceof InterruptedException)
                Thread.currentThread().interrupt();
        } finally {
            // closes the process's streams, and ends it if it still runs
            if (proc != null)
                proc.destroy();
        }
        // If exec itself fails, stdOut and stdErr keep whatever the previous command on this
        // thread left in them.
        return result;
    }

    // Handy routine that takes in an input stream and reads all
    // the characters from it - returning them as a String when done.
    //   Procedure:
    //   1.  Wrap the stream in a BufferedReader
    //   2.  Allocate a buffer of right size/init
    //   3.  Continuously read chuncks of the stream
    //   4.  Add each chunk to a String buffer
    //   5.  When all the data has been read, return the String
    private static String readStreamIntoBuffer(InputStream in_stream)
            throws IOException
    {
        // Decodes the bytes with the platform default charset.
        BufferedReader in_reader = new BufferedReader(new InputStreamReader(in_stream));
        int bytes_read;
        // BUFFER_SIZE is 10*1280 = 12800 chars per read. read returns the number of chars actually
        // filled, which may be fewer, and -1 at end of stream.
        char[] buffer = new char[BUFFER_SIZE];
        StringBuffer strbuf = new StringBuffer();
        strbuf.ensureCapacity(BUFFER_SIZE);
        while ( (bytes_read = in_reader.read(buffer,0,BUFFER_SIZE)) != -1 )
            {
                // Appends only the chars filled by this read, so chars left over from a longer
                // earlier read are not copied.
                strbuf.append( buffer, 0, bytes_read);
            }
        // Returns everything read up to end of stream; a stream with no data gives a zero-length
        // string.
        return strbuf.toString();
    }

}
