/*
 * Declares read-only accessors describing a running JVM: server, version, patches, license, OS and
 * Java details, class path, boot arguments, properties and times.
 */
package jeus.server;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface JeusJVMInfo {
	String getServerName();

	String getJeusVersion();
	
	Set<String> getPatchInfo();

	String getLicenseInfo();

	String getLicenseDue();

	String getOsName();

	String getOsVersion();

	String getJavaVendor();

	String getJavaSpecVersion();

	String getJavaVersion();

	String getVmVersion();

	String getClassPath();

	List<String> getBootingArguments();

	Map<String, String> getAllProperties();

	long getUpTime();

	long getStartTime();
}
