/*
 * Wraps a JNS naming context behind the full Context, DirContext and event-listener API, and
 * retries an operation once after reconnecting when it fails in a recoverable way. The constructor
 * points env's PROVIDER_URL at the first link name and connects eagerly. Every operation then
 * fetches the live context through getCurrentContext and delegates to it. On a NamingException it
 * passes the error and its attempt count to one of two handlers, which either rethrow or close and
 * null the shared context field and build a new one from env. After a handler returns normally,
 * the operation's loop increments its count and tries again. Lookups use a separate handler that
 * also consults the context's failover flag.
 */
package jeus.jndi;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.Reference;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.event.NamingListener;

import jeus.util.JeusException;
import jeus.util.JeusRuntimeException;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JNDI;

/**
 * Every operation except getEnvironment is synchronized on this instance, so the context field is
 * read, closed, nulled and replaced by one thread at a time, and a reconnect made during one call
 * cannot interleave with another call's delegation.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class JEUSFailoverContext implements CacheableContext {
    // Environment used for every connection attempt; it is the caller's own table, not a copy, so
    // the PROVIDER_URL written by initFailover is visible to whoever passed it in.
    protected final Hashtable env;

    // Link names given to the constructor; initFailover reads only index 0, so an empty array
    // fails there with ArrayIndexOutOfBoundsException before any connection is tried.
    protected String[] linkNames;

    // Current connection, or null after a handler has dropped a failed one; getCurrentContext
    // rebuilds it on demand, so null here means reconnect on next use rather than closed for good.
    protected JNSContext context;

    // Server identity reported in failure logs, passed to handleFailedServer and recorded in the
    // name-not-found list; it is set once, from linkNames[0].
    protected String serverName;

    // Shared by all instances; each log call below is guarded by isLoggable, so message argument
    // arrays are built only when that level is enabled.
    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.jndi");

    // Static switch read by both handlers: when true, every exception they let escape, other than
    // one arising from a NameNotFoundException, is logged at the _73 level before being rethrown.
    // Changing it affects all instances at once.
    public static boolean showException = true;

    // Order matters: initFailover must set serverName and PROVIDER_URL before getAliveContext
    // reads env. Because the connection is made here, a constructor that returns leaves context
    // non-null; a failed connect surfaces as ServiceUnavailableException.
    public JEUSFailoverContext(String[] links, Hashtable env) throws NamingException {
        this.env = env;
        linkNames = links;

        initFailover();

        getAliveContext();
    }

    // Chooses the first link as the server and writes it into env; nothing else in this class
    // updates PROVIDER_URL, so each later reconnect through getAliveContext goes to this same URL.
    protected void initFailover() {
        serverName = linkNames[0];
        env.put(Context.PROVIDER_URL, serverName);
    }

    // ===========================================================
    // Failover Block
    protected void getAliveContext() throws ServiceUnavailableException {
        // Builds a fresh JNSContext from env. A ServiceUnavailableException passes through
        // unchanged; any other NamingException becomes one with the same message and the original
        // as cause, so callers catch one type to learn no context could be made. The field is
        // assigned only on success, so on failure it keeps its previous value.
        try {
            context = (JNSContext) JNSContextFactory.getInternalInitialContext(env, false);
        } catch (ServiceUnavailableException e) {
            throw e;
        } catch (NamingException e) {
            ServiceUnavailableException sue = new ServiceUnavailableException(e.getMessage());
            sue.initCause(e);
            throw sue;
        }
    }

    // Lookup-path variant of getAliveContext that reports failure as a boolean instead of
    // throwing: any Throwable, including errors and runtime exceptions, is printed to standard
    // error and yields false, leaving context at its prior value, which is null when called from
    // the lookup handler.
    protected boolean getAliveContextForLookup(List nameNotFoundContextList) {
        try {
            context = (JNSContext) JNSContextFactory.getInternalInitialContext(env, false);
            return true;
        } catch (Throwable nse) {
            nse.printStackTrace();
            return false;
        }

    }

    // Returns the cached connection or, when a handler has nulled it, reconnects first; a
    // reconnect failure propagates as ServiceUnavailableException, which the operation loops catch
    // like any other NamingException and hand to their handler.
    protected JNSContext getCurrentContext() throws ServiceUnavailableException {
        if (context != null)
            return context;

        getAliveContext();
        assert context != null;

        return context;
    }

    // Called with the failing server name before a context is dropped; its body is empty, so here
    // the call adds nothing to what the handlers do themselves.
    protected void handleFailedServer(String serverName) {
    }

    // Decides for every non-lookup operation whether the failed call may be retried: returning
    // normally means a new context is ready and the caller's loop should retry, throwing ends the
    // operation. Permission and the attempt limit are checked first, so neither can trigger a
    // reconnect. Example: a bind whose first call fails with an IOException root cause arrives
    // with count 0, reconnects and returns; if the retry fails too, it arrives with count 1 and is
    // rethrown.
    private void handleContextOperationException(NamingException ne, int failoverCount) throws NamingException {
        try {
            if (ne instanceof NoPermissionException) {
                throw ne;
            } else if (stopFailover(failoverCount)) {
                throw ne;
            } else if (ne instanceof ServiceUnavailableException) {
                // NOTE: it was supposed to be failed over at making context. so
                // skip.
                throw ne;
            } else {
                // getRootCause may be null, as for a NameNotFoundException raised without a cause;
                // instanceof is false for null, so such an exception can only match the
                // NameNotFoundException test or fall to the fatal branch.
                Throwable rootCause = ne.getRootCause();
                // An interrupted read drops the connection without retrying: the client is closed
                // and context nulled, so this call fails but the next operation reconnects through
                // getCurrentContext.
                if (rootCause instanceof InterruptedIOException) {
                    handleFailedServer(serverName);

                    if (logger.isLoggable(JeusMessage_JNDI._74_LEVEL)) {
                        logger.log(JeusMessage_JNDI._74_LEVEL, JeusMessage_JNDI._74, new Object[] { "An InterruptedIOException occurred during lookup." });
                    }
                    context.getJNDIClient().close();
                    context = null;

                    throw ne;

                } else if (ne instanceof NameNotFoundException || rootCause instanceof JeusException || rootCause instanceof IOException || rootCause instanceof JeusRuntimeException) {
                    // With failoverForNameNotFoundException returning false, a missing name is
                    // rethrown here and the connection is kept; only if that method returned true
                    // would a NameNotFoundException reach the reconnect below.
                    if (ne instanceof NameNotFoundException && !failoverForNameNotFoundException()) {
                        throw ne;
                    }

                    if (logger.isLoggable(JeusMessage_JNDI._72_LEVEL)) {
                        logger.log(JeusMessage_JNDI._72_LEVEL, JeusMessage_JNDI._72, new Object[] { serverName, rootCause.getMessage() }, rootCause);
                    }

                    handleFailedServer(serverName);

                    if (logger.isLoggable(JeusMessage_JNDI._74_LEVEL)) {
                        logger.log(JeusMessage_JNDI._74_LEVEL, JeusMessage_JNDI._74, new Object[] { "exception occurred during JNDI operation" });
                    }

                    // Client and context are closed and the field nulled before reconnecting, so
                    // if getAliveContext fails, context stays null and the next operation tries
                    // the connection again from getCurrentContext.
                    context.getJNDIClient().close();
                    context.close();
                    context = null;

                    // If reconnection fails, its ServiceUnavailableException replaces ne as what
                    // the caller sees, after passing through the logging catch below.
                    getAliveContext();
                } else {
                    // Fatal Errors
                    throw ne;
                }
            }
        } catch (NamingException ex) {
            // Every exception leaving the handler passes here, including ne rethrown by the
            // branches above. Because the test looks at the original ne rather than ex, a
            // reconnect failure that followed a NameNotFoundException is not logged either.
            if (showException && !(ne instanceof NameNotFoundException) && logger.isLoggable(JeusMessage_JNDI._73_LEVEL)) {
                logger.log(JeusMessage_JNDI._73_LEVEL, JeusMessage_JNDI._73, ex);
            }

            throw ex;
        }
    }

    // Lookup counterpart of handleContextOperationException, used by lookup and lookupLink. It
    // adds two gates, a non-null context whose getFailoverException() returns true, and otherwise
    // rethrows ne unchanged. A missing name is handled on its own without needing a root cause,
    // and reconnecting goes through getAliveContextForLookup, so a failed reconnect rethrows the
    // original ne instead of a ServiceUnavailableException.
    private void handleContextOperationExceptionForLookup(NamingException ne, List nameNotFoundContextList, int failoverCount) throws NamingException {
        try {
            if (ne instanceof NoPermissionException) {
                throw ne;
            } else if (stopFailover(failoverCount) || context == null || !context.getFailoverException()) {
                throw ne;
            } else if (ne instanceof NameNotFoundException) {
                // Under the default false answer the missing name is rethrown with the connection
                // kept; only a true answer closes this context and moves on to a new one.
                if (!failoverForNameNotFoundException()) {
                    throw ne;
                }
                context.close();
                context = null;

                // Since the limit check above rethrows any second failure first, this branch runs
                // at most once per call, so the list holds at most one server name per lookup.
                nameNotFoundContextList.add(serverName);
                if (!getAliveContextForLookup(nameNotFoundContextList)) {
                    throw ne;
                }
            } else if (ne instanceof ServiceUnavailableException) {
                // NOTE: it was supposed to be failed over at making context. so
                // skip.
                throw ne;
            } else {
                Throwable rootCause = ne.getRootCause();
                // As in the general handler, an interrupted read ends this lookup after closing
                // client and context; the nulled field makes the next operation reconnect.
                if (rootCause instanceof InterruptedIOException) {
                    handleFailedServer(serverName);

                    if (logger.isLoggable(JeusMessage_JNDI._74_LEVEL))
                        logger.log(JeusMessage_JNDI._74_LEVEL, JeusMessage_JNDI._74, new Object[] { "An InterruptedIOException occurred during lookup." });

                    context.getJNDIClient().close();
                    context.close();
                    context = null;
                    throw ne;
                } else if (rootCause instanceof JeusException || rootCause instanceof IOException || rootCause instanceof JeusRuntimeException) {
                    if (logger.isLoggable(JeusMessage_JNDI._72_LEVEL)) {
                        logger.log(JeusMessage_JNDI._72_LEVEL, JeusMessage_JNDI._72, new Object[] { serverName, rootCause.getMessage() }, rootCause);
                    }
                    handleFailedServer(serverName);

                    if (logger.isLoggable(JeusMessage_JNDI._74_LEVEL))
                        logger.log(JeusMessage_JNDI._74_LEVEL, JeusMessage_JNDI._74, new Object[] { "fatal exception occurred during lookup" });

                    context.getJNDIClient().close();
                    context.close();
                    context = null;

                    // A false return means no new context exists; ne itself is thrown, and the
                    // reconnect error is visible only in the stack trace printed by
                    // getAliveContextForLookup.
                    if (!getAliveContextForLookup(nameNotFoundContextList))
                        throw ne;
                } else {
                    // Fatal Errors
                    throw ne;
                }
            }
        } catch (NamingException ex) {
            // As in the general handler, logging keys off the original ne, so name-not-found
            // outcomes stay silent even when showException is true.
            if (showException && !(ne instanceof NameNotFoundException) && logger.isLoggable(JeusMessage_JNDI._73_LEVEL)) {
                logger.log(JeusMessage_JNDI._73_LEVEL, JeusMessage_JNDI._73, ex);
            }

            throw ex;
        }
    }

    // when count set to 0, we can failover
    protected boolean stopFailover(int failoverCount) {
        // Allows one reconnect per operation call: the loops pass 0 on the first failure, which
        // returns false and permits failover, and 1 on the second, which returns true and
        // rethrows, so an operation makes at most two attempts.
        return (failoverCount > 0);
    }

    protected boolean failoverForNameNotFoundException() {
        // Returning false makes both handlers rethrow NameNotFoundException without reconnecting;
        // if it returned true, a missing name would turn into a failover to a new context.
        return false;
    }

    // END Failover Block
    // ===========================================================

    public synchronized Object lookup(Name name) throws NamingException {
        // Attempt loop shared by all operations: the counter starts at 0 per call, and reaching
        // the increment means the handler returned normally with a new context in place. Trace:
        // attempt 0 fails with an IOException root cause and the failover flag set, the handler
        // reconnects, count becomes 1, attempt 1 succeeds and its result is returned.
        int failoverCount = 0;
        // Collects servers that answered name-not-found during this one call and is handed to the
        // lookup handler on each failure.
        List nameNotFoundContextList = new Vector();

        while (true) {
            try {
                // The local variable shadows the field but holds the same object getCurrentContext
                // just returned, which is what the handler inspects if the lookup throws.
                JNSContext context = getCurrentContext();
                if (logger.isLoggable(JeusMessage_JNDI._64_LEVEL)) {
                    // Logs the operation name, the requested name and the PROVIDER_URL of the
                    // context's own environment before each attempt, so a retry produces a second
                    // entry.
                    logger.log(JeusMessage_JNDI._64_LEVEL, JeusMessage_JNDI._64, new Object[] { "lookup", name, context.env.get(Context.PROVIDER_URL) });
                }
                return context.lookup(name);
            } catch (NamingException ne) {
                // A handler that throws ends the method; one that returns lets the loop increment
                // failoverCount and try again.
                handleContextOperationExceptionForLookup(ne, nameNotFoundContextList, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized Object lookup(String name) throws NamingException {
        // Same retry loop as lookup(Name); the String is passed to the underlying context without
        // being parsed here.
        int failoverCount = 0;
        List nameNotFoundContextList = new Vector();
        while (true) {
            try {
                JNSContext context = getCurrentContext();
                if (logger.isLoggable(JeusMessage_JNDI._64_LEVEL)) {
                    logger.log(JeusMessage_JNDI._64_LEVEL, JeusMessage_JNDI._64, new Object[] { "lookup", name, context.env.get(Context.PROVIDER_URL) });
                }
                return context.lookup(name);
            } catch (NamingException ne) {
                handleContextOperationExceptionForLookup(ne, nameNotFoundContextList, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized void bind(Name name, Object obj) throws NamingException {
        // Void operations leave the loop through break on success; a failure handled by a
        // reconnect repeats the whole bind on the new context.
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().bind(name, obj);
                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized void bind(String name, Object obj) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().bind(name, obj);
                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized void rebind(Name name, Object obj) throws NamingException {
        // Rebind replaces any existing binding, so repeating it after a reconnect ends in the same
        // state as one successful call.
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().rebind(name, obj);
                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized void rebind(String name, Object obj) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().rebind(name, obj);
                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }

    }

    public synchronized void unbind(Name name) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().unbind(name);
                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized void unbind(String name) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().unbind(name);
                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized void rename(Name oldName, Name newName) throws NamingException {
        // Both names go to the same current context in one call; a reconnect retries the whole
        // rename rather than either half.
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().rename(oldName, newName);
                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized void rename(String oldName, String newName) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().rename(oldName, newName);
                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized NamingEnumeration list(Name name) throws NamingException {
        // The enumeration is returned as the current context produced it; only the call that
        // creates it is inside the retry loop, so errors raised while the caller iterates it are
        // not handled here.
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().list(name);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized NamingEnumeration list(String name) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().list(name);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized NamingEnumeration listBindings(Name name) throws NamingException {
        // As with list, failover covers creating the enumeration, not consuming it.
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().listBindings(name);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized NamingEnumeration listBindings(String name) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().listBindings(name);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized void destroySubcontext(Name name) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().destroySubcontext(name);
                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized void destroySubcontext(String name) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().destroySubcontext(name);
                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized Context createSubcontext(Name name) throws NamingException {
        // The returned Context comes straight from the current JNSContext and is not wrapped in a
        // failover context, so calls made on it get no retry from this class.
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().createSubcontext(name);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized Context createSubcontext(String name) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().createSubcontext(name);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized Object lookupLink(Name name) throws NamingException {
        // Uses the lookup handler and a per-call name-not-found list exactly like lookup,
        // differing only in the delegated call and the operation name in the log.
        int failoverCount = 0;
        List nameNotFoundContextList = new Vector();
        while (true) {
            try {
                JNSContext context = getCurrentContext();
                if (logger.isLoggable(JeusMessage_JNDI._64_LEVEL)) {
                    logger.log(JeusMessage_JNDI._64_LEVEL, JeusMessage_JNDI._64, new Object[] { "lookupLink", name, context.env.get(Context.PROVIDER_URL) });
                }
                return context.lookupLink(name);
            } catch (NamingException ne) {
                handleContextOperationExceptionForLookup(ne, nameNotFoundContextList, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized Object lookupLink(String name) throws NamingException {
        int failoverCount = 0;
        List nameNotFoundContextList = new Vector();
        while (true) {
            try {
                JNSContext context = getCurrentContext();
                if (logger.isLoggable(JeusMessage_JNDI._64_LEVEL)) {
                    logger.log(JeusMessage_JNDI._64_LEVEL, JeusMessage_JNDI._64, new Object[] { "lookupLink", name, context.env.get(Context.PROVIDER_URL) });
                }
                return context.lookupLink(name);
            } catch (NamingException ne) {
                handleContextOperationExceptionForLookup(ne, nameNotFoundContextList, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized NameParser getNameParser(Name name) throws NamingException {
        // Even name parsing goes through getCurrentContext, so with no current context it first
        // tries to connect and can fail with ServiceUnavailableException.
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().getNameParser(name);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized NameParser getNameParser(String name) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().getNameParser(name);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized Name composeName(Name name, Name prefix) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().composeName(name, prefix);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized String composeName(String name, String prefix) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().composeName(name, prefix);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized Object addToEnvironment(String propName, Object propVal) throws NamingException {
        // The property change goes to the current JNSContext; this method does not write env
        // directly, and env is what getEnvironment copies and what reconnects reuse.
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().addToEnvironment(propName, propVal);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized Object removeFromEnvironment(String propName) throws NamingException {
        // Same as addToEnvironment: the removal is made through the current context, not on env.
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().removeFromEnvironment(propName);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public Hashtable getEnvironment() throws NamingException {
        // Returns a shallow clone of env, so callers can change the returned table without
        // affecting reconnects, though its values are shared; unlike the other operations it is
        // not synchronized.
        return (Hashtable) env.clone();
    }

    public synchronized void close() throws NamingException {
        // Closes the current context if there is one; when a handler has already nulled it there
        // is nothing to close. The field itself is left as it is.
        if (context != null) {
            context.close();
        }
    }

    public synchronized void setNameInNamespace(String nameInNamespace) throws NamingException {
        // Makes a single attempt: the handler runs with count 0 and may reconnect, but when it
        // returns normally the method ends without repeating setNameInNamespace on the new
        // context.
        try {
            getCurrentContext().setNameInNamespace(nameInNamespace);
        } catch (NamingException ne) {
            handleContextOperationException(ne, 0);
        }
    }

    public synchronized String getNameInNamespace() throws NamingException {
        // Retried like the other operations, so the answer comes from whichever context is current
        // after any reconnect.
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().getNameInNamespace();
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Directory Service

    public synchronized Attributes getAttributes(Name name) throws NamingException {
        // The directory operations use the general handler and the same single-retry rule as the
        // Context methods above.
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().getAttributes(name);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized Attributes getAttributes(String name) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().getAttributes(name);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized Attributes getAttributes(Name name, String[] attrIds) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().getAttributes(name, attrIds);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized Attributes getAttributes(String name, String[] attrIds) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().getAttributes(name, attrIds);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized void modifyAttributes(Name name, int mod_op, Attributes attrs) throws NamingException {
        // mod_op and attrs are passed through unchanged on every attempt, so a retry applies the
        // same modification to the new context.
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().modifyAttributes(name, mod_op, attrs);

                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized void modifyAttributes(String name, int mod_op, Attributes attrs) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().modifyAttributes(name, mod_op, attrs);

                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().modifyAttributes(name, mods);

                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized void modifyAttributes(String name, ModificationItem[] mods) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().modifyAttributes(name, mods);

                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized void bind(Name name, Object obj, Attributes attrs) throws NamingException {
        // Object and attributes are bound together in one delegated call; a reconnect repeats both
        // on the new context.
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().bind(name, obj, attrs);

                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized void bind(String name, Object obj, Attributes attrs) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().bind(name, obj, attrs);

                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().rebind(name, obj, attrs);

                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized void rebind(String name, Object obj, Attributes attrs) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().rebind(name, obj, attrs);

                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized DirContext createSubcontext(Name name, Attributes attrs) throws NamingException {
        // As with createSubcontext(Name), the returned DirContext is the underlying one, not a
        // failover wrapper.
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().createSubcontext(name, attrs);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().createSubcontext(name, attrs);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized DirContext getSchema(Name name) throws NamingException {
        // The schema context is returned directly from the current connection and gets no failover
        // of its own.
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().getSchema(name);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized DirContext getSchema(String name) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().getSchema(name);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized DirContext getSchemaClassDefinition(Name name) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().getSchemaClassDefinition(name);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized DirContext getSchemaClassDefinition(String name) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().getSchemaClassDefinition(name);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }
            failoverCount++;
        }
    }

    public synchronized NamingEnumeration search(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
        // Search results are returned as the underlying enumeration; as with list, only the call
        // that starts the search is retried.
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().search(name, matchingAttributes, attributesToReturn);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized NamingEnumeration search(String name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().search(name, matchingAttributes, attributesToReturn);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized NamingEnumeration search(Name name, Attributes matchingAttributes) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().search(name, matchingAttributes);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized NamingEnumeration search(String name, Attributes matchingAttributes) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().search(name, matchingAttributes);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized NamingEnumeration search(Name name, String filter, SearchControls cons) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().search(name, filter, cons);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized NamingEnumeration search(String name, String filter, SearchControls cons) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().search(name, filter, cons);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized NamingEnumeration search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
        // filterArgs and cons are forwarded unchanged on each attempt.
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().search(name, filterExpr, filterArgs, cons);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized NamingEnumeration search(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().search(name, filterExpr, filterArgs, cons);
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // EventDirContext

    public synchronized void addNamingListener(Name target, int scope, NamingListener l) throws NamingException {
        // Registration is made on the current JNSContext; a later reconnect builds the new context
        // from env alone, and nothing in this class registers the listener again on it.
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().addNamingListener(target, scope, l);

                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized void addNamingListener(String target, int scope, NamingListener l) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().addNamingListener(target, scope, l);

                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized void removeNamingListener(NamingListener l) throws NamingException {
        // Removal goes to whichever context is current now, which may differ from the one
        // addNamingListener registered with if a reconnect happened in between.
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().removeNamingListener(l);

                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized boolean targetMustExist() throws NamingException {
        // Even this query goes through getCurrentContext and can trigger a connection attempt when
        // no context is current.
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().targetMustExist();
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized void addNamingListener(Name target, String filter, SearchControls ctls, NamingListener l) throws NamingException {
        // Filter and search controls are forwarded unchanged; the same re-registration behavior as
        // the other addNamingListener overloads applies.
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().addNamingListener(target, filter, ctls, l);

                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized void addNamingListener(String target, String filter, SearchControls ctls, NamingListener l) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().addNamingListener(target, filter, ctls, l);

                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized void addNamingListener(Name target, String filter, Object[] filterArgs, SearchControls ctls, NamingListener l) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().addNamingListener(target, filter, filterArgs, ctls, l);

                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized void addNamingListener(String target, String filter, Object[] filterArgs, SearchControls ctls, NamingListener l) throws NamingException {
        int failoverCount = 0;
        while (true) {
            try {
                getCurrentContext().addNamingListener(target, filter, filterArgs, ctls, l);

                break;
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    public synchronized Reference getReference() throws NamingException {
        // Delegates to the current context, so the Reference is whatever that JNSContext produces.
        int failoverCount = 0;
        while (true) {
            try {
                return getCurrentContext().getReference();
            } catch (NamingException ne) {
                handleContextOperationException(ne, failoverCount);
            }

            failoverCount++;
        }
    }

    /**
     * removes the cached object bound to the name
     * 
     * @param name
     *            cached name
     * @return Object
     */
    public synchronized Object removeCache(String name) {
        // Does not reconnect: with no current context there is no cache to clear, so null is
        // returned instead of calling getCurrentContext.
        if (context == null) {
            return null;
        }
        return context.removeCache(name);
    }

    /**
     * if object is in cache, removes it.
     * 
     * @param name
     *            cached name
     * @param obj
     *            cached object instance
     * @return Object
     */
    public synchronized Object removeCache(String name, Object obj) {
        // Same null guard as removeCache(String); obj is passed unchanged to the current context
        // along with the name.
        if (context == null) {
            return null;
        }
        return context.removeCache(name, obj);
    }
}
