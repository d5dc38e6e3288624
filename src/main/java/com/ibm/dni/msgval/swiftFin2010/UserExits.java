package com.ibm.dni.msgval.swiftFin2010;

import com.ibm.dni.msgval.MessageEditingAndValidationApi;
import com.ibm.dni.msgval.MessageEditingAndValidationUserExits;
import com.ibm.dni.msgval.general.Namespace;
import com.ibm.dnp.nlsutil.LocException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The user exits of the SWIFT FIN 2010 message package, loaded by the framework for the
 * package. Both exits hand on to ConvertDocument.
 */
public class UserExits extends MessageEditingAndValidationUserExits {

	private MessageEditingAndValidationApi api;
	private ConvertDocument convertDocument;

	public UserExits(MessageEditingAndValidationApi api, String packageName) {
		this.api = api;
		this.convertDocument = new ConvertDocument(api, this, packageName);
	}

	public boolean convertFromXMLToModel(Node w3cNode) throws LocException {
		return convertDocument.convertFromXMLToModel(w3cNode);
	}

	public boolean convertFromModelToXML(Node w3cNode, Node modelNode, Document w3cDocument) throws LocException {
		return convertDocument.convertFromModelToXML(w3cNode, modelNode, w3cDocument);
	}

	/*
	 * Declares the namespace in the message unless it is declared already.
	 */
	public void addNameSpace(String namespace, String prefix) throws LocException {
		if (api.getNamespaces().getNamespaceDefinitionForNamespace(namespace) == null) {
			api.getNamespaces().addNamespace(new Namespace(namespace, prefix, "", false));
		}
	}

	/*
	 * The node's text content, "" for null.
	 */
	public static String getText(Node node) {
		if (node == null) {
			return "";
		}
		return node.getTextContent();
	}

	/*
	 * The first child element with that local name; null where the node is null or has none.
	 */
	public static Node getNamedChildNode(Node node, String name) {
		if (node == null) {
			return null;
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if ((child.getNodeType() == Node.ELEMENT_NODE) && name.equals(child.getLocalName())) {
				return child;
			}
		}
		return null;
	}
}
