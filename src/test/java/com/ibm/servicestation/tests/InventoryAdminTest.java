/*
 * Exercises inventory cleanup and its archives through the OSGi services and ICAProcessor. Cleanup
 * is run once by a user and once by a configured schedule; each run must remove systems older than
 * the expiry age into an archive and leave audit records, a job history entry and health lines.
 * The other tests write XML files into a folder named by a time, let
 * ICAProcessor.postprocessInventoryCleanupArchive turn that folder into a zip, and parse the zip's
 * reports: systems sharing a guid are merged, each system's scope set is found from its address,
 * and the CSV and JSON fields are escaped. Scope sets, folders and archives made by a test are
 * removed in finally blocks.
 */
package com.ibm.servicestation.tests;

import static com.ibm.servicestation.tests.Services.auditLog;
import static com.ibm.servicestation.tests.Services.messages;
import static com.ibm.servicestation.tests.Services.asAdmin;
import static com.ibm.servicestation.tests.Services.await;
import static com.ibm.servicestation.tests.Services.configured;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AccessControlException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ibm.servicestation.audit.IAuditLogEntry;
import com.ibm.servicestation.internal.audit.AuditLogModel;
import com.ibm.servicestation.inventory.ICAProcessor;
import com.ibm.servicestation.inventory.IInventoryAdmin;
import com.ibm.servicestation.jobs.IJob;
import com.ibm.servicestation.jobs.IJobHistorian;
import com.ibm.servicestation.jobs.IJobHistoryEntry;
import com.ibm.servicestation.model.DiscoveryRun;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.InventoryCleanupArchive;
import com.ibm.servicestation.model.InventoryObject;
import com.ibm.servicestation.model.IpAddressScope;
import com.ibm.servicestation.model.IpNetworkScope;
import com.ibm.servicestation.model.IpRangeScope;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.tests.Services.Work;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.utils.Locations;

/**
 * Inventory cleanup on the discovery-manager stand-in: started by a user or by its schedule, it
 * removes the inventory older than the expiry age into an archive whose reports are read back
 * through the model API; the reports merge systems that share a GUID, name the scope set of each
 * system's address, and write their CSV and JSON fields.
 */
@RunWith(OsgiRunner.class)
public class InventoryAdminTest implements IModelApiConstants {

	/**
	 * PID of the inventory configuration; it is also the service.pid of the cleanup IJob and the
	 * key of its job history.
	 */
	private static final String PID = "com.ibm.servicestation.inventory";
	/**
	 * The CSV report ends every row with the platform line separator, so the expected CSV strings
	 * use it as well.
	 */
	private static final String EOL = System.lineSeparator();

	/**
	 * Discovers the address as a computer system of the stand-in's inventory through a run over
	 * the scope set; the run is deleted again, keeping what it discovered.
	 */
	private static void discover(IModelApi api, ScopeSet set) throws Exception {
		// Waiting for idle first keeps the test from starting a run while another discovery is
		// still going.
		await("an idle discovery manager", 20000, () -> api.getDiscoveryStatus() == IDLE_STATUS);
		DiscoveryRun run = api.startDiscovery(set.getName(), Arrays.asList((Object) set), LEVEL1_DISCOVERY);
		await("the end of the discovery", 20000, () -> api.getDiscoveryStatus() == IDLE_STATUS);
		api.deleteDiscoveryRun(run.getRunId(), false);
	}

	/**
	 * Names of the ComputerSystem objects the model API returns; a discovered address shows up
	 * here as a system named after it.
	 */
	private static List<String> systems(IModelApi api) throws Exception {
		List<String> names = new ArrayList<String>();
		for (InventoryObject o : api.getInventoryObjects(null, "ComputerSystem", null))
			names.add(o.getName());
		return names;
	}

	/**
	 * Archive pids in the order the API returns them; the read-back test expects the newer archive
	 * before the older one.
	 */
	private static List<String> archives(IModelApi api) throws Exception {
		List<String> pids = new ArrayList<String>();
		for (InventoryCleanupArchive a : api.getInventoryCleanupArchives(null, null))
			pids.add(a.getPid());
		return pids;
	}

	/**
	 * The audit records of inventory cleanups written since the time, each as its label followed by
	 * its bindings.
	 */
	private static List<String> audit(long since) throws Exception {
		// Only records created at or after since whose label starts with the cleanup prefix are
		// kept, and bindings are appended as Arrays.toString gives them, for example
		// "labelAuditInventoryCleanupInitiated[admin]".
		AuditLogModel model = auditLog();
		List<String> records = new ArrayList<String>();
		for (IAuditLogEntry e : model) {
			if (e.getCreated() >= since && e.getLabel().startsWith("labelAuditInventoryCleanup"))
				records.add(e.getLabel() + (e.getBindings() == null ? "" : Arrays.toString(e.getBindings())));
		}
		// Sorted in natural order so that comparing with an expected list does not depend on the
		// order the records were written.
		records.sort(null);
		return records;
	}

	private static String health() throws Exception {
		return messages(Services.health("com.ibm.servicestation.internal.inventory.InventoryAdmin").getHealth());
	}

	/**
	 * The root declares the xsi and cdm namespaces that the xsi:type values of the objects use.
	 */
	private static String results(String... objects) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<results xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:cdm=\"urn:cdm\">\n"
				+ String.join("\n", objects) + "\n</results>\n";
	}

	/**
	 * A ComputerSystem object whose properties are given both as XML attributes and as child
	 * elements, as the tests need.
	 */
	private static String system(String attributes, String leaves) {
		return "<object xsi:type=\"cdm:com.ibm.cdm.ComputerSystem\" " + attributes + ">" + leaves + "</object>";
	}

	/**
	 * Lays the XML files out as the folder &lt;time&gt; in the parent, as the discovery manager
	 * leaves them, and post-processes it into its zip.
	 */
	private static File archive(File parent, long time, String... xmlFiles) throws Exception {
		// The folder's name is the time in milliseconds, and the files are named inventory0.xml,
		// inventory1.xml and so on, encoded as UTF-8.
		File dir = new File(parent, String.valueOf(time));
		dir.mkdirs();
		for (int i = 0; i < xmlFiles.length; i++)
			Files.write(new File(dir, "inventory" + i + ".xml").toPath(), xmlFiles[i].getBytes(StandardCharsets.UTF_8));
		// Post-processing is expected to turn the folder into its zip and remove the folder, which
		// the next line checks.
		File zip = ICAProcessor.postprocessInventoryCleanupArchive(dir);
		assertFalse(dir.exists());
		return zip;
	}

	/**
	 * Returns null when the zip has no entry of that name; the ZipFile is closed by the try block.
	 */
	private static String entry(File zip, String name) throws Exception {
		try (ZipFile z = new ZipFile(zip)) {
			ZipEntry e = z.getEntry(name);
			return e == null ? null : new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The computer systems of an XML report by their guid, each as its properties by name.
	 */
	private static Map<String, Map<String, String>> xmlReport(String report) throws Exception {
		// Systems are keyed by their guid property, so a later system with the same guid replaces
		// an earlier one in this map.
		Map<String, Map<String, String>> systems = new HashMap<String, Map<String, String>>();
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(report.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("ComputerSystem");
		for (int i = 0; i < list.getLength(); i++) {
			Map<String, String> properties = new HashMap<String, String>();
			NodeList p = ((Element) list.item(i)).getElementsByTagName("property");
			for (int j = 0; j < p.getLength(); j++)
				properties.put(((Element) p.item(j)).getAttribute("name"), ((Element) p.item(j)).getAttribute("value"));
			systems.put(properties.get("guid"), properties);
		}
		return systems;
	}

	private static File tempDir() throws Exception {
		return Files.createTempDirectory("ica").toFile();
	}

	/**
	 * Removes only files one level deep, which is enough for a folder that holds just the zips
	 * made by archive.
	 */
	private static void delete(File dir) {
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	/**
	 * Formats with the processor's date pattern in the default time zone, giving the strings the
	 * reports are compared with.
	 */
	private static String date(long time) {
		return new SimpleDateFormat(ICAProcessor.DATE_PATTERN).format(new Date(time));
	}

	@Test
	public void cleanupByAUserArchivesTheInventoryOlderThanTheExpiryAge() throws Exception {
		IModelApi api = Services.get(IModelApi.class);
		IInventoryAdmin admin = Services.get(IInventoryAdmin.class);
		IJobHistorian historian = Services.get(IJobHistorian.class);
		// A unique suffix keeps scope set names from clashing with those left by earlier runs.
		String n = String.valueOf(System.nanoTime());
		// Lower bound for the audit records, the history entry and the archive's cleanup time that
		// belong to this test.
		long start = System.currentTimeMillis();
		try {
			// A user without the right must be refused with AccessControlException; reaching fail
			// means the call was allowed.
			admin.startInventoryCleanup("nobody");
			fail("Not refused");
		} catch (AccessControlException e) {
		}

		asAdmin(() -> {
			ScopeSet set = api.addScopeSet("inventory " + n);
			try {
				api.addScopeElement(set.getPid(), IpAddressScope.fromExternalForm("10.66.0.1"), null);
				discover(api, set);
				List<String> before = archives(api);

				// Discovered just now, the system is younger than the 60 days configured.
				Job job = admin.startInventoryCleanup("admin");
				job.join();
				assertEquals(IStatus.OK, job.getResult().getSeverity());
				assertTrue(systems(api).contains("10.66.0.1"));
				assertEquals(before, archives(api));

				// Lets a few milliseconds pass after discovery so that the system is older than an
				// expiry age of 0 when the next cleanup runs.
				Thread.sleep(10);
				// The second cleanup runs with the configuration key expiryAge given as "0", so
				// everything discovered before it counts as expired.
				configured(PID, () -> {
					Job again = admin.startInventoryCleanup("admin");
					again.join();
					assertEquals(IStatus.OK, again.getResult().getSeverity());
				}, "expiryAge", "0");
				assertFalse(systems(api).contains("10.66.0.1"));
				// The first archive in the list is taken as the new one; the check against before
				// makes sure it was not already there.
				InventoryCleanupArchive archive = api.getInventoryCleanupArchives(null, null).get(0);
				assertFalse(before.contains(archive.getPid()));
				assertTrue(archive.getCleanupTime() >= start);
				// After cleanup only the archive's zip may remain in the archive folder, not a
				// folder named after its pid.
				assertFalse(new File(Locations.getInventoryCleanupArchiveDir(), archive.getPid()).exists());
				String csv = archive.getCSVReport();
				// Fields in the CSV report are quoted, so the address and the scope set name are
				// searched for with their quotes.
				assertTrue(csv, csv.contains("\"10.66.0.1\"") && csv.contains("\"inventory " + n + "\""));
			} finally {
				api.deleteScopeSet(set);
			}
		});

		// Two runs by admin give two Initiated and two CompleteSuccess records, and nothing else
		// since start, so the refused call left no cleanup record.
		await("the audit of both runs", 10000, () -> audit(start).equals(Arrays.asList(
				"labelAuditInventoryCleanupCompleteSuccess", "labelAuditInventoryCleanupCompleteSuccess",
				"labelAuditInventoryCleanupInitiated[admin]", "labelAuditInventoryCleanupInitiated[admin]")));
		// The history entry is written after the job ends, so the test waits for one that
		// completed at or after start.
		await("the history of the run", 10000, () -> {
			IJobHistoryEntry last = historian.getLastJobHistory(PID);
			return last != null && last.getCompletionTime() != null && last.getCompletionTime().getTimeInMillis() >= start;
		});
		IJobHistoryEntry last = historian.getLastJobHistory(PID);
		assertEquals("admin", last.getInitiator());
		assertEquals("Inventory Cleanup", last.getJobName());
		assertEquals(IStatus.OK, last.getResult().getSeverity());
		String health = health();
		assertTrue(health, health.contains("Runs: ") && health.contains("Last inventory cleanup result: OK"));
	}

	@Test
	public void scheduledCleanupRunsOnTheEnabledAppliance() throws Exception {
		IModelApi api = Services.get(IModelApi.class);
		IJobHistorian historian = Services.get(IJobHistorian.class);
		// The cleanup job is looked up by its service.pid; the first match is used.
		IJob job = Services.context().getService(Services.context()
				.getServiceReferences(IJob.class, "(service.pid=" + PID + ")").iterator().next());
		String n = String.valueOf(System.nanoTime());
		long start = System.currentTimeMillis();
		Calendar at = Calendar.getInstance();
		// The run is set for the next whole minute, or the one after when fewer than 15 seconds
		// are left, so the configuration can take effect first: 10:07:20 gives 10:08:00, 10:07:50
		// gives 10:09:00.
		at.add(Calendar.MINUTE, at.get(Calendar.SECOND) < 45 ? 1 : 2);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		// For a run at 10:08 this gives "repeated-date|8|10|*|*|*", the minute and hour followed
		// by three wildcards.
		String schedule = "repeated-date|" + at.get(Calendar.MINUTE) + "|" + at.get(Calendar.HOUR_OF_DAY) + "|*|*|*";
		List<ScopeSet> sets = new ArrayList<ScopeSet>();
		asAdmin(() -> {
			sets.add(api.addScopeSet("scheduled " + n));
			api.addScopeElement(sets.get(0).getPid(), IpAddressScope.fromExternalForm("10.66.1.1"), null);
			discover(api, sets.get(0));
		});
		try {
			configured(PID, () -> {
				// The configuration reaches the job asynchronously, so the test waits until the
				// job's schedule matches the string that was set.
				await("the new schedule", 10000, () -> job.getSchedule() != null && schedule.equals(job.getSchedule().toExternal()));
				String health = health();
				assertTrue(health, health.contains("Next run: " + DateTimeFormat.Compact.format(at)));

				// The timeout is the time left until the scheduled minute plus one more minute for
				// the run itself to finish.
				await("the scheduled run", at.getTimeInMillis() - System.currentTimeMillis() + 60000, () -> {
					IJobHistoryEntry last = historian.getLastJobHistory(PID);
					return last != null && last.getCompletionTime() != null && last.getCompletionTime().getTimeInMillis() >= start;
				});
				IJobHistoryEntry last = historian.getLastJobHistory(PID);
				// A scheduled run records "System" as its initiator, where a user run records the
				// user name.
				assertEquals("System", last.getInitiator());
				assertEquals(IStatus.OK, last.getResult().getSeverity());
				assertFalse(last.getPerformanceTime().before(at));
				asAdmin(() -> assertFalse(systems(api).contains("10.66.1.1")));
				await("the audit of the run", 10000, () -> audit(start).equals(Arrays.asList(
						"labelAuditInventoryCleanupCompleteSuccess", "labelAuditInventoryCleanupInitiatedBySystem")));

				// The finished run arms the schedule again, for the next day.
				Calendar next = (Calendar) at.clone();
				// Adding to the day of the month lets Calendar roll over month and year ends.
				next.add(Calendar.DAY_OF_MONTH, 1);
				await("the next run", 10000, () -> health().contains("Next run: " + DateTimeFormat.Compact.format(next)));
			}, "job.schedule", schedule, "expiryAge", "0");
		} finally {
			// Scope sets are deleted as admin, the same way they were made.
			asAdmin(() -> api.deleteScopeSet(sets.get(0)));
		}
	}

	@Test
	public void archivesAreReadBackThroughTheModelApi() throws Exception {
		IModelApi api = Services.get(IModelApi.class);
		// The times are milliseconds, with older one second before time; each zip is named after
		// its time, and that name is the archive's pid.
		long time = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
		long older = time - 1000;
		File ica = Locations.getInventoryCleanupArchiveDir();
		// These zips are written into the real archive folder so that the model API finds them;
		// the finally block deletes both.
		File zip = archive(ica, time, results(system("guid=\"G-read\" lastModified=\"1650000000000\"",
				"<name>r1</name><contextIp>10.68.0.1</contextIp>")));
		File olderZip = archive(ica, older, results(system("guid=\"G-old\"", "<name>r0</name>")));
		try {
			// The archive can be looked up by its pid with or without ".zip", and an unknown pid
			// gives null.
			InventoryCleanupArchive archive = api.getInventoryCleanupArchive(time + ".zip");
			assertEquals(String.valueOf(time), archive.getPid());
			assertEquals(String.valueOf(time), api.getInventoryCleanupArchive(String.valueOf(time)).getPid());
			assertNull(api.getInventoryCleanupArchive("12345"));
			assertEquals(zip.length(), archive.getSize());
			assertEquals(date(time), archive.getDisplayName());
			List<String> pids = archives(api);
			// The newer archive must be listed before the older one.
			assertTrue(pids.toString(), pids.contains(String.valueOf(older))
					&& pids.indexOf(String.valueOf(time)) < pids.indexOf(String.valueOf(older)));

			// The JSON and CSV reports the API returns are exactly the entries stored in the zip.
			assertEquals(entry(zip, "report.json"), archive.getJSONReport());
			assertTrue(archive.getJSONReport().contains("\"name\":\"r1\""));
			assertEquals(entry(zip, "report.csv"), archive.getCSVReport());
			assertTrue(archive.getCSVReport().contains("\"" + date(time) + "\""));
			assertEquals("G-read", xmlReport(archive.getXMLReport()).get("G-read").get("guid"));
			String small = archive.getTextReport(false);
			String large = archive.getTextReport(true);
			// The short text report leaves out the Guid column, and the long one includes it.
			assertTrue(small, small.contains("r1") && small.contains("Context IP Address") && !small.contains("Guid"));
			assertTrue(large, large.contains("Guid") && large.contains("G-read"));
		} finally {
			zip.delete();
			olderZip.delete();
		}
	}

	@Test
	public void systemsSharingAGuidAreMergedIntoTheFirst() throws Exception {
		File parent = tempDir();
		try {
			// The first file holds two G1 systems, one without a guid and a Router, the second
			// file holds G2; G1 keeps the first's name and manufacturer, takes model X1 because
			// the first's model is empty, and takes serial S2 because the first has none.
			File zip = archive(parent, 1650000000000L,
					results(system("guid=\"G1\" manufacturer=\"M1\"", "<name>first</name><model/>"),
							system("guid=\"G1\" manufacturer=\"M2\"", "<name>second</name><model>X1</model><serialNumber>S2</serialNumber>"),
							system("manufacturer=\"M3\"", "<name>no guid</name>"),
							"<object xsi:type=\"cdm:com.ibm.cdm.Router\" guid=\"R1\"><name>router</name></object>"),
					results(system("guid=\"G2\"", "<name>other file</name>")));
			Map<String, Map<String, String>> systems = xmlReport(entry(zip, "report.xml"));
			// Two keys only: the guid-less system and the Router add no guid key of their own to
			// the report.
			assertEquals(2, systems.size());
			Map<String, String> g1 = systems.get("G1");
			assertEquals("first", g1.get("name"));
			assertEquals("M1", g1.get("manufacturer"));
			assertEquals("X1", g1.get("model"));
			assertEquals("S2", g1.get("serialNumber"));
			assertEquals("other file", systems.get("G2").get("name"));
		} finally {
			delete(parent);
		}
	}

	@Test
	public void theScopeIsTheScopeSetOfTheAddressRangeOrNetwork() throws Exception {
		IModelApi api = Services.get(IModelApi.class);
		String n = String.valueOf(System.nanoTime());
		List<ScopeSet> sets = new ArrayList<ScopeSet>();
		File parent = tempDir();
		try {
			asAdmin(() -> {
				sets.add(api.addScopeSet("address " + n));
				api.addScopeElement(sets.get(0).getPid(), IpAddressScope.fromExternalForm("10.67.0.5"), null);
				sets.add(api.addScopeSet("range " + n));
				api.addScopeElement(sets.get(1).getPid(), IpRangeScope.fromExternalForm("10.67.1.10-10.67.1.99"), null);
				sets.add(api.addScopeSet("network " + n));
				api.addScopeElement(sets.get(2).getPid(), IpNetworkScope.fromExternalForm("10.67.2.0/255.255.255.0"), null);
			});
			String[][] cases = { { "10.67.0.5", "address " + n }, { "10.67.0.6", "?" }, { "10.67.1.10", "range " + n },
					{ "10.67.1.99", "range " + n }, { "10.67.1.100", "?" }, { "10.67.2.77", "network " + n },
					{ "10.67.3.77", "?" } };
			List<String> objects = new ArrayList<String>();
			for (String[] c : cases)
				objects.add(system("guid=\"" + c[0] + "\"", "<contextIp>" + c[0] + "</contextIp>"));
			objects.add(system("guid=\"no address\"", "<name>n</name>"));
			Map<String, Map<String, String>> systems = xmlReport(entry(archive(parent, 1650000000000L,
					results(objects.toArray(new String[0]))), "report.xml"));
			for (String[] c : cases)
				assertEquals(c[0], c[1], systems.get(c[0]).get("scope"));
			// A system with no address at all also gets the scope "?".
			assertEquals("?", systems.get("no address").get("scope"));
		} finally {
			delete(parent);
			asAdmin(() -> {
				for (ScopeSet set : sets)
					api.deleteScopeSet(set);
			});
		}
	}

	@Test
	public void csvAndJsonFields() throws Exception {
		File parent = tempDir();
		try {
			// The attributes carry escaped quotes, a newline and a tab, and the name holds a
			// backslash, so both reports have to escape them.
			File zip = archive(parent, 1650000000000L, results(system(
					"guid=\"G-f\" lastModified=\"1600000000000\" manufacturer=\"He said &quot;hi&quot;\" model=\"X&#10;Y&#9;Z\"",
					"<name>n\\1</name><displayName>D'1</displayName><contextIp>10.69.0.1</contextIp><osName>Linux</osName>")));
			String cleanedUp = date(1650000000000L);
			String modified = date(1600000000000L);

			assertEquals("\"Cleanup Time\",\"Last Modified\",\"Display Name\",\"Name\",\"Type\",\"Class\",\"Manufacturer\","
					+ "\"Model\",\"Serial Number\",\"Scope\",\"Context IP Address\"" + EOL, ICAProcessor.getCSVHeader());
			// Columns in the header's order, quotes doubled, control characters dropped.
			assertEquals(ICAProcessor.getCSVHeader() + "\"" + cleanedUp + "\",\"" + modified
					+ "\",\"D'1\",\"n\\1\",\"\",\"ComputerSystem\",\"He said \"\"hi\"\"\",\"XYZ\",\"\",\"?\",\"10.69.0.1\"" + EOL,
					entry(zip, "report.csv"));
			// Keys sorted, the basic properties only, control characters and backslashes escaped.
			assertEquals("{\"report\":[{\"cleanedUp\":\"" + cleanedUp + "\",\"contextIp\":\"10.69.0.1\",\"displayName\":\"D'1\","
					+ "\"lastModified\":\"" + modified + "\",\"manufacturer\":\"He said \\\"hi\\\"\",\"model\":\"X\\nY\\tZ\","
					+ "\"name\":\"n\\\\1\",\"scope\":\"?\",\"xsi:type\":\"ComputerSystem\"}],\"friendlyNames\":"
					+ ICAProcessor.getJSONFriendlyNames() + "}", entry(zip, "report.json"));
			// The friendly names map each JSON key to its column title, such as xsi:type to Class.
			String names = ICAProcessor.getJSONFriendlyNames();
			assertTrue(names, names.contains("\"contextIp\":\"Context IP Address\"") && names.contains("\"xsi:type\":\"Class\""));
		} finally {
			delete(parent);
		}
	}
}
