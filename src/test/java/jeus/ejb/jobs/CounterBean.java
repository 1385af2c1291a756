package jeus.ejb.jobs;

import javax.ejb.Schedule;
import javax.ejb.Singleton;

/** A singleton with a no-interface view and a persistent timer (the server has no timer data source). */
@Singleton
public class CounterBean {
	private int count;
	private int ticks;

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
