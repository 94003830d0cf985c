package com.ibm.servicestation.inventory;

import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.jobs.AbstractJob;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApi;
import com.ibm.servicestation.utils.Locations;
import com.ibm.servicestation.utils.Progress;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * One inventory cleanup: the discovery manager removes its inventory objects of the cleanup types
 * older than the expiry age and leaves what it removed as XML in a folder
 * &lt;rawdata&gt;/ica/&lt;time&gt;/, which is then turned into the inventory cleanup archive
 * &lt;time&gt;.zip with its reports.
 */
public class InventoryCleanupJob extends AbstractJob {

	public static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private final IInventoryAdmin owner;
	private int expiryAge;

	/**
	 * @param owner the admin whose model API the cleanup works through
	 * @param pid the pid the job's runs are recorded under
	 * @param name the job name
	 */
	public InventoryCleanupJob(IInventoryAdmin owner, String pid, String name) {
		super(name);
		setJobPid(pid);
		this.owner = owner;
	}

	/**
	 * @param expiryAge the age in days beyond which inventory objects are removed
	 */
	public void setExpiryAge(int expiryAge) {
		this.expiryAge = expiryAge;
	}

	/**
	 * Once the discovery manager has removed the objects, every folder left in the archive
	 * directory is post-processed, so a folder an earlier run could not finish is archived too.
	 * Cancelling after the removal has no effect, so that what was removed is always archived.
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		IProgressMonitor progress = Progress.monitorFor(monitor);
		progress.beginTask(getName(), IProgressMonitor.UNKNOWN);

		IStatus status = Status.OK_STATUS;
		try {
			IModelApi api = owner.getApi();
			if (api == null) {
				status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", Messages.no_model_api_found);
			} else {
				String[] objectTypes = api.getInventoryCleanUpObjects().split("\\s*,\\s*");
				Progress.checkCanceled(progress);

				logger.info("Removing inventory older than " + expiryAge + " days of " + Arrays.toString(objectTypes));
				api.deleteCDMObjectsExceedingAge(expiryAge, objectTypes, Progress.subMonitorFor(progress, IProgressMonitor.UNKNOWN));

				File[] icaDirs = Locations.getInventoryCleanupArchiveDir().listFiles(File::isDirectory);
				if (icaDirs != null) {
					for (File icaDir : icaDirs) {
						File zip = ICAProcessor.postprocessInventoryCleanupArchive(icaDir);
						logger.info("Inventory cleanup archive written: " + zip);
					}
				}
			}
		} catch (OperationCanceledException e) {
			logger.debug(NLS.bind(Messages.job_canceled, this));
			status = Status.CANCEL_STATUS;
		} catch (Exception e) {
			logger.error("Inventory cleanup failed", e);
			status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", e.getMessage(), e);
		} finally {
			progress.done();
		}
		return status;
	}
}
