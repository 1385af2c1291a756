/*
 * On start, schedules one Work on the bootstrap context's work manager. The listener's events and
 * the Work's greeting, work manager and thread name go into the static work buffer, which
 * EchoConnectionFactory.work reports. stop empties the buffer.
 */
package jeus.connector.jobs;

import javax.resource.ResourceException;
import javax.resource.spi.ActivationSpec;
import javax.resource.spi.BootstrapContext;
import javax.resource.spi.ResourceAdapter;
import javax.resource.spi.ResourceAdapterInternalException;
import javax.resource.spi.endpoint.MessageEndpointFactory;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;
import javax.transaction.xa.XAResource;

/** The adapter: start() schedules a Work that notes the work manager, its thread and the listener's events. */
public class EchoResourceAdapter implements ResourceAdapter {
	/**
	 * Static so every instance and the factory read one buffer; StringBuffer synchronizes appends
	 * from the work thread and reads from the caller.
	 */
	static final StringBuffer work = new StringBuffer();
	private String greeting;

	public void setGreeting(String greeting) {
		this.greeting = greeting;
	}

	public String getGreeting() {
		return greeting;
	}

	public void start(BootstrapContext ctx) throws ResourceAdapterInternalException {
		final WorkManager wm = ctx.getWorkManager();
		try {
			// scheduleWork does not wait for the Work to run, so the jobs poll work() until
			// "completed" shows up; the start timeout is indefinite and no execution context is
			// given.
			wm.scheduleWork(new Work() {
			public void run() {
				// greeting is read when run executes, not when the Work is created.
				work.append(greeting + " from " + wm + " on " + Thread.currentThread().getName() + ";");
			}

			public void release() {
			}
		}, WorkManager.INDEFINITE, null, new WorkListener() {
			public void workAccepted(WorkEvent e) {
				work.append("accepted;");
			}

			public void workRejected(WorkEvent e) {
				work.append("rejected;");
			}

			public void workStarted(WorkEvent e) {
				work.append("started;");
			}

			public void workCompleted(WorkEvent e) {
				work.append("completed;");
			}
		});
		} catch (WorkException e) {
			// A refused schedule makes start fail with the WorkException as cause.
			throw new ResourceAdapterInternalException(e);
		}
	}

	public void stop() {
		work.setLength(0);
	}

	public void endpointActivation(MessageEndpointFactory factory, ActivationSpec spec) throws ResourceException {
		throw new javax.resource.NotSupportedException();
	}

	public void endpointDeactivation(MessageEndpointFactory factory, ActivationSpec spec) {
	}

	public XAResource[] getXAResources(ActivationSpec[] specs) {
		return null;
	}
}
