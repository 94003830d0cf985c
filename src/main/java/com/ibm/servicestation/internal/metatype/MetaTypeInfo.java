/*
 * Exposes the metatype model, read from a bundle XML resource, as a component service. Each public
 * query first calls checkAlive, which throws until activate has run and again after deactivate. It
 * then asks the shared loader for the model and passes the call on to it. The loader field is
 * static, so every instance of this class works from the same loader.
 */
package com.ibm.servicestation.internal.metatype;

import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.metatype.IMetaTypeInfo;
import com.ibm.servicestation.metatype.IObjectDef;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.utils.ObjectLoader;

import java.lang.invoke.MethodHandles;
import java.util.List;

import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;

public class MetaTypeInfo implements IMetaTypeInfo {

	final static String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	
	private boolean alive;
	private static final String META_TYPES_FILENAME = "/data/MetaTypes.xml";

	
	/**
	 * The anonymous loader builds the model by calling MetaTypeModel.load on the fixed resource
	 * path; when load runs is decided by ObjectLoader and the Duration given here.
	 */
	private static ObjectLoader<MetaTypeModel> modelLoader = new ObjectLoader<MetaTypeModel>(new Duration(0,0,0,10)) {
		@Override
		protected MetaTypeModel load() throws Exception {
			return MetaTypeModel.load(META_TYPES_FILENAME);
		}
	};
	
	
	protected void activate(ComponentContext ctx) {
		this.alive = true;
	}
	
	
	protected final void checkAlive() {
		if (!alive) {
			// The message is bound with this object, whose toString yields "MetaInfo []".
			throw new IllegalStateException(NLS.bind(Messages.no_service,this));
		}
	}		
		
	
	protected void deactivate(ComponentContext ctx) {
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_deactivate,this));
		}
		this.alive = false;		
	}
	

	@Override
	public List<String> getFactoryPids() {
		checkAlive();
		// Passes on the model's answer unchanged, which is null rather than an empty list when no
		// factory designate was added.
		return getModel().getFactoryPids();
	}

	
	

	
	/**
	 * Any exception from the loader is printed and then rethrown as an unchecked
	 * IllegalStateException, so callers of the query methods never see a checked exception.
	 */
	private MetaTypeModel getModel() {
		try {
			return modelLoader.getObject();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Metatype model could not be loaded!");
		}
	}


	@Override
	public IObjectDef getObjectDef(String id, String locale) {
		checkAlive();
		return getModel().getObjectDef(id, locale);
	}

	
	@Override
	public List<String> getPids() {
		checkAlive();
		return getModel().getPids();
	}
	
	

	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("MetaInfo []");
		return builder.toString();
	}
	
	

}
