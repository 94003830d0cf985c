/*
 * Holds the record of one discovery run: its id, profile, initiator, server, start and end times,
 * status, run type and termination type codes, sensor log count and the scope elements it covered.
 * The scalar fields are set and read through plain accessors with no checks. The only derived
 * behavior is the lazily created scope element list, the OrderByEndTime comparator and toString.
 */
package com.ibm.servicestation.model;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DiscoveryRun extends ModelObjectBase {

	static final String COPYRIGHT = "Example Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Vendor Inc. 2011, 2022";
	/**
	 * lookupClass yields DiscoveryRun itself, so toString prints this simple name even for a
	 * subclass instance.
	 */
	private static final Class<?> MYCLASS = MethodHandles.lookup().lookupClass();
	private static final String MYCLASS_NAME = MYCLASS.getSimpleName();

	/**
	 * Times stay 0 until set.
	 */
	private long startTime_;
	private long endTime_;
    private String runId_;
    private int status_;
    private int runType_;
    private int terminationType_;
    private String profileName_;
    private String initiator_;
    private String serverId_;
    /**
     * Holds whatever count the setter was given; nothing here derives it from the logs themselves.
     */
    private int sensorLogCount_;

    /** List of scope elements. */
    private List<ScopeElement> elements_;

    /**
     * Ascending by end time: end times 200 and 100 compare positive, so the run ending at 100
     * comes first. Long.compare avoids the overflow that subtracting longs could give.
     */
    public static Comparator<DiscoveryRun> OrderByEndTime = new Comparator<DiscoveryRun>() {
        @Override
        public int compare(DiscoveryRun o1, DiscoveryRun o2) {
            long e0 = o1.endTime_;
            long e1 = o2.endTime_;
            return Long.compare(e0, e1);
        }
    };


	/**
	 * Adds a scope element to the run.
	 * 
	 * @param element
	 * 
	 */
	public void addScopeElement(ScopeElement element) {
		// The list exists only after the first add, so getScopeElements returns null for a run
		// without elements.
		if (elements_ == null) {
			elements_ = new ArrayList<ScopeElement>();
		}

		elements_.add(element);
	}

	public long getEndTime() {
		return endTime_;
	}

	public String getInitiator() {
		return initiator_;
	}

	public String getProfileName() {
		return profileName_;
	}

	/**
	 * getRunType.
	 * 
	 * @return runType
	 */
	public int getRunType() {
		return runType_;
	}

	/**
	 * getRunId.
	 * 
	 * @return runId
	 */
	public String getRunId() {
		return runId_;
	}

	public List<ScopeElement> getScopeElements() {
		// Returns the internal list itself, so a caller's changes affect this run.
		return elements_;
	}

	public int getSensorLogCount() {
		return sensorLogCount_;
	}

	public String getServerId() {
		return serverId_;
	}

	public long getStartTime() {
		return startTime_;
	}

	public int getStatus() {
		return status_;
	}

	/**
	 * getTerminationType
	 * 
	 * @return terminationType
	 */
	public int getTerminationType() {
		return terminationType_;
	}

	public void setEndTime(long endTime) {
		endTime_ = endTime;
	}

	public void setInitiator(String initiator) {
		initiator_ = initiator;
	}

	public void setProfileName(String profileName) {
		profileName_ = profileName;
	}

	public void setRunId(String runId) {
		runId_ = runId;

	}

	public void setRunType(int runType) {
		runType_ = runType;
	}

	/**
	 * Copies elements into a fresh list, so later changes to the argument are not seen. An empty
	 * argument leaves the list null, and a null argument throws NullPointerException.
	 */
	public void setScopeElements(List<ScopeElement> list) {
		elements_ = null;
		for (ScopeElement element : list) {
			addScopeElement(element);
		}
	}

	public void setSensorLogCount(int sensorLogCount) {
	    sensorLogCount_ = sensorLogCount;
	}

	public void setServerId(String serverId) {
		serverId_ = serverId;
	}

	public void setStartTime(long startTime) {
		startTime_ = startTime;
	}

	public void setStatus(int status) {
		status_ = status;
	}

	public void setTerminationType(int terminationType) {
		terminationType_ = terminationType;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(MYCLASS_NAME + " [");
		builder.append("getPid()="); //$NON-NLS-1$
		builder.append(this.getPid());
		builder.append(", getDisplayName()="); //$NON-NLS-1$
		builder.append(this.getDisplayName());
		builder.append(", getName()="); //$NON-NLS-1$
		builder.append(this.getName());
		builder.append(", getStatus()="); //$NON-NLS-1$
		builder.append(this.getStatus());
		builder.append(", getRunType()="); //$NON-NLS-1$
		builder.append(this.getRunType());
		builder.append(", getTerminationType()="); //$NON-NLS-1$
		builder.append(this.getTerminationType());
		builder.append(", getRunId()="); //$NON-NLS-1$
		builder.append(this.getRunId());
		builder.append(", getProfileName()="); //$NON-NLS-1$
		builder.append(this.getProfileName());
		builder.append(", getInitiator()="); //$NON-NLS-1$
		builder.append(this.getInitiator());
		builder.append(", getServerId()="); //$NON-NLS-1$
		builder.append(this.getServerId());
		builder.append(", getStartTime()="); //$NON-NLS-1$
		builder.append(this.getStartTime());
		builder.append(", getEndTime()="); //$NON-NLS-1$
		builder.append(this.getEndTime());
		builder.append(", getSensorLogCount()="); //$NON-NLS-1$
		builder.append(this.getSensorLogCount());
		builder.append("]"); //$NON-NLS-1$
		return builder.toString();
	}
}
