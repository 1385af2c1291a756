/*
 * Holds a serializable, read-only set of facts about one server: its name, version and patches,
 * license details, operating system and Java runtime versions, classpath, boot arguments,
 * properties, and timing values, and hands each back through the JeusJVMInfo getters. Every value
 * is fixed in a final field at construction, and no getter computes anything. The set, list and
 * map arguments are stored by reference, not copied, so a caller that keeps and later mutates them
 * changes what the getters return and what gets serialized.
 */
package jeus.server;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JeusJVMInfoImpl implements JeusJVMInfo, Serializable {
    /**
     * Fixed serial version, so instances serialized under this value can still be read back;
     * changing it makes existing streams fail deserialization with InvalidClassException.
     */
    static final long serialVersionUID = 8229440001456549157L;

    private final String serverName;
    private final String jeusVersion;
    private final Set<String> patchInfoSet;

    private final String licenseInfo;
    private final String licenseDue;

    private final String osName;
    private final String osVersion;
    private final String javaVendor;
    private final String javaSpecVersion;
    private final String javaVersion;
    private final String vmVersion;
    private final String classpath;
    /**
     * Kept in the order given, and getBootingArguments returns this same list object.
     */
    private final List<String> bootingArguments;

    private final Map<String, String> properties;

    /**
     * Captured once by the caller; getUpTime returns this stored number unchanged rather than
     * measuring elapsed time, so the value ages along with the snapshot.
     */
    private final long upTime;
    private final long startTime;

    /**
     * Arguments map one-to-one onto fields by position. With so many adjacent String parameters,
     * swapping two still compiles, so callers must match this exact order.
     */
    public JeusJVMInfoImpl(String serverName, String jeusVersion, Set<String> patchInfoSet, String licenseInfo,
                           String licenseDue, String osName, String osVersion, String javaVendor, String javaSpecVersion,
                           String javaVersion, String vmVersion, String classpath, List<String> bootingArguments,
                           Map<String, String> properties, long upTime, long startTime) {
        this.serverName = serverName;
        this.jeusVersion = jeusVersion;
        this.patchInfoSet = patchInfoSet;

        this.licenseInfo = licenseInfo;
        this.licenseDue = licenseDue;

        this.osName = osName;
        this.osVersion = osVersion;
        this.javaVendor = javaVendor;
        this.javaSpecVersion = javaSpecVersion;
        this.javaVersion = javaVersion;
        this.vmVersion = vmVersion;
        this.classpath = classpath;
        this.bootingArguments = bootingArguments;

        this.properties = properties;

        this.upTime = upTime;
        this.startTime = startTime;
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    @Override
    public String getJeusVersion() {
        return jeusVersion;
    }

    @Override
    public Set<String> getPatchInfo() {
        return this.patchInfoSet;
    }

    @Override
    public String getLicenseInfo() {
        return licenseInfo;
    }

    @Override
    public String getLicenseDue() {
        return licenseDue;
    }

    @Override
    public String getOsName() {
        return osName;
    }

    @Override
    public String getOsVersion() {
        return osVersion;
    }

    @Override
    public String getJavaVendor() {
        return javaVendor;
    }

    @Override
    public String getJavaSpecVersion() {
        return javaSpecVersion;
    }

    @Override
    public String getJavaVersion() {
        return javaVersion;
    }

    @Override
    public String getVmVersion() {
        return vmVersion;
    }

    @Override
    public String getClassPath() {
        return classpath;
    }

    @Override
    public List<String> getBootingArguments() {
        return bootingArguments;
    }

    @Override
    public Map<String, String> getAllProperties() {
        return properties;
    }

    @Override
    public long getUpTime() {
        return upTime;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }
}
