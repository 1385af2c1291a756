/*
 * Local business view of a stateful cart, returning all items after each add.
 */
package jeus.ejb.jobs;

import java.util.List;

public interface Cart {
	List<String> add(String item);
}
