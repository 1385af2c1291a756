package jeus.descriptor.jeusserver;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import jeus.descriptor.DomainDescriptorException;
import jeus.xml.binding.jeusDD.JmxConnectorType;
import jeus.xml.binding.jeusDD.JmxManagerType;

/**
 * The JMX manager settings of a server: the connectors, the HTML and SNMP adaptor ports (-1 turns
 * an adaptor off) and the MLet files whose MBeans are loaded at start.
 */
public class JMXManagerDescriptor implements Serializable {
	private static final long serialVersionUID = 1707546009981599463L;

	private JmxConnectorType jmxConnector;
	private int htmlAdaptorPort;
	private int snmpAdaptorPort;
	private final Vector<String> mletFileURLs = new Vector<String>();

	/**
	 * The defaults of an empty jmx-manager element: no connector element, no adaptor, no MLet file.
	 */
	public JMXManagerDescriptor() {
		JmxManagerType defaults = new JmxManagerType();
		htmlAdaptorPort = defaults.getDefaultHtmlAdaptorPort();
		snmpAdaptorPort = defaults.getDefaultSnmpAdaptorPort();
	}

	public JmxConnectorType getJMXConnector() {
		return jmxConnector;
	}

	public void setJMXConnector(JmxConnectorType jmxConnector) {
		this.jmxConnector = jmxConnector;
	}

	public int getHTMLAdaptorPort() {
		return htmlAdaptorPort;
	}

	public void setHTMLAdaptorPort(int htmlAdaptorPort) {
		this.htmlAdaptorPort = htmlAdaptorPort;
	}

	public int getSNMPAdaptorPort() {
		return snmpAdaptorPort;
	}

	public void setSNMPAdaptorPort(int snmpAdaptorPort) {
		this.snmpAdaptorPort = snmpAdaptorPort;
	}

	public Vector<String> getMletFileURLs() {
		return mletFileURLs;
	}

	public void addMletFileURLs(List<String> urls) {
		mletFileURLs.addAll(urls);
	}

	/**
	 * Each adaptor port is -1 (off) or a port number.
	 */
	public void validate() throws DomainDescriptorException {
		checkPort("html-adaptor-port", htmlAdaptorPort);
		checkPort("snmp-adaptor-port", snmpAdaptorPort);
	}

	private static void checkPort(String name, int port) throws DomainDescriptorException {
		if (port != -1 && (port < 0 || port > 65535)) {
			throw new DomainDescriptorException("jmx-manager " + name + " must be -1 or a port number: " + port);
		}
	}
}
