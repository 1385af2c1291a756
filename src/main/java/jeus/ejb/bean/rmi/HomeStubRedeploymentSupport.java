package jeus.ejb.bean.rmi;

import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Lets a home stub of an application that was redeployed gracefully reach the new version: the
 * export name is looked up again on the server that exported it.
 */
public class HomeStubRedeploymentSupport implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Object handler;
	private final String exportName;
	private final String serverAddress;
	private final String applicationIndex;

	public HomeStubRedeploymentSupport(Object handler, String exportName, String serverAddress, String applicationIndex) {
		this.handler = handler;
		this.exportName = exportName;
		this.serverAddress = serverAddress;
		this.applicationIndex = applicationIndex;
	}

	public Object getHandler() {
		return handler;
	}

	public String getApplicationIndex() {
		return applicationIndex;
	}

	/**
	 * The home bound under the export name now.
	 */
	public Object relookup() throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		if (serverAddress != null)
			env.put(Context.PROVIDER_URL, serverAddress);
		InitialContext ctx = new InitialContext(env);
		try {
			return ctx.lookup(exportName);
		} finally {
			ctx.close();
		}
	}
}
