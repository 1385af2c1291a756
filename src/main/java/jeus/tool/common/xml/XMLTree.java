package jeus.tool.common.xml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * An element of an XML document held as a tree: its name, its text, its attributes in
 * document order and its child elements.
 */
public class XMLTree {
	private final String name;
	private String value;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final Vector<XMLTree> elements = new Vector<XMLTree>();

	public XMLTree(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	Map<String, String> getAttributes() {
		return attributes;
	}

	public void addAttribute(String name, String value) {
		attributes.put(name, value);
	}

	/**
	 * The child elements themselves: changing the vector changes the tree.
	 */
	public Vector<XMLTree> getElements() {
		return elements;
	}

	public void addElement(XMLTree element) {
		elements.add(element);
	}

	public boolean removeElement(Object element) {
		return elements.remove(element);
	}

	/**
	 * The first child element of the given name, or null.
	 */
	public XMLTree getFirstElement(String name) {
		for (XMLTree element : elements) {
			if (element.getName().equals(name)) {
				return element;
			}
		}
		return null;
	}

	/**
	 * The child elements of the given name, in document order.
	 */
	public Vector<XMLTree> getElement(String name) {
		Vector<XMLTree> found = new Vector<XMLTree>();
		for (XMLTree element : elements) {
			if (element.getName().equals(name)) {
				found.add(element);
			}
		}
		return found;
	}
}
