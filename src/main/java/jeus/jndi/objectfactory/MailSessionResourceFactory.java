/*
 * MailSessionResourceFactory turns each Reference address into a mail property keyed by the
 * address type, with system properties as defaults, and builds a JavaMail Session from them.
 */
package jeus.jndi.objectfactory;

import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Session;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

import jeus.util.JeusException;
import jeus.util.message.JeusMessage_Util;

public class MailSessionResourceFactory implements ObjectFactory {
    public MailSessionResourceFactory() {
    }

    public Object getObjectInstance(Object obj, Name name, Context ctx,
                                    Hashtable env) throws Exception {
        try {
            Properties prop = null;
            try {
                // System properties act only as defaults, used for keys the reference doesn't set.
                // A SecurityException falls back to an empty set.
                prop = new Properties(System.getProperties());
            } catch (SecurityException ex) {
                prop = new Properties();
            }
            Reference ref = (Reference) obj;
            for (int i = 0; i < ref.size(); i++) {
                // Every address must be a StringRefAddr, and a later address with the same type
                // overwrites an earlier one.
                StringRefAddr addr = (StringRefAddr) ref.get(i);
                prop.put(addr.getType(), (String) addr.getContent());
            }
            // Builds a new Session on each call, with no authenticator.
            return Session.getInstance(prop, null);
        } catch(Throwable t) {
            throw new JeusException(JeusMessage_Util._25, t);
        }
    }
}
