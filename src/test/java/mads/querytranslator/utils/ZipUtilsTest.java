/*
 * Builds small zips whose entries hold their own names and checks an edit session of ZipUtils.
 * replaceFile returns a stream for new content, and deleteFile drops one entry or every entry
 * under a folder prefix. finish writes the edits into the file, while cancel leaves it unchanged.
 * After finish, later calls throw IOException.
 */
package mads.querytranslator.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mads.querytranslator.translator.Fixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A zip whose entries hold their own names. */
	private String zip(String... names) throws Exception {
		// TemporaryFolder gives a fresh empty file, which the writer fills.
		File zip = tmp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < names.length; i++) {
				out.putNextEntry(new ZipEntry(names[i]));
				out.write(names[i].getBytes("UTF-8"));
			}
		}
		return zip.getPath();
	}

	private static String content(String zip) throws Exception {
		// The TreeMap sorts entries by name, so the expected string does not depend on their order
		// in the zip.
		Map entries = new TreeMap(Fixture.entries(new File(zip)));
		String all = "";
		for (Object name : entries.keySet())
			all += name + "=" + new String((byte[]) entries.get(name), "UTF-8") + " ";
		return all.trim();
	}

	@Test
	public void replaceFileThenFinishReplacesOneEntry() throws Exception {
		String zip = zip("query.xml", "translated/oracle.xml", "schema.mur2");
		ZipUtils zipUtils = new ZipUtils(zip);
		// The stream is not closed before finish, so the test expects finish itself to take what
		// was written.
		OutputStream out = zipUtils.replaceFile("translated/oracle.xml");
		out.write("new".getBytes("UTF-8"));
		zipUtils.finish();
		// The untouched entries keep their content, and only the replaced one reads "new".
		assertEquals("query.xml=query.xml schema.mur2=schema.mur2 translated/oracle.xml=new", content(zip));
	}

	@Test
	public void deleteFileRemovesEntryAndFolder() throws Exception {
		String zip = zip("query.xml", "dtd/a.dtd", "dtd/b.dtd", "schema.mur2");
		ZipUtils zipUtils = new ZipUtils(zip);
		// The prefix dtd/ removes both dtd/a.dtd and dtd/b.dtd.
		zipUtils.deleteFile("dtd/");
		zipUtils.deleteFile("query.xml");
		zipUtils.finish();
		assertEquals("schema.mur2=schema.mur2", content(zip));
	}

	@Test
	public void cancelLeavesFileUntouched() throws Exception {
		String zip = zip("query.xml");
		byte[] before = Files.readAllBytes(new File(zip).toPath());
		ZipUtils zipUtils = new ZipUtils(zip);
		zipUtils.replaceFile("query.xml").write("new".getBytes("UTF-8"));
		// cancel comes after content was already written to the replacement stream.
		zipUtils.cancel();
		assertArrayEquals(before, Files.readAllBytes(new File(zip).toPath()));
	}

	@Test
	public void callsAfterFinishFail() throws Exception {
		ZipUtils zipUtils = new ZipUtils(zip("query.xml"));
		zipUtils.finish();
		assertThrows(IOException.class, () -> zipUtils.replaceFile("query.xml"));
		assertThrows(IOException.class, () -> zipUtils.deleteFile("query.xml"));
		// close is refused after finish, like the edit calls.
		assertThrows(IOException.class, () -> zipUtils.close());
	}
}
