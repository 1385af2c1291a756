package jeus.util.file;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;
import java.util.Map;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_File;

/**
 * Handle OS-level cross process(virtual machine) file locks<br>
 * Acquiring a lock retries until the specified timeout (default : 2 minutes) and
 * returns false if the lock could not be obtained
 */
public class FileLockManager {

    public static final JeusLogger logger
        = (JeusLogger) JeusLogger.getLogger("jeus.util");

    /**
     * tryLock must not block: it returns false when the lock is held elsewhere or cannot be taken.
     * unlock pairs with one successful tryLock.
     */
    public static interface FileLocker {
        boolean tryLock(File file);

        void unlock(File file);
    }

    public static FileLockManager getNIOFileLockManager() {
        return new FileLockManager(new NIOFileLocker(), DEFAULT_TIMEOUT);
    }

    public static FileLockManager getNIOFileLockManager(long timeout) {
        return new FileLockManager(new NIOFileLocker(), timeout);
    }

    /**
     * Holds OS locks through FileChannel.tryLock, which excludes other processes. The channel
     * stays open while the lock is held and is closed by unlock. Entries are keyed by File
     * equality.
     */
    public static class NIOFileLocker implements FileLocker {
        private Map<File, FileLock> locks = new HashMap<File, FileLock>();

        public boolean tryLock(File file) {
            try {
                // RandomAccessFile in "rw" mode creates the file but not its missing parent
                // directories.
                if (!file.getParentFile().exists() && !file.getParentFile().mkdirs())
                	return false;

                RandomAccessFile raf = new RandomAccessFile(file, "rw");
                FileChannel channel = raf.getChannel();
                FileLock fileLock = null;
                try {
                    fileLock = channel.tryLock();
                } catch (OverlappingFileLockException e) {
                    // the file is already locked through another channel in this virtual machine
                } finally {
                    if (fileLock == null)
                        raf.close();
                }

                // the file is already locked by another program
                if (fileLock == null) {
                	if (logger.isLoggable(JeusMessage_File._46_LEVEL))
                        logger.log(JeusMessage_File._46_LEVEL, JeusMessage_File._46, file);
                	
                    return false;
                }
                
                synchronized(this)
                {
                	locks.put(file, fileLock);
                }

                return true;
            } catch (IOException e) {
                if (logger.isLoggable(JeusMessage_File._47_LEVEL))
                	logger.log(JeusMessage_File._47_LEVEL, JeusMessage_File._47, file, e);
            	
                return false;
            }
        }

        /**
         * Throws IllegalArgumentException for a file this locker never locked. A failed release is
         * logged and the channel is still closed.
         */
        public void unlock(File file) {
        	synchronized(this)
        	{
                FileLock fileLock = locks.get(file);

                if (fileLock == null)
                    throw new IllegalArgumentException("file not previously locked: " + file);

                try {
                    fileLock.release();
                } catch (IOException e) {
                    if (logger.isLoggable(JeusMessage_File._48_LEVEL))
                    	logger.log(JeusMessage_File._48_LEVEL, JeusMessage_File._48, file, e);
                } finally {
                    try {
                    	// Closing the channel also closes the file handle opened in tryLock.
                    	fileLock.channel().close();
                    } catch (IOException e) {
                    	if (logger.isLoggable(JeusMessage_File._49_LEVEL))
                            logger.log(JeusMessage_File._49_LEVEL, JeusMessage_File._49, file, e);
                    }
                }
        	}
            
        }
    }

    // sleep time between retries in millis
    private static final int SLEEP_TIME = 100;

    // default time out value for lock in millis (2 minutes)
    private static final long DEFAULT_TIMEOUT = 1000 * 60 * 2;

    // the core locker
    private FileLocker locker;

    // the timeout for locks
    private long timeout = DEFAULT_TIMEOUT;

    // the current locks held by this process
    private Map<File, Integer> currentLockCounters = new HashMap<File, Integer>();

    /**
     * Constructor
     * 
     * @param fileLocker
     *            the locker to use
     * @param timeout
     *            the timeout for the locks in millis
     */
    public FileLockManager(FileLocker fileLocker, long timeout) {
        locker = fileLocker;

        this.timeout = timeout;
    }

    /**
     * Reentrant per manager instance, not per thread: if this manager already holds the file only
     * the counter rises. Otherwise polls every 100 ms until the timeout; the default 120000 ms
     * allows about 1200 attempts. The do-while makes at least one attempt even when the timeout is
     * zero or negative. Returns false on timeout; an interrupt during the sleep propagates.
     */
    public boolean acquireLock(File file) throws InterruptedException {
    	if(logger.isLoggable(JeusMessage_File._40_LEVEL))
            logger.log(JeusMessage_File._40_LEVEL, JeusMessage_File._40, file);
        
        long start = System.currentTimeMillis();
        do {
        	// Check and acquire under one monitor so two threads cannot both hand the same file to
        	// the locker. The monitor is released during the sleep so other threads can release in
        	// the meantime.
        	synchronized(this)
        	{
        		// if we hold the lock in the current process
        		if (hasLock(file)) {
        			// increment the reference counter
        			int holdLocks = incrementLock(file);

        			if (logger.isLoggable(JeusMessage_File._41_LEVEL))
        				logger.log(JeusMessage_File._41_LEVEL, JeusMessage_File._41, file, (System.currentTimeMillis() - start), holdLocks);
        			return true;
        		}
                
        		// otherwise try and get the lock from the locker
        		if (locker.tryLock(file)) {
        			if (logger.isLoggable(JeusMessage_File._42_LEVEL))
        				logger.log(JeusMessage_File._42_LEVEL, JeusMessage_File._42, file, (System.currentTimeMillis() - start));

        			// increment the reference counter
        			incrementLock(file);
        			return true;
        		}
                
        	}
            //otherwise we sleep for a while
            Thread.sleep(SLEEP_TIME);
        } while ((System.currentTimeMillis() - start) < timeout);

        if (logger.isLoggable(JeusMessage_File._43_LEVEL))
            logger.log(JeusMessage_File._43_LEVEL, JeusMessage_File._43, file, timeout);
        
        return false;

    }

    /**
     * Releases the currently held lock
     * 
     * @param file
     *            the file to unlock
     */
    public void releaseLock(File file) {
    	// Each successful acquireLock needs exactly one release; the OS lock is dropped only when
    	// the count reaches 0. Releasing a file never acquired stores 0 and makes the locker throw
    	// IllegalArgumentException.
    	synchronized(this)
    	{
    		// decrement our current lock
    		int holdLocks = decrementLock(file);

    		if (holdLocks == 0) {
                locker.unlock(file);

                if (logger.isLoggable(JeusMessage_File._44_LEVEL))
            		logger.log(JeusMessage_File._44_LEVEL, JeusMessage_File._44, file);
    		} else {
                if (logger.isLoggable(JeusMessage_File._45_LEVEL))
                	logger.log(JeusMessage_File._45_LEVEL, JeusMessage_File._45, file, holdLocks);
            }
    	}
    }

    /**
     * Checks to see if the current process owns the lock
     * 
     * @param file
     *            the file to check
     * @return true if the current process holds the lock, false otherwise
     */
    public boolean hasLock(File file) {
        Integer count = currentLockCounters.get(file);

        return ((count != null) && (count.intValue() > 0));
    }

    /**
     * Increments the lock reference counter
     * 
     * @param file
     *            the file for the lock
     * @return the value of the counter
     */
    private int incrementLock(File file) {
        int holdLocks;

        Integer count = currentLockCounters.get(file);

        if (count == null)
            holdLocks = 1;
        else
            holdLocks = count.intValue() + 1;

        currentLockCounters.put(file, Integer.valueOf(holdLocks));

        return holdLocks;
    }

    /**
     * Decrements the lock reference counter
     * 
     * @param file
     *            the file for the lock
     * @return the value of the counter
     */
    private int decrementLock(File file) {
        int holdLocks;

        Integer count = currentLockCounters.get(file);

        if (count == null)
            holdLocks = 0;
        else
            holdLocks = count.intValue() - 1;

        // A negative result is stored as null, so the map never holds a negative count; a count of
        // 0 stays stored as 0.
        currentLockCounters.put(file, ((holdLocks < 0) ? null : Integer.valueOf(holdLocks)));

        return holdLocks;
    }
}
