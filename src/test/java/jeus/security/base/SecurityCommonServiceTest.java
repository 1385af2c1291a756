/*
 * Installs the security service once for the class from a temporary configuration directory, then
 * checks logins, password validation through connector security inflow, permission checks and
 * replacing the policies. The directory holds SYSTEM_DOMAIN's accounts.xml, copied from the
 * shipped domain1 configuration, and a policies.xml built here. The policy gives the
 * Administrators principal the admin role and grants that role boot and down on jeus.server.*. It
 * also excludes down on jeus.server.s1 for everyone. Logins can nest on the current subject, so
 * every login is undone after each test, and security is uninstalled after all tests.
 */
package jeus.security.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.security.auth.callback.Callback;
import javax.security.auth.message.callback.PasswordValidationCallback;

import jeus.security.impl.callback.ConnectorSecurityInflowCallbackHandler;
import jeus.security.spi.SecurityInstaller;
import jeus.security.util.PermissionMaker;
import jeus.server.admin.config.JEUSSecurityConfigurationUtil;
import jeus.xml.binding.jeusDD.PoliciesType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurityCommonServiceTest {
    private static final String NS = "xmlns=\"http://www.vendor.example/xml/ns/jeus\"";

    @TempDir
    static Path securityDir;

    @BeforeAll
    static void install() throws Exception {
        // Each domain's files sit in a directory named after the domain under the base directory
        // set below.
        File domainDir = securityDir.resolve("SYSTEM_DOMAIN").toFile();
        domainDir.mkdirs();
        Files.copy(Paths.get("src/main/home/domains/domain1/config/security/SYSTEM_DOMAIN/accounts.xml"),
                new File(domainDir, "accounts.xml").toPath());
        write(new File(domainDir, "policies.xml"), policies("boot,down"));
        // The base directory must point at the temporary directory before installSecurity runs,
        // since the domain files are read from there.
        Environment env = Environment.getMasterConfiguration();
        env.baseSecurityConfigurationDirectory = securityDir.toString();
        SecurityInstaller.installSecurity(env);
    }

    /**
     * adminActions becomes the admin role's actions on jeus.server.*, as a comma-separated list
     * such as boot,down.
     */
    private static String policies(String adminActions) {
        return "<policies " + NS + "><policy><role-permissions>"
                + "<role-permission><principal>Administrators</principal><role>admin</role></role-permission>"
                + "</role-permissions><resource-permissions><context-id>default</context-id>"
                + "<resource-permission><role>admin</role><resource>jeus.server.*</resource><actions>" + adminActions
                + "</actions></resource-permission>"
                + "<resource-permission><resource>jeus.server.s1</resource><actions>down</actions><excluded/></resource-permission>"
                + "</resource-permissions></policy></policies>";
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @AfterEach
    void logoutAll() {
        // Logs out until no subject is current, so a test that logged in several times, or failed
        // between login and logout, leaves no subject for the next one.
        while (SecurityCommonService.getCurrentSubject() != null) {
            SecurityCommonService.logoutWithRuntimeException();
        }
    }

    @AfterAll
    static void uninstall() {
        SecurityInstaller.uninstallSecurity();
    }

    @Test
    void administratorLogsInAndWrongPasswordFails() throws Exception {
        SecurityCommonService.login(Subject.makeSubject("SYSTEM_DOMAIN", "administrator", "jeusadmin"));
        assertEquals("administrator", SecurityCommonService.getCurrentSubject().getPrincipal().getName());
        assertEquals("SYSTEM_DOMAIN", SecurityCommonService.getCurrentSubject().getDomainName());
        // A wrong password and an unknown user both end in SecurityException, and neither replaces
        // the administrator as the current subject.
        assertThrows(SecurityException.class,
                () -> SecurityCommonService.login(Subject.makeSubject("SYSTEM_DOMAIN", "administrator", "wrong")));
        assertThrows(SecurityException.class,
                () -> SecurityCommonService.login(Subject.makeSubject("SYSTEM_DOMAIN", "nobody", "jeusadmin")));
    }

    /** A resource adapter's security inflow has the server check a user's password, as a login does. */
    @Test
    void inflowPasswordValidationChecksThePassword() throws Exception {
        PasswordValidationCallback right = new PasswordValidationCallback(new javax.security.auth.Subject(), "administrator",
                "jeusadmin".toCharArray());
        PasswordValidationCallback wrong = new PasswordValidationCallback(new javax.security.auth.Subject(), "administrator",
                "wrong".toCharArray());
        // One handle call carries both callbacks, and each callback gets its own result.
        new ConnectorSecurityInflowCallbackHandler().handle(new Callback[] { right, wrong });
        assertTrue(right.getResult());
        assertFalse(wrong.getResult());
    }

    @Test
    void grantedPermissionPassesAndOthersAreRefused() throws Exception {
        SecurityCommonService.login(Subject.makeSubject("SYSTEM_DOMAIN", "administrator", "jeusadmin"));
        // boot is among the admin role's actions on jeus.server.* and config is not, so only the
        // first of these two checks passes.
        SecurityCommonService.checkPermission(PermissionMaker.makeResourcePermission("jeus.server.s2", "boot"));
        assertThrows(SecurityException.class,
                () -> SecurityCommonService.checkPermission(PermissionMaker.makeResourcePermission("jeus.server.s2", "config")));
        // excluded for everyone, though the admin role holds down on jeus.server.*
        assertThrows(SecurityException.class,
                () -> SecurityCommonService.checkPermission(PermissionMaker.makeResourcePermission("jeus.server.s1", "down")));
        // The code subject, logged in on top of the administrator, passes even the down check on
        // jeus.server.s1 that is excluded for everyone else.
        SecurityCommonService.loginCodeSubject();
        SecurityCommonService.checkPermission(PermissionMaker.makeResourcePermission("jeus.server.s1", "down"));
    }

    @Test
    void newPoliciesReplaceTheInstalledOnes() throws Exception {
        PoliciesType down = JEUSSecurityConfigurationUtil.getXmlPoliciesType("SYSTEM_DOMAIN");
        // The first resource permission, the admin role's on jeus.server.*, is left with down as
        // its only action, so down on s2 passes and boot on s2 is refused.
        down.getPolicy().getResourcePermissions().get(0).getResourcePermission().get(0).setActions("down");
        JEUSSecurityConfigurationUtil.setPoliciesType("SYSTEM_DOMAIN", down);
        try {
            SecurityCommonService.login(Subject.makeSubject("SYSTEM_DOMAIN", "administrator", "jeusadmin"));
            SecurityCommonService.checkPermission(PermissionMaker.makeResourcePermission("jeus.server.s2", "down"));
            assertThrows(SecurityException.class,
                    () -> SecurityCommonService.checkPermission(PermissionMaker.makeResourcePermission("jeus.server.s2", "boot")));
        } finally {
            // Runs even when an assertion fails, so later tests are checked against the policies
            // read for SYSTEM_DOMAIN rather than the changed copy.
            JEUSSecurityConfigurationUtil.setPoliciesType("SYSTEM_DOMAIN",
                    JEUSSecurityConfigurationUtil.getXmlPoliciesType("SYSTEM_DOMAIN"));
        }
    }
}
