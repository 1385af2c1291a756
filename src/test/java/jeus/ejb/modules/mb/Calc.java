/*
 * The business interface of the Calc managed bean that CalcUser looks up.
 */
package jeus.ejb.modules.mb;

import java.util.List;

public interface Calc {
	int add(int a, int b);

	List<String> calls();
}
