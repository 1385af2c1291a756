/*
 * Rewrites a legacy connector descriptor, one whose header contains a bare <connector> tag, into
 * the 1.6 schema form before it is parsed. The method peeks at the first header bytes and pushes
 * them back. A legacy document is parsed into an XMLTree, and its version element is renamed.
 * Namespace attributes are added, and each resourceadapter's children are regrouped under a new
 * outbound-resourceadapter/connection-definition pair using moveElements and getSubtree. The tree
 * is then serialized to an in-memory stream. Any other document is returned unread through the
 * same pushback stream.
 */
package jeus.deploy.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import jeus.tool.common.xml.XMLTree;
import jeus.tool.common.xml.XMLUtil;

public class ConnectorDeploymentDescriptorFile extends DeploymentDescriptorFile {

	/**
	 * Reported as the schema file name and used as the schemaLocation target in converted
	 * documents.
	 */
	public static final String xsdFileName = "connector_1_6.xsd";

	@Override
	protected String getSchemaFileName() {
		return xsdFileName;
	}

	public ConnectorDeploymentDescriptorFile() {
		super("jeus.xml.binding.j2ee", DescriptorConstants.META_INF, DescriptorConstants.RAR_JAR_ENTRY);
	}

	@Override
	public InputStream getSchemaBasedStream(InputStream isInitial) throws IOException {
		// The pushback capacity equals the header buffer size, so the whole header read below can
		// always be unread.
		PushbackInputStream is = new PushbackInputStream(getUnicodeInputStream(isInitial), DESCRIPTOR_HEADER_SIZE);
		byte buffer[] = new byte[DESCRIPTOR_HEADER_SIZE];
		int num = is.read(buffer);
		String content = new String(buffer, 0, num);

		// Only the exact tag without attributes in the first header bytes triggers conversion, so
		// a root written as <connector xmlns=...> passes through unchanged.
		int index = content.indexOf("<connector>");
		if (index >= 0) {
			is.unread(buffer, 0, num);
			XMLUtil util = new XMLUtil();
			XMLTree tree = null;
			try {
				// parser option flags
				tree = util.process(is, false, 2382);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException(e.getMessage());
			}

			XMLTree spec = tree.getFirstElement("spec-version");
			tree.removeElement(spec);

			// The old version value moves into a new resourceadapter-version element. It is
			// inserted just before resourceadapter, or appended when there is no resourceadapter.
			XMLTree version = tree.getFirstElement("version");
			if (version != null) {
				tree.removeElement(version);

				XMLTree subTree = new XMLTree("resourceadapter-version", "");
				subTree.setValue(version.getValue());
				Vector v = tree.getElements();
				int idx = v.indexOf(tree.getFirstElement("resourceadapter"));
				if (idx < 0)
					idx = v.size();
				v.add(idx, subTree);
			}

			tree.addAttribute("xmlns", "http://java.sun.com/xml/ns/javaee");
			tree.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			tree.addAttribute("xsi:schemaLocation", "http://java.sun.com/xml/ns/javaee " + xsdFileName);
			tree.addAttribute("version", "1.6");

			ArrayList conDefs = new ArrayList();
			conDefs.add("managedconnectionfactory-class");
			conDefs.add("connectionfactory-interface");
			conDefs.add("connectionfactory-impl-class");
			conDefs.add("connection-interface");
			conDefs.add("connection-impl-class");
			conDefs.add("config-property");

			ArrayList etcs = new ArrayList();
			etcs.add("authentication-mechanism");
			etcs.add("transaction-support");
			etcs.add("reauthentication-support");

			// For every resourceadapter element, the new outbound-resourceadapter and
			// connection-definition are appended even when no matching children exist to move into
			// them.
			Enumeration elements = tree.getElement("resourceadapter").elements();
			while (elements.hasMoreElements()) {
				XMLTree ra = (XMLTree) elements.nextElement();
				XMLTree outBound = getSubtree(ra, "outbound-resourceadapter", "");
				XMLTree conDef = getSubtree(outBound, "connection-definition", "");
				moveElements(ra, outBound, etcs);
				moveElements(ra, conDef, conDefs);
				// The 1.6 schema wants the config properties right after
				// managedconnectionfactory-class.
				Vector defs = conDef.getElements();
				Vector props = conDef.getElement("config-property");
				defs.removeAll(props);
				// Example: [managedconnectionfactory-class, connectionfactory-interface,
				// config-property A] becomes [managedconnectionfactory-class, A,
				// connectionfactory-interface]. An empty list takes the properties at index 0.
				defs.addAll(Math.min(1, defs.size()), props);
			}

			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			try {
				util.generate(tree);
				util.write(bao);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException(e.getMessage());
			}

			// The converted document now lives wholly in memory, so the source stream is no longer
			// needed.
			is.close();
			return new ByteArrayInputStream(bao.toByteArray());
		}
		is.unread(buffer, 0, num);
		return is;
	}

	/**
	 * Matches are collected first and removed in a second pass, so that from is not modified while
	 * its element list is being iterated. Moved elements keep their source order.
	 */
	private void moveElements(XMLTree from, XMLTree to, ArrayList keys) {
		ArrayList list = new ArrayList();
		for (Iterator it = from.getElements().iterator(); it.hasNext();) {
			XMLTree temp = (XMLTree) it.next();
			if (keys.contains(temp.getName())) {
				to.addElement(temp);
				list.add(temp);
			}
		}
		int size = list.size();
		for (int i = 0; i < size; i++)
			from.removeElement(list.get(i));

		list = null;
	}

	/**
	 * A new element is created and appended at the end of the parent on each call. No existing
	 * child is reused.
	 */
	private XMLTree getSubtree(XMLTree xmlTree, String name, String value) {
		XMLTree subTree = new XMLTree(name, value);
		xmlTree.addElement(subTree);
		return subTree;
	}

}
