/*
 * Selects the Student object once before all tests and shares the resulting Document, which the
 * tests read through the STUDENT path. Other tests translate their own queries: two selections
 * that must fail, and a projection on Person. One test builds a StructureEntity directly, using
 * the shared document only to create its XML.
 */
package mads.querytranslator.translator.oracle;

import static mads.querytranslator.translator.Fixture.values;
import static mads.querytranslator.translator.Fixture.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import mads.querytranslator.translator.Fixture;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Result structures built by ObjectRebuild, ObjectParser and TemporalAttrParser. */
public class ObjectRebuildTest {

	/**
	 * Pins both the MADS name and the oraclename, so a match also proves the entity was renamed.
	 */
	private static final String STUDENT = "/query/resultdata/structure/entity[@name='Student'][@oraclename='STUDENT_T']";

	private static Document student;

	@BeforeClass
	public static void selectStudents() throws Exception {
		student = Fixture.translate(select("o2"));
	}

	/**
	 * Builds a selection with an empty selection element over one objectref, so the result
	 * structure is the whole object.
	 */
	private static String select(String id) {
		return "<query><algebraexpression><unaryoperator><selection/></unaryoperator>"
				+ "<operand><objectref id=\"" + id + "\"/></operand></algebraexpression></query>";
	}

	@Test
	public void entityTakesOnlyItsOwnRstamps() throws Exception {
		// Student's own rstampref is s2; its attribute address also names s1
		assertEquals("s2", xpath(student, STUDENT + "[count(rstamp)=1]/rstamp/@id"));
	}

	@Test
	public void failureInObjectOrSuperTypeFailsTranslation() throws Exception {
		// the lifecycle of Garage has no translated element; Shed inherits it
		assertThrows(NullPointerException.class, () -> Fixture.translate(select("o4")));
		// Shed (o5) must fail too, which the test expects to come only through the lifecycle it
		// inherits from Garage.
		assertThrows(NullPointerException.class, () -> Fixture.translate(select("o5")));
	}

	@Test
	public void removeAttributeRemovesTheNamedAttribute() throws Exception {
		StructureEntity entity = new StructureEntity("Person", "PERSON_T");
		// The entity is built directly, with no translation, to test removal alone.
		entity.addAttribute("name", StructureAttribute.STRING, "NAME");
		entity.addAttribute("age", StructureAttribute.INTEGER, "AGE");
		entity.removeAttribute("name");
		Element xml = entity.createXMLRepresentation(student);
		// After name is removed, only age remains, giving a count of 1 and the name age.
		assertEquals("1 age", xpath(xml, "count(attribute)") + " " + xpath(xml, "attribute/@name"));
	}

	@Test
	public void inheritsAttributesOfSuperType() throws Exception {
		// Student inherits name and phones from Person, keeping Person's oraclenames.
		assertEquals("string NAME", values(student, STUDENT + "/attribute[@name='name']", "type", "oraclename"));
		assertEquals("multivalued PHONES", values(student, STUDENT + "/attribute[@name='phones']", "type", "oraclename"));
	}

	@Test
	public void buildsComplexAttribute() throws Exception {
		String info = STUDENT + "/attribute[@name='info']";
		// A complex attribute keeps its nested attributes, each with its own type and oraclename.
		assertEquals("complex INFO", values(student, info, "type", "oraclename"));
		assertEquals("string SCHOOL", values(student, info + "/attribute[@name='school']", "type", "oraclename"));
	}

	@Test
	public void splitsIntervalIntoStartAndEndDates() throws Exception {
		String stay = STUDENT + "/attribute[@name='stay']";
		// The interval stay becomes a complex attribute with two date parts, TSTART and TEND.
		assertEquals("complex STAY", values(student, stay, "type", "oraclename"));
		assertEquals("date TSTART", values(student, stay + "/attribute[@name='start']", "type", "oraclename"));
		assertEquals("date TEND", values(student, stay + "/attribute[@name='end']", "type", "oraclename"));
	}

	@Test
	public void buildsLifecycleAndGeometry() throws Exception {
		// The lifecycle nests an item of type multivalued_item. The item holds an order SEQ and a
		// complex LC_VALUES, which holds a status and a PERIOD interval.
		String item = STUDENT + "/attribute[@name='lifecycle'][@type='lifecycle'][@oraclename='LIFECYCLE']"
				+ "/attribute[@name='lifecycle_item'][@type='multivalued_item'][@oraclename='LIFECYCLE_item']";
		assertEquals("order SEQ", values(student, item + "/attribute[@name='sequence']", "type", "oraclename"));
		String value = item + "/attribute[@name='sequence-values'][@type='complex'][@oraclename='LC_VALUES']";
		assertEquals("string STATUS", values(student, value + "/attribute[@name='status']", "type", "oraclename"));
		String interval = value + "/attribute[@name='interval'][@type='interval'][@oraclename='PERIOD']";
		assertEquals("date TSTART", values(student, interval + "/attribute[@name='start']", "type", "oraclename"));
		assertEquals("date TEND", values(student, interval + "/attribute[@name='end']", "type", "oraclename"));
		assertEquals("geo SHAPE", values(student, STUDENT + "/attribute[@name='geometry']", "type", "oraclename"));
	}

	@Test
	public void buildsOneAttributePerRenamedDeclaration() throws Exception {
		String address = STUDENT + "/attribute[@name='address'][@type='string']";
		// Address appears twice, once per renamed declaration, and each copy carries only the
		// rstamp of its own representation.
		assertEquals("2", xpath(student, "count(" + address + ")"));
		assertEquals("s1", xpath(student, address + "[@oraclename='ADDRESS_WINTER'][count(rstamp)=1]/rstamp/@id"));
		assertEquals("s2", xpath(student, address + "[@oraclename='ADDRESS_SUMMER'][count(rstamp)=1]/rstamp/@id"));
	}

	@Test
	public void projectionKeepsListedAttributesAndRstamps() throws Exception {
		// Attribute a1 is limited to rstamp s1, while a3 is listed with no rstampref.
		Document out = Fixture.translate("<query><algebraexpression><unaryoperator><projection>"
				+ "<attributeref id=\"a1\"><rstampref id=\"s1\"/></attributeref><attributeref id=\"a3\"/>"
				+ "</projection></unaryoperator><operand><objectref id=\"o1\"/></operand></algebraexpression></query>");
		String person = "/query/resultdata/structure/entity[@oraclename='PERSON_T']";
		// Only the two projected attributes remain on Person.
		assertEquals("2", xpath(out, "count(" + person + "/attribute)"));
		assertEquals("s1", xpath(out, person + "/attribute[@name='name'][count(rstamp)=1]/rstamp/@id"));
		// a3, listed without an rstampref, keeps two rstamps, so the test expects it to keep all
		// of its representations.
		assertEquals("2", xpath(out, "count(" + person + "/attribute[@name='phones']/rstamp)"));
	}
}
