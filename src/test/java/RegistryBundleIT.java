/*
 * Checks the bundle's lifecycle in a real framework. RegistryServer.start launches it, and the
 * test finds the ManagedService and UserRegistry that carry the shared pid. It calls updated
 * directly rather than through Configuration Admin, so each change takes effect on this thread
 * before the next assertion. Finally it confirms that stopping the bundle withdraws both services.
 * The framework is stopped in finally, so a failing assertion does not leave it running.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.websphere.security.UserRegistry;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ManagedService;

// The bundle jar in a Felix framework, as the example starts it
class RegistryBundleIT
{
    /**
     * Both services the bundle registers carry this pid, so one filter finds each of them.
     */
    private static final String PID = "(service.pid=mesaCustomRegistry)";

    @Test
    void startConfigureStop() throws Exception
    {
        Framework framework = RegistryServer.start();
        try {
            BundleContext context = framework.getBundleContext();
            Collection<ServiceReference<ManagedService>> configRefs = context.getServiceReferences(ManagedService.class, PID);
            Collection<ServiceReference<UserRegistry>> registryRefs = context.getServiceReferences(UserRegistry.class, PID);
            // Exactly one of each; a duplicate registration would fail here.
            assertEquals(1, configRefs.size());
            assertEquals(1, registryRefs.size());
            ManagedService config = context.getService(configRefs.iterator().next());
            UserRegistry registry = context.getService(registryRefs.iterator().next());
            // The realm the registry reports before any configuration arrives.
            assertEquals("mesaRealm", registry.getRealm());

            config.updated(new Hashtable<String, Object>(Map.of("wasRealm", "corpRealm")));
            assertEquals("corpRealm", registry.getRealm());
            // An empty wasRealm falls back to the starting realm instead of keeping corpRealm.
            config.updated(new Hashtable<String, Object>(Map.of("wasRealm", "")));
            assertEquals("mesaRealm", registry.getRealm());
            config.updated(new Hashtable<String, Object>(Map.of("wasRealm", "corpRealm")));
            // A configuration without wasRealm also resets the realm, so each update replaces the
            // previous settings rather than merging with them.
            config.updated(new Hashtable<String, Object>(Map.of("other", "x")));
            assertEquals("mesaRealm", registry.getRealm());

            // Stops only the registry bundle and leaves Configuration Admin and the framework
            // running, so the empty lookups below reflect the bundle's own unregistration.
            for (Bundle bundle : context.getBundles())
                if ("com.ibm.mesa.ureg".equals(bundle.getSymbolicName()))
                    bundle.stop();
            assertTrue(context.getServiceReferences(ManagedService.class, PID).isEmpty());
            assertTrue(context.getServiceReferences(UserRegistry.class, PID).isEmpty());
        } finally {
            framework.stop();
            framework.waitForStop(0);
        }
    }
}
