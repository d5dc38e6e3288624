/*
 * Stand-in for the message framework's API of one message package, which is not part of this
 * project. It holds one message as a W3C document, imports and exports it as SWIFT FIN text or
 * XML, calls the package's user exits in the formatted view, keeps the message's namespaces and
 * the objects saved by name, and loads an object never saved from the class-path resource of
 * that name.
 */
package com.ibm.dni.msgval;

import com.ibm.dni.msgval.dom.W3CDom;
import com.ibm.dni.msgval.general.Namespace;
import com.ibm.dni.msgval.general.Namespaces;
import com.ibm.dni.msgval.general.ValidationMessages;
import com.ibm.dni.msgval.msgdefs.Field;
import com.ibm.dni.msgval.parser.line.LineParserWithW3CDom;
import com.ibm.dni.msgval.parser.xml.XMLParserForW3CDom;
import com.ibm.dnp.nlsutil.LocException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MessageEditingAndValidationApi {

	private static final String MTMSG = "urn:swift:xsd:mtmsg.2010";

	private String packageName;
	private Map<String, Object> objects = new HashMap<String, Object>();
	private Namespaces namespaces = new Namespaces();
	private Document document;

	public MessageEditingAndValidationApi(String packageName) {
		this.packageName = packageName;
		namespaces.getNamespaces().add(new Namespace(MTMSG, "mtmsg", "", false));
		namespaces.getNamespaces().add(new Namespace("urn:ibm:xsd:screen.2010", "screen", "", false));
	}

	public void saveObject(String name, Object value) {
		objects.put(name, value);
	}

	public Object getObject(String name) throws LocException {
		if (!objects.containsKey(name)) {
			InputStream in = getClass().getClassLoader().getResourceAsStream(name);
			if (in == null) {
				throw error("No object or resource " + name);
			}
			try (in) {
				objects.put(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw error("Resource " + name + " cannot be read: " + e.getMessage());
			}
		}
		return objects.get(name);
	}

	public void newMessage(String root, String messageFormat, String messageId) throws LocException {
		document = newDocument();
		document.appendChild(document.createElementNS(MTMSG, root));
	}

	public void importMessage(String format, String text) throws LocException {
		if (format.equals("SWIFTFIN")) {
			Document parsed = newDocument();
			new LineParserWithW3CDom(this, packageName).parse(text, parsed);
			document = parsed;
		} else if (format.equals("XML")) {
			try {
				document = builder().parse(new InputSource(new StringReader(text)));
			} catch (SAXException | IOException e) {
				throw error("XML does not parse: " + e.getMessage());
			}
			dropWhiteSpace(document.getDocumentElement());
			Field modelRoot = getDefinition();
			new XMLParserForW3CDom(this, MessageEditingAndValidationUserExits.getUserExits(this, packageName), false)
					.convertFromXMLToModel(document.getDocumentElement(), modelRoot, "/" + modelRoot.buildReference(this, 1));
		} else {
			throw error("No import format " + format);
		}
	}

	/*
	 * White-space-only text between elements is dropped.
	 */
	private static void dropWhiteSpace(Node node) {
		Node child = node.getFirstChild();
		while (child != null) {
			Node next = child.getNextSibling();
			if ((child.getNodeType() == Node.TEXT_NODE) && child.getNodeValue().trim().isEmpty()
					&& ((child.getPreviousSibling() instanceof Element) || (next instanceof Element))) {
				node.removeChild(child);
			} else {
				dropWhiteSpace(child);
			}
			child = next;
		}
	}

	public String exportMessage(String format) throws LocException {
		if (format.equals("SWIFTFIN")) {
			return new LineParserWithW3CDom(this, packageName).write(document);
		} else if (!format.equals("XML")) {
			throw error("No export format " + format);
		}
		Document exported = newDocument();
		MessageEditingAndValidationUserExits userExits = null;
		if ("FormattedView".equals(objects.get("ComIbmDni:editorView"))) {
			userExits = MessageEditingAndValidationUserExits.getUserExits(this, packageName);
		}
		copy(document, exported, exported, userExits);
		try {
			StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(exported), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw error("XML cannot be written: " + e.getMessage());
		}
	}

	/*
	 * Copies each element under its parent's copy; in the formatted view the exit comes next,
	 * and the element's children are copied only where it returned false.
	 */
	private static void copy(Node node, Node copyParent, Document exported, MessageEditingAndValidationUserExits userExits) throws LocException {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element copy = exported.createElementNS(child.getNamespaceURI(), child.getNodeName());
				copyParent.appendChild(copy);
				if ((userExits == null) || !userExits.convertFromModelToXML(child, copy, exported)) {
					copy(child, copy, exported, userExits);
				}
			} else if (child instanceof Text) {
				copyParent.appendChild(exported.importNode(child, false));
			}
		}
	}

	public W3CDom getDom() {
		return new W3CDom(document);
	}

	public Namespaces getNamespaces() {
		return namespaces;
	}

	public Field getDefinition() {
		return new Field(document.getDocumentElement().getLocalName());
	}

	private static Document newDocument() throws LocException {
		return builder().newDocument();
	}

	private static DocumentBuilder builder() throws LocException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw error("No XML parser: " + e.getMessage());
		}
	}

	private static ParseException error(String what) {
		Object[] parms = { what };
		return new ParseException(ValidationMessages.ERROR_PROGRAMMING_ERROR_1, parms, 0);
	}
}
