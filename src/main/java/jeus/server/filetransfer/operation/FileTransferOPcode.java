package jeus.server.filetransfer.operation;

/**
 * The requests of the file transfer protocol spoken over the "FileTransfer" virtual listener.
 * A client opens with the magic number and its serialized subject, and the server answers 0 when
 * the subject is authenticated. Every request but DISCONNECT is then answered first with 0 when the
 * subject may make it (anything else closes the connection):
 * <ul>
 * <li>PING: nothing more.</li>
 * <li>DOWNLOAD_CONFIG (domain, server, same machine, home, the client's last-modified times): a
 * success flag (or the exception), then whether files follow, the server's last-modified times of
 * the files that differ, and their bytes: one file as it is, several as a zip.</li>
 * <li>DOWNLOAD_FILE (path, the client's last-modified time and size): a success flag (or the
 * exception), then whether the file differs, and if so its last-modified time, size and bytes.</li>
 * <li>UPLOAD_FILE (path, last-modified time, size, bytes): a success flag (or the exception).</li>
 * </ul>
 * Paths may use the prefixes of ServerUtil.getDasDependentPath, which the receiving server
 * resolves.
 */
public enum FileTransferOPcode {
	PING(1),
	DOWNLOAD_CONFIG(2),
	DOWNLOAD_FILE(3),
	UPLOAD_FILE(4),
	DISCONNECT(5);

	private final int opCode;

	FileTransferOPcode(int opCode) {
		this.opCode = opCode;
	}

	public int getOpCode() {
		return opCode;
	}

	/**
	 * Returns null for a code that names no request.
	 */
	public static FileTransferOPcode valueOf(int opCode) {
		for (FileTransferOPcode code : values()) {
			if (code.opCode == opCode) {
				return code;
			}
		}
		return null;
	}
}
