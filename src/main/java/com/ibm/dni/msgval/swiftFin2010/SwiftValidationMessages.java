package com.ibm.dni.msgval.swiftFin2010;

/**
 * The message keys of the SWIFT FIN 2010 message package.
 */
public class SwiftValidationMessages {
	public static final String ERROR_FIN2010_INVALID_TRAILERS_0 = "ERROR_FIN2010_INVALID_TRAILERS_0";
}
