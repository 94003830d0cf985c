/*
 * Schedules two jobs of one family, each with its own MutexLock rule, and holds the first inside
 * run to show the second cannot start. It then checks that the job manager finds both by family
 * and joins them.
 */
package com.ibm.servicestation.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;

/**
 * Jobs scheduled as the admins do, each with its own new MutexLock and the admin as family, run
 * one at a time, and the job manager finds and joins them by their family.
 */
public class MutexLockTest {

	/**
	 * running counts jobs inside run, and mostRunning keeps the highest count seen.
	 */
	private final AtomicInteger running = new AtomicInteger();
	private final AtomicInteger mostRunning = new AtomicInteger();
	/**
	 * started opens when the first job enters run; release holds every job in run until the test
	 * opens it.
	 */
	private final CountDownLatch started = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);

	private class Probe extends AbstractJob {

		Probe(Object family) {
			super("probe");
			setFamily(family);
			// The rules are distinct instances, so exclusion must come from how MutexLock
			// conflicts, not from sharing one rule.
			setRule(new MutexLock());
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			mostRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
			started.countDown();
			try {
				// The result of await is ignored, so after 10 seconds the job ends OK even if it
				// was never released.
				release.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
				return Status.CANCEL_STATUS;
			}
			running.decrementAndGet();
			return Status.OK_STATUS;
		}
	}

	@Test
	public void jobsWithMutexLocksRunOneAtATime() throws Exception {
		Object admin = new Object();
		Probe first = new Probe(admin);
		Probe second = new Probe(admin);
		first.schedule();
		second.schedule();

		assertTrue(started.await(10, TimeUnit.SECONDS));
		// This gives the second job time to start if the rule failed to hold it back.
		Thread.sleep(500);
		IJobManager jm = Job.getJobManager();
		// find returns the running job and the one waiting for the rule.
		assertEquals(2, jm.find(admin).length);
		assertEquals(0, jm.find(new Object()).length);
		assertEquals(1, running.get());

		release.countDown();
		// This blocks until every job of the family has finished; a null monitor means no progress
		// reporting.
		jm.join(admin, null);
		assertEquals(1, mostRunning.get());
		assertTrue(first.getResult().isOK());
		assertTrue(second.getResult().isOK());
	}
}
