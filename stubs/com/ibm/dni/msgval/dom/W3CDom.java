/*
 * Stand-in for the message framework's DOM of a message. The document is the message model
 * itself: what a caller changes in it, the next export writes.
 */
package com.ibm.dni.msgval.dom;

import org.w3c.dom.Document;

public class W3CDom {

	private Document document;

	public W3CDom(Document document) {
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}
}
