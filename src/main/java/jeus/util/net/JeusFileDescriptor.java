package jeus.util.net;

/**
 * The number of a native pipe socket descriptor; -1 means none.
 */
public class JeusFileDescriptor {
	private int fd;

	public JeusFileDescriptor(int fd) {
		this.fd = fd;
	}

	public int getFileDescriptor() {
		return fd;
	}

	public void setFileDescriptor(int fd) {
		this.fd = fd;
	}

	public String toString() {
		return String.valueOf(fd);
	}
}
