package jeus.descriptor.bind;

import jeus.descriptor.ThreadPoolingDescriptor;
import jeus.transaction.TransactionManagerDescriptor;
import jeus.util.properties.JeusTMProperties;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.TmConfigType;

/**
 * Builds the transaction manager descriptor of a server from its tm-config. Unset values keep the
 * jeus.tm.* system property values; without pooling the manager uses the system thread pool.
 */
public class TransactionManagerDescriptorJB {
	/**
	 * The tx-log-dir of a server that configures none; the server puts its own TM log path in its
	 * place.
	 */
	public static final String defaultTxLogDir = JeusTMProperties.TX_LOG_DIR;

	public static TransactionManagerDescriptor getTransactionManagerDescriptor(ServerType serverType) {
		TransactionManagerDescriptor desc = new TransactionManagerDescriptor();
		TmConfigType tmConfig = serverType.isSetTmConfig() ? serverType.getTmConfig() : new TmConfigType();
		if (tmConfig.isSetActiveTimeout()) {
			desc.setActiveTimeout(tmConfig.getActiveTimeout());
		}
		if (tmConfig.isSetTxLogDir()) {
			desc.setTxLogDir(tmConfig.getTxLogDir());
		}
		Boolean automaticRecovery = tmConfig.getAutomaticRecovery();
		if (automaticRecovery != null) {
			desc.setAutomaticRecovery(automaticRecovery);
		}
		desc.setThreadPoolingDescriptor(tmConfig.isSetPooling()
				? ThreadPoolingDescriptorJaxbHelper.getThreadPoolingDescriptor(tmConfig.getPooling())
				: new ThreadPoolingDescriptor.Builder(true).build());
		return desc;
	}
}
