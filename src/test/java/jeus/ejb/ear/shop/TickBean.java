/*
 * A singleton counting its timeouts: start creates one non-persistent timer with no info that
 * fires after 200 ms, and each firing bumps the count.
 */
package jeus.ejb.ear.shop;

import javax.annotation.Resource;
import javax.ejb.Singleton;
import javax.ejb.Timeout;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;

/** A singleton given its TimerService by injection. */
@Singleton
public class TickBean {
	@Resource
	TimerService timerService;

	private int fired;

	public void start() {
		timerService.createSingleActionTimer(200, new TimerConfig(null, false));
	}

	public int fired() {
		return fired;
	}

	@Timeout
	void fire() {
		fired++;
	}
}
