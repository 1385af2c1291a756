package jeus.transaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.transaction.xa.Xid;

import org.apache.geronimo.transaction.manager.XidImpl;

/**
 * Carries a transaction across a call between processes. The propagation context is the
 * transaction's Xid and the time it has left. A receiver whose thread does not run that
 * transaction yet imports it as a branch of the sender's transaction; the branch is completed
 * through this manager's XATerminator ({@link TMXAResource}).
 */
public class ContextSenderReceiver {
	/** readTMCtx: the transaction was imported; the reply carries the context back. */
	public static final int IMPORTED = 1;
	/** readTMCtx: the thread already runs the transaction; it is checked after the call. */
	public static final int CURRENT = 2;

	private static final ThreadLocal<Xid> imported = new ThreadLocal<Xid>();
	static final ThreadLocal<GTID> expected = new ThreadLocal<GTID>();

	/**
	 * Puts the transaction of a received context on the calling thread.
	 *
	 * @return {@link #IMPORTED} or {@link #CURRENT}
	 */
	public static int readTMCtx(byte[] ctx) throws TMException {
		Xid xid;
		long timeout;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(ctx));
			int formatId = in.readInt();
			xid = new XidImpl(formatId, readBytes(in), readBytes(in));
			timeout = in.readLong();
		} catch (IOException e) {
			throw new TMException("bad transaction propagation context", e);
		}
		GTID gtid = new GTID(xid.getGlobalTransactionId());
		if (gtid.equals(ThreadContexts.getAssociatedTransactionID())) {
			expected.set(gtid);
			return CURRENT;
		}
		if (timeout <= 0) {
			throw new TMException("the propagated transaction " + gtid + " has timed out");
		}
		try {
			TMCommonService.manager.begin(xid, timeout);
		} catch (Exception e) {
			throw new TMException("importing the transaction " + gtid + " failed", e);
		}
		TransactionImpl.of(TMCommonService.manager.getTransaction(), timeout);
		imported.set(xid);
		return IMPORTED;
	}

	/**
	 * The context of the calling thread's transaction, or null when it has none. A transaction
	 * that readTMCtx imported is taken off the thread.
	 */
	public static byte[] getPropagationContext() throws TMException {
		Xid importedXid = imported.get();
		imported.remove();
		TransactionImpl tx = TxHelper.getTransactionManager().getTransaction();
		if (tx == null) {
			return null;
		}
		Xid xid = tx.getXid();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(xid.getFormatId());
			writeBytes(out, xid.getGlobalTransactionId());
			writeBytes(out, xid.getBranchQualifier());
			out.writeLong(tx.getRemainingTime());
			if (importedXid != null) {
				TMCommonService.manager.end(importedXid);
			}
		} catch (Exception e) {
			throw new TMException("ending the transaction " + tx.getGTID() + " on this thread failed", e);
		}
		return bytes.toByteArray();
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readUnsignedByte()];
		in.readFully(b);
		return b;
	}

	private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
		out.writeByte(b.length);
		out.write(b);
	}
}
