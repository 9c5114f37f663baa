/*
 * Each test wraps one path in a query, translates it with the fixture, and compares the child
 * steps of the resulting pathref as tag:name. The cases cover variable and alias references that
 * pass through, isa references to a supertype, roles and relations that become attribute steps,
 * and the error for a path ending in a role.
 */
package mads.querytranslator.translator.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;

import mads.querytranslator.translator.Fixture;
import mads.querytranslator.translator.QueryTranslationException;

import org.junit.Test;
/** Path translation, run with the shipped driver on the fixture schema. */
public class PathTranslationTest {

	/** Translates a query holding one path and lists the translated path as tag:name. */
	private static String translatePath(String path) throws Exception {
		// Fixture.steps lists only the element children of the first pathref the XPath selects.
		return Fixture.steps(Fixture.translate("<query><pathref>" + path + "</pathref></query>"), "/query/pathref");
	}

	@Test
	public void keepsVariableAndAliasReferences() throws Exception {
		// variableref and aliasref keep their names; only attributeref a1 is renamed, to NAME.
		assertEquals("variableref:p aliasref:q attributeref:NAME",
				translatePath("<variableref name=\"p\"/><aliasref name=\"q\"/><attributeref id=\"a1\"/>"));
	}

	@Test
	public void isaObjectBecomesReferenceToSuperType() throws Exception {
		// The isaobjectref nested in o2 expands into the step IS_PERSON followed by the supertype
		// PERSON_T, before the attribute.
		assertEquals("attributeref:IS_PERSON objectref:PERSON_T attributeref:NAME",
				translatePath("<objectref id=\"o2\"><isaobjectref id=\"o1\" name=\"Person\"/></objectref><attributeref id=\"a1\"/>"));
	}

	@Test
	public void roleFollowedByObjectBecomesRoleAttribute() throws Exception {
		// A role between two objects turns into the attribute CARS, and the target object stays a
		// separate step.
		assertEquals("objectref:PERSON_T attributeref:CARS objectref:CAR_T",
				translatePath("<objectref id=\"o1\"/><roleref id=\"ro1\"/><objectref id=\"o3\"/>"));
	}

	@Test
	public void roleToRelationTranslatedIntoObjectType() throws Exception {
		assertEquals("objectref:PERSON_T attributeref:DRIVES",
				translatePath("<objectref id=\"o1\"/><roleref id=\"ro3\"/><relationref id=\"r2\"/>"));
	}

	@Test
	public void roleOverAbsorbedRelationToRole() throws Exception {
		// Going through the absorbed relation r1 gives the same steps as the direct role, so the
		// relation leaves no step.
		assertEquals("objectref:PERSON_T attributeref:CARS objectref:CAR_T",
				translatePath("<objectref id=\"o1\"/><roleref id=\"ro1\"/><relationref id=\"r1\"/><roleref id=\"ro2\"/><objectref id=\"o3\"/>"));
	}

	@Test
	public void roleToAbsorbedRelation() throws Exception {
		// From the car side, a path that ends on the absorbed relation becomes the attribute CARS.
		assertEquals("objectref:CAR_T attributeref:CARS",
				translatePath("<objectref id=\"o3\"/><roleref id=\"ro2\"/><relationref id=\"r1\"/>"));
	}

	@Test
	public void pathEndingWithRoleFails() throws Exception {
		// The QueryTranslationException arrives wrapped in an InvocationTargetException, the
		// wrapper that a reflective Method.invoke throws, so getCause unwraps it.
		Throwable cause = assertThrows(InvocationTargetException.class,
				() -> translatePath("<objectref id=\"o1\"/><roleref id=\"ro1\"/>")).getCause();
		assertTrue(cause instanceof QueryTranslationException);
		assertEquals("A path can not end with a role reference.", cause.getMessage());
	}
}
