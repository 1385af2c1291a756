package jeus.deploy;

import java.io.Serializable;

/**
 * The last-modified time and size of a managed server's downloaded copy of an application file.
 * The DAS compares them with its own file to decide what the server must download again; a copy
 * that does not exist is sent with both values 0.
 */
public class ApplicationFileInfo implements Serializable {
	private long lastModifiedTime;
	private long filesize;

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}
}
