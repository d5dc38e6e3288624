/*
 * Stand-in for the message framework's namespace declaration: a namespace and its prefix.
 */
package com.ibm.dni.msgval.general;

public class Namespace {

	private String namespace;
	private String prefix;

	public Namespace(String namespace, String prefix, String schemaLocation, boolean isDefault) {
		this.namespace = namespace;
		this.prefix = prefix;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getPrefix() {
		return prefix;
	}
}
