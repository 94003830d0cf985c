/*
 * Reads values from an IPropertiesDocument published as an OSGi service, found through a
 * ServiceTracker whose filter combines the class name with one extra clause. The constructor opens
 * the tracker and reloads the document once; getValue then looks the service up again on every
 * call, and close or finalization releases the tracker.
 */
package com.ibm.servicestation.utils;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.text.IPropertiesDocument;

import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class PropertiesDocumentHelper {

	static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";
	
	ServiceTracker<Object, Object> st;
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public PropertiesDocumentHelper(String className, String meta) throws InvalidSyntaxException{
	    // For className "a.B" and meta "x=1" the filter is "(&(objectClass=a.B)(x=1))", so meta
	    // must be a single filter term without its own outer parentheses.
	    String filterString = "(&(objectClass=" + className + ")(" + meta + "))";
        Filter filter = Activator.context.createFilter (filterString);
		st = new ServiceTracker(Activator.context, filter, null);
		st.open ();
		try {
			// Nothing waits here: a matching service must already be registered, or document is
			// null.
			ServiceReference<Object> ref = st.getServiceReference();

			IPropertiesDocument document = (IPropertiesDocument) st.getService(ref);
			document.reload();
		} catch (RuntimeException e) {
			st.close ();
			throw e;
		}
	}
	
	/**
	 * Asking the tracker each time means the value comes from whichever matching service it
	 * currently returns.
	 */
	public String getValue(String key){
		ServiceReference<Object> ref = st.getServiceReference();
		IPropertiesDocument document = (IPropertiesDocument) st.getService(ref);
		return document.getValue(key);
	}
	
	public void close() {
		st.close ();
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		super.finalize();
		// Once constructed, the tracker is released by close, or else when this object is finalized.
		st.close ();
	}
}
