package com.ibm.servicestation.utils;

import java.io.PrintStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.osgi.framework.console.CommandInterpreter;

/**
 * Provides simple methods to support progress monitoring capabilities
 *
 */
public class Progress {

    static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";
    
    /**
     * Causes the current thread to cancel its current operation
     * @see IProgressMonitor
     */
    public static void cancelOperation() throws OperationCanceledException {
        // OperationCanceledException is unchecked, so callers need not declare it.
        throw new OperationCanceledException();
    }
    
    /**
     * Tests if the given monitor has been canceled and causes the current operation to
     * be cancelled if it has been canceled.
     * @see IProgressMonitor
     */
    public static void checkCanceled(IProgressMonitor monitor) throws OperationCanceledException {
        // monitor must not be null. Pass it through monitorFor(IProgressMonitor) first if it may
        // be.
        if (monitor.isCanceled())
            cancelOperation();
    }

    /**
     * Create a IProgressMonitor from a CommandInterpreter.  If the CommandInterpreter 
     * is null, a NullProgressMonitor is returned.
     * @param ci the CommandInterpreter object from (or null)
     * @return an IProgressMonitor that will print progress to the CommmandInterpreter, or
     * a NullProgressMonitor if ci is null
     */
    public static IProgressMonitor monitorFor(final CommandInterpreter ci) {
        if(ci == null) return new NullProgressMonitor(); 
        
        // Subclassing NullProgressMonitor keeps its cancel state and the no-op worked() and
        // done(). Only beginTask and subTask print.
        return new NullProgressMonitor() {
            private String taskName;
            private String subtaskName;
            private int totalWork;
            
            @Override
            public void beginTask(String name, int total) {
                taskName = name;
                totalWork = total;
                // For name "Backup" and total 100 this prints "--> Backup [100]".
                ci.println("--> " + taskName + " [" + totalWork + "]");
                return;
            }

            // Only records the name. Nothing is printed until the next subTask line uses it.
            public void setTaskName(String name) {
                this.taskName = name;
                return;
            }

            @Override
            public void subTask(String name) {
                this.subtaskName = name;
                // Before beginTask the task name is null, and the line reads "--> null: " followed
                // by the subtask.
                ci.println("--> " + taskName + ": " + subtaskName);
                return;
            }
        };
    }
    
    /**
     * Returns the monitor if it is not null, otherwise a NullProgressMonitor is returned
     * @param monitor the monitor to return (or null)
     * @return the given monitor, or a NullProgressMonitor if the given monitor is null
     */
    public static IProgressMonitor monitorFor(IProgressMonitor monitor) {
        if(monitor == null) return new NullProgressMonitor();
        return monitor;
    }
    
    /**
     * Returns a monitor for the given PrintStream. If the stream is null,
     * a NullProgressMonitor is returned. Useful if you want to print progress
     * to some device other than the console.
     * @param ps the PrintStream to write progress information
     * @return a monitor for the given PrintStream
     */
    public static IProgressMonitor monitorFor(final PrintStream ps) {
		if(ps == null) return new NullProgressMonitor(); 
		
		// Same output format as the CommandInterpreter monitor, written to the stream instead.
		return new NullProgressMonitor() {
		    private String taskName;
		    private String subtaskName;
		    private int totalWork;
		    
		    @Override
		    public void beginTask(String name, int total) {
		        taskName = name;
		        totalWork = total;
		        ps.println("--> " + taskName + " [" + totalWork + "]");
		        return;
		    }

		    public void setTaskName(String name) {
		        this.taskName = name;
		        return;
		    }

		    @Override
		    public void subTask(String name) {
		        this.subtaskName = name;
		        ps.println("--> " + taskName + ": " + subtaskName);
		        return;
		    }
		};
    }

    /**
     * Returns a sub-monitor of the given monitor.  If the given monitor is null, 
     * a NullProgressMonitor is returned.
     * @param monitor the monitor to divide into sub-determinate monitors (or null)
     * @param ticks amount of work to be worked out of the given monitor
     */
    public static IProgressMonitor subMonitorFor(IProgressMonitor monitor, int ticks) {
        if(monitor == null) return new NullProgressMonitor();
        // The printing monitors from monitorFor are NullProgressMonitor subclasses, so they are
        // returned unwrapped and ticks are ignored for them.
        if(monitor instanceof NullProgressMonitor) return monitor;
        // Any other monitor is wrapped in a sub-monitor that consumes ticks of it.
        return new SubProgressMonitor(monitor, ticks);
    }
}
