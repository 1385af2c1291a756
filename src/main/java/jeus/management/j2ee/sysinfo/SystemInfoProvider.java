/*
 * Picks and caches one system-information provider for the process, and builds the JVM and server
 * summary that every provider shares. getInstance reads a system property that defaults to "sigar"
 * and turns it into a class name through getProviderClassName. It then creates that class by
 * reflection and falls back to BasicSystemInfoProvider if anything fails. Subclasses supply
 * process and CPU figures. getJeusJVMInfo combines server, version, patch and license details with
 * OS and runtime MXBean data into one JeusJVMInfoImpl.
 */
package jeus.management.j2ee.sysinfo;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jeus.management.j2ee.CPUInfo;
import jeus.management.j2ee.ProcessInfo;
import jeus.server.Bootstrapper;
import jeus.server.JeusJVMInfo;
import jeus.server.JeusJVMInfoImpl;
import jeus.server.Server;
import jeus.util.JeusVersion;
import jeus.util.Runner;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_Server;

public abstract class SystemInfoProvider {
    private static final String SYSTEM_INFO_PROVIDER_PROPERTY = "jeus.management.sysinfo.provider";
    private static final String SIGAR_SYSTEM_INFO_PROVIDER = "sigar";

    private static SystemInfoProvider instance;

    protected static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.monitoring.systeminfo");

    /**
     * The first successful or fallback result is kept in the static field, so later changes to the
     * property have no effect on later calls.
     */
    public static SystemInfoProvider getInstance() {
        if (instance == null) {
            String provider = System.getProperty(SYSTEM_INFO_PROVIDER_PROPERTY, SIGAR_SYSTEM_INFO_PROVIDER);
            try {
                // newInstance needs a public no-argument constructor, and the cast fails if the
                // class is not a SystemInfoProvider. Both failures, like a missing class, land in
                // the catch below.
                instance = (SystemInfoProvider) Class.forName(getProviderClassName(provider)).newInstance();
            } catch (Throwable t) {
                if (logger.isLoggable(JeusMessage_Server._621_LEVEL)) {
                    logger.log(JeusMessage_Server._621_LEVEL, JeusMessage_Server._621, t);
                }

                instance = new BasicSystemInfoProvider();
            }
        }

        return instance;
    }

    /**
     * Builds a package and class name from the provider name with its first letter upper-cased,
     * e.g. "sigar" gives "jeus.management.j2ee.sysinfo.providers.sigar.SigarSystemInfoProvider".
     */
    private static String getProviderClassName(String providerName) {
        return "jeus.management.j2ee.sysinfo.providers." + providerName +
                "." + Character.toUpperCase(providerName.charAt(0)) + providerName.substring(1) + "SystemInfoProvider";
    }

    public abstract ProcessInfo getProcessInfo();

    public abstract CPUInfo getCPUInfo();

    public JeusJVMInfo getJeusJVMInfo() {
		String serverName = Server.getInstance().getServerName();
		String jeusVersion = JeusVersion.getVersion();
		Set<String> patchInfoSet = Bootstrapper.getPatchInfo();

		String licenseInfo;

		// Any edition value that matches none of the known constants is reported as "The license
		// is not valid."
		int licenseEditionIntValue = Runner.getLicenseEdition();
		String licenseEdition;
		if (licenseEditionIntValue == Runner.LIC_EDITION_BASE) {
			licenseEdition = "Base";
		} else if (licenseEditionIntValue == Runner.LIC_EDITION_BASEPLUS) {
			licenseEdition = "BasePlus";
		} else if (licenseEditionIntValue == Runner.LIC_EDITION_STANDARD) {
			licenseEdition = "Standard";
		} else if (licenseEditionIntValue == Runner.LIC_EDITION_ENTERPRISE) {
			licenseEdition = "Enterprise";
		} else {
			licenseEdition = "The license is not valid.";
		}

		int licenseTypeIntValue = Runner.getLicenseType();
		String licenseType;
		if (licenseTypeIntValue == Runner.LIC_TYPE_DEMO) {
			licenseType = "Demo Liecnse";
		} else if (licenseTypeIntValue == Runner.LIC_TYPE_REAL) {
			licenseType = "Real License";
		} else if (licenseTypeIntValue == Runner.LIC_TYPE_BUNDLE) {
			licenseType = "Bundle License";
		} else if (licenseTypeIntValue == Runner.LIC_TYPE_DEVSERVER) {
			licenseType = "Devserver License";
		} else if (licenseTypeIntValue == Runner.LIC_TYPE_DEVELOPER) {
			licenseType = "Trial License";
		} else if (licenseTypeIntValue == Runner.LIC_TYPE_ACADEMIC) {
			licenseType = "Academic License";
		} else {
			licenseType = "The license is not valid.";
		}

		StringBuilder builder = new StringBuilder();
		// Joins the edition and the type as "Edition (Type)", e.g. "Standard (Real License)".
		licenseInfo = builder.append(licenseEdition).append(" (").append(licenseType).append(")").toString();

		String licenseDue;

		// The values -1, -2 and -3 are sentinels. Any other value is treated as an absolute expiry
		// time in milliseconds and compared with the current clock.
		long licenseDueLongValue = Runner.getLicenseDue();
		if (licenseDueLongValue == -1) {
			licenseDue = "The license is not valid.";
		} else if (licenseDueLongValue == -2) {
			licenseDue = "Unlimited";
		} else if (licenseDueLongValue == -3) {
			licenseDue = "-licensedue is not supported in WebtoB.";
		} else {
			long timeleft = licenseDueLongValue - System.currentTimeMillis();

			if (timeleft < 0) {
				licenseDue = "The license has expired.";
			} else {
				// Integer division by 86,400,000 ms truncates the result. For example, 36 hours
				// left (129,600,000 ms) gives "1 days left.", and anything under a day gives "0
				// days left."
				licenseDue = Long.toString(timeleft / (1000 * 60 * 60 * 24)) + " days left.";
			}
		}

		OperatingSystemMXBean osMXBean = ManagementFactory.getOperatingSystemMXBean();
		String osName = osMXBean.getName();
		String osVersion = osMXBean.getVersion();
		RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		String javaVendor = runtimeMXBean.getVmVendor();
		// The spec and runtime versions come from system properties, while the vendor and VM
		// version come from the runtime MXBean.
		String javaSpecVersion = System.getProperty("java.specification.version");
		String javaVersion = System.getProperty("java.runtime.version");
		String vmVersion = runtimeMXBean.getVmVersion();
		String classpath = runtimeMXBean.getClassPath();
		List<String> bootingArguments = runtimeMXBean.getInputArguments();
		Map<String, String> properties = runtimeMXBean.getSystemProperties();
		// Uptime is converted to whole seconds, while the start time stays in milliseconds since
		// the epoch.
		long upTime = runtimeMXBean.getUptime() / 1000;
		long startTime = runtimeMXBean.getStartTime();

		return new JeusJVMInfoImpl(
				serverName, jeusVersion, patchInfoSet, licenseInfo, licenseDue,
				osName, osVersion, javaVendor, javaSpecVersion, javaVersion,
				vmVersion, classpath, bootingArguments, properties, upTime, startTime);
    }
}
