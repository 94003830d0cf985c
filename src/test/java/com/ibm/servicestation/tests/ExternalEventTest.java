/*
 * Sends events through ExternalEventServiceProxy while HMC and VMware dynamic discoveries run, and
 * checks which hidden scope sets receive the addresses that are reported. The test first checks
 * the chase endpoint and an unknown path. It then starts an HMC discovery, waits with startedOn()
 * until the job is on the parent set, and only then sends events, because an event outside that
 * window is ignored. Level 1 is off during the test and the old settings text is restored
 * afterwards; access entries, runs and sets are removed as administrator.
 */
package com.ibm.servicestation.tests;

import static com.ibm.servicestation.tests.Services.asAdmin;
import static com.ibm.servicestation.tests.Services.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.ServiceReference;

import com.ibm.servicestation.discovery.IDiscoveryAdmin;
import com.ibm.servicestation.external.support.events.ExternalEventResponse;
import com.ibm.servicestation.external.support.events.ExternalEventServiceProxy;
import com.ibm.servicestation.internal.discovery.DiscoveryJob;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.DiscoveryRun;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.IpAddressScope;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.text.ITextDocument;

/**
 * The external event server on 127.0.0.1:4444 as the discovery manager's sensors reach it, through
 * the event client: during an HMC or a VMware discovery on the stand-in, the addresses that a
 * sensor reports go into the hidden scope sets that have credentials, and the HMC discovery then
 * discovers them; a chase is answered.
 */
@RunWith(OsgiRunner.class)
public class ExternalEventTest implements IModelApiConstants {

	/**
	 * The event path for a suspect found by a sensor; its answer is null both when the addresses
	 * are taken and when the event is ignored.
	 */
	private static final String SUSPECT_FOUND = "/sensor/suspect/found";

	private static ITextDocument settingsDocument() throws Exception {
		ServiceReference<ITextDocument> ref = Services.context().getServiceReferences(ITextDocument.class, "(content=collection)")
				.iterator().next();
		return Services.context().getService(ref);
	}

	private static ScopeSet scopeSet(IModelApi api, List<ScopeSet> made, String name, String... addresses) throws Exception {
		ScopeSet set = api.addScopeSet(name);
		made.add(set);
		for (String a : addresses)
			api.addScopeElement(set.getPid(), IpAddressScope.fromExternalForm(a), null);
		return api.getScopeSet(set.getPid());
	}

	private static AccessEntry credentials(IModelApi api, List<AccessEntry> made, ScopeSet set) throws Exception {
		AccessEntry entry = new AccessEntry();
		entry.setName(set.getName());
		entry.setAuthClassName("com.example.SshAuth");
		entry.setProperty(PROPERTY_USERNAME, "root");
		entry.setScopeRestriction(set);
		api.addAccessEntry(entry);
		made.add(entry);
		return entry;
	}

	private static String addresses(List<ScopeElement> elements) {
		// A null list stays null, since the tests expect that for a set with no addresses. Each
		// element is cast to IpAddressScope, so any other kind of element throws
		// ClassCastException.
		return elements == null ? null
				: elements.stream().map(e -> ((IpAddressScope) e).getIpAddress()).collect(Collectors.toList()).toString();
	}

	private static String addresses(IModelApi api, ScopeSet set) throws Exception {
		return addresses(api.getScopeSet(set.getPid()).getScopeElements());
	}

	/** Starts the job and waits until it discovers the dynamic scope set. */
	private static Job startedOn(Job job, ScopeSet set) throws Exception {
		// Polls the name of the scope set that DiscoveryJob is currently discovering for up to 30
		// seconds; events sent before this point would be ignored.
		await("discovery of " + set.getName(), 30000, () -> set.getName().equals(DiscoveryJob.getCurrentDiscoveryScopeSetName()));
		return job;
	}

	private static void finish(Job job) throws Exception {
		// join with a timeout returns false when the job is still running after two minutes; the
		// result must then be OK.
		assertTrue("Not done: " + job, job.join(120000, null));
		assertEquals(job.getResult().toString(), IStatus.OK, job.getResult().getSeverity());
	}

	@Test
	public void sensorsFillTheCredentialedHiddenSetsDuringADiscoveryAndAChaseIsAnswered() throws Exception {
		IDiscoveryAdmin admin = Services.get(IDiscoveryAdmin.class);
		IModelApi api = Services.get(IModelApi.class);
		ExternalEventServiceProxy proxy = ExternalEventServiceProxy.getService();
		String n = String.valueOf(System.nanoTime());
		List<ScopeSet> made = new ArrayList<ScopeSet>();
		List<AccessEntry> entries = new ArrayList<AccessEntry>();

		// The chase event with an empty map is answered with status 0; a path that no handler
		// knows returns null.
		ExternalEventResponse chased = (ExternalEventResponse) proxy.send(getClass().getName(), "/chaseElement",
				new HashMap<String, Object>());
		assertEquals(0, chased.getStatusCode());
		assertEquals("Chase element processed", chased.getMessage());
		assertNull(proxy.send(getClass().getName(), "/other", new HashMap<String, Object>()));

		ITextDocument settings = settingsDocument();
		String old = settings.getText();
		settings.setText("com.ibm.servicestation.discovery.level1=false\ncom.ibm.servicestation.Discovery.sleepBetweenDiscoveries=0\n");
		try {
			asAdmin(() -> {
				ScopeSet hmc = scopeSet(api, made, "h" + n + "_HMCCrt_", "10.12.0.1");
				// The three hidden sets start empty, and only the AIX set gets credentials, so
				// only it may be filled by the sensor.
				ScopeSet aix = scopeSet(api, made, "h" + n + "_AIX_HMCCrt_");
				ScopeSet linux = scopeSet(api, made, "h" + n + "_LINUX_HMCCrt_");
				scopeSet(api, made, "h" + n + "_VIOS_HMCCrt_");
				credentials(api, entries, aix);
				Map<String, Object> found = new HashMap<String, Object>();
				found.put("ip.address", "10.12.0.1");
				found.put("scopeset.hmcdynamic.aix.ips", "10.12.0.2, 10.12.0.3,10.12.0.2,host.example.com,,10.12.0.256");
				found.put("scopeset.hmcdynamic.linux.ips", "10.12.0.4");
				Map<String, Object> noAddress = new HashMap<String, Object>(found);
				noAddress.remove("ip.address");

				// outside an HMC discovery the event is ignored
				assertNull(proxy.send("HMC_wrap_dynamic_sensor", SUSPECT_FOUND, found));
				assertNull(addresses(api, aix));

				Job job = startedOn(admin.startHMCDiscoveryJob("admin", "hmc " + n, Arrays.asList(hmc, aix, linux)), hmc);
				// An event without ip.address changes nothing, even during the discovery.
				assertNull(proxy.send("HMC_wrap_dynamic_sensor", SUSPECT_FOUND, noAddress));
				assertNull(addresses(api, aix));
				assertNull(proxy.send("HMC_wrap_dynamic_sensor", SUSPECT_FOUND, found));
				assertEquals("[10.12.0.2, 10.12.0.3]", addresses(api, aix));
				assertNull(addresses(api, linux));
				finish(job);

				List<String> runs = new ArrayList<String>();
				for (DiscoveryRun r : api.getDiscoveryRuns(null, null)) {
					if (r.getName().equals("hmc " + n + " (L3)"))
						runs.add(r.getProfileName() + ": " + addresses(r.getScopeElements()));
				}
				// The job discovers the parent's address and then the addresses just added to the
				// AIX set, under the HMC and AIX LPAR profiles.
				assertEquals(Arrays.asList(CUSTOM_LEVEL3_HMC_DYNAMIC_DISCOVERY + ": [10.12.0.1]",
						CUSTOM_LEVEL3_HMC_DYNAMIC_AIX_LPAR_DISCOVERY + ": [10.12.0.2, 10.12.0.3]"), runs);
				// emptied again after its discovery
				assertNull(addresses(api, aix));

				ScopeSet vmware = scopeSet(api, made, "v" + n + "_VmwareCrt_", "10.12.1.1");
				ScopeSet linuxVms = scopeSet(api, made, "v" + n + "_LINUX_VmwareCrt_");
				ScopeSet windowsVms = scopeSet(api, made, "v" + n + "_WINDOWS_VmwareCrt_");
				credentials(api, entries, windowsVms);
				found.clear();
				found.put("ip.address", "10.12.1.1");
				found.put("scopeset.vmwaredynamic.linux.ips", "10.12.1.2");
				found.put("scopeset.vmwaredynamic.windows.ips", "10.12.1.3,10.12.1.4");
				// This call passes only a list of sets. The reported WINDOWS addresses go into the
				// credentialed WINDOWS set, while the LINUX set stays empty.
				job = startedOn(admin.startVMwareDiscoveryJob("admin", "vmware " + n, Arrays.asList(vmware)), vmware);
				assertNull(proxy.send("VMware_sensor", SUSPECT_FOUND, found));
				assertEquals("[10.12.1.3, 10.12.1.4]", addresses(api, windowsVms));
				assertNull(addresses(api, linuxVms));
				finish(job);
			});
		} finally {
			settings.setText(old);
			asAdmin(() -> {
				// The access entries are deleted before the scope sets that they are restricted
				// to; the runs are matched by n.
				for (AccessEntry e : entries)
					api.deleteAccessEntry(e);
				for (DiscoveryRun r : api.getDiscoveryRuns(null, null)) {
					if (r.getName().contains(n))
						api.deleteDiscoveryRun(r.getRunId(), true);
				}
				for (ScopeSet s : made)
					api.deleteScopeSet(s);
			});
		}
	}
}
