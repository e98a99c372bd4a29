package com.braravik.longcon.repository.remote.impl;

import com.braravik.longcon.repository.ChildNodeDefinition;
import com.braravik.longcon.repository.NodeDefinition;
import com.braravik.longcon.repository.PropertyDefinition;
import com.braravik.longcon.repository.PropertyType;

import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a NodeDefinition as nested XML made of "node" and "property" elements.
 */
public class DefinitionXMLTranslatorImpl {
	private static final String node = "node";
	private static final String property = "property";

	/**
	 * Export the definition to document.
	 * 
	 * @param category
	 *            to be exported.
	 * @return the document of exported category.
	 * @throws ParserConfigurationException
	 *             if no document builder can be created.
	 */
	public Document exportXML(NodeDefinition category)
			throws ParserConfigurationException {
		// Each call uses a fresh factory and builder. The resulting document has a single root,
		// the element built by renderNode.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document document = db.newDocument();
		document.appendChild(renderNode(document, category));
		return document;
	}

	/**
	 * Generate the XML, and return the root element of the generated XML.
	 * 
	 * @param document
	 *            target document.
	 * @param node
	 *            the node to be exported.
	 * @return root element of the generated XML.
	 */
	private Element renderNode(Document document, NodeDefinition node) {
		// The node element itself gets no attributes, only children.
		Element root = document
				.createElement(DefinitionXMLTranslatorImpl.node);
		Iterator<?> iterator = node.propertyDefinitions();
		while (iterator.hasNext()) {
			PropertyDefinition property = (PropertyDefinition) iterator.next();
			// A child-node entry becomes a nested node element built recursively from the
			// child's own node definition. Other entries become property elements, in iteration
			// order.
			if (property instanceof ChildNodeDefinition) {
				root.appendChild(renderNode(document,
						((ChildNodeDefinition) property).getNodeDefinition()));
			} else {
				root.appendChild(renderProperty(document, property));
			}
		}
		return root;
	}

	/**
	 * Generate the XML element for a single property.
	 * 
	 * @param document
	 *            target document.
	 * @param property
	 *            the property to be exported.
	 * @return the generated property element.
	 */
	private Element renderProperty(Document document,
			PropertyDefinition property) {
		Element elemProperty = document
				.createElement(DefinitionXMLTranslatorImpl.property);
		// "name" holds the property ID, and "type" holds the name PropertyType gives for the
		// numeric type.
		elemProperty.setAttribute("name", property.getID());
		elemProperty.setAttribute("type", PropertyType.nameFromValue(property
				.getType()));
		return elemProperty;
	}
}
