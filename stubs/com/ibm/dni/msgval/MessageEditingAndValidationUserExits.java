/*
 * Stand-in for the message framework's user exits: the base class of a message package's
 * UserExits, whose exits the framework calls on import and export. The plain exits do nothing.
 */
package com.ibm.dni.msgval;

import com.ibm.dni.msgval.general.ValidationMessages;
import com.ibm.dnp.nlsutil.LocException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MessageEditingAndValidationUserExits {

	/*
	 * The package's own UserExits class, <packageName with '.' for '/'>.UserExits, made with
	 * (api, packageName), or a plain instance where the package has none.
	 */
	public static MessageEditingAndValidationUserExits getUserExits(MessageEditingAndValidationApi api, String packageName) throws LocException {
		Class<?> exitsClass;
		try {
			exitsClass = Class.forName(packageName.replace('/', '.') + ".UserExits");
		} catch (ClassNotFoundException e) {
			return new MessageEditingAndValidationUserExits();
		}
		try {
			return (MessageEditingAndValidationUserExits) exitsClass
					.getConstructor(MessageEditingAndValidationApi.class, String.class)
					.newInstance(api, packageName);
		} catch (Exception e) {
			Object[] parms = { "User exits of " + packageName + " cannot be made: " + e };
			throw new ParseException(ValidationMessages.ERROR_PROGRAMMING_ERROR_1, parms, 0);
		}
	}

	public boolean convertFromXMLToModel(Node w3cNode) throws LocException {
		return false;
	}

	public boolean convertFromModelToXML(Node w3cNode, Node modelNode, Document w3cDocument) throws LocException {
		return false;
	}
}
