package jeus.ejb.modules.cdi;

import javax.enterprise.context.ApplicationScoped;

/** One instance for the module: it counts the calls of every bean instance. */
@ApplicationScoped
public class Counter {
	private int count;

	@Counted
	public synchronized String next() {
		return "count " + ++count;
	}
}
