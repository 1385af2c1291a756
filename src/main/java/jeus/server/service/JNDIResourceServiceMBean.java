/*
 * JMX management contract for JNDI name lookups and listings; every operation takes a name and
 * declares NamingException.
 */
package jeus.server.service;

import java.util.List;

import javax.naming.NamingException;

import jeus.jndi.jns.common.JeusNameClassPair;
import jeus.jndi.jns.local.JNDILocalInfo;

public interface JNDIResourceServiceMBean extends JEUSServiceMBean {
	public static final String J2EE_TYPE = "JeusService";
	public static final String JEUS_TYPE = "JNDIResourceService";

	public JNDILocalInfo localList(String name)
			throws NamingException;

	public JeusNameClassPair localLookup(String name)
			throws NamingException;

	public Object getJndiInfo(String name)
			throws NamingException;

	public List<JeusNameClassPair> getJndiListInfo(String name)
			throws NamingException;

	/**
	 * Unlike the other lookups, it needs the component host, ID, type and instance ID alongside
	 * the name.
	 */
	public List<JeusNameClassPair> getJavaNamespaceJndiList(String name,
			String componentHost,
			String componentId,
			String componentType,
			String instanceID) throws NamingException;

}
