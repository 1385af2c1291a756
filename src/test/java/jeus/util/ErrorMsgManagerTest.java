/*
 * Checks the message catalogues against ErrorMsgManager. catalogues walks target/classes for
 * compiled JeusMessage_ classes and loads each by name. For every non-final public int field, the
 * first test checks that the id is non-zero and unique across catalogues, and that it maps to a
 * code made of the module name and the field name. Where the pattern has no placeholders, it must
 * also map to its own text. The second test checks that a JeusException carries its id and builds
 * its message from it, and depends on target/classes being compiled before tests run.
 */
package jeus.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ErrorMsgManagerTest {

    /** Every catalogue compiled into the build, loaded the way a caller loads it. */
    private static List<Class<?>> catalogues() throws IOException {
        Path root = Paths.get("target", "classes");
        try (Stream<Path> files = Files.walk(root)) {
            // Turns a path such as jeus/util/message/JeusMessage_CFG.class into a class name by
            // swapping separators for dots and then cutting the .class suffix.
            return files.filter(p -> p.getFileName().toString().matches("JeusMessage_\\w+\\.class"))
                    .map(p -> root.relativize(p).toString().replace(java.io.File.separatorChar, '.'))
                    .map(name -> {
                        try {
                            return Class.forName(name.substring(0, name.length() - ".class".length()));
                        } catch (ClassNotFoundException e) {
                            // A class file that exists but cannot be loaded is rethrown unchecked,
                            // since a lambda in map cannot throw the checked exception.
                            throw new IllegalStateException(e);
                        }
                    }).collect(Collectors.toList());
        }
    }

    @Test
    void idsAreUniqueAcrossCataloguesAndResolveToTheirOwnText() throws Exception {
        List<Class<?>> catalogues = catalogues();
        // Guards against an empty walk, for example from a wrong working directory, letting the
        // test pass with nothing checked.
        assertTrue(catalogues.size() > 1);
        Map<Integer, String> seen = new HashMap<Integer, String>();
        for (Class<?> catalogue : catalogues) {
            if (catalogue == jeus.util.message.JeusMessage_Common.class) {
                continue; // plain text constants, no ids
            }
            String module = (String) catalogue.getField("moduleName").get(null);
            for (Field field : catalogue.getFields()) {
                // Only non-final int fields count as ids. Final fields and fields of other types,
                // such as the _MSG patterns, are skipped.
                if (field.getType() != int.class || Modifier.isFinal(field.getModifiers())) {
                    continue;
                }
                int id = field.getInt(null);
                String name = catalogue.getName() + "." + field.getName();
                assertNotEquals(0, id, name);
                // put returns the name already stored for that id, so a non-null result fails the
                // test and names the clashing field.
                assertNull(seen.put(id, name), name + " shares its id with " + seen.get(id));
                String pattern = (String) catalogue.getField(field.getName() + "_MSG").get(null);
                // One leading underscore is dropped from the field name, so a field _1010 is
                // expected to give <module>:1010.
                assertEquals(module + ":" + field.getName().replaceFirst("^_", ""), ErrorMsgManager.getMessageCode(id));
                // Patterns with {…} placeholders need arguments to format, so only plain ones are
                // compared word for word.
                if (!pattern.contains("{")) {
                    assertEquals(pattern, ErrorMsgManager.getLocalizedString(id));
                }
            }
        }
    }

    @Test
    void exceptionsCarryTheirIdAndFormattedText() {
        int id = jeus.util.message.JeusMessage_CFG._1010;
        JeusException e = new JeusException(id, "q1");
        assertEquals(id, e.getMessageNumber());
        assertEquals("[CFG:1010] Check query [q1]", e.getMessage());
        // An id that no catalogue defines must still produce text that contains that id.
        assertTrue(ErrorMsgManager.getLocalizedString(-5, "x").contains("-5"));
    }
}
