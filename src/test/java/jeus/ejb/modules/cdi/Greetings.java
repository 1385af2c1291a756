/*
 * Produces the String that CdiBean's injected greeting field receives.
 */
package jeus.ejb.modules.cdi;

import javax.enterprise.inject.Produces;

public class Greetings {
	@Produces
	String greeting() {
		return "produced";
	}
}
