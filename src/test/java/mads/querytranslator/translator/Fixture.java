package mads.querytranslator.translator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Test helper: packs the schema fixture and a query into a temporary .m2q,
 * translates it with the shipped driver and reads the result back.
 */
public class Fixture {

	public static final String DRIVER = "drivers/oracle.xml";
	public static final String DIR = "src/test/resources/fixture/";
	/**
	 * These are both the file paths under DIR + "schema/" and the entry names inside schema.mur2.
	 */
	private static final String[] SCHEMA = {"structure.xml", "translated/oracle.xml", "views/default.xml"};

	/**
	 * Builds schema.mur2 as a zip in memory, then an .m2q holding query.xml and that nested zip.
	 * It has no translated entry; translating adds one.
	 */
	public static File pack(String query) throws Exception {
		ByteArrayOutputStream schema = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(schema);
		for (int i = 0; i < SCHEMA.length; i++)
			put(zip, SCHEMA[i], Files.readAllBytes(Paths.get(DIR + "schema/" + SCHEMA[i])));
		// The zip must be closed before toByteArray so its central directory is written. Otherwise
		// schema.mur2 would be a truncated archive.
		zip.close();
		File m2q = File.createTempFile("query", ".m2q");
		m2q.deleteOnExit();
		zip = new ZipOutputStream(new FileOutputStream(m2q));
		put(zip, "query.xml", query.getBytes("UTF-8"));
		put(zip, "schema.mur2", schema.toByteArray());
		zip.close();
		return m2q;
	}

	/**
	 * Entries are not closed here: the next putNextEntry or close() ends the previous one.
	 */
	private static void put(ZipOutputStream zip, String name, byte[] content) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content);
	}

	/** Translates the query with drivers/oracle.xml and returns the translated/oracle.xml entry. */
	public static Document translate(String query) throws Exception {
		File m2q = pack(query);
		// The constructor runs the whole translation and writes it back into the .m2q, so the
		// object itself is not kept. Progress messages are ignored.
		new TranslatorCore(m2q.getPath(), DRIVER, msg -> {});
		return document((byte[]) entries(m2q).get("translated/oracle.xml"));
	}

	/** Reads every entry of a zip file (name to content), without ZipFile's cache. */
	public static Map entries(File zip) throws Exception {
		Map entries = new HashMap();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry())
				entries.put(e.getName(), in.readAllBytes());
		}
		return entries;
	}

	public static Document document(byte[] xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	public static String xpath(Node node, String expression) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(expression, node);
	}

	/** The child elements of the first element on the path, as tag:name, joined by spaces. */
	public static String steps(Node node, String path) throws Exception {
		// If the path matches nothing, parent is null and the loop throws.
		Node parent = (Node) XPathFactory.newInstance().newXPath().evaluate(path, node, XPathConstants.NODE);
		String steps = "";
		// Only element children count, so whitespace text between steps is skipped. An element
		// without a name attribute gives "tag:".
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				steps += " " + ((Element) n).getTagName() + ":" + ((Element) n).getAttribute("name");
		return steps.trim();
	}

	/** The given attributes of the first element on the path, joined by spaces. */
	public static String values(Node node, String path, String... attributes) throws Exception {
		// At least one attribute must be given. A missing attribute yields an empty string, so it
		// leaves a double space, e.g. "255 0 0" for red, green and blue.
		String joined = xpath(node, path + "/@" + attributes[0]);
		for (int i = 1; i < attributes.length; i++)
			joined += " " + xpath(node, path + "/@" + attributes[i]);
		return joined;
	}
}
