/*
 * Drives the running TsahelpJob by hand to check two things. A run on a day other than the
 * recorded one updates the stored date and sets the support user's password with sudo passwd. A
 * second run on the same day does nothing. The test waits for the job, sets the recorded date back
 * to 01/01/2000, wakes the job and waits for its done event, then checks the stored date and the
 * text the run appended to sudo.log. The stored date is put back afterwards.
 */
package com.ibm.servicestation.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.servicestation.connectivity.IEntityIdProvider;
import com.ibm.servicestation.internal.tsahelp.TsahelpJob;
import com.ibm.servicestation.internal.tsahelp.TsahelpPasswordGenerator;
import com.ibm.servicestation.internal.tsahelp.TsahelpProperties;

/**
 * The support user's password, set by the daily job of the running appliance through sudo passwd
 * (recorded by the sudo stand-in in target/sudo.log): once on a new day, not again that day.
 */
@RunWith(OsgiRunner.class)
public class TsahelpTest {

	/**
	 * Polls the job manager for about 20 seconds (200 tries, 100 ms apart) until the job is known.
	 */
	private static Job job() throws Exception {
		for (int i = 0; i < 200; i++) {
			for (Job job : Job.getJobManager().find(null)) {
				if (job instanceof TsahelpJob)
					return job;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No TsahelpJob");
	}

	/**
	 * Wakes the sleeping job up, as its timer does, and waits for the run to end.
	 */
	private static void runNow(Job job) throws Exception {
		// Waits up to about 20 seconds for the SLEEPING state, because wakeUp only acts on a
		// sleeping job.
		for (int i = 0; job.getState() != Job.SLEEPING; i++) {
			if (i == 200)
				fail("Job not sleeping: " + job.getState());
			Thread.sleep(100);
		}
		CountDownLatch done = new CountDownLatch(1);
		IJobChangeListener listener = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				done.countDown();
			}
		};
		// The listener is added before wakeUp, so a run that ends at once is not missed.
		job.addJobChangeListener(listener);
		try {
			job.wakeUp();
			assertTrue("Job did not run", done.await(20, TimeUnit.SECONDS));
		} finally {
			job.removeJobChangeListener(listener);
		}
	}

	@Test
	public void thePasswordIsSetOnceADay() throws Exception {
		Job job = job();
		// sudo.log sits beside the folder named by the bundles property.
		File log = new File(new File(System.getProperty("bundles")).getAbsoluteFile().getParentFile(), "sudo.log");
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String before = TsahelpProperties.getLastPasswordUpdate();
		try {
			TsahelpProperties.updateLastPasswordUpdate("01/01/2000");
			long size = log.length();
			// The date is taken before the run and checked after it, so a run that crosses
			// midnight GMT still matches one of the two days.
			String dayBefore = format.format(new Date());
			runNow(job);
			String today = TsahelpProperties.getLastPasswordUpdate();
			assertTrue(today, today.equals(dayBefore) || today.equals(format.format(new Date())));
			String password = TsahelpPasswordGenerator.generatePassword(Services.get(IEntityIdProvider.class).getEntityId(), today);
			// Only the text appended since the recorded size is searched.
			String added = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).substring((int) size);
			assertTrue(added, added.contains("/usr/bin/passwd tsahelp <<< " + password + " " + password + " "));

			size = log.length();
			runNow(job);
			assertEquals(today, TsahelpProperties.getLastPasswordUpdate());
			// An unchanged log length shows that the second run wrote nothing to sudo.log.
			assertEquals(size, log.length());
		} finally {
			// A missing previous value is restored as an empty string.
			TsahelpProperties.updateLastPasswordUpdate(before == null ? "" : before);
		}
	}
}
