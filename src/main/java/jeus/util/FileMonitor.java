package jeus.util;

import java.io.File;

/**
 * Receives the files that a FileMonitorTask found changed.
 */
public interface FileMonitor {
	/**
	 * Called when the file's modification time differs from the one last seen; a file that
	 * appeared or disappeared counts as changed.
	 */
	void fileChanged(File f);
}
