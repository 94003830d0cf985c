/*
 * Polls a ModelApi for its status as a repeating Eclipse job and records when a poll last started,
 * last completed and is next due. open resets the timestamps and schedules the first run;
 * reschedule and rescheduleUnconditionally set the next due time. run calls api_.getStatus and
 * always returns a status. getHealthIssue reads the timestamps and the job's last result to
 * describe the poll's state.
 */
package com.ibm.servicestation.internal.model;

import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.MultiHealth;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.DateTimeFormat;
import com.ibm.servicestation.utils.Duration;
import com.ibm.servicestation.utils.Profile;
import com.ibm.servicestation.utils.Progress;
import com.ibm.servicestation.utils.StringHelper;

import java.lang.invoke.MethodHandles;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

public class MonitorJob extends Job
{
   static final String COPYRIGHT = //
      "Example Confidential" + //$NON-NLS-1$
            "\nTechnical Support Appliance Version 2 Release 11 Modification 0" + //$NON-NLS-1$
            "\n(C) Copyright Example Corp. 2011, 2022"; //$NON-NLS-1$

   private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

   /**
    * Epoch milliseconds, where zero means not yet set. run zeroes lastCompleted_ and
    * nextPerformance_ at start, and getHealthIssue keys on each being above zero.
    */
   private long lastStarted_;
   private long lastCompleted_;
   private long nextPerformance_;

   private final ModelApi api_;

   public MonitorJob(ModelApi api)
   {
      super("Monitor"); //$NON-NLS-1$
      api_ = api;
   }

   /**
    * Treats two statuses as equal when severity and code match, ignoring the message; a null on
    * either side counts as different.
    */
   private boolean equals(IStatus s1, IStatus s2)
   {
      if ((s1 == null) || (s2 == null))
         return false;
      if ((s1.getSeverity() != s2.getSeverity()) || (s1.getCode() != s2.getCode()))
         return false;
      return true;
   }

   public MultiHealth getHealthIssue()
   {
      MultiHealth issues = new MultiHealth("source", 0, "OK", //$NON-NLS-1$ //$NON-NLS-2$
            "labelStatusHealthOk", null); //$NON-NLS-1$
      // Severity 1 until a run has completed, then 0. Because run zeroes lastCompleted_ on entry,
      // a running job reports severity 1 and adds no result entries.
      int sev = 1;
      if (lastCompleted_ > 0)
      {
         sev = 0;
         IStatus status = getResult();
         // getResult is the last finished run's status; a multi-status contributes each of its
         // children.
         if (status != null)
         {
            if (status.isMultiStatus())
               issues.addAll(status);
            else
               issues.add(status);
         }
      }

      int state = getState();
      // While running, the start time and the elapsed time so far are shown; otherwise, once a run
      // has completed, its completion time and duration are shown.
      if (state == Job.RUNNING)
      {
         long now = System.currentTimeMillis();
         Duration d = new Duration(lastStarted_, now);
         issues.add(new Health(sev, "source", 0, //$NON-NLS-1$
               "Started: " + DateTimeFormat.Compact.format(lastStarted_), //$NON-NLS-1$
               "labelStatusStarted", StringHelper.strToArray(DateTimeFormat.Compact.format(lastStarted_)))); //$NON-NLS-1$
         issues.add(new Health(sev, "source", 0, //$NON-NLS-1$
               "Elapsed: " + DateTimeFormat.Compact.format(d), //$NON-NLS-1$
               "labelStatusElapsed", StringHelper.strToArray(DateTimeFormat.Compact.format(d)))); //$NON-NLS-1$
      }
      else if (lastCompleted_ > 0)
      {
         Duration d = new Duration(lastStarted_, lastCompleted_);
         issues.add(new Health(0, "source", 0, //$NON-NLS-1$
               "Last completed: " + DateTimeFormat.Compact.format(lastCompleted_), //$NON-NLS-1$
               "labelStatusLastCompleted", StringHelper.strToArray(DateTimeFormat.Compact //$NON-NLS-1$
                     .format(lastCompleted_))));
         issues.add(new Health(0, "source", 0, //$NON-NLS-1$
               "Last duration: " + DateTimeFormat.Compact.format(d), //$NON-NLS-1$
               "labelStatusLastDuration", StringHelper.strToArray(DateTimeFormat.Compact.format(d)))); //$NON-NLS-1$
      }
      // Shown only after reschedule sets it; run clears it, so it stays hidden during a run unless
      // the job is rescheduled meanwhile.
      if (nextPerformance_ > 0)
         issues.add(new Health(sev, "source", 0, //$NON-NLS-1$
               "Next run: " + DateTimeFormat.Compact.format(nextPerformance_), //$NON-NLS-1$
               "labelStatusNextRun", //$NON-NLS-1$
               StringHelper.strToArray(DateTimeFormat.Compact.format(nextPerformance_))));
      return issues;
   }

   /**
    * Clears all timestamps so health reflects only runs since this opening, then schedules the
    * first run after delay milliseconds.
    */
   public void open(long delay)
   {
      lastStarted_ = 0;
      lastCompleted_ = 0;
      nextPerformance_ = 0;
      reschedule(delay);
   }

   public void reschedule(long delay)
   {
      long now = System.currentTimeMillis();
      // Example: a delay of 60000 sets the next run one minute from now.
      nextPerformance_ = now + delay;
      schedule(delay);
   }

   public void rescheduleUnconditionally(long delay)
   {
      int state = getState();
      // A pending schedule is cancelled so the new delay applies; a running poll is not cancelled
      // and is left to finish.
      if (state != Job.RUNNING)
         cancel();
      reschedule(delay);
   }

   @Override
   protected IStatus run(IProgressMonitor monitor)
   {
      monitor = Progress.monitorFor(monitor);
      lastStarted_ = System.currentTimeMillis();
      // Zeroing lastCompleted_ marks the job as not completed for getHealthIssue until this run
      // ends.
      lastCompleted_ = 0;
      nextPerformance_ = 0;
      if (logger.isTraceEnabled())
         logger.trace("Monitor job started: " + this); //$NON-NLS-1$
      monitor.beginTask(getName(), IProgressMonitor.UNKNOWN);
      IStatus status = Status.OK_STATUS;
      Profile profile = new Profile();
      try
      {
         profile.open();
         Progress.checkCanceled(monitor);
         status = api_.getStatus(Progress.subMonitorFor(monitor, 1000));
         // must return a status
         if (status == null)
            status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", Messages.poll_no_status_returned); //$NON-NLS-1$
      }
      catch (OperationCanceledException e)
      {
         logger.debug(NLS.bind(Messages.job_canceled, this));
         // An OperationCanceledException thrown anywhere in the try ends the run with
         // CANCEL_STATUS.
         status = Status.CANCEL_STATUS;
      }
      catch (Exception e)
      {
         logger.error(Messages.poll_unexpected_error, e);
         status = new Status(IStatus.ERROR, "com.ibm.servicestation.core", //$NON-NLS-1$
               NLS.bind(Messages.poll_unexpected_error, e), e);
      }
      finally
      {
         profile.close();
         monitor.done();
         // Set in finally, so a failed or cancelled run still counts as completed.
         lastCompleted_ = System.currentTimeMillis();
      }

      // getResult still holds the previous run's status here, so the first run, or a change of
      // severity or code, is logged even without trace.
      if (logger.isTraceEnabled() || !equals(getResult(), status))
      {
         String s = "Poll job complete: " + status + " it took: " + profile; //$NON-NLS-1$ //$NON-NLS-2$
         // OK logs as info, WARNING as warn, and any other severity, CANCEL included, as error.
         if (status.isOK())
            logger.info(s);
         else if (status.getSeverity() == IStatus.WARNING)
            logger.warn(s);
         else
            logger.error(s);
      }
      return status;
   }
}
