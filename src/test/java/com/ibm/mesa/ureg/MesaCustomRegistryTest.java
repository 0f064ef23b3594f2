/*
 * Tests the registry directly through Activator, with no framework. A handler on the registry's
 * logger captures each event as formatted text, so a test can compare the exact event lines a call
 * writes. Password checks run the external checkauth program. Each test gets a fresh Activator and
 * an empty event list. The handler is removed afterwards because the logger is shared by every
 * test in the JVM.
 */
package com.ibm.mesa.ureg;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.websphere.security.EntryNotFoundException;
import com.ibm.websphere.security.NotImplementedException;
import com.ibm.websphere.security.PasswordCheckFailedException;
import com.ibm.websphere.security.Result;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The registry as the bundle creates it, with stubs/checkauth on the PATH (see pom.xml)
class MesaCustomRegistryTest
{
    /**
     * Events are captured only if the registry logs under this same logger name.
     */
    private final Logger log = Logger.getLogger(MesaCustomRegistry.class.getName());
    private final List<String> events = new ArrayList<String>();
    private final Handler handler = new Handler() {
        // formatMessage fills the {0} {1} {2} placeholders, giving lines such as "CWSVA0073I
        // GLG_events {interface=LMI, user=admin}".
        public void publish(LogRecord record) { events.add(new SimpleFormatter().formatMessage(record)); }
        public void flush() { }
        public void close() { }
    };
    private Activator registry;

    @BeforeEach
    void setUp() throws Exception
    {
        registry = new Activator();
        log.addHandler(handler);
    }

    @AfterEach
    void tearDown()
    {
        // Without removal, handlers from earlier tests would stay on the shared logger and keep
        // appending to their old lists.
        log.removeHandler(handler);
    }

    @Test
    void passwordLogin() throws Exception
    {
        // A successful check returns the name it was given, domain suffix included, and writes one
        // event.
        assertEquals("admin", registry.checkPassword("admin", "passw0rd"));
        assertEquals("admin@local", registry.checkPassword("admin@local", "passw0rd"));
        assertEquals("guest", registry.checkPassword("guest", "guest"));
        assertEquals(List.of("CWSVA0073I GLG_events {interface=LMI, user=admin}",
                             "CWSVA0073I GLG_events {interface=LMI, user=admin@local}",
                             "CWSVA0073I GLG_events {interface=LMI, user=guest}"), events);

        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what the failed login prints; the finally restores stdout even if assertThrows
        // fails.
        System.setOut(new PrintStream(printed, true));
        try {
            assertThrows(PasswordCheckFailedException.class, () -> registry.checkPassword("guest", "passw0rd"));
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString().startsWith("Login failed : checkauth: wrong name or password for guest"));
        // Still three, so a failed login writes no event.
        assertEquals(3, events.size());
    }

    @Test
    void certificateLogin() throws Exception
    {
        X509Certificate cert;
        try (InputStream pem = getClass().getResourceAsStream("/admin.pem")) {
            cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(pem);
        }
        // The mapped name is the full distinguished-name text, not the CN alone.
        assertEquals("CN=admin, O=Mesa", registry.mapCertificate(new X509Certificate[] {cert}));
    }

    @Test
    void userSearch() throws Exception
    {
        // A bare "*" and a realm-prefixed pattern both find admin.
        for (String pattern : new String[] {"*", "mesaRealm/adm*"}) {
            Result result = registry.getUsers(pattern, 1);
            assertEquals(List.of("admin"), result.getList());
            // One match under a limit of 1 leaves hasMore false.
            assertFalse(result.hasMore());
        }
        // A limit of 0 does not set hasMore even though admin matches.
        assertFalse(registry.getUsers("*", 0).hasMore());
    }

    @Test
    void userLookups() throws Exception
    {
        assertTrue(registry.isValidUser("admin"));
        // Checked before the other lookups, so the list holds only isValidUser's event.
        assertEquals(List.of("CWSVA0073I GLG_events {interface=LMI, user=admin}"), events);
        assertEquals("admin", registry.getUserDisplayName("admin"));
        assertEquals("admin", registry.getUserSecurityName("admin"));
        assertEquals("admin", registry.getUniqueUserId("admin"));
        assertEquals(List.of(), registry.getGroupsForUser("admin"));
        assertEquals(List.of(), registry.getUniqueGroupIds("admin"));
    }

    @Test
    void groupQueries() throws Exception
    {
        // No groups are known, so searches return empty lists.
        assertEquals(List.of(), registry.getGroups("*", 10).getList());
        assertFalse(registry.isValidGroup("operators"));
        // The group-id and member lookups reject an unknown group, whereas the name lookups below
        // echo it back unchecked.
        assertThrows(EntryNotFoundException.class, () -> registry.getUniqueGroupId("operators"));
        assertThrows(EntryNotFoundException.class, () -> registry.getUsersForGroup("operators", 10));
        assertEquals("operators", registry.getGroupDisplayName("operators"));
        assertEquals("operators", registry.getGroupSecurityName("operators"));
    }

    @Test
    void serverContract() throws Exception
    {
        registry.initialize(new Properties());
        // initialize accepts empty properties, while createCredential is not supported.
        assertThrows(NotImplementedException.class, () -> registry.createCredential("admin"));
    }
}
