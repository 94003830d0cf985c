/*
 * Runs inside the OSGi framework through OsgiRunner and writes audit records through the AuditLog
 * singleton. The records are read back from auditlog0.xml to auditlog2.xml in the logs folder with
 * AuditLogModel.readRolling. Both tests share those files with all earlier writes, so entries are
 * found by id or by position in the newest-first order.
 */
package com.ibm.servicestation.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogReadException;
import com.ibm.servicestation.audit.AuditLogRecord;
import com.ibm.servicestation.audit.IAuditLogEntry;
import com.ibm.servicestation.internal.audit.AuditLogModel;
import com.ibm.servicestation.utils.Locations;

/**
 * Audit records written through the AuditLog to the rolling files in the workspace's logs folder
 * are read back by the AuditLogModel.
 */
@RunWith(OsgiRunner.class)
public class AuditLogTest {

	/**
	 * The plug-in id given to every status built here.
	 */
	private static final String PLUGIN = "com.ibm.servicestation.core";

	/**
	 * These are the three rolling files, read together in every check.
	 */
	private static File[] files() {
		File logs = Locations.getLogsDir();
		return new File[] { new File(logs, "auditlog0.xml"), new File(logs, "auditlog1.xml"),
				new File(logs, "auditlog2.xml") };
	}

	/**
	 * The model is filtered by id, and the id must match exactly one entry across the three files.
	 */
	private static IAuditLogEntry read(String id) throws Exception {
		AuditLogModel model = new AuditLogModel(null, id);
		model.readRolling(files());
		assertEquals(1, model.size());
		return model.get(0);
	}

	@Test
	public void recordsAreReadBackWithLabelSeverityBindingsAndChildren() throws Exception {
		// The bindings are an int and a string with XML special characters; they come back as the
		// strings "7" and the raw text, so escaping must survive the round trip.
		AuditLogRecord rec = new AuditLogRecord(IStatus.WARNING, "labelAuditTestRecord", 7, "a<b & \"c\">");
		MultiStatus ms = new MultiStatus(PLUGIN, 0, "two problems", null);
		ms.add(new Status(IStatus.WARNING, PLUGIN, "first problem"));
		ms.add(new Status(IStatus.ERROR, PLUGIN, "second problem"));
		// A MultiStatus takes the worst severity of its children, so this child is expected as
		// ERROR with no bindings.
		rec.addChild(new AuditLogRecord(ms));
		String id = AuditLog.instance().log(rec);
		String statusId = AuditLog.instance().log(new AuditLogRecord(new Status(IStatus.ERROR, PLUGIN,
				"status only", new IllegalStateException("boom"))));

		IAuditLogEntry entry = read(id);
		assertEquals(id, entry.getId());
		assertEquals("labelAuditTestRecord", entry.getLabel());
		assertEquals(IStatus.WARNING, entry.getSeverity());
		assertArrayEquals(new Object[] { "7", "a<b & \"c\">" }, entry.getBindings());
		assertEquals(1, entry.getChildren().length);
		IAuditLogEntry multi = entry.getChildren()[0];
		assertEquals("two problems", multi.getLabel());
		assertEquals(IStatus.ERROR, multi.getSeverity());
		assertNull(multi.getBindings());
		assertEquals(2, multi.getChildren().length);
		assertEquals("first problem", multi.getChildren()[0].getLabel());
		assertEquals(IStatus.WARNING, multi.getChildren()[0].getSeverity());
		assertEquals("second problem", multi.getChildren()[1].getLabel());
		assertEquals(IStatus.ERROR, multi.getChildren()[1].getSeverity());

		IAuditLogEntry status = read(statusId);
		assertEquals("status only", status.getLabel());
		assertEquals(IStatus.ERROR, status.getSeverity());
		// A status without children reads back with null children, not an empty array.
		assertNull(status.getChildren());
		assertEquals("java.lang.IllegalStateException: boom", status.getThrowable().toString());

		// A file that does not hold whole entries is reported, not skipped.
		File bad = Files.createTempFile("auditlog", ".xml").toFile();
		try {
			Files.write(bad.toPath(), "<auditEntry id=\"x\">\n <created>1</created>\n".getBytes("UTF-8"));
			new AuditLogModel(null).readRolling(new File[] { bad });
			fail("unparsable file read");
		} catch (AuditLogReadException expected) {
		} finally {
			bad.delete();
		}
	}

	@Test
	public void aFullFileRollsOverToTheNextAndTheNewestEntriesComeFirst() throws Exception {
		assertNotNull(AuditLog.instance().log("labelAuditTestStart"));
		File[] files = files();
		File current = null;
		// The file written most recently is taken as the one being filled.
		for (File f : files) {
			if (current == null || f.lastModified() > current.lastModified())
				current = f;
		}
		// The string is one MiB of 'x'. Writes continue until that file holds at least ten MiB,
		// and lastBig keeps the id of the last one.
		String big = new String(new char[1024 * 1024]).replace('\0', 'x');
		String lastBig = null;
		while (current.length() < 10 * 1024 * 1024)
			lastBig = AuditLog.instance().log(IStatus.OK, "labelAuditTestBig", big);
		// The files are read newest first by modification time, so the next write must come later.
		Thread.sleep(50);
		String next = AuditLog.instance().log(IStatus.INFO, "labelAuditTestNext");

		// rolled is the file changed after the full one, the one that took the next entry.
		File rolled = null;
		for (File f : files) {
			if (f.lastModified() > current.lastModified())
				rolled = f;
		}
		assertNotNull(rolled);
		// The rolled file was started afresh, so it holds under one KiB.
		assertTrue(rolled.length() < 1024);
		assertTrue(new String(Files.readAllBytes(rolled.toPath()), "UTF-8").contains(next));

		AuditLogModel model = new AuditLogModel(null);
		model.readRolling(files);
		// The newest entry comes first and the last big entry second, across the boundary between
		// the two files.
		assertEquals(next, model.get(0).getId());
		assertEquals("labelAuditTestNext", model.get(0).getLabel());
		assertEquals(IStatus.INFO, model.get(0).getSeverity());
		assertEquals(lastBig, model.get(1).getId());
	}
}
