package jeus.tool.common.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads an XML document into an XMLTree and writes an XMLTree back out as a document, through
 * the DOM. Comments, processing instructions and the DOCTYPE are not kept.
 */
public class XMLUtil {
	private Document document;

	/**
	 * Parses the document; an external DTD is not fetched. The options are the tool's parser
	 * option bits, which this DOM reader has no use for: every document is read the same way.
	 */
	public XMLTree process(InputStream is, boolean validating, int options)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(validating);
		if (!validating) {
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		return toTree(builder.parse(is).getDocumentElement());
	}

	private static XMLTree toTree(Element element) {
		StringBuilder text = new StringBuilder();
		XMLTree tree = new XMLTree(element.getTagName(), "");
		for (int i = 0; i < element.getAttributes().getLength(); i++) {
			Node attribute = element.getAttributes().item(i);
			tree.addAttribute(attribute.getNodeName(), attribute.getNodeValue());
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				tree.addElement(toTree((Element) child));
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		tree.setValue(text.toString().trim());
		return tree;
	}

	/**
	 * Builds the document that {@link #write(OutputStream)} writes.
	 */
	public void generate(XMLTree tree) throws ParserConfigurationException {
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		document.appendChild(toElement(tree));
	}

	private Element toElement(XMLTree tree) {
		Element element = document.createElement(tree.getName());
		for (Map.Entry<String, String> attribute : tree.getAttributes().entrySet()) {
			element.setAttribute(attribute.getKey(), attribute.getValue());
		}
		if (tree.getValue() != null && tree.getValue().length() > 0) {
			element.appendChild(document.createTextNode(tree.getValue()));
		}
		for (XMLTree child : tree.getElements()) {
			element.appendChild(toElement(child));
		}
		return element;
	}

	/**
	 * Writes the generated document, indented, in UTF-8.
	 */
	public void write(OutputStream os) throws TransformerException {
		if (document == null) {
			throw new IllegalStateException("no document has been generated");
		}
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(document), new StreamResult(os));
	}
}
