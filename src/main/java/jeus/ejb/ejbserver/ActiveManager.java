/*
 * Watches EJB worker threads and forcibly releases the resources of calls that run too long. Each
 * call takes a pooled Ticket with getTicket, which stamps the time and maps the ticket to the
 * caller's InvocationStack in workinglist. The call then gives the ticket back with returnTicket.
 * The run loop wakes every CheckInterval, pulls out tickets older than maxIdleTime, counts them as
 * blocked and releases their stacks. When the count reaches maxBlockedThread it calls restart.
 * Apart from this, registered EJBThreads are indexed by thread id and by container hash, so they
 * can be listed, traced or interrupted singly, all together or per container. A maxBlockedThread
 * of -1 turns the ticket and monitor side off.
 */
package jeus.ejb.ejbserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.ejb.EJBException;
import javax.xml.bind.JAXBException;

import jeus.ejb.BeanContainer;
import jeus.ejb.EJBEngine;
import jeus.server.InvocationStack;
import jeus.server.ResourceLeakManager;
import jeus.util.CopyOnWriteMap;
import jeus.util.ErrorMsgManager;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.JeusLoggerConfiguration;
import jeus.util.logging.SimpleFormatter;
import jeus.util.logging.SmtpHandler;
import jeus.util.message.JeusMessage_EJB11;
import jeus.util.message.JeusMessage_EJB7;
import jeus.util.message.JeusMessage_EJB8;
import jeus.xml.binding.jeusDD.LoggingLevelType;
import jeus.xml.binding.jeusDD.ObjectFactory;
import jeus.xml.binding.jeusDD.SmtpHandlerType;
import jeus.xml.binding.jeusDD.SmtpSenderType;

public class ActiveManager extends Thread {

	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.ejb.ejbserver.activeManager");

	private static final int InitCap = 200;
	private static final int MaxCap = 1000;

	private long CheckInterval;

	public static ActiveManager currentActiveManager() {
		EJBEngine engine = EJBEngine.getDefaultEngine();
		if (engine != null) {
			return engine.getActiveManager();
		}

		return null;
	}

	public static class Ticket {
		public long time;
	}

	/**
	 * Stack of reusable tickets, where available is the count of filled slots. The constructor
	 * fills 200 slots and returnTicket refills up to 1000; any ticket returned beyond that is
	 * dropped.
	 */
	private final Ticket[] freelist = new Ticket[MaxCap];
	private int available;
	/**
	 * Maps each in-flight ticket to its InvocationStack. The monitor removes entries that time
	 * out, which is how returnTicket later tells that a call was counted as blocked.
	 */
	private Hashtable workinglist = new Hashtable(MaxCap);

	private ThreadLocal ticket = new ThreadLocal();

	private long currentTime;
	private int numBlockedThread;
	private int maxBlockedThread;
	private long maxIdleTime;
	private boolean running = true;
	private final Object sync = new Object();

	/**
	 * EJB Thread가 100%실행되어서 Interrupt하지 못하는 상황을 위해 EJBThreadInfo를 관리한다.
	 */
	private final ConcurrentHashMap<Long, EJBThread> ejbThreadMap = new ConcurrentHashMap<Long, EJBThread>();
	/**
	 * Lists threads per container hash; each set is guarded by synchronizing on itself.
	 */
	private final CopyOnWriteMap<Integer, Collection<EJBThread>> containerThreadsMap = new CopyOnWriteMap();

	public void addEJBThread(EJBThread ejbThread) {
		ejbThreadMap.put(ejbThread.getThreadId(), ejbThread);
		
		int containerHashCode = ejbThread.getContainerHashCode();
		// On a miss, putIfAbsent settles a race between two adders: the loser takes the set the
		// winner stored, so no registration is lost.
		Collection<EJBThread> threadCollection = containerThreadsMap.get(containerHashCode);
		if (threadCollection == null) {
			threadCollection = new HashSet<EJBThread>();
			Collection<EJBThread> collection = containerThreadsMap.putIfAbsent(containerHashCode, threadCollection);
			if (collection != null) {
				threadCollection = collection;
			}
		}

		synchronized (threadCollection) {
			threadCollection.add(ejbThread);
		}
	}

	public void removeEJBThread(long threadId) {
		EJBThread ejbThread = ejbThreadMap.remove(threadId);
		if (ejbThread == null) {
			return;
		}
		
		int containerHashCode = ejbThread.getContainerHashCode();
		Collection<EJBThread> threadCollection = containerThreadsMap.get(containerHashCode);
		if (threadCollection != null) {
			synchronized (threadCollection) {
				threadCollection.remove(ejbThread);
			}
		}
		//EJB스레드가 종료될때 Interrupt수신되었음을 알린다.
		if (Thread.interrupted()) {
			throw new EJBException("The current thread has been interrupted.");
		}
	}

	public EJBThreadInfo getRMIThreadInfo(long threadId) {
		EJBThread ejbThread = ejbThreadMap.get(threadId);
		if (ejbThread == null) {
			return null;
		}

		return ejbThread.getThreadInfo();
	}

	public ArrayList<EJBThreadInfo> getAllRMIThreadInfos() {
		Collection<EJBThread> ejbThreads = ejbThreadMap.values();
		ArrayList<EJBThreadInfo> infos = new ArrayList();

		for (Iterator it = ejbThreads.iterator(); it.hasNext();) {
			infos.add(((EJBThread) it.next()).getThreadInfo());
		}

		return infos;
	}

	public String getThreadStackTrace(long threadId) {
		EJBThread ejbThread = ejbThreadMap.get(threadId);
		if (ejbThread != null) {
			return ejbThread.getStackTrace();
		}
		
		return null;
	}

	public boolean interruptThread(long threadId) {
		EJBThread ejbThread = ejbThreadMap.get(threadId);
		if (ejbThread != null) {
			ejbThread.interrupt();
			return true;
		}

		return false;
	}

	public void interruptThread() {
		Collection<EJBThread> ejbThreads = ejbThreadMap.values();
		for (EJBThread ejbThread : ejbThreads) {
			if (ejbThread != null) {
				ejbThread.interrupt();
			}
		}
	}

	public void interruptThread(BeanContainer container) {
		// Only finds threads whose getContainerHashCode equals the container's identity hash,
		// since that is the key addEJBThread used.
		int containerHashCode = System.identityHashCode(container);
		Collection<EJBThread> ejbThreads = containerThreadsMap.get(containerHashCode);
		if (ejbThreads != null) {
			synchronized (ejbThreads) {
				for (EJBThread ejbThread : ejbThreads) {
					ejbThread.interrupt();
				}
			}
		}
	}

	public void setThreadStateToActive(long threadId) {
		EJBThread ejbThread = ejbThreadMap.get(threadId);
		if (ejbThread != null) {
			ejbThread.setThreadStateToActive();
		}
	}

	public ActiveManager(int maxBlockedThread, long maxIdleTime, long ctime, SmtpSenderType emailDesc) throws Exception {
		super("jeus.ejb.ejbserver.ActiveManager");
		this.maxBlockedThread = maxBlockedThread;
		long checkThreadhold;

		// A non-positive interval defaults to 300000 ms and is then capped at half of maxIdleTime.
		// For example, with maxIdleTime 60000 the threshold is 30000, so the default 300000
		// becomes 30000, and a timed-out call is seen within about 1.5 times maxIdleTime.
		if (ctime <= 0L) {
			ctime = 300000L;
		}

		checkThreadhold = (long) (maxIdleTime * 0.5);

		if (ctime > checkThreadhold) {
			ctime = checkThreadhold;
		}

		this.CheckInterval = ctime;

		// With -1 the constructor stops here, so no tickets are created, maxIdleTime stays 0 and
		// no mail handler is set; every ticket method and run also return early.
		if (maxBlockedThread == -1) {
			return;
		}
		this.maxIdleTime = maxIdleTime;

		this.available = InitCap;
		for (int i = 0; i < InitCap; i++)
			freelist[i] = new Ticket();

		// When an SMTP sender is given, the logger gets a handler so that restart can mail
		// notifications.
		if( emailDesc != null){
			SmtpHandler handler = new SmtpHandler();
			SmtpHandlerType handlerType = convertSmtpHandlerType(emailDesc);
			JeusLoggerConfiguration.setSmtpHandler(handlerType,	handler, new SimpleFormatter());
			logger.setSmtpHandler(handler);
			logger.log(JeusMessage_EJB8._5052_LEVEL, JeusMessage_EJB8._5052);
		}
		
		this.setDaemon(true);
	}
	
	private SmtpHandlerType convertSmtpHandlerType( SmtpSenderType emailDesc) throws JAXBException{
		SmtpHandlerType handlerType = (new ObjectFactory()).createSmtpHandlerType();
		handlerType.setBccAddress(emailDesc.getBccAddress());
		handlerType.setCcAddress(emailDesc.getCcAddress());
		handlerType.setFromAddress(emailDesc.getFromAddress());
		// FINEST lets the handler pass every record level to mail.
		handlerType.setLevel(LoggingLevelType.valueOf(Level.FINEST.getName()));
		handlerType.setName("smtp sender");
		handlerType.setSmtpHostAddress(emailDesc.getSmtpHostAddress());
		handlerType.setToAddress(emailDesc.getToAddress());
		
		return handlerType;
	}

	public void getTicket() {
		if (maxBlockedThread == -1) {
			return;
		}
		Ticket tk;
		synchronized (freelist) {
			// When the pool is empty a fresh ticket is made, so callers never wait; it may still
			// be kept on return if there is room.
			if (available == 0) {
				tk = new Ticket();
			} else {
				tk = freelist[available - 1];
				available--;
			}
		}
		tk.time = System.currentTimeMillis();
		InvocationStack myStack = ResourceLeakManager.getCurrentStack();
		// The ticket is the key, so the monitor can find and release this call's stack by age
		// alone.
		workinglist.put(tk, myStack);
		this.ticket.set(tk);
		return;
	}

	public void returnTicket() {
		if (maxBlockedThread == -1) {
			return;
		}
		Ticket tk = (Ticket) this.ticket.get();
		if (tk != null) {
			// A null result means the monitor already timed this ticket out and counted it; the
			// worker has now come back, so the blocked count goes down.
			if (workinglist.remove(tk) == null) {
				synchronized (freelist) {
					this.numBlockedThread -= 1;
				}
			}
			synchronized (freelist) {
				if (available < MaxCap) {
					freelist[available] = tk;
					available++;
				}
			}
		}
	}

	public void close() {
		if (maxBlockedThread == -1) {
			return;
		}
		synchronized (sync) {
			// Setting running under sync and notifying wakes run from its wait at once instead of
			// after the rest of CheckInterval.
			running = false;
			sync.notify();
		}
	}

	public void run() {
		if (maxBlockedThread == -1) {
			return;
		}
		while (true) {
			try {
				synchronized (sync) {
					if (!running) {
						break;
					}
					// running is checked again after waking, because close notifies to end the
					// loop.
					sync.wait(CheckInterval);
					if (!running) {
						break;
					}
				}
				currentTime = System.currentTimeMillis();
				Ticket tk;
				Enumeration e = workinglist.keys();
				while (e.hasMoreElements()) {
					tk = (Ticket) e.nextElement();
					if (currentTime - tk.time > maxIdleTime) {
						// Removing before releasing means only one side claims the entry: either
						// this scan counts it as blocked, or returnTicket removes it first as a
						// normal return.
						InvocationStack thisStack = (InvocationStack) workinglist.remove(tk);
						if (thisStack != null) {
							// The ticket goes back to the pool only when its worker returns it.
							synchronized (freelist) {
								numBlockedThread++;
							}
							thisStack.releaseAllResourcesForcibly();
						}
					}
				}
				// For example, with maxBlockedThread 10, the tenth timed-out call still not
				// returned triggers restart on each scan until returns bring the count below 10.
				if (numBlockedThread >= maxBlockedThread) {
					restart();
				}
			} catch (Throwable t) {
				logger.logp(JeusMessage_EJB7._4901_LEVEL, "ActiveManager", "run", JeusMessage_EJB7._4901, t);
			}
		}
	}

	/**
	 * Logs the engine name and, when SEVERE is loggable, sends the localized message as an email
	 * notification; failures are only logged.
	 */
	private void restart() throws EJBServerException {
		String engineName = EJBEngine.getDefaultEngine().getName();

		try {
			String msg = ErrorMsgManager.getLocalizedString(JeusMessage_EJB11._7084, engineName);

			if (logger.isLoggable(JeusMessage_EJB7._4902_LEVEL)) {
				logger.logp(JeusMessage_EJB7._4902_LEVEL, "ActiveManager", "restart", JeusMessage_EJB7._4902, engineName);
			}

			if (logger.isLoggable(Level.SEVERE)) {
				logger.sendEmailNotification(Level.SEVERE, msg);
			}
		} catch (Throwable e) {
			logger.logp(JeusMessage_EJB7._4903_LEVEL, "ActiveManager", "restart", JeusMessage_EJB7._4903, e);
		}
	}

	public int getMaxBlockedThread() {
		return maxBlockedThread;
	}

	public float getBlockedThreadRatio() {
		// Float division, so 3 blocked of 10 gives 0.3; a limit of 0 yields Infinity or NaN rather
		// than an exception.
		return (float) numBlockedThread / maxBlockedThread;
	}

	public int getNumBlockedThread() {
		return numBlockedThread;
	}
}
