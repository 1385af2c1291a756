package jeus.connector.pool;

import java.util.HashMap;
import java.util.Map;

import jeus.transaction.TransactionLocal;

/**
 * Per transaction map of a pool from group to the physical connection shared in that transaction.
 */
public class PhysicalConnectionPoolTransactionLocal<T extends Map> extends TransactionLocal<T> {

	@Override
	@SuppressWarnings("unchecked")
	protected T initialValue() {
		return (T) new HashMap();
	}
}
