/*
 * Runs ICAProcessor.main on temporary folders and checks the zip it leaves, read back entry by
 * entry. One test archives a folder and checks its reports. The other feeds inputs that must not
 * be archived and checks that the folders stay and no zip appears.
 */
package com.ibm.servicestation.inventory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line of the inventory cleanup archive processor, run outside the framework on a
 * folder of inventory XML: with no model API no object is known to be a computer system, so the
 * reports are written empty beside the XML into the zip.
 */
public class ICAProcessorTest {

	/**
	 * This holds one ComputerSystem object whose lastModified value equals the folder name used
	 * below.
	 */
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<results xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:cdm=\"urn:cdm\">\n"
			+ "<object xsi:type=\"cdm:com.ibm.cdm.ComputerSystem\" guid=\"G1\" lastModified=\"1650000000000\">"
			+ "<name>a</name><contextIp>10.0.0.1</contextIp></object>\n</results>\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every entry is read fully as UTF-8 text, keyed by entry name.
	 */
	private static Map<String, String> entries(File zip) throws Exception {
		Map<String, String> entries = new HashMap<String, String>();
		try (ZipFile z = new ZipFile(zip)) {
			for (ZipEntry e : Collections.list(z.entries()))
				entries.put(e.getName(), new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
		}
		return entries;
	}

	@Test
	public void mainWritesTheReportsAndTheZipWithoutTheFramework() throws Exception {
		// The folder name is a millisecond time. The zip takes the same name plus .zip beside the
		// folder, and report.xml's cleanupTime is formatted from it.
		File dir = tmp.newFolder("1650000000000");
		Files.write(new File(dir, "cleanup.xml").toPath(), XML.getBytes(StandardCharsets.UTF_8));

		ICAProcessor.main(new String[] { dir.getPath() });

		// After archiving, the source folder is deleted.
		assertFalse(dir.exists());
		Map<String, String> entries = entries(new File(tmp.getRoot(), "1650000000000.zip"));
		assertEquals(new TreeSet<String>(Arrays.asList("cleanup.xml", "report.csv", "report.json", "report.xml",
				"report.small.txt", "report.large.txt")), new TreeSet<String>(entries.keySet()));
		// The input XML must reach the zip byte for byte.
		assertEquals(XML, entries.get("cleanup.xml"));
		// With nothing recognised, the CSV holds only its header and the JSON an empty report
		// array.
		assertEquals(ICAProcessor.getCSVHeader(), entries.get("report.csv"));
		assertEquals("{\"report\":[],\"friendlyNames\":" + ICAProcessor.getJSONFriendlyNames() + "}", entries.get("report.json"));
		// SimpleDateFormat uses the JVM's default time zone here, so the expected text matches
		// only if the processor formats in that zone too.
		String cleanedUp = new SimpleDateFormat(ICAProcessor.DATE_PATTERN).format(new Date(1650000000000L));
		assertEquals("<InventoryCleanupArchive cleanupTime=\"" + cleanedUp + "\"></InventoryCleanupArchive>",
				entries.get("report.xml"));
		// The small text report is empty; for the large one only its presence is checked.
		assertEquals("", entries.get("report.small.txt"));
	}

	@Test
	public void mainLeavesAFolderItCannotArchive() throws Exception {
		// "1" stays empty, while "2" holds the XML and also a subfolder.
		File empty = tmp.newFolder("1");
		File nested = tmp.newFolder("2");
		Files.write(new File(nested, "cleanup.xml").toPath(), XML.getBytes(StandardCharsets.UTF_8));
		new File(nested, "sub").mkdir();

		// No arguments, a blank path, a missing path, an empty folder and a folder with a
		// subfolder: each call must return without throwing.
		ICAProcessor.main(new String[0]);
		ICAProcessor.main(new String[] { " " });
		ICAProcessor.main(new String[] { new File(tmp.getRoot(), "3").getPath() });
		ICAProcessor.main(new String[] { empty.getPath() });
		ICAProcessor.main(new String[] { nested.getPath() });

		String[] left = tmp.getRoot().list();
		Arrays.sort(left);
		// Only the two folders remain, so no zip was written and "3" was not created.
		assertArrayEquals(new String[] { "1", "2" }, left);
		assertTrue(new File(nested, "cleanup.xml").isFile());
	}
}
