/*
 * Stand-in for the message framework's namespace declarations of one message: each namespace
 * is declared once.
 */
package com.ibm.dni.msgval.general;

import com.ibm.dni.msgval.ParseException;
import com.ibm.dnp.nlsutil.LocException;

import java.util.ArrayList;
import java.util.List;

public class Namespaces {

	private List<Namespace> namespaces = new ArrayList<Namespace>();

	public List<Namespace> getNamespaces() {
		return namespaces;
	}

	public void addNamespace(Namespace namespace) throws LocException {
		if (getNamespaceDefinitionForNamespace(namespace.getNamespace()) != null) {
			Object[] parms = { "Namespace " + namespace.getNamespace() + " is declared already" };
			throw new ParseException(ValidationMessages.ERROR_PROGRAMMING_ERROR_1, parms, 0);
		}
		namespaces.add(namespace);
	}

	public Namespace getNamespaceDefinitionForNamespace(String namespace) {
		for (Namespace n : namespaces) {
			if (n.getNamespace().equals(namespace)) {
				return n;
			}
		}
		return null;
	}
}
