package jeus.jndi;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;

import jeus.jndi.jns.common.ClusterManager;
import jeus.util.EnvironmentCall;
import jeus.util.message.JeusMessage_JNDI;

public class JEUSClusterContext extends JEUSFailoverContext {
    /**
     * Keyed by the provider URL passed to connectJNSServer; Hashtable synchronizes each single
     * call.
     */
    private static final Map<String, JNSContext> contexts = new Hashtable<>( );
    
    // shared by all cluster contexts
    public static final Random random = new Random( System.currentTimeMillis( ) );

    /**
     * URL from which the cluster server addresses are fetched.
     */
    private String jeusUrl;


    public JEUSClusterContext (String[] names, Hashtable _env) throws NamingException {
        super(names, _env);
        // Reads the same key as JNSConstants.JEUS_URL. Without it jeusUrl stays null and the link
        // names set by the superclass are never refreshed.
        if (_env.get("jeus://") != null )
        {
        	jeusUrl = (String)_env.get("jeus://");
        }
    }

    protected void initFailover() {
    }


    private JNSContext connectJNSServer(String serverName) throws NamingException {
        // Works on a clone so that setting PROVIDER_URL does not change this instance's env. The
        // new context replaces any cached entry for that server.
        Hashtable envClone = (Hashtable)env.clone();
        envClone.put(Context.PROVIDER_URL, serverName);
        JNSContext context = (JNSContext) JNSContextFactory.getInternalInitialContext(envClone, true);

        contexts.put(serverName, context);
        return context;
    }

    protected void getAliveContext() throws ServiceUnavailableException {
		// refresh the link names from the cluster address
		if (jeusUrl != null) {
			updateLinkNames();
		}
        ArrayList list = new ArrayList( );

        for( String linkName : linkNames )
        {
           if( !ClusterManager.isFailedServer( linkName ) )
              list.add( linkName );
        }

        while( list.size() > 0 ) 
        {
           int currentIndex;
           // With three candidates nextInt(3) picks an index from 0 to 2.
           synchronized( random )
           {
              currentIndex = random.nextInt( list.size() );
           }
           String serverName = (String)list.get( currentIndex );
           JNSContext ctx = contexts.get( serverName );
           // A cached context is reused only while its JNDI client runs; otherwise the loop
           // connects anew.
           if( ctx != null && ctx.getJNDIClient() != null && ctx.getJNDIClient().isRunning() )
           {
              this.serverName = serverName;
              this.context = ctx;
              return;
           }

           // no usable cached context, so connect anew
           try
           {
              // This may throw an exception if it can't connect.
              context = connectJNSServer( serverName );
           }
           catch( Throwable nse ) 
           {
              logger.log("##### exception occured", nse);
              // Removing the candidate means each server is tried at most once: three failures
              // mean three attempts, then checkFailedServers.
              list.remove( currentIndex );
              handleFailedServer(serverName);
              continue;
           }
   
           this.serverName = serverName;
           return;
        }
        // Throws ServiceUnavailableException if no failed server can be reached either.
        checkFailedServers();
    }

    protected boolean failoverForNameNotFoundException() {
        return true;
    }

    /**
     * Like getAliveContext, but it skips servers in notFoundServerList, does not refresh the link
     * names, and returns false instead of throwing.
     */
    protected boolean getAliveContextForLookup(List notFoundServerList) {
        ArrayList list = new ArrayList();

        for(String linkName : linkNames) {
            if(!ClusterManager.isFailedServer(linkName)
            		&& !notFoundServerList.contains(linkName)
            		)
                list.add(linkName);
        }

        while(list.size() > 0) {
		   int currentIndex;
		   synchronized( random )
		   {
			   currentIndex = random.nextInt( list.size() );
		   }
           String serverName = (String)list.get(currentIndex);
           JNSContext ctx = contexts.get(serverName);
           if (ctx != null && ctx.getJNDIClient() != null && ctx.getJNDIClient().isRunning()) {
               this.serverName = serverName;
               this.context = ctx;
               return true;
           }

        // no usable cached context, so connect anew
           try {
           		context = connectJNSServer(serverName);
	        } catch(Throwable nse) {
	        	nse.printStackTrace();
	            list.remove(currentIndex);
	            handleFailedServer(serverName);
	            continue;
	        }
           
           this.serverName = serverName;
           return true;
        }
        return checkFailedNodesForLookup(notFoundServerList);
    }

    private void checkFailedServers() throws ServiceUnavailableException {
        if (logger.isLoggable(JeusMessage_JNDI._65_LEVEL)) {
            logger.log(JeusMessage_JNDI._65_LEVEL, JeusMessage_JNDI._65);
        }
        // Check again when all is attempted from the beginning 
        for (int i=0; i < linkNames.length; i++) {
            String linkName = linkNames[i];

            if (ClusterManager.checkFailServer(linkName)) {
                try {
            		context = connectJNSServer(linkName);
                    ClusterManager.addCluster(linkName);
                    this.serverName = linkName;
                    return;
                } catch(NamingException e) {
                    if (logger.isLoggable(JeusMessage_JNDI._66_LEVEL)) {
                        logger.log(JeusMessage_JNDI._66_LEVEL, JeusMessage_JNDI._66, linkName, e);
                    }
                }
            }
        }
        throw new ServiceUnavailableException("[JEUSClusterContext] Connecting to the naming server failed.");
    }

    private boolean checkFailedNodesForLookup(List notFoundServerList) {
        if (logger.isLoggable(JeusMessage_JNDI._65_LEVEL)) {
            logger.log(JeusMessage_JNDI._65_LEVEL, JeusMessage_JNDI._65);
        }

        for (int i=0; i < linkNames.length; i++) {
            String linkName = linkNames[i];

            // Same second pass, still skipping servers that already reported the name as not
            // found.
            if (!notFoundServerList.contains(linkName) && ClusterManager.checkFailServer(linkName)) {
                try {
					context = connectJNSServer(linkName);
                    ClusterManager.addCluster(linkName);
                    this.serverName = linkName;
                    return true;
                } catch(NamingException e) {
                    if (logger.isLoggable(JeusMessage_JNDI._66_LEVEL)) {
                        logger.log(JeusMessage_JNDI._66_LEVEL, JeusMessage_JNDI._66, linkName, e);
                    }
                }
            }
        }
        return false;
    }



    protected void handleFailedServer(String serverName) {
        // Dropping the cached context and adding the server to the fail list keeps it out of the
        // next random selection.
        contexts.remove(serverName);
        ClusterManager.addFailList(serverName);
    }

    protected boolean stopFailover(int failoverCount) {
        // With three link names, failover stops once the count exceeds 6.
        return failoverCount > linkNames.length * 2;
    }

    /**
     * Closes only the context this instance is using and drops it from the shared map, so it is not
     * reused. Contexts opened through other instances stay open.
     */
    public synchronized void close() throws NamingException {
        if (context != null) {
            // The map entry is removed only if it still holds this context, since another instance
            // may have replaced it.
            if (contexts.get(serverName) == context) {
                contexts.remove(serverName);
            }
            context.close();
        }
    }

    private void updateLinkNames() {
        // The addresses come as a comma-separated list with whitespace trimmed, so "s1, s2" gives
        // s1 and s2. Servers in the current failed set are passed to addCluster. An empty list
        // leaves linkNames empty, so getAliveContext goes straight to checkFailedServers and
        // throws.
        String serverNames = EnvironmentCall.getCall().getClusterAddress(jeusUrl);
        List<String> allLinks = new ArrayList<String>();

        StringTokenizer token = new StringTokenizer(serverNames, ",");
        String link;
        while (token.hasMoreTokens()) {
            link = token.nextToken().trim();
            allLinks.add(link);

            Set<String> failList = ClusterManager.getCurrenctFailedServerSet();
            if (failList.contains(link)) {
                ClusterManager.addCluster(link);
            }
        }
        linkNames = allLinks.toArray(new String[allLinks.size()]);
    }
}
