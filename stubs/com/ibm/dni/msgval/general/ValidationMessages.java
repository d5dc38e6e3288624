/*
 * Stand-in for the message framework's message keys. The stand-in reports its own errors as
 * ParseExceptions with ERROR_PROGRAMMING_ERROR_1 and one parameter that says what is wrong.
 */
package com.ibm.dni.msgval.general;

public class ValidationMessages {
	public static final String ERROR_PROGRAMMING_ERROR_1 = "ERROR_PROGRAMMING_ERROR_1";
}
