package jeus.management.j2ee;

import java.io.IOException;
import java.util.List;

import javax.management.Description;
import javax.management.ObjectName;
import javax.xml.bind.JAXBException;

import jeus.server.service.JEUSServiceMBean;

/**
 * <code>J2EEDomainMBean</code> interface describes the 
 * domain management.
 *
 */
@Description("여러 Managed 서버를 포괄하는 관리 도메인을 나타낸다..도메인 내에 있는 서버들 또는 클러스터들의 정보를 싶을 때 사용한다.")
public interface J2EEDomainMBean extends JEUSServiceMBean {
	/**
	 * Value of the j2eeType key in the domain MBean's ObjectName.
	 */
	public static final String J2EE_TYPE = "J2EEDomain";

	/**
	 * Returns the domain name
	 * 
	 * @return {@link java.lang.String}
	 */
	@Description("Domain 이름")
	public String getDomainName();

	/**
	 * Returns the String of this JEUS version.
	 * 
	 * @return {@link java.lang.String}
	 */
	@Description("JEUS 버전")
	public String getserverVersion();

	/**
	 * Returns the vender of the WAS.
	 * 
	 * @return {@link java.lang.String}
	 */
	@Description("WAS의 벤더")
	public String getserverVendor();

	/**
	 * Returns the array of strings representing ObjectNames of JVMs that belong
	 * to this domain.
	 * 
	 * @return {@link java.lang.String} Array
	 */
	@Description("이 도메인에 속한 JVM")
	public String[] getjavaVMs();

	/**
	 * Returns the array of strings representing ObjectNames of Managed
	 * Servers(J2EEServer).
	 * 
	 * @return {@link java.lang.String} Array
	 */
	@Description("도메인내에 존재하는 Managed 서버(J2EEServer)의 ObjectName String")
	public String[] getj2eeServers();

	/**
	 * Returns the array of ObjectName of the J2EEServers managed by the
	 * Management system
	 * 
	 * @return {@link javax.management.ObjectName} Array
	 */
	@Description("이 JEUS 매니저에서 관리하는 서버의 ObjectName")
	public ObjectName[] getj2eeServerNames();

	/**
	 * Implemented as a check of whether the DAS is running according to ManagedServerManager.
	 */
	@Description("DAS 부팅이 완료 되었는지 여부")
	public boolean isWorking();

	/**
	 * Returns the array of strings representing names of the alive servers
	 * belonging to this domain.
	 * 
	 * @return {@link java.lang.String} Array
	 */
	@Description("이 도메인에 속한 alive 서버의 이름")
	public String[] getservers();
	
    /**
     * Same names as getservers, returned as a list.
     */
    @Description("이 도메인에 속한 alive 서버의 이름")
    List<String> getAliveServerNames();
    
	@Description("domain.xml에 지정되어 있는 서버 이름")
	List<String> getServerListFromDescriptor() throws IOException,JAXBException;

	/**
	 * Returns the array of strings representing ObjectNames of JEUS Services
	 * that this Domain provides.
	 * 
	 * @return {@link java.lang.String} Array
	 */
	@Description("이 Domain에서 제공하는 JEUS 서비스의 ObjectName String")
	public String[] getjeusServices();

	@Description("DAS의 이름")
	public String getDasName();

	@Description("server의 현재 상태")
	public String getServerState(String serverName);

	/**
	 * Flags are held in memory per server name. Nothing in this interface clears them; set false
	 * to reset.
	 */
	@Description("server의 restart 여부")
	public void setServerNeedToRestart(String serverName, boolean serverNeedToRestart);

	/**
	 * Returns false for a server that was never flagged.
	 */
	@Description("server의 restart 여부")
	public boolean isServerNeedToRestart(String serverName);
	
	/**
	 * In J2EEDomain this returns the domain descriptor's server list, the same as
	 * getServerListFromDescriptor.
	 */
	List<String> getAllServers() throws IOException, JAXBException;
}
