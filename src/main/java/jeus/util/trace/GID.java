package jeus.util.trace;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * The global id of a request as it passes from process to process, so that the traces of one
 * request can be put together. The current id is kept per thread; ids travel only when
 * {@code jeus.trace.gid} is set.
 */
public class GID implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final boolean useGID = Boolean.getBoolean("jeus.trace.gid");

	private static final ThreadLocal<GID> current = new ThreadLocal<GID>();

	private final byte[] id;

	public GID(byte[] id) {
		this.id = id.clone();
	}

	/**
	 * A new random id.
	 */
	public static GID create() {
		UUID uuid = UUID.randomUUID();
		return new GID(ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits()).array());
	}

	public byte[] getBytes() {
		return id.clone();
	}

	public static GID getCurrentGID() {
		return current.get();
	}

	public static void setCurrentGID(GID gid) {
		if (gid == null)
			current.remove();
		else
			current.set(gid);
	}

	public static void setCurrentGID(byte[] gid) {
		setCurrentGID(gid == null ? null : new GID(gid));
	}

	/**
	 * The current id as bytes, null when the thread has none.
	 */
	public static byte[] getCurrentGIDBytes() {
		GID gid = current.get();
		return gid == null ? null : gid.getBytes();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GID && Arrays.equals(id, ((GID) o).id);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(id);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (byte b : id)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
