/*
 * Local business view of GreeterBean; the remote view offers only greet.
 */
package jeus.ejb.jobs;

import java.util.concurrent.Future;

public interface Greeter {
	String greet(String name);

	String environment() throws Exception;

	void fail();

	int lastStatus();

	String secret();

	Future<String> later(String name);
}
