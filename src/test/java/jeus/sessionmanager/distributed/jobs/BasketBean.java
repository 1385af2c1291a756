package jeus.sessionmanager.distributed.jobs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateful;

/** A stateful bean, clustered by its jeus-ejb-dd.xml: each session keeps its own items, written with the session's backup. */
@Stateful
@Local(Basket.class)
public class BasketBean implements Basket, Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<String> items = new ArrayList<String>();

	public List<String> add(String item) {
		items.add(item);
		return items;
	}
}
