/*
 * Holds backup provider beans built from an XML bundle resource and runs them through backup
 * (`record`) and restore (`prepare` followed by `commit` or `rollback`). `prepare` records the
 * providers that succeeded, newest first, so `rollback` undoes them in reverse order. Both
 * `commit` and `rollback` clear that record, so `rollback` requires a preceding `prepare`.
 */
package com.ibm.servicestation.internal.backup;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.BeanBuilder;
import com.ibm.servicestation.utils.Memento;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * XML backupTable model
 */
public class BackupModel {
    static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * Loads backup service information from XML resource
     * @param file resource name
     * @return loaded information
     * @throws IOException
     * @throws SAXException
     */
    public static BackupModel load(String file) throws IOException, SAXException {
        BeanBuilder bb = new BeanBuilder(Activator.getDefault().getBundle(), file);

        BackupModel bean = new BackupModel();
        bb.buildBean(bean);
        return bean;
    }
    
    private List<BackupProvider> providers = new ArrayList<BackupProvider>();

    public void addProvider(BackupProvider bean) {
        providers.add(bean);
    }

    /**
     * Every provider is committed even if an earlier one throws; failures are only logged.
     */
    public void commit() {
        for (BackupProvider provider : providers)
            try {
                provider.commit();
            } catch (Exception e) {
                logger.error("A commit operation failed ("+provider.getClass().getCanonicalName()+"; "+e.getMessage() + ").", e);
            }
        // Clearing the list means a later `rollback` without a new `prepare` fails its assertion.
        preparedProviders = null;
    }

    public List<BackupProvider> getProviders() {
        return providers;
    }

    private LinkedList<BackupProvider> preparedProviders;
    
    public void prepare(Memento memento) throws Exception {
        preparedProviders = new LinkedList<BackupProvider>();
        // A failing provider's exception propagates and stops the loop; the providers already
        // prepared stay in the list for `rollback`.
        for (BackupProvider provider : providers) {
            boolean success = false;
            try {
                provider.prepare(memento);
                success = true;
            } finally {
                if (!success)
                    logger.error("A prepare operation failed ("+provider.getClass().getCanonicalName()+").");
            }
            // Added at the front only after success, so `rollback` visits providers in reverse
            // preparation order.
            preparedProviders.addFirst(provider);
        }
    }

    /**
     * Unlike `commit`, the first failure is rethrown after logging, and the remaining providers
     * are skipped.
     */
    public void record(Memento memento) throws Exception {
        for (BackupProvider provider : providers) {
            boolean success = false;
            try {
                provider.record(memento);
                success = true;
            } finally {
                if (!success)
                    logger.error("A record operation failed ("+provider.getClass().getCanonicalName()+").");
            }
        }
    }

    public void rollback() {
        // With assertions disabled, a null list instead fails with NullPointerException in the
        // loop.
        assert preparedProviders != null;
        for (BackupProvider provider : preparedProviders) {
            try {
                provider.rollback();
            } catch (Exception e) {
                logger.error("A rollback operation failed ("+provider.getClass().getCanonicalName()+"; "+e.getMessage() + ").", e);
            }
        }
        preparedProviders = null;
    }
}
