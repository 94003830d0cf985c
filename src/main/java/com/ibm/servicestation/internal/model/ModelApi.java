/*
 * Wraps one discovery provider found through an OSGi service reference and republishes it as an
 * IModelApi service, forwarding each call to that provider. The owner calls open() to register the
 * service and start a background MonitorJob, and close() to stop the job and unregister; in
 * between, the volatile alive_ flag gates every call that runs checkAlive. A typical call runs
 * checkAlive, authorizes a ScopePermission for the current UserContext, calls the provider, and,
 * for changes, posts a ModelApiEvent through the parent service. The UserThread variants reach the
 * provider without the authorize step. Equality and hashing rest on the provider's service PID
 * alone.
 */
package com.ibm.servicestation.internal.model;

import com.ibm.servicestation.collection.ICollectionProxy;
import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.health.MultiHealth;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.DiscoveryProfile;
import com.ibm.servicestation.model.DiscoveryRun;
import com.ibm.servicestation.model.DiscoverySensor;
import com.ibm.servicestation.model.DiscoverySensorLog;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.IModelApiProvider;
import com.ibm.servicestation.model.InventoryCleanupArchive;
import com.ibm.servicestation.model.InventoryObject;
import com.ibm.servicestation.model.ModelApiEvent;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ResultsProperties;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopePermission;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.model.SensorTimeout;
import com.ibm.servicestation.security.Action;
import com.ibm.servicestation.security.ISecurityConstants;
import com.ibm.servicestation.security.UserContext;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.utils.SimpleDictionary;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Maintain the state of an IModelApi service in the platform
 */
public class ModelApi implements IModelApi, IModelApiConstants, ISecurityConstants {

  static final String COPYRIGHT = "Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Vendor 2011, 2022"; //$NON-NLS-1$

  /**
   * INITIAL_DELAY is the wait before the first monitor run after open(), and RESCHEDULE_DELAY
   * spaces out later runs; both are turned into milliseconds with toMillis() before reaching the
   * job.
   */
  private static Duration INITIAL_DELAY = new Duration(0,0,0,5);
  private static Duration RESCHEDULE_DELAY = new Duration(0,0,1,0);
  /**
   * Passed to rescheduleUnconditionally as is, with no Duration conversion, when a discovery
   * status change or a new run calls for an earlier monitor pass.
   */
  private static long SHORT_DELAY = 200;
  
  
  /**
   * Read once from the provider reference's SERVICE_PID, written back onto this service's
   * registration properties, and the only input to equals and hashCode; it is null if the
   * reference has no PID.
   */
  private final String providerPid_;
  
  /**
   * Volatile because open() and close() write it on the caller's thread, while the job's done
   * listener and every checkAlive read it, possibly on other threads.
   */
  private volatile boolean alive_;

  private final MonitorJob job_;
  
  /**
   * Last value returned by getDiscoveryStatus, read and written only inside a block synchronized
   * on this; it starts at 0.
   */
  private int lastDiscoveryStatus_;
  
  /**
   * Receives every event this instance posts, through post().
   */
  private final ModelApiService parent_;
  
  /**
   * Original reference of the discovery provider
   */
  private final ServiceReference<?> ref_;
  
  /**
   * Reference of the registered ModelApi
   */
  private ServiceReference<?> reference_;
  
  /**
   * Registration of ModelApi service
   */
  private ServiceRegistration<?> registration_;
  /**
   * Target of every forwarding call; checkAlive refuses calls when it is null.
   */
  private final IModelApiProvider provider_;


  /**
   * Builds and configures the monitor job but starts nothing; no OSGi registration and no monitor
   * run happen until open() is called.
   */
  public ModelApi(ModelApiService parent, ServiceReference<?> ref, IModelApiProvider provider) {
    providerPid_ = (String)ref.getProperty(Constants.SERVICE_PID);
    parent_ =  parent;
    ref_ = ref;
    provider_ = provider;
    
    job_ = new MonitorJob(this);
    job_.setPriority(Job.SHORT);
    job_.setUser(false);
    // Keeps the monitor running as a loop: after each run it is rescheduled RESCHEDULE_DELAY
    // later, unless the run ended with CANCEL severity or close() has cleared alive_. For example,
    // a run that ends OK while the service is open is queued again, while a run cancelled by
    // close() is not.
    job_.addJobChangeListener(new JobChangeAdapter() {
      public void done(IJobChangeEvent event) {
        final IStatus result = event.getResult();
        int sev = result.getSeverity();
        if (sev != IStatus.CANCEL && alive_) {
          job_.reschedule(RESCHEDULE_DELAY.toMillis());
        }
      }
    });

  }
  
  /**
   * Open the service. This actually registers it with OSGI
   */
  public void open() {
    // Set before registration so that callers who find the new service right away pass checkAlive.
    alive_ = true;
    
    // Registration properties start from the provider reference's properties, so host, port, type,
    // mode and ranking are visible on this service too.
    final SimpleDictionary p = new SimpleDictionary();
    p.putAll(ref_);
    p.put(Constants.SERVICE_PID, providerPid_);
    // objectClass is dropped because the framework sets it from the interface name passed to
    // registerService.
    p.remove(Constants.OBJECTCLASS);
    // The first open() registers the service and keeps its reference as the source of posted
    // events; a later open() on a still-registered instance only refreshes the properties.
    if(registration_ == null){
      registration_ = Activator.context.registerService(IModelApi.class.getName(), this, p);
      reference_ = registration_.getReference();
    }
    else
      registration_.setProperties(p);

    // The job is started with INITIAL_DELAY only when cancel() returns true; a false result leaves
    // the job as it is.
    if (job_.cancel()) {
      job_.open(INITIAL_DELAY.toMillis());
    }
  }

  /**
   * Close the service. This actually unregisters it with OSGI
   */
  public void close() {
    // Cleared first so that the done listener does not reschedule the job that is about to be
    // cancelled.
    alive_ = false;
    
    job_.cancel();

    if (registration_ != null) {
      registration_.unregister();
      // Nulling the registration lets a later open() register the service again instead of only
      // updating properties.
      registration_ = null;
    }
    reference_ = null;

  }

  public void addAccessEntry(AccessEntry entry) throws ModelApiException {
    checkAlive();
    // The entry must not be null, because its scope restriction PID is read to narrow the
    // credentials permission.
    UserContext.authorize(new ScopePermission("/admin/discovery/credentials", entry.getScopeRestrictionPid(), Action.CREATE));
    provider_.addAccessEntry(entry);
  }

  @Override
  public void addAccessEntryUserThread(AccessEntry entry) throws ModelApiException {
    checkAlive();
    provider_.addAccessEntry(entry);
  }

  public void addScopeElement(String scopesetGuid, ScopeElement scope,List<ScopeElement> exclusions) throws ModelApiException {
    checkAlive();
    UserContext.authorize(new ScopePermission("/admin/discovery/scopes", scopesetGuid, Action.CREATE));
    provider_.addScopeElement(scopesetGuid, scope, exclusions);
    // The event is posted only after the provider call returns; if the provider throws, no event
    // goes out.
    post(new ModelApiEvent(reference_, ModelApiEvent.SCOPE_ADDED, scope));
  }

  @Override
  public void addScopeElementUserThread(String scopesetGuid, ScopeElement scope,List<ScopeElement> exclusions) throws ModelApiException {
    checkAlive();
    provider_.addScopeElement(scopesetGuid, scope, exclusions);
    post(new ModelApiEvent(reference_, ModelApiEvent.SCOPE_ADDED, scope));
  }

  public ScopeSet addScopeSet(String name) throws ModelApiException {
    checkAlive();
    // No scope set PID is given to the permission here, since the set does not exist yet; the
    // event carries the bean the provider returns.
    UserContext.authorize(new ScopePermission("/admin/discovery/scopes", Action.CREATE));
    final ScopeSet bean = provider_.addScopeSet(name);
    post(new ModelApiEvent(reference_, ModelApiEvent.SCOPE_SET_ADDED, bean));
    return bean;
  }

  public boolean deleteAccessEntry(AccessEntry entry) throws ModelApiException {
    // The permission is narrowed by the entry's scope restriction PID, so the entry must be
    // non-null.
    UserContext.authorize(new ScopePermission("/admin/discovery/credentials", entry.getScopeRestrictionPid(), Action.DELETE));
    return provider_.deleteAccessEntry(entry);
  }

  public boolean deleteAccessEntryUserThread(AccessEntry entry) throws ModelApiException {
    return provider_.deleteAccessEntry(entry);
  }

  public boolean deleteDiscoveryProfile(String pid) throws ModelApiException {
    checkAlive();
    return provider_.deleteDiscoveryProfile(pid);
  }

  public boolean deleteDiscoveryRun(String pid,boolean includeLogs) throws ModelApiException {
    checkAlive();
    UserContext.authorize(new ScopePermission("/admin/discovery/history", Action.DELETE));
    final boolean b = provider_.deleteDiscoveryRun(pid,includeLogs);
    // The event has no payload and is posted whatever the provider returned, so listeners learn
    // only that some run was deleted.
    post(new ModelApiEvent(reference_, ModelApiEvent.DISCOVERY_RUN_DELETED, null));
    return b;
  }

  public boolean deleteScopeElement(ScopeElement scope) throws ModelApiException {
    checkAlive();
    // The permission names both the element's scope set PID and the element's own PID, the
    // narrowest form used in this class.
    UserContext.authorize(new ScopePermission("/admin/discovery/scopes", scope.getScopeSetPid(), scope.getPid(), Action.DELETE));
    final boolean b = provider_.deleteScopeElement(scope);
    post(new ModelApiEvent(reference_, ModelApiEvent.SCOPE_DELETED, null));
    return b;
  }

  public boolean deleteScopeSet(ScopeSet scopeset) throws ModelApiException {
    checkAlive();
    UserContext.authorize(new ScopePermission("/admin/discovery/scopes", scopeset.getPid(), Action.DELETE));
    final boolean b = provider_.deleteScopeSet(scopeset);
    post(new ModelApiEvent(reference_, ModelApiEvent.SCOPE_SET_DELETED, null));
    return b;
  }

  public void exportInventory(IProgressMonitor monitor, ICollectionProxy proxy, File workingDir) throws ModelApiException {
    checkAlive();
    provider_.exportInventory(monitor, proxy, workingDir);
  }

  public List<AccessEntry> getAccessEntries() throws ModelApiException {
    checkAlive();
    // Listing needs READ on the whole credentials area, while single-entry reads below are
    // narrowed by each entry's restriction PID.
    UserContext.authorize(new ScopePermission("/admin/discovery/credentials", Action.READ));
    return provider_.getAccessEntries();
  }

  public List<AccessEntry> getAccessEntriesUserThread() throws ModelApiException {
    checkAlive();
    return provider_.getAccessEntries();
  }

  public AccessEntry getAccessEntry(String pid) throws ModelApiException {
    checkAlive();
    // Authorization must follow the lookup, because the restriction PID comes from the found
    // entry; when the provider returns null, null is returned with no permission check.
    final AccessEntry entry = provider_.getAccessEntry(pid);
    if(entry != null)
      UserContext.authorize(new ScopePermission("/admin/discovery/credentials", entry.getScopeRestrictionPid(), Action.READ));
    return entry;
  }

  public AccessEntry getAccessEntry(String className, String credentialName) throws ModelApiException {
    checkAlive();
    final AccessEntry entry = provider_.getAccessEntry(className,credentialName);
    if(entry != null)
      UserContext.authorize(new ScopePermission("/admin/discovery/credentials", entry.getScopeRestrictionPid(), Action.READ));
    return entry;
  }

  public DiscoveryRun getDiscoveryRun(String pid) throws ModelApiException {
    checkAlive();
    // Every history read below uses READ on "/admin/discovery/history" with no scope narrowing.
    UserContext.authorize(new ScopePermission("/admin/discovery/history", Action.READ));
    return provider_.getDiscoveryRun(pid);
  }

  public List<DiscoveryRun> getDiscoveryRuns(IProgressMonitor monitor,ResultsProperties optional) throws ModelApiException {
    checkAlive();
    UserContext.authorize(new ScopePermission("/admin/discovery/history", Action.READ));
    return provider_.getDiscoveryRuns(monitor,optional);
  }

  public List<DiscoverySensorLog> getDiscoveryRunSensorLogs(IProgressMonitor monitor, String runId, ResultsProperties optional) throws ModelApiException {
    checkAlive();
    UserContext.authorize(new ScopePermission("/admin/discovery/history", Action.READ));
    return provider_.getDiscoveryRunSensorLogs(monitor,runId,optional);
  }

  public String getDiscoveryRunSensorLogText(String pid) throws ModelApiException {
    checkAlive();
    UserContext.authorize(new ScopePermission("/admin/discovery/history", Action.READ));
    return provider_.getDiscoveryRunSensorLogText(pid);
  }

  public int getDiscoveryStatus() throws ModelApiException {
    checkAlive();
    // The provider is queried outside the lock; only the compare-and-store of the last status is
    // synchronized.
    final int status = provider_.getDiscoveryStatus();
    synchronized (this) {
      // A change moves the next monitor run up to SHORT_DELAY. For example, with a stored 0 and a
      // provider answer of 2, the job is rescheduled and 2 is stored; a second call that also gets
      // 2 triggers nothing.
      if (lastDiscoveryStatus_ != status) {
        job_.rescheduleUnconditionally(SHORT_DELAY);
      }
      lastDiscoveryStatus_ = status;
    }
    return status;
  }

  @Override
  public InventoryCleanupArchive getInventoryCleanupArchive(String pid) throws ModelApiException {
    checkAlive();
    return provider_.getInventoryCleanupArchive(pid);
  }

  @Override
  public synchronized List<InventoryCleanupArchive> getInventoryCleanupArchives(IProgressMonitor monitor, ResultsProperties optional) throws ModelApiException {
    checkAlive();
    return provider_.getInventoryCleanupArchives(monitor, optional);
  }

  public MultiHealth getHealthIssue() {
    // Health comes from the monitor job, with no alive check, so it can be read even while the
    // service is closed.
    return job_.getHealthIssue();
  }

  /**
   * Builds a label from the provider reference's source.host and source.port properties.
   */
  public String getHostAndPort() {
    final Object host = ref_.getProperty("source.host");
    final Object port = ref_.getProperty("source.port");
    // With host "h1" and port 9530 the result is "h1:9530"; with a host but no port it is "h1";
    // without a host it is null even if a port is set.
    if(host!=null){
      StringBuffer s = new StringBuffer();
      s.append(host);
      if(port!=null){
        s.append(':');
        s.append(port);
      }
      return s.toString();
    }
    return null;
  }

  public List<Object> getInventoryCounts(IProgressMonitor monitor, List<String> datasets) throws ModelApiException {
    checkAlive();
    return provider_.getInventoryCounts(monitor, datasets);
  }

  public List<String> getInventoryDatasetNames(IProgressMonitor monitor) throws ModelApiException {
    checkAlive();
    return provider_.getInventoryDatasetNames(monitor);
  }

  public InventoryObject getInventoryObject(IProgressMonitor monitor, String pid, ResultsProperties optional) throws ModelApiException {
    checkAlive();
    return provider_.getInventoryObject(monitor, pid, optional);
  }

  public List<InventoryObject> getInventoryObjects(IProgressMonitor monitor, String datasetName, ResultsProperties optional) throws ModelApiException {
    checkAlive();
    return provider_.getInventoryObjects(monitor, datasetName, optional);
  }

  public List<DiscoveryProfile> getProfiles(boolean fill) throws ModelApiException {
    checkAlive();
    UserContext.authorize(new ScopePermission("/admin/discovery/sensors", Action.READ));
    return provider_.getProfiles(fill);
  }

  public List<DiscoveryProfile> getProfilesUserThread(boolean fill) throws ModelApiException {
    checkAlive();
    return provider_.getProfiles(fill);
  }

  public ScopeElement getScopeElement(String pid) throws ModelApiException {
    checkAlive();
    final ScopeElement scope = provider_.getScopeElement(pid);
    // The permission uses the element's scope set PID plus the requested PID, so the element is
    // fetched before the check, and a null result skips the check.
    if(scope != null)
      UserContext.authorize(new ScopePermission("/admin/discovery/scopes", scope.getScopeSetPid(), pid, Action.READ));
    return scope;
  }

  public ScopeElement getScopeElementUserThread(String pid) throws ModelApiException {
    checkAlive();
    return provider_.getScopeElement(pid);
  }

  public ScopeSet getScopeSet(String pid) throws ModelApiException {
    checkAlive();
    UserContext.authorize(new ScopePermission("/admin/discovery/scopes", pid, Action.READ));
    return provider_.getScopeSet(pid);
  }

  public ScopeSet getScopeSetUserThread(String pid) throws ModelApiException {
    checkAlive();
    return provider_.getScopeSet(pid);
  }

  public List<ScopeSet> getScopeSets(boolean fill) throws ModelApiException {
    checkAlive();
    UserContext.authorize(new ScopePermission("/admin/discovery/scopes", Action.READ));
    return provider_.getScopeSets(fill);
  }

  public List<ScopeSet> getScopeSetsUserThread(boolean fill) throws ModelApiException {
    checkAlive();
    return provider_.getScopeSets(fill);
  }

  public String getJsonScopeSetList() throws ModelApiException {
    checkAlive();
    UserContext.authorize(new ScopePermission("/admin/discovery/scopes", Action.READ));
    return provider_.getJsonScopeSetList();
  }

  @Override
  public List<DiscoverySensor> getSensors() throws ModelApiException {
    checkAlive();
    UserContext.authorize(new ScopePermission("/admin/discovery/sensors", Action.READ));
    return provider_.getSensors();
  }

  public List<SensorTimeout> getSensorTimeouts() throws ModelApiException {
    return provider_.getSensorTimeouts();
  }

  public String getLastTimeModifiedSetting() throws ModelApiException{
    return provider_.getLastTimeModifiedSetting();
  }
  
  @Override
  public IStatus getStatus(IProgressMonitor monitor) {
    // A closed service throws IllegalStateException here instead of returning a status.
    checkAlive();
    return provider_.getStatus(monitor);
  }

  public void importScopeElements(String scopesetGuid, List<ScopeElement> scopeElements) throws ModelApiException {
    checkAlive();
    UserContext.authorize(new ScopePermission("/admin/discovery/scopes", scopesetGuid, Action.CREATE));
    provider_.importScopeElements(scopesetGuid, scopeElements);
  }

  public void importScopeElementsAppend(String scopesetGuid, List<ScopeElement> scopeElements) throws ModelApiException {
    checkAlive();
    UserContext.authorize(new ScopePermission("/admin/discovery/scopes", scopesetGuid, Action.CREATE));
    provider_.importScopeElementsAppend(scopesetGuid, scopeElements);
  }

  public void importScopeElementsAppendUserThread(String scopesetGuid, List<ScopeElement> scopeElements) throws ModelApiException {
    checkAlive();
    provider_.importScopeElementsAppend(scopesetGuid, scopeElements);
  }

  public DiscoveryRun startDiscovery(String runName, List<Object> scopesAndSets, String profileName) throws ModelApiException {
    checkAlive();
    // The provider starts the run first; the monitor is then pulled forward so the new run is seen
    // early, and the event carries the returned run.
    final DiscoveryRun discoveryRun = provider_.startDiscovery(runName, scopesAndSets, profileName);
    job_.rescheduleUnconditionally(SHORT_DELAY);
    post(new ModelApiEvent(reference_, ModelApiEvent.DISCOVERY_RUN_ADDED, discoveryRun));
    return discoveryRun;
  }

  public boolean updateAccessEntry(AccessEntry entry) throws Exception {
    checkAlive();
    UserContext.authorize(new ScopePermission("/admin/discovery/credentials", entry.getScopeRestrictionPid(), Action.UPDATE));
    return provider_.updateAccessEntry(entry);
  }

  @Override
  public boolean updateAccessEntryUserThread(AccessEntry entry) throws Exception {
    checkAlive();
    return provider_.updateAccessEntry(entry);
  }

  public boolean toggleScopeSetStatus(String pid, String scopeSetname,  boolean enabled)  throws ModelApiException{
    checkAlive();
    UserContext.authorize(new ScopePermission("/admin/discovery/scopes", pid, Action.UPDATE));
    return provider_.toggleScopeSetStatus(pid,scopeSetname,enabled);
  }

  /**
   * Without a name the provider receives null for it. Unlike toggleScopeSetStatus, no permission is
   * checked.
   */
  public boolean toggleScopeSetStatusUserThread(String pid, boolean enabled) throws ModelApiException {
    checkAlive();
    return provider_.toggleScopeSetStatus(pid,null,enabled);
  }

  public void updateSensorTimeout(String sensorName ,String timeout) throws ModelApiException {
    provider_.updateSensorTimeout(sensorName, timeout);
  }

  public void updateLastModifiedTimeSetting(String value, String comment) throws ModelApiException {
    provider_.updateLastModifiedTimeSetting(value,comment);
  }

  @Override
  public void performDBMaintenance(boolean forceReorg) throws ModelApiException {
    checkAlive();
    provider_.performDBMaintenance(forceReorg);
  }

  @Override
  public void performEngineRestart() throws ModelApiException {
    checkAlive();
    provider_.performEngineRestart();
    
  }
  @Override
  public boolean isEngineRestartInProgress() throws ModelApiException {
    checkAlive();
    return provider_.isEngineRestartInProgress();
  }
  
  @Override
  public void clearInventoryData (String user) throws ModelApiException {
    checkAlive();
    provider_.clearInventoryData(user);
  }
  
  @Override
  public void runstatsDB (String user) throws ModelApiException{
    checkAlive();
    provider_.runstatsDB(user);
  }

  @Override
  public void reorgDB (String user) throws ModelApiException{
    checkAlive();
    provider_.reorgDB(user);
  }

  public void abortDiscovery(String runId) throws ModelApiException{
    checkAlive();
    provider_.abortDiscovery(runId);
  }
  
  public void updateScopeElement(String scopesetPid, ScopeElement scopeElement, List<ScopeElement> exclusions) throws ModelApiException {
    checkAlive();
    // The permission is checked against the element's own scope set PID, while the provider
    // receives scopesetPid as passed in.
    UserContext.authorize(new ScopePermission("/admin/discovery/scopes", scopeElement.getScopeSetPid(), Action.UPDATE));
    provider_.updateScopeElement(scopesetPid, scopeElement, exclusions);
    post(new ModelApiEvent(reference_, ModelApiEvent.SCOPE_UPDATED, scopeElement));
  }
  
  
  public void moveScopes(List<String> scopes, String destScopeSetPid, String srcScopeSetPid) throws ModelApiException {
    checkAlive();
    
    // DELETE must be granted on each scope in the source set and UPDATE on the destination set
    // before anything moves; any refusal stops the move. With an empty list only the destination
    // check runs.
    for(String scopePid : scopes){
      UserContext.authorize(new ScopePermission("/admin/discovery/scopes",srcScopeSetPid, scopePid, Action.DELETE)); 
    }
    UserContext.authorize(new ScopePermission("/admin/discovery/scopes", destScopeSetPid, Action.UPDATE));
    provider_.moveScopes(scopes, destScopeSetPid, srcScopeSetPid);
  }

  @Override
  public void deleteCDMObjectsExceedingAge(int days, String[] cdmObjects, IProgressMonitor progress) {
    checkAlive();
    provider_.deleteCDMObjectsExceedingAge(days, cdmObjects, progress);
  }


  @Override
  public boolean isComputerSystem(String className) throws ModelApiException {
    checkAlive();
    return provider_.isComputerSystem(className);
  }

  @Override
  public int getTransmissionRetryWaittime() throws ModelApiException {
    checkAlive();
    return provider_.getTransmissionRetryWaittime();
  }

  @Override
  public int getTransmissionRetryCount() throws ModelApiException {
    checkAlive();
    return provider_.getTransmissionRetryCount();
  }

  @Override
  public String getInventoryCleanUpObjects() throws ModelApiException {
    checkAlive();
    return provider_.getInventoryCleanUpObjects();
  }

  @Override
  public void deleteCDMObjects(String[] cdmObjects, IProgressMonitor progress) {
    checkAlive();
    provider_.deleteCDMObjects(cdmObjects, progress);
    
  }

  @Override
  public String getClearInventoryDataObjects() throws ModelApiException {
    checkAlive();
    return provider_.getClearInventoryDataObjects();
  }

  @Override
  public int getScopeSetLimit() throws ModelApiException {
    return provider_.getScopeSetLimit();
  }

  @Override
  public void pruneScopeElements(String scopesetPid) throws ModelApiException {
    checkAlive();
    UserContext.authorize(new ScopePermission("/admin/discovery/scopes", scopesetPid, Action.UPDATE));
    provider_.pruneScopeElements(scopesetPid);
    // The event payload here is the scope set PID string, not a bean.
    post(new ModelApiEvent(reference_, ModelApiEvent.SCOPE_SET_UPDATED, scopesetPid));
  }

  @Override
  public void pruneScopeElementsUserThread(String scopesetPid) throws ModelApiException {
    checkAlive();
    provider_.pruneScopeElements(scopesetPid);
    post(new ModelApiEvent(reference_, ModelApiEvent.SCOPE_SET_UPDATED, scopesetPid));
  }

  /**
   * This and the following getters read the original provider reference, not this service's own
   * registration.
   */
  public String getMode() { return (String) ref_.getProperty("source.mode"); }

  public String getProviderPID() { return providerPid_; }

  /**
   * Null when the provider reference has no ranking property.
   */
  public Integer getRanking() { return (Integer)ref_.getProperty(Constants.SERVICE_RANKING); }

  public String getType() { return (String) ref_.getProperty("source.type"); }

  /**
   * A type of "db" gives "DB"; a missing type gives "Unknown".
   */
  public String getTypeLabel() { final String s = getType(); if(s==null) return "Unknown"; else return s.toUpperCase(); }

  @Override
  public int hashCode() {
    // Only the PID is hashed, to match equals: a null PID hashes to 31, otherwise 31 plus the
    // PID's hash.
    final int prime = 31;
    int result = 1;
    result = prime * result
        + ((providerPid_ == null) ? 0 : providerPid_.hashCode());
    return result;
  }

  public boolean isEmbedded() {
    // True only for the exact mode string "embedded"; a null mode gives false.
    return "embedded".equals(getMode());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // instanceof accepts subclasses, and two instances wrapping different references are equal
    // whenever their PIDs match, both null included.
    if (!(obj instanceof ModelApi))
      return false;
    ModelApi other = (ModelApi) obj;
    if (providerPid_ == null) {
      if (other.providerPid_ != null)
        return false;
    } else if (!providerPid_.equals(other.providerPid_))
      return false;
    return true;
  }

  @Override
  public String toString() {
    // Built from the getters, so host, ranking, type and mode reflect the provider reference at
    // the time of the call.
    StringBuilder builder = new StringBuilder();
    builder.append("ModelApi ["); //$NON-NLS-1$
    builder.append("getProviderPID()="); //$NON-NLS-1$
    builder.append(getProviderPID());
    builder.append(", getHostAndPort()="); //$NON-NLS-1$
    builder.append(getHostAndPort());
    builder.append(", getRanking()="); //$NON-NLS-1$
    builder.append(getRanking());
    builder.append(", getType()="); //$NON-NLS-1$
    builder.append(getType());
    builder.append(", getMode()="); //$NON-NLS-1$
    builder.append(getMode());
    builder.append("]"); //$NON-NLS-1$
    return builder.toString();
  }

  private void checkAlive() {
    // Both failures are unchecked IllegalStateExceptions, so they escape even methods that declare
    // only ModelApiException. The closed-service message is bound to the provider PID.
    if (!alive_) {
      throw new IllegalStateException(NLS.bind(Messages.no_service, providerPid_));
    }
    if(provider_ == null) {
      throw new IllegalStateException("No provider");
    }
  }
  
  /**
   * Events go to the parent service; their source is reference_, which is null once close() has
   * run.
   */
  private void post(ModelApiEvent evt) {
    parent_.post(evt);
  }

  @Override
  public Job[] getTaddmRunningJobs() {
    // Follows the same alive check as the other forwarding calls and returns the provider's job
    // array unchanged.
    checkAlive();
    return provider_.getTaddmRunningJobs();
  }
}
