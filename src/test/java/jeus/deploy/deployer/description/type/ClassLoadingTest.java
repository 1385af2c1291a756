/*
 * ClassLoading.valueOf takes names in any letter case and rejects unknown names with
 * IllegalArgumentException. A serialized constant reads back as the very same instance.
 */
package jeus.deploy.deployer.description.type;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class ClassLoadingTest {
    @Test
    void deployPropertiesValueIsTakenInAnyCase() {
        // Both all-lower-case and capitalised spellings give the constant.
        assertSame(ClassLoading.ISOLATED, ClassLoading.valueOf("isolated"));
        assertSame(ClassLoading.SHARED, ClassLoading.valueOf("Shared"));
        assertThrows(IllegalArgumentException.class, () -> ClassLoading.valueOf("private"));
    }

    @Test
    void aValueSentOverJmxIsTheConstant() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(ClassLoading.SHARED);
        out.close();

        // assertSame shows that deserialization yields the existing constant rather than a copy,
        // so identity comparisons still hold after transfer.
        Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertSame(ClassLoading.SHARED, read);
    }
}
