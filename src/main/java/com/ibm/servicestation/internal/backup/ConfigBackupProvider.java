package com.ibm.servicestation.internal.backup;

import com.ibm.servicestation.backup.IBackupProvider;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.discovery.ScopeSetSshKeyManager;
import com.ibm.servicestation.discovery.SensorProperties;
import com.ibm.servicestation.jobs.RepeatedDateSchedule;
import com.ibm.servicestation.jobs.Schedule;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.logging.LogLevel;
import com.ibm.servicestation.utils.ConfigAdminDesignateBean;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.Memento;
import com.ibm.servicestation.utils.XMLMemento;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;
import org.xml.sax.InputSource;

/**
 * Support for discovery partial backups.
 */
public class ConfigBackupProvider implements IBackupProvider {
    static final String COPYRIGHT = "Acme Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n" + "(C) Copyright Acme Corp. 2011, 2022";

    /** Logging instance to record messages */
    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /** Location of the backup plan */
    private static final String BACKUP_PLAN_FILENAME = "/data/BackupPlan.xml";

    /** Location within archive where the configuration is backed up */
    private static final String APP_CONFIG_FILE = "backup/backup.xml";

    /** Location within archive where the overridden sensor properties are stored */
    private static final String OVERRIDDEN_SENSOR_PROPERTIES_FILE = "backup/discovery/" + SensorProperties.OVERRIDDEN_PROPERTIES_FILE.getName();

    /** Location within archive where the archive of SSH keys for the scope sets is stored */
    private static final String DISCOVERY_SSH_KEYS = "backup/discovery/sshkeys.tar";

    /**
     * Name of the root element of the backup memento.
     */
    private static final String BACKUP_ROOT = "backup";

    private static final String CONTACT_IBMID = "contact.ibmid";

    private static final String PERSISTED = "contact.ibmid.persisted";

    /** Is this beast running? */
    private boolean alive;

    /** Backup model backing the provider */
    private BackupModel session;

    /**
     * Service identifier for the SCR service
     */
    private Long serviceId;

    /**
     * List of pids to designate our objects.
     */
    private List<String> pids = new ArrayList<>();

    /**
     * Name of the element that represent the ConfigAdmin objects.
     */
    private static final String OBJECT = "object";

    /**
     * Name of the property in the specified element that contains the config id.
     */
    public static final String PID = "pid";

    /**
     * Name of the property in the specified element that contains an property that needs to be
     * copied.
     */
    private static final String PROPERTY = "property";

    /**
     * Name of the property in a property element that needs to be copied.
     */
    private static final String NAME = "name";

    /**
     * PIDs of the ConfigAdmin objects that are validated on restore.
     */
    private static final String DEFAULTLOCATION = "com.ibm.esa.DefaultLocation";

    private static final String DEFAULTCONTACT = "com.ibm.esa.DefaultContact";

    private static final String CONTACTASSOCIATION = "com.ibm.servicestation.ContactAssociation";

    private static final String DEFAULTFULLDISCOVERY = "com.ibm.servicestation.FullDiscoveryJob";

    private static final String[] DEFAULT_SCHEDULES = { "com.ibm.servicestation.inventory", "com.ibm.servicestation.FullCollectionJob",
            "com.ibm.servicestation.schedrestart" };

    private String contactPhone = null;

    private String locationPhone = null;

    private String elementName;

    /**
     * Reloads the plan file on every call, so record and prepare each work on a new model.
     */
    private BackupModel getModel() throws Exception {
        return BackupModel.load(BACKUP_PLAN_FILENAME);
    }

    /**
     * Wake up the appliance backup and restore support.
     *
     * @param ctx Context information provided by the service component runtime.
     */
    protected void activate(ComponentContext ctx) {
        alive = true;
        Dictionary<?, ?> props = ctx.getProperties();
        // OSGi defines service.id as a Long, so this cast matches the framework property.
        serviceId = (Long) props.get(Constants.SERVICE_ID);
        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.service_activate, this, props));
        }
    }

    /**
     * Check that the backup and restore service is alive.
     */
    protected final void checkAlive() {
        // Throws before activate and after deactivate.
        if (!alive)
            throw new IllegalStateException(NLS.bind(Messages.no_service, this));
    }

    /**
     * @see com.ibm.servicestation.backup.IBackupProvider#commit()
     */
    @Override
    public void commit() {
        if (logger.isDebugEnabled())
            logger.debug(Messages.restore_commit_begin);
        try {
            if (session == null) {
                if (logger.isDebugEnabled())
                    logger.debug(Messages.restore_commit_nothing);
            } else {
                session.commit();
            }
        } catch (Exception e) {
            logger.error(NLS.bind(Messages.restore_commit_error, e), e);
        } finally {
            // Drop the session even if commit throws, so a failed commit is never retried and the
            // next prepare starts from a newly loaded model.
            session = null; // Give up on the session no matter what
        }
        if (logger.isDebugEnabled())
            logger.debug(Messages.restore_commit_end);
    }

    /**
     * Allow the service to go to sleep.
     *
     * @param ctx Context information provided by the service component runtime.
     */
    protected void deactivate(ComponentContext ctx) {
        if (logger.isDebugEnabled())
            logger.debug(NLS.bind(Messages.service_deactivate, this));
        alive = false;
    }

    /**
     * Tries to log information regarding collected backup providers
     *
     * @param level log level to use
     * @param backupProviders providers to describe
     */
    protected static void logProviderInfo(LogLevel level, List<BackupProvider> backupProviders) {
        if (backupProviders != null) {
            try {

                StringBuilder providersInfo = new StringBuilder();
                // Null providers are printed as "null" rather than skipped. Any failure while
                // describing providers is logged and swallowed, so the caller is never interrupted
                // by this diagnostic.
                for (Iterator<BackupProvider> iterator = backupProviders.iterator(); iterator.hasNext();) {
                    BackupProvider backupProvider = iterator.next();
                    if (backupProvider != null) {
                        providersInfo
                                .append("\n  Class: [" + backupProvider.getClass().getCanonicalName() + "]; PID's: [" + backupProvider.getPids() + "].");
                    } else {
                        providersInfo.append("\n  null");
                    }
                }
                logger.log(level, "Providers (" + backupProviders.size() + "): " + providersInfo, null);

            } catch (Exception e) {
                logger.error("Could not log service provider information.", e);
            }
        }
    }

    /**
     * @see com.ibm.servicestation.backup.IBackupProvider#prepare(ZipFile)
     */
    @Override
    public IStatus prepare(ZipFile file) {
        if (logger.isDebugEnabled())
            logger.debug(Messages.restore_prepare_begin);
        // Stays OK only if an entry was found and nothing was collected in problems.
        IStatus status = Status.OK_STATUS;
        List<Exception> problems = new ArrayList<>();
        try {
            // Check to see if the restore file contains the relevant entry
            ZipEntry configFileEntry = file.getEntry(APP_CONFIG_FILE);
            ZipEntry sensorPropEntry = file.getEntry(OVERRIDDEN_SENSOR_PROPERTIES_FILE);

            if (logger.isDebugEnabled()) {
                if (configFileEntry == null) {
                    logger.debug(NLS.bind(Messages.restore_prepare_no_entry, APP_CONFIG_FILE));
                }
                if (sensorPropEntry == null) {
                    logger.debug(NLS.bind(Messages.restore_prepare_no_entry, OVERRIDDEN_SENSOR_PROPERTIES_FILE));
                }
            }

            if (configFileEntry == null && sensorPropEntry == null) {
                // Neither entry present is not an error. The result is an INFO status and no
                // session, so this provider takes no part in the restore.
                status = new Status(IStatus.INFO, "com.ibm.servicestation.core", 1, null, null);
            } else {
                if (configFileEntry != null) {
                    // A session exists only when the archive holds the configuration entry. A
                    // restore with only sensor properties leaves it null, and commit and rollback
                    // then do nothing.
                    session = getModel();
                    if (logger.isDebugEnabled())
                        logProviderInfo(LogLevel.DEBUG, session.getProviders());
                    // Get the XML content
                    try (InputStream is = file.getInputStream(configFileEntry)) {
                        Memento memento = XMLMemento.createReadRoot(new InputSource(is));
                        validateRegistrationFiles(memento);
                        // Add memento for Full Discovery Job configuration
                        validateFullDiscoveryProperty(memento);
                        // Validate that schedule beans (state) exist
                        // If not recover from job.scheduler string
                        validateSchedulesState(memento);
                        // The three validators above edit the memento in place, so they must run
                        // before it is handed to the session. The session then sees the repaired
                        // properties, not the raw backup.
                        session.prepare(memento);
                    } catch (Exception e) {
                        problems.add(e);
                    }
                }
                if (sensorPropEntry != null) {
                    File ospFile = SensorProperties.OVERRIDDEN_PROPERTIES_FILE;
                    // The old overrides file must be gone before copying. If the delete fails, the
                    // copy is skipped and the failure is only logged, not added to the problems,
                    // so the status can still be OK.
                    boolean readyToCopy = !ospFile.exists();
                    if (!readyToCopy) {
                        readyToCopy = ospFile.delete();
                    }
                    if (readyToCopy) {
                        try (InputStream is = file.getInputStream(sensorPropEntry)) {
                            try (FileOutputStream fos = new FileOutputStream(ospFile)) {
                                IOUtils.copy(is, fos);
                                // Permissions are set only after the contents are copied. A failed
                                // copy skips this and is reported as a problem.
                                FileHelper.chmod(SensorProperties.OVERRIDDEN_PROPERTIES_FILE, "755");
                            }
                        } catch (Exception e) {
                            problems.add(e);
                        }
                    } else {
                        logger.error("Couldn't restore the overridden sensor settings: the old data couldn't be deleted.");
                    }
                }
            }
        } catch (Exception e) {
            problems.add(e);
        }
        // Every problem is logged on its own. The status message joins them as "{e1}, {e2}" and
        // uses the first exception as its cause. An ERROR here replaces any earlier OK or INFO
        // status.
        if (problems.size() > 0) {
            StringBuffer sbProblems = new StringBuffer();
            for (Exception problem : problems) {
                logger.error(NLS.bind(Messages.restore_prepare_error, problem), problem);
                sbProblems.append((sbProblems.length() > 0 ? ", " : "") + "{" + problem.toString() + "}");
            }
            status = new Status(IStatus.ERROR, "com.ibm.servicestation.core",
                    NLS.bind(Messages.restore_prepare_error, sbProblems), problems.get(0));
        }
        if (logger.isDebugEnabled())
            logger.debug(Messages.restore_prepare_end);
        return status;
    }

    /**
     * @see com.ibm.servicestation.backup.IBackupProvider#record(java.util.zip.ZipOutputStream)
     */
    @Override
    public void record(ZipOutputStream out) throws Exception {
        List<Exception> problems = new ArrayList<>();
        if (logger.isDebugEnabled())
            logger.debug(Messages.backup_record_begin);
        try {
            ZipEntry configFileEntry = new ZipEntry(APP_CONFIG_FILE);
            ZipEntry sensorPropEntry = new ZipEntry(OVERRIDDEN_SENSOR_PROPERTIES_FILE);
            ZipEntry sshKeysEntry = new ZipEntry(DISCOVERY_SSH_KEYS);
            XMLMemento memento = XMLMemento.createWriteRoot(BACKUP_ROOT);
            memento.setString("version", "1.0");
            getModel().record(memento);
            if (logger.isDebugEnabled())
                logger.debug(NLS.bind("Copy memento as entry: {0}", configFileEntry.getName()));
            // The entry is closed in finally even when writing the XML fails, so the later entries
            // can still be opened on the same stream.
            out.putNextEntry(configFileEntry);
            try {
                // Dump the XML to a byte array and write it into the entry
                ByteArrayOutputStream s = new ByteArrayOutputStream();
                memento.write(s);
                out.write(s.toByteArray());
            } catch (Exception e) {
                problems.add(e);
            } finally {
                out.closeEntry();
            }
            // The sensor entry is written only when the overrides file exists. An archive without
            // it makes prepare skip that part.
            if (SensorProperties.OVERRIDDEN_PROPERTIES_FILE.exists()) {
                out.putNextEntry(sensorPropEntry);
                try (FileInputStream fis = new FileInputStream(SensorProperties.OVERRIDDEN_PROPERTIES_FILE)) {
                    byte[] buffer = new byte[4096];
                    int length = 0;
                    while ((length = fis.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                } catch (Exception e) {
                    problems.add(e);
                } finally {
                    out.closeEntry();
                }
            }
            try {
                // This call produces BACKUP_FILE. The finally below deletes that temporary file
                // whether or not copying succeeds. An exception here is not caught locally; the
                // outer catch records it.
                ScopeSetSshKeyManager.backup();
                if (ScopeSetSshKeyManager.BACKUP_FILE.exists()) {
                    out.putNextEntry(sshKeysEntry);
                    try (FileInputStream fis = new FileInputStream(ScopeSetSshKeyManager.BACKUP_FILE)) {
                        byte[] buffer = new byte[4096];
                        int length = 0;
                        while ((length = fis.read(buffer)) > 0) {
                            out.write(buffer, 0, length);
                        }
                    } finally {
                        out.closeEntry();
                    }
                }
            } finally {
                if (ScopeSetSshKeyManager.BACKUP_FILE.exists())
                    ScopeSetSshKeyManager.BACKUP_FILE.delete();
            }
        } catch (Exception e) {
            problems.add(e);
        }
        if (problems.size() > 0) {
            StringBuffer sbProblems = new StringBuffer();
            for (Exception problem : problems) {
                logger.error(NLS.bind(Messages.backup_record_error, problem), problem);
                sbProblems.append((sbProblems.length() > 0 ? ", " : "") + "{" + problem.toString() + "}");
            }
            // Unlike prepare, which returns a status, a backup with any problem throws. The first
            // problem is the cause and all problems appear in the message.
            throw new RuntimeException(NLS.bind(Messages.backup_record_error, sbProblems), problems.get(0));
        }
        if (logger.isDebugEnabled())
            logger.debug(Messages.backup_record_end);
    }

    /**
     * @see com.ibm.servicestation.backup.IBackupProvider#rollback()
     */
    @Override
    public void rollback() {
        if (logger.isDebugEnabled())
            logger.debug(Messages.restore_rollback_begin);
        try {
            if (session != null) {
                session.rollback();
            }
        } catch (Exception e) {
            logger.error(NLS.bind(Messages.restore_rollback_error, e), e);
        } finally {
            // Cleared in all cases, as in commit, so a later commit or rollback without a new
            // prepare does nothing.
            session = null;
        }
        if (logger.isDebugEnabled())
            logger.debug(Messages.restore_rollback_end);
    }

    /**
     * Validates registration files for needed pid.
     *
     * @param memento Top level memento to find the object within
     */
    private void validateRegistrationFiles(Memento memento) {
        // Order matters: getPids lists the contact object before the location object, so
        // contactPhone is already set when location.phone is handled.
        contactPhone = null;
        for (String pid : getPids()) {
            Memento m = findMemento(memento.getChildren(getElementName()), PID, pid);
            if (m != null) {
                recoverProperties(m);
            }
            if (m == null) {
                // Only the contact association is reset when missing from the backup. The reset
                // goes straight to ConfigAdmin during prepare, not through the session, so
                // rollback does not undo it.
                if (pid.equals(CONTACTASSOCIATION)) {
                    try {
                        ConfigAdminDesignateBean contactAssociationBean = new ConfigAdminDesignateBean(pid);
                        contactAssociationBean.load();
                        contactAssociationBean.put(CONTACT_IBMID, "");
                        contactAssociationBean.put(PERSISTED, "false");
                        contactAssociationBean.save();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /**
     * Validates fulldiscovery property for the job.schedule values.
     *
     * @param memento Top level memento to find the object within
     */
    private void validateFullDiscoveryProperty(final Memento memento) {
        Memento m = findMemento(memento.getChildren(getElementName()), PID, DEFAULTFULLDISCOVERY);
        if (m != null) {
            recoverFullDiscoveryProperties(m);
        }
    }

    /**
     * Validates schedule state for specified bean.
     *
     * @param memento Top level memento to find the object within
     */
    private void validateSchedulesState(final Memento memento) {
        for (String schedulePid : DEFAULT_SCHEDULES) {
            Memento m = findMemento(memento.getChildren(getElementName()), PID, schedulePid);
            if (m != null) {
                recoverScheduleProperties(m);
            }
        }
    }

    /**
     * Return the top level memento inside the backup memento that relates to the pid.
     *
     * @param children Children to search
     * @param propertyKey Key to use to reference the pid
     * @param pid Configuration pid to find
     *
     * @return memento or <code>null</code> if not found
     */
    private Memento findMemento(Memento[] children, String propertyKey, String pid) {
        if (children != null) {
            for (Memento child : children) {
                if (pid.equals(child.getString(propertyKey))) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Take the properties set in the memento and creates properties for location.phone.enabled
     *
     * @param memento extracted from the backup file
     */
    private void recoverProperties(Memento memento) {
        Memento[] props = memento.getChildren(PROPERTY);
        if (props != null) {
            for (Memento p : props) {
                // Get the name
                String name = p.getString(NAME);
                if (!isValidName(name))
                    logger.error("ConfigBackupProvider.recoverProperties() : Missing or bad name.");
                Object obj = p.getObject();
                // contactPhone is an instance field, so a value read from one object carries over
                // to the objects handled after it.
                if (name.equals("contact.phone")) {
                    if (obj != null)
                        contactPhone = (String) obj;
                } else if (name.equals("location.phone")) {
                    locationPhone = (String) obj;
                    // A real location phone adds location.phone.enabled=true. Otherwise the
                    // location phone is replaced by the contact phone when that is real, and
                    // enabled is set to false. "[not provided]" counts as absent.
                    if (locationPhone != null && !locationPhone.equals("[not provided]")) {
                        Object value = new String("true");
                        memento.createChild(PROPERTY, value).setString(NAME, "location.phone.enabled");
                    } else {
                        if (contactPhone != null && !contactPhone.equals("[not provided]")) {
                            p.setText(contactPhone);
                        }
                        Object value = new String("false");
                        memento.createChild(PROPERTY, value).setString(NAME, "location.phone.enabled");
                    }
                } else if (name.equals("contact.ibmid.persisted")) {
                    // Adds a second property of the same name with the value "false" beside the
                    // backed-up one.
                    Object value = new String("false");
                    memento.createChild(PROPERTY, value).setString(NAME, "contact.ibmid.persisted");
                }
            }
        }
    }

    /**
     * Take the properties set in the memento and recover properties for state.
     *
     * @param memento extracted from the backup file
     */
    private void recoverScheduleProperties(final Memento memento) {
        boolean stateProperty = false;
        boolean scheduleExist = false;
        Memento[] props = memento.getChildren(PROPERTY);
        if (props != null) {
            for (Memento p : props) {
                // Get the name
                String name = p.getString(NAME);
                if (!isValidName(name)) {
                    logger.error("ConfigBackupProvider.recoverScheduleProperties() : Missing or bad name.");
                }
                Object obj = p.getObject();
                // Only a non-blank job.schedule counts. For example, "  " leads to state
                // "disabled".
                if (name.equals("job.schedule")) {
                    if (obj != null) {
                        String jobSchedule = (String) obj;
                        if (!jobSchedule.trim().isEmpty())
                            scheduleExist = true;
                    }
                } else if (name.equals("state")) {
                    stateProperty = true;
                }
            }
        }
        // An existing state property is kept as backed up. A state is added only when none was
        // recorded.
        if (!stateProperty) {
            Object state = new String(scheduleExist ? "enabled" : "disabled");
            memento.createChild(PROPERTY, state).setString(NAME, "state");
        }
    }

    /**
     * Take the properties set in the memento and recover properties for fulldiscovery.
     *
     * @param memento extracted from the backup file
     */
    private void recoverFullDiscoveryProperties(final Memento memento) {
        Memento[] props = memento.getChildren(PROPERTY);
        boolean scheduleExist = false;
        if (props != null) {
            for (Memento p : props) {
                // Get the name
                String name = p.getString(NAME);
                if (!isValidName(name)) {
                    logger.error("ConfigBackupProvider.recoverFullDiscoveryProperties() : Missing or bad name.");
                }
                Object obj = p.getObject();
                // Here any non-null job.schedule counts, even a blank one. The object is given the
                // DiscoverySchedule pid and the four fulldiscovery properties, enabled, with the
                // old schedule copied over.
                if (name.equals("job.schedule")) {
                    if (obj != null) {
                        scheduleExist = true;
                        Object fullDiscovery = new String("Full Discovery");
                        Object fullDiscoveryPids = new String("Full Discovery");
                        Object fullDiscoverySchedule = new String(obj.toString());
                        Object fullDiscoveryEnabled = new Boolean(true);
                        memento.createChild(PROPERTY, fullDiscovery).setString(NAME, "fulldiscovery");
                        memento.createChild(PROPERTY, fullDiscoveryPids).setString(NAME, "fulldiscovery.pids");
                        memento.createChild(PROPERTY, fullDiscoverySchedule).setString(NAME, "fulldiscovery.schedule");
                        memento.createChild(PROPERTY, fullDiscoveryEnabled).setString(NAME, "fulldiscovery.enabled");
                        memento.setString(PID, "com.ibm.servicestation.DiscoverySchedule");
                    }
                }
            }
        }
        // With no job.schedule, the same four properties are added with a fixed default schedule
        // stored as not enabled.
        if (!scheduleExist) {
            Schedule schedule = new RepeatedDateSchedule("15|2|*|*|tue");
            Object fullDiscovery = new String("Full Discovery");
            Object fullDiscoveryPids = new String("Full Discovery");
            Object fullDiscoverySchedule = new String(schedule.toExternal());
            Object fullDiscoveryEnabled = new Boolean(false);
            memento.createChild(PROPERTY, fullDiscovery).setString(NAME, "fulldiscovery");
            memento.createChild(PROPERTY, fullDiscoveryPids).setString(NAME, "fulldiscovery.pids");
            memento.createChild(PROPERTY, fullDiscoverySchedule).setString(NAME, "fulldiscovery.schedule");
            memento.createChild(PROPERTY, fullDiscoveryEnabled).setString(NAME, "fulldiscovery.enabled");
            memento.setString(PID, "com.ibm.servicestation.DiscoverySchedule");
        }
    }

    /**
     * Returns true if the string is non-null and contains no whitespace.
     */
    private boolean isValidName(final String s) {
        // The empty string passes; "job schedule" fails because of the space.
        if (s == null) {
            return false;
        }
        int sz = s.length();
        // Reject any whitespace character
        for (int i = 0; i < sz; i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private List<String> getPids() {
        // Filled once on first use. The order DEFAULTCONTACT, CONTACTASSOCIATION, DEFAULTLOCATION
        // is relied on by recoverProperties.
        if (pids.isEmpty()) {
            pids.add(DEFAULTCONTACT);
            pids.add(CONTACTASSOCIATION);
            pids.add(DEFAULTLOCATION);
        }
        return pids;
    }

    /**
     * Return the name of the highest out element that each specified configuration is contained
     * in.
     *
     * @return name
     */
    private String getElementName() {
        // Falls back to "object" as long as elementName is unset.
        if (elementName == null) {
            return OBJECT;
        }
        return elementName;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("ApplianceBackupProvider [alive=");
        builder.append(alive);
        builder.append(", serviceId=");
        builder.append(serviceId);
        builder.append("]");
        return builder.toString();
    }
}
