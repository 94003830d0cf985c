/*
 * Eclipse job that changes the password of the local tsahelp account at most once per GMT calendar
 * day. Activation names the job and schedules the first run one minute later. Each run compares
 * today's GMT date with the date saved by TsahelpProperties. When they differ, it derives a
 * password from the entity id and the date, feeds it to passwd through sudo, and saves the date.
 * The job then reschedules itself toward the next 01:00 unless it was deactivated or cancelled.
 * Deactivation clears the alive flag, cancels the job and waits for it to finish.
 */
package com.ibm.servicestation.internal.tsahelp;

import com.ibm.servicestation.connectivity.IEntityIdProvider;
import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.jobs.RepeatedDateSchedule;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.ProcessExec;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.TimeZone;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * Periodically updates the tsahelp user id password
 */
public class TsahelpJob extends Job{

	static final String COPYRIGHT =
    "Example Systems Confidential\n" +
    "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
    "(C) Copyright Example Systems 2011, 2022";
    
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Set in activate and cleared in deactivate. run reads it before rescheduling, and checkAlive
	 * throws while it is false.
	 */
	private boolean alive_;

    private static final String TSAHELP_USER_ID = "tsahelp";

    private static final long ONE_MINUTE = 60000;
    private static final long TWENTY_FOUR_HOURS = 24 * 60 * 60 * 1000;

	public TsahelpJob() {
        super("tsahelp user id");
	}

    /**
     * Names the job from the component properties and schedules its first run.
     * @param ctx the component context
     */
    protected void activate(ComponentContext ctx) {
        alive_ = true;
        Dictionary<String,Object> props = ctx.getProperties();
        // The job name falls back from job.name to service.description and then to the simple
        // class name.
        String name = (String) props.get("job.name");
        if (name == null) { 
            name = (String) props.get("service.description");
        }
        if (name == null) {
            name = getClass().getSimpleName();
        }
        setName(name);
        // The first run happens one minute after activation; later runs are timed by
        // calculateDelay.
        schedule(ONE_MINUTE);
        if (logger.isDebugEnabled())
            logger.debug(NLS.bind(Messages.service_activate, this, props));
    }

    public boolean belongsTo(Object family) {
        // Only this instance is its own family, so the cancel and join in deactivate affect this
        // job alone.
        return family == this;
    }

    protected final void checkAlive() {
        if (!alive_) {
            throw new IllegalStateException(NLS.bind(
                    Messages.no_service, getName()));
        }
    }

    protected void deactivate(ComponentContext ctx) {
        if (logger.isDebugEnabled())
            logger.debug(NLS.bind(Messages.service_deactivate, this));
        alive_ = false;
        IJobManager jm = Job.getJobManager();
        jm.cancel(this);
        try {
            // join blocks until a running instance finishes. Any exception from it is ignored so
            // that deactivation always completes.
            jm.join(this, null);
        } catch (Exception e) {
        }
    }

	protected IStatus run(IProgressMonitor monitor) {
		logger.debug("tsahelp job running");

		// GMT has no daylight savings shift, so the date is formatted in GMT
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("MM/dd/yyyy"); // Used to format the current date like MM/DD/YYYY
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = new Date();

        // The date is formatted in GMT so the daily check does not move with daylight saving
        // changes in the local zone.
        String currentDate = dateFormatGmt.format(date);
        String lastUpdateDate = TsahelpProperties.getLastPasswordUpdate();

        // The comparison is on text. An empty stored value, as returned when no file exists yet,
        // never matches, so the first run always updates.
        if(!currentDate.equals(lastUpdateDate)) {
            // Update Password
            String newPassword = TsahelpPasswordGenerator.generatePassword(getEntityId(), currentDate);
            // passwd asks for the new password twice, which is why it is written twice to stdin,
            // each copy followed by a newline.
            String[] command = {"sudo", "-u", "root", "/usr/bin/passwd", TSAHELP_USER_ID};
            try {
                ProcessExec exec = ProcessExec.exec(command);
                BufferedOutputStream in = exec.getStdinStream();
                in.write((newPassword + "\n" + newPassword + "\n").getBytes());
                // Closing stdin ends the input before waiting for the process to exit.
                in.close();
                exec.waitFor();
            } catch (IOException | InterruptedException e) {
                logger.error("Command failed", e);
            }

            logger.debug("tsahelp user id updated");

            // Store the last update
            TsahelpProperties.updateLastPasswordUpdate(currentDate);
        }

        // Not rescheduling after deactivation or cancellation lets the job stop for good.
        if (alive_ && !monitor.isCanceled()) {
            schedule(calculateDelay());// Reschedule
        }
        return Status.OK_STATUS;
	}

    /**
     * Calculate the delay before this job should run
     */
    private long calculateDelay() {

        Calendar now = Calendar.getInstance();

        // Next run at 01:00
        RepeatedDateSchedule repeatedDateSchedule = new RepeatedDateSchedule("01|00|*|*|*");
        Calendar next = repeatedDateSchedule.getNextPerformance(now);

        // This is the raw gap until the next 01:00 as computed by RepeatedDateSchedule from the
        // current time.
        long delay = next.getTimeInMillis() - now.getTimeInMillis();

        // Add for time zone offset
        TimeZone tz = TimeZone.getDefault();
        // The default zone's current offset from GMT, daylight saving included, is added to the
        // gap.
        long offset = tz.getOffset(now.getTime().getTime());
        delay = delay + offset;

        // One correction of a day brings the delay back into range. For example, a raw 2 h with
        // offset -5 h gives -3 h, which becomes 21 h; a raw 23 h with offset +2 h gives 25 h,
        // which becomes 1 h.
        if (delay < 0) {
            delay = delay + TWENTY_FOUR_HOURS;
        } else if (delay > TWENTY_FOUR_HOURS) {
            delay = delay - TWENTY_FOUR_HOURS;
        }

        logger.trace("tsa help job reschedule - " + delay);

        return delay;
    }

    /**
     * Get the entity id from the entity id provider service.
     * Returns "EPS/unknown" if no such service is registered.
     *
     * @return entity id used to generate the password (part of the seed)
     */
    private static String getEntityId() {
        BundleContext bundleContext = Activator.getContext();
        ServiceReference<?> serviceReference = bundleContext.getServiceReference(IEntityIdProvider.class.getName());

        // Without a registered provider the fixed fallback id below is used as the seed. When a
        // provider exists, it is released in finally after its id is read.
        if (serviceReference != null) {
            IEntityIdProvider entityIdProvider = ((IEntityIdProvider) bundleContext.getService(serviceReference));
            try {
                return entityIdProvider.getEntityId();
            } finally {
                bundleContext.ungetService(serviceReference);
            }
        }
        return "EPS/unknown";
    }

}
