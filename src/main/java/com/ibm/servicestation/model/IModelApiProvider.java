package com.ibm.servicestation.model;

import com.ibm.servicestation.collection.ICollectionProxy;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Model API provider interface.
 */
public interface IModelApiProvider {

    /**
     * Most methods throw ModelApiException. updateAccessEntry throws plain Exception. getStatus,
     * both deleteCDMObjects methods and the running-jobs query declare no checked exception, so
     * their failures surface as IStatus or runtime exceptions.
     */
    static final String COPYRIGHT = "Example Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Vendor Inc. 2011, 2022";

    /**
     * Adds the specified access entry.
     * 
     * @param entry the access entry
     * @throws ModelApiException the model api exception
     */
    void addAccessEntry(AccessEntry entry) throws ModelApiException;

    /**
     * Adds the specified scope element.
     * 
     * @param scopeSetPid the scope set PID
     * @param element the scope element.
     * @param siblings the sibling elements (or null)
     * @throws ModelApiException the model api exception
     */
    void addScopeElement(String scopeSetPid, ScopeElement element, List<ScopeElement> siblings) throws ModelApiException;

    /**
     * Unlike importScopeElements, this takes no new elements and acts only on the set's existing
     * ones.
     */
    void pruneScopeElements(String scopeSetPid) throws ModelApiException;
    
    /**
     * Adds a scope set.
     * 
     * @param name the scope set name
     * @return the scope set
     * @throws ModelApiException the model api exception
     */
    ScopeSet addScopeSet(String name) throws ModelApiException;

    /**
     * Deletes an access entry.
     * 
     * @param entry the access entry
     * @return true, if successful
     * @throws ModelApiException the model api exception
     */
    boolean deleteAccessEntry(AccessEntry entry) throws ModelApiException;

    /**
     * Deletes a discovery profile by name.
     * 
     * @param name the name of the discovery profile to delete
     * @return true, if successful
     * @throws ModelApiException the model api exception
     */
    boolean deleteDiscoveryProfile(String name) throws ModelApiException;

    /**
     * Deletes a scope element.
     * 
     * @param element the scope element to delete
     * @return true, if successful
     * @throws ModelApiException the model api exception
     */
    boolean deleteScopeElement(ScopeElement element) throws ModelApiException;

    /**
     * Delete scope set.
     * 
     * @param set the scope set to delete
     * @return true, if successful
     * @throws ModelApiException the model api exception
     */
    boolean deleteScopeSet(ScopeSet set) throws ModelApiException;

    /**
     * Exports the inventory to a file.
     * 
     * @param monitor the monitor
     * @param collection the collection proxy or null
     * @param file the file to export to
     * @throws ModelApiException the model api exception
     */
    void exportInventory(IProgressMonitor monitor, ICollectionProxy collection, File file) throws ModelApiException;

    /**
     * Gets the access entries.
     * 
     * @return the entries.
     * @throws ModelApiException the model api exception
     */
    List<AccessEntry> getAccessEntries() throws ModelApiException;

    /**
     * Gets the access entry by name.
     * 
     * @param name the name
     * @return the access entry or null if not found
     * @throws ModelApiException the model api exception
     */
    AccessEntry getAccessEntry(String name) throws ModelApiException;

    /**
     * Gets the access entry by name and authentication class name.
     * 
     * @param name the name
     * @param authClassName the auth class name
     * @return the access entry or null if not found
     * @throws ModelApiException the model api exception
     */
    AccessEntry getAccessEntry(String name, String authClassName) throws ModelApiException;

    /**
     * Gets the discovery run.
     * 
     * @param runId the discovery run Id
     * @return the discovery run or null if not found
     * @throws ModelApiException the model api exception
     */
    DiscoveryRun getDiscoveryRun(String runId) throws ModelApiException;

    /**
     * Gets the discovery runs.
     * 
     * @param monitor the monitor
     * @param properties the properties for filter, sort and range
     * @return the discovery runs
     * @throws ModelApiException the model api exception
     * @see ResultsProperties for filter, sort and range properties
     */
    List<DiscoveryRun> getDiscoveryRuns(IProgressMonitor monitor, ResultsProperties properties) throws ModelApiException;

    /**
     * Gets the sensor logs of a discovery run.
     * 
     * @param monitor the monitor
     * @param runId the run id
     * @param properties the properties for filter, sort and range to apply
     * @return the discovery run sensor logs
     * @throws ModelApiException the model api exception
     * @see ResultsProperties for filter, sort and range properties
     */
    List<DiscoverySensorLog> getDiscoveryRunSensorLogs(IProgressMonitor monitor, String runId, ResultsProperties properties)
            throws ModelApiException;

    /**
     * Retrieve the Discovery Run Sensor Log Text for the specified run.
     * 
     * @param runId
     * @return String text of the discovery log for the specified run
     * @throws ModelApiException
     */
    public String getDiscoveryRunSensorLogText(String runId) throws ModelApiException;

    /**
     * Delete the specified Discovery Run.
     * 
     * @param runId
     * @param deleteDiscoveredInventory
     * @return true, if successful
     * @throws ModelApiException
     */
    public boolean deleteDiscoveryRun(String runId, boolean deleteDiscoveredInventory) throws ModelApiException;

    /**
     * Gets the discovery status.
     * 
     * @return the discovery status
     * @throws ModelApiException the model api exception
     * @see IModelApiConstants discovery status values.
     */
    int getDiscoveryStatus() throws ModelApiException;

    /**
     * Gets the inventory counts for the specified dataset names.
     * 
     * @param monitor the monitor
     * @param datasets the dataset names
     * @return dataset names and counts
     * @throws ModelApiException the model api exception
     */
    List<Object> getInventoryCounts(IProgressMonitor monitor, List<String> datasets) throws ModelApiException;

    /**
     * Gets the inventory dataset names.
     * 
     * @param monitor the monitor
     * @return the inventory dataset names
     * @throws ModelApiException the model api exception
     */
    List<String> getInventoryDatasetNames(IProgressMonitor monitor) throws ModelApiException;

    /**
     * Gets the inventory objects for a specific inventory dataset.
     * 
     * @param monitor the monitor
     * @param dataset the dataset name
     * @param properties the properties for filter, sort and range to apply
     * @return the inventory objects
     * @throws ModelApiException the model api exception
     * @see ResultsProperties Inventory Object Fields
     */
    List<InventoryObject> getInventoryObjects(IProgressMonitor monitor, String dataset, ResultsProperties properties)
            throws ModelApiException;

    /**
     * Gets a single inventory object.
     * 
     * @param monitor the monitor
     * @param pid the inventory object pid
     * @param properties properties for detail, filter and range.
     * @return inventory object or null if the inventory object pid is not found.
     * @throws ModelApiException the model api exception
     * @see ResultsProperties for Detail properties
     */
    InventoryObject getInventoryObject(IProgressMonitor monitor, String pid, ResultsProperties properties) throws ModelApiException;

    /**
     * Gets the specified inventory cleanup archive.
     * 
     * @param name the inventory cleanup archive filename
     * @return the InventoryCleanupArchive instance
     * @throws ModelApiException the model api exception
     */
    public InventoryCleanupArchive getInventoryCleanupArchive(String name) throws ModelApiException;

    /**
     * Gets the inventory cleanup archives.
     * 
     * @param monitor the monitor or null
     * @param properties the properties for filter, sort and range to apply
     * @return List of InventoryCleanupArchive instances
     * @throws ModelApiException the model api exception
     */
    public List<InventoryCleanupArchive> getInventoryCleanupArchives(IProgressMonitor monitor, ResultsProperties properties)
            throws ModelApiException;

    /**
     * Gets the discovery profiles.
     * 
     * @param sorted true, if sorted
     * @return the discovery profiles
     * @throws ModelApiException the model api exception
     */
    List<DiscoveryProfile> getProfiles(boolean sorted) throws ModelApiException;

    /**
     * Gets the scope element.
     * 
     * @param pid the pid
     * @return the scope or null if not found
     * @throws ModelApiException the model api exception
     */
    ScopeElement getScopeElement(String pid) throws ModelApiException;

    /**
     * Gets the scope set.
     * 
     * @param pid the pid
     * @return the scope set
     * @throws ModelApiException the model api exception
     */
    ScopeSet getScopeSet(String pid) throws ModelApiException;

    /**
     * Gets the scope sets.
     * 
     * @param sorted true, if sorted
     * @return the scope sets
     * @throws ModelApiException the model api exception
     */
    List<ScopeSet> getScopeSets(boolean sorted) throws ModelApiException;
    
    /**
     * Gets Discovery Scope Sets in JSON
     * 
     * @return String of json
     * @throws ModelApiException the model api exception
     */
    public String getJsonScopeSetList() throws ModelApiException;

    /**
     * Gets the discovery sensors.
     * 
     * @return the discovery sensors
     * @throws ModelApiException the model api exception
     */
    List<DiscoverySensor> getSensors() throws ModelApiException;
    
    /**
     * Timeouts are listed as SensorTimeout objects but updated by sensor name, with the timeout
     * value passed as a String. The caller must format the number.
     */
    public List<SensorTimeout> getSensorTimeouts() throws ModelApiException;
    
    public void updateSensorTimeout(String sensorName, String timeoutValue) throws ModelApiException;
    
    /**
     * The getter takes no setting name, while updateLastModifiedTimeSetting takes both the name
     * and the value as strings.
     */
    public String getLastTimeModifiedSetting() throws ModelApiException;
    
    /**
     * Pairs with getLastTimeModifiedSetting above.
     */
    public void updateLastModifiedTimeSetting(String settingName, String settingValue) throws ModelApiException;

    /**
     * Gets the overall API status.
     * 
     * @param monitor the monitor
     * @return the overall API status
     */
    IStatus getStatus(IProgressMonitor monitor);

    /**
     * Imports the specified scope elements. The previous scope elements are removed.
     * 
     * @param scopeSetPid the scope set PID
     * @param elements the scope tree element
     * @throws ModelApiException the model api exception
     */
    void importScopeElements(String scopeSetPid, List<ScopeElement> elements) throws ModelApiException;

    /**
     * Imports the specified scope elements. The elements are appended onto the existing scope elements.
     * 
     * @param scopeSetPid the scope set PID
     * @param elements the scope tree elements
     * @throws ModelApiException the model api exception
     */
    void importScopeElementsAppend(String scopeSetPid, List<ScopeElement> elements) throws ModelApiException;

    /**
     * Starts a discovery run with the specified profile name and options.
     * 
     * @param profileName the profile name
     * @param options the options.
     * @param runType the run type
     * @return the started discovery run
     * @throws ModelApiException the model api exception
     */
    DiscoveryRun startDiscovery(String profileName, List<Object> options, String runType) throws ModelApiException;
    
    /**
     * Identifies the run by the runId of the DiscoveryRun that startDiscovery returned.
     */
    public void abortDiscovery(String runId) throws ModelApiException;

    /**
     * Update access entry.
     * 
     * @param entry the entry
     * @return true, if successful
     * @throws Exception the exception
     */
    boolean updateAccessEntry(AccessEntry entry) throws Exception;

    /**
     * Toggle scope set status.
     * 
     * @param pid the pid
     * @param name the name
     * @param enabled the enabled
     * @return true, if successful
     * @throws ModelApiException the model api exception
     */
    boolean toggleScopeSetStatus(String pid, String name, boolean enabled) throws ModelApiException;

    /**
     * Performs the inventory maintenance
     * 
     * @param retentionOnly if true, the records are pruned, but a runstats and reorg are not performed
     * @throws ModelApiException
     */
    public void performDBMaintenance(boolean retentionOnly) throws ModelApiException;

    /**
     * Triggers an engine restart
     * 
     * @throws ModelApiException
     */
    public void performEngineRestart() throws ModelApiException;

    /**
     * Returns true if an engine restart is in progress.
     * 
     * @throws ModelApiException
     */
    public boolean isEngineRestartInProgress() throws ModelApiException;

    /**
     * Clears the inventory.
     * 
     * @param dataModel: If null, clear the whole datamodel. Otherwise, the data within the specific dataModel will
     * cleared.
     * 
     * @throws ModelApiException
     */
    public void clearInventoryData(String dataModel) throws ModelApiException;

    /**
     * Runstats an Inventory Database table.
     * 
     * @param tablename
     * @throws ModelApiException
     */
    public void runstatsDB(String tablename) throws ModelApiException;

    /**
     * Reorgs an Inventory Database table.
     * 
     * @param tablename
     * @throws ModelApiException
     */
    public void reorgDB(String tablename) throws ModelApiException;

    /**
     * Takes the element's name, not its PID, unlike getScopeElement and deleteScopeElement.
     */
    public void updateScopeElement(String scopeElementName, ScopeElement siblingElement, List<ScopeElement> elements) throws ModelApiException;

    /**
     * The target set comes before the source set. Swapping them moves the scopes the other way.
     */
    public void moveScopes(List<String> scopes, String targetset, String sourceset) throws ModelApiException;

    /**
     * days is an age threshold, and objectTypes limits which object kinds are checked. Progress is
     * reported through monitor, and no checked exception is declared.
     */
    public void deleteCDMObjectsExceedingAge(int days, String[] objectTypes, IProgressMonitor monitor);

    /**
     * Same as above but with no age threshold, so every object of the given types is affected.
     */
    public void deleteCDMObjects(String[] objectTypes, IProgressMonitor monitor);

    /**
     * Takes the IP address as a String.
     */
    public boolean isComputerSystem(String ipAddress) throws ModelApiException;

    /**
     * Returned as an int.
     */
    public int getTransmissionRetryWaittime() throws ModelApiException;

    public int getTransmissionRetryCount() throws ModelApiException;

    public int getScopeSetLimit() throws ModelApiException;

    /**
     * Returns the objects as a single String, not a list like getInventoryDatasetNames.
     */
    public String getInventoryCleanUpObjects() throws ModelApiException;

    /**
     * Also returns a single String.
     */
    public String getClearInventoryDataObjects() throws ModelApiException;

    /**
     * Returns an array of Eclipse Jobs and, unlike most methods here, declares no
     * ModelApiException.
     */
    public Job[] getTaddmRunningJobs();
    
}
