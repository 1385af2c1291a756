/*
 * Builds a Policy from two descriptors written to a temporary directory and checks EJB method
 * authorization through it. The ejb-jar.xml descriptor, converted by XMLJ2EEEJBDDConverter,
 * requires the manager role for Payroll's raise method. The JEUS descriptor, converted by
 * XMLJEUSEJBDDConverter, maps principal alice to that role. A caller with only bob as principal is
 * refused.
 */
package jeus.security.container.ejb;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;

import javax.security.jacc.EJBMethodPermission;

import jeus.security.base.PermissionMap;
import jeus.security.base.Policy;
import jeus.security.resource.PrincipalImpl;
import jeus.security.util.PolicyContainer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLJEUSEJBDDConverterTest {
    @TempDir
    Path dir;

    private File write(String name, String text) throws Exception {
        return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    @Test
    void descriptorMethodPermissionRefusesACallerWithoutTheRole() throws Exception {
        File ejbJar = write("ejb-jar.xml", "<ejb-jar xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"3.1\">"
                + "<assembly-descriptor><method-permission><role-name>manager</role-name>"
                + "<method><ejb-name>Payroll</ejb-name><method-name>raise</method-name></method>"
                + "</method-permission></assembly-descriptor></ejb-jar>");
        File jeusDd = write("jeus-ejb-dd.xml", "<jeus-ejb-dd xmlns=\"http://www.vendor.example/xml/ns/jeus\">"
                + "<role-permission><principal>alice</principal><role>manager</role></role-permission></jeus-ejb-dd>");
        Policy policy = new Policy();
        // The method permission goes into the resource policy of context payroll, which the true
        // argument creates, and the role mapping goes into the role policy; authorize needs both
        // to link a principal to the permission.
        policy.getResourcePolicy("payroll", true).add((PermissionMap) new XMLJ2EEEJBDDConverter().unmarshal(ejbJar));
        policy.getRolePolicy().add((PermissionMap) new XMLJEUSEJBDDConverter().unmarshal(jeusDd));

        // The actions give method name, interface and parameter types; the descriptor's method
        // element names no interface or parameters, so it covers this Local raise(int).
        EJBMethodPermission raise = new EJBMethodPermission("Payroll", "raise,Local,int");
        assertTrue(PolicyContainer.authorize("payroll", policy, raise, new Principal[] { new PrincipalImpl("alice") }));
        assertFalse(PolicyContainer.authorize("payroll", policy, raise, new Principal[] { new PrincipalImpl("bob") }));
    }
}
