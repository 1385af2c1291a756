package jeus.ejb.jobs;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateful;

/** A stateful bean: each reference keeps its own items. */
@Stateful
@Local(Cart.class)
public class CartBean implements Cart {
	private final ArrayList<String> items = new ArrayList<String>();

	public List<String> add(String item) {
		items.add(item);
		return items;
	}
}
