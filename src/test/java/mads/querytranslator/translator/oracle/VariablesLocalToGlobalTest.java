/*
 * Translates a selection whose elementary predicate declares a variable, and checks that the
 * declaration moves out of the predicate. It must become the first child of the enclosing
 * selection, ahead of the formula.
 */
package mads.querytranslator.translator.oracle;

import static mads.querytranslator.translator.Fixture.xpath;
import static org.junit.Assert.assertEquals;

import mads.querytranslator.translator.Fixture;

import org.junit.Test;
import org.w3c.dom.Document;

public class VariablesLocalToGlobalTest {

	@Test
	public void movesVariableOfPredicateToEnclosingSelection() throws Exception {
		Document out = Fixture.translate("<query><algebraexpression><unaryoperator><selection><formula><elementarypredicate>"
				+ "<variable name=\"n\"><pathref><objectref id=\"o1\"/><attributeref id=\"a1\"/></pathref></variable>"
				+ "<pathref><variableref name=\"n\"/></pathref>"
				+ "</elementarypredicate></formula></selection></unaryoperator>"
				+ "<operand><objectref id=\"o1\"/></operand></algebraexpression></query>");
		assertEquals("0", xpath(out, "count(//elementarypredicate/variable)"));
		// The filter *[1][self::variable] requires the first child of selection to be the variable
		// n.
		assertEquals("n", xpath(out, "//selection/*[1][self::variable]/@name"));
		assertEquals("formula", xpath(out, "name(//selection/*[2])"));
	}
}
