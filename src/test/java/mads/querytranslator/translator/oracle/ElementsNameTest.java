/*
 * Translates one query that holds domain, method and path references, and checks that each one
 * takes its name from the translated schema. For the attribute with rstamp s2, the name comes from
 * the declaration of that representation.
 */
package mads.querytranslator.translator.oracle;

import static mads.querytranslator.translator.Fixture.xpath;
import static org.junit.Assert.assertEquals;

import mads.querytranslator.translator.Fixture;

import org.junit.Test;
import org.w3c.dom.Document;

public class ElementsNameTest {

	@Test
	public void takesNamesOfTranslatedSchema() throws Exception {
		Document out = Fixture.translate("<query><domainref id=\"d4\"/><methodref id=\"m1\"/>"
				+ "<pathref><objectref id=\"o2\"/><attributeref id=\"a5\"><rstampref id=\"s2\"/></attributeref></pathref></query>");
		assertEquals("INTERVAL_T", xpath(out, "//domainref/@name"));
		assertEquals("GET_AGE", xpath(out, "//methodref/@name"));
		assertEquals("STUDENT_T", xpath(out, "//objectref/@name"));
		// renamed per representation: the newname of the declaration that follows rstamp s2
		assertEquals("ADDRESS_SUMMER", xpath(out, "//attributeref/@name"));
	}
}
