package jeus.ejb.embeddable.module;

import javax.ejb.Stateless;

/** The stateless bean of the embeddable container's module. */
@Stateless
public class EchoBean {
	public String echo(String text) {
		return "echo " + text;
	}
}
