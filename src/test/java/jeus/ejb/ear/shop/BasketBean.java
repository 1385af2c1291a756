/*
 * A stateful bean whose item list records its own passivation, so an add after it returns
 * passivated between the older and newer items.
 */
package jeus.ejb.ear.shop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.PrePassivate;
import javax.ejb.Stateful;

/** A stateful bean passivated soon after its last call (jeus-ejb-dd.xml). */
@Stateful
public class BasketBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<String> items = new ArrayList<String>();

	/**
	 * This marker is the only sign of passivation a caller gets.
	 */
	@PrePassivate
	void passivate() {
		items.add("passivated");
	}

	public List<String> add(String item) {
		items.add(item);
		return items;
	}
}
