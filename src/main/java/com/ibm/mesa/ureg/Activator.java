/*
 * Runs the custom user registry as an OSGi bundle. On start, the same object is published twice
 * under one service PID: once as a ManagedService, so configuration admin can hand it the realm
 * setting, and once as a UserRegistry. Configuration updates feed the wasRealm field, which the
 * inherited registry logic reads through getWasRealm. Stop withdraws both registrations.
 */
package com.ibm.mesa.ureg;

import com.ibm.websphere.security.UserRegistry;

import java.rmi.RemoteException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Activator class for Mesa Registry 
 */
public class Activator extends MesaCustomRegistry implements BundleActivator, ManagedService
{
    public static final String	COPYRIGHT = "Copyright.COPYRIGHT";

    // constants
    private final String CFG_PID = "mesaCustomRegistry";
    private final String WASREALM_ATTR	  = "wasRealm";
    private final String WASREALM_DEFAULT = "mesaRealm";
       
    // members
    private String		 wasRealm = WASREALM_DEFAULT;	// WAS user registry realm
    private BundleContext bundleContext; 
    private ServiceRegistration<ManagedService> svcConfigRef = null;
    private ServiceRegistration<UserRegistry> svcRef = null;

    /**
     * Constructor
     **/
    public Activator() throws RemoteException 
    { 
    	super(); 
    }
    
    public void start(BundleContext bundleContext) throws Exception {    // Activator		
    	// cache the bundle context
        this.bundleContext = bundleContext;
        
        // Register us as a managed service to get our configuration    
        svcConfigRef = bundleContext.registerService(ManagedService.class, this, getSvcProps());
                
        // Register us as a user registry service.
        svcRef = bundleContext.registerService(UserRegistry.class, this, getSvcProps());
    }

    public void stop(BundleContext context) throws Exception {    // Activator
    	// remove registrations
    	if (svcConfigRef != null) {
    		// Set to null after unregistering so a repeated stop call does not unregister the same
    		// registration twice.
    		svcConfigRef.unregister();
    		svcConfigRef = null;
    	}
    	
    	if (svcRef != null) {
    		svcRef.unregister();
    		svcRef = null;
    	}
    }
    
    /**
     * Receives the dictionary for this PID. A null dictionary means no configuration exists, and
     * then the realm keeps its current value, which is the default unless an earlier update set
     * it.
     */
    public void updated(Dictionary<String, ?> props) throws ConfigurationException {  // ManagedService

    	if (props != null) {
    		
    		// The cast throws ClassCastException if the attribute holds something other than a
    		// String; a missing or empty attribute becomes mesaRealm.
    		wasRealm  = (String)props.get(WASREALM_ATTR);
    		
    		// use default when not configured
    		if ((wasRealm == null) || wasRealm.isEmpty())
    			wasRealm = WASREALM_DEFAULT;		    		    	
      	}    	
    }
    
    @Override
    protected String getWasRealm() {
    	return wasRealm;
    }
    
    /**
     * Builds a new table on each call, so each registration gets its own properties; the shared
     * service.pid ties the ManagedService to the configuration stored under that PID.
     */
    private Hashtable<String, String> getSvcProps() {
    	Hashtable<String, String> result = new Hashtable<String, String>();
		result.put(Constants.SERVICE_PID, CFG_PID);				
		
		return result;
    }
}
