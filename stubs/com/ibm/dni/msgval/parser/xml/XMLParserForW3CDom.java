/*
 * Stand-in for the message framework's XML parser: it turns an imported XML document into the
 * message model. In the formatted view it hands each element to the package's user exits; in
 * any other view the plain model needs nothing.
 */
package com.ibm.dni.msgval.parser.xml;

import com.ibm.dni.msgval.MessageEditingAndValidationApi;
import com.ibm.dni.msgval.MessageEditingAndValidationUserExits;
import com.ibm.dni.msgval.msgdefs.Field;
import com.ibm.dnp.nlsutil.LocException;

import org.w3c.dom.Node;

public class XMLParserForW3CDom {

	private MessageEditingAndValidationApi api;
	private MessageEditingAndValidationUserExits userExits;

	/*
	 * The flag is not needed by the stand-in.
	 */
	public XMLParserForW3CDom(MessageEditingAndValidationApi api, MessageEditingAndValidationUserExits userExits, boolean flag) {
		this.api = api;
		this.userExits = userExits;
	}

	public void convertFromXMLToModel(Node w3cNode, Field field, String reference) throws LocException {
		Object view;
		try {
			view = api.getObject("ComIbmDni:editorView");
		} catch (LocException e) {
			return;
		}
		if ("FormattedView".equals(view)) {
			walk(w3cNode);
		}
	}

	/*
	 * The exit sees each element in document order; its (by then current) children follow only
	 * where the exit returned false.
	 */
	private void walk(Node w3cNode) throws LocException {
		if (userExits.convertFromXMLToModel(w3cNode)) {
			return;
		}
		for (Node child = w3cNode.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				walk(child);
			}
		}
	}
}
