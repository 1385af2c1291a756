package jeus.ejb.modules.cdi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.PrePassivate;
import javax.ejb.Stateful;

/**
 * A stateful bean passivated soon after its last call (jeus-ejb-dd.xml), with the CDI interceptor
 * that beans.xml enables on its business method.
 */
@Stateful
public class Tally implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<String> items = new ArrayList<String>();

	@PrePassivate
	void passivate() {
		items.add("passivated");
	}

	@Numbered
	public List<String> add(String item) {
		items.add(item);
		return items;
	}
}
