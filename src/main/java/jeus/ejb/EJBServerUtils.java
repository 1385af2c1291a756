package jeus.ejb;

import javax.ejb.EJBContext;
import javax.ejb.TimerService;
import javax.persistence.EntityManager;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import jeus.ejb.baseimpl.EJBContextImpl;
import jeus.ejb.baseimpl.SessionContextImpl;
import jeus.ejb.container.AbstractContainer;
import jeus.ejb.metadata.BeanInfo;
import jeus.persistence.container.PersistenceUnit;
import jeus.server.JeusEnvironment;
import jeus.transaction.TxHelper;

/**
 * What the server knows of the bean call running on this thread, and the names and address
 * beans are exported under.
 */
public final class EJBServerUtils {
	private EJBServerUtils() {
	}

	/**
	 * The address of this server, which clients reach its naming and class server at.
	 */
	public static String getJndiUrl() {
		return JeusEnvironment.currentServerContext().getLocalAddress();
	}

	/**
	 * The base JNDI name of the bean's remote views: its export name, or null for the default.
	 */
	public static String getRemoteViewJndiName(BeanInfo beanInfo) {
		return beanInfo.getExportName();
	}

	/**
	 * The base JNDI name of the bean's local views: its local export name, or null for the
	 * default.
	 */
	public static String getLocalViewJndiName(BeanInfo beanInfo) {
		return beanInfo.getLocalExportName();
	}

	/**
	 * The context of the innermost bean call of this thread, or null.
	 */
	public static EJBContext getCurrentEJBContext() {
		return AbstractContainer.getCurrentEJBContext();
	}

	/**
	 * The timer service of the current bean; it may be injected, so the bean's state is not checked.
	 */
	public static TimerService getCurrentTimerService() {
		EJBContextImpl context = AbstractContainer.getCurrentEJBContext();
		return context == null ? null : context.getTimerServiceImpl();
	}

	/**
	 * The extended persistence context of the unit that the current stateful bean holds, or null.
	 */
	public static EntityManager getCurrentExtendedPersistenceContext(PersistenceUnit pu) {
		EJBContextImpl context = AbstractContainer.getCurrentEJBContext();
		return context instanceof SessionContextImpl ? ((SessionContextImpl) context).getExtendedPersistenceContext(pu) : null;
	}

	/**
	 * The UserTransaction of bean-managed beans: the server's transaction manager, without its
	 * suspend and resume.
	 */
	public static UserTransaction getEJBUserTransaction() {
		final TransactionManager tm = TxHelper.getTransactionManager();
		return new UserTransaction() {
			public void begin() throws NotSupportedException, SystemException {
				tm.begin();
			}

			public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
					SecurityException, IllegalStateException, SystemException {
				tm.commit();
			}

			public void rollback() throws IllegalStateException, SecurityException, SystemException {
				tm.rollback();
			}

			public void setRollbackOnly() throws IllegalStateException, SystemException {
				tm.setRollbackOnly();
			}

			public int getStatus() throws SystemException {
				return tm.getStatus();
			}

			public void setTransactionTimeout(int seconds) throws SystemException {
				tm.setTransactionTimeout(seconds);
			}
		};
	}
}
