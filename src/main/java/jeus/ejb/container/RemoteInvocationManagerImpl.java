package jeus.ejb.container;

import static jeus.util.message.JeusMessage_EJB12.*;

import java.rmi.RemoteException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.ejb.EJBException;

import jeus.ejb.EJBLoggers;
import jeus.ejb.baseimpl.RemoteInvocationManager;
import jeus.ejb.ejbserver.ActiveManager;
import jeus.ejb.ejbserver.EJBThread;
import jeus.util.LeftTime;
import jeus.util.logging.JeusLogger;

/**
 * This class manages the tickets of the worker {@link Thread}s that invoke remote EJB methods
 * on the current EJB Container, limiting how many of them may run at the same time.
 * 
 * @see jeus.ejb.ejbserver.ActiveManager ActiveManager
 * 
 */
public class RemoteInvocationManagerImpl implements RemoteInvocationManager {
	private static final JeusLogger rmiLogger = EJBLoggers.getLogger("jeus.ejb.rmi");

	private static final JeusLogger containerLogger = EJBLoggers.getLogger("jeus.ejb.container");

	/**
	 * Fair lock, so the longest-waiting thread gets the lock next and ticket waiters are not
	 * overtaken by newly arriving callers.
	 */
	private final ReentrantLock lock = new ReentrantLock(true);

	/**
	 * Signalled once per returned ticket, or passed on by a thread that fails to take it, waking
	 * one thread blocked in beforeInvoke.
	 */
	private final Condition ticketCondition = lock.newCondition();

	/**
	 * Signalled when count drops to zero, waking every thread in waitUntilEmpty.
	 */
	private final Condition emptyCondition = lock.newCondition();

	/** the container which this class manages */
	private final AbstractContainer container;

	/** the ejbId of the container which this class manages */
	private final String ejbId;

	/** the maximum number of the ticket */
	private final int maxTicket;

	/** the currently issued number of the ticket */
	private int count;

	/**
	 * 600 * 1000 = 600000 ms, i.e. ten minutes per wait.
	 */
	private static final long TICKET_MAX_WAIT_TIME = 600 * 1000;

	/**
	 * @param container the container which this manager manages
	 * @param max the maximum concurrency
	 */
	public RemoteInvocationManagerImpl(AbstractContainer container, int max) {
		this.container = container;
		// A zero or negative max stores 0, which skips the wait loop in beforeInvoke, so tickets
		// are unlimited.
		if (max <= 0) {
			maxTicket = 0;
		} else {
			maxTicket = max;
		}
		ejbId = container.getEJBId();
	}

	/**
	 * @return the maximum number of the ticket
	 */
	public int getMaxTicket() {
		return maxTicket;
	}

	/**
	 * @return the currently issued number of the ticket
	 */
	public int getActiveCount() {
		return count;
	}

	/**
	 * Acquires a ticket for the invoking remote method, that is allowed to access this EJB container.<br>
	 * If an {@link ActiveManager} is present, the current {@link Thread} is registered with it and it
	 * also hands out a ticket.<br>
	 * <br>
	 * The {@link RemoteInvocationManagerImpl} of this container is also responsible of the
	 * synchronization in modification of ticket.
	 * 
	 * @see #afterInvoke()
	 */
	@Override
	public void beforeInvoke() throws Exception {
		Thread currentThread = Thread.currentThread();
		ActiveManager activeManager = ActiveManager.currentActiveManager();
		// Built before locking so the registration below can be undone in the catch block if
		// acquiring the ticket fails.
		EJBThread ejbThread = new EJBThread(currentThread, System.identityHashCode(container),
				System.currentTimeMillis());

		if (activeManager != null) {
			activeManager.addEJBThread(ejbThread);
		}

		if (rmiLogger.isLoggable(_9213_LEVEL)) {
			rmiLogger.log(_9213_LEVEL, _9213, new Object[] { ejbId, currentThread });
		}

		try {
			// An interrupt while waiting for the lock throws InterruptedException, which reaches
			// the catch below and unregisters the thread.
			lock.lockInterruptibly();
			try {
				if (maxTicket > 0) {
					// A loop rather than an if: after waking, another thread may already have
					// taken the freed ticket.
					while (count >= maxTicket) {
						if (rmiLogger.isLoggable(_9201_LEVEL)) {
							rmiLogger.log(_9201_LEVEL, _9201, new Object[] { ejbId, currentThread });
						}

						// await returns false when the full wait elapses without a signal. Each
						// pass of the loop starts a fresh ten-minute wait.
						if (!ticketCondition.await(TICKET_MAX_WAIT_TIME, TimeUnit.MILLISECONDS)) {
							if (rmiLogger.isLoggable(_9202_LEVEL)) {
								rmiLogger.log(_9202_LEVEL, _9202, new Object[] { ejbId, currentThread });
							}

							throw new RemoteException("timeout - could not acquire thread ticket");
						}
					}
				}

				// Success in getting ticket
				if (activeManager != null) {
					try {
						activeManager.getTicket();
						activeManager.setThreadStateToActive(currentThread.getId());
					} catch (Exception ex) {
						// This thread takes no ticket, so the wake-up goes to the next waiter.
						ticketCondition.signal();
						throw ex;
					}
				}
				// Incremented only after ActiveManager accepted the ticket, so a failure there
				// leaves count unchanged.
				count++;

				if (rmiLogger.isLoggable(_9214_LEVEL)) {
					rmiLogger.log(_9214_LEVEL, _9214, new Object[] { ejbId, currentThread, count });
				}

			} finally {
				lock.unlock();
			}
		} catch (Exception e) {
			if (activeManager != null) {
				try {
					activeManager.removeEJBThread(ejbThread.getThreadId());
				} catch (EJBException ejbEx) {
					ejbEx.printStackTrace();
				}
			}
			throw e;
		}
	}

	/**
	 * Returns the ticket after the method finished performing the request job.
	 * 
	 * @see #beforeInvoke()
	 * @see jeus.ejb.ejbserver.ActiveManager#returnTicket()
	 */
	@Override
	public void afterInvoke() {
		Thread currentThread = Thread.currentThread();
		ActiveManager activeManager = ActiveManager.currentActiveManager();

		// Unregistration errors are only printed, so the ticket below is still returned.
		if (activeManager != null) {
			try {
				activeManager.removeEJBThread(currentThread.getId());
			} catch (EJBException ejbEx) {
				ejbEx.printStackTrace();
			}
		}

		if (rmiLogger.isLoggable(_9215_LEVEL)) {
			rmiLogger.log(_9215_LEVEL, _9215, new Object[] { ejbId, currentThread });
		}

		lock.lock();
		try {
			// A failing returnTicket is swallowed so that count is always decremented and waiters
			// are signalled.
			try {
				if (activeManager != null) {
					activeManager.returnTicket();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}

			count--;
			// Holds only if every afterInvoke pairs with a beforeInvoke that succeeded.
			assert (count >= 0);

			if (rmiLogger.isLoggable(_9216_LEVEL)) {
				rmiLogger.log(_9216_LEVEL, _9216, new Object[] { ejbId, currentThread, count });
			}

			// One ticket was freed, so only one waiter is woken.
			ticketCondition.signal();
			if (count == 0) {
				if (rmiLogger.isLoggable(_9217_LEVEL)) {
					rmiLogger.log(_9217_LEVEL, _9217, new Object[] { ejbId, currentThread });
				}
				emptyCondition.signalAll();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Waits the remote methods which were previously invoked to be finished.
	 * 
	 * @return <tt>true</tt> if this container is empty, or just after it becomes empty, and
	 *         <tt>false</tt> if the timeout has passed.
	 */
	public boolean waitUntilEmpty(long timeoutMillis) throws InterruptedException {
		LeftTime leftTime = new LeftTime(timeoutMillis);
		// Time spent acquiring the lock counts against timeoutMillis; LeftTime supplies the
		// remainder to the later await.
		if (lock.tryLock(leftTime.leftTime(), TimeUnit.MILLISECONDS)) {
			if (containerLogger.isLoggable(_9218_LEVEL)) {
				containerLogger.log(_9218_LEVEL, _9218);
			}
			try {
				leftTime.check();
				if (count <= 0) {
					return true;
				}
				// Unless TIMEOUT is occurred, locked again after unlocked on
				// parking.
				if (containerLogger.isLoggable(_9219_LEVEL)) {
					containerLogger.log(_9219_LEVEL, _9219);
				}

				// await releases the lock while parked. A true result means emptyCondition was
				// signalled in time; count is not read again.
				if (emptyCondition.await(leftTime.leftTime(), TimeUnit.MILLISECONDS)) {
					return true;
				}
				if (containerLogger.isLoggable(_9220_LEVEL)) {
					containerLogger.log(_9220_LEVEL, _9220);
				}
				return false;
			} finally {
				lock.unlock();
			}
		} else {
			if (containerLogger.isLoggable(_9221_LEVEL)) {
				containerLogger.log(_9221_LEVEL, _9221);
			}
			return false;
		}
	}
}
