/*
 * Extends the configuration-based backup with the linked provider setting of the model API.
 * getPids adds the PIDs of every registered provider service whose source.mode is linked, so their
 * configurations are backed up with the base ones. record stores the current linked PID under a
 * discoveryManager child, prepare reads it back into linkedPid, and commit applies it only after
 * the base commit has succeeded. Each admin call opens a short-lived ServiceTracker and closes it
 * in a finally block; when no admin service is present, reading yields null and writing does
 * nothing.
 */
package com.ibm.servicestation.internal.backup;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.model.IModelApiAdmin;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.IModelApiProvider;
import com.ibm.servicestation.utils.Memento;

import java.util.List;

import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class SourceProvider extends CmProvider implements IModelApiConstants {
    /**
     * Copyright.
     */
    static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

    /** The element holding the discovery manager settings */
    private static final String DISCOVERY_MANAGER = "discoveryManager";

    /** Only current linked PID is backed up */
    private static final String LINKED_PID = "linkedPid";

    /** The query used to get a complete list of linked providers */
    private static final String LINKED_PROVIDERS = "(" + "&" + "(" + Constants.OBJECTCLASS + "=" + IModelApiProvider.class.getName() + ")" + "("
            + "source.mode" + "=" + "linked" + ")" + ")";

    /** The linked provider PID */
    private String linkedPid;

    /**
     * Get the linked PID.
     *
     * @return the linked PID (may be null)
     */
    private static String getLinkedPID() {
        ServiceTracker<IModelApiAdmin, IModelApiAdmin> st = new ServiceTracker<IModelApiAdmin, IModelApiAdmin>(Activator.context,
                IModelApiAdmin.class.getName(), null);
        st.open();
        try {
            IModelApiAdmin admin = st.getService();
            if (admin == null) {
                return null;
            }
            return admin.getLinkedProviderPID();
        }
        finally {
            st.close();
        }
    }

    /**
     * Set the linked PID.
     *
     * @param pid the linked PID (may be null)
     * @return the previous linked PID
     */
    private static String setLinkedPID(String pid) {
        ServiceTracker<IModelApiAdmin, IModelApiAdmin> st = new ServiceTracker<IModelApiAdmin, IModelApiAdmin>(Activator.context,
                IModelApiAdmin.class.getName(), null);
        st.open();
        try {
            IModelApiAdmin admin = st.getService();
            // Without an admin service the PID is not applied and null is returned, which matches
            // the case of having no previous value.
            if (admin == null) {
                return null;
            }
            return admin.setLinkedProviderPID(pid);
        }
        finally {
            st.close();
        }
    }

    @Override
    public void commit() throws Exception {
        // Runs after the base configurations are restored; if super.commit throws, the linked PID
        // is not set.
        super.commit();
        if (linkedPid != null) {
            setLinkedPID(linkedPid);
        }
    }

    /*
     * @see CmProvider#getPids()
     */
    @Override
    public List<String> getPids() {
        // Linked PIDs are appended to the list from the base class, with no check for PIDs already
        // present.
        List<String> pids = super.getPids();
        Filter f = null;
        try { f = FrameworkUtil.createFilter(LINKED_PROVIDERS); } catch (InvalidSyntaxException e) {}

        // Add the PIDs of all linked providers
        ServiceTracker<IModelApiProvider, IModelApiProvider> st = new ServiceTracker<IModelApiProvider, IModelApiProvider>(Activator.context, f, null);
        st.open();
        try {
            @SuppressWarnings("unchecked")
            ServiceReference<IModelApiProvider>[] refs = st.getServiceReferences();
            if (refs != null) {
                for (ServiceReference<IModelApiProvider> ref : refs) {
                    String pid = (String) ref.getProperty(Constants.SERVICE_PID);
                    if (pid != null) {
                        // References without a service.pid property are skipped.
                        pids.add(pid);
                    }
                }
            }
        }
        finally {
            st.close();
        }
        return pids;
    }

    /*
     * @see CmProvider#prepare(Memento)
     */
    @Override
    public void prepare(Memento memento) throws Exception {
        super.prepare(memento);
        Memento m = memento.getChild(DISCOVERY_MANAGER);
        if (m != null) {
            linkedPid = m.getString(LINKED_PID);
        }
    }

    /*
     * @see CmProvider#record(Memento)
     */
    @Override
    public void record(Memento memento) throws Exception {
        super.record(memento);
        // The discoveryManager child is created only when a linked PID exists, so prepare finds
        // none and leaves linkedPid null otherwise.
        String linked = getLinkedPID();
        if (linked != null) {
            Memento m = memento.createChild(DISCOVERY_MANAGER);
            m.setString(LINKED_PID, linked);
        }
    }
}
