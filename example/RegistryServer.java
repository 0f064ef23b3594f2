/*
 * Runs the registry bundle outside the application server and drives it from standard input. start
 * builds a Felix framework and installs Configuration Admin plus the bundle jar. main can push a
 * properties file as the mesaCustomRegistry configuration, then reads one call per line and prints
 * each result. call matches the first word against UserRegistry's method names by reflection and
 * converts the remaining words into that method's argument types. load is shared by the
 * configuration step and by initialize arguments.
 */
import com.ibm.websphere.security.Result;
import com.ibm.websphere.security.UserRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.cm.PersistenceManager;
import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Example that does the application server's part: starts a Felix framework with Configuration Admin
 * and the bundle built in target/, configures the registry from the properties file named on the
 * command line, then calls the registered UserRegistry for each line of standard input: a method's
 * name and its arguments (a number for a limit, a PEM file for a certificate chain, a properties
 * file for initialize). At the end of input it stops the framework.
 */
public class RegistryServer
{
    /**
     * Relative to the working directory, so the example and RegistryBundleIT must run from the
     * folder that holds target/.
     */
    static final String BUNDLE = "target/com.ibm.mesa.ureg.jar";

    // starts a framework that exports the server's API to the bundle, then Configuration Admin and the bundle
    static Framework start() throws Exception
    {
        Map<String, String> config = new HashMap<String, String>();
        // The system bundle exports these packages from the launcher's class path, so the bundle
        // and this launcher share one copy of the security API and of Configuration Admin's
        // interfaces.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
                   "com.ibm.websphere.security,com.ibm.websphere.security.cred,org.osgi.service.cm;version=1.6.1");
        config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
        // The cache is wiped when this framework instance first initializes, so a jar rebuilt in
        // target/ is installed fresh rather than reloaded from the previous run's cache.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        // Finds the jar on the class path that holds Felix Configuration Admin and installs that
        // same jar as a bundle.
        String configAdmin = PersistenceManager.class.getProtectionDomain().getCodeSource().getLocation().toString();
        // Both bundles are installed and started one after another in this order; an exception
        // from either aborts start.
        for (String location : new String[] {configAdmin, new File(BUNDLE).toURI().toString()})
            context.installBundle(location).start();
        return framework;
    }

    public static void main(String[] args) throws Exception
    {
        Framework framework = start();
        BundleContext context = framework.getBundleContext();
        UserRegistry registry = context.getService(context.getServiceReference(UserRegistry.class));
        if (args.length > 0) {
            Properties props = load(args[0]);
            Hashtable<String, Object> values = new Hashtable<String, Object>();
            // Copies into the Hashtable type that update expects; the values stay strings, so
            // every setting, wasRealm included, reaches the registry as text.
            props.forEach((key, value) -> values.put((String)key, value));
            ConfigurationAdmin admin = context.getService(context.getServiceReference(ConfigurationAdmin.class));
            // A null location binds the configuration to the first bundle that registers a
            // ManagedService with this pid.
            admin.getConfiguration("mesaCustomRegistry", null).update(values);

            // Configuration Admin delivers it on its own thread: wait until the registry has a realm set
            // there (without one, the registry keeps the default it starts with)
            String realm = props.getProperty("wasRealm", "");
            // At most 100 polls of 50 ms each, so about 5 seconds; an empty or absent wasRealm
            // skips the wait entirely, and a realm that never arrives just ends the loop with no
            // error.
            for (int i = 0; i < 100 && !realm.isEmpty() && !realm.equals(registry.getRealm()); i++)
                Thread.sleep(50);
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads until end of input, so piping a file of calls runs them all and then stops the
        // framework.
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank())
                continue;
            String out;
            try {
                // Arguments are split on whitespace, so none can contain a space; "getUsers * 10"
                // becomes ["getUsers", "*", "10"].
                out = call(registry, line.trim().split("\\s+"));
            } catch (InvocationTargetException e) {
                // The registry method's own exception is wrapped by invoke, so printing the cause
                // shows, for example, PasswordCheckFailedException instead of the wrapper.
                out = e.getCause().toString();
            } catch (Exception e) {
                // Covers the launcher's own failures: a bad number, an unreadable file, or too few
                // words for the method.
                out = e.toString();
            }
            System.out.println(line + " -> " + out);
        }
        framework.stop();
        // A timeout of 0 waits without limit until the framework has fully stopped.
        framework.waitForStop(0);
    }

    // calls the registry method named by words[0] with the other words as its arguments
    static String call(UserRegistry registry, String[] words) throws Exception
    {
        // The first method with a matching name is taken; the interface has no overloads, so at
        // most one matches.
        for (Method method : UserRegistry.class.getMethods()) {
            if (!method.getName().equals(words[0]))
                continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Fewer words than parameters throws ArrayIndexOutOfBoundsException, while extra
                // words are ignored.
                String word = words[i + 1];
                if (types[i] == int.class)
                    values[i] = Integer.valueOf(word);
                else if (types[i] == Properties.class)
                    values[i] = load(word);
                else if (types[i] == X509Certificate[].class)
                    try (InputStream pem = new FileInputStream(word)) {
                        // Every certificate in the PEM file becomes part of the chain, in file
                        // order.
                        values[i] = CertificateFactory.getInstance("X.509").generateCertificates(pem).toArray(new X509Certificate[0]);
                    }
                else
                    values[i] = word;
            }
            Object result = method.invoke(registry, values);
            // For "getUsers * 1" against the test data, this gives "[admin], has more: false".
            if (result instanceof Result)
                return ((Result)result).getList() + ", has more: " + ((Result)result).hasMore();
            // A null result prints as "null", and lists and booleans print through their toString.
            return String.valueOf(result);
        }
        return "no such method";
    }

    /**
     * Properties.load with a stream reads ISO 8859-1; a missing file throws FileNotFoundException
     * to the caller.
     */
    static Properties load(String file) throws Exception
    {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }
}
