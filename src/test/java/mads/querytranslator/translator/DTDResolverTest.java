/*
 * Checks how DTDResolver turns a system id into an InputSource. It can find the DTD in a dtd/
 * entry of a given zip, or on the classpath, or fail with an IOException that names the file. In
 * online mode it returns the system id unchanged. Each test builds its own resolver, and only the
 * first one sets zips.
 */
package mads.querytranslator.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

public class DTDResolverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads the whole resolved stream as UTF-8 and trims it, so a trailing newline in a resource
	 * does not break the equality checks.
	 */
	private static String read(InputSource source) throws Exception {
		return new String(source.getByteStream().readAllBytes(), "UTF-8").trim();
	}

	@Test
	public void findsDtdUnderDtdFolderOfZip() throws Exception {
		File zip = tmp.newFile("schema.mur2");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("dtd/query.dtd"));
			out.write("<!ELEMENT query ANY>".getBytes("UTF-8"));
		}
		try (ZipFile zipFile = new ZipFile(zip)) {
			DTDResolver resolver = new DTDResolver();
			resolver.setZipDtd(new ZipFile[] {zipFile});
			// The request names the folder mads/dtds/, which is not in the zip. The test therefore
			// passes only if the resolver matches query.dtd by file name under dtd/.
			assertEquals("<!ELEMENT query ANY>", read(resolver.resolveEntity(null, "mads/dtds/query.dtd")));
		}
	}

	@Test
	public void findsDtdOnClasspath() throws Exception {
		assertEquals("<!ELEMENT driver ANY>", read(new DTDResolver().resolveEntity(null, "driver.dtd")));
	}

	@Test
	public void missingDtdFails() {
		IOException e = assertThrows(IOException.class, () -> new DTDResolver().resolveEntity(null, "mads/none.dtd"));
		// Only the last segment of the system id, none.dtd, appears in the message.
		assertEquals("DTD none.dtd can not be found.", e.getMessage());
	}

	@Test
	public void onlineModeKeepsSystemId() throws Exception {
		// The resolver is built with true, so a DTD that cannot be found still yields a source
		// that carries the requested system id.
		assertEquals("mads/none.dtd", new DTDResolver(true).resolveEntity(null, "mads/none.dtd").getSystemId());
	}
}
