/*
 * Checks that FileLockManager's NIO locks refuse a file that is already locked, whether by another
 * JVM or by another manager in this JVM. The first test starts the HOLDER program in a child
 * process, waits for its "locked" line, and expects acquireLock to fail only after the 300 ms
 * timeout. Once the child is gone, acquiring the lock must succeed. The second test needs no
 * child: one manager holds the lock while a new one tries it.
 */
package jeus.util.file;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLockManagerTest {
    @TempDir
    Path tmp;

    /** A second process holds the OS lock until its stdin closes. */
    private static final String HOLDER = "import java.io.*; import java.nio.channels.*;\n"
            + "class Holder { public static void main(String[] a) throws Exception {\n"
            + " FileLock l = new RandomAccessFile(a[0], \"rw\").getChannel().lock();\n"
            + " System.out.println(\"locked\"); System.out.flush(); System.in.read(); } }\n";

    @Test
    void refusesAFileLockedByAnotherProcessUntilTimeout() throws Exception {
        File lockFile = tmp.resolve("locks/server.lck").toFile();
        Path holder = Files.write(tmp.resolve("Holder.java"), HOLDER.getBytes(StandardCharsets.UTF_8));
        lockFile.getParentFile().mkdirs();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Passing a .java file to the java launcher runs it as a single-file source program, so no
        // compile step is needed.
        Process p = new ProcessBuilder(java, holder.toString(), lockFile.getPath()).start();
        try {
            // Blocks until the child prints its line, so the lock is surely held before this JVM
            // tries it.
            new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            FileLockManager manager = FileLockManager.getNIOFileLockManager(300);
            long start = System.currentTimeMillis();
            assertFalse(manager.acquireLock(lockFile));
            // The refusal must come only after the full timeout, which shows acquireLock keeps
            // waiting rather than failing at once.
            assertTrue(System.currentTimeMillis() - start >= 300);
            assertFalse(manager.hasLock(lockFile));
        } finally {
            // Ending the child releases its OS lock, and waitFor makes sure it has exited before
            // the lock is tried again.
            p.destroy();
            p.waitFor();
        }
        FileLockManager manager = FileLockManager.getNIOFileLockManager(300);
        assertTrue(manager.acquireLock(lockFile));
        manager.releaseLock(lockFile);
    }

    @Test
    void refusesAFileHeldByAnotherManagerOfThisProcess() throws Exception {
        File lockFile = tmp.resolve("server.lck").toFile();
        FileLockManager first = FileLockManager.getNIOFileLockManager(100);
        assertTrue(first.acquireLock(lockFile));
        // A second manager in the same JVM must also be refused while the first still holds the
        // lock.
        assertFalse(FileLockManager.getNIOFileLockManager(100).acquireLock(lockFile));
        first.releaseLock(lockFile);
    }
}
