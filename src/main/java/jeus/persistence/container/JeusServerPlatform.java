package jeus.persistence.container;

import javax.transaction.TransactionManager;

import jeus.transaction.TxHelper;

import org.eclipse.persistence.platform.server.ServerPlatformBase;
import org.eclipse.persistence.sessions.DatabaseSession;
import org.eclipse.persistence.transaction.JTATransactionController;

/**
 * The server as EclipseLink sees it: a JTA unit joins the transactions of the server's
 * transaction manager.
 */
public class JeusServerPlatform extends ServerPlatformBase {
	public JeusServerPlatform(DatabaseSession session) {
		super(session);
	}

	public Class getExternalTransactionControllerClass() {
		return TransactionController.class;
	}

	public static class TransactionController extends JTATransactionController {
		protected TransactionManager acquireTransactionManager() {
			return TxHelper.getTransactionManager();
		}
	}
}
