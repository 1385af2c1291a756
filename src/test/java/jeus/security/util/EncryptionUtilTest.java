/*
 * Checks that a key protected by a master password decrypts only with that password, and that a
 * password factory with an unknown cipher holds no password. EncryptionUtil keeps its state in
 * static members set up from a security directory. init is called a second time so the key is
 * loaded fresh from the directory before the wrong and right master passwords are tried.
 */
package jeus.security.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Base64;

import com.tmax.jce.provider.TmaxProvider;

import jeus.security.base.CredentialFactoryException;
import jeus.security.base.DecryptionException;
import jeus.security.resource.DefaultPasswordFactory;
import jeus.security.resource.Password;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptionUtilTest {
    @TempDir
    Path securityDir;

    @Test
    void keyProtectedByMasterPasswordDecodesOnlyWithIt() throws Exception {
        EncryptionUtil.init(securityDir.toString(), new TmaxProvider());
        EncryptionUtil.setMasterPassword("master1");
        String encoded = EncryptionUtil.encryptPassword("AES", "db-password");

        // Initializing again from the same directory loads the saved key, which is now protected
        // and not yet unlocked.
        EncryptionUtil.init(securityDir.toString(), new TmaxProvider());
        assertTrue(EncryptionUtil.isProtected());
        assertFalse(EncryptionUtil.masterPasswordValidation("master2"));
        // decryptPassword takes the algorithm and ciphertext either apart or as one {AES}-prefixed
        // string; both forms fail while the master password is missing or wrong.
        assertThrows(DecryptionException.class, () -> EncryptionUtil.decryptPassword("AES", encoded));
        EncryptionUtil.setMasterPassword("master2");
        assertThrows(DecryptionException.class, () -> EncryptionUtil.decryptPassword("{AES}" + encoded));

        EncryptionUtil.setMasterPasswordEncoded(Base64.getEncoder().encodeToString("master1".getBytes()));
        assertTrue(EncryptionUtil.masterPasswordValidation("master1"));
        assertEquals("db-password", EncryptionUtil.decryptPassword("{AES}" + encoded));
        // Password.createPassword turns the same prefixed form back into plain text once the right
        // master password is set.
        assertEquals("db-password", Password.createPassword("{AES}" + encoded).getPlainPassword());
    }

    @Test
    void aPasswordThatCannotBeEncodedLeavesTheFactoryWithoutOne() {
        // An unknown cipher name makes encoding fail; the factory is then left with no password,
        // and getCredential throws.
        DefaultPasswordFactory factory = new DefaultPasswordFactory("no-such-cipher", "db-password");
        assertNull(factory.getPassword());
        assertThrows(CredentialFactoryException.class, factory::getCredential);
    }
}
