/*
 * Stand-in for the localised exception of the message framework, which is not part of this
 * project: it keeps the message key and its parameters, and its message is the two together.
 */
package com.ibm.dnp.nlsutil;

import java.util.Arrays;

public class LocException extends Exception {

	private static final long serialVersionUID = 1L;

	public LocException(String key) {
		this(key, null);
	}

	public LocException(String key, Object[] parms) {
		super(parms == null ? key : key + " " + Arrays.toString(parms));
	}
}
