/*
 * Runs a full translation on the fixture query.xml and then reopens the .m2q. The two input
 * entries must come back byte for byte, and one new translated/oracle.xml entry must appear. That
 * entry holds renamed references, the rstamp colors and the rebuilt structure of Person.
 */
package mads.querytranslator.translator;

import static mads.querytranslator.translator.Fixture.values;
import static mads.querytranslator.translator.Fixture.xpath;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;

/** The translation job end to end: fixture .m2q, shipped driver, result written back. */
public class TranslationTest {

	@Test
	public void writesTranslatedQueryIntoM2q() throws Exception {
		byte[] query = Files.readAllBytes(Paths.get(Fixture.DIR + "query.xml"));
		File m2q = Fixture.pack(new String(query, "UTF-8"));
		// The packed schema bytes are read before translating, so they can be compared after the
		// file has been rewritten.
		byte[] schema = (byte[]) Fixture.entries(m2q).get("schema.mur2");

		// The constructor alone runs the translation and writes it back, and the listener ignores
		// every progress message.
		new TranslatorCore(m2q.getPath(), Fixture.DRIVER, msg -> {});

		Map entries = Fixture.entries(m2q);
		// The three entries are query.xml, schema.mur2 and the new translated entry, so nothing is
		// dropped or duplicated.
		assertEquals(3, entries.size());
		assertArrayEquals(query, (byte[]) entries.get("query.xml"));
		assertArrayEquals(schema, (byte[]) entries.get("schema.mur2"));
		Document out = Fixture.document((byte[]) entries.get("translated/oracle.xml"));

		assertEquals("PERSON_T", xpath(out, "//operand/objectref/@name"));
		assertEquals("PERSON_T", xpath(out, "//pathref/objectref/@name"));
		assertEquals("NAME", xpath(out, "//pathref/attributeref/@name"));

		// XPath count returns a number, which evaluate gives back as the string "2".
		assertEquals("2", xpath(out, "count(/query/resultdata/rstampcolor)"));
		// values joins the red, green and blue attributes with spaces, so "255 0 0" is the color
		// of s1.
		assertEquals("255 0 0", values(out, "//rstampcolor[@id='s1']", "red", "green", "blue"));
		assertEquals("0 255 0", values(out, "//rstampcolor[@id='s2']", "red", "green", "blue"));

		// The predicate pins both the MADS name and the oraclename, so a wrong entity gives empty
		// values.
		String entity = "/query/resultdata/structure/entity[@name='Person'][@oraclename='PERSON_T']";
		assertEquals("string NAME", values(out, entity + "/attribute[@name='name']", "type", "oraclename"));
		assertEquals("integer AGE", values(out, entity + "/attribute[@name='age']", "type", "oraclename"));
		assertEquals("multivalued PHONES", values(out, entity + "/attribute[@name='phones']", "type", "oraclename"));
		// The multivalued phones attribute holds a nested values attribute named PHONES_item.
		assertEquals("string PHONES_item", values(out, entity + "/attribute[@name='phones']/attribute[@name='values']", "type", "oraclename"));
		assertEquals("date BIRTH", values(out, entity + "/attribute[@name='birth']", "type", "oraclename"));
	}
}
