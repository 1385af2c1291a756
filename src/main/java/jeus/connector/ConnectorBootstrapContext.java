package jeus.connector;

import java.util.Timer;

import javax.resource.spi.BootstrapContext;
import javax.resource.spi.XATerminator;
import javax.resource.spi.work.WorkContext;
import javax.transaction.TransactionSynchronizationRegistry;

import jeus.connector.work.ConnectorWorkManager;
import jeus.transaction.TMCommonService;

/**
 * The BootstrapContext a resource adapter is started with: its module's work manager, which also
 * serves as the XATerminator for imported transactions, timers, and the transaction manager's
 * synchronization registry.
 */
public class ConnectorBootstrapContext implements BootstrapContext {
	private final ConnectorWorkManager workManager;

	private ConnectorBootstrapContext(ConnectorWorkManager workManager) {
		this.workManager = workManager;
	}

	public static ConnectorBootstrapContext getContext(ConnectorWorkManager workManager) {
		return new ConnectorBootstrapContext(workManager);
	}

	public ConnectorWorkManager getWorkManager() {
		return workManager;
	}

	public XATerminator getXATerminator() {
		return workManager.getXaResource();
	}

	/**
	 * A daemon timer, so that a timer the adapter leaves running never holds up shutdown.
	 */
	public Timer createTimer() {
		return new Timer(workManager.getName() + "-Timer", true);
	}

	public boolean isContextSupported(Class<? extends WorkContext> workContextClass) {
		return ConnectorWorkManager.isWorkContextSupported(workContextClass, true);
	}

	public TransactionSynchronizationRegistry getTransactionSynchronizationRegistry() {
		return TMCommonService.getTransactionSynchronizationRegistry();
	}
}
