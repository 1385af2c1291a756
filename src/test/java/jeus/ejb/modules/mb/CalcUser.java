package jeus.ejb.modules.mb;

import javax.ejb.Stateless;
import javax.naming.InitialContext;

/** Looks the managed bean of its module up by its java:module name. */
@Stateless
public class CalcUser {
	public String use() throws Exception {
		Calc calc = (Calc) new InitialContext().lookup("java:module/Calc");
		return calc.add(1, 2) + " " + calc.calls();
	}
}
