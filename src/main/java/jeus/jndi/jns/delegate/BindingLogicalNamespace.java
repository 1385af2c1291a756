package jeus.jndi.jns.delegate;

import java.util.Hashtable;
import java.util.List;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import jeus.cdi.weld.WeldContainer;
import jeus.deploy.deployer.ModuleDeployer;
import jeus.ejb.EJBContainer;
import jeus.ejb.EJBEngine;
import jeus.ejb.EJBServerUtils;
import jeus.jndi.JNSConstants;
import jeus.jndi.JNSContext;
import jeus.jndi.JNSContextFactory;
import jeus.jndi.jns.common.JNDIUtil;
import jeus.transaction.TMCommonService;
import jeus.util.ExecutionContext;

/**
 * Maps the java: names of Java EE onto names of the naming service. java:global names are kept
 * as they are. java:app, java:module and java:comp names belong to the application, module and
 * component of the thread's execution context and are kept in the server process only:
 * "java:comp/env/x" of component c in module m of application a is "__java/comp/a/m/c/env/x"
 * (the module's name when the component shares the module namespace); a module deployed alone,
 * with no application name, is its own application. Outside any module such a name is
 * server-wide ("__java/comp/env/x"); a lookup in a component falls back to it.
 */
public class BindingLogicalNamespace {
	private static final String ROOT = "__java/";

	/**
	 * The scoped name, or null for a name that is not java:app, java:module or java:comp.
	 */
	public static String getLogicalName(String javaName, boolean scoped) throws NamingException {
		String kind;
		String rest;
		if (javaName.startsWith(JNSConstants.JAVA_COMP_CONTEXT_ROOT)) {
			kind = "comp";
			rest = javaName.substring(JNSConstants.JAVA_COMP_CONTEXT_ROOT.length());
		} else if (javaName.startsWith(JNSConstants.JAVA_MODULE_CONTEXT_ROOT)) {
			kind = "module";
			rest = javaName.substring(JNSConstants.JAVA_MODULE_CONTEXT_ROOT.length());
		} else if (javaName.startsWith(JNSConstants.JAVA_APP_CONTEXT_ROOT)) {
			kind = "app";
			rest = javaName.substring(JNSConstants.JAVA_APP_CONTEXT_ROOT.length());
		} else {
			return null;
		}
		if (rest.length() > 0 && rest.charAt(0) != '/') {
			throw new NameNotFoundException(javaName + " is not a java: name");
		}
		// the topmost context naming an application or a module decides the application
		List<Object> apps = ExecutionContext.getValuesInContextStacks(ExecutionContext.APPLICATION_NAME);
		List<Object> modules = ExecutionContext.getValuesInContextStacks(ExecutionContext.MODULE_NAME);
		String app = null;
		for (int i = 0; app == null && i < apps.size(); i++) {
			app = (String) (apps.get(i) != null ? apps.get(i) : modules.get(i));
		}
		if (!scoped || app == null) {
			return ROOT + kind + rest;
		}
		String module = (String) ExecutionContext.getFromContextStacks(ExecutionContext.MODULE_NAME);
		String component = (String) ExecutionContext.getFromContextStacks(ExecutionContext.COMPONENT_NAME);
		if (kind.equals("comp") && Boolean.TRUE.equals(ExecutionContext.getFromContextStacks(ExecutionContext.COMP_REFER_MODULE))) {
			kind = "module";
		}
		String scope = kind.equals("app") ? app : kind.equals("module") ? app + "/" + module : app + "/" + module + "/" + component;
		return ROOT + kind + "/" + scope + rest;
	}

	/**
	 * The name to use for a java: name: its scoped name, or the name itself for java:global and
	 * other names.
	 */
	public static String getLogicalName(String javaName) throws NamingException {
		String logical = getLogicalName(javaName, true);
		return logical == null ? javaName : logical;
	}

	/**
	 * A context for the name: java:app, java:module and java:comp names are bound in this process
	 * only.
	 */
	public static JNSContext getContext(String javaName, Hashtable env) throws NamingException {
		Hashtable contextEnv = env == null ? new Hashtable() : (Hashtable) env.clone();
		if (getLogicalName(javaName, false) != null) {
			contextEnv.put("jeus.jndi.jns.localbindings", "true");
			contextEnv.put("jeus.jndi.jns.localcontextbindings", "true");
		}
		return (JNSContext) JNSContextFactory.getInternalInitialContext(contextEnv, false);
	}

	public static void bind(String name, Object obj, Hashtable env) throws NamingException {
		getContext(name, env).bind(getLogicalName(name), obj);
	}

	public static void rebind(String name, Object obj, Hashtable env) throws NamingException {
		getContext(name, env).rebind(getLogicalName(name), obj);
	}

	/**
	 * A java:app, java:module or java:comp name is taken out of this process's names without
	 * asking the naming server, which never held it.
	 */
	public static void unbind(String name, Hashtable env) throws NamingException {
		JNSContext context = getContext(name, env);
		if (getLogicalName(name, false) == null) {
			context.unbind(name);
			return;
		}
		try {
			context.getJNDIClient().getDirService().localDestroySubcontext(getLogicalName(name));
		} catch (Exception e) {
			throw JNDIUtil.makeNamingException(e);
		}
	}

	/**
	 * What the server provides under a java:comp name instead of binding it: the context and
	 * timer service of the current bean call, the user transaction, the synchronization
	 * registry and the CDI bean manager of the current module; null for other names.
	 */
	private static Object provided(String name) {
		EJBContainer ejb = EJBEngine.getDefaultEngine();
		if (name.equals(JNSConstants.EJBCONTEXT_URL)) {
			return ejb == null ? null : ejb.getCurrentEJBContext();
		} else if (name.equals(JNSConstants.TIMERSERVICE_URL)) {
			return ejb == null ? null : ejb.getCurrentTimerService();
		} else if (name.equals(JNSConstants.USERTRANSACTION_URL)) {
			return EJBServerUtils.getEJBUserTransaction();
		} else if (name.equals(JNSConstants.TSR_URL)) {
			return TMCommonService.getTransactionSynchronizationRegistry();
		} else if (name.equals(JNSConstants.BEAN_MANAGER_URL)) {
			ModuleDeployer module = (ModuleDeployer) ExecutionContext.getFromContextStacks("jeus.container.execution-module");
			return module == null ? null : WeldContainer.getBeanManager(module);
		}
		return null;
	}

	/**
	 * Looks the scoped name up, then the server-wide one.
	 */
	public static Object lookup(String name, Hashtable env) throws NamingException {
		Object provided = provided(name);
		if (provided != null) {
			return provided;
		}
		if (name.equals(JNSConstants.JAVA_APP_NAME_ATTR)) {
			return ExecutionContext.getFromContextStacks(ExecutionContext.APPLICATION_NAME);
		}
		if (name.equals(JNSConstants.JAVA_MODULE_NAME_ATTR)) {
			return ExecutionContext.getFromContextStacks(ExecutionContext.MODULE_NAME);
		}
		JNSContext context = getContext(name, env);
		String logical = getLogicalName(name);
		try {
			return context.lookup(logical);
		} catch (NameNotFoundException e) {
			String serverWide = getLogicalName(name, false);
			if (serverWide == null || serverWide.equals(logical)) throw e;
			return context.lookup(serverWide);
		}
	}

	/**
	 * Removes the context with everything bound below it.
	 */
	public static void destroySubcontext(String name, Hashtable env) throws NamingException {
		JNSContext context = getContext(name, env);
		String logical = getLogicalName(name);
		try {
			context.getJNDIClient().getDirService().localDestroySubcontext(logical);
		} catch (Exception e) {
			throw JNDIUtil.makeNamingException(e);
		}
		try {
			context.unbind(logical);
		} catch (NameNotFoundException e) {
			// only bound in this process
		}
	}
}
