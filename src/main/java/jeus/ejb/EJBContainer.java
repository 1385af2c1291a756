package jeus.ejb;

import javax.ejb.EJBContext;
import javax.ejb.TimerService;

/**
 * The EJB engine as seen by code that runs inside a bean: the context and timer service of the
 * current call.
 */
public interface EJBContainer {
	EJBContext getCurrentEJBContext();

	TimerService getCurrentTimerService();
}
