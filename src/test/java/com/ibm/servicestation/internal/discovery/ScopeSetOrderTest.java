/*
 * Tests how scope sets are chosen, ordered and batched for discovery, using plain ScopeSet objects
 * whose names alone mark parents and hidden sets. The private sort is reached by reflection, the
 * scheduler is fed a list directly, and the full and scheduled jobs read their sets through a
 * proxy model API. Each set's pid is "pid-" plus its name, which is what the scheduled job's pid
 * list refers to.
 */
package com.ibm.servicestation.internal.discovery;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.IpAddressScope;
import com.ibm.servicestation.model.ScopeSet;

/**
 * Which scope sets a discovery takes, in which order, and in which batches: HMC and VMware parents
 * and their hidden partition and virtual machine sets first; enabled sets with elements, and hidden
 * sets only with credentials and an enabled parent; a batch closes at one server equivalent.
 */
public class ScopeSetOrderTest {

	/**
	 * Name, display name and pid all come from name; the elements are single addresses counted up
	 * from 10.0.0.1. For example, 3 gives .1, .2 and .3, and 0 gives a set with no elements.
	 */
	private static ScopeSet set(String name, boolean enabled, int elements) {
		ScopeSet set = new ScopeSet();
		set.setName(name);
		set.setDisplayName(name);
		set.setPid("pid-" + name);
		set.setEnabled(enabled);
		for (int i = 1; i <= elements; i++)
			set.addScopeElement(IpAddressScope.fromExternalForm("10.0.0." + i));
		return set;
	}

	/**
	 * Assertions compare names so a failure shows the order plainly.
	 */
	private static List<String> names(List<ScopeSet> sets) {
		List<String> names = new ArrayList<String>();
		for (ScopeSet s : sets)
			names.add(s.getName());
		return names;
	}

	/** A model holding these scope sets and one access entry restricted to each of the credentialed sets. */
	private static IModelApi api(List<ScopeSet> sets, ScopeSet... credentialed) {
		// This first entry gets no scope restriction here. Each further entry is restricted to one
		// credentialed set, which is how a hidden set is given credentials.
		List<AccessEntry> entries = new ArrayList<AccessEntry>();
		entries.add(new AccessEntry());
		for (ScopeSet s : credentialed) {
			AccessEntry entry = new AccessEntry();
			entry.setScopeRestriction(s);
			entries.add(entry);
		}
		// The handler answers only the two user-thread getters. Every other call throws, including
		// equals, hashCode and toString, which a proxy also routes through the handler, so code
		// under test that needs more of the API fails loudly.
		return (IModelApi) Proxy.newProxyInstance(IModelApi.class.getClassLoader(), new Class<?>[] { IModelApi.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getAccessEntriesUserThread":
						return entries;
					case "getScopeSetsUserThread":
						return sets;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	/**
	 * Method.invoke returns Object, so the result is cast to List<ScopeSet>.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void parentsAndTheirHiddenSetsComeFirst() throws Exception {
		// The method is reached by name and signature, so renaming it or changing its parameters
		// fails here at run time with NoSuchMethodException. invoke is called with a null target,
		// so the method must stay static.
		Method sort = DiscoveryJob.class.getDeclaredMethod("sortScopeSetByPriority", List.class);
		sort.setAccessible(true);
		List<ScopeSet> sets = Arrays.asList(set("plain", true, 1), set("v_LINUX_VmwareCrt_", true, 0),
				set("h_AIX_HMCCrt_", true, 0), set("v_VmwareCrt_", true, 1), set("h_HMCCrt_", true, 1),
				set("h_VIOS_HMCCrt_", true, 0), set("other", true, 1), set("g_HMCCrt_", true, 1));
		// The _HMCCrt_ group comes before the _VmwareCrt_ group. Within each group the two-part
		// names (h_HMCCrt_ then g_HMCCrt_, in input order) lead, and their hidden sets follow in
		// input order. Unrelated sets keep their input order at the end. Element counts do not
		// affect the order.
		assertEquals(Arrays.asList("h_HMCCrt_", "g_HMCCrt_", "h_AIX_HMCCrt_", "h_VIOS_HMCCrt_", "v_VmwareCrt_",
				"v_LINUX_VmwareCrt_", "plain", "other"), names((List<ScopeSet>) sort.invoke(null, sets)));
	}

	@Test
	public void aBatchClosesAtOneServerEquivalent() {
		ScopeScheduler scheduler = new ScopeScheduler(null);
		// The expected batches show that three addresses, and also two, each close a batch, and
		// that empty sets before them join it. h_AIX_HMCCrt_ forms a batch of its own although it
		// has no elements.
		scheduler.init(Arrays.asList(set("empty", true, 0), set("none", true, 0), set("three", true, 3),
				set("h_AIX_HMCCrt_", true, 0), set("two", true, 2), set("last empty", true, 0)));
		// The index is -1 before any batch and afterwards points at the last set handed out;
		// "three" sits at position 2.
		assertEquals(-1, scheduler.getLastUsedScopeSetIndex());
		assertEquals(Arrays.asList("empty", "none", "three"), names(scheduler.getScopeSetsForDiscovery()));
		assertEquals(2, scheduler.getLastUsedScopeSetIndex());
		assertEquals(Arrays.asList("h_AIX_HMCCrt_"), names(scheduler.getScopeSetsForDiscovery()));
		assertEquals(Arrays.asList("two"), names(scheduler.getScopeSetsForDiscovery()));
		// a tail that never reaches one server equivalent is still handed out, then nothing more
		assertEquals(Arrays.asList("last empty"), names(scheduler.getScopeSetsForDiscovery()));
		// Once the list is exhausted, an empty batch comes back. The index stays at 5, the last
		// position, and the total counts all 6 sets, the empty ones included.
		assertEquals(Arrays.asList(), names(scheduler.getScopeSetsForDiscovery()));
		assertEquals(5, scheduler.getLastUsedScopeSetIndex());
		assertEquals(6, scheduler.getTotalScopeSets());
	}

	@Test
	public void fullAndScheduledDiscoveriesTakeEnabledSetsAndCredentialedHiddenSets() throws Exception {
		ScopeSet plain = set("plain", true, 1);
		ScopeSet hmc = set("h_HMCCrt_", true, 1);
		ScopeSet aix = set("h_AIX_HMCCrt_", true, 0);
		ScopeSet linux = set("h_LINUX_HMCCrt_", true, 0);
		ScopeSet vios = set("h_VIOS_HMCCrt_", true, 0);
		ScopeSet vmware = set("v_VmwareCrt_", false, 1);
		ScopeSet windows = set("v_WINDOWS_VmwareCrt_", true, 0);
		ScopeSet orphan = set("o_LINUX_VmwareCrt_", true, 0);
		List<ScopeSet> sets = Arrays.asList(set("off", false, 1), windows, set("empty", true, 0), aix, plain, linux,
				hmc, vmware, orphan, vios);
		DiscoveryAdmin admin = new DiscoveryAdmin();
		admin.setApi(api(sets, aix, vios, windows, orphan));

		FullDiscoveryJob full = new FullDiscoveryJob(admin, "pid", "Full Discovery");
		// The input order is kept, not the priority sort. "off" and v_VmwareCrt_ are disabled,
		// "empty" has no elements, and h_LINUX_HMCCrt_ has no credentials. v_WINDOWS_VmwareCrt_
		// has credentials but a disabled parent, and o_LINUX_VmwareCrt_ has no parent in the list.
		assertEquals(Arrays.asList("h_AIX_HMCCrt_", "plain", "h_HMCCrt_", "h_VIOS_HMCCrt_"), names(full.getScopeSets()));

		DiscoveryScheduleJob scheduled = new DiscoveryScheduleJob(admin, "pid", "Weekly");
		scheduled.setScopeSetsPids("pid-v_VmwareCrt_,pid-h_HMCCrt_,no-such-pid,pid-plain");
		// The result follows the pid list: h_HMCCrt_ is followed at once by its credentialed
		// hidden sets. The disabled v_VmwareCrt_ is dropped even though it is named, and the
		// unknown pid is ignored.
		assertEquals(Arrays.asList("h_HMCCrt_", "h_AIX_HMCCrt_", "h_VIOS_HMCCrt_", "plain"), names(scheduled.getScopeSets()));
		scheduled.setScopeSetsPids("full discovery");
		assertEquals(names(full.getScopeSets()), names(scheduled.getScopeSets()));
		// A blank list selects nothing at all, unlike the "full discovery" keyword.
		scheduled.setScopeSetsPids(" ");
		assertEquals(Arrays.asList(), names(scheduled.getScopeSets()));
	}
}
