/*
 * Equality and hash code of ApplicationDeploymentDescription go by the application id alone. A
 * server's list of descriptions therefore finds the DAS's description of the same application even
 * when every other field differs.
 */
package jeus.deploy.deployer.description;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import jeus.deploy.deployer.description.type.JeusModuleType;

class ApplicationDeploymentDescriptionTest {
    private static ApplicationDeploymentDescription description(String id, JeusModuleType type) {
        ApplicationDeploymentDescription description = new ApplicationDeploymentDescription();
        description.setApplicationId(id);
        description.setApplicationType(type);
        return description;
    }

    @Test
    void aServerListFindsTheApplicationByItsId() {
        List<ApplicationDeploymentDescription> distributed = Arrays.asList(
                description("shop", JeusModuleType.EAR), description("bank", JeusModuleType.EJB));
        // the DAS sends its own description of the application, which differs in everything but the id
        ApplicationDeploymentDescription fromDas = description("bank", null);
        fromDas.setOnlyDistribute(true);

        // indexOf matches by equals at index 1, even though the type is null and onlyDistribute is
        // set.
        assertEquals(1, distributed.indexOf(fromDas));
        assertEquals(fromDas.hashCode(), distributed.get(1).hashCode());
        // Ids are compared case-sensitively, so "Bank" does not match "bank".
        assertFalse(distributed.contains(description("Bank", JeusModuleType.EJB)));
        // A description with no id equals neither entry.
        assertFalse(distributed.contains(new ApplicationDeploymentDescription()));
    }
}
