/*
 * Saves the model's access credential entries into a Memento tree and restores them from one, as a
 * BackupProvider. record gets the model service through a short-lived ServiceTracker and writes
 * one credential child per entry. That child holds a pid attribute, name and class children, and
 * one property child per non-null property value. prepare checks that the service is present, then
 * rebuilds every credential child into an AccessEntry and keeps it in the ready list. commit uses
 * that list to delete the current entries and add the recovered ones, so prepare must run first or
 * commit does nothing.
 */
package com.ibm.servicestation.internal.backup;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Copyright;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.utils.Memento;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.osgi.util.tracker.ServiceTracker;

/**
 * A class to implement the recording/recovery of
 * current access credential entries 
 *
 */
public class CredentialsProvider extends BackupProvider 
{
	@SuppressWarnings("unused")
	private final static String COPYRIGHT = Copyright.IBM_COPYRIGHT;
	private static Log logger = Log.getLog(CredentialsProvider.class);

	public final static String CREDENTIAL = "credential";
	public final static String CLASS = "class";
	
	/**
	 * Entries rebuilt by prepare and applied by commit; it stays null until prepare runs, which
	 * makes commit return at once.
	 */
	private List<AccessEntry> ready;

	@Override
	public void record(Memento memento) throws Exception
	{
		// A tracker is opened for each call and closed in finally, so no service reference
		// outlives the method.
		ServiceTracker st = new ServiceTracker(Activator.context,IModelApi.class.getName(),null);
		st.open();
		try
		{
			IModelApi api = (IModelApi) st.getService();
			if (api == null)
				throw new IllegalArgumentException("Model api not available");
			List<AccessEntry> entries = api.getAccessEntries();
			if (entries != null)
			{
				for (AccessEntry entry : entries)
					record(memento,entry);
			}
		}
		finally
		{
			st.close();
		}
	}

	@SuppressWarnings("unchecked")
	private Memento record(Memento memento, AccessEntry entry)
	{
		Memento m = memento.createChild(CREDENTIAL);
		m.setString("pid",entry.getPid());
		m.createChild("name",entry.getName());
		m.createChild(CLASS,entry.getAuthClassName());
		Map<String, Object> props = entry.getProperties();
		if (props != null) 
		{
			for (Map.Entry<String,Object> prop : props.entrySet())
			{
				Object value = prop.getValue();
				// Null property values are not written, so after a restore that key is simply
				// absent from the entry's properties.
				if (value == null)
					continue;
				
				Memento m2 = m.createChild("property",value);
				m2.setString("name",prop.getKey());
			}
		}
		return m;
	}

	@Override
	public void prepare(Memento memento) throws Exception
	{
		ServiceTracker st = new ServiceTracker(Activator.context,IModelApi.class.getName(),null);
		st.open();
		try
		{
			IModelApi api = (IModelApi) st.getService();
			if (api == null)
				throw new IllegalArgumentException("Model api not available");
		}
		finally
		{
			st.close();
		}
		
		// The list is replaced before parsing; if a child fails, the exception propagates and
		// ready keeps only the entries parsed before it.
		ready = new ArrayList<AccessEntry>();
		Memento[] children = memento.getChildren(CREDENTIAL);
		for(Memento child : children)
		{
			AccessEntry bean = recoverAccessEntry(child);
			if (bean == null)
			{
				logger.debug("Access entry could not be recovered: " + child);
				throw new IllegalArgumentException("Access entry could not be recovered!");
			}
			else
				ready.add(bean);
		}
	}
	
	private AccessEntry recoverAccessEntry(Memento m)
	{
		AccessEntry bean = new AccessEntry();
		bean.setPid(m.getString("pid"));
		
		// A missing or empty name child is rejected with an exception, which aborts the whole
		// prepare rather than skipping one entry.
		String name = m.getChild("name","");
		if ("".equals(name))
			throw new IllegalArgumentException("Access entry name required");
		else
			bean.setName(name);
		
		// A missing class child falls back to the null default given here.
		bean.setAuthClassName(m.getChild(CLASS,(String) null));
		
		Memento[] children = m.getChildren("property");
		for(Memento child : children)
		{
			String key = child.getString("name");
			// Each property child's stored object becomes the value, keyed by its name attribute,
			// mirroring how record wrote it.
			Object value = child.getObject();
			bean.setProperty(key,value);
		}

		return bean;
	}

	@Override
	public void commit() throws Exception
	{
		if (this.ready == null)
			return;

		ServiceTracker st = new ServiceTracker(Activator.context,IModelApi.class.getName(),null);
		st.open();
		try
		{
			IModelApi api = (IModelApi) st.getService();
			if (api == null)
				throw new IllegalArgumentException("Model api not available");
						
			// Every entry the service reports is removed before the recovered ones are added, so
			// the result replaces the current credentials instead of merging with them.
			List<AccessEntry> removeList = api.getAccessEntries();
			if (removeList != null)
			{
				for (AccessEntry entry : removeList)
				{
					if (logger.isDebugEnabled())
						logger.debug("Deleting: " + entry);
					
					api.deleteAccessEntry(entry);
				}
			}
			
			for (AccessEntry entry : this.ready)
			{
				if (logger.isDebugEnabled())
					logger.debug("Adding credential: " + entry);
				
				api.addAccessEntry(entry);
			}
		}
		finally
		{
			st.close();
		}
	}
}
