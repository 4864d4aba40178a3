/* Stand-in for the host server's API: XPath look-ups on parsed XML. */
package com.carlbro.cbinfo.util;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLTools2 {
	public static NodeList getNodeList(Node node, String xpath) throws XPathExpressionException {
		return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODESET);
	}

	public static Node getNode(Node node, String xpath) throws XPathExpressionException {
		return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODE);
	}

	/** The attribute's value, or null when the node has no such attribute. */
	public static String getAttribute(Node node, String name) {
		Node attribute = node.getAttributes().getNamedItem(name);
		return attribute == null ? null : attribute.getNodeValue();
	}

	public static String getNodeValue(Node node) {
		return node.getTextContent().trim();
	}
}
