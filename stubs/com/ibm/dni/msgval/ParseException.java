/*
 * Stand-in for the message framework's parse error: a LocException with the offset at which
 * parsing stopped.
 */
package com.ibm.dni.msgval;

import com.ibm.dnp.nlsutil.LocException;

public class ParseException extends LocException {

	private static final long serialVersionUID = 1L;

	public ParseException(String key, Object[] parms, int offset) {
		super(key, parms);
	}
}
