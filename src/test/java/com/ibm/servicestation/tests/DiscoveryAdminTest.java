/*
 * Runs discovery jobs through IDiscoveryAdmin and checks the discovery runs, scope sets, audit
 * entries, job history and health that they leave behind. Each test first rewrites the collection
 * settings document with settings(), which also removes the pause after each discovery, and
 * restores the returned text in a finally block. It then creates scope sets under an
 * administrator's authorization with scopeSet(), which records each set in a list for remove().
 * Every name holds a nanoTime suffix n, so runs() and remove() only see this test's runs even when
 * older runs exist.
 */
package com.ibm.servicestation.tests;

import static com.ibm.servicestation.tests.Services.auditLog;
import static com.ibm.servicestation.tests.Services.messages;
import static com.ibm.servicestation.tests.Services.asAdmin;
import static com.ibm.servicestation.tests.Services.await;
import static com.ibm.servicestation.tests.Services.finish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.util.tracker.ServiceTracker;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.servicestation.audit.IAuditLogEntry;
import com.ibm.servicestation.collection.ICollectionAdmin;
import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.discovery.IDiscoveryAdmin;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.internal.audit.AuditLogModel;
import com.ibm.servicestation.jobs.IJob;
import com.ibm.servicestation.jobs.IJobHistorian;
import com.ibm.servicestation.jobs.IJobHistoryEntry;
import com.ibm.servicestation.jobs.RepeatedDateSchedule;
import com.ibm.servicestation.jobs.Schedule;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.DiscoveryRun;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.IpAddressScope;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.security.AuthorityLevel;
import com.ibm.servicestation.security.IUserAdmin;
import com.ibm.servicestation.security.UserAccount;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.security.UserGroup;
import com.ibm.servicestation.tests.Services.Work;
import com.ibm.servicestation.text.ITextDocument;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.utils.EncryptionHelper;
import com.ibm.servicestation.utils.TaddmCredentialProperties;

/**
 * Discovery jobs as another bundle starts them through IDiscoveryAdmin, with an administrator's
 * authorization, on the discovery-manager stand-in: a full discovery, one of a scope set or an
 * element, the HMC and VMware discoveries, the schedules of the configuration with their timers
 * and health, and starts refused to users without the permission. The discovery settings are set
 * through the collection settings document to skip the pause after each discovery.
 */
@RunWith(OsgiRunner.class)
public class DiscoveryAdminTest implements IModelApiConstants {

	/**
	 * One PID serves three lookups below: the service.pid of the IJob that holds the discovery
	 * schedules, the pid of its configuration, and the key of the job history.
	 */
	private static final String PID = "com.ibm.servicestation.DiscoverySchedule";

	/**
	 * Takes the first ITextDocument registered with content=collection; iterator().next() throws
	 * NoSuchElementException when none is registered, which fails the test.
	 */
	private static ITextDocument settingsDocument() throws Exception {
		ServiceReference<ITextDocument> ref = Services.context().getServiceReferences(ITextDocument.class, "(content=collection)")
				.iterator().next();
		return Services.context().getService(ref);
	}

	/**
	 * Sets the discovery settings: level 1 on or off, no pause after a discovery.
	 *
	 * @return the settings replaced
	 */
	private static String settings(boolean level1) throws Exception {
		// setText replaces the whole document, so every other key in it is gone until the caller
		// writes back the returned text. With level1=false the tests below expect only L3 runs.
		ITextDocument doc = settingsDocument();
		String old = doc.getText();
		doc.setText("com.ibm.servicestation.discovery.level1=" + level1
				+ "\ncom.ibm.servicestation.Discovery.sleepBetweenDiscoveries=0\n");
		return old;
	}

	/**
	 * The set is added to made before its elements, so remove() still deletes it when adding an
	 * element throws. The set is read again so that its elements are filled in; the tests expect
	 * getScopeElements() to be null for a set with no addresses.
	 */
	private static ScopeSet scopeSet(IModelApi api, List<ScopeSet> made, String name, String... addresses) throws Exception {
		ScopeSet set = api.addScopeSet(name);
		made.add(set);
		for (String a : addresses)
			api.addScopeElement(set.getPid(), IpAddressScope.fromExternalForm(a), null);
		return api.getScopeSet(set.getPid());
	}

	/**
	 * "profile: run name" of the runs whose names hold n, in the order they ran, without the
	 * "scope set i of k" of full and scheduled discoveries; needs an administrator.
	 */
	private static List<String> runs(IModelApi api, String n) throws Exception {
		List<String> runs = new ArrayList<String>();
		// Both filters are null, and the runs keep the order in which getDiscoveryRuns returns
		// them. A name such as "A - scope set 2 of 4: B" becomes "A: B", wherever the suffix
		// stands in the name.
		for (DiscoveryRun r : api.getDiscoveryRuns(null, null)) {
			if (r.getName().contains(n))
				runs.add(r.getProfileName() + ": " + r.getName().replaceAll(" - scope set \\d+ of \\d+", ""));
		}
		return runs;
	}

	/** Removes the runs whose names hold n and the scope sets made; needs an administrator. */
	private static void remove(IModelApi api, String n, List<ScopeSet> made) throws Exception {
		// Runs go first and the scope sets after; the runs are matched by n, the sets by the list
		// that scopeSet() filled.
		for (DiscoveryRun r : api.getDiscoveryRuns(null, null)) {
			if (r.getName().contains(n))
				api.deleteDiscoveryRun(r.getRunId(), true);
		}
		for (ScopeSet s : made)
			api.deleteScopeSet(s);
	}

	private static IHealthProvider health() throws Exception {
		// The health provider is looked up by the discovery admin's implementation class name, and
		// its messages hold the last result and the next run of each schedule.
		return Services.health("com.ibm.servicestation.internal.discovery.DiscoveryAdmin");
	}

	/** The log of the discovery manager's log download provider, to which its init() adds a line. */
	private static int providerLogLines() throws Exception {
		// Counts the calls to init() by the lines of a data file of the bundle with that symbolic
		// name. A missing file counts as 0, because no line has been written yet.
		for (Bundle b : Services.context().getBundles()) {
			if ("com.ibm.servicestation.stubs".equals(b.getSymbolicName())) {
				File log = b.getBundleContext().getDataFile("discoverymanager.log");
				return log.isFile() ? Files.readAllLines(log.toPath()).size() : 0;
			}
		}
		throw new AssertionError("No stand-ins bundle");
	}

	/** "label: first child's label" of the audit entries with one of these labels. */
	private static List<String> audit(String... labels) throws Exception {
		AuditLogModel model = auditLog();
		List<String> entries = new ArrayList<String>();
		for (IAuditLogEntry e : model) {
			// Entries with children give the label of the first child, e.g.
			// "labelAuditDiscoveryRunPartCompSuccess: Completed scope sets: full n". Entries
			// without children give their bindings, e.g. "labelAuditDiscoveryRunInitiated:
			// [labelAdminJobNameFullDiscovery, admin]".
			if (Arrays.asList(labels).contains(e.getLabel()))
				entries.add(e.getLabel() + ": " + (e.getChildren() == null ? Arrays.toString(e.getBindings()) : e.getChildren()[0].getLabel()));
		}
		return entries;
	}

	@Test
	public void fullDiscoveryRunsEnabledScopeSetsHmcFirstThenAsksForACollection() throws Exception {
		IDiscoveryAdmin admin = Services.get(IDiscoveryAdmin.class);
		IModelApi api = Services.get(IModelApi.class);
		IJobHistorian historian = Services.get(IJobHistorian.class);
		String n = String.valueOf(System.nanoTime());
		List<ScopeSet> made = new ArrayList<ScopeSet>();
		List<String> asked = new CopyOnWriteArrayList<String>();
		// This collection admin records who asks for a full collection and returns a job that ends
		// OK at once. startCollectDataJob throws, so any call to it fails the discovery.
		ICollectionAdmin collection = new ICollectionAdmin() {
			@Override
			public Job startFullCollectionJob(String initiator) {
				asked.add(initiator);
				Job job = new Job("collection " + n) {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						return Status.OK_STATUS;
					}
				};
				job.schedule();
				return job;
			}

			@Override
			public Job startCollectDataJob(String initiator) {
				throw new UnsupportedOperationException();
			}
		};
		Hashtable<String, Object> ranking = new Hashtable<String, Object>();
		// With Integer.MAX_VALUE as its ranking, this registration outranks any other
		// ICollectionAdmin whenever the service is looked up by ranking.
		ranking.put(Constants.SERVICE_RANKING, Integer.MAX_VALUE);
		// Read before the discovery starts, so that the check after it proves exactly one more
		// init().
		int initialised = providerLogLines();
		String old = settings(true);
		ServiceRegistration<ICollectionAdmin> reg = Services.context().registerService(ICollectionAdmin.class, collection, ranking);
		try {
			// the settings shipped with the bundle
			assertTrue(old, old.contains("com.ibm.servicestation.Discovery.sleepBetweenDiscoveries=30"));
			asAdmin(() -> {
				// Six sets: an enabled one, a disabled one, an empty one, an HMC parent, a hidden
				// AIX set with credentials and a hidden LINUX set without them. Only the parent
				// and the enabled set are expected to show runs of their own.
				scopeSet(api, made, "full " + n, "10.7.0.1");
				ScopeSet off = scopeSet(api, made, "off " + n, "10.7.0.2");
				api.toggleScopeSetStatus(off.getPid(), off.getName(), false);
				scopeSet(api, made, "empty " + n);
				scopeSet(api, made, "hmc" + n + "_HMCCrt_", "10.7.0.3");
				ScopeSet aix = scopeSet(api, made, "hmc" + n + "_AIX_HMCCrt_", "10.7.0.4");
				ScopeSet linux = scopeSet(api, made, "hmc" + n + "_LINUX_HMCCrt_", "10.7.0.5");
				AccessEntry entry = new AccessEntry();
				entry.setName("hmc " + n);
				entry.setAuthClassName("com.example.SshAuth");
				entry.setProperty(PROPERTY_USERNAME, "root");
				// Restricting the access entry to the AIX set gives that hidden set credentials.
				// The finally block removes the entry even when the job or its check fails.
				entry.setScopeRestriction(aix);
				api.addAccessEntry(entry);
				try {
					Job job = admin.startFullDiscoveryJob("admin", true);
					finish(job);
					assertEquals(job.getResult().toString(), IStatus.OK, job.getResult().getSeverity());
				} finally {
					api.deleteAccessEntry(entry);
				}

				// The HMC parent runs before the plain set, each at L1 and then at L3, and the L3
				// profile differs between the two. The disabled and the empty sets give no run.
				assertEquals(Arrays.asList("Level 1 Discovery: Full Discovery (L1): hmc" + n + "_HMCCrt_",
						"TSA HMC Dynamic Discovery: Full Discovery (L3): hmc" + n + "_HMCCrt_",
						"Level 1 Discovery: Full Discovery (L1): full " + n, "TSA Discovery: Full Discovery (L3): full " + n),
						runs(api, n));
				// the credentialed hidden set is emptied for the sensor to fill, the other one left
				assertNull(api.getScopeSet(aix.getPid()).getScopeElements());
				assertEquals(1, api.getScopeSet(linux.getPid()).getScopeElements().size());
			});
			// A full discovery calls the log provider's init() exactly once.
			assertEquals(initialised + 1, providerLogLines());
			// The collection is requested after the discovery ends, on another thread, so the test
			// waits. The initiator is "System", although "admin" started the discovery.
			await("collection asked for", 10000, () -> asked.equals(Arrays.asList("System")));
			// The history is written after the job ends, so the test waits for an entry with this
			// initiator and a result, not just for any entry.
			await("job history", 10000, () -> {
				IJobHistoryEntry last = historian.getLastJobHistory(PID);
				return last != null && "admin".equals(last.getInitiator()) && last.getResult() != null;
			});
			assertEquals("Full Discovery", historian.getLastJobHistory(PID).getJobName());
			assertTrue(historian.getLastJobHistory(PID).getResult().isOK());
			assertTrue(messages(health().getHealth()).contains("Last discovery result: OK"));

			List<String> audit = audit("labelAuditDiscoveryRunInitiated", "labelAuditDiscoveryRunPartCompSuccess",
					"labelAuditDiscoveryRunCompleteSuccess");
			for (String e : new String[] { "labelAuditDiscoveryRunInitiated: [labelAdminJobNameFullDiscovery, admin]",
					"labelAuditDiscoveryRunPartCompSuccess: Completed scope sets: hmc" + n + "_HMCCrt_",
					"labelAuditDiscoveryRunPartCompSuccess: Completed scope sets: hmc" + n + "_AIX_HMCCrt_",
					"labelAuditDiscoveryRunPartCompSuccess: Completed scope sets: full " + n,
					"labelAuditDiscoveryRunCompleteSuccess: [labelAdminJobNameFullDiscovery]" })
				assertTrue(e + " in " + audit, audit.contains(e));
			// The disabled scope set appears in no audit entry.
			assertFalse(audit.toString(), audit.toString().contains("off " + n));
		} finally {
			// The collection admin is unregistered first, so later tests reach the registered one
			// again; then the settings and the data are restored.
			reg.unregister();
			settingsDocument().setText(old);
			asAdmin(() -> remove(api, n, made));
		}
	}

	@Test
	public void singleDiscoveryOfAScopeSetOrOfTheSetOfOneElement() throws Exception {
		IDiscoveryAdmin admin = Services.get(IDiscoveryAdmin.class);
		IModelApi api = Services.get(IModelApi.class);
		String n = String.valueOf(System.nanoTime());
		List<ScopeSet> made = new ArrayList<ScopeSet>();
		String old = settings(true);
		try {
			asAdmin(() -> {
				ScopeSet set = scopeSet(api, made, "single " + n, "10.8.0.1", "10.8.0.2");
				// Level 1 is still on here, so the set gives an L1 and an L3 run.
				Job job = admin.startDiscoveryJob("admin", "set " + n, set);
				finish(job);
				assertEquals(IStatus.OK, job.getResult().getSeverity());

				// Level 1 is turned off in the middle of the test, so the next discovery gives
				// only an L3 run.
				settings(false);
				job = admin.startDiscoveryJob("admin", "element " + n, set.getScopeElements().get(1));
				finish(job);
				assertEquals(IStatus.OK, job.getResult().getSeverity());

				assertEquals(Arrays.asList("Level 1 Discovery: set " + n + " (L1)", "TSA Discovery: set " + n + " (L3)",
						"TSA Discovery: element " + n + " (L3)"), runs(api, n));
				DiscoveryRun last = api.getDiscoveryRuns(null, null).stream()
						.filter(r -> r.getName().equals("element " + n + " (L3)")).findFirst().get();
				// The run for the single element lists both addresses of its set, so the element's
				// whole scope set is discovered.
				assertEquals(2, last.getScopeElements().size());

				// An element of no scope set, or of one that is gone: the job ends on the error for an
				// object it cannot discover.
				ScopeElement loose = set.getScopeElements().get(0);
				// null and a pid that matches no set both end in the same error; the element is
				// changed only in this local copy, and its set stays as it was.
				for (String setPid : new String[] { null, "gone " + n }) {
					loose.setScopeSetPid(setPid);
					job = admin.startDiscoveryJob("admin", "loose " + n, loose);
					finish(job);
					assertEquals("Invalid scope object", job.getResult().getException().getMessage());
				}
			});
		} finally {
			settingsDocument().setText(old);
			asAdmin(() -> remove(api, n, made));
		}
	}

	@Test
	public void hmcAndVmwareDiscoveriesRunTheParentAndEmptyTheHiddenSets() throws Exception {
		IDiscoveryAdmin admin = Services.get(IDiscoveryAdmin.class);
		IModelApi api = Services.get(IModelApi.class);
		String n = String.valueOf(System.nanoTime());
		List<ScopeSet> made = new ArrayList<ScopeSet>();
		// Level 1 is off, so each of the two discoveries gives exactly one L3 run, under the HMC
		// or the VMware dynamic profile.
		String old = settings(false);
		try {
			asAdmin(() -> {
				ScopeSet hmc = scopeSet(api, made, "h" + n + "_HMCCrt_", "10.9.0.1");
				ScopeSet vios = scopeSet(api, made, "h" + n + "_VIOS_HMCCrt_", "10.9.0.2");
				// The hidden VIOS set is passed together with its parent. It gets no run of its
				// own, and afterwards it is empty (null).
				Job job = admin.startHMCDiscoveryJob("admin", "hmc " + n, Arrays.asList(hmc, vios));
				finish(job);
				assertEquals(IStatus.OK, job.getResult().getSeverity());

				ScopeSet vmware = scopeSet(api, made, "v" + n + "_VmwareCrt_", "10.9.0.3");
				ScopeSet windows = scopeSet(api, made, "v" + n + "_WINDOWS_VmwareCrt_", "10.9.0.4");
				// The VMware discovery takes the parent's single element and the list of hidden
				// sets; the hidden WINDOWS set is emptied in the same way.
				job = admin.startVMwareDiscoveryJob("admin", "vmware " + n, vmware.getScopeElements().get(0),
						Arrays.asList(windows));
				finish(job);
				assertEquals(IStatus.OK, job.getResult().getSeverity());

				assertEquals(Arrays.asList("TSA HMC Dynamic Discovery: hmc " + n + " (L3)",
						"TSA VMware Dynamic Discovery: vmware " + n + " (L3)"), runs(api, n));
				assertNull(api.getScopeSet(vios.getPid()).getScopeElements());
				assertNull(api.getScopeSet(windows.getPid()).getScopeElements());
				assertEquals(1, api.getScopeSet(hmc.getPid()).getScopeElements().size());
				assertEquals(1, api.getScopeSet(vmware.getPid()).getScopeElements().size());
			});
		} finally {
			settingsDocument().setText(old);
			asAdmin(() -> remove(api, n, made));
		}
	}

	@Test
	public void enabledSchedulesAreShownWithTheirNextRunAndRunOnTime() throws Exception {
		IDiscoveryAdmin admin = Services.get(IDiscoveryAdmin.class);
		IModelApi api = Services.get(IModelApi.class);
		// Tracks the one IJob whose service.pid is the schedule PID; both waits allow 20 seconds
		// for the component and for its schedule to appear.
		ServiceTracker<IJob, IJob> jobs = new ServiceTracker<IJob, IJob>(Services.context(), Services.context().createFilter(
				"(&(objectClass=" + IJob.class.getName() + ")(service.pid=" + PID + "))"), null);
		jobs.open();
		IJob job = jobs.waitForService(20000);
		await("discovery schedule", 20000, () -> job.getSchedule() != null);
		// Without any other schedule in the configuration, the job's schedule is the built-in full
		// discovery.
		RepeatedDateSchedule full = (RepeatedDateSchedule) job.getSchedule();
		assertEquals("fulldiscovery", full.getScheduleId());
		assertEquals("Full Discovery", full.getScheduleName());
		assertEquals("Full Discovery", full.getDiscoveryScopesets());

		String n = String.valueOf(System.nanoTime());
		List<ScopeSet> made = new ArrayList<ScopeSet>();
		IConfigurationAdmin ca = Services.get(IConfigurationAdmin.class);
		Configuration config = ca.listConfigurations("(service.pid=" + PID + ")")[0];
		Dictionary<String, Object> saved = config.getProperties();
		String old = settings(false);
		try {
			List<ScopeSet> sets = new ArrayList<ScopeSet>();
			asAdmin(() -> sets.add(scopeSet(api, made, "scheduled " + n, "10.10.0.1")));

			// due at the start of the next minute, or of the one after when that is too close
			Calendar at = Calendar.getInstance();
			// At 10:20:30 the seconds are below 45, so the schedule is "21|10|*|*|*", due at
			// 10:21. At 10:20:50 it is "22|10|*|*|*", which leaves at least 15 seconds to apply
			// the configuration before the schedule is due.
			at.add(Calendar.MINUTE, at.get(Calendar.SECOND) < 45 ? 1 : 2);
			String schedule = new RepeatedDateSchedule(at.get(Calendar.MINUTE) + "|" + at.get(Calendar.HOUR_OF_DAY) + "|*|*|*")
					.toExternal();
			Dictionary<String, Object> props = new Hashtable<String, Object>();
			// The saved properties are copied key by key, so the default schedule stays and saved
			// itself is unchanged for the restore.
			for (Enumeration<String> keys = saved.keys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				props.put(key, saved.get(key));
			}
			// A schedule is set by a name key with .pids, .schedule and .enabled keys under the
			// same prefix: an enabled "test" and a disabled "off", on the same set and time.
			props.put("test", "Test " + n);
			props.put("test.pids", sets.get(0).getPid());
			props.put("test.schedule", schedule);
			props.put("test.enabled", Boolean.TRUE);
			props.put("off", "Off " + n);
			props.put("off.pids", sets.get(0).getPid());
			props.put("off.schedule", schedule);
			props.put("off.enabled", Boolean.FALSE);
			config.update(props);
			// Three schedules are listed: the default, the enabled one and the disabled one; the
			// health check below shows that the disabled one gets no next run.
			await("schedules", 10000, () -> job.getScheduleList().size() == 3);

			String health = messages(health().getHealth());
			// The next run is worked out again from the current time; it matches the health text
			// as long as both fall within the same minute.
			Calendar next = Schedule.getScheduleFor(schedule).getNextPerformance(Calendar.getInstance());
			assertTrue(health, health.contains("Schedule name: Test " + n + "\nNext run: " + DateTimeFormat.Compact.format(next)));
			assertTrue(health, health.contains("Schedule name: Full Discovery\nNext run: "
					+ DateTimeFormat.Compact.format(full.getNextPerformance(Calendar.getInstance()))));
			assertFalse(health, health.contains("Off " + n));

			List<Job> scheduled = new ArrayList<Job>();
			// The schedule can be up to about two minutes away, so the test allows 150 seconds for
			// a job with the schedule's name to show up.
			await("scheduled job", 150000, () -> {
				for (Job j : admin.getDiscoveryJobs()) {
					if (j.getName().equals("Test " + n))
						scheduled.add(j);
				}
				return !scheduled.isEmpty();
			});
			finish(scheduled.get(0));
			// A scheduled job names its run after the schedule and, with level 1 off, gives one L3
			// run on the scheduled set.
			asAdmin(() -> assertEquals(Arrays.asList("TSA Discovery: Test " + n + " (L3): scheduled " + n), runs(api, n)));

			// runNow starts the default schedule at once. The test waits until the job runs, so
			// that cancel() stops a running job and its result is CANCEL.
			Job now = job.runNow("System");
			assertEquals("Full Discovery", now.getName());
			assertTrue(Arrays.asList(admin.getDiscoveryJobs()).contains(now));
			await("full discovery running", 10000, () -> now.getState() == Job.RUNNING);
			now.cancel();
			finish(now);
			assertEquals(IStatus.CANCEL, now.getResult().getSeverity());
		} finally {
			// Writing back the saved properties removes both test schedules.
			config.update(saved);
			settingsDocument().setText(old);
			asAdmin(() -> remove(api, n, made));
		}
	}

	@Test
	public void usersWithoutThePermissionAreRefused() throws Exception {
		IDiscoveryAdmin admin = Services.get(IDiscoveryAdmin.class);
		IModelApi api = Services.get(IModelApi.class);
		IUserAdmin users = Services.get(IUserAdmin.class);
		String n = String.valueOf(System.nanoTime());
		List<ScopeSet> made = new ArrayList<ScopeSet>();
		List<ScopeSet> sets = new ArrayList<ScopeSet>();
		// The scope sets are created as administrator before any user exists, because the user
		// contexts below are not allowed to create them.
		asAdmin(() -> {
			sets.add(scopeSet(api, made, "own " + n, "10.11.0.1"));
			sets.add(scopeSet(api, made, "foreign " + n, "10.11.0.2"));
		});
		ScopeSet own = sets.get(0);
		ScopeSet foreign = sets.get(1);
		// The discoverers have DISCOVERY authority limited to the own set; the visitors only have
		// VISITOR authority.
		UserGroup discoverers = new UserGroup("discoverers " + n, "");
		discoverers.setAuthorityLevels(EnumSet.of(AuthorityLevel.DISCOVERY));
		discoverers.getScopeSetPids().add(own.getPid());
		users.addGroup(discoverers);
		UserGroup visitors = new UserGroup("visitors " + n, "");
		visitors.setAuthorityLevels(EnumSet.of(AuthorityLevel.VISITOR));
		users.addGroup(visitors);
		UserAccount discoverer = new UserAccount("discoverer" + n);
		discoverer.getGroupPids().add(discoverers.getPid());
		users.addUser(discoverer, "Sc0pe-Guard!7");
		UserAccount visitor = new UserAccount("visitor" + n);
		visitor.getGroupPids().add(visitors.getPid());
		users.addUser(visitor, "Sc0pe-Guard!7");
		try {
			// The authorization is set in UserContext and applies to the calls that follow until
			// it is replaced; the finally block sets it back to null before cleaning up.
			UserContext.setAuthorization(users.getAuthorization(visitor));
			assertRefused(() -> admin.startFullDiscoveryJob(visitor.getName()));
			assertRefused(() -> admin.startScheduledDiscoveryJob(visitor.getName(), "Test", own.getPid()));
			UserContext.setAuthorization(users.getAuthorization(discoverer));
			// Even with DISCOVERY authority, a full discovery is refused, and so is the foreign
			// set or an element of it.
			assertRefused(() -> admin.startFullDiscoveryJob(discoverer.getName(), true));
			assertRefused(() -> admin.startDiscoveryJob(discoverer.getName(), "foreign " + n, foreign));
			assertRefused(() -> admin.startDiscoveryJob(discoverer.getName(), "foreign " + n, foreign.getScopeElements().get(0)));
			// A refused start leaves no job behind.
			assertEquals(0, admin.getDiscoveryJobs().length);
		} finally {
			UserContext.setAuthorization(null);
			users.deleteUser(discoverer);
			users.deleteUser(visitor);
			users.deleteGroup(discoverers);
			users.deleteGroup(visitors);
			asAdmin(() -> remove(api, n, made));
		}
	}

	@Test
	public void theStoredDiscoveryManagerPasswordIsDecryptedWithTheKeyOfTheStateFolder() throws Exception {
		// The encrypted form must not hold the plain text, and the key file must exist under the
		// state folder's etc directory.
		String encrypted = EncryptionHelper.encrypt("Discover-Pw1");
		assertFalse(encrypted.contains("Discover-Pw1"));
		assertTrue(new File(Activator.getStateDir().toFile(), "etc/encryption.key").isFile());

		// The credentials file lies in a sibling of the state folder. It is written as ISO-8859-1,
		// as a properties file is read, and deleted afterwards whatever the outcome.
		File creds = Activator.getStateDir().append("../com.ibm.servicestation.taddm/etc/taddmCreds.properties").toFile();
		creds.getParentFile().mkdirs();
		Files.write(creds.toPath(), ("taddm.password=" + encrypted + "\n").getBytes("ISO-8859-1"));
		try {
			assertEquals("Discover-Pw1", TaddmCredentialProperties.getInstance().getTADDMPassword());
		} finally {
			creds.delete();
		}
	}

	/**
	 * Only AccessControlException counts as refused; fail() throws an AssertionError, which this
	 * catch lets through, and any other exception fails the test as well.
	 */
	private static void assertRefused(Work work) throws Exception {
		try {
			work.run();
			fail("Not refused");
		} catch (AccessControlException e) {
		}
	}
}
