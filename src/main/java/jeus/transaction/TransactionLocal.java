package jeus.transaction;

/**
 * A value per transaction, as a ThreadLocal holds one per thread: it is kept with the calling
 * thread's transaction and goes with it.
 */
public class TransactionLocal<T> {

	/**
	 * The value a transaction starts with.
	 */
	protected T initialValue() {
		return null;
	}

	/**
	 * @return the value of the thread's transaction, or null when the thread has none
	 */
	@SuppressWarnings("unchecked")
	public T get() {
		TransactionImpl tx = TxHelper.getTransactionManager().getTransaction();
		if (tx == null) {
			return null;
		}
		T value = (T) tx.getResource(this);
		if (value == null) {
			value = initialValue();
			tx.putResource(this, value);
		}
		return value;
	}
}
