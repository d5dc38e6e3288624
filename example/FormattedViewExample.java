import com.ibm.dni.msgval.MessageEditingAndValidationApi;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Does the framework host's part for the SWIFT FIN 2010 package: imports the SWIFT XML file
 * named by the first argument in the formatted view, prints the formatted document, then the
 * plain SWIFT XML exported from it.
 */
public class FormattedViewExample {

	public static void main(String[] args) throws Exception {
		MessageEditingAndValidationApi api = new MessageEditingAndValidationApi("com/ibm/dni/msgval/swiftFin2010");
		api.saveObject("ComIbmDni:editorView", "FormattedView");
		api.importMessage("XML", new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(api.getDom().getDocument()), new StreamResult(System.out));
		System.out.println();
		System.out.println(api.exportMessage("XML"));
	}
}
