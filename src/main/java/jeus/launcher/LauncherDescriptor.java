/*
 * Wraps a parsed DomainType and answers the launcher's questions about the domain and one chosen
 * server. setServerInfo looks up that server's ServerType by exact name. Each getter that reads
 * per-server settings (log home, JVM options and the user-interceptor values) depends on that
 * lookup having found a server, while the domain-level getters work right after construction.
 * Optional settings fall back to an empty list, to null, or, for the profile option name, to an
 * empty string.
 */
package jeus.launcher;

import java.util.Collections;
import java.util.List;

import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.JvmConfigType;
import jeus.xml.binding.jeusDD.SecurityDomainType;
import jeus.xml.binding.jeusDD.ServerType;
import jeus.xml.binding.jeusDD.UserInterceptorType;

public class LauncherDescriptor {
	private String serverName;
	private DomainType domainType;
	private ServerType serverType;
	
	public LauncherDescriptor(DomainType domaintype) {
		this.domainType = domaintype;
	}
	
	/**
	 * Must be called before the per-server getters. A name that is not in the domain leaves
	 * serverType null.
	 */
	public void setServerInfo(String servername) {
		this.serverName= servername;
		this.serverType = getServerType(servername);
	}
		
	public String getServerName() {
		return this.serverName;
	}
	
	public List<SecurityDomainType> getSecurityDomainTypes() {
		return domainType.getSecurityManager().getSecurityDomains().getSecurityDomain();
	}
	
	public String getLogHome() {
		return serverType.getLogHome();
	}
	
	/**
	 * Returns the configured list when jvm-config is present, and otherwise an immutable empty
	 * list, so callers must not add to the result.
	 */
	public List<String> getJvmOptionList() {
		if ( serverType.isSetJvmConfig() ) {
			JvmConfigType jvmConfig = serverType.getJvmConfig();
			return jvmConfig.getJvmOption();
		} else {
			return Collections.emptyList();
		}
	}
	
	public boolean isProductionMode() {
		// A domain without a production-mode setting is treated as production.
		return domainType.isSetProductionMode() ? domainType.getProductionMode().booleanValue() : true; 
	}
	
	public String getBootClassloaderAppendClassPath() {
		if(serverType.isSetUserInterceptor()) {
			UserInterceptorType userInterceptorType = serverType.getUserInterceptor();
			if(userInterceptorType.isSetBootClassloaderAppendClassPath()) {
				return userInterceptorType.getBootClassloaderAppendClassPath();
			}
		}
		return null;
	}
	
	public String getJeusClassloaderAppendClassPath() {
		if(serverType.isSetUserInterceptor()) {
			UserInterceptorType userInterceptorType = serverType.getUserInterceptor();
			if(userInterceptorType.isSetJeusClassloaderAppendClassPath()) {
				return userInterceptorType.getJeusClassloaderAppendClassPath();
			}
		}
		return null;
	}
	
	public String getJeusClassloaderAppendDirs() {
		if(serverType.isSetUserInterceptor()) {
			UserInterceptorType userInterceptorType = serverType.getUserInterceptor();
			if(userInterceptorType.isSetJeusClassloaderAppendDirs()) {
				return userInterceptorType.getJeusClassloaderAppendDirs();
			}
		}
		return null;
	}
	
	public String getProfileClassOptionName() {
		if(serverType.isSetUserInterceptor()) {
			UserInterceptorType userInterceptorType = serverType.getUserInterceptor();
			if(userInterceptorType.isSetProfileClassOptionName()) {
				return userInterceptorType.getProfileClassOptionName();
			}
		}
		// Unlike the other interceptor getters, this one defaults to an empty string instead of
		// null.
		return "";
	}
	
	public String getPrecedingCommand() {
		if(serverType.isSetUserInterceptor()) {
			UserInterceptorType userInterceptorType = serverType.getUserInterceptor();
			if(userInterceptorType.isSetPrecedingCommand()) {
				return userInterceptorType.getPrecedingCommand();
			}
		}
		return null;
	}
	
	/**
	 * Scans the domain's servers in order and returns the first one whose name equals the argument
	 * exactly, or null if none does.
	 */
	public ServerType getServerType(String serverName) {
		List<ServerType> servers = domainType.getServers().getServer();
		for(ServerType server : servers) {
			if(server.getName().equals(serverName))
				return server;
		}
		return null;
	}
	
	public String getAdminServerName() {
		return domainType.getAdminServerName();
	}
}
