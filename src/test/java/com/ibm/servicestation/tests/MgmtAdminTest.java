/*
 * Reads configurations through the configuration admin service and compares them with what the
 * management service answers for paths such as collection/<pid>/<key>. One helper turns the tree's
 * attributes under a path into an ordered map. Another turns a configuration's dictionary into the
 * map the tree should give, dropping service.pid and any chosen keys. The tests cover matching by
 * path, a scope set showing up and going away as an admin adds and deletes it, labels and required
 * flags from the metatype, and properties left out by the include and exclude lists. The test that
 * changes a configuration restores it afterwards.
 */
package com.ibm.servicestation.tests;

import static com.ibm.servicestation.tests.Services.asAdmin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.service.cm.Configuration;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.servicestation.metatype.IAttributeDef;
import com.ibm.servicestation.metatype.IMetaTypeInfo;
import com.ibm.servicestation.metatype.IObjectDef;
import com.ibm.servicestation.mgmt.IMgmtAdmin;
import com.ibm.servicestation.mgmt.IMgmtAttribute;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.ScopeSet;

/**
 * The management tree of the running program: configuration properties, scope sets and fixed
 * items answered by path, labelled from the metatype, and the properties its include and exclude
 * lists leave out.
 */
@RunWith(OsgiRunner.class)
public class MgmtAdminTest {

	/**
	 * The four pids the metatype info is expected to list, and no others.
	 */
	private static final String DISCOVERY = "com.ibm.servicestation.DiscoverySchedule";
	private static final String COLLECTION = "com.ibm.servicestation.FullCollectionJob";
	private static final String INVENTORY = "com.ibm.servicestation.inventory";
	private static final String RESTART = "com.ibm.servicestation.schedrestart";

	/**
	 * The configuration of pid, waiting up to 20 seconds for the auto-configuration to write it.
	 */
	private static Configuration config(String pid) throws Exception {
		IConfigurationAdmin ca = Services.get(IConfigurationAdmin.class);
		// 200 tries with 100 ms sleeps make the 20 seconds; a null array means nothing matches
		// yet.
		for (int i = 0; i < 200; i++) {
			Configuration[] configs = ca.listConfigurations("(service.pid=" + pid + ")");
			if (configs != null)
				return configs[0];
			Thread.sleep(100);
		}
		throw new AssertionError("No configuration " + pid);
	}

	/**
	 * The paths and values under path, in the order the tree gives them.
	 */
	private static Map<String, Object> attributes(String path) throws Exception {
		// LinkedHashMap keeps the iterator's order, which the sort check in the scope set test
		// relies on.
		Map<String, Object> values = new LinkedHashMap<>();
		for (Iterator<IMgmtAttribute> it = Services.get(IMgmtAdmin.class).getAttributes(path); it.hasNext();) {
			IMgmtAttribute a = it.next();
			values.put(a.getAbsolutePath(), a.getValue());
		}
		return values;
	}

	/**
	 * The paths a configuration gives under alias: one per property but service.pid and those left
	 * out.
	 */
	private static Map<String, Object> properties(String alias, Dictionary<String, Object> props, String... leftOut) {
		Map<String, Object> values = new LinkedHashMap<>();
		// Keys come in the dictionary's own order; the tests compare these maps with Map.equals,
		// which ignores order.
		for (String key : Collections.list(props.keys())) {
			if (!key.equals("service.pid") && !Arrays.asList(leftOut).contains(key))
				values.put(alias + "/" + props.get("service.pid") + "/" + key, props.get(key));
		}
		return values;
	}

	private static List<String> names(List<IAttributeDef> defs) {
		List<String> names = new ArrayList<>();
		for (IAttributeDef d : defs)
			names.add(d.getName());
		return names;
	}

	@Test
	public void configurationsScopeSetsAndFixedItemsAreAnsweredByPath() throws Exception {
		IMgmtAdmin mgmt = Services.get(IMgmtAdmin.class);
		Dictionary<String, Object> collection = config(COLLECTION).getProperties();
		// Every property of the collection configuration except service.pid must appear under
		// collection, with an equal value.
		assertEquals(properties("collection", collection), attributes("collection"));
		assertEquals(collection.get("state"), mgmt.getAttribute("collection/" + COLLECTION + "/state").getValue());
		assertEquals("/opt/ibm/servicestation", mgmt.getAttribute("appliance/baseDir").getValue());
		// The fixed appliance items are exactly these two paths, in this order.
		assertEquals(Arrays.asList("appliance/baseDir", "appliance/startupDataDir"), new ArrayList<>(attributes("appliance").keySet()));
		// a path is matched by whole segments, and getAttribute only by the full path
		assertTrue(attributes("appliance/base").isEmpty());
		assertNull(mgmt.getAttribute("appliance/base"));
		assertNull(mgmt.getAttribute("appliance"));

		IModelApi api = Services.get(IModelApi.class);
		String name = "mgmt " + System.nanoTime();
		// Adding and deleting a scope set runs inside asAdmin; the path check after the finally
		// shows that the path goes away with the set.
		asAdmin(() -> {
			ScopeSet set = api.addScopeSet(name);
			String path = "scopesets/" + set.getPid() + "/name";
			try {
				// A scope set gives a single attribute, its name, under scopesets/<pid>.
				assertEquals(Collections.singletonMap(path, name), attributes("scopesets/" + set.getPid()));
				assertEquals(name, mgmt.getAttribute(path).getValue());
				// An empty path answers the whole tree, which must hold the scope set, every
				// collection path and the fixed items.
				Map<String, Object> all = attributes("");
				assertTrue(all.containsKey(path));
				assertTrue(all.keySet().containsAll(attributes("collection").keySet()));
				assertTrue(all.containsKey("appliance/baseDir"));
				List<String> sorted = new ArrayList<>(all.keySet());
				Collections.sort(sorted);
				// The whole tree must already be in the natural String order of its paths.
				assertEquals(sorted, new ArrayList<>(all.keySet()));
			} finally {
				api.deleteScopeSet(set);
			}
			assertNull(mgmt.getAttribute(path));
		});
	}

	@Test
	public void attributesAreLabelledFromTheMetatype() throws Exception {
		IMgmtAdmin mgmt = Services.get(IMgmtAdmin.class);
		config(INVENTORY);
		IAttributeDef state = mgmt.getAttribute("inventory/" + INVENTORY + "/state").getMeta("en");
		assertEquals("Inventory cleanup state", state.getLabel());
		assertTrue(state.isRequired());
		config(COLLECTION);
		IAttributeDef schedule = mgmt.getAttribute("collection/" + COLLECTION + "/job.schedule").getMeta(null);
		assertEquals("Collection schedule", schedule.getLabel());
		assertFalse(schedule.isRequired());
		// A fixed item has no metatype, so it has no attribute definition.
		assertNull(mgmt.getAttribute("appliance/baseDir").getMeta("en"));

		IMetaTypeInfo info = Services.get(IMetaTypeInfo.class);
		assertEquals(new HashSet<>(Arrays.asList(DISCOVERY, COLLECTION, INVENTORY, RESTART)), new HashSet<>(info.getPids()));
		// With no factory pids defined, the call answers null, not an empty list.
		assertNull(info.getFactoryPids());
		IObjectDef restart = info.getObjectDef(RESTART, "en");
		assertEquals("Scheduled restart", restart.getLabel());
		// The argument filters the definitions: 0 gives both in order, while 1 and 2 each give one
		// of them.
		assertEquals(Arrays.asList("state", "job.schedule"), names(restart.getAttributeDefs(0)));
		assertEquals(Arrays.asList("state"), names(restart.getAttributeDefs(1)));
		assertEquals(Arrays.asList("job.schedule"), names(restart.getAttributeDefs(2)));
		assertNull(info.getObjectDef("no.such.pid", null));
	}

	@Test
	public void propertiesOutsideTheIncludeListOrInTheExcludeListAreLeftOut() throws Exception {
		IMgmtAdmin mgmt = Services.get(IMgmtAdmin.class);
		Dictionary<String, Object> inventory = config(INVENTORY).getProperties();
		// enable is in the configuration yet must be missing from the tree, which the next two
		// assertions check.
		assertNotNull(inventory.get("enable"));
		assertEquals(properties("inventory", inventory, "enable"), attributes("inventory"));
		assertNull(mgmt.getAttribute("inventory/" + INVENTORY + "/enable"));
		assertNull(mgmt.getAttribute("inventory/" + INVENTORY + "/service.pid"));

		Configuration restart = config(RESTART);
		Dictionary<String, Object> original = restart.getProperties();
		// A copy, so original stays as it was and can be written back in finally.
		Dictionary<String, Object> changed = new Hashtable<>();
		for (String key : Collections.list(original.keys()))
			changed.put(key, original.get(key));
		// A key outside the include list, which the tree must not show.
		changed.put("note", "not in the include list");
		try {
			restart.update(changed);
			// kept is the key-set view of the LinkedHashMap, so retainAll narrows it to whichever
			// of the two included paths the original has.
			Set<String> kept = properties("schedrestart", original).keySet();
			kept.retainAll(Arrays.asList("schedrestart/" + RESTART + "/state", "schedrestart/" + RESTART + "/job.schedule"));
			// Makes sure kept is not empty, so the equality check after it proves something.
			assertTrue(kept.contains("schedrestart/" + RESTART + "/state"));
			assertEquals(kept, attributes("schedrestart").keySet());
			assertNull(mgmt.getAttribute("schedrestart/" + RESTART + "/note"));
		} finally {
			// Restores the original properties even when an assertion failed.
			restart.update(original);
		}
	}
}
