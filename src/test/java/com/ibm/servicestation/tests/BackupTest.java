/*
 * Drives the backup service from a test bundle, as another bundle of the appliance would.
 * takeBackup writes a backup into an in-memory zip; entries and replace read and rewrite it;
 * restore feeds it to a restore job and waits up to 60 seconds. The tests register their own
 * IBackupProvider and IModelApiProvider services to record the order of prepare, commit and
 * rollback and to change the linked discovery manager. setUp authorizes the thread as admin and
 * records the start time, which audited uses to skip older audit entries; tearDown waits for
 * backup jobs and cancels any restart a restore scheduled. The health test rewrites two property
 * files in the state folder and restarts the backup component through Declarative Services so that
 * they are read again.
 */
package com.ibm.servicestation.tests;

import static com.ibm.servicestation.tests.Services.auditLog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.servicestation.audit.IAuditLogEntry;
import com.ibm.servicestation.backup.IBackup;
import com.ibm.servicestation.backup.IBackupProvider;
import com.ibm.servicestation.control.IControl;
import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.internal.audit.AuditLogModel;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.IModelApiAdmin;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.IModelApiProvider;
import com.ibm.servicestation.model.IpAddressScope;
import com.ibm.servicestation.model.IpRangeScope;
import com.ibm.servicestation.model.ModelObjectBase;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.network.Assignment;
import com.ibm.servicestation.network.INetworkAdmin;
import com.ibm.servicestation.network.NameServiceType;
import com.ibm.servicestation.network.NetworkDns;
import com.ibm.servicestation.network.NetworkGlobal;
import com.ibm.servicestation.network.NetworkInterface;
import com.ibm.servicestation.security.IUserAdmin;
import com.ibm.servicestation.security.UserAccount;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.utils.Memento;
import com.ibm.servicestation.utils.XMLMemento;

/**
 * Backup and restore through the backup service, as another bundle of the appliance calls it: the
 * backup holds what each provider puts into it; a restore on a changed appliance brings the backed
 * up state back, asks for a restart and is audited; a damaged backup,
 * or a provider failing to prepare, rolls the restore back; the backup health rates the age of the
 * last backup by the limits of backupinfo.properties. Each test leaves the appliance as it found
 * it, the restart the restore asks for included.
 */
@RunWith(OsgiRunner.class)
public class BackupTest implements IModelApiConstants {

	/**
	 * Declarative Services component behind both IBackup and the backup health provider;
	 * restartBackup disables and enables it by this name, and assertHealth filters health
	 * providers with it.
	 */
	private static final String COMPONENT = "com.ibm.servicestation.internal.backup.BackupConfiguration";
	private static final String DEFAULT_MANAGER = "com.ibm.servicestation.taddm.api";
	private static final String CLOCK = "com.ibm.servicestation.SystemClock";
	private static final String NETWORK = "com.ibm.servicestation.ExternalInterface";
	/**
	 * Exactly this set of PIDs must appear as object entries in backup.xml, no more and no fewer.
	 */
	private static final String[] PLAN_PIDS = { "com.ibm.servicestation.DiscoverySchedule",
			"com.ibm.servicestation.FullCollectionJob", "com.ibm.servicestation.inventory",
			"com.ibm.servicestation.schedrestart", "com.ibm.servicestation.PrimaryConnectivityPath", CLOCK,
			"com.ibm.esa.DefaultContact", "com.ibm.servicestation.ContactAssociation", "com.ibm.esa.DefaultLocation",
			NETWORK, "com.ibm.servicestation.modelapi" };
	/**
	 * Absolute appliance paths; the first test parses this file to find the keystore and puts
	 * known content into both files.
	 */
	private static final File SERVER_XML = new File("/opt/ibm/servicestation/liberty/usr/servers/tsa/server.xml");
	private static final File OVERRIDES = new File(
			"/opt/ibm/servicestation/workspace/.metadata/.plugins/com.ibm.servicestation.taddm/overriddenServiceStationSensor.properties");
	/**
	 * Milliseconds in a day; the backup age is reported in whole days, so a time 10 days and one
	 * minute ago reads as 10.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private IBackup backup;
	private IControl control;
	private IUserAdmin users;
	private IConfigurationAdmin configs;
	/**
	 * Lower bound for audit entries; set in setUp, so each test only sees its own records.
	 */
	private long start;

	/**
	 * A provider of another bundle, recording the calls it gets.
	 */
	private static class Provider implements IBackupProvider {
		/**
		 * Calls arrive on the restore job's thread while the test reads the list on its own
		 * thread, hence a concurrent list.
		 */
		final List<String> calls = new CopyOnWriteArrayList<String>();
		/**
		 * Returned by every prepare call, so a test chooses whether this provider succeeds or
		 * fails.
		 */
		final IStatus prepared;

		Provider(IStatus prepared) {
			this.prepared = prepared;
		}

		/**
		 * Writes nothing into the backup; the tests use these providers only to observe the
		 * restore's order of calls.
		 */
		@Override
		public void record(ZipOutputStream zip) {
		}

		@Override
		public IStatus prepare(ZipFile zip) {
			calls.add("prepare");
			return prepared;
		}

		@Override
		public void commit() {
			calls.add("commit");
		}

		@Override
		public void rollback() {
			calls.add("rollback");
		}
	}

	@Before
	public void setUp() throws Exception {
		backup = Services.get(IBackup.class);
		control = Services.get(IControl.class);
		users = Services.get(IUserAdmin.class);
		configs = Services.get(IConfigurationAdmin.class);
		start = System.currentTimeMillis();
		// Runs the test thread as admin for the backup, user and model calls that follow; tearDown
		// clears it again.
		UserContext.setAuthorization(users.getAuthorization(users.getUserByName("admin"), "passw0rd"));
	}

	@After
	public void tearDown() throws Exception {
		// The restores end, and the restart they ask for is called off.
		Job.getJobManager().join(backup, null);
		// Restarts asked for by a restore have the control service as their family; canceling and
		// joining them keeps the appliance from restarting under later tests.
		Job.getJobManager().cancel(control);
		Job.getJobManager().join(control, null);
		UserContext.setAuthorization(null);
	}

	private byte[] takeBackup() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The zip stream is closed before toByteArray, which writes the central directory; without
		// that the bytes would not form a complete zip.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			backup.backup(new NullProgressMonitor(), zip);
		}
		return bytes.toByteArray();
	}

	private static Map<String, byte[]> entries(byte[] zip) throws Exception {
		Map<String, byte[]> entries = new HashMap<String, byte[]>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// readAllBytes on a ZipInputStream reads only up to the end of the current entry; a
			// duplicate name keeps its last content.
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				entries.put(e.getName(), in.readAllBytes());
		}
		return entries;
	}

	/**
	 * The backup with that entry's content replaced.
	 */
	private static byte[] replace(byte[] zip, String name, String content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			// Entries are written back in HashMap order, not their first order; a name not in the
			// backup leaves the result unchanged except for that ordering.
			for (Map.Entry<String, byte[]> e : entries(zip).entrySet()) {
				out.putNextEntry(new ZipEntry(e.getKey()));
				out.write(e.getKey().equals(name) ? content.getBytes(StandardCharsets.UTF_8) : e.getValue());
				out.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Restores the backup as admin and waits for the restore job.
	 */
	private Job restore(byte[] zip) throws Exception {
		// A null job fails at once; join with a 60-second timeout returns false when the job is
		// still running, which fails the assertion.
		Job job = backup.startRestoreJob("admin", new ByteArrayInputStream(zip));
		assertNotNull(job);
		assertTrue("restore still running", job.join(60000, null));
		return job;
	}

	/**
	 * The newest audit record of that label written since the test began, waiting for it.
	 */
	private IAuditLogEntry audited(String label) throws Exception {
		// 50 polls of 100 ms wait up to 5 seconds; the last matching entry in iteration order is
		// kept as the newest.
		for (int i = 0; i < 50; i++) {
			AuditLogModel audit = auditLog();
			IAuditLogEntry found = null;
			for (IAuditLogEntry e : audit) {
				if (label.equals(e.getLabel()) && e.getCreated() >= start)
					found = e;
			}
			if (found != null)
				return found;
			Thread.sleep(100);
		}
		throw new AssertionError("not audited: " + label);
	}

	private Dictionary<String, Object> properties(String pid) throws Exception {
		Configuration[] found = configs.listConfigurations("(service.pid=" + pid + ")");
		// Null when no configuration has that PID; otherwise the properties of the first match.
		return found == null ? null : found[0].getProperties();
	}

	private Set<String> configurationPids() throws Exception {
		Set<String> pids = new HashSet<String>();
		// A null from listConfigurations means no configurations at all, which gives an empty set.
		Configuration[] all = configs.listConfigurations(null);
		if (all != null) {
			for (Configuration c : all)
				pids.add(c.getPid());
		}
		return pids;
	}

	/**
	 * Puts back a configuration as it was (none when null) and removes those made since.
	 */
	private void putBack(String pid, Dictionary<String, Object> before, Set<String> pids) throws Exception {
		// A null snapshot leaves the configuration alone here; if the test created it, the loop
		// below deletes it because its PID is not in the snapshot.
		if (before != null)
			configs.getConfiguration(pid, null).update(before);
		for (Configuration c : configs.listConfigurations(null)) {
			if (!pids.contains(c.getPid()))
				c.delete();
		}
	}

	private static List<String> names(List<? extends ModelObjectBase> beans) {
		List<String> names = new ArrayList<String>();
		for (ModelObjectBase b : beans)
			names.add(b.getName());
		return names;
	}

	/**
	 * First scope set with an equal name, or null when there is none.
	 */
	private static ScopeSet named(IModelApi api, String name) throws Exception {
		for (ScopeSet s : api.getScopeSets(true)) {
			if (name.equals(s.getName()))
				return s;
		}
		return null;
	}

	/**
	 * The gateway interface is always eth0, matching the only interface the tests change.
	 */
	private static NetworkGlobal global(String host, String domain, String gateway) {
		NetworkGlobal g = new NetworkGlobal();
		g.setHostName(host);
		g.setDomainName(domain);
		g.setDefaultGateway(gateway);
		g.setDefaultGatewayIfName("eth0");
		return g;
	}

	private static NetworkInterface eth0(Assignment assignment, String address, String mask) {
		NetworkInterface i = new NetworkInterface();
		i.setName("eth0");
		i.setAssignment(assignment);
		i.setStaticAddress(address);
		i.setStaticSubnetMask(mask);
		return i;
	}

	/**
	 * A discovery manager of another bundle, linked from the appliance; it answers every call with
	 * nothing.
	 */
	private static ServiceRegistration<IModelApiProvider> registerManager(String pid) {
		// service.pid names this manager so that setLinkedProviderPID can select it; source.mode
		// marks it as linked.
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("service.pid", pid);
		props.put("source.mode", "linked");
		props.put("source.type", "test");
		Object manager = Proxy.newProxyInstance(IModelApiProvider.class.getClassLoader(),
				new Class<?>[] { IModelApiProvider.class }, (proxy, method, args) -> {
					// equals and hashCode go by identity, so service and collection lookups treat
					// the proxy as one object.
					switch (method.getName()) {
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					case "toString":
						return "discovery manager " + pid;
					default:
						Class<?> type = method.getReturnType();
						// Primitive return types get their zero value, read from a one-element
						// array of that type: an int method returns 0, a boolean one false. void
						// is excluded because Array.newInstance rejects void.class, and every
						// other call returns null.
						return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
					}
				});
		return Services.context().registerService(IModelApiProvider.class, (IModelApiProvider) manager, props);
	}

	@Test
	public void aBackupHoldsWhatEachProviderPutsThere() throws Exception {
		// The nanoTime suffix makes scope set, entry and user names unique, so leftovers from an
		// earlier run cannot match.
		String n = String.valueOf(System.nanoTime());
		IModelApi api = Services.get(IModelApi.class);
		ScopeSet set = api.addScopeSet("backup " + n);
		api.addScopeElement(set.getPid(), IpRangeScope.fromExternalForm("10.7.0.1-10.7.0.9"), null);
		// The keystore path is the location attribute of the first keyStore element in the server
		// configuration.
		Element keyStore = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(SERVER_XML)
				.getElementsByTagName("keyStore").item(0);
		File keystore = new File(keyStore.getAttribute("location"));
		// Known content in the keystore and the sensor overrides lets the byte comparisons below
		// show that the backup copies these exact files.
		try (FixedFile ks = new FixedFile(keystore, "keystore " + n);
				FixedFile overrides = new FixedFile(OVERRIDES, "sensor.timeout." + n + "=600\n")) {
			Map<String, byte[]> zip = entries(takeBackup());

			// The set of entry names is the failure message, so a missing entry shows what the
			// backup did hold.
			assertTrue(zip.keySet().toString(), zip.containsKey("backup/useradmin/accounts.ser"));
			assertArrayEquals(Files.readAllBytes(keystore.toPath()), zip.get("backup/ssl/" + keystore.getName()));
			assertArrayEquals(Files.readAllBytes(OVERRIDES.toPath()), zip.get("backup/discovery/" + OVERRIDES.getName()));
			assertTrue(zip.keySet().toString(), zip.containsKey("backup/discovery/sshkeys.tar"));
			// The ssh keys archive is built in the home folder while backing up and must be
			// deleted again once it is in the backup.
			assertFalse("the keys' archive is left behind", new File("/home/tsa/sshkeys.tar").exists());

			// The plan's configurations as Config Admin holds them, the linked manager, the scope sets.
			Memento plan = XMLMemento.createReadRoot(new InputSource(new ByteArrayInputStream(zip.get("backup/backup.xml"))));
			assertEquals("backup", plan.getName());
			assertEquals("1.0", plan.getString("version"));
			Map<String, Memento> objects = new HashMap<String, Memento>();
			for (Memento m : plan.getChildren("object"))
				objects.put(m.getString("pid"), m);
			assertEquals(new HashSet<String>(Arrays.asList(PLAN_PIDS)), objects.keySet());
			// For each PID, the expected map is Config Admin's properties without service.pid; a
			// PID with no configuration expects an empty property list in the plan.
			for (String pid : PLAN_PIDS) {
				Map<String, Object> expected = new HashMap<String, Object>();
				Dictionary<String, Object> props = properties(pid);
				if (props != null) {
					for (Enumeration<String> keys = props.keys(); keys.hasMoreElements();) {
						String key = keys.nextElement();
						if (!key.equals("service.pid"))
							expected.put(key, props.get(key));
					}
				}
				Map<String, Object> recorded = new HashMap<String, Object>();
				for (Memento p : objects.get(pid).getChildren("property"))
					recorded.put(p.getString("name"), p.getObject());
				assertEquals(pid, expected, recorded);
			}
			assertEquals(DEFAULT_MANAGER, plan.getChild("discoveryManager").getString("linkedPid"));
			Memento recordedSet = null;
			for (Memento m : plan.getChildren("scopeset")) {
				// getChild with the default "" skips scope sets that have no name.
				if (("backup " + n).equals(m.getChild("name", "")))
					recordedSet = m;
			}
			assertEquals(set.getPid(), recordedSet.getString("pid"));
			Memento scope = recordedSet.getChildren("scope")[0];
			// RANGE_SCOPE comes from IModelApiConstants; -1 is only the default when the type is
			// missing.
			assertEquals(RANGE_SCOPE, scope.getChild("type", -1));
			assertEquals("10.7.0.1-10.7.0.9", scope.getChild("value", (String) null));
		} finally {
			api.deleteScopeSet(set);
		}
	}

	@Test
	public void aRestoreOnAChangedApplianceBringsTheBackupBackAndAsksForARestart() throws Exception {
		String n = String.valueOf(System.nanoTime());
		IModelApi api = Services.get(IModelApi.class);
		IModelApiAdmin admin = Services.get(IModelApiAdmin.class);
		INetworkAdmin network = Services.get(INetworkAdmin.class);
		// Snapshots taken before any change, so that finally can put the configurations, network
		// settings and PIDs back.
		Set<String> pids = configurationPids();
		Dictionary<String, Object> clock = properties(CLOCK);
		Dictionary<String, Object> net = properties(NETWORK);
		NetworkGlobal global = network.getGlobal();
		NetworkDns dns = network.getDns();
		NetworkInterface eth0 = network.getInterfaceByName("eth0");
		ServiceRegistration<IModelApiProvider> other = null;
		UserAccount extra = new UserAccount("restore" + n);
		try {
			// The appliance as backed up.
			ScopeSet kept = api.addScopeSet("kept " + n);
			api.addScopeElement(kept.getPid(), IpAddressScope.fromExternalForm("10.8.0.1"), null);
			AccessEntry entry = new AccessEntry();
			entry.setName("entry " + n);
			entry.setAuthClassName("com.example.SshAuth");
			entry.setProperty(PROPERTY_USERNAME, "root");
			api.addAccessEntry(entry);
			network.setGlobal(global("appliance" + n, "example.com", "192.0.2.1"));
			NetworkDns servers = new NetworkDns();
			servers.setNameServiceType(NameServiceType.STATIC);
			servers.setSearchServers(Arrays.asList("192.0.2.53", "192.0.2.54"));
			network.setDns(servers);
			network.updateInterface(eth0(Assignment.STATIC, "192.0.2.10", "255.255.255.0"));
			byte[] zip = takeBackup();
			// The timezone the restore must bring back is the one current at backup time; it is
			// null when no clock configuration exists.
			Object timezone = clock == null ? null : clock.get("clock.timezone");

			// The appliance changed.
			users.addUser(extra, "Restore-Secret1");
			Hashtable<String, Object> tokyo = new Hashtable<String, Object>();
			tokyo.put("clock.timezone", "Asia/Tokyo");
			configs.getConfiguration(CLOCK, null).update(tokyo);
			api.deleteScopeSet(kept);
			api.addScopeSet("added " + n);
			api.deleteAccessEntry(entry);
			network.setGlobal(global("changed" + n, "example.org", null));
			network.setDns(new NetworkDns());
			network.updateInterface(eth0(Assignment.DYNAMIC, null, null));
			other = registerManager("test.manager." + n);
			admin.setLinkedProviderPID("test.manager." + n);
			// The pid of the IModelApi service shows which manager is linked, so this proves the
			// relinking before the restore.
			assertEquals("test.manager." + n, Services.context().getServiceReference(IModelApi.class).getProperty("service.pid"));

			Job job = restore(zip);
			// The result's string is the failure message, so a failed restore shows its statuses.
			assertEquals(job.getResult().toString(), IStatus.OK, job.getResult().getSeverity());

			assertNull(users.getUserByName(extra.getName()));
			assertEquals(timezone, properties(CLOCK).get("clock.timezone"));
			assertEquals(DEFAULT_MANAGER, admin.getLinkedProviderPID());
			assertEquals(DEFAULT_MANAGER, Services.context().getServiceReference(IModelApi.class).getProperty("service.pid"));
			// The restore relinks the default manager, so IModelApi is fetched again instead of
			// using the instance from before.
			api = Services.get(IModelApi.class);
			List<String> sets = names(api.getScopeSets(true));
			assertTrue(sets.toString(), sets.contains("kept " + n));
			assertFalse(sets.toString(), sets.contains("added " + n));
			List<ScopeElement> scopes = named(api, "kept " + n).getScopeElements();
			assertEquals(1, scopes.size());
			assertEquals("10.8.0.1", scopes.get(0).toExternalForm());
			AccessEntry back = api.getAccessEntry("entry " + n, "com.example.SshAuth");
			assertEquals("root", back.getUserName());
			NetworkGlobal g = network.getGlobal();
			assertEquals("appliance" + n, g.getHostName());
			assertEquals("example.com", g.getDomainName());
			assertEquals("192.0.2.1", g.getDefaultGateway());
			assertEquals(Arrays.asList("192.0.2.53", "192.0.2.54"), network.getDns().getSearchServers());
			assertEquals(NameServiceType.STATIC, network.getDns().getNameServiceType());
			NetworkInterface i = network.getInterfaceByName("eth0");
			assertEquals(Assignment.STATIC, i.getAssignment());
			assertEquals("192.0.2.10", i.getStaticAddress());
			assertEquals("255.255.255.0", i.getStaticSubnetMask());

			// The restart, asked after the restore, is pending.
			assertEquals(1, Job.getJobManager().find(control).length);
			audited("labelAuditControlRestartRequestedBySystem");
			// The bindings of the initiating record hold the user name passed to startRestoreJob.
			assertArrayEquals(new Object[] { "admin" }, audited("labelAuditRestoreInitiated").getBindings());
			assertTrue(audited("labelAuditRestoreCompleteSuccess").getChildren().length > 0);
		} finally {
			// The default manager is linked again before the test's manager is unregistered; scope
			// sets are found by their suffix, and String.valueOf keeps a null name from throwing.
			if (!DEFAULT_MANAGER.equals(admin.getLinkedProviderPID()))
				admin.setLinkedProviderPID(DEFAULT_MANAGER);
			if (other != null)
				other.unregister();
			api = Services.get(IModelApi.class);
			for (ScopeSet s : api.getScopeSets(false)) {
				if (String.valueOf(s.getName()).endsWith(" " + n))
					api.deleteScopeSet(s);
			}
			for (AccessEntry e : api.getAccessEntries()) {
				if (("entry " + n).equals(e.getName()))
					api.deleteAccessEntry(e);
			}
			UserAccount left = users.getUserByName(extra.getName());
			if (left != null)
				users.deleteUser(left);
			network.setGlobal(global);
			network.setDns(dns);
			network.updateInterface(eth0);
			putBack(NETWORK, net, pids);
			putBack(CLOCK, clock, pids);
		}
	}

	@Test
	public void aDamagedBackupOrAProviderFailingToPrepareRollsTheRestoreBack() throws Exception {
		String n = String.valueOf(System.nanoTime());
		Set<String> pids = configurationPids();
		Dictionary<String, Object> clock = properties(CLOCK);
		// The failing provider's message carries the suffix, so it can be found among the
		// restore's child statuses.
		Provider good = new Provider(Status.OK_STATUS);
		Provider failing = new Provider(new Status(IStatus.ERROR, "test", "cannot prepare " + n));
		List<ServiceRegistration<IBackupProvider>> registrations = new ArrayList<ServiceRegistration<IBackupProvider>>();
		UserAccount extra = new UserAccount("rollback" + n);
		try {
			byte[] zip = takeBackup();
			users.addUser(extra, "Rollback-Secret1");
			Hashtable<String, Object> tokyo = new Hashtable<String, Object>();
			tokyo.put("clock.timezone", "Asia/Tokyo");
			configs.getConfiguration(CLOCK, null).update(tokyo);
			Hashtable<String, Object> label = new Hashtable<String, Object>();
			label.put("backup.label", "good " + n);
			// backup.label names the provider in the restore's messages; the label is changed
			// before each later registration.
			registrations.add(Services.context().registerService(IBackupProvider.class, good, label));

			// The configuration entry cut short: the configuration provider fails before the test's.
			Job damaged = restore(replace(zip, "backup/backup.xml", "<backup version=\"1.0\"><object pid="));
			assertEquals(IStatus.ERROR, damaged.getResult().getSeverity());
			assertEquals(Arrays.asList(), good.calls);
			assertNotNull(users.getUserByName(extra.getName()));
			assertEquals("Asia/Tokyo", properties(CLOCK).get("clock.timezone"));

			label.put("backup.label", "failing " + n);
			registrations.add(Services.context().registerService(IBackupProvider.class, failing, label));
			Job failed = restore(zip);
			assertEquals(IStatus.ERROR, failed.getResult().getSeverity());
			List<String> results = new ArrayList<String>();
			for (IStatus s : failed.getResult().getChildren())
				results.add(s.getMessage());
			// Those prepared roll back, the last prepared first; nothing is committed.
			int error = results.indexOf("cannot prepare " + n);
			assertEquals(results.toString(), NLS.bind(Messages.restore_job_rollback_ok, "good " + n), results.get(error + 1));
			// good was prepared and then rolled back; failing, whose prepare failed, gets no
			// rollback and no commit.
			assertEquals(Arrays.asList("prepare", "rollback"), good.calls);
			assertEquals(Arrays.asList("prepare"), failing.calls);
			assertNotNull(users.getUserByName(extra.getName()));
			assertEquals("Asia/Tokyo", properties(CLOCK).get("clock.timezone"));
			assertEquals(IStatus.ERROR, audited("labelAuditRestoreCompleteErrors").getSeverity());

			// Canceled while preparing: the provider prepared first rolls back.
			Provider canceling = new Provider(Status.OK_STATUS) {
				@Override
				public IStatus prepare(ZipFile zip) {
					Job.getJobManager().currentJob().cancel();
					return super.prepare(zip);
				}
			};
			label.put("backup.label", "canceling " + n);
			label.put(Constants.SERVICE_RANKING, Integer.MAX_VALUE);
			registrations.add(Services.context().registerService(IBackupProvider.class, canceling, label));
			assertEquals(IStatus.CANCEL, restore(zip).getResult().getSeverity());
			assertEquals(Arrays.asList("prepare", "rollback"), canceling.calls);
			assertEquals(Arrays.asList("prepare"), failing.calls);

			// Canceled while committing: the commit made stays and asks for the restart, the rest roll back.
			registrations.remove(2).unregister();
			registrations.remove(1).unregister();
			Job.getJobManager().cancel(control);
			Job.getJobManager().join(control, null);
			// Commits, then cancels the job: the commit stays and asks for a restart, while good,
			// prepared but not committed, is rolled back, which gives its second prepare and
			// rollback pair.
			Provider stopping = new Provider(Status.OK_STATUS) {
				@Override
				public void commit() {
					super.commit();
					Job.getJobManager().currentJob().cancel();
				}
			};
			label.put("backup.label", "stopping " + n);
			registrations.add(Services.context().registerService(IBackupProvider.class, stopping, label));
			assertEquals(IStatus.CANCEL, restore(zip).getResult().getSeverity());
			assertEquals(Arrays.asList("prepare", "commit"), stopping.calls);
			assertEquals(Arrays.asList("prepare", "rollback", "prepare", "rollback"), good.calls);
			assertNotNull(users.getUserByName(extra.getName()));
			assertEquals(1, Job.getJobManager().find(control).length);
		} finally {
			for (ServiceRegistration<IBackupProvider> r : registrations)
				r.unregister();
			UserAccount left = users.getUserByName(extra.getName());
			if (left != null)
				users.deleteUser(left);
			putBack(CLOCK, clock, pids);
		}
	}

	@Test
	public void theBackupHealthRatesTheAgeByTheLimits() throws Exception {
		// Both files live in the core bundle's state folder; their old content is saved first,
		// with null meaning the file did not exist, so that finally can restore or delete them.
		File dir = Activator.getStateDir().toFile();
		File age = new File(dir, "backupage.properties");
		File limits = new File(dir, "etc/backupinfo.properties");
		byte[] savedAge = age.exists() ? Files.readAllBytes(age.toPath()) : null;
		byte[] savedLimits = limits.exists() ? Files.readAllBytes(limits.toPath()) : null;
		try {
			// No backup yet: rated by the time since the license was accepted, if known.
			Files.deleteIfExists(age.toPath());
			restartBackup();
			// -1 for both values until a backup time is known.
			assertEquals(-1, backup.getCurrentBackupAge());
			assertEquals(-1, backup.getLastBackupUpdateTime());
			// With no backup and no license acceptance time, severity is 0; acceptance 10 or 20
			// days ago rates 2 or 3 under the limits in effect.
			assertHealth(0, "labelHealthBackupNotTaken");
			long now = System.currentTimeMillis();
			backup.updateLicenseAcceptanceTime(now - 10 * DAY);
			assertHealth(2, "labelHealthBackupNotTaken");
			backup.updateLicenseAcceptanceTime(now - 20 * DAY);
			assertHealth(3, "labelHealthBackupNotTaken");

			// Records the current time as the last backup, so the age is 0 days and the severity
			// 0.
			backup.setLastUpdatedBackupTime();
			assertEquals(0, backup.getCurrentBackupAge());
			assertTrue(backup.getLastBackupUpdateTime() >= now);
			assertHealth(0, "labelHealthBackupAge");

			// The last backup time is kept over a restart.
			writeLastBackup(age, now - 10 * DAY - 60000);
			restartBackup();
			assertEquals(10, backup.getCurrentBackupAge());
			assertHealth(2, "labelHealthBackupAge");
			writeLastBackup(age, now - 20 * DAY - 60000);
			restartBackup();
			assertHealth(3, "labelHealthBackupAge");

			// The limits are read from the state folder's copy of backupinfo.properties.
			Thread.sleep(20);
			Files.write(limits.toPath(), "mediumbackupagelimit=30\nmaxbackupagelimit=60\n".getBytes(StandardCharsets.ISO_8859_1));
			assertHealth(0, "labelHealthBackupAge");
		} finally {
			Thread.sleep(20);
			if (savedLimits != null)
				Files.write(limits.toPath(), savedLimits);
			else
				Files.deleteIfExists(limits.toPath());
			if (savedAge != null)
				Files.write(age.toPath(), savedAge);
			else
				Files.deleteIfExists(age.toPath());
			// Restarting makes the component read the restored files, leaving it as the test found
			// it.
			restartBackup();
		}
	}

	private static void writeLastBackup(File file, long time) throws Exception {
		Properties props = new Properties();
		// The component derives the age from lastbackuptime at start, which is why backupage is
		// written as 0 and still reads as 10 after a restart.
		props.setProperty("lastbackuptime", String.valueOf(time));
		props.setProperty("backupage", "0");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			props.store(out, null);
		}
	}

	/** Starts the backup component anew, as the appliance's next start does. */
	private void restartBackup() throws Exception {
		ServiceComponentRuntime scr = Services.get(ServiceComponentRuntime.class);
		ComponentDescriptionDTO description = scr.getComponentDescriptionDTO(FrameworkUtil.getBundle(IBackup.class), COMPONENT);
		// getValue waits for each promise, so the component has stopped before it is enabled and
		// is running before IBackup is fetched again.
		scr.disableComponent(description).getValue();
		scr.enableComponent(description).getValue();
		// The old instance was deactivated, so the field must point to the new one.
		backup = Services.get(IBackup.class);
	}

	/**
	 * The backup health: always "ready", and the age (or that none was taken) at that severity.
	 */
	private void assertHealth(int severity, String label) throws Exception {
		// The first health provider whose component.name is the backup component.
		ServiceReference<IHealthProvider> ref = Services.context()
				.getServiceReferences(IHealthProvider.class, "(component.name=" + COMPONENT + ")").iterator().next();
		Health h = Services.context().getService(ref).getHealth();
		assertEquals("backup", h.getType());
		// The overall severity must equal that of the second child; the first child is always the
		// ready label.
		assertEquals(severity, h.getSeverity());
		List<Health> children = h.getChildren();
		assertEquals(2, children.size());
		assertEquals("labelHealthReady", children.get(0).getLabel());
		assertEquals(label, children.get(1).getLabel());
		assertEquals(severity, children.get(1).getSeverity());
	}
}
