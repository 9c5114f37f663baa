/*
 * Writes small driver files that wrap the given XML in a driver element. Each test packs a fixed
 * one-path query with the fixture schema and runs TranslatorCore, collecting progress messages in
 * order through reports::add. The tests check the order in which rules run and the DOCTYPE set by
 * OutputDTD. They also check three failures: an unknown rule class, a write-back that fails, and a
 * driver with no matching translated schema, which must leave the .m2q unchanged.
 */
package mads.querytranslator.translator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** How TranslatorCore reads a driver (RuleSet) and fails. */
public class TranslatorCoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String QUERY = "<query><pathref><objectref id=\"o1\"/></pathref></query>";

	/**
	 * The file name counts, because the fixture schema only holds translated/oracle.xml. The last
	 * test shows that the same driver under another name fails.
	 */
	private String driver(String fileName, String content) throws Exception {
		File driver = tmp.newFile(fileName);
		Files.write(driver.toPath(), ("<driver>" + content + "</driver>").getBytes("UTF-8"));
		return driver.getPath();
	}

	private File translate(String driver, List reports) throws Exception {
		File m2q = Fixture.pack(QUERY);
		new TranslatorCore(m2q.getPath(), driver, reports::add);
		return m2q;
	}

	/**
	 * OutputCreator is listed last with priority 0, and the two rules with priority 2 follow in
	 * their listed order.
	 */
	@Test
	public void appliesLowerPrioritiesFirstAndOneBlocInDocumentOrder() throws Exception {
		List reports = new ArrayList();
		translate(driver("oracle.xml", "<ApplicableRule ref=\"oracle.RepresentationColors\" priority=\"2\"/>"
				+ "<ApplicableRule ref=\"oracle.ElementsName\" priority=\"2\"/>"
				+ "<ApplicableRule ref=\"oracle.OutputCreator\" priority=\"0\"/>"), reports);
		// Skips any messages logged before translation starts. If that message were missing,
		// indexOf would give -1 and start would be 0.
		int start = reports.indexOf("Beginning translation...") + 1;
		// The four messages must be: OutputCreator first, then RepresentationColors, then
		// ElementsName, then the write-back.
		assertEquals(Arrays.asList("Creating output tags...", "Getting RStamps Colors...",
				"Doing name translation for query elements.", "Writing translation..."), reports.subList(start, start + 4));
	}

	@Test
	public void outputDtdBecomesDoctypeOfTranslatedQuery() throws Exception {
		File m2q = translate(driver("oracle.xml", "<OutputDTD uri=\"oracle-query.dtd\"/>"
				+ "<ApplicableRule ref=\"oracle.OutputCreator\" priority=\"0\"/>"), new ArrayList());
		String out = new String((byte[]) Fixture.entries(m2q).get("translated/oracle.xml"), "ISO-8859-1");
		// The whole output is passed as the failure message, so a missing DOCTYPE shows what was
		// written instead.
		assertTrue(out, out.contains("<!DOCTYPE query SYSTEM \"oracle-query.dtd\">"));
	}

	@Test
	public void ruleNamingNoClassFails() throws Exception {
		String driver = driver("oracle.xml", "<ApplicableRule ref=\"oracle.NoSuchRule\" priority=\"0\"/>");
		// The test expects the ClassNotFoundException for the unknown rule class to come straight
		// out of the constructor, not wrapped.
		assertThrows(ClassNotFoundException.class, () -> translate(driver, new ArrayList()));
	}

	@Test
	public void failureWhileWritingIsThrown() throws Exception {
		// the .m2q is gone when the translation is written back
		File m2q = Fixture.pack(QUERY);
		// The listener deletes the file on the write message, so every rule has already run when
		// writing back fails. Any Exception type is accepted.
		assertThrows(Exception.class, () -> new TranslatorCore(m2q.getPath(), Fixture.DRIVER,
				msg -> { if (msg.equals("Writing translation...")) m2q.delete(); }));
	}

	@Test
	public void schemaWithoutTranslationForDriverFailsAndLeavesM2qUnchanged() throws Exception {
		File driver = new File(tmp.getRoot(), "sybase.xml");
		// The content is that of the shipped driver, so only the file name differs from a working
		// run.
		Files.copy(Paths.get(Fixture.DRIVER), driver.toPath());
		File m2q = Fixture.pack(QUERY);
		byte[] before = Files.readAllBytes(m2q.toPath());
		assertThrows(Exception.class, () -> new TranslatorCore(m2q.getPath(), driver.getPath(), msg -> {}));
		// A byte-for-byte match shows that a failed translation does not rewrite the archive.
		assertArrayEquals(before, Files.readAllBytes(m2q.toPath()));
	}
}
