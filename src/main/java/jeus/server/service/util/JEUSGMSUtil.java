/*
 * Turns GMS and group-communication configuration, the local server descriptor and two system
 * properties into the Properties used to configure Shoal group management. It also starts or stops
 * a JeusGMS through its LifeCycle view. Optional settings are copied only when they are set in the
 * configuration, while loopback, provider, bind address and TCP mesh are always written. The start
 * and stop helpers act only when the current state allows it, so repeated calls do nothing.
 */
package jeus.server.service.util;

import com.sun.enterprise.mgmt.ConfigConstants;

import java.net.InetAddress;
import java.util.Properties;
import java.util.StringTokenizer;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSServerDescriptor;
import jeus.gms.JeusGMS;
import jeus.gms.shoal.transport.JeusConfigConstants;
import jeus.server.JeusEnvironment;
import jeus.server.Server;
import jeus.server.ServerContext;
import jeus.server.lifecycle.LifeCycle;
import jeus.util.net.NetworkConstants;
import jeus.xml.binding.jeusDD.GmsType;
import jeus.xml.binding.jeusDD.GroupCommunicationInfoType;

public class JEUSGMSUtil {

	
	/**
	 * The constant's name serves both as the system property read for the provider and as the key
	 * the provider is stored under.
	 */
	private enum ConfigurationKeys {
		SHOAL_GROUP_COMMUNICATION_PROVIDER
	}
	
	public static Properties createProperties(GmsType gmsType, GroupCommunicationInfoType groupInfoType) {
		JEUSConfigurationRoot configRoot = JEUSConfigurationRoot.getInstance();
		JEUSServerDescriptor localServerDesc = configRoot.getServerDescriptor();
		
		Properties configProps = new Properties();
		
		configProps.put(ConfigConstants.LOOPBACK.toString(), "true");
		
		// Defaults to "Jeus" when the system property is absent.
		String provider = System.getProperty(ConfigurationKeys.SHOAL_GROUP_COMMUNICATION_PROVIDER.toString());
		if (provider == null) { 
			provider = "Jeus";
		}
		configProps.put(ConfigurationKeys.SHOAL_GROUP_COMMUNICATION_PROVIDER.toString(), provider);
		
		// Each retry or timeout setting is copied as a string only when it is present in the GMS
		// configuration.
		if (gmsType.isSetFailureDetectionTries()) {
			configProps.put(ConfigConstants.FAILURE_DETECTION_RETRIES.toString(), gmsType.getFailureDetectionTries().toString());
		}
		
		if (gmsType.isSetFailureDetectionTimeout()) {
			configProps.put(ConfigConstants.FAILURE_DETECTION_TIMEOUT.toString(), gmsType.getFailureDetectionTimeout().toString());
		}

		if (gmsType.isSetFailureVerificationTimeout()) {
			configProps.put(ConfigConstants.FAILURE_VERIFICATION_TIMEOUT.toString(), gmsType.getFailureVerificationTimeout().toString());
		}

		if (gmsType.isSetDiscoveryTimeout()) {
			configProps.put(ConfigConstants.DISCOVERY_TIMEOUT.toString(), gmsType.getDiscoveryTimeout().toString());
		}
		
		if (groupInfoType.isSetVirtualMulticastServerList()) {
			String virtualMulticastList = "";
			// Names are split on commas and spaces, the current server is skipped, and each other
			// known server becomes address:port|name. For "s1, s2" read on s1, with s2 listening
			// on hostA:9736, the list is "hostA:9736|s2".
			StringTokenizer tokenizer = new StringTokenizer(groupInfoType.getVirtualMulticastServerList(), ", ");
			while (tokenizer.hasMoreTokens()) {
				String serverName = tokenizer.nextToken();

				ServerContext serverContext = JeusEnvironment.currentServerContext();
				if (serverContext != null) {
					if (serverName.equals(serverContext.getServerName())) {
						continue;
					}
				}
				
				if (virtualMulticastList.length() > 0) {
					virtualMulticastList += ",";
				}
				
				JEUSServerDescriptor serverDesc = configRoot.getServerDescriptor(serverName);
				if (serverDesc != null) {
					virtualMulticastList += serverDesc.getListenAddress() + ":" + serverDesc.getListenPort() + "|" + serverName;
				}
			}
			// Written only when at least one entry was built, so a list naming just the current
			// server adds no key.
			if (virtualMulticastList != null && virtualMulticastList.length() > 0) {
				configProps.put(JeusConfigConstants.VIRTUAL_MULTICAST_LIST.toString(), virtualMulticastList);
			}
		}
		
		if (groupInfoType.isSetHeartbeatAddress()) {
			configProps.put(ConfigConstants.MULTICASTADDRESS.toString(), groupInfoType.getHeartbeatAddress());
		}
		if (groupInfoType.isSetHeartbeatPort()) {
			configProps.put(ConfigConstants.MULTICASTPORT.toString(), groupInfoType.getHeartbeatPort());
		}

		// Uses the address of the base unified transport server. A wildcard address is replaced
		// with NetworkConstants.LOCAL_INETADDRESS, so a concrete host address is written as the
		// bind interface.
		InetAddress address = Server.getInstance().getBaseUnifiedTransportServer().getAddress().getAddress();
		if (address.isAnyLocalAddress()) {
			address = NetworkConstants.LOCAL_INETADDRESS;
		}
		configProps.put(ConfigConstants.BIND_INTERFACE_ADDRESS.toString(), address.getHostAddress());
		
		// -1 marks a missing local descriptor, and in that case no TCP port key is written. The
		// port is stored as an Integer, not a string.
		int basePort = -1;
		if (localServerDesc != null) {
			basePort = localServerDesc.getListenPort();
		}
		
		if (basePort != -1) {
			configProps.put(JeusConfigConstants.TCPPORT.toString(), basePort);
		}
		
		// Stored as a Boolean, which is true only when the property equals "true" ignoring case.
		String useTCPMesh = System.getProperty("jeus.gms.use-tcp-mesh", "false");
		configProps.put(JeusConfigConstants.USE_TCP_MESH.toString(), useTCPMesh.equalsIgnoreCase("true"));
		
		return configProps;
	}

	
	public static void stopJeusGMS(JeusGMS jeusGMS) throws Throwable {
		if (jeusGMS == null) return;
		// Throws ClassCastException if the JeusGMS object is not a LifeCycle. Only a running
		// instance is stopped, so calling this again, or with null, does nothing.
		LifeCycle lifecycle = (LifeCycle) jeusGMS;
		if (lifecycle.isRunning()) {
			lifecycle.stop(null);
		}
	}

	public static void startJeusGMS(JeusGMS jeusGMS) throws Throwable {
		if (jeusGMS == null) return;
		// Only a stopped instance is started, and null is passed to start just as it is passed to
		// stop.
		LifeCycle lifecycle = (LifeCycle) jeusGMS;
		if (lifecycle.isStopped()) {
			lifecycle.start(null);
		}
	}

}
