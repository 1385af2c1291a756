/*
 * Stand-in for the web-services provider, an engine that is not available. Providers are found as
 * services; none is installed, so getProvider() gives null and the EJB container runs without web
 * service endpoints, as it does when the engine is absent.
 */
package jeus.webservices.spi;

import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import javax.xml.rpc.handler.MessageContext;
import javax.xml.soap.SOAPMessage;

import jeus.deploy.deployer.EJBModuleDeployer;
import jeus.ejb.baseimpl.EJBContextImpl;
import jeus.ejb.container3.SessionContainer;
import jeus.ejb.interceptor.Interceptor;
import jeus.ejb.metadata.BeanInfo;

/**
 * The web-services engine as the EJB container uses it: bean endpoints, their interceptor and
 * injection, and the SOAP message of the call being served.
 */
public abstract class EWSProvider {
	private static final EWSProvider provider = load();

	private static EWSProvider load() {
		Iterator<EWSProvider> it = ServiceLoader.load(EWSProvider.class).iterator();
		return it.hasNext() ? it.next() : null;
	}

	public static EWSProvider getProvider() {
		return provider;
	}

	public abstract void addInterceptor(SessionContainer container, List<Interceptor> interceptors);

	public abstract void registerEJBEndpoint(SessionContainer container);

	public abstract void unregisterEJBEndpoint(BeanInfo beanInfo);

	public abstract void doInjection(EJBContextImpl context, BeanInfo beanInfo);

	public abstract MessageContext getMessageContext();

	public abstract SOAPMessage getSOAPMessage();

	public abstract void writeJeusWebservicesDD(EJBModuleDeployer deployer) throws Exception;
}
