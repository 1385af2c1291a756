package jeus.jndi.jns.common;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.ejb.EJBHome;
import javax.naming.LinkException;
import javax.naming.NamingException;
import javax.naming.Reference;

import jeus.ejb.bean.objectbase.JEUSClusterStub;
import jeus.ejb.client.BusinessHome;
import jeus.ejb.client.RemoteEJBHomeClientHandler;
import jeus.jndi.JEUSClusterContext;
import jeus.jndi.JNSContext;
import jeus.jndi.jns.local.DirService;
import jeus.jndi.jns.local.JNDIClient;
import jeus.jndi.jns.local.JNDIClientFactory;
import jeus.security.base.SecurityCommonService;
import jeus.server.JeusEnvironment;
import jeus.server.ServerContext;
import jeus.util.HostInfo;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JNSCommon;
import jeus.util.properties.JeusEJBProperties;

/**
 * Reference holding every cluster link name for one export. A lookup picks one live link according
 * to the selection policy.
 */
public class DynamicLinkRef extends Reference {
	private static final long serialVersionUID = -5362040020503199925L;

	/*
	 * Item List of cluster server.
	 */
	private final List<String> links;
	/**
	 * Shared by all round-robin calls on this instance. It starts at -1 so that the first
	 * increment yields index 0.
	 */
	private int roundRobinIndex = -1;
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.ejb.cluster");
	private static final String JEUS_CLUSTER_PREFIX = "__jeus_cl@";
	private static final String JEUS_LINK_PREFIX = "__jeus_link@";
	private static final String JNDINAME_SEPARATOR = "_";
	private static final String LOCALOBJECTID_SEPARATOR = ":";
	private static final String LINK_ITEM_PREFIX = "_$item$_";
	private static final String CLUSTER_ADDR_PREFIX = "_$addr$_";
	private static final String DLR_LIST_REMOVE_ID = "remove";
	// local server url
	static String jndiServerUrl;
	static String serverName;
	
	// for link creation
	public DynamicLinkRef(String className, String exportName) {
		super(className);
		// A Vector keeps single operations synchronized. Compound steps still lock on links.
		links = new Vector<String>();
		links.add(exportName);
	}
	
	/**
	 * @return link export name
	 */
	public String getLinkName() throws NamingException {
		return (String)getLinkNameOrObject(true);
	}

	/**
	 * @return link object to which cluster information has been set
	 */
	public Object getLinkObject() throws NamingException {
		return getLinkNameOrObject(false);
	}
	
	private Object getLinkNameOrObject(boolean returnName) throws NamingException {
		// The policy name is matched ignoring case. Any value other than the three handled ones
		// makes this method return null.
		String selectionPolicy = "locallinkPreference";
		Hashtable env = (Hashtable)JNSContext.currentContextEnvironment.get();
		if (env != null && env.get("jeus.jndi.clusterlink.selection-policy") != null) {
			selectionPolicy = (String)env.get("jeus.jndi.clusterlink.selection-policy");
		}
		
		try {
			if (selectionPolicy.equalsIgnoreCase("locallinkPreference") || selectionPolicy.equalsIgnoreCase("random")) {
				/*
				 * In case that selectionPolicy is locallinkPreference, links of the local server are tried first.
				 */
				if (selectionPolicy.equalsIgnoreCase("locallinkPreference") && (JeusEnvironment.isRunningInServer() || JNDIUtil.unitTestMode)) {
					// This list contains local jeus server address.
					ArrayList<String> localList = new ArrayList<String>();
					synchronized (links) {
						if (links.isEmpty()) {
							throw new LinkException("There are no available links.");
						}
						
						// If local server should be added, add link to local list.
						for(String linkName: links) {
							// Both the address and the server name part must match this server for
							// a link to count as local.
							if (getClusterExportUrl(linkName).equals(getLocalJndiServerUrl()) && serverName.equals(getServerName(linkName))) {
								localList.add(linkName);
							}
						}
					}
				
					int linkSize = localList.size();
					if (linkSize > 0) {
						// selectedLink is link of localServer.
						String linkName;
						if (linkSize == 1) {
							linkName = localList.get(0);
						} else {
							synchronized (JEUSClusterContext.random) {
								linkName = localList.get(JEUSClusterContext.random.nextInt(linkSize));
							}
						}
						
						// Look for object from local server by link
						Object object = lookupLinkObject("localhost", linkName);
						// A null result covers both a failed lookup and a failed liveness check.
						// Either way, selection falls through to all available links, local ones
						// included.
						if (object != null) {
							if (returnName) {
								return linkName;
							} else {
								return setClusterInfo(linkName, object);
							}
						}
					}
				}
				
				// selectedLink is link of other node.
				Object returnValue = selectLinkNameOrObject(returnName, getAvailableLinklist());
				if (returnValue != null) {
					return returnValue;
				}
				// Last resort: every link is tried, including those whose server is marked failed.
				return checkFailedLinks(returnName);
			} else if (selectionPolicy.equalsIgnoreCase("roundrobin")) {
				// selectedLink is link of other node.
				Object returnValue = selectLinkNameOrObjectByRoundRobin(returnName, getAvailableLinklist());
				if (returnValue != null) {
					return returnValue;
				}
				return checkFailedLinks(returnName);
			}
		} catch (Throwable t) {
			if (!JNDIUtil.unitTestMode) {
				logger.log(JeusMessage_JNSCommon._11_LEVEL, JeusMessage_JNSCommon._11, t);
			}
			throw JNDIUtil.makeNamingException(t);
		}
		return null;
	}

	/**
	 * Skips links whose server is in the failed set. Throws if the reference holds no links at
	 * all.
	 */
	private ArrayList<String> getAvailableLinklist() throws LinkException {
		ArrayList<String> list = new ArrayList<String>();
		synchronized (links) {
			if (links.isEmpty()) {
				throw new LinkException("There are no available links.");
			}
			for (String linkName: links) {
				String url = getClusterExportUrl(linkName);
				if (!ClusterManager.isFailedServer(url)) {
					list.add(linkName);
				}
			}
		}
		return list;
	}

	/**
	 * Random choice without replacement. Each miss is removed from list, so at most list.size()
	 * tries are made, and the caller's list is changed.
	 */
	private Object selectLinkNameOrObject(boolean returnName, ArrayList<String> list) {
		while (list.size() > 0) {
			int currentIndex;
			synchronized (JEUSClusterContext.random) {
				currentIndex = JEUSClusterContext.random.nextInt(list.size());
			}
			String linkName = list.get(currentIndex);

			/*
			 * except for failed nodes case
			 */
			String exportURL = getClusterExportUrl(linkName);
			// In case that check isn't executed by exception, pass through isFailedServer.
			if (JNDIUtil.unitTestMode || !ClusterManager.isFailedServer(exportURL)) {
				// If there is an object that is name of a link selected from other server, return object.
				Object object = lookupLinkObject(linkName);
				if (object != null) {
					if (returnName) {
						return linkName;
					} else {
						return setClusterInfo(linkName, object);
					}
				}
			}
			// Or remove selected failed link from list.
			list.remove(currentIndex);
		}
		return null;
	}

	private Object selectLinkNameOrObjectByRoundRobin(boolean returnName, ArrayList<String> list) {
		int linkSize = list.size();
		for (int i = 0; i < linkSize; i++) {
			// With 3 links and the index at 3 before this loop, the tries go to 4%3=1, then 5%3=2,
			// then 6%3=0. Each link is tried once per call.
			int currentIndex;
			synchronized (this) {
				roundRobinIndex++;
				currentIndex = (roundRobinIndex & Integer.MAX_VALUE) % linkSize;
			}
			String linkName = list.get(currentIndex);

			// except for failed nodes case
			String exportURL = getClusterExportUrl(linkName);
			// In case that check isn't executed by exception, pass through isFailedServer.
			if (JNDIUtil.unitTestMode || !ClusterManager.isFailedServer(exportURL)) {
				// If there is an object that is name of a link selected from other server, return object.
				Object object = lookupLinkObject(linkName);
				if (object != null) {
					if (returnName) {
						return linkName;
					} else {
						return setClusterInfo(linkName, object);
					}
				}
			}
		}
		return null;
	}

	private Object lookupLinkObject(String name) {
		String exportUrl = getClusterExportUrl(name);

		return lookupLinkObject(exportUrl, name);
	}

	/**
	 * Returns null on any failure, and callers take null as "try the next link". In unit test mode
	 * a placeholder object is returned without any lookup.
	 */
	private Object lookupLinkObject(String exportUrl, String name) {
		if (JNDIUtil.unitTestMode) {
			return new Object();
		}

		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put("java.naming.factory.initial", "jeus.jndi.JNSContextFactory");
		env.put("java.naming.provider.url", exportUrl);

		// Login happens before the try, so the logout in finally runs only after a successful
		// login.
		SecurityCommonService.loginCodeSubjectWithRuntimeException();

		// ejb case
		try {
			JNDIClient jndiClient = JNDIClientFactory.getJNDIClient(env, true);
			DirService dirService = jndiClient.getDirService();

			Object obj = dirService.lookup(name, true);
			if (obj == null) {
				return obj;
			}
			try {
				// Only EJB and business homes are probed. Other objects are returned without a
				// liveness check.
				if (obj instanceof EJBHome) {
					// getEJBMetaData serves as a liveness check of the remote home.
					((EJBHome) obj).getEJBMetaData();
				} else if (obj instanceof BusinessHome) {
					((BusinessHome) obj).ping();
				}
				return obj;
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		} catch (Exception ex) {
			if (logger.isLoggable(JeusMessage_JNSCommon._12_LEVEL)) {
				logger.log(JeusMessage_JNSCommon._12_LEVEL, JeusMessage_JNSCommon._12, exportUrl, ex);
			}
			return null;
		} finally {
			SecurityCommonService.logoutWithRuntimeException();
		}
	}
	
	private Object checkFailedLinks(boolean returnName) throws LinkException {
		if (logger.isLoggable(JeusMessage_JNSCommon._13_LEVEL)) {
			logger.log(JeusMessage_JNSCommon._13_LEVEL, JeusMessage_JNSCommon._13);
		}
		String[] linkNames;
		synchronized (links) {
			linkNames = links.toArray(new String[links.size()]);
		}
		for (String linkName: linkNames) {
			String exportURL = getClusterExportUrl(linkName);
			// May remove the server from the failed set. The lookup is made whatever that check
			// returns.
			ClusterManager.checkFailServer(exportURL);
			Object obj = lookupLinkObject(linkName);
			if (obj != null) {
				if (returnName) {
					return linkName;
				} else {
					return setClusterInfo(linkName, obj);
				}
			}
		}
		throw new LinkException("All links failed to connect to the JNDI server.");
	}
	
	/**
	 * Adds only names not already present, so the insertion order of the first occurrence is kept.
	 */
	public void addList(DynamicLinkRef obj) {
		List<String> targetLink = obj.links;
		if (logger.isLoggable(JeusMessage_JNSCommon._14_LEVEL)) {
			logger.log(JeusMessage_JNSCommon._14_LEVEL, JeusMessage_JNSCommon._14, targetLink);
		}
		/*
		 * If there isn't target link in links, it is added.
		 */
		synchronized (links) {
			for (String exportName : targetLink) {
				if (!links.contains(exportName)) {
					links.add(exportName);
				}
			}
		}
	}
	
	/**
	 * Returns true when the list is left empty.
	 */
	public boolean remove(String _exportName) {
		if (logger.isLoggable(JeusMessage_JNSCommon._15_LEVEL)) {
			logger.log(JeusMessage_JNSCommon._15_LEVEL, JeusMessage_JNSCommon._15, _exportName);
		}
		links.remove(_exportName);
		if (links.size() == 0) {
			return true;
		}
		return false;
	}
	
	public void replicate(String _exportName) {
		if (logger.isLoggable(JeusMessage_JNSCommon._16_LEVEL)) {
			logger.log(JeusMessage_JNSCommon._16_LEVEL, JeusMessage_JNSCommon._16, _exportName);
		}
		/*
		 * If link does not already exist in list,  it is added.
		 */
		synchronized (links) {
			if (!links.contains(_exportName)) {
				links.add(_exportName);
			}
		}
	}
	
	/*
	 * ExportName can be link. 
	 * Returns obj itself; if it is a cluster stub, the cluster information is set on it first.
	 */
	public Object setClusterInfo(String exportName, Object obj) {
		// Cluster stubs, and proxies backed by RemoteEJBHomeClientHandler, are given the export
		// name and this reference. Other objects come back unchanged.
		if (obj instanceof JEUSClusterStub) {
			((JEUSClusterStub)obj).__jeus_setCluster(exportName, this);
		} else if (obj instanceof Proxy) {
			InvocationHandler ih = Proxy.getInvocationHandler(obj);
			if (ih instanceof RemoteEJBHomeClientHandler) {
				RemoteEJBHomeClientHandler stub = (RemoteEJBHomeClientHandler)ih;
				stub.__jeus_setCluster(exportName, this);
			}
		}
		return obj;
	}

	public String toString() {
		return "DynamicLinkRef, links : " + links;
	}
	
	/**
	 * Returns the live list. Callers that iterate it must synchronize on it.
	 */
	public List<String> getLinks() {
		return links;
	}
	/*
	 * A cluster link name has the form
	 * "__jeus_cl@" + objectId + "_" + representativeName + "_$addr$_" + host:port.
	 */

	// @return serverName[:localObjectId]
	public static String getObjectId(String clusterLinkName) {
		if (clusterLinkName != null && clusterLinkName.startsWith(JEUS_CLUSTER_PREFIX)) {
			String remainder = clusterLinkName.substring(JEUS_CLUSTER_PREFIX.length());
			return remainder.substring(0, remainder.indexOf(DynamicLinkRef.JNDINAME_SEPARATOR));
		}
		
		return null;
	}

	/**
	 * "srv:7" gives "srv". An id without ":" is returned whole.
	 */
	public static String getServerName(String clusterLinkName) {
		String serverName = DynamicLinkRef.getObjectId(clusterLinkName);
		if (serverName != null) {
			int index = serverName.indexOf(LOCALOBJECTID_SEPARATOR);
			if (index != -1) {
				serverName = serverName.substring(0, index);
			}
		}
		return serverName;
	}

	// @return "rootContext/children/child2"
	public static String getClusterExportName(String clusterLinkName) {
		if (clusterLinkName != null && clusterLinkName.startsWith(JEUS_CLUSTER_PREFIX)) {
			String dynamicLinkName = clusterLinkName.substring(JEUS_CLUSTER_PREFIX.length());
			int addrIndex = dynamicLinkName.indexOf(DynamicLinkRef.CLUSTER_ADDR_PREFIX);
			// For "srv:7_ctx/a_$addr$_..." the name runs from just after the first "_" up to
			// "_$addr$_", giving "ctx/a". The name may itself contain "_". Without the address
			// prefix, substring throws.
			dynamicLinkName = dynamicLinkName.substring(dynamicLinkName.indexOf(JNDINAME_SEPARATOR) + 1, addrIndex);
			return dynamicLinkName;
		}
		return null;
	}

	// @return "host:port", or "localhost" if the name has no address part
	public static String getClusterExportUrl(String clusterLinkName) {
		if (clusterLinkName != null && clusterLinkName.startsWith(JEUS_CLUSTER_PREFIX)) {
			int addrIndex = clusterLinkName.indexOf(CLUSTER_ADDR_PREFIX);
			if (addrIndex != -1) {
				return clusterLinkName.substring(addrIndex + CLUSTER_ADDR_PREFIX.length());
			}
		}
		return "localhost";
	}

	// @return rootContext/children/child2
	public static String getDynamicLinkExportName(String name) {
		if (name != null && name.startsWith(JEUS_LINK_PREFIX)) {
			String dynamicLinkName = name.substring(JEUS_LINK_PREFIX.length());
			int addrIndex = dynamicLinkName.indexOf(DynamicLinkRef.LINK_ITEM_PREFIX);
			// "__jeus_link@remove_ctx/a_$item$_..." gives "ctx/a". Without the item prefix,
			// substring throws.
			dynamicLinkName = dynamicLinkName.substring(dynamicLinkName.indexOf(JNDINAME_SEPARATOR) + 1, addrIndex);
			return dynamicLinkName;
		}
		return null;
	}

	// @return the cluster link name that follows the item prefix
	public static String getDynamicLinkItem(String name) {
		if (name != null && name.startsWith(JEUS_LINK_PREFIX)) {
			int addrIndex = name.indexOf(DynamicLinkRef.LINK_ITEM_PREFIX);
			if (addrIndex != -1) {
				// Returns the whole cluster link name that follows "_$item$_".
				return name.substring(addrIndex + LINK_ITEM_PREFIX.length());
			}
		}
		return null;
	}

	// @param representativeName rootContext/children/child2
	// @return "__jeus_link@remove_" + rootContext/children/child2 + "_$item$_" +
	// "__jeus_cl@" + serverName + "_" + rootContext/children/child2 +
	// "_$addr$_" + host:port
	public static String makeLinkName(String representativeName) {
		// The id part is always "remove".
		return JEUS_LINK_PREFIX + DLR_LIST_REMOVE_ID + JNDINAME_SEPARATOR + representativeName + LINK_ITEM_PREFIX
				+ makeClusterLinkName(representativeName);
	}
	
	/**
	 * @param representativeName rootContext/children/child2
	 * @return cluster link name for the current server
	 */
	public static String makeClusterLinkName(String representativeName) {
		return makeClusterLinkName(null, representativeName);
	}

	/**
	 * @param localObjectId optional id appended to the server name
	 * @param representativeName rootContext/children/child2
	 * @return "__jeus_cl@" + serverName[:localObjectId] + "_" + rootContext/children/child2
	 *         + "_$addr$_" + host:port
	 */
	public static String makeClusterLinkName(String localObjectId, String representativeName) {
		// serverName is "0" when the static initializer could not read the server name.
		String objectId = serverName;
		if (localObjectId != null) {
			objectId = objectId + DynamicLinkRef.LOCALOBJECTID_SEPARATOR + localObjectId;
		}
		return JEUS_CLUSTER_PREFIX + objectId + JNDINAME_SEPARATOR + representativeName + CLUSTER_ADDR_PREFIX + getLocalJndiServerUrl();
	}
	
	private static String getLocalJndiServerUrl() {
		// Computed once and cached for the life of the class, using the IP when
		// USE_IP_FOR_DYNAMIC_REF is set and the host name otherwise.
		if (jndiServerUrl == null) {
			ServerContext serverContext = JeusEnvironment.currentServerContext();
			String host = (JeusEJBProperties.USE_IP_FOR_DYNAMIC_REF) ? serverContext.getLocalAddress() : serverContext.getLocalHostName();
			jndiServerUrl = HostInfo.composeServerAddress(host, serverContext.getListenPort());
		}
		return jndiServerUrl;
	}

	static {
		try {
			serverName = JeusEnvironment.getCurrentServerName();
		} catch (Exception e) {
			// Fallback used when JeusEnvironment.getCurrentServerName throws.
			serverName = "0";
		}
	}

}
