/*
 * Makes log files in the workspace and web server folders, calls the log download service into an
 * in-memory zip, and reads the zip back into a map of entry name to bytes sorted by name. make
 * creates sparse files with RandomAccessFile.setLength and records each new file and folder, and
 * the After method deletes them in reverse order. The first test checks which files and provider
 * entries land in the zip, that a provider which throws does not stop the download, and that a
 * canceled monitor throws. The second checks the size caps of the FFDC and state folders.
 */
package com.ibm.servicestation.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

import com.ibm.servicestation.logging.ILogDownload;
import com.ibm.servicestation.logging.ILogDownloadProvider;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.Locations;

/**
 * The log download of the started program zips the workspace's logs, the web server's logs (with
 * their name filter and size caps, made here in the web server's fixed folders and removed after)
 * and what the registered log download providers add.
 */
@RunWith(OsgiRunner.class)
public class LogDownloadTest {

	/**
	 * Sizes below are in bytes: 15L * MB is 15,728,640.
	 */
	private static final int MB = 1024 * 1024;
	/**
	 * Prefix of the zip entries that hold the web server's logs.
	 */
	private static final String WEB = "logs/libertyserver/logs/";

	/** Files and folders this test made, removed in reverse order. */
	private final List<File> created = new ArrayList<File>();

	@After
	public void removeCreated() {
		// Reverse order deletes each file before the folder mkdirs made for it, since File.delete
		// does nothing on a folder that is not empty.
		for (int i = created.size() - 1; i >= 0; i--)
			created.get(i).delete();
	}

	@Test
	public void downloadHoldsWorkspaceWebServerAndProviderLogs() throws Exception {
		// Writes a line through the logging so the workspace log in the zip is expected to contain
		// it.
		Log.getLog(LogDownloadTest.class).info("log download test line");
		make(new File(Locations.getLogsDir(), "sub"), "extra.log", 10);
		File web = Locations.getLibertyServerLogsDir();
		// Of the five web server files, the assertions below expect messages.test.log,
		// test-console.log and trace-test.log in the zip, but not messages_test.log or anything in
		// the other subfolder.
		make(web, "messages.test.log", 10);
		make(web, "test-console.log", 10);
		make(web, "messages_test.log", 10);
		make(web, "trace-test.log", 10);
		make(new File(web, "other"), "messages.test.log", 10);
		make(Locations.getLibertyServerFFDCLogsDir(), "test-ffdc.txt", 10);
		make(Locations.getLibertyServerStateLogsDir(), "test-state.xml", 10);

		// as a full discovery does
		ServiceTracker<ILogDownloadProvider, ILogDownloadProvider> taddm = new ServiceTracker<ILogDownloadProvider, ILogDownloadProvider>(
				Services.context(), Services.context().createFilter("(&(objectClass=" + ILogDownloadProvider.class.getName()
						+ ")(service.identifier=TADDM))"), null);
		taddm.open();
		// waitForService blocks up to 20000 ms and gives null on timeout, which would fail here.
		// init is called on the provider found by the filter, and its zip entry is later expected
		// to hold "full discovery started".
		taddm.waitForService(20000).init();
		// A provider whose download throws, registered so the test shows the download still
		// finishes and keeps the other entries.
		ServiceRegistration<ILogDownloadProvider> failing = Services.context().registerService(
				ILogDownloadProvider.class, new ILogDownloadProvider() {
					@Override
					public void init() {
					}

					@Override
					public void download(ZipOutputStream out) throws IOException {
						throw new IOException("provider failure of the test");
					}
				}, null);
		Map<String, byte[]> zip;
		try {
			zip = download(null);
		} finally {
			failing.unregister();
			taddm.close();
		}

		// The message lists every entry name, so a failure shows what the zip did hold.
		assertTrue(zip.keySet().toString(), new String(zip.get("logs/servicestation0.log")).contains("log download test line"));
		assertEquals(10, zip.get("logs/sub/extra.log").length);
		assertTrue(new String(zip.get("taddm/discoverymanager.log")).contains("full discovery started"));
		assertTrue(zip.containsKey(WEB + "messages.test.log"));
		assertTrue(zip.containsKey(WEB + "test-console.log"));
		assertTrue(zip.containsKey(WEB + "ffdc/test-ffdc.txt"));
		assertTrue(zip.containsKey(WEB + "state/test-state.xml"));
		assertFalse(zip.containsKey(WEB + "messages_test.log"));
		assertTrue(zip.containsKey(WEB + "trace-test.log"));
		assertFalse(zip.containsKey(WEB + "other/messages.test.log"));

		// The monitor is canceled before the call, so the download must throw
		// OperationCanceledException instead of finishing.
		IProgressMonitor canceled = new NullProgressMonitor();
		canceled.setCanceled(true);
		try {
			download(canceled);
			fail("canceled download went on");
		} catch (OperationCanceledException e) {
		}
	}

	@Test
	public void webServerSizeCapsCountFfdcAndStateLogsApart() throws Exception {
		File ffdc = Locations.getLibertyServerFFDCLogsDir();
		File state = Locations.getLibertyServerStateLogsDir();
		// Sized to stay under the caps at first: FFDC holds 15 MB plus 10 bytes, and state about
		// 6.9 MB, that is 5.9 MB + 1 MB + 10 bytes.
		make(ffdc, "test-a.txt", 15L * MB);
		make(ffdc, "test-c.txt", 10);
		make(state, "test-s1.txt", 5L * MB + 900 * 1024);
		make(state, "test-s2.txt", 1L * MB);
		make(state, "test-s3.txt", 10);

		// Two downloads in a row must give the same entries, so one download does not change what
		// the next one takes.
		for (int i = 0; i < 2; i++) {
			Map<String, byte[]> zip = download(null);
			assertEquals(15L * MB, zip.get(WEB + "ffdc/test-a.txt").length);
			assertTrue(zip.containsKey(WEB + "ffdc/test-c.txt"));
			assertTrue(zip.containsKey(WEB + "state/test-s1.txt"));
			assertTrue(zip.containsKey(WEB + "state/test-s2.txt"));
			assertTrue(zip.containsKey(WEB + "state/test-s3.txt"));
		}

		// 15 + 85.9 passes the FFDC cap of 100, and 6.9 + 14 the state cap of 20; no later file gets in
		make(ffdc, "test-b.txt", 85L * MB + 900 * 1024);
		make(state, "test-s4.txt", 14L * MB);
		// test-c, only 10 bytes, would still fit after test-a, yet it is expected to be left out
		// once test-b passes the cap; in state, s3 stays while s4 is out.
		Map<String, byte[]> zip = download(null);
		assertTrue(zip.containsKey(WEB + "ffdc/test-a.txt"));
		assertFalse(zip.containsKey(WEB + "ffdc/test-b.txt"));
		assertFalse(zip.containsKey(WEB + "ffdc/test-c.txt"));
		assertTrue(zip.containsKey(WEB + "state/test-s3.txt"));
		assertFalse(zip.containsKey(WEB + "state/test-s4.txt"));
	}

	private static Map<String, byte[]> download(IProgressMonitor monitor) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the ZipOutputStream writes the end of the zip, so the bytes are complete before
		// they are read back.
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			Services.get(ILogDownload.class).downloadLogs(monitor, out);
		}
		Map<String, byte[]> entries = new TreeMap<String, byte[]>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			// getNextEntry moves to the next entry, and readAllBytes reads the current one to its
			// end.
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				entries.put(e.getName(), in.readAllBytes());
		}
		return entries;
	}

	/**
	 * A new file of that length (sparse, so big ones cost no disk), with the folders it needs.
	 */
	private void make(File dir, String name, long length) throws IOException {
		mkdirs(dir);
		File f = new File(dir, name);
		// Refuses a file that is already there, since removeCreated would otherwise delete a file
		// this test did not make.
		assertFalse(f + " is there already", f.exists());
		// Recorded before it is written, so a failing write still gets removed.
		created.add(f);
		try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
			// setLength on a new file extends it without writing data; its content reads as zeros.
			raf.setLength(length);
		}
	}

	private void mkdirs(File dir) {
		if (!dir.exists()) {
			// Parents are made and recorded before the child, so reverse deletion removes the
			// deepest folder first; folders that already exist are not recorded and stay.
			mkdirs(dir.getParentFile());
			dir.mkdir();
			created.add(dir);
		}
	}
}
