package com.ibm.servicestation.utils;

import com.ibm.servicestation.logging.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.util.Map;

/**
 * Utility for calling native (non-Java) commands
 *
 */
public class NativeCommand {

	static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";
	
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	
    private StringBuffer commandOutput_ = null;
    private String workingDirectory_ = null;
    
    private boolean clearEnvironment_ = false;
    
    private static final boolean WAIT = true;
    private static final boolean NO_WAIT = false;
    
    /**
     * Same as execWait(String) but does not return exit code.  It is up to the 
     * caller to determine how the command was executed.
     * @param command
     * @return 0 if command successfully launched, non-zero otherwise
     */
    public int exec(String command) {
        // Splits on runs of whitespace, so an argument containing spaces cannot be passed this
        // way. Leading whitespace yields an empty first token.
        String[] args = command.split("\\s+");
        return exec(args, NO_WAIT);
    }
    
    /**
     * Same as exec(String[] args) but does not return exit code.  It is up to the 
     * caller to determine how the command was executed.
     * @param args command arguments
     * @return 0 if command successfully launched, non-zero otherwise
     */
    public int exec(String[] args) {
        return exec(args, NO_WAIT);
    }
    
    /**
     * Wait for the native command to finish running.
     * @param command
     * @return the exec'd program's exit code if it successfully starts, -1 otherwise
     */
    public int execWait(String command) {
        String[] args = command.split("\\s+");
        return exec(args, WAIT);
    }
    
    /**
     * Wait for the native command to finish running.
     * @param args command arguments
     * @return the exec'd program's exit code if it successfully starts, -1 otherwise
     */
    public int execWait(String[] args) {
        return exec(args, WAIT);
    }
    
    /**
     * Actually execute the native command
     * @param args command arguments
     * @param wait should we wait for the native command to exit
     * @return the exec'd program's exit code if it successfully starts, 0 if not waiting, -1 if start fails
     */
    private int exec(String[] args, boolean wait) {
        int exitCode = -1;
        
        ProcessBuilder processBuilder = new ProcessBuilder(args);
        // Stderr is merged into stdout so one reader drains both streams, and the captured output
        // keeps them interleaved.
        processBuilder.redirectErrorStream(true);
        
        if(workingDirectory_ != null) processBuilder.directory(new File(workingDirectory_));
        
        if(clearEnvironment_) {
            Map<String,String> env = processBuilder.environment();
            // The child then starts with no environment variables at all.
            env.clear();            
        }
        
        try {
            Process process = processBuilder.start();
            // Output is read to end of stream before any wait, so even the no-wait variants block
            // until the child closes its output. Reading first also keeps the child from stalling
            // on a full pipe.
            processOutput(process);
            if(wait) {
                exitCode = process.waitFor();
            } else {
                // Here 0 only means the process started and its output was read.
                exitCode = 0;
            }
        } catch(IOException e) {
            logger.error("Command failed", e);
        } catch(InterruptedException e) {
            logger.error("Command interrupted");
        }
        
        return exitCode;
    }
    
    public void setWorkingDirectory(String workingDirectory) throws IllegalArgumentException {
        File f = new File(workingDirectory);
        // Existence is the only check made, and the path is stored only if it passes.
        if(!f.exists()) throw new IllegalArgumentException("Working directory does not exist: " + workingDirectory);
        workingDirectory_ = workingDirectory;
    }

    /**
     * Nothing turns this back off; it applies to every later run on this instance.
     */
    public void setClearEnvironment() {
        this.clearEnvironment_ = true;
    }

    /**
     * The combined stdout and stderr output for the command that was last executed
     * @return command output
     */
    public String getCommandOutput() {
        if(commandOutput_ != null) return commandOutput_.toString();
        else return null;
    }
    
    /**
     * Read stdout and stderr of an exec'd process.
     * @param process
     * @throws IOException
     */
    private void processOutput(Process process) throws IOException {
        // This is replaced only when a process starts, so if start fails the previous command's
        // output is still returned.
        commandOutput_ = new StringBuffer();
        
        String line;        
        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
        while ((line = br.readLine()) != null) {
            // Every line, including the last, ends with "\n" whatever its original line ending
            // was.
            commandOutput_.append(line + "\n");
        }
        br.close();
    }
}
