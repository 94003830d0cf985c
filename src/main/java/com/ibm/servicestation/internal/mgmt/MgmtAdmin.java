/*
 * Answers management attribute queries from a model read from a bundle XML resource, as a
 * component service. Each query checks the liveness flag set by activate and cleared by
 * deactivate, gets the model from the static loader and passes the call on to it. The class also
 * keeps the bound IMetaTypeInfo in a static field. setMetaInfo and unsetMetaInfo set and clear
 * that field, and MgmtAttribute.getMeta reads it to find attribute definitions.
 */
package com.ibm.servicestation.internal.mgmt;

import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.metatype.IMetaTypeInfo;
import com.ibm.servicestation.mgmt.IMgmtAdmin;
import com.ibm.servicestation.mgmt.IMgmtAttribute;
import com.ibm.servicestation.mgmt.IMgmtConstants;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.utils.ObjectLoader;

import java.lang.invoke.MethodHandles;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;

public class MgmtAdmin implements IMgmtAdmin, IMgmtConstants {

	final static String COPYRIGHT = "Example Corp. Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	
	
	
	/**
	 * An iterator with no elements: hasNext is false, next throws NoSuchElementException, and
	 * remove is unsupported.
	 */
	public class NullNodeIterator implements Iterator<IMgmtAttribute> {

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public IMgmtAttribute next() {
			throw new NoSuchElementException();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	
	
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	
	/**
	 * Static so that MgmtAttribute can reach it through getMetaTypeInfo without an instance; it is
	 * null until bound and again after unbinding.
	 */
	private static IMetaTypeInfo mti;
	private boolean alive;
	private static final String MGMT_TREE_FILENAME = "/data/MgmtTree.xml";

	
	

	public static IMetaTypeInfo getMetaTypeInfo() {
		return mti;
	}


	
	
	/**
	 * The anonymous loader builds the model by calling MgmtModel.load on the fixed resource path.
	 */
	private static ObjectLoader<MgmtModel> modelLoader = new ObjectLoader<MgmtModel>(new Duration(0,0,0,10)) {
		@Override
		protected MgmtModel load() throws Exception {
			return MgmtModel.load(MGMT_TREE_FILENAME);
		}
	};

	
	

	protected void activate(ComponentContext ctx) {
		this.alive = true;
	}

	
	protected final void checkAlive() {
		if (!alive) {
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
	public IMgmtAttribute getAttribute(String path) {
		checkAlive();
		// Gives null for a null path or when no item has exactly that path.
		return getModel().getItem(path);
	}

	@Override
	public Iterator<IMgmtAttribute> getAttributes(String path) {
		checkAlive();
		return getModel().getItems(path);
	}
	
	
	/**
	 * Any loader exception is printed and rethrown as an unchecked IllegalStateException.
	 */
	private MgmtModel getModel() {
		try {
			return modelLoader.getObject();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Management model could not be loaded!");
		}
	}
	
	
	


	protected void setMetaInfo(IMetaTypeInfo mti) {
		MgmtAdmin.mti = mti;
	}
	
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("MgmtAdmin []");
		return builder.toString();
	}
	
	
	
	protected void unsetMetaInfo(IMetaTypeInfo mti) {
		// The field is cleared whatever argument is passed.
		MgmtAdmin.mti = null;
	}
	

}
