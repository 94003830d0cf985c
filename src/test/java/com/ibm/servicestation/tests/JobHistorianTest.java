/*
 * Runs short jobs under a fresh pid through the job framework, then reads their records back from
 * the historian service. The job helper builds a job that returns a fixed status, and run
 * schedules it, joins it and pauses so the end is recorded before the assertions read it. One test
 * checks the order and recorded fields over two runs. The other keeps a thread polling the last
 * entry while fifty runs complete, and checks that each run keeps its OK result.
 */
package com.ibm.servicestation.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.servicestation.jobs.AbstractJob;
import com.ibm.servicestation.jobs.IJobConstants;
import com.ibm.servicestation.jobs.IJobHistorian;
import com.ibm.servicestation.jobs.IJobHistoryEntry;

/**
 * A job with a pid that runs in the started program leaves its runs in the job historian.
 */
@RunWith(OsgiRunner.class)
public class JobHistorianTest {

	@Test
	public void runsOfAJobAreKeptNewestFirst() throws Exception {
		IJobHistorian historian = Services.get(IJobHistorian.class);
		// The nanoTime suffix gives each test its own pid, so entries left by earlier runs or
		// other tests never count toward the expected size of two.
		String pid = "test.historian." + System.nanoTime();
		run(pid, "admin", Status.OK_STATUS);
		// A short pause so the two runs do not start at the same instant before their order is
		// checked.
		Thread.sleep(5);
		// The initiator is null here; only the first run's initiator is asserted.
		run(pid, null, new Status(IStatus.ERROR, "test", "failed run"));

		List<IJobHistoryEntry> history = historian.getJobHistory(pid);
		assertEquals(2, history.size());
		IJobHistoryEntry last = historian.getLastJobHistory(pid);
		assertEquals("failed run", last.getResult().getMessage());
		// Index 0 is the newest entry: the failed run, the same one getLastJobHistory answers.
		assertEquals(last.getJobId(), history.get(0).getJobId());
		IJobHistoryEntry first = history.get(1);
		assertEquals("admin", first.getInitiator());
		assertEquals(IStatus.OK, first.getResult().getSeverity());
		assertEquals("job of " + pid, first.getJobName());
		assertNotNull(first.getPerformanceTime());
		// Completion may equal the performance time but must not come before it.
		assertTrue(!first.getCompletionTime().before(first.getPerformanceTime()));
	}

	@Test
	public void aRunThatEndsWhileItsHistoryIsReadKeepsItsResult() throws Exception {
		IJobHistorian historian = Services.get(IJobHistorian.class);
		String pid = "test.historian.read." + System.nanoTime();
		AtomicBoolean reading = new AtomicBoolean(true);
		// Polls the last entry without pause until the flag is cleared, so reads overlap the
		// moment each run's end is recorded.
		Thread reader = new Thread(() -> {
			while (reading.get()) {
				historian.getLastJobHistory(pid);
			}
		});
		reader.start();
		try {
			for (int i = 0; i < 50; i++) {
				AbstractJob job = job(pid, Status.OK_STATUS);
				job.schedule();
				job.join();
				// The job id is read from the job's properties after join and compared with the
				// last entry to tell when this run's end has been recorded.
				String id = String.valueOf(job.getProperty(IJobConstants.JOB_ID_QN));
				// Waits up to 5000 ms until the last entry is this run and has a completion time,
				// instead of a fixed sleep.
				Services.await("the end of run " + i, 5000, () -> {
					IJobHistoryEntry last = historian.getLastJobHistory(pid);
					return id.equals(last.getJobId()) && last.getCompletionTime() != null;
				});
				assertEquals(IStatus.OK, historian.getLastJobHistory(pid).getResult().getSeverity());
			}
		} finally {
			// Cleared and joined in finally so the reader thread stops even when an assertion
			// fails.
			reading.set(false);
			reader.join();
		}
	}

	private static AbstractJob job(String pid, IStatus result) {
		AbstractJob job = new AbstractJob("job of " + pid) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				return result;
			}
		};
		// The pid ties every run of these jobs to the one history the tests query.
		job.setJobPid(pid);
		return job;
	}

	private static void run(String pid, String initiator, IStatus result) throws InterruptedException {
		AbstractJob job = job(pid, result);
		job.setInitiator(initiator);
		job.schedule();
		job.join();
		Thread.sleep(200); // the historian records the end in its done() listener
	}
}
