/*
 * Starts collection jobs through the CollectionAdmin service inside the OSGi framework and checks
 * what they leave: the tar.xz archive in the raw data folder, its copy as last.tar.xz, the copies
 * the reporter of the stubs bundle keeps, the transmissions, the job history and the audit
 * records. Tests register their own collection, transmit and reporter services by ranking, and
 * swap the registration contact through Configuration Admin. Each of these is undone in a finally
 * block so later tests find the framework as before. Archives are read by running the system tar
 * command. Audit and history checks poll with await, since those entries may appear only after the
 * job has finished.
 */
package com.ibm.servicestation.tests;

import static com.ibm.servicestation.tests.Services.auditLog;
import static com.ibm.servicestation.tests.Services.asAdmin;
import static com.ibm.servicestation.tests.Services.await;
import static com.ibm.servicestation.tests.Services.configured;
import static com.ibm.servicestation.tests.Services.finish;
import static com.ibm.servicestation.tests.Services.messages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.esa.inventory.IInventoryReporter;
import com.ibm.servicestation.audit.IAuditLogEntry;
import com.ibm.servicestation.collection.ICollectionAdmin;
import com.ibm.servicestation.collection.ICollectionProvider;
import com.ibm.servicestation.connectivity.IEntityIdProvider;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.internal.audit.AuditLogModel;
import com.ibm.servicestation.internal.collection.BaseCollectionJob;
import com.ibm.servicestation.internal.collection.CollectionAdmin;
import com.ibm.servicestation.jobs.IJob;
import com.ibm.servicestation.jobs.IJobConstants;
import com.ibm.servicestation.jobs.IJobHistorian;
import com.ibm.servicestation.jobs.IJobHistoryEntry;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.tests.Services.Work;
import com.ibm.servicestation.transmit.ITransmitProvider;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.utils.Locations;

/**
 * Collections as another bundle starts them through the collection admin, on a registered
 * appliance: the full collection and transmission (by a user with the permission, by the
 * schedule of its configuration, and by the system with failing reports and transmissions), the
 * data snapshot that is only kept, a cancelled collection, and the entries the pruning of the raw
 * data keeps. The collection archive is &lt;rawdata&gt;/&lt;entity id&gt;.tar.xz; the stand-in
 * reporter keeps each archive it is given in the folder "inventory" of the stand-ins' state folder.
 */
@RunWith(OsgiRunner.class)
public class CollectionTest {

	/**
	 * Service pid of the full collection job, used to find its IJob service, its configuration and
	 * its job history.
	 */
	private static final String PID = "com.ibm.servicestation.FullCollectionJob";
	/**
	 * Configuration Admin pid that holds the registration contact that contact() swaps.
	 */
	private static final String CONTACT = "com.ibm.esa.DefaultContact";
	/**
	 * Symbolic name of the bundle whose state folder holds the archives its reporter was given.
	 */
	private static final String STUBS = "com.ibm.servicestation.stubs";

	private static CollectionAdmin admin() throws Exception {
		// The cast lets callers reach getContact and getReporter on the implementation; it throws
		// ClassCastException if the registered service is of another class.
		return (CollectionAdmin) Services.get(ICollectionAdmin.class);
	}

	/**
	 * Runs the work with the registration contact of that company (none: not registered), then
	 * puts back the contact there was.
	 */
	private static void contact(String company, Work work) throws Exception {
		Configuration contact = Services.get(IConfigurationAdmin.class).getConfiguration(CONTACT);
		// Null when the configuration has no properties yet, which the finally block turns into a
		// delete.
		Dictionary<String, Object> before = contact.getProperties();
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		// Leaving the key out makes contact.company null, and the await below then expects a null
		// company, the unregistered case.
		if (company != null)
			props.put("contact.company", company);
		props.put("contact.email", "it@example.com");
		contact.update(props);
		CollectionAdmin admin = admin();
		try {
			// Waits up to 10 seconds until the admin's contact shows all three values, so the work
			// never runs on the contact from before the update.
			await("the contact", 10000, () -> admin.getContact() != null
					&& "it@example.com".equals(admin.getContact().getProperty("contact.email"))
					&& Objects.equals(company, admin.getContact().getProperty("contact.company")));
			work.run();
		} finally {
			// Deleting the configuration returns to the state with no contact at all; updating
			// with null properties would not do that.
			if (before == null)
				contact.delete();
			else
				contact.update(before);
		}
	}

	private static String health() throws Exception {
		// The text of CollectionAdmin's health, which the schedule test searches for "Next run"
		// and the disabled-schedule message.
		return messages(Services.health(CollectionAdmin.class.getName()).getHealth());
	}

	private static <S> ServiceRegistration<S> register(Class<S> type, S service, int ranking) {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		// Services of one type are bound by ranking, so the reporter at Integer.MAX_VALUE outranks
		// the one from the stubs bundle.
		props.put(Constants.SERVICE_RANKING, ranking);
		return Services.context().registerService(type, service, props);
	}

	/** Runs the work with the reporter in the place of the stand-in's. */
	private static void reporter(IInventoryReporter reporter, Work work) throws Exception {
		ServiceRegistration<IInventoryReporter> reg = register(IInventoryReporter.class, reporter, Integer.MAX_VALUE);
		CollectionAdmin admin = admin();
		try {
			// Compares identity, so the work runs only once this exact reporter is bound.
			await("the reporter bound", 10000, () -> admin.getReporter() == reporter);
			work.run();
		} finally {
			reg.unregister();
			// After unregistering, waits until another reporter is bound, so the next step or test
			// does not run while no reporter is bound.
			await("the stand-in bound again", 10000, () -> admin.getReporter() != null && admin.getReporter() != reporter);
		}
	}

	private static Bundle stubs() {
		for (Bundle b : Services.context().getBundles()) {
			if (STUBS.equals(b.getSymbolicName()))
				return b;
		}
		// Fails the test outright if the stubs bundle is not installed.
		throw new AssertionError("No bundle " + STUBS);
	}

	/** What the stand-in reporter keeps. */
	private static List<File> reported() {
		// listFiles returns null while the folder does not exist yet, which is treated as no
		// reports.
		File[] files = Locations.getStateLocation(stubs()).append("inventory").toFile().listFiles();
		return files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
	}

	private static List<File> reportedSince(List<File> before) {
		List<File> files = reported();
		// Relies on File equality by path, so a report written again under a name that was already
		// there is not counted as new.
		files.removeAll(before);
		return files;
	}

	private static File archive() throws Exception {
		String id = Services.get(IEntityIdProvider.class).createEntityId(false);
		// A '/' in the entity id would make a subfolder, so it becomes '_': an id "a/b" gives the
		// archive a_b.tar.xz.
		return new File(Locations.getDataDir(), id.replace('/', '_') + ".tar.xz");
	}

	private static File lastArchive() {
		return new File(Locations.getDataDir(), "last.tar.xz");
	}

	private static String tar(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("tar"));
		command.addAll(Arrays.asList(args));
		// Merges stderr into the output so that tar's error text becomes the assertion message on
		// failure.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reads all output before waitFor, so tar cannot block on a full pipe while the test waits
		// for it to exit.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	private static List<String> entries(File archive) throws Exception {
		// -tJf lists the xz-compressed archive; split drops the trailing empty string after the
		// last newline, and sorting makes the list comparable with sorted().
		List<String> entries = new ArrayList<String>(Arrays.asList(tar("-tJf", archive.getPath()).split("\n")));
		entries.sort(null);
		return entries;
	}

	/**
	 * What runs since the time left in the raw data besides their archives: their own folders,
	 * the working copies of the archive, the folders of the collected files.
	 */
	private static List<String> leftovers(long since) {
		List<String> names = new ArrayList<String>();
		for (String name : Locations.getDataDir().list()) {
			// Keeps names made only of digits whose value is at or after since, and names with
			// more after ".tar.xz": with since 1000, "1005" and "x.tar.xz.tmp" are kept, while
			// "999" and "x.tar.xz" are not.
			if ((name.matches("\\d+") && Long.parseLong(name) >= since) || name.matches(".*\\.tar\\.xz\\..+"))
				names.add(name);
		}
		return names;
	}

	/** The audit records with one of the labels written since the time, sorted, with their bindings. */
	private static List<String> audit(long since, String... labels) throws Exception {
		AuditLogModel model = auditLog();
		List<String> records = new ArrayList<String>();
		for (IAuditLogEntry e : model) {
			if (e.getCreated() >= since && Arrays.asList(labels).contains(e.getLabel()))
				records.add(e.getLabel() + (e.getBindings() == null ? "" : Arrays.toString(e.getBindings())));
		}
		// Sorted so the result compares equal to sorted() of the expected labels, whatever order
		// the log holds them in.
		records.sort(null);
		return records;
	}

	private static List<String> sorted(String... values) {
		List<String> list = new ArrayList<String>(Arrays.asList(values));
		list.sort(null);
		return list;
	}

	/** The last run recorded for the collection's pid, if it ended since the time. */
	private static IJobHistoryEntry lastRun(long since) throws Exception {
		IJobHistoryEntry last = Services.get(IJobHistorian.class).getLastJobHistory(PID);
		// Null when there is no history, when the last run has not completed, or when it completed
		// before since; callers poll until it is non-null.
		return last != null && last.getCompletionTime() != null && last.getCompletionTime().getTimeInMillis() >= since ? last : null;
	}

	@Test
	public void fullCollectionByAUserIsArchivedReportedAndTransmitted() throws Exception {
		CollectionAdmin admin = admin();
		String n = String.valueOf(System.nanoTime());
		long start = System.currentTimeMillis();
		try {
			// Starting the job as "nobody" must be refused with AccessControlException before any
			// services are registered.
			admin.startFullCollectionJob("nobody");
			fail("Not refused");
		} catch (AccessControlException e) {
		}

		File data = Files.createTempDirectory("collection").toFile();
		File mine = new File(data, "provider-" + n + ".txt");
		Files.write(mine.toPath(), n.getBytes(StandardCharsets.UTF_8));
		List<Boolean> collected = new CopyOnWriteArrayList<Boolean>();
		AtomicInteger transmitted = new AtomicInteger();
		// The provider records its third argument and exports a file whose name is unique to this
		// run, so the archive must contain it.
		ServiceRegistration<ICollectionProvider> provider = register(ICollectionProvider.class, (monitor, proxy, after) -> {
			collected.add(after);
			proxy.export(mine);
		}, 0);
		// Counts each transmission and reports success.
		ServiceRegistration<ITransmitProvider> transmit = register(ITransmitProvider.class, () -> {
			transmitted.incrementAndGet();
			return true;
		}, 0);
		List<File> before = reported();
		try {
			contact(null, () -> asAdmin(() -> {
				Job job = admin.startFullCollectionJob("admin");
				finish(job);
				assertEquals(IStatus.ERROR, job.getResult().getSeverity());
				assertEquals(Messages.collection_error_registration_needed, job.getResult().getMessage());
			}));
			assertTrue(collected.isEmpty());

			contact("Example Widgets", () -> asAdmin(() -> {
				Job job = admin.startFullCollectionJob("admin");
				finish(job);
				assertEquals(job.getResult().toString(), IStatus.OK, job.getResult().getSeverity());
			}));
			File archive = archive();
			List<String> entries = entries(archive);
			// The archive holds the inventory, the log, both system-info files and the provider's
			// file.
			assertTrue(entries.toString(), entries.containsAll(Arrays.asList("inventory.xml", "logs/servicestation0.log",
					"com.ibm.servicestation.SystemInfo.xml", "TSASystemInfo.txt", mine.getName())));
			// -xJOf extracts one member to standard output, so its content can be searched without
			// writing files.
			String info = tar("-xJOf", archive.getPath(), "com.ibm.servicestation.SystemInfo.xml");
			assertTrue(info, info.contains("<productName>ServiceStation</productName>") && info.contains("discoverySchedules")
					&& info.contains("Full Discovery"));
			assertTrue(tar("-xJOf", archive.getPath(), "TSASystemInfo.txt").contains("cat /proc/cpuinfo"));
			List<File> reported = reportedSince(before);
			// Exactly one new copy was reported, and it is byte-identical to the archive;
			// last.tar.xz is a copy of the same bytes.
			assertEquals(1, reported.size());
			assertArrayEquals(Files.readAllBytes(archive.toPath()), Files.readAllBytes(reported.get(0).toPath()));
			assertArrayEquals(Files.readAllBytes(archive.toPath()), Files.readAllBytes(lastArchive().toPath()));
			// A single provider call with false, and a single transmission.
			assertEquals(Arrays.asList(false), collected);
			assertEquals(1, transmitted.get());
			// No timestamp folders or working copies remain in the raw data folder.
			assertEquals(Collections.emptyList(), leftovers(start));
		} finally {
			provider.unregister();
			transmit.unregister();
			mine.delete();
			data.delete();
		}

		// Both runs audit an initiation bound to "admin"; the refused first run completes with
		// errors and the second with success.
		await("the audit of both runs", 10000, () -> audit(start, "labelAuditCollectionRunInitiated",
				"labelAuditCollectionRunCompleteErrors", "labelAuditCollectionRunCompleteSuccess").equals(sorted(
				"labelAuditCollectionRunCompleteErrors", "labelAuditCollectionRunCompleteSuccess",
				"labelAuditCollectionRunInitiated[admin]", "labelAuditCollectionRunInitiated[admin]")));
		await("the history of the run", 10000, () -> lastRun(start) != null && lastRun(start).getResult().isOK());
		assertEquals("admin", lastRun(start).getInitiator());
		// The history of the successful run records its job name as "Transmission".
		assertEquals("Transmission", lastRun(start).getJobName());
	}

	@Test
	public void scheduledCollectionRunsByItsConfiguration() throws Exception {
		IJob job = Services.context().getService(Services.context()
				.getServiceReferences(IJob.class, "(service.pid=" + PID + ")").iterator().next());
		long start = System.currentTimeMillis();
		Calendar at = Calendar.getInstance();
		// Picks the next whole minute, or the one after once 45 seconds have passed, so there are
		// at least 15 seconds before the run: at 12:20:30 the run is at 12:21:00, at 12:20:50 it
		// is at 12:22:00.
		at.add(Calendar.MINUTE, at.get(Calendar.SECOND) < 45 ? 1 : 2);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		// Puts the minute before the hour: 12:21 gives "repeated-date|21|12|*|*|*".
		String schedule = "repeated-date|" + at.get(Calendar.MINUTE) + "|" + at.get(Calendar.HOUR_OF_DAY) + "|*|*|*";
		List<File> before = reported();
		// The work runs inside configured(PID, …, "job.schedule", schedule), and the first await
		// confirms the job has taken that schedule up.
		contact("Example Widgets", () -> configured(PID, () -> {
			await("the new schedule", 10000, () -> job.getSchedule() != null && schedule.equals(job.getSchedule().toExternal()));
			String health = health();
			// Health must show the next run in DateTimeFormat.Compact form for the chosen time.
			assertTrue(health, health.contains("Next run: " + DateTimeFormat.Compact.format(at)));
			// Waits until the scheduled time plus two more minutes for a run that completes after
			// start.
			await("the scheduled run", at.getTimeInMillis() - System.currentTimeMillis() + 120000, () -> lastRun(start) != null);
		}, "job.schedule", schedule));
		IJobHistoryEntry last = lastRun(start);
		assertEquals("System", last.getInitiator());
		assertEquals(last.getResult().toString(), IStatus.OK, last.getResult().getSeverity());
		// The run is initiated by "System", succeeds and is not performed before the scheduled
		// time.
		assertFalse(last.getPerformanceTime().before(at));
		assertEquals(1, reportedSince(before).size());
		// Setting job.schedule to null must make health report the schedule as disabled.
		configured(PID, () -> await("the schedule disabled", 10000,
				() -> health().contains(Messages.health_transmission_schedule_disabled)), "job.schedule", null);
		await("the audit of the run", 10000, () -> audit(start, "labelAuditCollectionRunInitiatedBySystem",
				"labelAuditCollectionRunCompleteSuccess").equals(sorted("labelAuditCollectionRunCompleteSuccess",
				"labelAuditCollectionRunInitiatedBySystem")));
	}

	@Test
	public void dataSnapshotIsKeptAsTheLastArchiveOnly() throws Exception {
		ICollectionAdmin admin = Services.get(ICollectionAdmin.class);
		String n = String.valueOf(System.nanoTime());
		long start = System.currentTimeMillis();
		try {
			// Starting a data snapshot as "nobody" must also be refused with
			// AccessControlException.
			admin.startCollectDataJob("nobody");
			fail("Not refused");
		} catch (AccessControlException e) {
		}

		AtomicInteger transmitted = new AtomicInteger();
		ServiceRegistration<ITransmitProvider> transmit = register(ITransmitProvider.class, () -> {
			transmitted.incrementAndGet();
			return true;
		}, 0);
		File mdc = new File(Locations.getMdcDataDir(), "mdc-" + n + ".txt");
		List<File> before = reported();
		try {
			contact("Example Widgets", () -> asAdmin(() -> {
				Job job = admin.startCollectDataJob("admin");
				finish(job);
				assertEquals(job.getResult().toString(), IStatus.OK, job.getResult().getSeverity());
				File archive = archive();
				assertTrue(entries(archive).contains("inventory.xml"));
				// The snapshot writes the collection archive and copies it as last.tar.xz.
				assertArrayEquals(Files.readAllBytes(archive.toPath()), Files.readAllBytes(lastArchive().toPath()));

				// with MDC data, the last archive holds it beside the collection archive
				Files.write(mdc.toPath(), n.getBytes(StandardCharsets.UTF_8));
				job = admin.startCollectDataJob("admin");
				finish(job);
				assertEquals(job.getResult().toString(), IStatus.OK, job.getResult().getSeverity());
				// With an MDC file present, last.tar.xz instead holds exactly that file and the
				// collection archive, which stays in place beside it.
				assertEquals(sorted(mdc.getName(), archive.getName()), entries(lastArchive()));
				assertTrue(archive.isFile());
				assertFalse(new File(Locations.getDataDir(), "last.tar").exists());
			}));
			// A snapshot is neither reported nor transmitted.
			assertEquals(Collections.emptyList(), reportedSince(before));
			assertEquals(0, transmitted.get());
			assertEquals(Collections.emptyList(), leftovers(start));
		} finally {
			transmit.unregister();
			mdc.delete();
		}
		// The labels include the collection's initiation label, so the expected list also proves
		// that snapshots audit no collection initiation.
		await("the audit of both snapshots", 10000, () -> audit(start, "labelAuditDataSnapshotRunInitiated",
				"labelAuditDataSnapshotRunCompleteSuccess", "labelAuditCollectionRunInitiated").equals(sorted(
				"labelAuditDataSnapshotRunCompleteSuccess", "labelAuditDataSnapshotRunCompleteSuccess",
				"labelAuditDataSnapshotRunInitiated[admin]", "labelAuditDataSnapshotRunInitiated[admin]")));
	}

	/**
	 * A failed report is tried again at once (the stand-in discovery manager's retry wait is 0
	 * minutes) from the archive kept aside, up to the retry count; the report and the transmit
	 * providers are each done again only until they succeed, and the collection providers collect
	 * again only for the transmit providers.
	 */
	@Test
	public void failedReportsAndTransmissionsAreRetried() throws Exception {
		CollectionAdmin admin = admin();
		// Read from the model, so the expected counts follow whatever retry count is configured.
		int retries = Services.get(IModelApi.class).getTransmissionRetryCount();
		long start = System.currentTimeMillis();
		File data = Files.createTempDirectory("reported").toFile();
		File second = new File(data, "second.tar.xz");
		List<Boolean> collected = new CopyOnWriteArrayList<Boolean>();
		ServiceRegistration<ICollectionProvider> provider = register(ICollectionProvider.class,
				(monitor, proxy, after) -> collected.add(after), 0);
		AtomicInteger transmissions = new AtomicInteger();
		AtomicInteger failedTransmissions = new AtomicInteger();
		ServiceRegistration<ITransmitProvider> transmit = register(ITransmitProvider.class,
				() -> transmissions.incrementAndGet() > failedTransmissions.get(), 0);
		AtomicInteger reports = new AtomicInteger();
		List<Job> jobs = new ArrayList<Job>();
		try {
			contact("Example Widgets", () -> {
				// the first report fails, having taken the archive away
				reporter((inventory, source) -> {
					// The first report deletes the file it was given before failing, so a retry
					// can succeed only from a copy kept elsewhere.
					if (reports.incrementAndGet() == 1) {
						Files.delete(inventory.toPath());
						return false;
					}
					Files.copy(inventory.toPath(), second.toPath());
					return true;
				}, () -> {
					jobs.add(admin.startFullCollectionJob("System"));
					finish(jobs.get(0));
				});
				assertEquals(jobs.get(0).getResult().toString(), IStatus.OK, jobs.get(0).getResult().getSeverity());
				assertEquals(2, reports.get());
				// The second report received the same bytes that last.tar.xz holds, although the
				// first report deleted its file.
				assertArrayEquals(Files.readAllBytes(lastArchive().toPath()), Files.readAllBytes(second.toPath()));
				assertEquals(1, transmissions.get());
				// One report retry costs no new collection and no second transmission.
				assertEquals(Arrays.asList(false), collected);

				// the transmit provider fails once
				List<File> before = reported();
				transmissions.set(0);
				failedTransmissions.set(1);
				collected.clear();
				jobs.add(admin.startFullCollectionJob("System"));
				finish(jobs.get(1));
				assertEquals(jobs.get(1).getResult().toString(), IStatus.OK, jobs.get(1).getResult().getSeverity());
				assertEquals(1, reportedSince(before).size());
				// The failed transmission is made again, and the provider is called once for each
				// transmission, each time with false.
				assertEquals(2, transmissions.get());
				assertEquals(Arrays.asList(false, false), collected);

				// every report fails
				reports.set(0);
				transmissions.set(0);
				failedTransmissions.set(0);
				reporter((inventory, source) -> {
					reports.incrementAndGet();
					return false;
				}, () -> {
					jobs.add(admin.startFullCollectionJob("System"));
					finish(jobs.get(2));
				});
				assertEquals(IStatus.ERROR, jobs.get(2).getResult().getSeverity());
				assertEquals(Messages.collection_ack_failure, jobs.get(2).getResult().getMessage());
				// Every report fails, so the reporter is called once plus once per retry and the
				// job ends with the ack-failure error; there is still a single transmission.
				assertEquals(retries + 1, reports.get());
				assertEquals(1, transmissions.get());
				assertEquals(Collections.emptyList(), leftovers(start));
			});
		} finally {
			provider.unregister();
			transmit.unregister();
			second.delete();
			data.delete();
		}
		List<String> expected = new ArrayList<String>();
		// The expected audit list holds retries + 2 connection-error labels: with 3 retries, five
		// of them, beside one error and two success completions.
		for (int i = 0; i < 1 + 1 + retries; i++)
			expected.add("labelAuditTransmissionCompleteConnectionError");
		expected.addAll(Arrays.asList("labelAuditCollectionRunCompleteErrors", "labelAuditCollectionRunCompleteSuccess",
				"labelAuditCollectionRunCompleteSuccess"));
		expected.sort(null);
		await("the audit of the runs", 10000, () -> audit(start, "labelAuditTransmissionCompleteConnectionError",
				"labelAuditCollectionRunCompleteErrors", "labelAuditCollectionRunCompleteSuccess").equals(expected));
	}

	@Test
	public void cancelledCollectionLeavesNoArchive() throws Exception {
		CollectionAdmin admin = admin();
		long start = System.currentTimeMillis();
		CountDownLatch collecting = new CountDownLatch(1);
		// The provider signals that collection began, then checks for cancellation every 50 ms for
		// up to 60 seconds.
		ServiceRegistration<ICollectionProvider> provider = register(ICollectionProvider.class, (monitor, proxy, after) -> {
			collecting.countDown();
			long end = System.currentTimeMillis() + 60000;
			while (!monitor.isCanceled() && System.currentTimeMillis() < end)
				Thread.sleep(50);
		}, 0);
		List<File> before = reported();
		try {
			contact("Example Widgets", () -> asAdmin(() -> {
				Job job = admin.startFullCollectionJob("admin");
				// Cancelling only after the latch opens makes the cancel land during collection,
				// not before it.
				assertTrue(collecting.await(120, TimeUnit.SECONDS));
				job.cancel();
				finish(job);
				assertEquals(IStatus.CANCEL, job.getResult().getSeverity());
				// The job marks itself cancelled with the string "true" in its JOB_CANCELED_QN
				// property.
				assertEquals("true", job.getProperty(IJobConstants.JOB_CANCELED_QN));
			}));
			// A cancelled run leaves no archive, no report and no working files.
			assertFalse(archive().exists());
			assertEquals(Collections.emptyList(), reportedSince(before));
			assertEquals(Collections.emptyList(), leftovers(start));
		} finally {
			provider.unregister();
		}
		await("the audit of the run", 10000, () -> audit(start, "labelAuditCollectionRunCompleteCancel")
				.equals(Arrays.asList("labelAuditCollectionRunCompleteCancel")));
	}

	/** Reaches the pruning of the raw data, with the folder of the current collection. */
	private static class Pruning extends BaseCollectionJob {

		Pruning(File current) {
			super(null, "prune", "prune");
			// The folder the pruning treats as the current collection, which it must keep.
			rootdir_ = current;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// Never scheduled; the class exists only to call the protected pruneRawDataDirectory.
			return Status.OK_STATUS;
		}

		void prune(int numFilesToKeep) {
			pruneRawDataDirectory(numFilesToKeep);
		}
	}

	/**
	 * The pruning keeps the current collection's folder, the newest "last" archive, and of the
	 * other entries the numFilesToKeep - 1 whose names sort highest.
	 */
	@Test
	public void pruningKeepsTheHighestNamedEntriesTheCurrentOneAndTheLastArchive() throws Exception {
		File dir = Locations.getDataDir();
		Locations.getMdcDataDir();
		// Entries already in the data folder, which both prunings below must keep.
		List<String> others = Arrays.asList(dir.list());
		File last = new File(dir, "last.zip");
		File current = new File(dir, "0000000000009");
		List<File> sets = new ArrayList<File>();
		try {
			Files.write(last.toPath(), new byte[0]);
			// An empty last.zip dated a minute ahead, so it is the newest "last" archive.
			last.setLastModified(System.currentTimeMillis() + 60000);
			// Three numbered folders and the current one, each holding one file; the current one
			// has the highest name.
			for (String name : new String[] { "0000000000001", "0000000000002", "0000000000003", current.getName() }) {
				File set = new File(dir, name);
				set.mkdirs();
				Files.write(new File(set, "data.xml").toPath(), new byte[1]);
				sets.add(set);
			}
			// With k earlier entries, keeping k + 3 leaves k + 2 for the k + 3 entries that are
			// neither current nor last, so one goes: 0000000000001, the lowest name.
			new Pruning(current).prune(others.size() + 3);
			assertFalse(sets.get(0).exists());
			assertTrue(sets.get(1).exists() && sets.get(2).exists() && current.exists() && last.exists());
			for (String name : others)
				assertTrue(name, new File(dir, name).exists());

			// Keeping k + 1 leaves room for k entries, so 0000000000002 and 0000000000003 go while
			// current and last.zip stay.
			new Pruning(current).prune(others.size() + 1);
			assertFalse(sets.get(1).exists() || sets.get(2).exists());
			assertTrue(current.exists() && last.exists());
			for (String name : others)
				assertTrue(name, new File(dir, name).exists());
		} finally {
			for (File set : sets) {
				new File(set, "data.xml").delete();
				set.delete();
			}
			last.delete();
		}
	}
}
