package jeus.ejb.jobs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PostConstruct;
import javax.ejb.Schedule;
import javax.ejb.Singleton;

/** A singleton with a no-interface view and a persistent timer (the server has no timer data source). */
@Singleton
public class CounterBean {
	/** The singletons of the jar in the order they were created. */
	static final List<String> created = new CopyOnWriteArrayList<String>();

	private int count;
	private int ticks;

	@PostConstruct
	void init() {
		created.add("counter");
	}

	public List<String> created() {
		return created;
	}

	public int next() {
		return ++count;
	}

	public int ticks() {
		return ticks;
	}

	@Schedule(second = "*", minute = "*", hour = "*")
	void tick() {
		ticks++;
	}
}
