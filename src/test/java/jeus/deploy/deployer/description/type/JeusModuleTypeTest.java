/*
 * Every JeusModuleType maps to a JSR-88 ModuleType whose string is its own name in lower case, and
 * maps back to the same constant.
 */
package jeus.deploy.deployer.description.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class JeusModuleTypeTest {
    @Test
    void eachTypeMapsToItsArchiveTypeAndBack() {
        for (JeusModuleType type : JeusModuleType.values()) {
            // JSR-88 names its types "ear", "ejb", "war", "rar", "car"
            assertEquals(type.name().toLowerCase(), JeusModuleType.getModuleType(type).toString());
            // The round trip must give back the identical constant, for example EJB to "ejb" and
            // back to EJB.
            assertSame(type, JeusModuleType.getJeusModuleType(JeusModuleType.getModuleType(type)));
        }
    }
}
