/*
 * Backs up and restores scope sets, each with its IP scope elements, through a Memento tree.
 * record writes one scopeset child per set from the model service, with a pid and a name. Under
 * each set it nests one scope child per element, holding pid, name, a numeric type and the
 * element's external form. prepare rebuilds those children into detached ScopeSet objects in the
 * ready list and throws if a set has no name or a scope cannot be parsed. commit then deletes the
 * sets the service reports and adds each recovered set by name, attaching its elements under the
 * pid the service assigns; rollback does nothing.
 */
package com.ibm.servicestation.internal.backup;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Copyright;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.IpAddressScope;
import com.ibm.servicestation.model.IpNetworkScope;
import com.ibm.servicestation.model.IpRangeScope;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.utils.Memento;

import java.util.ArrayList;
import java.util.List;

import org.osgi.util.tracker.ServiceTracker;

/**
 * A class to implement the recording/recovery of
 * current scope sets 
 * 
 *
 */
public class ScopeProvider extends BackupProvider implements IModelApiConstants
{
	@SuppressWarnings("unused")
	private final static String COPYRIGHT = Copyright.IBM_COPYRIGHT;
	public final static String SCOPESET = "scopeset";
	public final static String SCOPE = "scope";
	public final static String VALUE = "value";
	public final static String TYPE = "type";

	private static Log logger = Log.getLog(ScopeProvider.class);
	/**
	 * Sets rebuilt by prepare; null until prepare runs, in which case commit returns without
	 * touching the model.
	 */
	private List<ScopeSet> ready;

	@Override
	public void record(Memento memento) throws Exception
	{
		ServiceTracker st = new ServiceTracker(Activator.context,IModelApi.class.getName(),null);
		st.open();
		try
		{
			IModelApi api = (IModelApi) st.getService();
			if (api == null)
				throw new IllegalArgumentException("Model api not available");
			
			List<ScopeSet> sets = api.getScopeSets(true);
			if (sets != null)
			{
				for (ScopeSet set : sets)
				{
					// The set's child is returned so its elements nest beneath it, which is the
					// layout recoverScopeSet reads back.
					Memento m = record(memento,set);
					List<ScopeElement> elems = set.getScopeElements();
					if (elems != null)
					{
						for (ScopeElement elem : elems)
							record(m,elem);
					}
				}
			}
		}
		finally
		{
			st.close();
		}
	}

	private Memento record(Memento memento, ScopeSet set)
	{
		Memento m = memento.createChild(SCOPESET);
		m.setString("pid",set.getPid());
		m.createChild("name",set.getName());
		return m;
	}
	
	private Memento record(Memento memento, ScopeElement element)
	{
		Memento m = memento.createChild(SCOPE);
		m.setString("pid",element.getPid());
		m.createChild("name",element.getName());
		// Type and value together let recoverScope choose the matching fromExternalForm parser on
		// restore.
		m.createChild(TYPE,element.getType());
		m.createChild(VALUE,element.toExternalForm());
		return m;
	}
	
	@Override
	public void rollback()
	{}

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
						
			List<ScopeSet> removeList = api.getScopeSets(false);
			if (removeList != null)
			{
				for (ScopeSet set : removeList)
				{
					if (logger.isDebugEnabled())
						logger.debug("Deleting: " + set);
					
					// Sets are deleted before any are added, so the recovered sets replace the
					// current ones rather than merging with them.
					api.deleteScopeSet(set);
				}
			}
			
			for (ScopeSet set : this.ready)
			{
				if (logger.isDebugEnabled())
					logger.debug("Adding set: " + set);

				// The recorded pid is not reused: the service creates a new set by name, and the
				// pid it returns is the one the elements are attached to.
				ScopeSet real = api.addScopeSet(set.getName());
				List<ScopeElement> scopes = set.getScopeElements();
				if (scopes != null)
				{
					for (ScopeElement scope : scopes)
					{
						if (logger.isDebugEnabled())
							logger.debug("Adding scope: " + scope);

						api.addScopeElement(real.getPid(),scope,null);
					}
				}
			}
		}
		finally
		{
			st.close();
		}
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

		// The list is replaced before parsing; a failing child throws and leaves ready holding
		// only the sets parsed before it.
		this.ready = new ArrayList<ScopeSet>();
		Memento[] children = memento.getChildren(SCOPESET);
		for(Memento child : children)
		{
			ScopeSet set = recoverScopeSet(child);
			if (set == null)
			{
				logger.debug("Scope set could not be recovered: " + child);
				throw new IllegalArgumentException("Scope set could not be recovered!");
			}
			else
				this.ready.add(set);
		}
	}

	private ScopeSet recoverScopeSet(Memento m)
	{
		ScopeSet set = new ScopeSet();
		// A missing or empty name is rejected, aborting the whole prepare.
		String name = m.getChild("name","");
		if ("".equals(name))
			throw new IllegalArgumentException("Scope set name required");
		else
			set.setName(name);
		
		Memento[] children = m.getChildren(SCOPE);
		for(Memento child : children)
		{
			ScopeElement scope = recoverScope(child);
			// recoverScope returns null when the type matches none of the three constants, so one
			// unreadable scope fails the entire set.
			if (scope == null)
			{
				logger.debug("Scope could not be recovered: " + child);
				throw new IllegalArgumentException("Scope could not be recovered!");
			}
			else
				set.addScopeElement(scope);
		}

		return set;
	}
	
	private ScopeElement recoverScope(Memento m)
	{
		String value = m.getChild(VALUE,(String) null);
		// A missing type child falls back to -1, and a missing value child to null.
		int type = m.getChild(TYPE,-1);
		
		// type codes: 0 = address, 2 = network, 1 = range
		ScopeElement bean = null;
		if (type == ADDRESS_SCOPE)
			bean = IpAddressScope.fromExternalForm(value);
		else if (type == NETWORK_SCOPE)
			bean = IpNetworkScope.fromExternalForm(value);
		else if (type == RANGE_SCOPE)
			bean = IpRangeScope.fromExternalForm(value);

		if (bean != null)
		{
			// The recorded name is applied only when non-empty; otherwise the element keeps
			// whatever name its parser gave it.
			String name = m.getChild("name","");
			if (!"".equals(name))
				bean.setName(name);			
		}
		
		return bean;
	}
}
