package jeus.application.das;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import jeus.application.das.status.DASApplicationStatus;
import jeus.server.JeusEnvironment;
import jeus.util.file.FileUtils;

/**
 * The statuses of the applications that the DAS saves when it stops and reads back when it
 * starts, so that an application left distributed but not started stays so. They are kept as a
 * serialized map in the domain's data directory.
 */
public class ApplicationsStatusInDASInfo {
	private static final String FILE_NAME = "das-application-status.ser";

	private final Map<String, DASApplicationStatus> applications;

	public ApplicationsStatusInDASInfo() {
		this(new HashMap<String, DASApplicationStatus>());
	}

	private ApplicationsStatusInDASInfo(Map<String, DASApplicationStatus> applications) {
		this.applications = applications;
	}

	/**
	 * Returns null when no status was saved or the file cannot be read.
	 */
	public static ApplicationsStatusInDASInfo load() {
		File file = getFile();
		if (!file.isFile()) {
			return null;
		}
		try {
			FileInputStream fileIn = new FileInputStream(file);
			try {
				ObjectInputStream in = new ObjectInputStream(fileIn);
				return new ApplicationsStatusInDASInfo((Map<String, DASApplicationStatus>) in.readObject());
			} finally {
				fileIn.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public synchronized void store() throws IOException {
		File file = getFile();
		FileUtils.makeDirectories(file);
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		try {
			out.writeObject(new HashMap<String, DASApplicationStatus>(applications));
		} finally {
			out.close();
		}
	}

	public synchronized Map<String, DASApplicationStatus> getApplications() {
		return new HashMap<String, DASApplicationStatus>(applications);
	}

	public synchronized void addApplication(String applicationId, DASApplicationStatus status) {
		applications.put(applicationId, status);
	}

	/**
	 * Forgets an application that left the DAS and saves at once, so that a DAS that does not stop
	 * cleanly does not bring the old status back.
	 */
	public synchronized void removeApplication(String applicationId) {
		if (applications.remove(applicationId) != null) {
			try {
				store();
			} catch (IOException ignored) {
				// the status is saved again when the DAS stops
			}
		}
	}

	private static File getFile() {
		return new File(JeusEnvironment.currentDomain().getDataDirPath(), FILE_NAME);
	}
}
