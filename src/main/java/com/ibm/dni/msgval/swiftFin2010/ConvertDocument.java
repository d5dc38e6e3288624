/*
 * Converts SWIFT FIN 2010 message content between the model DOM and an XML form in which selected
 * fields are wrapped in "urn:ibm:xsd:screen.2010" screen elements. convertFromXMLToModel rewrites
 * an incoming XML node in place before the model reads it. It wraps listed fields in IBM screen
 * elements, splitting combined values such as party identifiers, F22 common references, F30G date
 * ranges and session numbers into parts. It also re-parses NOTAG line lists and embedded messages
 * through separate MessageEditingAndValidationApi instances and turns Block5 into Trailer
 * elements. convertFromModelToXML goes the other way: screen elements are rebuilt in the model
 * tree by conversionFromIBMChildNodes, which merges the parts back into SWIFT-format values, and
 * NOTAG and embedded messages are exported as FIN text. The private helpers copy, flatten or
 * delete DOM children, and the shared api and userExits collect the namespaces met during
 * conversion.
 */
package com.ibm.dni.msgval.swiftFin2010;

import com.ibm.dni.msgval.MessageEditingAndValidationApi;
import com.ibm.dni.msgval.MessageEditingAndValidationUserExits;
import com.ibm.dni.msgval.ParseException;
import com.ibm.dni.msgval.dom.W3CDom;
import com.ibm.dni.msgval.general.Namespace;
import com.ibm.dni.msgval.general.Namespaces;
import com.ibm.dni.msgval.general.ValidationMessages;
import com.ibm.dni.msgval.msgdefs.Field;
import com.ibm.dni.msgval.parser.xml.XMLParserForW3CDom;
import com.ibm.dnp.nlsutil.LocException;

import java.util.List;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ConvertDocument {
	
    /**
     * Class name used as the logger name and as the source class in the entering and exiting trace
     * calls.
     */
    private static final String CLS = ConvertDocument.class.getName();
    private static final Logger  LOGGER = Logger.getLogger(CLS);
    private static final String MTHconstructor               =        "contructor";
    /**
     * Main message session: convertFromModelToXML exports it for NOTAG lines and reads its
     * namespace list, and NOTAG rechunking adds namespaces to it.
     */
    private MessageEditingAndValidationApi api = null;
    /**
     * Receives the namespace and prefix pairs that copyImbeddedChildNodes registers while copying
     * embedded message trees.
     */
    private UserExits userExits;
    /**
     * Package name handed to every throw-away MessageEditingAndValidationApi built for sub-parses,
     * except NOTAG rechunking, which uses its own rules package.
     */
    private String packageName;
    
    /**
     * Only stores the three collaborators; no conversion happens until one of the public convert
     * methods is called.
     */
    public ConvertDocument(MessageEditingAndValidationApi api, UserExits userExits, String packageName) {
        LOGGER.entering(CLS, MTHconstructor);
        this.api = api;
        this.userExits = userExits;
        this.packageName = packageName;
        LOGGER.exiting(CLS, MTHconstructor);
    }

	/**
	 * Rebuilds model content from the screen element node and appends it under modelNode, creating
	 * every element in modelNode's namespace. screenName selects the special cases, such as
	 * "IBMF72" or "IBMF22A". It passes down unchanged on recursion, except through IBMS wrappers,
	 * which switch it to the wrapped field's screen name.
	 */
	private void conversionFromIBMChildNodes(Node node, String screenName, Node modelNode, Document w3cDocument) throws LocException {
		short nodeType;
		String newNS;
		String newNodeName;
		
		String nodeName = node.getLocalName();
		// Taken from the model side so that renamed children land in the model's namespace rather
		// than the screen namespace of node.
		newNS = modelNode.getNamespaceURI();

		// Trailers is a special case copy 
		
		if ( nodeName.equals("Trailers") ) {
			// Rebuilds block 5 text from each Trailer child, e.g. children with text "A:1" and
			// "B:2" give "{5:{A:1}{B:2}}", which is the reverse of the Block5 splitting in
			// convertFromXMLToModel.
			StringBuilder sb = new StringBuilder();
			sb.append("{5:");
			Node trailer = node.getFirstChild();
			while ( trailer != null ) {
				sb.append('{' + UserExits.getText(trailer) + '}');
				trailer = trailer.getNextSibling();
			}
			sb.append("}");
			// A separate API instance parses the trailer text so the main session's message is not
			// replaced; any parse failure becomes the invalid-trailers LocException, and the
			// original exception is not kept.
			MessageEditingAndValidationApi parsingMeAPI = new MessageEditingAndValidationApi(packageName);
			try {
				parsingMeAPI.importMessage("SWIFTFIN", sb.toString());
			} catch (Exception e) {
				throw new LocException(SwiftValidationMessages.ERROR_FIN2010_INVALID_TRAILERS_0);				
			}
			// The parsed tree is copied with flatten set, so NodelessChoice and NodelessSequence
			// wrappers are skipped and their children land directly under modelNode; returning
			// here leaves the remaining Trailer handling to that copy.
			Node root = ((W3CDom) parsingMeAPI.getDom()).getDocument().getFirstChild();
			copyChildNodes(root, modelNode, w3cDocument, true);
			return;
		}
		
		// handle IBMF30G  2 fields map to 1 field in model
		
		if ( nodeName.equals("IBMF30G") ) {
			// Joins the two date parts into one value, adding "/" only when EndDate has text: "X"
			// and "Y" give "X/Y", and "X" with an empty EndDate gives "X". This reverses the F30G
			// split in createIBMScreenNode.
			String startDate = UserExits.getText(UserExits.getNamedChildNode(node, "StartDate"));
			String endDate = UserExits.getText(UserExits.getNamedChildNode(node, "EndDate"));
			if (endDate.length() > 0) {
				endDate = "/" + endDate;
			}
			modelNode.appendChild(w3cDocument.createTextNode(startDate + endDate));
			return;
		}
		Node child = node.getFirstChild();
	
		// IBMF77E: the first line goes to Text1, the remaining lines go under Text2
		
		if ((nodeName.equals("IBMF77E")) && ( child != null)) {
		   // The first child is taken as line one whatever its node type. When more children
		   // follow, modelNode is redirected to a new Text2 element, so the loop below appends
		   // every remaining line inside Text2 rather than beside Text1.
		   Node newChild = w3cDocument.createElementNS(newNS,"Text1");
		   newChild.appendChild(w3cDocument.createTextNode(UserExits.getText(child)));
		   modelNode.appendChild(newChild);
		   child = child.getNextSibling();
		   if ( child != null)  {
			   newChild = w3cDocument.createElementNS(newNS,"Text2");
			   modelNode.appendChild(newChild);
			   modelNode = newChild;
		   }
		} 
		
		// Now process all other child tags 
		
		while (child != null) {
			// Only element, text and CDATA children are carried over; comments and other node
			// types are dropped.
			nodeType = child.getNodeType();
			if ( nodeType == Node.ELEMENT_NODE ) {
				nodeName = child.getLocalName();

				// remove the first IBMS and extract the rest 
				
				if ((nodeName.length() > 4) && (nodeName.substring(0, 4).equals("IBMS"))) {
					String fieldName = nodeName.substring(4, nodeName.length());
					int underscore = fieldName.indexOf('_');
					if (underscore != -1)
						fieldName = fieldName.substring(0, underscore);
					conversionFromIBMChildNodes(child, "IBM" + fieldName, modelNode, w3cDocument);
				} 
				
				// Special case for paths F11R,F11S
				
				else if ((screenName.equals("IBMF11R") || screenName.equals("IBMF11S")) &&
						 ((nodeName.equals("SessionNumber") || (nodeName.equals("ISN"))))) {
					// Merges session number and ISN into one text. When ISN comes first, the text
					// starts with four spaces. For example, "1234" and "567890" give "1234567890".
					// The return ends the loop, so any later siblings of these children are not
					// converted.
					String concatStr = "    ";
					if ( nodeName.equals("SessionNumber")) {
						concatStr = UserExits.getText(child);
						child = child.getNextSibling();
					}
					if ( child != null ) {
						concatStr = concatStr + UserExits.getText(child);
					}
					Node newChild = w3cDocument.createElementNS(newNS, "SessionNumberAndISN");
					modelNode.appendChild(newChild);
					newChild.appendChild(w3cDocument.createTextNode(concatStr));
					return;
				} else {
					
					// process all other child nodes
					
					newNodeName = nodeName;
					// Screen children named "IBM..." are renamed by dropping "IBM" and anything
					// from the first underscore, e.g. "IBMF50F_2" becomes "F50F", which matches
					// the suffixes added for F50F in convertFromXMLToModel.
					if ((nodeName.length() > 3) && (nodeName.substring(0, 3).equals("IBM"))) {
						// remove the first IBM and extract the rest 
						String fieldName = nodeName.substring(3, nodeName.length());
						int underscore = fieldName.indexOf('_');
						if (underscore == -1)
							newNodeName = fieldName;
						else
							newNodeName = fieldName.substring(0, underscore);
							
					} 

					// Handle special cases where name replacement is needed to match 2010 model
					
					else if ( screenName.equals("IBMF72") && nodeName.equals("Narrative") &&
						((newNS.indexOf("102.") != -1) || (newNS.indexOf("103.") != -1) ||
						(newNS.indexOf("104.") != -1) || (newNS.indexOf("107.") != -1) ||
						(newNS.indexOf("200.") != -1) || (newNS.indexOf("201.") != -1) ||
						(newNS.indexOf("202.") != -1) || (newNS.indexOf("203.") != -1) ||
						(newNS.indexOf("204.") != -1) || (newNS.indexOf("205.") != -1) ||
						(newNS.indexOf("206.") != -1) || (newNS.indexOf("207.") != -1) ||
						(newNS.indexOf("306.") != -1) || (newNS.indexOf("320.") != -1) ||
						(newNS.indexOf("330.") != -1) || (newNS.indexOf("340.") != -1) ||
						(newNS.indexOf("341.") != -1) || (newNS.indexOf("350.") != -1) ||
						(newNS.indexOf("620.") != -1))) {
						// Reverses createIBMScreenNode's mapping of NarrativeStructuredFormat to
						// Narrative for F72 in the message types named by the namespace checks.
						newNodeName = "NarrativeStructuredFormat";
					} else if (((screenName.equals("IBMF53J") && nodeName.equals("Line")) ||
						   		(screenName.equals("IBMF56J") && nodeName.equals("Line")) ||
						   		(screenName.equals("IBMF57J") && nodeName.equals("Line")) ||
						   		(screenName.equals("IBMF58J") && nodeName.equals("Line")) ||
						   		(screenName.equals("IBMF82J") && nodeName.equals("Line")) ||
						   		(screenName.equals("IBMF83J") && nodeName.equals("Line")) ||
						   		(screenName.equals("IBMF84J") && nodeName.equals("Line")) ||
						   		(screenName.equals("IBMF85J") && nodeName.equals("Line")) ||
						   		(screenName.equals("IBMF86J") && nodeName.equals("Line")) ||
						   		(screenName.equals("IBMF87J") && nodeName.equals("Line")) ||
						   		(screenName.equals("IBMF88J") && nodeName.equals("Line")) ||
						   		(screenName.equals("IBMF72") && nodeName.equals("Line")))) {
						// The model needs FirstLine for the first line and AdditionalLine for the
						// rest; the choice rests only on whether modelNode already has any child,
						// so an earlier child of any kind, including text, makes this an
						// AdditionalLine.
						if ( modelNode.getFirstChild() == null) {
							newNodeName = "FirstLine";
						} else {
							newNodeName = "AdditionalLine";
						}
					}

					// create the child node after name replacement is done
					
					Node newChild = w3cDocument.createElementNS(newNS, newNodeName);
					// Appended before its content is filled in, so the merged text of the special
					// cases below ends up inside this element.
					modelNode.appendChild(newChild);
					
					// Special cases where two xml fields need to be combined 
					// these are concatenated as [/D/xxxx]
					
					if (((screenName.equals("IBMF42A") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF50D") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF51A") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF52A") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF53A") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF54A") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF55A") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF56A") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF57A") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF58A") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF82A") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF83A") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF84A") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF85A") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF86A") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF87A") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF88A") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF52B") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF53B") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF54B") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF55B") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF56B") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF57B") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF58B") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF82B") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF84B") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF85B") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF86B") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF87B") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF88B") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF42D") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF51D") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF52D") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF53D") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF54D") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF55D") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF56D") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF57D") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF58D") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF82D") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF83D") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF84D") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF85D") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF86D") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF87D") && nodeName.equals("PartyIdentifier")) ||
							(screenName.equals("IBMF88D") && nodeName.equals("PartyIdentifier")))) {
						// Merges the DCMark and AccountNumber parts into SWIFT form, each prefixed
						// with "/" when present. "D" and "123" give "/D/123", an account alone
						// gives "/123", and both empty give an empty text node.
						// createIBMScreenNode parses this form back.
						String dcMark = UserExits.getText(UserExits.getNamedChildNode(child,
								"DCMark"));
						if ( dcMark.length() > 0) {
							dcMark = "/"+dcMark;
						}
						String accountNumber=UserExits.getText(UserExits.getNamedChildNode(child,"AccountNumber"));
						if ( accountNumber.length() > 0) {
							accountNumber = "/"+accountNumber;
						}
						newChild.appendChild(w3cDocument.createTextNode(dcMark+accountNumber));
			
					} else if (screenName.equals("IBMF22") && nodeName.equals("CommonReference")) {
						
						// schema is flattened and reference needs to be in SWIFT order
						
						String bankCode1 = UserExits.getText(UserExits.getNamedChildNode(child,"BankCode1"));
						String locationCode1 = UserExits.getText(UserExits.getNamedChildNode(child,"LocationCode1"));
						String referenceCode = UserExits.getText(UserExits.getNamedChildNode(child,"ReferenceCode"));
						String bankCode2 = UserExits.getText(UserExits.getNamedChildNode(child,"BankCode2"));
						String locationCode2 = UserExits.getText(UserExits.getNamedChildNode(child,"LocationCode2"));
						// Each part is right-padded with spaces to its fixed width of 4, 2, 4, 4
						// and 2, so createIBMScreenNode can cut the joined text at offsets 4, 6,
						// 10 and 14. For example, BankCode1 "AB" becomes "AB  ". Longer parts are
						// not cut, which shifts the later parts.
						bankCode1 = pad(bankCode1, 4); 
						locationCode1 = pad(locationCode1, 2); 
						referenceCode = pad(referenceCode , 4); 
						bankCode2 = pad(bankCode2, 4); 
						locationCode2 = pad(locationCode2, 2); 
						
						newChild.appendChild(w3cDocument.createTextNode(bankCode1+locationCode1+referenceCode+bankCode2+locationCode2));
						
					} else {
						// Any other element is copied by recursing with the same screen name, so
						// the special cases also apply to deeper descendants.
						conversionFromIBMChildNodes(child, screenName, newChild, w3cDocument);
					}
				}
			} else if (nodeType == Node.TEXT_NODE) {
				// Text and CDATA are recreated in w3cDocument rather than moved, so the screen
				// tree is left intact.
				modelNode.appendChild(w3cDocument.createTextNode(child.getNodeValue()));
			} else if (nodeType == Node.CDATA_SECTION_NODE) {
				modelNode.appendChild(w3cDocument
						.createCDATASection(child.getNodeValue()));
			}
			child = child.getNextSibling();
		}
	}

	/**
	 * Handles three kinds of element: any element in the screen namespace, NOTAGa elements that
	 * have a Document child, and RetrievedMessage or OriginalMessage elements whose namespace
	 * contains "021" or "096". It returns false for all other nodes, for non-elements, for NOTAGa
	 * without a Document child, and for Trailers.
	 */
	public boolean convertFromModelToXML(Node w3cNode, Node modelNode, Document w3cDocument) throws LocException {
		String exportVal;

		if (w3cNode.getNodeType() == Node.ELEMENT_NODE) {
			String namespace = w3cNode.getNamespaceURI();
			String nodeName = w3cNode.getLocalName();

			if ( namespace.equals("urn:ibm:xsd:screen.2010")) {

				// conversion from IBM screen to general model screens

				Node parentNode = modelNode.getParentNode();
				parentNode.removeChild(modelNode);
				conversionFromIBMChildNodes(w3cNode, nodeName, parentNode, w3cDocument);
				// Trailers was fully rebuilt by its own sub-parse and copy, so it alone reports
				// false here.
				if ( nodeName.equals("Trailers")) {
					return false;  // since processed all children already
				} else {
					return true; // have not parsed children yet
				}
			}
			if (nodeName.equals("NOTAGa")) {
				Node document = UserExits.getNamedChildNode(w3cNode, "Document");
				if ( document != null ) {
					// The NOTAG body is cut from the full SWIFTFIN export of the main session, so
					// the lines reflect the whole current message rather than only this node.
					exportVal = api.exportMessage("SWIFTFIN");
					
					// get rid of header
					
					int start = exportVal.indexOf("\r\n:11");
					start = exportVal.indexOf("\r\n:", start +1 );
					
					// skip field 79 if it follows
					
					if ( exportVal.substring(start+3,start+5).equals("79")) {
						start = exportVal.indexOf("\r\n:", start +1);
					}
					
					// get rid of trailer
					
					int end = exportVal.lastIndexOf("\r\n-}");
					
					Node notagChild = w3cDocument.createElementNS(namespace,"NOTAG");
					modelNode.appendChild(notagChild);
					// start+2 skips the line break, so inputStr begins with the field tag, e.g.
					// ":20:X".
					String inputStr = exportVal.substring(start+2, end);
					// Starting at -2 makes the first slice begin at 0. Each pass takes the text up
					// to the next "\r\n", and the last pass runs to the end, so ":20:X\r\n:21:Y"
					// becomes two Line elements ":20:X" and ":21:Y". An empty inputStr gives one
					// empty Line.
					int next = -2;
					while ( next != -1) {
						int from = next + 2;
						next = inputStr.indexOf("\r\n",from);
						int to = next;
						if ( to == -1 ) {
							to = inputStr.length();
						}
						String line = inputStr.substring(from,to);
						Node lineChild = w3cDocument.createElementNS(namespace,
								"Line");
						notagChild.appendChild(lineChild);
						lineChild.appendChild(w3cDocument.createTextNode(line));
					}
					return true;
				}
			} else if ((nodeName.equals("RetrievedMessage") && (namespace.indexOf("021") != -1)) ||
					(nodeName.equals("OriginalMessage") && (namespace.indexOf("096") != -1))) {
				
				
				// A RetrievedMessageFailure child carries raw text that could not be parsed
				// earlier, and that text is passed through to the model unchanged.
				Node messageNode = w3cNode.getFirstChild();
				String messageNodeName = messageNode.getLocalName();
				if ( messageNodeName.equals("RetrievedMessageFailure") ) {
					modelNode.appendChild(w3cDocument.createTextNode(UserExits.getText(messageNode)));
				} else {
					try {
						// The namespace of Block4/Document names the embedded message type, and a
						// GpaMessage wrapper switches the family from FIN to GPA.
						Node block4 = UserExits.getNamedChildNode(messageNode, "Block4");
						Node blockChild = UserExits.getNamedChildNode(block4,"Document");
						String messageNamespace = blockChild.getNamespaceURI();
						String messageType = "FIN";
						if ( messageNodeName.equals("GpaMessage")) {
							messageType = "GPA";
						}
						// Characters 18 to 20 of the namespace are the MT number:
						// "urn:swift:xsd:fin.102.STP.2010" gives "102" and messageId "FIN102", and
						// the variant namespaces below pick a seven-character format such as
						// "FIN102S".
						String mtNumber = messageNamespace.substring(18,21);
						String messageId = messageType+mtNumber;
						String messageFormat = messageId;
						if ( messageNamespace.equals("urn:swift:xsd:fin.102.STP.2010") ) {
							messageFormat = "FIN102S";
						} else if ( messageNamespace.equals("urn:swift:xsd:fin.103.REMIT.2010")  )  {
							messageFormat = "FIN103R";
						} else  if ( messageNamespace.equals("urn:swift:xsd:fin.103.STP.2010") )  {
							messageFormat = "FIN103S";
						} else if ( messageNamespace.equals("urn:swift:xsd:fin.202.COV.2010") ) {
							messageFormat = "FIN202C";
						} else if ( messageNamespace.equals("urn:swift:xsd:fin.205.COV.2010") ) {
							messageFormat = "FIN205C";
						} else if ( messageNamespace.equals("urn:swift:xsd:fin.574.IRSLST.2010")  ) {
							messageFormat = "FIN574I";	
						}  else if ( messageNamespace.equals("urn:swift:xsd:fin.574.W8BENO.2010") ) {
							messageFormat = "FIN574W";	
						}
						// Builds the embedded message in its own API instance: a new message of
						// the derived format, then the FormattedView editor view, then the XML
						// subtree copied in, and finally exported as SWIFTFIN text under
						// modelNode.
						MessageEditingAndValidationApi parsingMeAPI = new MessageEditingAndValidationApi(packageName);
						parsingMeAPI.newMessage(messageNodeName, messageFormat, messageId);
						parsingMeAPI.saveObject("ComIbmDni:editorView","FormattedView");
						Document subDocument = ((W3CDom) parsingMeAPI.getDom()).getDocument();
						// The new message's default content is removed first so that the copied
						// subtree becomes the whole document rather than being appended after it.
						deleteChildNodes(subDocument);
						copyChildNodes(w3cNode, subDocument, subDocument, false);
						List<Namespace> namespaces = api.getNamespaces().getNamespaces();
						for ( int i = 0; i < namespaces.size(); i ++ ) {
							Namespace n = namespaces.get(i);
							// Only "imb"-prefixed namespaces from the main session are carried
							// over, apart from the embedded message's own namespace.
							if ((n.getPrefix().indexOf("imb") != -1) && !n.getNamespace().equals(messageNamespace)  ) {
								parsingMeAPI.getNamespaces().addNamespace(n);
							}
						}
						modelNode.appendChild(w3cDocument.createTextNode(parsingMeAPI.exportMessage("SWIFTFIN")));
					} catch (Exception e) {
						// Any failure in building or exporting the embedded message is reported as
						// a ParseException carrying the original exception message, at position 0.
						Object[] parms = { "Mapping of imbedded message failed : " + e.getMessage() };
						throw new ParseException(ValidationMessages.ERROR_PROGRAMMING_ERROR_1, parms, 0);
					}
				}
				return true; // do not parse further in the model
			}
		}
		return false;
	}

	/**
	 * Restructures the XML subtree in place so the model parser can read it. It returns true after
	 * the NOTAGa, Block5 and embedded-message branches and false otherwise, including after
	 * wrapping a field in an IBM screen node.
	 */
	public boolean convertFromXMLToModel(Node w3cNode) throws LocException {
		           
        Document w3cDocument = w3cNode.getOwnerDocument();
        if (w3cNode.getNodeType() == Node.ELEMENT_NODE) {
        	
			String namespace = w3cNode.getNamespaceURI();
			String nodeName = w3cNode.getLocalName();

			// rechunk the NOTAG into Block4 input
			if ( nodeName.equals("NOTAGa")) {
				try {
					// The MT number comes from the sibling F11a. F11S is tried first and F11R only
					// when F11S is absent. Inside each, the IBMF11S or IBMF11R screen node is read
					// when present, and otherwise MTNumber is read directly under the field.
					Node f11a = UserExits.getNamedChildNode(w3cNode.getParentNode(), "F11a");
					Node f11 = null;
					Node f11ScreenNode = null;
					if ( f11a != null ) {
						f11 = UserExits.getNamedChildNode(f11a, "F11S");
						if ( f11 != null ) {
							f11ScreenNode = UserExits.getNamedChildNode(f11, "IBMF11S"); 
						}
					}
					if ( f11 == null ) {
						f11 = UserExits.getNamedChildNode(f11a, "F11R");
						if ( f11 != null) {
							f11ScreenNode = UserExits.getNamedChildNode(f11, "IBMF11R");
						}
					}
					String mtNumber;
					if ( f11ScreenNode != null )  {
						mtNumber = UserExits.getText(UserExits.getNamedChildNode(f11ScreenNode, "MTNumber"));
					} else {
						mtNumber = UserExits.getText(UserExits.getNamedChildNode(f11, "MTNumber"));
					}
					String rulesPackage = "com/ibm/dni/msgval/swiftFin2010/rules";
					// For mtNumber "103" the name is
					// "com/ibm/dni/msgval/swiftFin2010/rules/fin.103.2010".
					String rulesName = rulesPackage + "/fin." + mtNumber + ".2010";
					api.getObject(rulesName);
					StringBuilder sb = new StringBuilder();
					// Builds a complete FIN text around the lines. Fixed block 1 and 2 headers
					// carry the MT number, e.g. "{2:I103XXXXXXXXXXXXN}", and block 4 holds each
					// Line element's text followed by "\r\n" and is closed by "-}". Non-element
					// siblings between Line elements are skipped.
					sb.append("{1:F01XXXXXXXXXXXX0000000000}{2:I" + mtNumber+"XXXXXXXXXXXXN}{4:\r\n");
					Node notagNode = UserExits.getNamedChildNode(w3cNode, "NOTAG");
					Node lineNode = UserExits.getNamedChildNode(notagNode, "Line");
					while ( lineNode != null ) {
						if ( lineNode.getNodeType() == Node.ELEMENT_NODE  )  {
							String lineNodeString = UserExits.getText(lineNode);
							sb.append(lineNodeString+"\r\n");
						}
						lineNode = lineNode.getNextSibling();
					}
					sb.append("-}");
					// This parser is built on the rules package rather than packageName.
					MessageEditingAndValidationApi parsingMeAPI = new MessageEditingAndValidationApi(rulesPackage);
					parsingMeAPI.saveObject("ComIbmDni:editorView","FormattedView");
					parsingMeAPI.importMessage("SWIFTFIN", sb.toString());
					Document subDocument = ((W3CDom) parsingMeAPI.getDom()).getDocument();
					Node body = UserExits.getNamedChildNode(UserExits.getNamedChildNode(subDocument, 
							"FinMessage"), "Block4");
					
					// The NOTAGa children are replaced by the parsed Block4 content. The copy
					// keeps qualified names and registers "mt" namespaces with userExits under
					// "imb" prefixes.
					deleteChildNodes(w3cNode);
					copyImbeddedChildNodes(body, w3cNode, w3cDocument, false, parsingMeAPI.getNamespaces());
					
					// copy namespaces to existing model
					
					List<Namespace> nsList = parsingMeAPI.getNamespaces().getNamespaces();
					for ( int i = 0; i < nsList.size(); i++) {
						Namespace nsDefn = nsList.get(i);
						String ns = nsDefn.getNamespace();
						String prefix = nsDefn.getPrefix();
						
						// An "mt" prefix is turned into "imb" plus the three characters after
						// "xsd:fin.", e.g. "urn:swift:xsd:fin.103.2010" has "xsd:" at 10, so
						// characters 18 to 20 give "imb103". The "mtmsg" and "screen" prefixes are
						// never copied into the main session, and namespaces that cannot be added
						// are skipped.
						if (prefix.equals("mt")) {
							int start = ns.indexOf("xsd:");
							prefix = "imb"+ ns.substring(start + 8, start+ 11);
						}
						if ( ! (prefix.equals("mtmsg")) && ! (prefix.equals("screen"))) {
							try {
								this.api.getNamespaces().addNamespace(new Namespace(ns,prefix,"",false));
							} catch (Exception e) { /* ignore namespaces that cannot be added */ }
						}
					}
				} catch (Exception e) {
					// stop processing if rechunking the NOTAG fails
				}
				// Returned whether or not rechunking succeeded; an exception leaves the node with
				// whatever content it had reached by then.
				return true;
			}
			if ( nodeName.equals("Block5")) {
				Node firstChild = w3cNode.getFirstChild();
				if (firstChild != null ) {
					// Only a structured Block5 is converted; one whose first child is text is left
					// as it is.
					if ( firstChild.getNodeType() != Node.TEXT_NODE ) {
						// The Block5 XML is parsed into a throw-away "Block5" model, which is then
						// exported as SWIFTFIN text to get the trailer string.
						MessageEditingAndValidationApi parsingMeAPI = new MessageEditingAndValidationApi(packageName);
						parsingMeAPI.newMessage("Block5", "", "");
						Document subDocument = ((W3CDom) parsingMeAPI.getDom()).getDocument();
						copyChildNodes(w3cNode,  subDocument.getFirstChild() , subDocument, false);
						XMLParserForW3CDom xmlParser = new XMLParserForW3CDom(parsingMeAPI, MessageEditingAndValidationUserExits.getUserExits(parsingMeAPI,packageName), true);
						Field modelRoot = parsingMeAPI.getDefinition();
						xmlParser.convertFromXMLToModel(subDocument.getFirstChild(), modelRoot,
								"/" + modelRoot.buildReference(parsingMeAPI,1));
						String body = parsingMeAPI.exportMessage("SWIFTFIN");
						deleteChildNodes(w3cNode);
						Node trailers = w3cDocument.createElementNS("urn:ibm:xsd:screen.2010","Trailers");
						w3cNode.appendChild(trailers);
						// Index 4 skips "{5:{", each trailer runs to the next '}', and +2 skips
						// "}{". In "{5:{A:1}{B:2}}" the trailers are "A:1" (up to index 7) and
						// "B:2" (index 9 to 12), after which index 14 equals the length and the
						// loop ends.
						int index = 4;
						while (index < body.length() ) {
							int endBrace = body.indexOf('}', index);
							String trailerText = body.substring(index,endBrace );
							Node trailer = w3cDocument.createElementNS("urn:ibm:xsd:screen.2010","Trailer");
							trailer.appendChild(w3cDocument.createTextNode(trailerText));
							trailers.appendChild(trailer);
							index = endBrace +2;
						}
					}
				}
				return true;
			}
			else if ((nodeName.equals("RetrievedMessage") && (namespace.indexOf("021") != -1)) ||
					(nodeName.equals("OriginalMessage") && (namespace.indexOf("096") != -1))) {
				// Set before the try so that the failure element can still hold the message text;
				// it stays empty if the failure comes before the text is read.
				String body="";
				
				try {

					MessageEditingAndValidationApi parsingMeAPI = new MessageEditingAndValidationApi(packageName);
					parsingMeAPI.saveObject("ComIbmDni:editorView","FormattedView");
					body = UserExits.getText(w3cNode);
					// The node is emptied before importing, so after a failed import the
					// RetrievedMessageFailure element is its only child, and convertFromModelToXML
					// later passes that text straight back.
					deleteChildNodes(w3cNode);
					parsingMeAPI.importMessage("SWIFTFIN", body);
					Document subDocument = ((W3CDom) parsingMeAPI.getDom()).getDocument();
					// Copies the parsed message using local names only and registers its
					// namespaces with userExits, turning "mt" prefixes into "imb" plus the message
					// part of the namespace.
					copyImbeddedChildNodes(subDocument, w3cNode, w3cDocument, true, parsingMeAPI.getNamespaces());
					
				} catch (Exception e) {
					Node failure = w3cDocument.createElementNS("urn:ibm:xsd:screen.2010","RetrievedMessageFailure");
					failure.appendChild(w3cDocument.createTextNode(body));
					w3cNode.appendChild(failure);
				}
				return true;
			} else {
				Node newChild = null;
				boolean buildIBMScreenNode = false;

				// special processing for F50a
				if (nodeName.indexOf("F50a") == 0) {
					Node child = w3cNode.getFirstChild();
					if (child != null) {
						String childName = child.getLocalName();
						
						boolean is50 = false;
						if (((namespace.indexOf("102") != -1) || (namespace.indexOf("103") != -1)||
								 (namespace.indexOf("202.COV") != -1) || (namespace.indexOf("205.COV") != -1) ||
								 (namespace.indexOf("910") != -1)) && 
								((childName.equals("F50A")) || (childName.equals("F50F")) || (childName.equals("F50K")))) {
							is50 = true;
						}
						boolean is50_fprime = false;
						if (((namespace.indexOf("101") != -1)) && 
								((childName.equals("F50F")) || (childName.equals("F50G")) || (childName.equals("F50H")))) {
							is50_fprime = true;
						}
						boolean is50fcp = false;
						if ((namespace.indexOf("210") != -1) &&
								((childName.equals("F50")) || (childName.equals("F50C")) || (childName.equals("F50F")))) {
							is50fcp = true;
						}
						if (is50 | is50_fprime | is50fcp) {
							buildIBMScreenNode = true;
							// change name of tag for F50F optional elements
							
							if ( childName.equals("F50F") ) {
								// F50F gets a "_2" suffix when PartyIdentifier exists without an
								// Account child; in every other case, including no
								// PartyIdentifier, it gets "_1". conversionFromIBMChildNodes
								// strips the suffix again.
								Node partyIdentifier = UserExits.getNamedChildNode(child, "PartyIdentifier");		
								Node account = UserExits.getNamedChildNode(partyIdentifier,"Account");
								if ( (partyIdentifier != null) && (account == null) ) {									
									childName = childName + "_2";
								} else {
									childName = childName + "_1";
								}
							}
							
							// create parent F50a wrapper node
							
							if (is50) {
								newChild = w3cDocument.createElementNS(
									"urn:ibm:xsd:screen.2010",
									"screen:IBMF50AFK");
							} else if (is50_fprime) {
								newChild = w3cDocument.createElementNS(
										"urn:ibm:xsd:screen.2010",
										"screen:IBMF50FGH");
							} else {
								newChild = w3cDocument.createElementNS(
										"urn:ibm:xsd:screen.2010",
										"screen:IBMF50wCF");
							}
							// The wrapper takes the option element's place in the F50a node, and
							// the detached option element becomes the node processed below. Its
							// IBM screen node goes inside an "IBMS" + name child of the wrapper,
							// which newChild now points to.
							w3cNode.replaceChild(newChild,child);
							
							// continue below with the wrapped field as node and its name,
							// placing the result inside the wrapper
							
							nodeName = childName;
							
							w3cNode = child;							
							Node tempChild = w3cDocument.createElementNS(
									"urn:ibm:xsd:screen.2010",
									"screen:IBMS" + nodeName);
							newChild.appendChild(tempChild);
							newChild = tempChild;
						}
				
					}
				}
				
				// select the fields that get an IBM screen node
				
				if (((nodeName.equals("F11R") || nodeName.equals("F11S")) && 
						((namespace.indexOf("195.") != -1) || (namespace.indexOf("196.") != -1) || 
								 (namespace.indexOf("295.") != -1) || (namespace.indexOf("296.") != -1) ||
								 (namespace.indexOf("395.") != -1) || (namespace.indexOf("396.") != -1) ||
								 (namespace.indexOf("495.") != -1) || (namespace.indexOf("496.") != -1) ||
								 (namespace.indexOf("595.") != -1) || (namespace.indexOf("596.") != -1) ||
								 (namespace.indexOf("695.") != -1) || (namespace.indexOf("696.") != -1) ||
								 (namespace.indexOf("795.") != -1) || (namespace.indexOf("796.") != -1) ||
								 (namespace.indexOf("895.") != -1) || (namespace.indexOf("896.") != -1) ||
								 (namespace.indexOf("995.") != -1) || (namespace.indexOf("996.") != -1)))  ||
								 (nodeName.equals("F22")) ||
								 ((nodeName.equals("F30G")) && (namespace.indexOf("350") != -1)) ||
								 (nodeName.equals("F42A")) ||
								 (nodeName.equals("F42D")) ||
								 (nodeName.equals("F50D")) ||
								 (nodeName.equals("F51A")) ||
								 (nodeName.equals("F51D")) ||
								 (nodeName.equals("F52A")) ||
								 (nodeName.equals("F52B")) ||
								 (nodeName.equals("F52D")) ||
								 (nodeName.equals("F53A")) ||
								 (nodeName.equals("F53B")) ||
								 (nodeName.equals("F53D")) ||
								 (nodeName.equals("F53J")) ||
								 (nodeName.equals("F54A")) ||
								 (nodeName.equals("F54B")) ||
								 (nodeName.equals("F54D")) ||
								 (nodeName.equals("F55A")) ||
								 (nodeName.equals("F55B")) ||
								 (nodeName.equals("F55D")) ||
								 (nodeName.equals("F56A")) ||
								 (nodeName.equals("F56B")) ||
								 (nodeName.equals("F56D")) ||
								 (nodeName.equals("F56J")) ||
								 (nodeName.equals("F57A")) ||
								 (nodeName.equals("F57B")) ||
								 (nodeName.equals("F57D")) ||
								 (nodeName.equals("F57J")) ||
								 (nodeName.equals("F58A")) ||
								 (nodeName.equals("F58B")) ||
								 (nodeName.equals("F58C")) ||
								 (nodeName.equals("F58D")) ||
								 (nodeName.equals("F58J"))) {
							// Fields listed here always get an IBM screen node, except F11R and
							// F11S, which need a 195/196-style namespace, and F30G, which needs a
							// namespace containing "350".
							buildIBMScreenNode = true;
				} else if ((nodeName.equals("F72")) && ((namespace
						.indexOf("102.") != -1)
						|| (namespace.indexOf("103.") != -1)
						|| (namespace.indexOf("104.") != -1)
						|| (namespace.indexOf("107.") != -1)
						|| (namespace.indexOf("200.") != -1)
						|| (namespace.indexOf("201.") != -1)
						|| (namespace.indexOf("202.") != -1)
						|| (namespace.indexOf("203.") != -1)
						|| (namespace.indexOf("204.") != -1)
						|| (namespace.indexOf("205.") != -1)
						|| (namespace.indexOf("206.") != -1)
						|| (namespace.indexOf("207.") != -1)						
						|| (namespace.indexOf("300.") != -1)
						|| (namespace.indexOf("303.") != -1)
						|| (namespace.indexOf("304.") != -1)
						|| (namespace.indexOf("305.") != -1)
						|| (namespace.indexOf("306.") != -1)
						|| (namespace.indexOf("320.") != -1)
						|| (namespace.indexOf("330.") != -1)
						|| (namespace.indexOf("340.") != -1)
						|| (namespace.indexOf("341.") != -1)
						|| (namespace.indexOf("350.") != -1)
						|| (namespace.indexOf("360.") != -1)
						|| (namespace.indexOf("361.") != -1)
						|| (namespace.indexOf("362.") != -1)
						|| (namespace.indexOf("364.") != -1)
						|| (namespace.indexOf("365.") != -1)
						|| (namespace.indexOf("405.") != -1)
						|| (namespace.indexOf("620.") != -1))) {
							// F72 gets a screen node only in the message types listed by the
							// namespace checks; conversionFromIBMChildNodes uses a shorter list
							// when it maps Narrative back.
							buildIBMScreenNode = true;
				} else if ((nodeName.equals("F77E")) ||
						(nodeName.equals("F82A")) ||
						(nodeName.equals("F82B")) ||
						(nodeName.equals("F82D")) ||
						(nodeName.equals("F82J")) ||
						(nodeName.equals("F83A")) ||
						(nodeName.equals("F83D")) ||
						(nodeName.equals("F83J")) ||
						(nodeName.equals("F84A")) ||
						(nodeName.equals("F84B")) ||
						(nodeName.equals("F84D")) ||
						(nodeName.equals("F84J")) ||
						(nodeName.equals("F85A")) ||
						(nodeName.equals("F85B")) ||
						(nodeName.equals("F85D")) ||
						(nodeName.equals("F85J")) ||
						(nodeName.equals("F86A")) ||
						(nodeName.equals("F86B")) ||
						(nodeName.equals("F86D")) ||
						(nodeName.equals("F86J")) ||
						(nodeName.equals("F87A")) ||
						(nodeName.equals("F87B")) ||
						(nodeName.equals("F87D")) ||
						(nodeName.equals("F87J")) ||
						(nodeName.equals("F88A")) ||
						(nodeName.equals("F88B")) ||
						(nodeName.equals("F88D")) ||
						(nodeName.equals("F88J"))) {
					buildIBMScreenNode = true;	
				} 
					
				// build the IBM screen node for the fields selected above

				if (buildIBMScreenNode) { 
					
					// The screen element is named "IBM" plus the field name, e.g.
					// "screen:IBMF52A", or "screen:IBMF50F_1" for the F50 option path.
					Element newElement = w3cDocument.createElementNS(
							"urn:ibm:xsd:screen.2010",
							"screen:IBM" + nodeName);
					if ( createIBMScreenNode(w3cNode, nodeName, newElement, w3cDocument) ) {
						
						// no problems creating node - either rules did not need to be applied
						// or they were applied successfully
						
						if ( newChild != null ) {
							// On the F50 path the result goes into the IBMS wrapper, and the
							// detached option element keeps its children; otherwise the field's
							// own children are replaced by the screen element.
							newChild.appendChild(newElement);
						} else {
							deleteChildNodes(w3cNode);
							w3cNode.appendChild(newElement);
						}
					} else {
						
						// problems creating node - give it a SWIFT name and flatten it
						
						newElement = w3cDocument.createElementNS("urn:ibm:xsd:screen.2010","screen:SWIFT" + nodeName);
						createSWIFTScreenNode(w3cNode, newElement, w3cDocument);
						if ( newChild != null ) {
							newChild.appendChild(newElement);
						} else {
							deleteChildNodes(w3cNode);
							w3cNode.appendChild(newElement);
						}
					}
				}
			}
		}
		return false;
	}
 
	/**
	 * Recursively recreates fromW3CNode's children under toW3CNode, keeping each element's own
	 * namespace. The lookup in namespaces must find a definition for every element namespace met.
	 * copyLocalNameOnly chooses local names and per-prefix registration with userExits; otherwise
	 * qualified names are kept except for "mt" elements.
	 */
	private void copyImbeddedChildNodes(Node fromW3CNode, Node toW3CNode, Document w3cDocument , boolean copyLocalNameOnly, Namespaces namespaces) throws LocException { 
		
		String nextNS;
		String newNodeName;
		
		short nodeType;
    	String thisNS = toW3CNode.getNamespaceURI();
    	
        Node fromChild = fromW3CNode.getFirstChild();
        while ( fromChild != null ) {
        	nodeType = fromChild.getNodeType();
        	if ( nodeType == Node.ELEMENT_NODE ) {
        		nextNS = fromChild.getNamespaceURI();
        		Namespace nsDefn = namespaces.getNamespaceDefinitionForNamespace(nextNS);
        		newNodeName = fromChild.getNodeName();
        		if ( copyLocalNameOnly ) {
        			newNodeName = fromChild.getLocalName();
        			String prefix = nsDefn.getPrefix();
        			if ( prefix.equals("mt") ) {
        				int start = nextNS.indexOf("xsd:");
        				// "mt" becomes "imb" plus everything from after "xsd:fin." up to ".2010",
        				// e.g. "urn:swift:xsd:fin.103.STP.2010" gives "imb103.STP". Prefixes that
        				// already contain "imb" are registered unchanged.
        				prefix = "imb"+ nextNS.substring(start + 8, nextNS.lastIndexOf(".2010"));
        				userExits.addNameSpace(nextNS, prefix);
        			} else if (prefix.indexOf("imb") != -1 ) {
        				userExits.addNameSpace(nextNS, prefix);
        			}
        		} else if (nsDefn.getPrefix().equals("mt") && (! thisNS.equals("originalNodeNameSpace"))) {
     				int start = nextNS.indexOf("xsd:");
    				// Here the prefix takes exactly three characters after "xsd:fin.", e.g.
    				// "imb103", and the element is copied under its local name.
    				String prefix = "imb"+ nextNS.substring(start + 8, start + 11);
    				userExits.addNameSpace(nextNS, prefix);
    				newNodeName = fromChild.getLocalName();
    			}
        		Node tempW3CNode = w3cDocument.createElementNS(nextNS, newNodeName);
        		// When the namespace changes from the target's, an explicit xmlns attribute with
        		// that namespace is added to the new element.
        		if ( ! nextNS.equals(toW3CNode.getNamespaceURI())) {
        			NamedNodeMap nodeMap = tempW3CNode.getAttributes();
        			Node namespaceAttr = w3cDocument.createAttribute("xmlns");
        			namespaceAttr.setNodeValue(nsDefn.getNamespace());
        			nodeMap.setNamedItem(namespaceAttr);
        		}
        		toW3CNode.appendChild(tempW3CNode);
        		copyImbeddedChildNodes(fromChild, tempW3CNode, w3cDocument, copyLocalNameOnly, namespaces);
        	} else if ( nodeType == Node.TEXT_NODE ) {
        		toW3CNode.appendChild(w3cDocument.createTextNode(fromChild.getNodeValue()));
        	} else if ( nodeType == Node.CDATA_SECTION_NODE) {
        		toW3CNode.appendChild(w3cDocument.createCDATASection(fromChild.getNodeValue()));
        	}
        	fromChild = fromChild.getNextSibling();
        }
	}
	/**
	 * Recursive deep copy of element, text and CDATA children into w3cDocument. With flatten set,
	 * an element whose local name is longer than and starts with "NodelessChoice" or
	 * "NodelessSequence" is not copied itself; its children go straight into the current target. A
	 * name exactly equal to either prefix is still copied.
	 */
	private void copyChildNodes(Node fromW3CNode, Node toW3CNode, Document w3cDocument , boolean flatten) throws LocException { 
		short nodeType;
		
        Node fromChild = fromW3CNode.getFirstChild();
        while ( fromChild != null ) {
        	nodeType = fromChild.getNodeType();
        	if ( nodeType == Node.ELEMENT_NODE ) {
        		String nextNS = fromChild.getNamespaceURI();
        		String nodeName = fromChild.getLocalName();
        		if ( flatten && ((( nodeName.length() > 14 ) && (nodeName.substring(0,14).equals("NodelessChoice"))) || 
        				         (( nodeName.length() > 16) && (nodeName.substring(0,16).equals("NodelessSequence"))))) {
        			copyChildNodes(fromChild, toW3CNode, w3cDocument, flatten);
        		} else {
        			Element tempW3CNode = w3cDocument.createElementNS(nextNS, nodeName);
        			toW3CNode.appendChild(tempW3CNode);
        			copyChildNodes(fromChild, tempW3CNode, w3cDocument, flatten);
        		}
        	} else if ( nodeType == Node.TEXT_NODE ) {
        		toW3CNode.appendChild(w3cDocument.createTextNode(fromChild.getNodeValue()));
        	} else if ( nodeType == Node.CDATA_SECTION_NODE) {
        		toW3CNode.appendChild(w3cDocument.createCDATASection(fromChild.getNodeValue()));
        	}
        	fromChild = fromChild.getNextSibling();
        }
	}

	/*
	 * If this method returns true the node must be selected in the model not flattened
	 */
	private boolean createIBMScreenNode(Node fromW3CNode,  String parentNodeName, Node toW3CNode, Document w3cDocument) {
		// Copies the field's subtree under toW3CNode as "screen:"-prefixed elements in the screen
		// namespace, renaming or splitting children according to parentNodeName. A false result,
		// from an unsplittable PartyIdentifier at any depth, passes up through every recursion
		// level so that the caller can fall back to createSWIFTScreenNode.
		short nodeType;
		
        Node fromChild = fromW3CNode.getFirstChild();
        while ( fromChild != null ) {
        	nodeType = fromChild.getNodeType();
        	if ( nodeType == Node.ELEMENT_NODE ) {
        		String nodeName = fromChild.getLocalName();
        		String nameToUse = "screen:"+nodeName;
        		
        		// Splits after four characters: "1234567890" gives SessionNumber "1234" and ISN
        		// "567890". A text of four characters or fewer gives only SessionNumber. Returning
        		// here skips any later children.
        		if ( (parentNodeName.equals("F11R") || parentNodeName.equals("F11S")) && (nodeName.equals("SessionNumberAndISN"))) {
        			String sessionAndISN = UserExits.getText(fromChild);
        			String sessionRight = "";
        			String sessionLeft = "";
        			
        			if ( sessionAndISN.length() > 4 ) { 
        			 	sessionLeft = sessionAndISN.substring(0, 4);
        			 	sessionRight = sessionAndISN.substring(4,sessionAndISN.length());
        			} else {
        				sessionLeft = sessionAndISN;
        			}
        			Node sessionChild = w3cDocument.createElementNS("urn:ibm:xsd:screen.2010","screen:SessionNumber");
                	toW3CNode.appendChild(sessionChild);
                	sessionChild.appendChild(w3cDocument.createTextNode(sessionLeft));
                	if ( sessionRight.length() > 0 ) {
                    	sessionChild = w3cDocument.createElementNS("urn:ibm:xsd:screen.2010","screen:ISN");
                    	toW3CNode.appendChild(sessionChild);
                    	sessionChild.appendChild(w3cDocument.createTextNode(sessionRight));
                	}
                	return true;
                	
        		} else if ( parentNodeName.equals("F72") ) {
        			// The 2010 model names are mapped back to the screen's Narrative and Line,
        			// reversing the renames in conversionFromIBMChildNodes.
        			if (nodeName.equals("NarrativeStructuredFormat")) {
        				nameToUse = "screen:Narrative";
        			} else if (nodeName.equals("FirstLine") || nodeName.equals("AdditionalLine")) {
            			nameToUse = "screen:Line";
            		}
        		} else if ((parentNodeName.equals("F53J") ||
        	   		parentNodeName.equals("F56J") ||
			   		parentNodeName.equals("F57J") ||
			   		parentNodeName.equals("F58J") ||
			   		parentNodeName.equals("F82J") ||
			   		parentNodeName.equals("F83J") ||
			   		parentNodeName.equals("F84J") ||
			   		parentNodeName.equals("F85J") ||
			   		parentNodeName.equals("F86J") ||
			   		parentNodeName.equals("F87J") ||
			   		parentNodeName.equals("F88J")) && 
			   		(	
			   				(nodeName.equals("FirstLine") || 	
			   				 nodeName.equals("AdditionalLine")))) {
        			nameToUse = "screen:Line";
        		} else if (parentNodeName.equals("F77E")) {
        			if ( nodeName.equals("Text1"))  {
        				nameToUse = "screen:Line";
        			} else if (nodeName.equals("Text2"))  {
        				// Text2 gets no element of its own; its lines go directly under toW3CNode
        				// beside the Text1 Line. Its result is returned at once, so no sibling
        				// after Text2 is processed.
        				return createIBMScreenNode(fromChild, parentNodeName, toW3CNode, w3cDocument );
        			}
        		} else if (parentNodeName.equals("F312")) {
        			// Every F312 child except BroadcastText becomes a Line.
        			if ( nodeName.equals("BroadcastText"))  {
        				nameToUse = "screen:BroadcastText";
        			} else {
            			nameToUse = "screen:Line";
            		}
        		}
        		
        		// Created and appended before the split logic below, so DCMark, AccountNumber and
        		// the F22 parts are placed inside this element.
        		Node tempW3CNode = w3cDocument.createElementNS("urn:ibm:xsd:screen.2010", nameToUse);
        		toW3CNode.appendChild(tempW3CNode);
        		
        		// split PartyIdentifier fields into DCMark and AccountNumber
        		
        		if (((parentNodeName.equals("F42A") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F50D") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F51A") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F52A") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F53A") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F54A") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F55A") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F56A") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F57A") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F58A") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F82A") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F83A") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F84A") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F85A") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F86A") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F87A") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F88A") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F52B") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F53B") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F54B") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F55B") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F56B") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F57B") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F58B") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F82B") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F84B") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F85B") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F86B") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F87B") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F88B") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F42D") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F51D") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F52D") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F53D") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F54D") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F55D") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F56D") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F57D") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F58D") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F82D") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F83D") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F84D") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F85D") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F86D") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F87D") && nodeName.equals("PartyIdentifier")) ||
						(parentNodeName.equals("F88D") && nodeName.equals("PartyIdentifier")))) {
        			// Rejected forms, which make the caller fall back, are empty text, text not
        			// starting with "/", "/" alone, and three characters ending in "/" such as
        			// "/D/". Otherwise "/C" or "/D" gives a DCMark only, "/D/123" gives DCMark "D"
        			// and AccountNumber "123", and "/123" gives AccountNumber "123".
        			String restTextString = UserExits.getText(fromChild);
        			if ( restTextString.length() == 0 ) {
        				return false;
        			}
        			if ( restTextString.charAt(0) != '/' ) {
        				return false;
        			}
        			if ( restTextString.equals("/") ) {
        				return false;
        			}
        			if (( restTextString.length() == 3 ) && ( restTextString.charAt(2) == '/' )) {
        				return false;
        			}
        			String left = "";
        			String right = "";
        			if (( restTextString.equals("/C") ) || ( restTextString.equals("/D") )) {
        				left = restTextString.substring(1,2);
        			} else if ((restTextString.length() >= 3) && (restTextString.charAt(2) == '/')) {
        				left = restTextString.substring(1,2);
        				right = restTextString.substring(3,restTextString.length());
        			} else if ( restTextString.length() <= 1) {
        				
        			} else {
        				right = restTextString.substring(1,restTextString.length());
        			}
        			if ( left.length() > 0 ) {
                    	Node dcMark = w3cDocument.createElementNS("urn:ibm:xsd:screen.2010","screen:DCMark");
                    	tempW3CNode.appendChild(dcMark);
                    	dcMark.appendChild(w3cDocument.createTextNode(left));
        			}
        			if ( right.length() > 0) {
                    	Node accountNumber = w3cDocument.createElementNS("urn:ibm:xsd:screen.2010","screen:AccountNumber");
                    	tempW3CNode.appendChild(accountNumber);
                    	accountNumber.appendChild(w3cDocument.createTextNode(right));
        			}
   				
        		} else if (((parentNodeName.equals("F22") && nodeName.equals("CommonReference")))) {
        			// extract BANKCODE(1)/LOCATIONCODE(1)/REFERENCECODE/BANKCODE(2)/LOCATIONCODE(2)
        			String wholeString = UserExits.getText(fromChild);
        			
        			// Cuts the text at offsets 4, 6, 10 and 14, and the last part takes the rest.
        			// "ABCDEF1234GHIJKL" gives "ABCD", "EF", "1234", "GHIJ" and "KL". Shorter text
        			// gives only the leading parts, e.g. "ABCDE" gives BankCode1 "ABCD" and
        			// LocationCode1 "E". Spaces added by pad stay in the parts.
        			if ( wholeString.length() > 0 ) {
        				String bankCode1 = "";
        				if ( wholeString.length() < 4 ) {
        					bankCode1 = wholeString.substring(0,wholeString.length());
        				} else {
        					bankCode1 = wholeString.substring(0,4);
        				}
                    	Node bankCode1Node = w3cDocument.createElementNS("urn:ibm:xsd:screen.2010","screen:BankCode1");
                    	tempW3CNode.appendChild(bankCode1Node);
                    	bankCode1Node.appendChild(w3cDocument.createTextNode(bankCode1));      
        			}
        			if ( wholeString.length() > 4 ) {
        				String locationCode1 = "";
        				if ( wholeString.length() < 6 ) {
        					locationCode1 = wholeString.substring(4,wholeString.length());
        				} else {
        					locationCode1 = wholeString.substring(4,6);
        				}
                   		Node locationCode1Node = w3cDocument.createElementNS("urn:ibm:xsd:screen.2010","screen:LocationCode1");
                    	tempW3CNode.appendChild(locationCode1Node);
                    	locationCode1Node.appendChild(w3cDocument.createTextNode(locationCode1));      
        			}
					if ( wholeString.length() > 6 ) {
	    				String referenceCode = "";
	    				if ( wholeString.length() < 10 ) {
	    					referenceCode = wholeString.substring(6,wholeString.length());
	    				} else {
	    					referenceCode = wholeString.substring(6,10);
	    				}
	                	Node referenceCodeNode = w3cDocument.createElementNS("urn:ibm:xsd:screen.2010","screen:ReferenceCode");
	                	tempW3CNode.appendChild(referenceCodeNode);  
	                	referenceCodeNode.appendChild(w3cDocument.createTextNode(referenceCode));
					}
					if ( wholeString.length() > 10 ) {
	    				String bankCode2 = "";
	    				if ( wholeString.length() < 14 ) {
	    					bankCode2 = wholeString.substring(10,wholeString.length());
	    				} else {
	    					bankCode2 = wholeString.substring(10,14);
	    				}
	                	Node bankCode2Node = w3cDocument.createElementNS("urn:ibm:xsd:screen.2010","screen:BankCode2");
	                	tempW3CNode.appendChild(bankCode2Node);  
	                	bankCode2Node.appendChild(w3cDocument.createTextNode(bankCode2));
					}
					if ( wholeString.length() > 14 ) {
	    				String locationCode2 = wholeString.substring(14,wholeString.length());
	                	Node locationCode2Node = w3cDocument.createElementNS("urn:ibm:xsd:screen.2010","screen:LocationCode2");
	                	tempW3CNode.appendChild(locationCode2Node);  
	                	locationCode2Node.appendChild(w3cDocument.createTextNode(locationCode2));
					}        			
        		} else if ((parentNodeName.equals("F72") && (nodeName.equals("Line1") || nodeName.equals("Line2to6")))) {
        			// Joins the line's components into one SWIFT text: Code becomes "/code/",
        			// Narrative1 becomes "//" plus its text, and any other component is appended
        			// as is. Code "ACC" followed by a narrative "X" gives "/ACC/X".
        			Node lineComponent = fromChild.getFirstChild();
        			StringBuffer lineString = new StringBuffer();
        			while (lineComponent != null ) {
            	    	if ( lineComponent.getNodeType() == Node.ELEMENT_NODE) {
            	    		String componentName = lineComponent.getLocalName();
            	    		String componentValue = UserExits.getText(lineComponent);
            	    		if (componentName.equals("Code")) {
            	    			lineString.append("/" + componentValue +"/");
            	    		} else if ( componentName.equals("Narrative1")) {
            	    			lineString.append("//" + componentValue );
            	    		} else  {
            	    			lineString.append(componentValue);
            	    		}
            	    	}
            	   		lineComponent = lineComponent.getNextSibling();
        			}
       			    tempW3CNode.appendChild(w3cDocument.createTextNode(lineString.toString()));        		
        		} else if (!(createIBMScreenNode(fromChild, parentNodeName, tempW3CNode, w3cDocument) )) {
        			return false;
        		}
        			
        	} else if ( nodeType == Node.TEXT_NODE ) {
        		String fieldVal = fromChild.getNodeValue();
        		if ( fieldVal == null ) {
        			fieldVal = "";
        		}
        		// Splits the F30G value at the first "/". "X/Y" gives StartDate "X" and EndDate
        		// "Y", "X/" gives an empty EndDate element, and "X" gives StartDate only.
        		// Returning true here means later siblings of this text are not copied.
        		if (parentNodeName.equals("F30G")) {
        			int index = fieldVal.indexOf('/');
        			String startDate = null;
        			String endDate = null;
        			if ( index == -1 ) {
        				startDate = fieldVal;
        			} else {
        				startDate = fieldVal.substring(0,index);
        				if ( index + 1 == fieldVal.length() ) {
        					endDate = "";
        				} else {
        					endDate = fieldVal.substring(index+1,fieldVal.length());
        				}		        				
        			}
                	Node newChild = w3cDocument.createElementNS("urn:ibm:xsd:screen.2010", "screen:StartDate");
                	toW3CNode.appendChild(newChild);
                	newChild.appendChild(w3cDocument.createTextNode(startDate));
                	if ( endDate != null ) {
    	            	newChild = w3cDocument.createElementNS("urn:ibm:xsd:screen.2010", "screen:EndDate");
    	            	toW3CNode.appendChild(newChild);
    	            	newChild.appendChild(w3cDocument.createTextNode(endDate));
                	}
                	return true;
                	
        		}
        		toW3CNode.appendChild(w3cDocument.createTextNode(fieldVal));
        	} else if ( nodeType == Node.CDATA_SECTION_NODE) {
        		toW3CNode.appendChild(w3cDocument.createCDATASection(fromChild.getNodeValue()));
        	}
        	fromChild = fromChild.getNextSibling();
        }
		return true;		
	}
	
	/**
	 * Fallback copy of the whole subtree into the screen namespace, prefixing each local name with
	 * "screen:" and copying text and CDATA unchanged, with no renames or splits.
	 */
	private void createSWIFTScreenNode(Node fromW3CNode,  Node toW3CNode, Document w3cDocument) {
		short nodeType;
		
        Node fromChild = fromW3CNode.getFirstChild();
        while ( fromChild != null ) {
        	nodeType = fromChild.getNodeType();
        	if ( nodeType == Node.ELEMENT_NODE ) {
        		String nodeName = fromChild.getLocalName();
        		Element tempW3CNode = w3cDocument.createElementNS("urn:ibm:xsd:screen.2010", "screen:" + nodeName);
        		toW3CNode.appendChild(tempW3CNode);
        		createSWIFTScreenNode(fromChild, tempW3CNode, w3cDocument);
        	} else if ( nodeType == Node.TEXT_NODE ) {
        		toW3CNode.appendChild(w3cDocument.createTextNode(fromChild.getNodeValue()));
        	} else if ( nodeType == Node.CDATA_SECTION_NODE) {
        		toW3CNode.appendChild(w3cDocument.createCDATASection(fromChild.getNodeValue()));
        	}
        	fromChild = fromChild.getNextSibling();
        }
	}
	private void deleteChildNodes(Node parent) {
		Node child = parent.getFirstChild();
		while (child != null) {
			Node oldChild = child;
			// The next sibling is read before removal, because a removed node no longer links to
			// its former siblings.
			child = child.getNextSibling();
			parent.removeChild(oldChild);
		}
	}
	
	/**
	 * Right-pads s with spaces to padSize and returns longer or equal strings unchanged, e.g.
	 * pad("AB", 4) gives "AB  " and pad("ABCDE", 4) gives "ABCDE"; a padSize of zero or less
	 * returns s as is.
	 */
	public String pad(String s, int padSize ) {
	    if(s.length() >= padSize){
	        return s;
	    }
	    StringBuilder sb = new StringBuilder(s);
	    while(sb.length() != padSize){
	        sb.append(" ");
	    }
	    return sb.toString();
	}
}
