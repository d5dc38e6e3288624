/*
 * Stand-in for the message framework's FIN line parser: FIN text to the plain message model
 * and back. Blocks 1, 2 and 3 keep their text, block 4 holds a Document in
 * urn:swift:xsd:fin.<MT>.2010 with an element F<tag> for each field, and block 5 an element
 * for each trailer. Where the package holds rules for the MT, a field tag they do not list does
 * not parse.
 */
package com.ibm.dni.msgval.parser.line;

import com.ibm.dni.msgval.MessageEditingAndValidationApi;
import com.ibm.dni.msgval.ParseException;
import com.ibm.dni.msgval.general.Namespace;
import com.ibm.dni.msgval.general.ValidationMessages;
import com.ibm.dnp.nlsutil.LocException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LineParserWithW3CDom {

	private static final String MTMSG = "urn:swift:xsd:mtmsg.2010";
	private static final Pattern FIELD_LINE = Pattern.compile(":(\\d{2}[A-Z]?):(.*)");
	private static final Pattern FIELD_NAME = Pattern.compile("F\\d+[A-Z]?");

	private MessageEditingAndValidationApi api;
	private String packageName;

	public LineParserWithW3CDom(MessageEditingAndValidationApi api, String packageName) {
		this.api = api;
		this.packageName = packageName;
	}

	/*
	 * Parses the FIN text into the empty document. A text that is one block alone gets that
	 * block as its root, any other a FinMessage holding the blocks.
	 */
	public void parse(String text, Document document) throws LocException {
		List<Element> blocks = new ArrayList<Element>();
		String mtNumber = null;
		int pos = 0;
		while (pos < text.length()) {
			if ((pos + 3 > text.length()) || (text.charAt(pos) != '{') || ("12345".indexOf(text.charAt(pos + 1)) == -1) || (text.charAt(pos + 2) != ':')) {
				throw error("No block starts at offset " + pos);
			}
			char id = text.charAt(pos + 1);
			int start = pos + 3;
			int end = (id == '4') ? text.indexOf("-}", start) : closingBrace(text, start);
			if (end == -1) {
				throw error("Block " + id + " is not closed");
			}
			String content = text.substring(start, end);
			Element block = document.createElementNS(MTMSG, "Block" + id);
			if (id == '4') {
				if (mtNumber == null) {
					throw error("Block 4 comes without a block 2 that names the MT");
				}
				parseFields(content, mtNumber, document, block);
			} else if (id == '5') {
				parseTrailers(content, document, block);
			} else {
				block.appendChild(document.createTextNode(content));
			}
			if ((id == '2') && (content.length() >= 4)) {
				mtNumber = content.substring(1, 4);
			}
			blocks.add(block);
			pos = (id == '4') ? end + 2 : end + 1;
		}
		if (blocks.size() == 1) {
			document.appendChild(blocks.get(0));
		} else {
			Element root = document.createElementNS(MTMSG, "FinMessage");
			for (Element block : blocks) {
				root.appendChild(block);
			}
			document.appendChild(root);
		}
	}

	private static int closingBrace(String text, int start) {
		int depth = 1;
		for (int i = start; i < text.length(); i++) {
			if (text.charAt(i) == '{') {
				depth++;
			} else if ((text.charAt(i) == '}') && (--depth == 0)) {
				return i;
			}
		}
		return -1;
	}

	/*
	 * Each line ":tag:value" starts a field, and a line that does not start with ':' joins the
	 * field before it after CRLF.
	 */
	private void parseFields(String content, String mtNumber, Document document, Element block) throws LocException {
		String namespace = "urn:swift:xsd:fin." + mtNumber + ".2010";
		if (api.getNamespaces().getNamespaceDefinitionForNamespace(namespace) == null) {
			api.getNamespaces().addNamespace(new Namespace(namespace, "mt", "", false));
		}
		List<String> rules = null;
		try {
			rules = Arrays.asList(((String) api.getObject(packageName + "/fin." + mtNumber + ".2010")).trim().split("\\s+"));
		} catch (LocException e) {
			// no rules for this MT in the package
		}
		String[] lines = content.split("\r?\n", -1);
		if ((lines.length < 2) || (lines[0].length() > 0) || (lines[lines.length - 1].length() > 0)) {
			throw error("Block 4 does not start and end with a line break");
		}
		Element documentNode = document.createElementNS(namespace, "mt:Document");
		block.appendChild(documentNode);
		Element field = null;
		for (int i = 1; i < lines.length - 1; i++) {
			Matcher line = FIELD_LINE.matcher(lines[i]);
			if (line.matches()) {
				if ((rules != null) && !rules.contains(line.group(1))) {
					throw error("Field " + line.group(1) + " is not in MT" + mtNumber);
				}
				field = document.createElementNS(namespace, "mt:F" + line.group(1));
				field.setTextContent(line.group(2));
				documentNode.appendChild(field);
			} else if ((field != null) && !lines[i].startsWith(":")) {
				field.setTextContent(field.getTextContent() + "\r\n" + lines[i]);
			} else {
				throw error("Line " + lines[i] + " of block 4 is no field");
			}
		}
	}

	/*
	 * Each trailer {TAG:value} becomes an element TAG with the value as its text.
	 */
	private static void parseTrailers(String content, Document document, Element block) throws LocException {
		int pos = 0;
		while (pos < content.length()) {
			int end = content.indexOf('}', pos);
			int colon = content.indexOf(':', pos);
			if ((content.charAt(pos) != '{') || (end == -1) || (colon <= pos + 1) || (colon > end)) {
				throw error("No trailer at offset " + pos + " of block 5");
			}
			Element trailer = document.createElementNS(MTMSG, content.substring(pos + 1, colon));
			trailer.setTextContent(content.substring(colon + 1, end));
			block.appendChild(trailer);
			pos = end + 1;
		}
	}

	/*
	 * Writes the document as FIN text: a root that is a block alone gives that block.
	 */
	public String write(Document document) {
		StringBuilder sb = new StringBuilder();
		Element root = document.getDocumentElement();
		if (root.getLocalName().startsWith("Block")) {
			writeBlock(root, sb);
		} else {
			for (Node block = root.getFirstChild(); block != null; block = block.getNextSibling()) {
				if (block.getNodeType() == Node.ELEMENT_NODE) {
					writeBlock(block, sb);
				}
			}
		}
		return sb.toString();
	}

	private static void writeBlock(Node block, StringBuilder sb) {
		String id = block.getLocalName().substring(5);
		sb.append('{').append(id).append(':');
		if (id.equals("4")) {
			sb.append("\r\n");
			writeFields(block, sb);
			sb.append('-');
		} else if (id.equals("5")) {
			for (Node trailer = block.getFirstChild(); trailer != null; trailer = trailer.getNextSibling()) {
				if (trailer.getNodeType() == Node.ELEMENT_NODE) {
					sb.append('{').append(trailer.getLocalName()).append(':').append(trailer.getTextContent()).append('}');
				}
			}
		} else {
			sb.append(block.getTextContent());
		}
		sb.append('}');
	}

	/*
	 * A line for each field met walking the node; other elements, such as F50a or NOTAGa, are
	 * walked into.
	 */
	private static void writeFields(Node node, StringBuilder sb) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if (FIELD_NAME.matcher(child.getLocalName()).matches()) {
				sb.append(':').append(child.getLocalName().substring(1)).append(':').append(value(child)).append("\r\n");
			} else {
				writeFields(child, sb);
			}
		}
	}

	/*
	 * A field's value is its text, or its child elements' values joined by CRLF.
	 */
	private static String value(Node node) {
		List<String> values = new ArrayList<String>();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				values.add(value(child));
			}
		}
		return values.isEmpty() ? node.getTextContent() : String.join("\r\n", values);
	}

	private static ParseException error(String what) {
		Object[] parms = { what };
		return new ParseException(ValidationMessages.ERROR_PROGRAMMING_ERROR_1, parms, 0);
	}
}
