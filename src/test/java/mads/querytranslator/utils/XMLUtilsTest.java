package mads.querytranslator.utils;

import static org.junit.Assert.assertThrows;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Checks that applyChildElementsFunction accepts only a public void method taking Object and
 * Element on its origin, and throws IllegalArgumentException otherwise. An XMLUtils built from a
 * Class needs an instance from getNewInstance before a call succeeds.
 */
public class XMLUtilsTest {

	/**
	 * visit has the accepted shape, count returns int, and named takes a String context; each
	 * wrong shape must be refused.
	 */
	public static class Origin {
		public void visit(Object context, Element element) {
		}

		public int count(Object context, Element element) {
			return 0;
		}

		public void named(String context, Element element) {
		}
	}

	/**
	 * The single pathref child means the named method runs for one element.
	 */
	private static Element parent() throws Exception {
		Element parent = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("query");
		parent.appendChild(parent.getOwnerDocument().createElement("pathref"));
		return parent;
	}

	@Test
	public void methodThatIsNotPublicVoidObjectElementIsRefused() throws Exception {
		XMLUtils xmlUtils = new XMLUtils(new Origin());
		Element parent = parent();
		assertThrows(IllegalArgumentException.class, () -> xmlUtils.applyChildElementsFunction(parent, null, "count"));
		assertThrows(IllegalArgumentException.class, () -> xmlUtils.applyChildElementsFunction(parent, null, "named"));
		// A name with no method at all fails the same way as a wrong signature.
		assertThrows(IllegalArgumentException.class, () -> xmlUtils.applyChildElementsFunction(parent, null, "missing"));
		xmlUtils.applyChildElementsFunction(parent, null, "visit");
	}

	@Test
	public void instanceBuiltFromClassNeedsGetNewInstance() throws Exception {
		XMLUtils xmlUtils = new XMLUtils(Origin.class);
		Element parent = parent();
		// Built from the class alone, the call fails with a RuntimeException.
		assertThrows(RuntimeException.class, () -> xmlUtils.applyChildElementsFunction(parent, null, "visit"));
		xmlUtils.getNewInstance(new Origin()).applyChildElementsFunction(parent, null, "visit");
	}
}
