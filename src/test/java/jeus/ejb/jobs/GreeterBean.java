/*
 * A stateless bean exercising interceptors, injection, transactions, roles and asynchronous calls.
 * greet uses the greeting env-entry copied at PostConstruct. environment looks the entry up by
 * name and bumps the injected singleton counter. fail records the transaction outcome before
 * throwing, and later tells whether it runs on an asynchronous pool thread.
 */
package jeus.ejb.jobs;

import java.util.concurrent.Future;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.AsyncResult;
import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.naming.InitialContext;
import javax.transaction.Synchronization;
import javax.transaction.TransactionSynchronizationRegistry;

/** A stateless bean with a local and a remote business view. */
@Stateless
@Local(Greeter.class)
@Remote(RemoteGreeter.class)
@Interceptors(Brackets.class)
public class GreeterBean implements Greeter, RemoteGreeter {
	/**
	 * Static and volatile, so a later lastStatus call on any instance or thread reads what the
	 * completion callback stored; it stays -1 until the first completion.
	 */
	static volatile int status = -1;

	@Resource(name = "greeting")
	String greeting;

	@EJB
	CounterBean counter;

	@Resource
	TransactionSynchronizationRegistry registry;

	private String word;

	@PostConstruct
	void init() {
		word = greeting;
	}

	public String greet(String name) {
		return word + " " + name;
	}

	public String environment() throws Exception {
		return new InitialContext().lookup("java:comp/env/greeting") + " " + counter.next();
	}

	public void fail() {
		registry.registerInterposedSynchronization(new Synchronization() {
			public void beforeCompletion() {
			}

			public void afterCompletion(int s) {
				status = s;
			}
		});
		// A system exception makes the container roll back, so afterCompletion stores
		// Status.STATUS_ROLLEDBACK, which is 4.
		throw new IllegalStateException("fails");
	}

	public int lastStatus() {
		return status;
	}

	@RolesAllowed("nobody")
	public String secret() {
		return "secret";
	}

	@Asynchronous
	public Future<String> later(String name) {
		// The thread-name check shows whether the container ran the call on its own asynchronous
		// pool instead of the caller's thread.
		return new AsyncResult<String>("later " + name + " " + Thread.currentThread().getName().startsWith("jeus.ejb.asyncpool"));
	}
}
