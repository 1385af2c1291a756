/*
 * A stateless bean whose injected Missing field no bean of its module can satisfy.
 */
package jeus.ejb.modules.unsatisfied;

import javax.ejb.Stateless;
import javax.inject.Inject;

@Stateless
public class BrokenBean {
	@Inject
	Missing missing;

	public String answer() {
		return String.valueOf(missing);
	}
}
