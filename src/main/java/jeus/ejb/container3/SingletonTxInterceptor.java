package jeus.ejb.container3;

import javax.ejb.TransactionAttributeType;

import jeus.ejb.interceptor.Invocation;
import jeus.ejb.interceptor.InvocationType;

/**
 * The transaction interceptor of a singleton. Its PostConstruct and PreDestroy run in a
 * transaction of their own when the attribute is REQUIRED, since a singleton may be created inside
 * any caller's transaction; and a system exception does not discard the one instance (EJB 3.1,
 * 4.8.3 and 4.8.4).
 */
public class SingletonTxInterceptor extends SessionTxInterceptor {
	public SingletonTxInterceptor(SingletonSessionContainer container) {
		super(container);
	}

	@Override
	protected TransactionAttributeType getTxAttribute(Invocation invocation) {
		TransactionAttributeType attr = super.getTxAttribute(invocation);
		if (attr == TransactionAttributeType.REQUIRED && (invocation.getType() == InvocationType.POSTCONSTRUCT_METHOD
				|| invocation.getType() == InvocationType.PREDESTROY_METHOD))
			return TransactionAttributeType.REQUIRES_NEW;
		return attr;
	}

	@Override
	protected void discardObject(TxContext txContext) {
		if (logger.isLoggable(java.util.logging.Level.FINE))
			logger.fine("The singleton " + beanInfo.getBeanName() + " is kept after a system exception.");
	}
}
