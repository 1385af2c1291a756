package jeus.transaction;

import java.io.File;

import javax.transaction.xa.XAException;

import jeus.util.properties.JeusTMProperties;

import org.apache.geronimo.transaction.log.HOWLLog;
import org.apache.geronimo.transaction.log.UnrecoverableLog;
import org.apache.geronimo.transaction.manager.TransactionLog;
import org.apache.geronimo.transaction.manager.XidFactory;
import org.apache.geronimo.transaction.manager.XidFactoryImpl;

/**
 * The transaction manager of this process: its identity, and the log its decisions are written
 * to before the resources are committed. Starting it recovers what the log holds.
 */
public class TMServer {
	private static volatile TMInfo tmInfo;
	private static volatile String txLogDir;
	private static TransactionLog txLog;

	/**
	 * The log lives in the descriptor's directory, unless jeus.tm.noLogging is set.
	 */
	static synchronized void start(TransactionManagerDescriptor desc, TMInfo info) throws TMException {
		String dir = JeusTMProperties.NO_LOGGING ? null : desc.getTxLogDir();
		XidFactory xids = new XidFactoryImpl(info.getTmId());
		TransactionLog log = openLog(dir, xids);
		try {
			TMCommonService.manager = TMCommonService.newManager(desc.getActiveTimeout(), xids, log);
		} catch (XAException e) {
			closeLog(log);
			throw new TMException("recovering the transaction log in " + dir + " failed", e);
		}
		TMCommonService.defaultTimeout = desc.getActiveTimeout();
		txLog = log;
		txLogDir = dir;
		tmInfo = info;
	}

	static synchronized void stop() {
		closeLog(txLog);
		TMCommonService.manager = TMCommonService.inMemoryManager();
		TMCommonService.defaultTimeout = JeusTMProperties.activeTO;
		txLog = null;
		txLogDir = null;
		tmInfo = null;
	}

	/**
	 * A null directory gives a log that keeps nothing.
	 */
	public static TransactionLog openLog(String dir, XidFactory xids) throws TMException {
		if (dir == null) {
			return new UnrecoverableLog();
		}
		File logDir = new File(dir).getAbsoluteFile();
		try {
			logDir.mkdirs();
			HOWLLog log = new HOWLLog("org.objectweb.howl.log.BlockLogBuffer", 4, true, true, 50,
					logDir.getPath(), "log", "tmlog", -1, 0, 2, 4, -1, xids, null);
			log.doStart();
			return log;
		} catch (Exception e) {
			throw new TMException("opening the transaction log in " + logDir + " failed", e);
		}
	}

	public static void closeLog(TransactionLog log) {
		if (log instanceof HOWLLog) {
			try {
				((HOWLLog) log).doStop();
			} catch (Exception e) {
				throw new IllegalStateException("closing the transaction log failed", e);
			}
		}
	}

	public static TMInfo getTMInfo() {
		return tmInfo;
	}

	/**
	 * @return the log directory, or null when nothing is logged
	 */
	public static String getTxLogDir() {
		return txLogDir;
	}
}
