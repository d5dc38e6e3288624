/*
 * Checks the SWIFT FIN 2010 package's conversions end to end through the API: each test builds an
 * XML FinMessage from string templates, imports it in the formatted view through a fresh API, then
 * inspects the live model, the re-parsed export, or both. Lookups go by local name in any
 * namespace and take the first match in document order, so each fixture holds just one element of
 * each name it asserts on. Tests that edit the model before exporting rely on the model document
 * being the one the next export reads. The cases cover screen parts, F50a wrappers, block 5
 * trailers, NOTAG rechunking, embedded FIN messages and the exceptions raised on bad input.
 */
package com.ibm.dni.msgval.swiftFin2010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.dni.msgval.MessageEditingAndValidationApi;
import com.ibm.dni.msgval.ParseException;
import com.ibm.dnp.nlsutil.LocException;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Each test runs the way the framework runs the package: the formatted view,
 * importMessage("XML", ...) and exportMessage("XML").
 */
public class ConvertDocumentTest {

	/**
	 * Namespace the formatted view's own elements, such as IBMF22 and Trailers, are expected to
	 * carry.
	 */
	private static final String SCREEN = "urn:ibm:xsd:screen.2010";
	/**
	 * Namespace of a Document rebuilt from NOTAG lines or an embedded message whose MT is 103.
	 */
	private static final String MT103 = "urn:swift:xsd:fin.103.2010";

	/**
	 * A 16-character F22, an F82A party identifier with a D/C mark and an F87A without one, a
	 * two-line F72, and a block 5 with a valued CHK and an empty TNG, so that one fixture serves
	 * several tests.
	 */
	private static final String MT300 = message("300",
			"<F20>FXREF0001</F20>"
			+ "<F22><CommonReference>BANKLO1234BNKBXY</CommonReference></F22>"
			+ "<F82A><PartyIdentifier>/D/12345</PartyIdentifier><IdentifierCode>BANKBEBB</IdentifierCode></F82A>"
			+ "<F87A><PartyIdentifier>/12345</PartyIdentifier><IdentifierCode>BANKDEFF</IdentifierCode></F87A>"
			+ "<F72><FirstLine>/BNF/BY PHONE</FirstLine><AdditionalLine>//TO MR SMITH</AdditionalLine></F72>",
			"<Block5><CHK>ABC123</CHK><TNG/></Block5>");

	/**
	 * Block 2 content "I103BANKDEFFXXXXN" names MT 103 through characters 1 to 3. Block 4 must
	 * open and close with CRLF, and "BANKBEBB" on its own line continues F52A.
	 */
	private static final String EMBEDDED_FIN = "{1:F01BANKBEBBAXXX0000000000}{2:I103BANKDEFFXXXXN}{4:\r\n"
			+ ":20:REF1\r\n:32A:100101USD1,00\r\n:52A:/D/123\r\nBANKBEBB\r\n-}{5:{CHK:ABC}}";

	/**
	 * The mt argument selects the block 4 Document's namespace, fin.<mt>.2010; block5 is inserted
	 * verbatim, and "" gives a message without one.
	 */
	private static String message(String mt, String fields, String block5) {
		return "<FinMessage xmlns=\"urn:swift:xsd:mtmsg.2010\"><Block4><Document xmlns=\"urn:swift:xsd:fin." + mt
				+ ".2010\">" + fields + "</Document></Block4>" + block5 + "</FinMessage>";
	}

	/**
	 * An MT195 whose F11S names the original MT and whose NOTAG holds five lines; only the last
	 * line varies, so a test can choose between a line the MT's rules parse and one they reject.
	 */
	private static String mt195(String mtNumber, String lastLine) {
		return message("195", "<F20>REF195</F20>"
				+ "<F11a><F11S><MTNumber>" + mtNumber + "</MTNumber><Date>100101</Date>"
				+ "<SessionNumberAndISN>1234567890</SessionNumberAndISN></F11S></F11a>"
				+ "<NOTAGa><NOTAG><Line>:20:ORIGREF</Line><Line>:32A:100101USD1,00</Line>"
				+ "<Line>:50K:/12345</Line><Line>JOHN DOE</Line><Line>" + lastLine + "</Line></NOTAG></NOTAGa>", "");
	}

	/**
	 * The view object is saved before import. The stub's exportMessage calls the user exits only
	 * when this object equals "FormattedView"; without it, export would copy the formatted model
	 * unchanged.
	 */
	private static MessageEditingAndValidationApi formatted(String xml) throws LocException {
		MessageEditingAndValidationApi api = new MessageEditingAndValidationApi("com/ibm/dni/msgval/swiftFin2010");
		api.saveObject("ComIbmDni:editorView", "FormattedView");
		api.importMessage("XML", xml);
		return api;
	}

	/**
	 * This is the live model, so edits made through it reach the next exportMessage call.
	 */
	private static Document model(MessageEditingAndValidationApi api) {
		return api.getDom().getDocument();
	}

	/**
	 * Parsing must be namespace-aware: otherwise getLocalName gives null and the "*" lookups below
	 * find nothing.
	 */
	private static Document exported(MessageEditingAndValidationApi api) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(api.exportMessage("XML"))));
	}

	/**
	 * item(0) is null when no element matches, so text() then throws a NullPointerException
	 * instead of failing an assertion.
	 */
	private static Node element(Document document, String localName) {
		return document.getElementsByTagNameNS("*", localName).item(0);
	}

	private static String text(Document document, String localName) {
		return element(document, localName).getTextContent();
	}

	private static int count(Document document, String localName) {
		return document.getElementsByTagNameNS("*", localName).getLength();
	}

	// Fields to the formatted view and back

	@Test
	public void fieldsAreSplitIntoScreenParts() throws Exception {
		Document view = model(formatted(MT300));
		assertEquals(SCREEN, element(view, "IBMF22").getNamespaceURI());
		assertEquals("BANK|LO|1234|BNKB|XY", text(view, "BankCode1") + "|" + text(view, "LocationCode1") + "|"
				+ text(view, "ReferenceCode") + "|" + text(view, "BankCode2") + "|" + text(view, "LocationCode2"));
		// F82A "/D/12345" and F87A "/12345" each yield an AccountNumber, but only F82A yields a
		// DCMark, "D"; the first AccountNumber in document order belongs to F82A.
		assertEquals(2, count(view, "AccountNumber"));
		assertEquals(1, count(view, "DCMark"));
		assertEquals("D", text(view, "DCMark"));
		assertEquals("12345", text(view, "AccountNumber"));
		// F72 is expected as exactly two children, and the additional line becomes a Line element.
		assertEquals(2, element(view, "IBMF72").getChildNodes().getLength());
		assertEquals("//TO MR SMITH", element(view, "IBMF72").getLastChild().getTextContent());
		assertEquals("Line", element(view, "IBMF72").getLastChild().getLocalName());
	}

	@Test
	public void formattedViewExportsThePlainMessage() throws Exception {
		Document plain = exported(formatted(MT300));
		// Export must leave none of the formatted view's IBM elements behind.
		assertEquals(0, count(plain, "IBMF22") + count(plain, "IBMF82A") + count(plain, "IBMF72"));
		assertEquals("BANKLO1234BNKBXY", text(plain, "CommonReference"));
		assertEquals("/D/12345", text(plain, "PartyIdentifier"));
		// F87A's first child is expected to be its PartyIdentifier, restored as "/12345".
		assertEquals("/12345", element(plain, "F87A").getFirstChild().getTextContent());
		assertEquals("/BNF/BY PHONE", text(plain, "FirstLine"));
		assertEquals("//TO MR SMITH", text(plain, "AdditionalLine"));
	}

	@Test
	public void partyIdentifierThatCannotBeSplitFallsBackToSwiftField() throws Exception {
		// "/D/" carries a D/C mark but no account. The field is expected to stay whole as
		// SWIFTF57A, with no IBMF57A, and to export unchanged.
		MessageEditingAndValidationApi api = formatted(message("300",
				"<F57A><PartyIdentifier>/D/</PartyIdentifier><IdentifierCode>BANKGB22</IdentifierCode></F57A>", ""));
		assertEquals(0, count(model(api), "IBMF57A"));
		assertEquals("/D/", element(model(api), "SWIFTF57A").getFirstChild().getTextContent());
		assertEquals("/D/", text(exported(api), "PartyIdentifier"));
	}

	@Test
	public void shortCommonReferenceSplitsIntoFewerPartsAndIsPaddedBack() throws Exception {
		// "BANKL" yields "BANK" and "L" and no ReferenceCode. On export it is padded with spaces
		// back to the 16 characters of a full reference such as "BANKLO1234BNKBXY".
		MessageEditingAndValidationApi api = formatted(message("300",
				"<F22><CommonReference>BANKL</CommonReference></F22>", ""));
		assertEquals("BANK", text(model(api), "BankCode1"));
		assertEquals("L", text(model(api), "LocationCode1"));
		assertEquals(0, count(model(api), "ReferenceCode"));
		assertEquals("BANKL           ", text(exported(api), "CommonReference"));
	}

	@Test
	public void f30gSplitsIntoStartDateAndOptionalEndDate() throws Exception {
		// The slash separates the two dates; a value without one yields only StartDate and exports
		// as it came in.
		MessageEditingAndValidationApi api = formatted(message("350", "<F30G>20100101/20100131</F30G>", ""));
		assertEquals("20100131", text(model(api), "EndDate"));
		assertEquals("20100101/20100131", text(exported(api), "F30G"));
		api = formatted(message("350", "<F30G>20100101</F30G>", ""));
		assertEquals("20100101", text(model(api), "StartDate"));
		assertEquals(0, count(model(api), "EndDate"));
		assertEquals("20100101", text(exported(api), "F30G"));
	}

	@Test
	public void padFillsUpToTheWidthAndKeepsLongerText() {
		// Built with a null api, null exits and a null package name; pad is expected to work
		// without any of them.
		ConvertDocument convertDocument = new ConvertDocument(null, null, null);
		// Spaces are added up to the width: "AB" becomes "AB  ". Text longer than the width,
		// "ABCDE" against 4, is kept whole rather than cut.
		assertEquals("AB  ", convertDocument.pad("AB", 4));
		assertEquals("ABCDE", convertDocument.pad("ABCDE", 4));
	}

	// The F50a choice

	@Test
	public void f50aChoiceIsWrappedByMessageType() throws Exception {
		// In MT103, F50K is expected to sit three levels deep under F50a: IBMF50AFK, then
		// IBMSF50K, then IBMF50K.
		MessageEditingAndValidationApi api = formatted(message("103",
				"<F50a><F50K><Account>/12345</Account><NameAndAddress>JOHN DOE</NameAndAddress></F50K></F50a>", ""));
		Node wrapper = element(model(api), "F50a").getFirstChild();
		assertEquals("IBMF50AFK", wrapper.getLocalName());
		assertEquals("IBMSF50K", wrapper.getFirstChild().getLocalName());
		assertEquals("IBMF50K", wrapper.getFirstChild().getFirstChild().getLocalName());
		// The exported F50K's text content joins its Account and NameAndAddress children, so
		// substring(6) skips the six characters of "/12345".
		assertEquals("JOHN DOE", text(exported(api), "F50K").substring(6));
	}

	@Test
	public void f50fIsNamedByItsPartyIdentifier() throws Exception {
		// The wrapper name depends on both the MT and the PartyIdentifier's child. Code in MT101
		// gives IBMF50FGH with IBMF50F_2; Account in MT210 gives IBMF50wCF with IBMF50F_1.
		MessageEditingAndValidationApi api = formatted(message("101",
				"<F50a><F50F><PartyIdentifier><Code>CUST</Code></PartyIdentifier></F50F></F50a>", ""));
		assertEquals("IBMF50FGH", element(model(api), "F50a").getFirstChild().getLocalName());
		assertEquals(1, count(model(api), "IBMF50F_2"));
		assertEquals("CUST", text(exported(api), "F50F"));
		api = formatted(message("210",
				"<F50a><F50F><PartyIdentifier><Account>/12345</Account></PartyIdentifier></F50F></F50a>", ""));
		assertEquals("IBMF50wCF", element(model(api), "F50a").getFirstChild().getLocalName());
		assertEquals(1, count(model(api), "IBMF50F_1"));
		assertEquals("/12345", text(exported(api), "Account"));
	}

	// Block 5 trailers

	@Test
	public void block5TrailersBecomeTrailerElements() throws Exception {
		// Block 5's trailers are expected as a single Trailers element with one child per trailer,
		// each holding "TAG:value"; the empty TNG becomes "TNG:".
		Node trailers = element(model(formatted(MT300)), "Block5").getFirstChild();
		assertEquals(SCREEN, trailers.getNamespaceURI());
		assertEquals("Trailers", trailers.getLocalName());
		assertEquals("CHK:ABC123", trailers.getFirstChild().getTextContent());
		assertEquals("TNG:", trailers.getLastChild().getTextContent());
	}

	@Test
	public void trailersExportAsBlock5() throws Exception {
		// On export each "TAG:value" becomes an element TAG again, and "TNG:" becomes a TNG with
		// empty text.
		Document plain = exported(formatted(MT300));
		assertEquals(0, count(plain, "Trailers"));
		assertEquals("ABC123", text(plain, "CHK"));
		assertEquals("", text(plain, "TNG"));
	}

	@Test
	public void trailerWithoutTagGivesInvalidTrailersException() throws Exception {
		MessageEditingAndValidationApi api = formatted(MT300);
		// "CHKABC" has no colon, so export cannot split it into a tag and a value.
		element(model(api), "Trailer").setTextContent("CHKABC");
		try {
			api.exportMessage("XML");
			fail();
		} catch (LocException e) {
			// Only the key at the start of the message is pinned, not any parameters that follow
			// it.
			assertTrue(e.getMessage().startsWith(SwiftValidationMessages.ERROR_FIN2010_INVALID_TRAILERS_0));
		}
	}

	// NOTAG of the n95/n96 messages

	@Test
	public void notagIsRechunkedWithTheRulesOfTheMtInF11S() throws Exception {
		// F11S names 103, so the NOTAG lines are expected to be parsed with MT103's rules. The
		// continuation line "JOHN DOE" joins F50K after CRLF, and "1234567890" splits into a
		// 4-digit session number and a 6-digit ISN.
		Document view = model(formatted(mt195("103", ":71A:OUR")));
		assertEquals("1234", text(view, "SessionNumber"));
		assertEquals("567890", text(view, "ISN"));
		Node document = element(view, "NOTAGa").getFirstChild();
		assertEquals(MT103, document.getNamespaceURI());
		assertEquals("/12345\r\nJOHN DOE", text(view, "F50K"));
		// The rebuilt fields must keep the order of the NOTAG lines.
		assertEquals("F20 F32A F50K F71A", document.getChildNodes().item(0).getLocalName() + " "
				+ document.getChildNodes().item(1).getLocalName() + " " + document.getChildNodes().item(2).getLocalName()
				+ " " + document.getChildNodes().item(3).getLocalName());
	}

	@Test
	public void rechunkedNotagExportsAsNotagLines() throws Exception {
		Document plain = exported(formatted(mt195("103", ":71A:OUR")));
		assertEquals("1234567890", text(plain, "SessionNumberAndISN"));
		// Only block 4's Document remains, which shows the rebuilt Document was turned back into
		// NOTAG lines.
		assertEquals(1, count(plain, "Document"));
		assertEquals(":20:ORIGREF|:32A:100101USD1,00|:50K:/12345|JOHN DOE|:71A:OUR", lines(plain));
	}

	@Test
	public void notagStaysWhereTheMtHasNoRulesOrALineDoesNotParse() throws Exception {
		// MT999 has no rules, and ":99Z:" is a tag MT103's rules do not list; in both cases NOTAG
		// is expected unchanged in the model and in the export.
		String[][] cases = { { "999", ":71A:OUR" }, { "103", ":99Z:X" } };
		for (String[] notag : cases) {
			MessageEditingAndValidationApi api = formatted(mt195(notag[0], notag[1]));
			String expected = ":20:ORIGREF|:32A:100101USD1,00|:50K:/12345|JOHN DOE|" + notag[1];
			assertEquals(expected, lines(model(api)));
			assertEquals(expected, lines(exported(api)));
		}
	}

	/**
	 * Joins the text of each child of the first NOTAG with "|"; any text node among the children
	 * would count as a line too.
	 */
	private static String lines(Document document) {
		StringBuilder sb = new StringBuilder();
		for (Node line = element(document, "NOTAG").getFirstChild(); line != null; line = line.getNextSibling()) {
			sb.append(sb.length() > 0 ? "|" : "").append(line.getTextContent());
		}
		return sb.toString();
	}

	// Embedded messages of MT021 and MT096

	private static String embedded(String mt, String name, String fin) {
		// CR is written as the character reference &#13; because an XML parser turns a literal
		// CRLF into LF, while a reference keeps the CR that the FIN text needs.
		return message(mt, "<F20>REF" + mt + "</F20><" + name + ">" + fin.replace("\r", "&#13;") + "</" + name + ">", "");
	}

	@Test
	public void embeddedMessageIsParsedIntoAMessageTree() throws Exception {
		// An MT021 RetrievedMessage is expected to become a FinMessage tree with Block1, 2, 4 and
		// 5. Its fields are in the MT103 namespace, which is declared with the prefix "imb103".
		MessageEditingAndValidationApi api = formatted(embedded("021", "RetrievedMessage", EMBEDDED_FIN));
		Node finMessage = element(model(api), "RetrievedMessage").getFirstChild();
		assertEquals("FinMessage", finMessage.getLocalName());
		assertEquals("Block1 Block2 Block4 Block5", finMessage.getChildNodes().item(0).getLocalName() + " "
				+ finMessage.getChildNodes().item(1).getLocalName() + " " + finMessage.getChildNodes().item(2).getLocalName()
				+ " " + finMessage.getChildNodes().item(3).getLocalName());
		assertEquals(MT103, element(model(api), "F52A").getNamespaceURI());
		assertEquals("/D/123\r\nBANKBEBB", text(model(api), "F52A"));
		assertEquals("ABC", text(model(api), "CHK"));
		assertEquals("imb103", api.getNamespaces().getNamespaceDefinitionForNamespace(MT103).getPrefix());
	}

	@Test
	public void embeddedMessageTreeExportsAsFinText() throws Exception {
		MessageEditingAndValidationApi api = formatted(embedded("096", "OriginalMessage", EMBEDDED_FIN));
		assertEquals("FinMessage", element(model(api), "OriginalMessage").getFirstChild().getLocalName());
		// The export must reproduce the FIN text exactly, CRLFs included.
		assertEquals(EMBEDDED_FIN, text(exported(api), "OriginalMessage"));
	}

	@Test
	public void embeddedMessageThatFailsIsKeptOrReported() throws Exception {
		// "NO TAG" is a block 4 line that is neither a field nor a continuation of one, so the
		// embedded text cannot be parsed.
		String unparsable = EMBEDDED_FIN.replace(":20:REF1", "NO TAG");
		MessageEditingAndValidationApi api = formatted(embedded("021", "RetrievedMessage", unparsable));
		// Text that fails to parse is expected to be kept verbatim in RetrievedMessageFailure and
		// exported back unchanged.
		assertEquals(unparsable, text(model(api), "RetrievedMessageFailure"));
		assertEquals(unparsable, text(exported(api), "RetrievedMessage"));

		api = formatted(embedded("021", "RetrievedMessage", EMBEDDED_FIN));
		Node block4 = element(model(api), "RetrievedMessage").getFirstChild().getChildNodes().item(2);
		assertEquals("Block4", block4.getLocalName());
		// Removing Block4 from the parsed tree before export is expected to make the export throw
		// a ParseException with the programming-error key.
		block4.getParentNode().removeChild(block4);
		try {
			api.exportMessage("XML");
			fail();
		} catch (ParseException e) {
			assertTrue(e.getMessage().startsWith("ERROR_PROGRAMMING_ERROR_1"));
		}
	}
}
