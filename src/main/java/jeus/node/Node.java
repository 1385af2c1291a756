package jeus.node;

import java.io.IOException;

import jeus.xml.binding.jeusDD.NodeType;

/**
 * A machine that managed servers are started on, as an entry of nodes.xml describes it: reached
 * over SSH or through a Java node manager.
 */
public interface Node {
	String getNodeName();

	NODE_TYPE getType();

	/**
	 * The entry of nodes.xml that stands for this node.
	 */
	NodeType getNodeType();

	NodeHandler getNodeHandler() throws IOException;

	String getJeusHome();

	Node clone();
}
