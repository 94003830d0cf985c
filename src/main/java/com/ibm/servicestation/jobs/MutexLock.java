package com.ibm.servicestation.jobs;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * One lock shared by all its instances: every MutexLock conflicts with every other, so jobs
 * scheduled with a new MutexLock each still run one at a time.
 */
public class MutexLock implements ISchedulingRule {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	@Override
	public boolean contains(ISchedulingRule rule) {
		return rule instanceof MutexLock;
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		return rule instanceof MutexLock;
	}

}
