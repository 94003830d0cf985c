/*
 * Runs one discovery job against the model API: it waits for the discovery manager to go idle,
 * does engine and database maintenance for full or scheduled runs, then starts level 1 and level 3
 * discoveries for the scope sets or scope elements that a subclass supplies. Afterwards it invokes
 * the registered IDiscoveryProvider services. A ScopeScheduler built in the constructor orders
 * scope sets into batches and supplies retry and sleep settings. current_discovery_stage_ counts
 * the stages passed and drives the status messages and audit records from updateJobStatus. Dynamic
 * scope sets and their hidden partition or virtual machine sets are recognized by name token and
 * suffix regex; hidden sets are pruned around discovery, and sets over the scope limit are
 * discovered in chunks.
 */
package com.ibm.servicestation.internal.discovery;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogRecord;
import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.discovery.DiscoveryContext;
import com.ibm.servicestation.discovery.IDiscoveryProvider;
import com.ibm.servicestation.discovery.ScopeSetSshKeyManager;
import com.ibm.servicestation.external.support.events.ExternalEventResponse;
import com.ibm.servicestation.external.support.events.ExternalEventServiceProxy;
import com.ibm.servicestation.i18n.I18n;
import com.ibm.servicestation.jobs.AbstractJob;
import com.ibm.servicestation.jobs.IJobConstants;
import com.ibm.servicestation.logging.ILogDownloadProvider;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.DiscoveryRun;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ModelObjectBase;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.utils.FeatureSwitchConfig;
import com.ibm.servicestation.utils.OsgiUtils;
import com.ibm.servicestation.utils.Progress;
import com.ibm.servicestation.utils.StringHelper;

import java.lang.invoke.MethodHandles;
import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Unqualified constants used below, such as RUNNING_STATUS, ERR_UNKNOWN,
 * ERR_NO_DISCOVERY_SCOPES_DEFINED and JOB_CANCELED_QN, are inherited from the implemented constant
 * interfaces or the superclass. Subclasses decide what is discovered and whether the run counts as
 * full, scheduled or single.
 */
public abstract class DiscoveryJob extends AbstractJob implements IJobConstants, IModelApiConstants {

  static final String COPYRIGHT =
      "Example Corp Confidential\n"
          + "Technical Support Appliance Version 2 Release 11 Modification 0\n"
          + "(C) Copyright Example Corp. 2011, 2022";

  /**
   * lookupClass() runs in the static initializer of this class, so subclasses log through
   * DiscoveryJob's logger rather than one of their own.
   */
  private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

  /** Contains the name of the dynamic scope set (HMC or VMware) to be discovered */
  private static String currentDiscoveryScopeSetName_ = "";

  /**
   * The value is static, so it is shared by every job instance. startDiscoveryScopeSet and
   * processSingleDiscovery set it, and startSingleDiscovery resets it to "" when it returns
   * normally. Readers therefore see a name only while a dynamic set's discovery is in progress,
   * and "" otherwise.
   */
  public static String getCurrentDiscoveryScopeSetName() {
    return currentDiscoveryScopeSetName_;
  }

  /**
   * The parent is the job family and the source of the discovery profile per scope object. Most
   * methods call parent_.getApi() again each time instead of caching the API.
   */
  protected final DiscoveryAdmin parent_;

  /**
   * Holds the run most recently returned by api.startDiscovery. A cancelled job uses its run id to
   * abort that run; it stays null until a first discovery has started.
   */
  DiscoveryRun run_ = null;

  /**
   * Built once in the constructor and initialized in run() with the sorted scope sets. It hands
   * out batches and a 0-based last-used index that getRunName, updateJobStatus and updateAuditLog
   * show as a 1-based position.
   */
  private ScopeScheduler scheduler_;

  /**
   * Progress ticks given to the provider phase at the end of run(), separate from the per-provider
   * WORK_TICKS inside discover().
   */
  private static final int DISCO_TICKS = 5000;
  /**
   * waitForIdle tolerates this many consecutive failed status polls. The counter resets after
   * every successful poll, so only an unbroken run of failures aborts the wait.
   */
  private static final int MAX_RETRIES = 3;
  /**
   * Converts the scheduler's second-based sleep and retry settings into the milliseconds that
   * Thread.sleep expects.
   */
  private static long ONE_SEC = 1000;
  /**
   * waitForIdle polls the discovery manager at this interval, 5000 ms, while it reports
   * RUNNING_STATUS.
   */
  private static final long SLEEP_TIME = 5 * ONE_SEC;

  /**
   * Denominator in the "stage x of y" progress and audit text built by updateJobStatus.
   */
  private static final int NO_STAGES_FULL_DISCOVERY = 2;

  // Discovery stages reported in the job status
  // Stage 1 : Pre-discovery tasks (full or scheduled discovery)
  // Stage 2 : Discovery of the scope sets
  private int current_discovery_stage_;

  /**
   * A name ending in this token but not matching the partition regex below is a parent dynamic
   * scope set, for example "lab_HMCCrt_". sortScopeSetByPriority and
   * getFullDiscoveryEnabledScopeSetList both rely on that split.
   */
  protected static final String HMC_DYNAMIC_SCOPE_SET_TOKEN = "_HMCCrt_";
  /**
   * String.matches needs the whole name to match, so only names ending in _LINUX_HMCCrt_,
   * _AIX_HMCCrt_ or _VIOS_HMCCrt_ count as hidden partition sets. An example is "lab_AIX_HMCCrt_",
   * and every such name also ends with HMC_DYNAMIC_SCOPE_SET_TOKEN.
   */
  protected static final String REGEX_HMC_DYNAMIC_SCOPE_SET_PARTITION_SUFFIX = "(.*)_LINUX_HMCCrt_|(.*)_AIX_HMCCrt_|(.*)_VIOS_HMCCrt_";

  /**
   * Counterpart of the token above for the other dynamic set family: a name ending in it that does
   * not match the virtual machine regex is a parent set.
   */
  protected static final String VMWARE_DYNAMIC_SCOPE_SET_TOKEN = "_VmwareCrt_";
  /**
   * Matches whole names ending in _LINUX_VmwareCrt_ or _WINDOWS_VmwareCrt_, which are the hidden
   * virtual machine sets belonging to a parent whose name ends with
   * VMWARE_DYNAMIC_SCOPE_SET_TOKEN.
   */
  protected static final String REGEX_VMWARE_DYNAMIC_SCOPE_SET_VIRTUAL_MACHINE_SUFFIX = "(.*)_LINUX_VmwareCrt_|(.*)_WINDOWS_VmwareCrt_";

  /**
   * Ticks per discovery provider; discover() sizes its task as provider count times this value.
   */
  final private static int WORK_TICKS = 1000;

  /**
   * Setting the family to the parent lets the parent find or cancel its jobs as a group. The
   * scheduler is bound to the API that the parent returns at construction time.
   */
  public DiscoveryJob(DiscoveryAdmin parent, String name) {
    super(name);
    setFamily(parent);
    parent_ = parent;
    scheduler_ = new ScopeScheduler(parent.getApi());
  }

  /**
   * Eclipse calls this when cancellation is requested. The running code notices the cancel through
   * the progress monitor checked by Progress.checkCanceled; this property only records it on the
   * job.
   */
  public void canceling() {
    setProperty(JOB_CANCELED_QN, "true");
  }

  /**
   * Looks up every IDiscoveryProvider service, sorts them by rank and calls each with its own
   * sub-monitor and the shared context. A provider that throws is logged and the next one still
   * runs. A cancel seen between providers ends the loop with OperationCanceledException.
   */
  private void discover(IProgressMonitor progress, DiscoveryContext ctx)
      throws OperationCanceledException {
    ServiceTracker<IDiscoveryProvider, IDiscoveryProvider> st =
        new ServiceTracker<IDiscoveryProvider, IDiscoveryProvider>(
            Activator.context, IDiscoveryProvider.class.getName(), null);
    // The tracker has to be opened before getServiceReferences, which returns null rather than an
    // empty array when nothing is tracked; the check below handles both.
    st.open();
    try {

      ServiceReference<IDiscoveryProvider>[] providerRefs = st.getServiceReferences();
      if (providerRefs == null || providerRefs.length == 0) {
        logger.warn(Messages.discovery_no_providers_found);
        return;
      }
      // Total work is one WORK_TICKS block per provider, so 3 providers give a task of 3000 ticks.
      progress.beginTask(Messages.discovery_task, providerRefs.length * WORK_TICKS);
      // Sorting with OsgiUtils.OrderByRank fixes the order in which providers run, and the debug
      // listing below shows that same order.
      Arrays.sort(providerRefs, OsgiUtils.OrderByRank);

      if (logger.isDebugEnabled()) {
        // Log found providers in proper order
        for (ServiceReference<IDiscoveryProvider> ref : providerRefs) {
          logger.debug(NLS.bind(Messages.discovery_provider_found, ref));
        }
      }

      for (ServiceReference<IDiscoveryProvider> ref : providerRefs) {
        // invoke providers
        IDiscoveryProvider provider = st.getService(ref);

        // Checked before each provider, so a cancel skips the remaining providers but does not
        // interrupt one that is already running.
        Progress.checkCanceled(progress);

        try {
          // Each provider advances the stage counter, and the status message is refreshed before
          // it starts.
          current_discovery_stage_++;
          updateJobStatus(ref);
          provider.discover(Progress.subMonitorFor(progress, WORK_TICKS), ctx);
        } catch (Exception e) {
          // Catching Exception here keeps one failing provider from stopping the others.
          // OperationCanceledException is unchecked and is caught here too when a provider throws
          // it.
          logger.error(NLS.bind(Messages.discovery_unexpected_provider_error, ref), e);
        }
      }
    } finally {
      // Runs on every exit path, including the early return when no providers exist and a cancel,
      // so the tracker is released and the monitor finished.
      st.close();
      progress.done();
    }
  }

  /**
   * In single mode the result is the job name, with " (suffix)" added when a suffix is given, e.g.
   * "Job (L1)". In full or scheduled mode scopeObject must be a ScopeSet, because it is cast for
   * its display name. The position is 1-based: a last-used index of 2 with 5 sets gives position 3
   * of 5.
   */
  protected String getRunName(String suffix, ModelObjectBase scopeObject) {

    // Single Discovery
    if (isFullDiscovery() == false && isDiscoverySchedule() == false) {
      if (StringHelper.isEmpty(suffix)) {
        return getName();
      }
      return getName() + " (" + suffix + ")";
    }

    // Full or Scheduled Discovery
    return NLS.bind(
        Messages.discovery_run_name,
        new Object[] {
          getName(),
          suffix,
          scheduler_.getLastUsedScopeSetIndex() + 1,
          scheduler_.getTotalScopeSets(),
          ((ScopeSet) scopeObject).getDisplayName()
        });
  }

  /** Gets list of ScopeSets to be discovered. */
  protected abstract List<ScopeSet> getScopeSets() throws Exception;

  /** Gets list of ScopeElements to be discovered. */
  protected abstract List<ScopeElement> getScopeElements() throws Exception;

  /** Gets list of ScopeSets/ScopeElements to be discovered. */
  protected final List<ModelObjectBase> getScopeSetsAndScopeElements() throws Exception {

    // Scope elements are added before scope sets, so index 0 is an element whenever any exist;
    // processSingleDiscovery branches on that first entry.
    List<ModelObjectBase> result = new ArrayList<ModelObjectBase>();
    result.addAll(getScopeElements());
    result.addAll(getScopeSets());

    return result;
  }

  /** Override to identify the job as a full discovery */
  public abstract boolean isFullDiscovery();

  /** Override to identify the job as a discovery schedule */
  public abstract boolean isDiscoverySchedule();

  /**
   * Waits for idle, restarts the engine if the manager cannot be reached, does pre-maintenance,
   * then discovers the sorted scope sets in full, scheduled or single mode. Each failure is turned
   * into an IStatus instead of being thrown. The provider phase runs after the try block whatever
   * the outcome, and the returned status reflects only the discovery phase.
   */
  @Override
  protected IStatus run(final IProgressMonitor monitor) {

    final IProgressMonitor progress = Progress.monitorFor(monitor);

    if (logger.isDebugEnabled()) {
      logger.debug("Discovery job started: " + this);
    }

    // The total is unknown here because the number of scope sets is not read until later.
    progress.beginTask(getName(), IProgressMonitor.UNKNOWN);

    IStatus status = Status.OK_STATUS;
    // Set when the catch below has already restarted the engine, so performPreMaintenance does not
    // restart it a second time.
    boolean engineRestarted = false;
    FeatureSwitchConfig featureConfig = FeatureSwitchConfig.getInstance();
    try {
      Progress.checkCanceled(progress);
      IModelApi api = parent_.getApi();
      // Without an API the job skips discovery entirely but still runs the providers below, then
      // returns ERROR.
      if (api == null) {
        status =
            new Status(IStatus.ERROR, "com.ibm.servicestation.core", Messages.no_model_api_found);
      } else {
        Progress.checkCanceled(progress);

        // Stage 0 means "waiting for a running discovery". updateJobStatus only shows a message at
        // this stage while the manager reports RUNNING_STATUS.
        current_discovery_stage_ = 0;
        updateJobStatus(null);

        try {
          logger.info("Verifying the Discovery Manager is idle; wait if it is busy.");
          // A discovery that is already running has to finish before this job starts its own. An
          // exception thrown by the first status poll inside waitForIdle lands in the catch below.
          waitForIdle(api, Progress.subMonitorFor(progress, IProgressMonitor.UNKNOWN));
          logger.info("The Discovery Manager is idle now; job will continue.");
        } catch (Exception e) {
          boolean connectionRefused = false;
          Throwable cause = e;
          // Walks at most 10 levels of the cause chain looking for java.rmi.ConnectException,
          // which signals a refused connection to the discovery manager. For example, a
          // ModelApiException wrapping another exception that wraps a ConnectException is found at
          // depth 2. The bound also ends the walk on a very deep or cyclic chain.
          for (int cnt = 0; !connectionRefused && cause != null && cnt < 10; cnt++) {
            connectionRefused = cause instanceof ConnectException;
            cause = cause.getCause();
          }
          // Recovery by engine restart is tried only for full or scheduled runs with the
          // maintenance feature switch on. Every other failure is rethrown to the outer handlers.
          if (connectionRefused && (isFullDiscovery() || isDiscoverySchedule())
              && featureConfig.isPreDiscoveryMaintenanceEnabled()) {
            logger.warn(
                "The Discovery Manager is down. Performing Pre-Discovery maintenance now to reestablish it.");
            api.performEngineRestart();
            engineRestarted = true;
            logger.info("Pre-Discovery maintenance performed.");
          } else {
            throw e;
          }
        }

        Progress.checkCanceled(progress);

        // Single discoveries skip engine and database maintenance.
        if (isFullDiscovery() || isDiscoverySchedule()) {

          performPreMaintenance(engineRestarted, progress);
        }

        // getScopeSets may return null or a single entry; sortScopeSetByPriority then returns that
        // input unchanged.
        List<ScopeSet> discoveryScopeSetList = sortScopeSetByPriority(getScopeSets());
        // The scheduler must be initialized before getRunName, updateJobStatus or the batch loop
        // read its index and totals.
        scheduler_.init(discoveryScopeSetList);

        // Stage trace: in full or scheduled mode performPreMaintenance has already moved the stage
        // from 0 to 1, so this makes it 2 (scope set discovery). In single mode it becomes 1,
        // which updateJobStatus treats as single discovery because the mode is checked before the
        // stage number.
        current_discovery_stage_++;

        /* Process Scope Sets for discovery based on type of discovery */
        if (isFullDiscovery() || isDiscoverySchedule()) {

          processFullOrScheduledDiscovery(discoveryScopeSetList, progress);

        } else { // Single discovery

          processSingleDiscovery(progress);
        }
      }

    } catch (ModelApiException e) {
      // Classification order: a cancellation wrapped in the exception gives CANCEL, the "no scopes
      // defined" error code gives WARNING, and anything else gives ERROR with the exception's own
      // message.
      logger.error(Messages.discovery_unexpected_error, e);
      Throwable cause = e.getCause();
      if (cause instanceof OperationCanceledException) {
        status = Status.CANCEL_STATUS;
      } else if (e.getErrorCode() == ERR_NO_DISCOVERY_SCOPES_DEFINED) {
        status = new Status(IStatus.WARNING, "com.ibm.servicestation.core", e.getMessage(), e);
      } else {
        status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", e.getMessage(), e);
      }
    } catch (OperationCanceledException e) {
      // After a cancel the job tries to abort the discovery run it started last. If run_ is null,
      // no run was started and there is nothing to abort; a failed abort is only logged.
      logger.debug(NLS.bind(Messages.job_canceled, this));
      status = Status.CANCEL_STATUS;
      IModelApi api = parent_.getApi();
      if (api != null && run_ != null) {
        try {
          // This may not actually abort, if it slipped in past the idle
          // check.
          logger.debug("Aborting discovery " + run_.getRunId());
          api.abortDiscovery(run_.getRunId());
          logger.debug("Abort successful.");
        } catch (ModelApiException e2) {
          logger.debug("Abort failed: " + e2);
        }
      }
    } catch (Exception e) {
      // Any other failure, including the IllegalArgumentException from startDiscovery, becomes an
      // ERROR status with a generic message.
      logger.error(Messages.discovery_unexpected_error, e);
      status =
          new Status(
              IStatus.ERROR, "com.ibm.servicestation.core", Messages.discovery_unexpected_error, e);
    }
    // The scheduler is closed on every outcome of the try block before the provider phase starts.
    scheduler_.close();

    // Run the discovery providers for data collection,
    // passing a discovery context with the initiator and the discovery type
    DiscoveryContext ctx = new DiscoveryContext();
    // Providers get a context naming the initiator; scheduled runs are reported to them as full
    // discoveries too.
    ctx.setInitiator(getInitiator());
    ctx.setFullDiscovery(isFullDiscovery() || isDiscoverySchedule());
    // Runs even after an error or cancel above, using its own DISCO_TICKS sub-monitor.
    this.discover(Progress.subMonitorFor(progress, DISCO_TICKS), ctx);

    progress.done();

    if (logger.isDebugEnabled()) {
      logger.debug("Discovery job completed: " + this);
    }

    return status;
  }

  /**
   * Restarts the engine when the feature switch is on and the restart did not already happen in
   * run(). It then moves to stage 1, publishes the pre-discovery status and runs database
   * maintenance, which happens whether or not the switch is on.
   */
  private void performPreMaintenance(boolean engineRestarted, IProgressMonitor progress)
      throws ModelApiException {

    // The label is used only in the debug line below.
    String discoveryType =
        (isFullDiscovery() && !isDiscoverySchedule())
            ? "Full Discovery"
            : (isFullDiscovery() ? "Full Discovery" : "Discovery") + "Scheduled";
    logger.debug("Doing a " + discoveryType + "... Checking if Pre-Discovery maintenance is enabled.");
    IModelApi api = parent_.getApi();
    FeatureSwitchConfig featureConfig = FeatureSwitchConfig.getInstance();
    if (featureConfig.isPreDiscoveryMaintenanceEnabled()) {
      if (engineRestarted) {
        logger.info("Pre-Discovery maintenance is enabled but it has already been performed.");
      } else {
        logger.info("Pre-Discovery maintenance is enabled and will be performed now.");
        api.performEngineRestart();
        logger.info("Pre-Discovery maintenance performed.");
      }
      // Checking after the restart lets a cancel made during it stop the job before database
      // maintenance.
      Progress.checkCanceled(progress);
    } else {
      logger.info("Pre-Discovery maintenance is disabled. It will not be performed.");
    }

    logger.debug("Doing a Full Discovery... Perform DB maintenance");
    // Stage 0 becomes 1, so the status and audit record report the pre-discovery tasks.
    current_discovery_stage_++;
    updateJobStatus(null);

    api.performDBMaintenance(false);
  }

  /**
   * For full runs it first initializes a log download provider. It then empties every hidden
   * partition or virtual machine set and discovers the scheduler's batches until an empty batch is
   * returned, writing one audit record per batch. An exception from any scope set leaves the loop
   * and goes up to run().
   */
  private void processFullOrScheduledDiscovery(
      List<ScopeSet> discoveryScopeSetList, IProgressMonitor progress) throws Exception {

    IModelApi api = parent_.getApi();

    // Initialize the TADDM log download provider for a full discovery
    if (isFullDiscovery()) {

      // LDAP-style OSGi filter that selects the ILogDownloadProvider service whose
      // service.identifier property has the given value.
      String filterString =
          "(&(objectClass=" + ILogDownloadProvider.class.getName() + ")" + "(service.identifier="
              + "TADDM" + "))";

      Filter filter = Activator.context.createFilter(filterString);

      ServiceTracker<ILogDownloadProvider, ILogDownloadProvider> st =
          new ServiceTracker<ILogDownloadProvider, ILogDownloadProvider>(
              Activator.context, filter, null);
      st.open();
      // The tracker is closed in finally, so it is released even if init() throws.
      try {
        ServiceReference<ILogDownloadProvider> ref = st.getServiceReference();
        ILogDownloadProvider taddmLogProvider = st.getService(ref);
        taddmLogProvider.init();
      } finally {
        st.close();
      }
    }

    logger.debug("Clearing hidden scope sets for partitions / virtual machines started.");

    // Hidden sets are emptied before any discovery starts, so elements left over from an earlier
    // run are not discovered again.
    for (ScopeSet scopeSet : discoveryScopeSetList) {
      String scopeSetName = scopeSet.getName();
      if (scopeSetName.matches(REGEX_HMC_DYNAMIC_SCOPE_SET_PARTITION_SUFFIX)
          || scopeSetName.matches(REGEX_VMWARE_DYNAMIC_SCOPE_SET_VIRTUAL_MACHINE_SUFFIX)) {

        logger.trace("Pruning scope set before discoveries: " + scopeSetName);
        api.pruneScopeElementsUserThread(scopeSet.getPid());
      }
    }

    logger.debug("Clearing hidden scope sets for partitions / virtual machines completed.");

    // Each pass checks for cancel, refreshes the progress status and asks the scheduler for the
    // next batch; an empty batch ends the method.
    while (true) {

      Progress.checkCanceled(progress);
      updateJobStatus(null);

      List<ScopeSet> scopeSetsForDiscovery = scheduler_.getScopeSetsForDiscovery();
      if (scopeSetsForDiscovery.isEmpty()) {
        return;
      }

      for (ScopeSet scopeSet : scopeSetsForDiscovery) {
        try {

          String scopeSetName = scopeSet.getName();
          ScopeSet currentScopeSet = scopeSet;
          // For a hidden set, a "/chaseElement" event with an empty payload is sent first. success
          // is true only for an ExternalEventResponse with status code 0. The result is only
          // logged, and discovery goes ahead either way.
          if (scopeSetName.matches(REGEX_HMC_DYNAMIC_SCOPE_SET_PARTITION_SUFFIX)
              || scopeSetName.matches(REGEX_VMWARE_DYNAMIC_SCOPE_SET_VIRTUAL_MACHINE_SUFFIX)) {

            ExternalEventServiceProxy esp = ExternalEventServiceProxy.getService();
            Object respObj = null;
            boolean success = false;
            respObj =
                esp.send(this.getClass().getName(), "/chaseElement", new HashMap<String, Object>());
            if (respObj instanceof ExternalEventResponse) {
              if (((ExternalEventResponse) respObj).getStatusCode() == 0) {
                success = true;
              }
            }
            if (isFullDiscovery()) {
              logger.debug("FULL DISCOVERY -- chase element for scope set processed: " + success);
            } else {
              logger.debug("SCHEDULED DISCOVERY -- chase element for scope set processed: " + success);
            }
            // The set is read again from the API so discovery works on its current stored state
            // rather than on the copy held in the batch list.
            currentScopeSet = api.getScopeSetUserThread(scopeSet.getPid());
          }
          if (isFullDiscovery()) {
            logger.debug(
                "FULL DISCOVERY -- Discovery of scope set will start now: " + scopeSetName);
          } else {
            logger.debug(
                "SCHEDULED DISCOVERY -- Discovery of scope set will start now: " + scopeSetName);
          }

          // SSH keys are prepared for this set just before discovery. The finally block below
          // resets them with null, even when discovery throws, so they do not carry over to the
          // next set.
          ScopeSetSshKeyManager.prepareSshKeys(currentScopeSet);
          startDiscovery(currentScopeSet, progress);
          logger.debug("The discovery of scope set \"" + scopeSetName + "\" has finished.");
          
          // Prune hidden scope sets after obtaining the discovery results.
          if (scopeSetName.matches(REGEX_HMC_DYNAMIC_SCOPE_SET_PARTITION_SUFFIX)
              || scopeSetName.matches(REGEX_VMWARE_DYNAMIC_SCOPE_SET_VIRTUAL_MACHINE_SUFFIX)) {

            // The hidden set is emptied again after its results are in, leaving it empty between
            // runs.
            api.pruneScopeElementsUserThread(currentScopeSet.getPid());
          }
        }
        finally {
          ScopeSetSshKeyManager.prepareSshKeys(null);
        }
      }

      // Audit records are written per completed batch, not per scope set.
      updateAuditLog(scopeSetsForDiscovery);
    }
  }

  /**
   * Requires getScopeSetsAndScopeElements to return at least one entry, because entry 0 decides
   * the branch. When that entry is a dynamic set, or an element of one, the entries after it are
   * cast to ScopeSet and pruned. Each entry is then resolved to a scope set and discovered in
   * turn, with SSH keys prepared around the call.
   */
  private void processSingleDiscovery(IProgressMonitor progress) throws Exception {
    IModelApi api = parent_.getApi();
    updateJobStatus(null);

    List<ScopeSet> allScopeSets = null;

    Object firstEntry = getScopeSetsAndScopeElements().get(0);
    if (firstEntry instanceof ScopeSet) {
      ScopeSet firstEntryScopeSet = (ScopeSet) firstEntry;
      // Here a dynamic set is recognized by display name ending with one of the tokens.
      if (firstEntryScopeSet.getDisplayName().endsWith(HMC_DYNAMIC_SCOPE_SET_TOKEN)
          || firstEntryScopeSet.getDisplayName().endsWith(VMWARE_DYNAMIC_SCOPE_SET_TOKEN)) {

        // Clear any hidden scope sets for partitions / virtual machines that may exists from previous run
        logger.info(
            "SINGLE DISCOVERY -- Dynamic scope set discovery for single scope set - clearing hidden scope sets");
        for (int i = 1; i < getScopeSetsAndScopeElements().size(); i++) {
          ScopeSet hiddenScopeSet = (ScopeSet) getScopeSetsAndScopeElements().get(i);
          api.pruneScopeElementsUserThread(hiddenScopeSet.getPid());
        }
      }
    } else {
      // The static name is cleared first and set below only when the element belongs to a dynamic
      // set.
      currentDiscoveryScopeSetName_ = "";
      ScopeElement firstScopeElement = (ScopeElement) firstEntry;
      String associatedScopeSetPid = firstScopeElement.getScopeSetPid();
      ScopeSet associatedScopeSet =
          associatedScopeSetPid == null ? null : api.getScopeSetUserThread(associatedScopeSetPid);
      if (associatedScopeSet != null) {
        String associatedScopeSetName = associatedScopeSet.getDisplayName();

        // Prune hidden scope sets that was part of the HMC/VMware dynamic scope set using a single scope element discovery this time
        if (associatedScopeSetName.endsWith(HMC_DYNAMIC_SCOPE_SET_TOKEN)
            || associatedScopeSetName.endsWith(VMWARE_DYNAMIC_SCOPE_SET_TOKEN)) {

          logger.info(
              "SINGLE DISCOVERY -- Dynamic scope set discovery for single scope element - clearing hidden scope sets");
          // Records the parent dynamic set's name while this single-element discovery runs;
          // startSingleDiscovery clears it when it finishes.
          currentDiscoveryScopeSetName_ = associatedScopeSetName;
          for (int i = 1; i < getScopeSetsAndScopeElements().size(); i++) {
            ScopeSet hiddenScopeSet = (ScopeSet) getScopeSetsAndScopeElements().get(i);
            api.pruneScopeElementsUserThread(hiddenScopeSet.getPid());
          }
        }
      } else {
        logger.warn(
            "SINGLE DISCOVERY -- Unable to find scope set containing scope element: "
                + firstScopeElement.getPid());
      }
    }

    // Check partitions (HMC) / virtual machines (VMware) count in HMC/VMware discovery
    logger.debug("SINGLE DISCOVERY -- Processing scope objects: " + getScopeSetsAndScopeElements().size());
    // getScopeSetsAndScopeElements is called again on each use, so the iteration follows what the
    // subclass returns at this point.
    for (ModelObjectBase entry : getScopeSetsAndScopeElements()) {

      ScopeSet scopeSet = null;
      String entryName = "";
      if (entry instanceof ScopeSet) {
        ScopeSet localCopyScopeSet = (ScopeSet) entry;
        entryName = localCopyScopeSet.getDisplayName();
        if (entryName.matches(REGEX_HMC_DYNAMIC_SCOPE_SET_PARTITION_SUFFIX)
            || entryName.matches(REGEX_VMWARE_DYNAMIC_SCOPE_SET_VIRTUAL_MACHINE_SUFFIX)) {

          // Same chase-element event as in full discovery; its result is only logged.
          ExternalEventServiceProxy esp = ExternalEventServiceProxy.getService();
          Object respObj = null;
          boolean success = false;
          respObj =
              esp.send(this.getClass().getName(), "/chaseElement", new HashMap<String, Object>());
          if (respObj instanceof ExternalEventResponse) {
            if (((ExternalEventResponse) respObj).getStatusCode() == 0) {
              success = true;
            }
          }
          logger.debug("SINGLE DISCOVERY - chase element for scope set processed: " + success);
        }

        // The stored set replaces the local copy; the empty-element checks below look at the
        // stored set.
        scopeSet = api.getScopeSetUserThread(localCopyScopeSet.getPid());
        if (entryName.matches(REGEX_HMC_DYNAMIC_SCOPE_SET_PARTITION_SUFFIX)) {
          // A hidden partition set with no elements is skipped with continue, so nothing is
          // discovered and no SSH keys are prepared for it.
          if (scopeSet.getScopeElements() == null || scopeSet.getScopeElements().size() < 1) {
            logger.warn(
                "SINGLE DISCOVERY -- HMC Dynamic Scope Set found no partitions: " + entryName);
            continue;
          }
          logger.info(
              "SINGLE DISCOVERY -- HMC Dynamic Scope Set for scope set: "
                  + entryName
                  + "    partitions found: "
                  + scopeSet.getScopeElements().size());
        } else if (entryName.matches(REGEX_VMWARE_DYNAMIC_SCOPE_SET_VIRTUAL_MACHINE_SUFFIX)) {
          // Same skip rule for hidden virtual machine sets that have no elements.
          if (scopeSet.getScopeElements() == null || scopeSet.getScopeElements().size() < 1) {
            logger.warn(
                "SINGLE DISCOVERY -- VMware Dynamic Scope Set found no virtual machines: "
                    + entryName);
            continue;
          }
          logger.info(
              "SINGLE DISCOVERY -- VMware Dynamic Scope Set for scope set: "
                  + entryName
                  + "    virtual machines found: "
                  + scopeSet.getScopeElements().size());
        }
      } else if (entry instanceof ScopeElement) {
        ScopeElement scopeElement = (ScopeElement) entry;
        // All scope sets are loaded once per call, the first time an element is seen, and reused
        // for later elements.
        if (allScopeSets == null) {
          allScopeSets = api.getScopeSetsUserThread(false);
        }

        // Find the scope set that contains the scope element
        if (scopeElement.getScopeSetPid() != null) {
          // For a scope element the containing scope set is what gets passed to startDiscovery. If
          // no set has the element's scope set pid, scopeSet stays null.
          for (ScopeSet aScopeSet : allScopeSets) {
            if (scopeElement.getScopeSetPid().equals(aScopeSet.getPid())) {
              scopeSet = aScopeSet;
              break;
            }
          }
        }
        entryName = ((ScopeElement) entry).getDisplayName();
      } else {
        entryName = entry.getClass().getSimpleName();
      }

      try {
        logger.debug(
            "SINGLE DISCOVERY -- discovery will start now: \""
                + entryName
                + "\" ("
                + entry.getClass().getSimpleName()
                + ")");
        // Keys are prepared only when a scope set is known; the finally block resets them in every
        // case.
        if (scopeSet != null) {
          ScopeSetSshKeyManager.prepareSshKeys(scopeSet);
        }
        startDiscovery(scopeSet, progress);
        // A hidden set is pruned right after its discovery, as in the full-discovery path.
        if (scopeSet != null
            && (scopeSet.getName().matches(REGEX_HMC_DYNAMIC_SCOPE_SET_PARTITION_SUFFIX)
                || scopeSet.getName().matches(REGEX_VMWARE_DYNAMIC_SCOPE_SET_VIRTUAL_MACHINE_SUFFIX))) {

          api.pruneScopeElementsUserThread(scopeSet.getPid());
        }
      }
      finally {
        ScopeSetSshKeyManager.prepareSshKeys(null);
      }
    }
  }

  /**
   * Picks the status text from the stage and mode. Stage 0 shows "waiting" only while the manager
   * is running. Single mode has a fixed text and one audit record. Stage 1 reports pre-discovery
   * tasks with an audit record, and later stages report the scheduler position. For example, stage
   * 2 with last index 3 of 10 sets reads stage 2 of 2, scope set 4 of 10. The audit binding
   * carries message keys, not translated text.
   */
  private void updateJobStatus(ServiceReference<?> serviceRef) {
    String discoveryStatus = null;
    // label and binding for the audit log
    String label = "";
    Object[] binding = null;
    // Throwable is caught so that a failure while building the status is logged and never stops
    // the discovery.
    try {
      IModelApi api = parent_.getApi();

      if (current_discovery_stage_ == 0) {
        // Stage 0 text is built with I18n for Locale.US, while the other stages use Messages.
        if (api.getDiscoveryStatus() == RUNNING_STATUS) {
          discoveryStatus =
              NLS.bind(
                  I18n.bind(Locale.US, "labelAuditDiscoveryProgress"),
                  new Object[] {
                    current_discovery_stage_,
                    NO_STAGES_FULL_DISCOVERY,
                    I18n.bind(Locale.US, "labelAuditDiscoveryProgressWaitingComplete")
                  });

          label = "labelAuditDiscoveryProgress";
          binding =
              new Object[] {
                current_discovery_stage_,
                NO_STAGES_FULL_DISCOVERY,
                "labelAuditDiscoveryProgressWaitingComplete"
              };
        }
        // Single Discovery
      } else if (isFullDiscovery() == false && isDiscoverySchedule() == false) {
        label = "labelAuditDiscoveryProgressScopesSingleDiscovery";
        discoveryStatus = NLS.bind(Messages.discovery_progress_scopes_single_discovery, null);
        // The single-discovery audit record has no binding, so binding is still null here.
        updateAuditLogwithMessage(label, binding);

        // Full or Scheduled Discovery: pre-discovery tasks
      } else if (current_discovery_stage_ == 1) {
        discoveryStatus =
            NLS.bind(
                Messages.discovery_progress,
                new Object[] {
                  current_discovery_stage_,
                  NO_STAGES_FULL_DISCOVERY,
                  NLS.bind(Messages.discovery_progress_pre_discovery_tasks, null)
                });

        label = "labelAuditDiscoveryProgress";
        binding =
            new Object[] {
              current_discovery_stage_,
              NO_STAGES_FULL_DISCOVERY,
              "labelAuditDiscoveryProgressPreDiscoveryTasks"
            };

        updateAuditLogwithMessage(label, binding);

      } else {
        // Discovery of the scope sets
        discoveryStatus =
            NLS.bind(
                Messages.discovery_progress,
                new Object[] {
                  current_discovery_stage_,
                  NO_STAGES_FULL_DISCOVERY,
                  NLS.bind(
                      Messages.discovery_progress_scopes,
                      scheduler_.getLastUsedScopeSetIndex() + 1,
                      scheduler_.getTotalScopeSets())
                });

        label = "labelAuditDiscoveryProgress";
        binding =
            new Object[] {
              current_discovery_stage_,
              NO_STAGES_FULL_DISCOVERY,
              "labelAuditDiscoveryProgressScopes",
              scheduler_.getLastUsedScopeSetIndex() + 1,
              scheduler_.getTotalScopeSets()
            };
      }
    } catch (Throwable t) {
      logger.error("Error updating discovery status. Discovery stage : " + current_discovery_stage_, t);
    }

    List<String> statusMsgs = null;
    // When no text was chosen, for example stage 0 with an idle manager or after an error above,
    // null is passed so the job shows no status message.
    if (discoveryStatus != null) {
      statusMsgs = Arrays.asList(discoveryStatus);
    }
    setStatusMessages(statusMsgs);
  }

  /**
   * Sends elements straight to startSingleDiscovery and sets to startDiscoveryScopeSet. Any other
   * type, or null since instanceof is false for null, is logged and rejected with
   * IllegalArgumentException.
   */
  private void startDiscovery(ModelObjectBase scopeObject, IProgressMonitor progress)
      throws Exception {

    logger.info("starting discovery for: " + scopeObject);

    if (scopeObject instanceof ScopeElement) {

      startSingleDiscovery(scopeObject, progress);

    } else if (scopeObject instanceof ScopeSet) {

      ScopeSet scopeSet = (ScopeSet) scopeObject;
      startDiscoveryScopeSet(scopeSet, progress);

    } else {

      logger.error("Invalid scope object: " + scopeObject);
      throw new IllegalArgumentException("Invalid scope object");
    }

    logger.info("discovery complete for: " + scopeObject);
  }

  /**
   * A hidden partition or virtual machine set is discovered whole when its element count is within
   * api.getScopeSetLimit(). Otherwise it is discovered in chunks of that size. Any other set is
   * discovered in one call, and a parent dynamic set's name is recorded first.
   */
  private void startDiscoveryScopeSet(ScopeSet scopeSet, IProgressMonitor progress) throws Exception {

    String scopeSetName = scopeSet.getName();

    // Process HMC/VMware Dynamic Scope Sets Special
    if (scopeSetName.matches(REGEX_HMC_DYNAMIC_SCOPE_SET_PARTITION_SUFFIX)
        || scopeSetName.matches(REGEX_VMWARE_DYNAMIC_SCOPE_SET_VIRTUAL_MACHINE_SUFFIX)) {

      List<ScopeElement> scopeElements = scopeSet.getScopeElements();

      // Null elements end the method without any discovery; an empty list, size 0, falls through
      // to the whole-set branch.
      if (scopeElements == null) { // Nothing to process...
        logger.warn("Dynamic scope set has no scope elements: " + scopeSet.getName());
        return;
      }

      IModelApi api = parent_.getApi();

      // Get the discovery scope limit value
      int scopeSetLimit = api.getScopeSetLimit();
      int scopeElementCount = scopeSet.getScopeElements().size();

      // Within the discovery scope limit, discover the scope set as a whole.
      if (scopeElementCount <= scopeSetLimit) {

        startSingleDiscovery(scopeSet, progress);

      } else { // Limit has been reached and it's necessary to split the partitions.

        // Ceiling division for the log line: 25 elements with a limit of 10 give 25 / 10 = 2, and
        // the remainder 5 raises it to 3.
        int iterations = (scopeElementCount / scopeSetLimit);
        if (scopeElementCount % scopeSetLimit != 0) {

          iterations++;
        }

        logger.debug(
            "Need to split dynamic scope set partition / virtual machine scope set -- iterations: "
                + iterations);
        // Chunks are windows over this list, taken from the set object before any pruning below.
        // With 25 elements and a limit of 10 they are [0,10), [10,20) and [20,25).
        List<ScopeElement> scopeElementList = scopeSet.getScopeElements();
        int startIndex = 0;
        int endIndex = scopeSetLimit;
        boolean moreToProcess = true;

        while (moreToProcess) {
          // Each pass empties the stored set and appends only the current chunk, so each discovery
          // sees just that chunk; after the loop the set holds only the last chunk.
          api.pruneScopeElementsUserThread(scopeSet.getPid());
          List<ScopeElement> subsetScopeElementList =
              scopeElementList.subList(startIndex, endIndex);
          try {
            api.importScopeElementsAppendUserThread(scopeSet.getPid(), subsetScopeElementList);
          } catch (ModelApiException e) {
            // A failed import is logged and discovery still runs on whatever was appended.
            logger.warn("Unable to add all scope elements", e);
            // do the best we can
          }

          startSingleDiscovery(scopeSet, progress);

          // The loop stops once the window has reached the element count. endIndex is clamped so
          // the last subList never goes past the list size.
          if (endIndex >= scopeElementCount) {

            moreToProcess = false;
          } else {

            startIndex = endIndex;
            endIndex += scopeSetLimit;
            if (endIndex >= scopeElementCount) {

              endIndex = scopeElementCount;
            }
          }
        }
      }
    }
    else {
      
      // Remember the dynamic scope set being discovered
      if (scopeSetName.endsWith(HMC_DYNAMIC_SCOPE_SET_TOKEN)
          || scopeSetName.endsWith(VMWARE_DYNAMIC_SCOPE_SET_TOKEN)) {
        
        // A name ending in a token but not matching the hidden-set regexes is a parent dynamic
        // set. Its name is published for the duration of this discovery.
        currentDiscoveryScopeSetName_ = scopeSetName;
      }
      
      startSingleDiscovery(scopeSet, progress);
    }
  }

  /**
   * Runs a level 1 discovery, then a level 3 discovery with the parent's profile, when the
   * scheduler enables each level. Every step waits for idle and then sleeps the configured
   * seconds. Only ERR_UNKNOWN is retried, and because of the completion flags a retry repeats only
   * the level that has not yet finished. The static dynamic-set name is reset only when the method
   * returns normally.
   */
  private void startSingleDiscovery(ModelObjectBase scopeObject, IProgressMonitor progress) throws Exception {

    IModelApi api = parent_.getApi();

    // Level 1 and level 3 discoveries are retried on unknown errors
    boolean retry = false;
    int retryCount = 0;
    // Set to true even when the level is disabled, so a retry never runs level 1 after level 3 has
    // already been attempted.
    boolean level1Complete = false;
    boolean level3Complete = false;
    String profileName;
    ArrayList<Object> scopeObjectList = new ArrayList<Object>();
    scopeObjectList.add(scopeObject);

    do {
      try {

        retry = false;
        if (!level1Complete && scheduler_.isLevel1DiscEnabled()) {

          // run_ is updated on every start, so a cancel aborts the latest run. Level 1 uses the
          // fixed profile name "Level 1 Discovery".
          run_ = api.startDiscovery(getRunName("L1", scopeObject), scopeObjectList, "Level 1 Discovery");
          // startDiscovery only starts the run; waitForIdle blocks until the manager stops
          // reporting RUNNING_STATUS.
          waitForIdle(api, Progress.subMonitorFor(progress, IProgressMonitor.UNKNOWN));
          // The scheduler's pause is in seconds; an interrupt here surfaces as
          // InterruptedException to the caller.
          Thread.sleep(scheduler_.getSleepTimeBetweenDisc() * ONE_SEC);
          if (logger.isDebugEnabled()) {
            logger.info("Level 1 discovery complete -- result: " + run_ + " for " + scopeObject);
          }
        } else {

          if (logger.isDebugEnabled()) {
            logger.info("Level 1 discovery skipped for " + scopeObject);
          }
        }
        level1Complete = true;

        if (!level3Complete && scheduler_.isLevel3DiscEnabled()) {

          // The profile is chosen per scope object by the parent, unlike the fixed level 1
          // profile.
          profileName = parent_.getDiscoveryProfile(scopeObject);
          run_ = api.startDiscovery(getRunName("L3", scopeObject), scopeObjectList, profileName);
          waitForIdle(api, Progress.subMonitorFor(progress, IProgressMonitor.UNKNOWN));
          Thread.sleep(scheduler_.getSleepTimeBetweenDisc() * ONE_SEC);
          if (logger.isDebugEnabled()) {
            logger.info("Level 3 discovery complete -- result: " + run_ + " for " + scopeObject);
          }
        } else {

          if (logger.isDebugEnabled()) {
            logger.info("Level 3 discovery skipped for " + scopeObject);
          }
        }
        level3Complete = true;

      } catch (ModelApiException e) {

        logger.error(Messages.discovery_unexpected_error, e);
        // Retry trace with a maximum of 2: the first and second failures retry after the retry
        // interval, and the third makes retryCount 3, which is greater than 2, so the exception is
        // rethrown. Any other error code is rethrown at once.
        if (e.getErrorCode() == ERR_UNKNOWN) {

          retryCount++;
          if (retryCount > scheduler_.getMaxDiscRetries()) {

            logger.error("Discovery failed after retries : " + scheduler_.getMaxDiscRetries());
            retry = false;
            throw e;
          }
          retry = true;
          logger.error("Error Unknown, Retry Discovery. Retry Count : " + retryCount);
          Thread.sleep(scheduler_.getRetryInterval() * ONE_SEC);
        } else {

          throw e;
        }
      }
    } while (retry == true);
    // Nothing to process now
    currentDiscoveryScopeSetName_ = "";
  }

  /**
   * Write the list of scopes sent to Discovery . Format of the log line is Discovery run completes
   * for m1 ,m2 , where m1 ,m2 .. is the scope sent for discovery. Format is : <SCOPE1><BLANK><,>
   *
   * @param scopesCompleted the scope sets that have been discovered
   */
  private void updateAuditLog(List<ScopeSet> scopesCompleted) {

    // Writes nothing for a null or empty batch or for a single discovery.
    if (scopesCompleted == null || scopesCompleted.size() == 0) {

      return;
    }
    if (!(isFullDiscovery() || isDiscoverySchedule())) {
      return;
    }
    AuditLogRecord rec = null;
    // The parent record shows the scheduler's 1-based position and total. A child record below
    // lists the batch's display names.
    rec =
        new AuditLogRecord(
            IStatus.OK,
            "labelAuditDiscoveryRunPartCompSuccess",
            scheduler_.getLastUsedScopeSetIndex() + 1,
            scheduler_.getTotalScopeSets());

    String prefix = "";
    StringBuilder scopeNames = new StringBuilder();
    for (ScopeSet scope : scopesCompleted) {

      scopeNames.append(prefix);
      // The separator is set after the first name, so no separator comes before the first entry.
      prefix = " ,";
      scopeNames.append(scope.getDisplayName());
    }
    IStatus status =
        new Status(
            IStatus.OK, "com.ibm.servicestation.core", NLS.bind(Messages.discovery_run_part_comp_scopes, scopeNames));

    rec.addChild(new AuditLogRecord(status));

    AuditLog.instance().log(rec);
  }

  /**
   * Logs one OK audit record with a message key; binding may be null, as in the single-discovery
   * status.
   */
  private void updateAuditLogwithMessage(String label, Object[] binding) {
    AuditLogRecord rec = new AuditLogRecord(IStatus.OK, label, binding);
    AuditLog.instance().log(rec);
  }

  /**
   * A failure from the subclass's scope getters is swallowed so logging this job never throws; in
   * that case the text ends with "getScopes()=]".
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(this.getClass().getSimpleName());
    builder.append(" [getName()=");
    builder.append(getName());
    builder.append(", getState()=");
    builder.append(getState());
    builder.append(", getScopes()=");
    try {
      builder.append(getScopeSetsAndScopeElements());
    } catch (Exception e) {
      // If object can't be rendered, just ignore it, call to toString should never fail
    }
    builder.append("]");
    return builder.toString();
  }

  /**
   * Polls getDiscoveryStatus every SLEEP_TIME while it returns RUNNING_STATUS and returns the
   * first status that is not running. Cancel is checked both before and after each sleep, and
   * interrupts during the sleep are ignored. The first poll is not retried, so its exception goes
   * straight to the caller.
   */
  private int waitForIdle(IModelApi api, IProgressMonitor progress) throws Exception {

    int status;
    int retry = 0;
    status = api.getDiscoveryStatus();
    if (logger.isDebugEnabled()) {
      logger.debug("Discovery status: " + status);
    }
    // Status 1 means the discovery manager is busy
    while (status == RUNNING_STATUS) {
      Progress.checkCanceled(progress);
      try {
        Thread.sleep(SLEEP_TIME);
      } catch (Exception e) {
        // ignore interrupts
      }
      Progress.checkCanceled(progress);
      try {
        status = api.getDiscoveryStatus();
        retry = 0;
      }
      catch (Exception e) {
        // retry counts consecutive failures: failures 1 to 3 raise it from 0 to 3, and the fourth
        // consecutive failure finds retry equal to MAX_RETRIES and rethrows.
        if (retry < MAX_RETRIES) {
          if (logger.isDebugEnabled()) {
            logger.debug(
                "Error obtaining discovery status: "
                    + e
                    + " retrying: "
                    + retry,
                e);
          }
          retry++;
        } else {
          if (logger.isDebugEnabled()) {
            logger.debug(
                "Error obtaining discovery status: "
                    + e
                    + " retries exceeded, rethrowing exception.",
                e);
          }
          throw e;
        }
      }
    }
    return status;
  }

  /**
   * Sort input list of ScopeSets so that HMC dynamic scope sets run first, followed by their
   * partition scope sets, then VMware dynamic scope sets and their virtual machine scope sets, and
   * all other scope sets last.
   *
   * @param list the scope sets to sort
   * @return the sorted scope sets, or the input list if it has at most one element
   */
  private static List<ScopeSet> sortScopeSetByPriority(List<ScopeSet> list) {

    // The early return hands back the input list itself, or null, instead of the new list.
    List<ScopeSet> newList = new ArrayList<>();
    if (list == null || list.size() <= 1) {
      return list;
    }
    // HMC dynamic scope sets
    newList.addAll(
        list.stream()
            .filter(
                x ->
                    x.getName().endsWith(HMC_DYNAMIC_SCOPE_SET_TOKEN)
                        && !(x.getName().matches(REGEX_HMC_DYNAMIC_SCOPE_SET_PARTITION_SUFFIX)))
            .collect(Collectors.toCollection(() -> new ArrayList<>())));
    // HMC partition scope sets
    newList.addAll(
        list.stream()
            .filter(x -> (x.getName().matches(REGEX_HMC_DYNAMIC_SCOPE_SET_PARTITION_SUFFIX)))
            .collect(Collectors.toCollection(() -> new ArrayList<>())));
    // VMware dynamic scope sets
    newList.addAll(
        list.stream()
            .filter(
                x ->
                    x.getName().endsWith(VMWARE_DYNAMIC_SCOPE_SET_TOKEN)
                        && !(x.getName().matches(REGEX_VMWARE_DYNAMIC_SCOPE_SET_VIRTUAL_MACHINE_SUFFIX)))
            .collect(Collectors.toCollection(() -> new ArrayList<>())));
    // VMware virtual machine scope sets
    newList.addAll(
        list.stream()
            .filter(x -> (x.getName().matches(REGEX_VMWARE_DYNAMIC_SCOPE_SET_VIRTUAL_MACHINE_SUFFIX)))
            .collect(Collectors.toCollection(() -> new ArrayList<>())));
    // Other scope sets
    newList.addAll(
        list.stream()
            .filter(
                x ->
                    !x.getName().endsWith(HMC_DYNAMIC_SCOPE_SET_TOKEN)
                        && !x.getName().endsWith(VMWARE_DYNAMIC_SCOPE_SET_TOKEN))
            .collect(Collectors.toCollection(() -> new ArrayList<>())));
    // The computed order is logged at debug level so the run sequence can be checked.
    String order = "Order to run Discovery Scopes:\n";
    for (ScopeSet set : newList) {
      order += set.getName() + "\n";
    }
    logger.debug(order);
    return newList;
  }

  /**
   * This method returns the full discovery enabled scope set list. The list is ensured not to
   * include disabled scope sets, scope sets without scopes and dynamic hidden scope sets with no
   * credentials.
   *
   * @return full discover enabled scope list
   */
  protected List<ScopeSet> getFullDiscoveryEnabledScopeSetList(
      IModelApi api, List<ScopeSet> scopeSets) throws Exception {

    // First collects the parent dynamic sets, then the pids that access entries restrict to, then
    // filters scopeSets in input order. A hidden set is kept only when its parent exists and is
    // enabled and some access entry restricts to the hidden set's own pid; its own enabled flag is
    // not consulted. Any other set is kept when enabled and holding at least one element.
    List<ScopeSet> enabledScopeSets = new ArrayList<ScopeSet>();

    // Get dynamic partition scope set list (HMC/VMware)
    List<ScopeSet> dynamicScopeSetList = new ArrayList<ScopeSet>();
    for (ScopeSet scopeSet : scopeSets) {
      String scopeSetName = scopeSet.getName();
      if (scopeSetName.endsWith(HMC_DYNAMIC_SCOPE_SET_TOKEN)
          && !(scopeSet
              .getName()
              .matches(REGEX_HMC_DYNAMIC_SCOPE_SET_PARTITION_SUFFIX))) {
        logger.debug("HMC dynamic scope set found: " + scopeSetName);

        dynamicScopeSetList.add(scopeSet);
      } else if (scopeSetName.endsWith(VMWARE_DYNAMIC_SCOPE_SET_TOKEN)
          && !(scopeSet
              .getName()
              .matches(REGEX_VMWARE_DYNAMIC_SCOPE_SET_VIRTUAL_MACHINE_SUFFIX))) {

        dynamicScopeSetList.add(scopeSet);
        logger.debug("VMware dynamic scope set found: " + scopeSetName);
      }
    }

    // Collect credential assigned scope set pid in a map
    List<AccessEntry> accessEntryList = api.getAccessEntriesUserThread();
    // Used only as a set of pids via containsKey, so the stored values are null. Null or empty
    // restriction pids are left out.
    HashMap<String, AccessEntry> accessEntryRestrictedMap = new HashMap<String, AccessEntry>();
    for (AccessEntry accessEntry : accessEntryList) {
      String restrictedScopeSetPid = accessEntry.getScopeRestrictionPid();
      if (restrictedScopeSetPid != null && !restrictedScopeSetPid.isEmpty()) {
        accessEntryRestrictedMap.put(restrictedScopeSetPid, null);
      }
    }

    // Compose full discovery enabled scope set list
    for (ScopeSet scopeSet : scopeSets) {
      String scopeSetName = scopeSet.getName();

      if (scopeSetName.matches(REGEX_HMC_DYNAMIC_SCOPE_SET_PARTITION_SUFFIX)
          || scopeSetName.matches(REGEX_VMWARE_DYNAMIC_SCOPE_SET_VIRTUAL_MACHINE_SUFFIX)) {
        // Removing the OS tags gives the parent's name, e.g. "lab_AIX_HMCCrt_" becomes
        // "lab_HMCCrt_".
        String dynamicScopeSetName =
            scopeSetName.replace("_AIX", "").replace("_LINUX", "").replace("_VIOS", "")
                .replace("_WINDOWS", "");

        ScopeSet matchingDynamicScopeSet = null;
        for (ScopeSet dynamicScopeSet : dynamicScopeSetList) {

          // The loop does not break, so with duplicate parent names the last match wins.
          if (dynamicScopeSet.getName().equals(dynamicScopeSetName)) {
            matchingDynamicScopeSet = dynamicScopeSet;
          }
        }
        // A hidden set without a matching parent is logged as an error and left out of the result.
        if (matchingDynamicScopeSet == null) {
          logger.error("Unable to find matching dynamic scope set: " + scopeSetName);
          continue;
        }
        if (matchingDynamicScopeSet.isEnabled()) {
          if (accessEntryRestrictedMap.containsKey(scopeSet.getPid())) {
            enabledScopeSets.add(scopeSet);
          } else {
            logger.debug("Hidden scope set has no credentials: " + scopeSetName);
          }
        }
      } else {
        // Only enabled scope sets with scopes should be included
        if (scopeSet.isEnabled()) {
          if (scopeSet.getScopeElements() == null || scopeSet.getScopeElements().size() <= 0) {
            logger.debug("skipping scope set with no scopes: " + scopeSetName);
          } else {
            enabledScopeSets.add(scopeSet);
          }
        } else {
          logger.debug("skipping disabled scope set: " + scopeSetName);
        }
      }
    }
    return enabledScopeSets;
  }
}
