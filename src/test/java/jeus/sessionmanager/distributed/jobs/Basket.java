/*
 * Local business view of the basket bean: add returns the items added so far.
 */
package jeus.sessionmanager.distributed.jobs;

import java.util.List;

public interface Basket {
	List<String> add(String item);
}
