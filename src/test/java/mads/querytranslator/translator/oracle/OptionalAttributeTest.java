/*
 * Translates queries that define variables over paths and then refer to them, and checks which
 * variables the translation keeps. Variables over an optional attribute or a geometry attribute
 * are dropped, and each pathref that used them gets the translated path itself. A variable over a
 * mandatory attribute stays. For role paths, only the variable through a mandatory role survives.
 */
package mads.querytranslator.translator.oracle;

import static mads.querytranslator.translator.Fixture.xpath;
import static org.junit.Assert.assertEquals;

import mads.querytranslator.translator.Fixture;

import org.junit.Test;
import org.w3c.dom.Document;

public class OptionalAttributeTest {

	/**
	 * Wraps the given steps in a pathref inside a named variable element.
	 */
	private static String variable(String name, String path) {
		return "<variable name=\"" + name + "\"><pathref>" + path + "</pathref></variable>";
	}

	@Test
	public void replacesOptionalAttributeAndGeometryVariablesByTheirValue() throws Exception {
		Document out = Fixture.translate("<query>"
				+ variable("optional", "<objectref id=\"o1\"/><attributeref id=\"a2\"/>")
				+ variable("mandatory", "<objectref id=\"o1\"/><attributeref id=\"a1\"/>")
				+ variable("geometry", "<objectref id=\"o2\"/><attributeref id=\"g1\"/>")
				+ "<pathref><variableref name=\"optional\"/></pathref>"
				+ "<pathref><variableref name=\"mandatory\"/></pathref>"
				+ "<pathref><variableref name=\"geometry\"/></pathref></query>");
		assertEquals("1", xpath(out, "count(//variable)"));
		assertEquals("mandatory", xpath(out, "//variable/@name"));
		// The first pathref referred to the optional variable and now holds its path directly,
		// renamed to PERSON_T and AGE.
		assertEquals("objectref:PERSON_T attributeref:AGE", Fixture.steps(out, "/query/pathref[1]"));
		// A variable over a mandatory attribute is left as a reference.
		assertEquals("variableref:mandatory", Fixture.steps(out, "/query/pathref[2]"));
		assertEquals("objectref:STUDENT_T attributeref:SHAPE", Fixture.steps(out, "/query/pathref[3]"));
	}

	@Test
	public void removesOptionalRoleVariables() throws Exception {
		Document out = Fixture.translate("<query>"
				+ variable("roleThenObject", "<objectref id=\"o1\"/><roleref id=\"ro1\"/><objectref id=\"o3\"/>")
				+ variable("roleThenRole", "<objectref id=\"o3\"/><roleref id=\"ro2\"/><roleref id=\"ro1\"/>")
				+ variable("mandatoryRole", "<objectref id=\"o1\"/><roleref id=\"ro3\"/><objectref id=\"o3\"/>")
				+ "</query>");
		// Both variables through optional roles are removed, whether the role is followed by an
		// object or by another role.
		assertEquals("1", xpath(out, "count(//variable)"));
		assertEquals("mandatoryRole", xpath(out, "//variable/@name"));
	}
}
