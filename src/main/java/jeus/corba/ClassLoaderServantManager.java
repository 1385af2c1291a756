package jeus.corba;

import java.rmi.Remote;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

import jeus.ejb.container.AbstractContainer;
import jeus.ejb.util.InstanceId;

/**
 * Servant locator of an EJB POA that retains no servants: each request is served by the tie of
 * the container's remote object for the object id, with the container's class loader as the
 * thread's context loader for the length of the call.
 */
public class ClassLoaderServantManager extends LocalObject implements ServantLocator {
    public static final boolean USE_IIOP_CLASSLOADER_CHANGE = Boolean.getBoolean("jeus.corba.iiop.classloaderchange");

    private final AbstractContainer container;

    public ClassLoaderServantManager(AbstractContainer container) {
        this.container = container;
    }

    public Servant preinvoke(byte[] oid, POA adapter, String operation, CookieHolder cookie) {
        Remote remote = container.getRemoteObject(new InstanceId(oid));
        if (remote == null) {
            throw new OBJECT_NOT_EXIST();
        }
        Thread thread = Thread.currentThread();
        cookie.value = thread.getContextClassLoader();
        thread.setContextClassLoader(container.getClassLoader());
        return (Servant) Util.getTie(remote);
    }

    public void postinvoke(byte[] oid, POA adapter, String operation, Object cookie, Servant servant) {
        Thread.currentThread().setContextClassLoader((ClassLoader) cookie);
    }
}
