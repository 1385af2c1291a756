/*
 * A business interface with one method that greets the given name.
 */
package jeus.ejb.jobs;

public interface RemoteGreeter {
	String greet(String name);
}
