/*
 * Stand-in for the discovery manager, a server of its own that discovers and inventories the
 * machines of a network and that the appliance reaches through an IModelApiProvider service with
 * service.pid=com.ibm.servicestation.taddm.api. This one is a plain in-memory model: scope sets and
 * their elements, access entries, sensors and discovery profiles, discovery runs and the
 * inventory. Objects go out as copies, as from a server; an object handed in without a pid gets
 * the pid assigned to it. It cannot probe a network: a started run keeps the manager busy for the
 * discovery time (component property discovery.time, ms), then takes each single address of its
 * scope (IpAddressScope) as a discovered computer system. Inventory removed by a cleanup is
 * written as XML into <rawdata>/ica/<time>/, the folder the appliance turns into the inventory
 * cleanup archive <time>.zip. It has no database, so the database maintenance calls do nothing.
 */
package com.ibm.servicestation.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.service.component.ComponentContext;

import com.ibm.servicestation.collection.ICollectionProxy;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.DiscoveryProfile;
import com.ibm.servicestation.model.DiscoveryRun;
import com.ibm.servicestation.model.DiscoverySensor;
import com.ibm.servicestation.model.DiscoverySensorLog;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.IModelApiProvider;
import com.ibm.servicestation.model.InventoryCleanupArchive;
import com.ibm.servicestation.model.InventoryObject;
import com.ibm.servicestation.model.IpAddressScope;
import com.ibm.servicestation.model.IpNetworkScope;
import com.ibm.servicestation.model.IpRangeScope;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ModelObjectBase;
import com.ibm.servicestation.model.ResultsProperties;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.model.SensorTimeout;
import com.ibm.servicestation.utils.Guid;
import com.ibm.servicestation.utils.Locations;

public class DiscoveryManagerStub implements IModelApiProvider, IModelApiConstants {

	static final String PLUGIN = "com.ibm.servicestation.stubs";

	/** The one class of inventory object this manager knows. */
	static final String COMPUTER_SYSTEM = "com.ibm.cdm.ComputerSystem";

	static final String DEFAULT_TIMEOUT = "600";

	private static final long DAY = 24L * 60 * 60 * 1000;

	private static final String[] BASE_SENSORS = { "PingSensor", "PortSensor", "SessionSensor", "ComputerSystemSensor" };

	/** Each profile with the sensors it adds to the base sensors; level 1 runs the first two only. */
	private static final String[][] PROFILES = {
			{ LEVEL1_DISCOVERY }, { LEVEL3_DISCOVERY }, { CUSTOM_LEVEL3_GENERAL_DISCOVERY },
			{ CUSTOM_LEVEL3_HMC_DYNAMIC_DISCOVERY, "HmcSensor" }, { CUSTOM_LEVEL3_HMC_DYNAMIC_AIX_LPAR_DISCOVERY },
			{ CUSTOM_LEVEL3_HMC_DYNAMIC_LINUX_LPAR_DISCOVERY }, { CUSTOM_LEVEL3_HMC_DYNAMIC_VIOS_LPAR_DISCOVERY },
			{ CUSTOM_LEVEL3_VMWARE_DYNAMIC_DISCOVERY, "VmwareSensor" },
			{ CUSTOM_LEVEL3_VMWARE_DYNAMIC_LINUX_VM_DISCOVERY }, { CUSTOM_LEVEL3_VMWARE_DYNAMIC_WINDOWS_VM_DISCOVERY } };

	private static class Item {
		final InventoryObject bean = new InventoryObject();
		final String className;
		final String contextIp;
		String runId;

		Item(String className, String contextIp) {
			this.className = className;
			this.contextIp = contextIp;
		}

		String dataset() {
			return className.substring(className.lastIndexOf('.') + 1);
		}
	}

	private static class Run {
		final DiscoveryRun bean = new DiscoveryRun();
		final List<DiscoverySensorLog> logs = new ArrayList<DiscoverySensorLog>();
		final StringBuilder text = new StringBuilder();
		Job job;

		void log(String line) {
			text.append(new Date()).append(' ').append(line).append('\n');
		}
	}

	private final Map<String, ScopeSet> scopeSets = new LinkedHashMap<String, ScopeSet>();
	private final Map<String, AccessEntry> accessEntries = new LinkedHashMap<String, AccessEntry>();
	private final Map<String, DiscoverySensor> sensors = new LinkedHashMap<String, DiscoverySensor>();
	private final Map<String, String> timeouts = new HashMap<String, String>();
	private final Map<String, DiscoveryProfile> profiles = new LinkedHashMap<String, DiscoveryProfile>();
	private final Map<String, Run> runs = new LinkedHashMap<String, Run>();
	private final Map<String, Item> inventory = new LinkedHashMap<String, Item>();
	private Run active;
	private Job restart;
	private String lastModifiedTimeSetting;
	private int scopeSetLimit;
	private int retryWaittime;
	private int retryCount;
	private long discoveryTime;

	protected void activate(ComponentContext ctx) {
		scopeSetLimit = (Integer) ctx.getProperties().get("scopeset.limit");
		retryWaittime = (Integer) ctx.getProperties().get("transmission.retry.waittime");
		retryCount = (Integer) ctx.getProperties().get("transmission.retry.count");
		discoveryTime = (Long) ctx.getProperties().get("discovery.time");
		long now = System.currentTimeMillis();
		for (String[] p : PROFILES) {
			DiscoveryProfile profile = named(new DiscoveryProfile(), p[0], now);
			int base = LEVEL1_DISCOVERY.equals(p[0]) ? 2 : BASE_SENSORS.length;
			List<String> names = new ArrayList<String>(Arrays.asList(BASE_SENSORS).subList(0, base));
			names.addAll(Arrays.asList(p).subList(1, p.length));
			for (String s : names) {
				if (!sensors.containsKey(s)) {
					sensors.put(s, named(new DiscoverySensor(), s, now));
					timeouts.put(s, DEFAULT_TIMEOUT);
				}
				profile.addSensor(sensors.get(s));
			}
			profiles.put(profile.getPid(), profile);
		}
	}

	protected synchronized void deactivate(ComponentContext ctx) {
		Job.getJobManager().cancel(this);
	}

	private static <T extends ModelObjectBase> T named(T bean, String name, long now) {
		bean.setPid(Guid.create());
		bean.setName(name);
		bean.setDisplayName(name);
		bean.setLastModified(now);
		return bean;
	}

	// --- copies ---

	private static <T extends ModelObjectBase> T base(T to, ModelObjectBase from) {
		to.setPid(from.getPid());
		to.setName(from.getName());
		to.setDisplayName(from.getDisplayName());
		to.setLastModified(from.getLastModified());
		return to;
	}

	private static ScopeElement copy(ScopeElement e, List<ScopeElement> exclusions) {
		ScopeElement c;
		if (e instanceof IpAddressScope) {
			IpAddressScope a = new IpAddressScope();
			a.setIpAddress(((IpAddressScope) e).getIpAddress());
			c = a;
		} else if (e instanceof IpRangeScope) {
			IpRangeScope r = new IpRangeScope();
			r.setStart(((IpRangeScope) e).getStart());
			r.setEnd(((IpRangeScope) e).getEnd());
			c = r;
		} else {
			IpNetworkScope n = new IpNetworkScope();
			n.setIpAddress(((IpNetworkScope) e).getIpAddress());
			n.setSubnetMask(((IpNetworkScope) e).getSubnetMask());
			c = n;
		}
		base(c, e);
		// getName() falls back to the external form, which is not a name of its own
		if (Objects.equals(e.getName(), e.toExternalForm()))
			c.setName(null);
		c.setScopeSetPid(e.getScopeSetPid());
		c.setIndex(String.valueOf(e.getIndex()));
		if (exclusions != null) {
			for (ScopeElement x : exclusions)
				c.addExclusion(copy(x, x.getExclusions()));
		}
		return c;
	}

	private static ScopeElement copy(ScopeElement e) {
		return copy(e, e.getExclusions());
	}

	private static ScopeSet copy(ScopeSet s) {
		ScopeSet c = base(new ScopeSet(), s);
		c.setEnabled(s.isEnabled());
		c.setMissing(s.isMissing());
		if (s.getScopeElements() != null) {
			for (ScopeElement e : s.getScopeElements())
				c.addScopeElement(copy(e));
		}
		return c;
	}

	private AccessEntry copy(AccessEntry a) {
		AccessEntry c = base(new AccessEntry(), a);
		c.setAuthClassName(a.getAuthClassName());
		if (a.getProperties() != null)
			c.setProperties(new HashMap<String, Object>(a.getProperties()));
		c.setPasswordLastchanged(a.getPasswordLastchanged());
		String restriction = a.getScopeRestrictionPid();
		if (restriction != null) {
			ScopeSet set = scopeSets.get(restriction);
			if (set == null) {
				// the entry still names a scope set that has been deleted
				set = new ScopeSet();
				set.setPid(restriction);
				set.setMissing(true);
			} else {
				set = copy(set);
			}
			c.setScopeRestriction(set);
		}
		return c;
	}

	private static DiscoveryProfile copy(DiscoveryProfile p) {
		DiscoveryProfile c = base(new DiscoveryProfile(), p);
		if (p.getSensors() != null) {
			for (DiscoverySensor s : p.getSensors())
				c.addSensor(base(new DiscoverySensor(), s));
		}
		return c;
	}

	private static DiscoveryRun copy(DiscoveryRun r) {
		DiscoveryRun c = base(new DiscoveryRun(), r);
		c.setRunId(r.getRunId());
		c.setStatus(r.getStatus());
		c.setRunType(r.getRunType());
		c.setTerminationType(r.getTerminationType());
		c.setProfileName(r.getProfileName());
		c.setInitiator(r.getInitiator());
		c.setServerId(r.getServerId());
		c.setStartTime(r.getStartTime());
		c.setEndTime(r.getEndTime());
		c.setSensorLogCount(r.getSensorLogCount());
		if (r.getScopeElements() != null) {
			for (ScopeElement e : r.getScopeElements())
				c.addScopeElement(copy(e));
		}
		return c;
	}

	private static <T> List<T> page(List<T> all, ResultsProperties properties) {
		if (properties == null)
			return all;
		if (properties.isFetchTotalSize() && properties.getFetchTotalSize())
			properties.setTotalSize(all.size());
		int from = properties.isPosition() ? Math.min(properties.getPosition(), all.size()) : 0;
		int to = properties.isFetchSize() ? Math.min(from + properties.getFetchSize(), all.size()) : all.size();
		return new ArrayList<T>(all.subList(from, to));
	}

	private static <T extends ModelObjectBase> List<T> sortedByName(List<T> list, boolean sorted) {
		if (sorted)
			list.sort(Comparator.comparing(ModelObjectBase::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));
		return list;
	}

	// --- access entries ---

	private AccessEntry entryNamed(String name, AccessEntry other) {
		for (AccessEntry a : accessEntries.values()) {
			if (a != other && Objects.equals(a.getName(), name))
				return a;
		}
		return null;
	}

	private AccessEntry store(AccessEntry entry, AccessEntry replaced) throws ModelApiException {
		if (entryNamed(entry.getName(), replaced) != null)
			throw new ModelApiException(ERR_DUPLICATE_ACCESS_ENTRY, "Access entry already exists: " + entry.getName());
		String restriction = entry.getScopeRestrictionPid();
		if (restriction != null)
			set(restriction);
		AccessEntry stored = base(new AccessEntry(), entry);
		stored.setAuthClassName(entry.getAuthClassName());
		if (entry.getProperties() != null)
			stored.setProperties(new HashMap<String, Object>(entry.getProperties()));
		stored.setPasswordLastchanged(entry.getPasswordLastchanged());
		if (restriction != null) {
			ScopeSet ref = new ScopeSet();
			ref.setPid(restriction);
			stored.setScopeRestriction(ref);
		}
		stored.setLastModified(System.currentTimeMillis());
		return stored;
	}

	@Override
	public synchronized void addAccessEntry(AccessEntry entry) throws ModelApiException {
		AccessEntry stored = store(entry, null);
		if (entry.getPid() == null)
			entry.setPid(Guid.create());
		stored.setPid(accessEntries.containsKey(entry.getPid()) ? Guid.create() : entry.getPid());
		accessEntries.put(stored.getPid(), stored);
	}

	@Override
	public synchronized boolean updateAccessEntry(AccessEntry entry) throws Exception {
		AccessEntry old = entry.getPid() == null ? null : accessEntries.get(entry.getPid());
		if (old == null)
			return false;
		accessEntries.put(old.getPid(), store(entry, old));
		return true;
	}

	@Override
	public synchronized boolean deleteAccessEntry(AccessEntry entry) throws ModelApiException {
		return entry.getPid() != null && accessEntries.remove(entry.getPid()) != null;
	}

	@Override
	public synchronized List<AccessEntry> getAccessEntries() throws ModelApiException {
		List<AccessEntry> list = new ArrayList<AccessEntry>();
		for (AccessEntry a : accessEntries.values())
			list.add(copy(a));
		return list;
	}

	/**
	 * By name, as the interface has it; names are unique here.
	 */
	@Override
	public synchronized AccessEntry getAccessEntry(String name) throws ModelApiException {
		AccessEntry a = entryNamed(name, null);
		return a == null ? null : copy(a);
	}

	@Override
	public synchronized AccessEntry getAccessEntry(String name, String authClassName) throws ModelApiException {
		for (AccessEntry a : accessEntries.values()) {
			if (Objects.equals(a.getName(), name) && Objects.equals(a.getAuthClassName(), authClassName))
				return copy(a);
		}
		return null;
	}

	// --- scope sets and elements ---

	private ScopeSet set(String pid) throws ModelApiException {
		ScopeSet set = pid == null ? null : scopeSets.get(pid);
		if (set == null)
			throw new ModelApiException(ERR_UNKNOWN_SCOPE_SET, "Unknown scope set: " + pid);
		return set;
	}

	private static List<ScopeElement> elements(ScopeSet set) {
		return set.getScopeElements() == null ? new ArrayList<ScopeElement>() : set.getScopeElements();
	}

	private ScopeElement element(String pid) {
		for (ScopeSet set : scopeSets.values()) {
			for (ScopeElement e : elements(set)) {
				if (e.getPid().equals(pid))
					return e;
			}
		}
		return null;
	}

	private static ScopeElement find(ScopeSet set, String externalForm, ScopeElement other) {
		for (ScopeElement e : elements(set)) {
			if (e != other && e.toExternalForm().equals(externalForm))
				return e;
		}
		return null;
	}

	private ScopeElement stored(ScopeSet set, ScopeElement element, List<ScopeElement> exclusions, ScopeElement replaced)
			throws ModelApiException {
		if (!element.isValid())
			throw new ModelApiException(ERR_UNKNOWN_SCOPE, "Invalid scope: " + element);
		if (find(set, element.toExternalForm(), replaced) != null)
			throw new ModelApiException(ERR_DUPLICATE_SCOPE, "Scope already in " + set.getName() + ": " + element.toExternalForm());
		ScopeElement c = copy(element, exclusions);
		c.setScopeSetPid(set.getPid());
		c.setLastModified(System.currentTimeMillis());
		return c;
	}

	private void add(ScopeSet set, ScopeElement element, List<ScopeElement> exclusions) throws ModelApiException {
		ScopeElement c = stored(set, element, exclusions, null);
		if (element.getPid() == null) {
			element.setPid(Guid.create());
			element.setScopeSetPid(set.getPid());
		}
		c.setPid(element(element.getPid()) == null ? element.getPid() : Guid.create());
		set.addScopeElement(c);
	}

	@Override
	public synchronized ScopeSet addScopeSet(String name) throws ModelApiException {
		for (ScopeSet s : scopeSets.values()) {
			if (Objects.equals(s.getName(), name))
				throw new ModelApiException(ERR_DUPLICATE_SCOPE_SET, "Scope set already exists: " + name);
		}
		ScopeSet set = named(new ScopeSet(), name, System.currentTimeMillis());
		scopeSets.put(set.getPid(), set);
		return copy(set);
	}

	@Override
	public synchronized boolean deleteScopeSet(ScopeSet set) throws ModelApiException {
		return set.getPid() != null && scopeSets.remove(set.getPid()) != null;
	}

	@Override
	public synchronized ScopeSet getScopeSet(String pid) throws ModelApiException {
		ScopeSet set = pid == null ? null : scopeSets.get(pid);
		return set == null ? null : copy(set);
	}

	@Override
	public synchronized List<ScopeSet> getScopeSets(boolean sorted) throws ModelApiException {
		List<ScopeSet> list = new ArrayList<ScopeSet>();
		for (ScopeSet s : scopeSets.values())
			list.add(copy(s));
		return sortedByName(list, sorted);
	}

	@Override
	public synchronized String getJsonScopeSetList() throws ModelApiException {
		JSONArray list = new JSONArray();
		try {
			for (ScopeSet s : scopeSets.values()) {
				JSONObject set = new JSONObject();
				set.put("pid", s.getPid());
				set.put("name", s.getName());
				set.put("displayName", s.getDisplayName());
				set.put("enabled", s.isEnabled());
				JSONArray elements = new JSONArray();
				for (ScopeElement e : elements(s))
					elements.add(new JSONObject(e.toJson()));
				set.put("elements", elements);
				list.add(set);
			}
		} catch (JSONException e) {
			throw new ModelApiException(ERR_UNKNOWN, e.getMessage(), e);
		}
		return list.toString();
	}

	@Override
	public synchronized boolean toggleScopeSetStatus(String pid, String name, boolean enabled) throws ModelApiException {
		for (ScopeSet s : scopeSets.values()) {
			if (pid != null ? pid.equals(s.getPid()) : Objects.equals(name, s.getName())) {
				s.setEnabled(enabled);
				s.setLastModified(System.currentTimeMillis());
				return true;
			}
		}
		return false;
	}

	@Override
	public int getScopeSetLimit() throws ModelApiException {
		return scopeSetLimit;
	}

	@Override
	public synchronized void addScopeElement(String scopeSetPid, ScopeElement element, List<ScopeElement> exclusions)
			throws ModelApiException {
		add(set(scopeSetPid), element, exclusions);
	}

	@Override
	public synchronized ScopeElement getScopeElement(String pid) throws ModelApiException {
		ScopeElement e = element(pid);
		return e == null ? null : copy(e);
	}

	@Override
	public synchronized boolean deleteScopeElement(ScopeElement element) throws ModelApiException {
		ScopeElement e = element(element.getPid());
		return e != null && scopeSets.get(e.getScopeSetPid()).getScopeElements().remove(e);
	}

	/**
	 * The element to update is found by the pid of the element given, so the first parameter (the
	 * scope set pid as ModelApi passes it, the element's name as the interface has it) is not
	 * needed. The new value keeps that pid and scope set.
	 */
	@Override
	public synchronized void updateScopeElement(String scopeElementName, ScopeElement element, List<ScopeElement> exclusions)
			throws ModelApiException {
		ScopeElement old = element(element.getPid());
		if (old == null)
			throw new ModelApiException(ERR_UNKNOWN_SCOPE, "Unknown scope: " + element.getPid());
		ScopeSet set = scopeSets.get(old.getScopeSetPid());
		ScopeElement c = stored(set, element, exclusions != null ? exclusions : element.getExclusions(), old);
		c.setPid(old.getPid());
		List<ScopeElement> list = set.getScopeElements();
		list.set(list.indexOf(old), c);
	}

	@Override
	public synchronized void importScopeElements(String scopeSetPid, List<ScopeElement> elements) throws ModelApiException {
		ScopeSet set = set(scopeSetPid);
		List<ScopeElement> old = elements(set);
		set.setScopeElements(new ArrayList<ScopeElement>());
		try {
			for (ScopeElement e : elements)
				add(set, e, e.getExclusions());
		} catch (ModelApiException e) {
			set.setScopeElements(old);
			throw e;
		}
	}

	/**
	 * Adds what it can; when some elements could not be added, the first failure is thrown after
	 * the others are in.
	 */
	@Override
	public synchronized void importScopeElementsAppend(String scopeSetPid, List<ScopeElement> elements) throws ModelApiException {
		ScopeSet set = set(scopeSetPid);
		ModelApiException failed = null;
		for (ScopeElement e : elements) {
			try {
				add(set, e, e.getExclusions());
			} catch (ModelApiException x) {
				if (failed == null)
					failed = x;
			}
		}
		if (failed != null)
			throw failed;
	}

	/**
	 * Removes all elements of the scope set.
	 */
	@Override
	public synchronized void pruneScopeElements(String scopeSetPid) throws ModelApiException {
		set(scopeSetPid).setScopeElements(new ArrayList<ScopeElement>());
	}

	@Override
	public synchronized void moveScopes(List<String> scopes, String targetset, String sourceset) throws ModelApiException {
		ScopeSet target = set(targetset);
		ScopeSet source = set(sourceset);
		List<ScopeElement> moved = new ArrayList<ScopeElement>();
		for (String pid : scopes) {
			ScopeElement e = element(pid);
			if (e == null || !sourceset.equals(e.getScopeSetPid()))
				throw new ModelApiException(ERR_UNKNOWN_SCOPE, "Unknown scope in " + source.getName() + ": " + pid);
			if (find(target, e.toExternalForm(), null) != null)
				throw new ModelApiException(ERR_DUPLICATE_SCOPE, "Scope already in " + target.getName() + ": " + e.toExternalForm());
			moved.add(e);
		}
		for (ScopeElement e : moved) {
			source.getScopeElements().remove(e);
			e.setScopeSetPid(target.getPid());
			target.addScopeElement(e);
		}
	}

	// --- sensors and profiles ---

	@Override
	public synchronized List<DiscoveryProfile> getProfiles(boolean sorted) throws ModelApiException {
		List<DiscoveryProfile> list = new ArrayList<DiscoveryProfile>();
		for (DiscoveryProfile p : profiles.values())
			list.add(copy(p));
		return sortedByName(list, sorted);
	}

	@Override
	public synchronized boolean deleteDiscoveryProfile(String pid) throws ModelApiException {
		return pid != null && profiles.remove(pid) != null;
	}

	@Override
	public synchronized List<DiscoverySensor> getSensors() throws ModelApiException {
		List<DiscoverySensor> list = new ArrayList<DiscoverySensor>();
		for (DiscoverySensor s : sensors.values())
			list.add(base(new DiscoverySensor(), s));
		return list;
	}

	@Override
	public synchronized List<SensorTimeout> getSensorTimeouts() throws ModelApiException {
		List<SensorTimeout> list = new ArrayList<SensorTimeout>();
		for (DiscoverySensor s : sensors.values()) {
			SensorTimeout t = base(new SensorTimeout(), s);
			t.setDefaultTimeout(DEFAULT_TIMEOUT);
			t.setCurrentTimeout(timeouts.get(s.getName()));
			list.add(t);
		}
		return list;
	}

	@Override
	public synchronized void updateSensorTimeout(String sensorName, String timeoutValue) throws ModelApiException {
		if (!sensors.containsKey(sensorName))
			throw new ModelApiException(ERR_UNKNOWN, "Unknown sensor: " + sensorName);
		timeouts.put(sensorName, timeoutValue);
	}

	@Override
	public synchronized String getLastTimeModifiedSetting() throws ModelApiException {
		return lastModifiedTimeSetting;
	}

	@Override
	public synchronized void updateLastModifiedTimeSetting(String settingName, String settingValue) throws ModelApiException {
		lastModifiedTimeSetting = settingValue;
	}

	// --- discovery runs ---

	@Override
	public synchronized DiscoveryRun startDiscovery(String runName, List<Object> scopes, String profileName)
			throws ModelApiException {
		if (active != null)
			throw new ModelApiException(ERR_DISCOVERY_RUN_ACTIVE, "Discovery is running: " + active.bean.getName());
		DiscoveryProfile profile = null;
		for (DiscoveryProfile p : profiles.values()) {
			if (p.getName().equals(profileName))
				profile = p;
		}
		if (profile == null)
			throw new ModelApiException(ERR_UNKNOWN, "Unknown discovery profile: " + profileName);
		Run run = new Run();
		for (Object o : scopes) {
			if (o instanceof ScopeSet) {
				for (ScopeElement e : elements(set(((ScopeSet) o).getPid())))
					run.bean.addScopeElement(copy(e));
			} else {
				ScopeElement e = o instanceof ScopeElement ? element(((ScopeElement) o).getPid()) : null;
				if (e == null)
					throw new ModelApiException(ERR_UNKNOWN_SCOPE, "Unknown scope: " + o);
				run.bean.addScopeElement(copy(e));
			}
		}
		if (run.bean.getScopeElements() == null)
			throw new ModelApiException(ERR_NO_DISCOVERY_SCOPES_DEFINED, "No discovery scopes defined");
		long now = System.currentTimeMillis();
		named(run.bean, runName, now);
		run.bean.setRunId(run.bean.getPid());
		run.bean.setProfileName(profileName);
		run.bean.setStatus(RUNNING_STATUS);
		run.bean.setStartTime(now);
		run.log("Discovery run " + runName + " started with profile " + profileName);
		run.job = new Job("Discovery run " + runName) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				complete(run);
				return Status.OK_STATUS;
			}

			@Override
			public boolean belongsTo(Object family) {
				return family == DiscoveryManagerStub.this;
			}
		};
		run.job.setSystem(true);
		runs.put(run.bean.getRunId(), run);
		active = run;
		run.job.schedule(discoveryTime);
		return copy(run.bean);
	}

	private synchronized void complete(Run run) {
		if (active != run)
			return;
		long now = System.currentTimeMillis();
		for (ScopeElement e : run.bean.getScopeElements()) {
			if (!(e instanceof IpAddressScope))
				continue;
			String ip = ((IpAddressScope) e).getIpAddress();
			Item item = null;
			for (Item i : inventory.values()) {
				if (COMPUTER_SYSTEM.equals(i.className) && i.contextIp.equals(ip))
					item = i;
			}
			if (item == null) {
				item = new Item(COMPUTER_SYSTEM, ip);
				named(item.bean, ip, now);
				inventory.put(item.bean.getPid(), item);
			}
			item.bean.setLastModified(now);
			item.runId = run.bean.getRunId();
			String line = ip + ": computer system discovered";
			DiscoverySensorLog log = named(new DiscoverySensorLog(), ip, now);
			log.setDisplayName(line);
			run.logs.add(log);
			run.log(line);
		}
		end(run, IDLE_STATUS, "completed");
	}

	private void end(Run run, int status, String how) {
		long now = System.currentTimeMillis();
		run.bean.setStatus(status);
		run.bean.setEndTime(now);
		run.bean.setLastModified(now);
		run.bean.setSensorLogCount(run.logs.size());
		run.log("Discovery run " + run.bean.getName() + " " + how);
		active = null;
	}

	private Run run(String runId) throws ModelApiException {
		Run run = runId == null ? null : runs.get(runId);
		if (run == null)
			throw new ModelApiException(ERR_UNKNOWN, "Unknown discovery run: " + runId);
		return run;
	}

	@Override
	public synchronized void abortDiscovery(String runId) throws ModelApiException {
		Run run = run(runId);
		if (run == active) {
			run.job.cancel();
			end(run, ABORTED_STATUS, "aborted");
		}
	}

	@Override
	public synchronized int getDiscoveryStatus() throws ModelApiException {
		return active != null ? RUNNING_STATUS : IDLE_STATUS;
	}

	@Override
	public synchronized DiscoveryRun getDiscoveryRun(String runId) throws ModelApiException {
		Run run = runId == null ? null : runs.get(runId);
		return run == null ? null : copy(run.bean);
	}

	@Override
	public synchronized List<DiscoveryRun> getDiscoveryRuns(IProgressMonitor monitor, ResultsProperties properties)
			throws ModelApiException {
		List<DiscoveryRun> list = new ArrayList<DiscoveryRun>();
		for (Run run : runs.values())
			list.add(copy(run.bean));
		return page(list, properties);
	}

	@Override
	public synchronized List<DiscoverySensorLog> getDiscoveryRunSensorLogs(IProgressMonitor monitor, String runId,
			ResultsProperties properties) throws ModelApiException {
		List<DiscoverySensorLog> list = new ArrayList<DiscoverySensorLog>();
		for (DiscoverySensorLog log : run(runId).logs)
			list.add(base(new DiscoverySensorLog(), log));
		return page(list, properties);
	}

	@Override
	public synchronized String getDiscoveryRunSensorLogText(String runId) throws ModelApiException {
		return run(runId).text.toString();
	}

	@Override
	public synchronized boolean deleteDiscoveryRun(String runId, boolean deleteDiscoveredInventory) throws ModelApiException {
		Run run = runId == null ? null : runs.get(runId);
		if (run == null)
			return false;
		if (run == active)
			throw new ModelApiException(ERR_DISCOVERY_RUN_ACTIVE, "Discovery is running: " + run.bean.getName());
		runs.remove(runId);
		if (deleteDiscoveredInventory)
			inventory.values().removeIf(i -> runId.equals(i.runId));
		return true;
	}

	@Override
	public Job[] getTaddmRunningJobs() {
		return Job.getJobManager().find(this);
	}

	@Override
	public synchronized IStatus getStatus(IProgressMonitor monitor) {
		if (isEngineRestartInProgress())
			return new Status(IStatus.WARNING, PLUGIN, IDLE_STATUS, "Discovery manager engine restarting", null);
		if (active != null)
			return new Status(IStatus.OK, PLUGIN, RUNNING_STATUS, "Discovery running: " + active.bean.getName(), null);
		return new Status(IStatus.OK, PLUGIN, IDLE_STATUS, "Discovery manager idle", null);
	}

	// --- engine and database ---

	/**
	 * The engine restarts in a job of its own; a discovery run does not survive it.
	 */
	@Override
	public synchronized void performEngineRestart() throws ModelApiException {
		restart = new Job("Discovery manager engine restart") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				synchronized (DiscoveryManagerStub.this) {
					if (active != null) {
						active.job.cancel();
						end(active, ABORTED_STATUS, "aborted by an engine restart");
					}
				}
				return Status.OK_STATUS;
			}

			@Override
			public boolean belongsTo(Object family) {
				return family == DiscoveryManagerStub.this;
			}
		};
		restart.setSystem(true);
		restart.schedule();
	}

	@Override
	public synchronized boolean isEngineRestartInProgress() {
		return restart != null && restart.getState() != Job.NONE;
	}

	@Override
	public void performDBMaintenance(boolean retentionOnly) throws ModelApiException {
	}

	@Override
	public void runstatsDB(String tablename) throws ModelApiException {
	}

	@Override
	public void reorgDB(String tablename) throws ModelApiException {
	}

	// --- inventory ---

	@Override
	public synchronized List<String> getInventoryDatasetNames(IProgressMonitor monitor) throws ModelApiException {
		TreeSet<String> names = new TreeSet<String>();
		for (Item i : inventory.values())
			names.add(i.dataset());
		return new ArrayList<String>(names);
	}

	/**
	 * One {name, count} pair (an Object[]) per dataset asked for.
	 */
	@Override
	public synchronized List<Object> getInventoryCounts(IProgressMonitor monitor, List<String> datasets) throws ModelApiException {
		List<Object> counts = new ArrayList<Object>();
		for (String dataset : datasets) {
			int n = 0;
			for (Item i : inventory.values()) {
				if (i.dataset().equals(dataset))
					n++;
			}
			counts.add(new Object[] { dataset, n });
		}
		return counts;
	}

	@Override
	public synchronized List<InventoryObject> getInventoryObjects(IProgressMonitor monitor, String dataset,
			ResultsProperties properties) throws ModelApiException {
		List<InventoryObject> list = new ArrayList<InventoryObject>();
		for (Item i : inventory.values()) {
			if (i.dataset().equals(dataset))
				list.add(base(new InventoryObject(), i.bean));
		}
		return page(list, properties);
	}

	@Override
	public synchronized InventoryObject getInventoryObject(IProgressMonitor monitor, String pid, ResultsProperties properties)
			throws ModelApiException {
		Item i = pid == null ? null : inventory.get(pid);
		return i == null ? null : base(new InventoryObject(), i.bean);
	}

	@Override
	public synchronized boolean isComputerSystem(String className) throws ModelApiException {
		return COMPUTER_SYSTEM.equals(className);
	}

	/**
	 * Writes the inventory as inventory.xml into the folder and hands that file to the collection.
	 */
	@Override
	public synchronized void exportInventory(IProgressMonitor monitor, ICollectionProxy collection, File file)
			throws ModelApiException {
		try {
			file.mkdirs();
			File xml = new File(file, "inventory.xml");
			write(xml, inventory.values());
			if (collection != null)
				collection.export(xml);
		} catch (IOException e) {
			throw new ModelApiException(ERR_UNKNOWN, "Inventory export failed: " + e.getMessage(), e);
		}
	}

	private static void write(File file, Collection<Item> items) throws IOException {
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			w.write("<results xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:cdm=\"urn:cdm\">\n");
			for (Item i : items) {
				w.write("<object xsi:type=\"cdm:" + i.className + "\" guid=\"" + xml(i.bean.getPid()) + "\" lastModified=\""
						+ i.bean.getLastModified() + "\"><name>" + xml(i.bean.getName()) + "</name><displayName>"
						+ xml(i.bean.getDisplayName()) + "</displayName><contextIp>" + xml(i.contextIp) + "</contextIp></object>\n");
			}
			w.write("</results>\n");
		}
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public String getInventoryCleanUpObjects() throws ModelApiException {
		return COMPUTER_SYSTEM;
	}

	@Override
	public String getClearInventoryDataObjects() throws ModelApiException {
		return COMPUTER_SYSTEM;
	}

	@Override
	public void deleteCDMObjectsExceedingAge(int days, String[] objectTypes, IProgressMonitor monitor) {
		cleanup(System.currentTimeMillis() - days * DAY, objectTypes);
	}

	@Override
	public void deleteCDMObjects(String[] objectTypes, IProgressMonitor monitor) {
		cleanup(Long.MAX_VALUE, objectTypes);
	}

	/**
	 * Removes the objects of those types modified before the time and writes them into a new
	 * folder <rawdata>/ica/<now>/.
	 */
	private synchronized void cleanup(long before, String[] objectTypes) {
		List<String> types = Arrays.asList(objectTypes);
		List<Item> removed = new ArrayList<Item>();
		for (Iterator<Item> it = inventory.values().iterator(); it.hasNext();) {
			Item i = it.next();
			if (types.contains(i.className) && i.bean.getLastModified() < before) {
				removed.add(i);
				it.remove();
			}
		}
		if (removed.isEmpty())
			return;
		File dir = new File(Locations.getInventoryCleanupArchiveDir(), String.valueOf(System.currentTimeMillis()));
		dir.mkdirs();
		try {
			write(new File(dir, "cleanup.xml"), removed);
		} catch (IOException e) {
			throw new IllegalStateException("Inventory cleanup archive not written: " + dir, e);
		}
	}

	@Override
	public synchronized void clearInventoryData(String dataModel) throws ModelApiException {
		inventory.values().removeIf(i -> dataModel == null || dataModel.equals(i.className));
	}

	@Override
	public List<InventoryCleanupArchive> getInventoryCleanupArchives(IProgressMonitor monitor, ResultsProperties properties)
			throws ModelApiException {
		List<InventoryCleanupArchive> list = new ArrayList<InventoryCleanupArchive>();
		File[] files = Locations.getInventoryCleanupArchiveDir().listFiles();
		if (files != null) {
			for (File f : files) {
				InventoryCleanupArchive archive = f.getName().endsWith(".zip") ? getInventoryCleanupArchive(f.getName()) : null;
				if (archive != null)
					list.add(archive);
			}
		}
		list.sort(InventoryCleanupArchive.OrderByClanupTime);
		return page(list, properties);
	}

	/**
	 * The archive named by its time, with or without ".zip"; null when there is no such file.
	 */
	@Override
	public InventoryCleanupArchive getInventoryCleanupArchive(String name) throws ModelApiException {
		String time = name.endsWith(".zip") ? name.substring(0, name.length() - 4) : name;
		InventoryCleanupArchive archive = new InventoryCleanupArchive();
		try {
			archive.setCleanupTime(Long.parseLong(time));
		} catch (NumberFormatException e) {
			return null;
		}
		return archive.doesFileExist() ? archive : null;
	}

	// --- settings ---

	@Override
	public int getTransmissionRetryWaittime() throws ModelApiException {
		return retryWaittime;
	}

	@Override
	public int getTransmissionRetryCount() throws ModelApiException {
		return retryCount;
	}
}
