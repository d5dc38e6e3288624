/*
 * Stand-in for the message framework's message definition: only the root of the message.
 */
package com.ibm.dni.msgval.msgdefs;

import com.ibm.dni.msgval.MessageEditingAndValidationApi;

public class Field {

	private String name;

	public Field(String name) {
		this.name = name;
	}

	public String buildReference(MessageEditingAndValidationApi api, int level) {
		return name;
	}
}
