package com.ibm.servicestation.utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Helper class to read output streams from any spawned processes. Must call
 * {@link #waitFor()} to assure all data is read before exiting.
 * <p>
 * The static exec methods call Runtime.getRuntime().exec()
 * <p>
 * At any time, you may check exec.getProcess().exitValue() to see if the process has
 * completed. Once the process has finished, the input streams' thread or threads
 * will end.
 */
public class ProcessExec {

	static final String COPYRIGHT = "Acme Confidential\n" //$NON-NLS-1$
			+ "Technical Support Appliance Version 2 Release 9 Modification 0\n" //$NON-NLS-1$
			+ "(C) Copyright Acme Works 2011, 2021"; //$NON-NLS-1$

	/**
	 * Input stream handler class.
	 */
	public interface Handler {

		/**
		 * Handler for each line string in the input stream.
		 * @param line each string read from the input stream
		 */
		public void next(String line);
	}

	/**
	 * Thread to consume the input stream, exits when stream is closed.
	 */
	private class StreamThread extends Thread {
		
		private InputStream is;
		private Handler handler;
				
		private StreamThread(InputStream is, Handler handler)
		{
			this.is = is;
			this.handler = handler;
		}

		@Override
		public void run() {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(is));
				String line = null;
				// readLine strips the line terminator (\n, \r or \r\n) and decodes with the
				// platform default charset; end of stream ends the loop.
				while ((line = br.readLine()) != null)
					handler.next(line);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
	
	/**
	 * Create a new process, does not wait for it to complete.
	 * Use {@link #waitFor()} to wait for completion.
	 * @param cmd system command to execute
	 * @return ProcessExec for the new process
	 * @throws IOException 
	 */
	public static ProcessExec exec(String cmd) throws IOException {
		return new ProcessExec(Runtime.getRuntime().exec(cmd));
	}
	
	/**
	 * Create a new process, does not wait for it to complete.
	 * Use {@link #waitFor()} to wait for completion.
	 * @param cmd system command line to execute
	 * @return ProcessExec for the new process
	 * @throws IOException 
	 */
	public static ProcessExec exec(String cmd[]) throws IOException {
		return new ProcessExec(Runtime.getRuntime().exec(cmd));
	}
	
	/**
	 * Create with existing spawned process.
	 * @param process
	 */
	public ProcessExec(Process process)
	{
		this.process = process;
	}
	/**
	 * @return the process
	 */
	public Process getProcess() {
		return process;
	}
	/**
	 * @return the stderrHandler
	 */
	public Handler getStderrHandler() {
		return stderrHandler;
	}
	/**
	 * Get process input stream, wraps process.getOutputStream().
	 * @return the stdinStream
	 */
	public BufferedOutputStream getStdinStream() {
		// Created once and reused, so every call returns the same buffered stream.
		if (stdin == null)
			stdin = new BufferedOutputStream(process.getOutputStream());
		return stdin;
	}
	/**
	 * @return the stdoutHandler
	 */
	public Handler getStdoutHandler() {
		return stdoutHandler;
	}
	/**
	 * Define handler for stderr, must be set before {@link #waitFor()}.
	 * @param stderrHandler the stderrHandler to set
	 */
	public void setStderrHandler(Handler stderrHandler) {
		this.stderrHandler = stderrHandler;
	}
	/**
	 * Define handler for stdout, must be set before {@link #waitFor()}.
	 * @param stdoutHandler the stdoutHandler to set
	 */
	public void setStdoutHandler(Handler stdoutHandler) {
		this.stdoutHandler = stdoutHandler;
	}
	
	/**
	 * Wait for the process to finish, consuming both streams; lines without a handler are discarded.
	 * @see Process#waitFor()
	 * @return exit value of the process.
	 * @throws InterruptedException
	 */
	public int waitFor() throws InterruptedException {
		// Reader threads start only here, so a handler is used only if it was set before this
		// call; a stream without a handler is read and its lines discarded. Handlers run on these
		// threads, and stdout and stderr handlers may run at the same time.
		stderr = new StreamThread(process.getErrorStream(),stderrHandler != null ? stderrHandler : DISCARD);
		stderr.start();
		stdout = new StreamThread(process.getInputStream(),stdoutHandler != null ? stdoutHandler : DISCARD);
		stdout.start();
		// Returning from Process.waitFor does not mean every line was delivered; the joins below
		// let each reader thread drain its stream before the exit value is returned.
		int retval = process.waitFor();
		if (stdout != null)
		{
			try
			{
				// An exception while joining is ignored, so an interrupt here returns without
				// waiting for the remaining lines.
				stdout.join();
			}
			catch (Exception e)
			{
			}
		}
		if (stderr != null)
		{
			try
			{
				stderr.join();
			}
			catch (Exception e)
			{
			}
		}
		// Stdin is closed only after the process has exited, and only if getStdinStream was
		// called.
		if (stdin != null)
		{
			try {
				stdin.close();
			} catch (IOException e) {
			}
		}
		return retval;
	}

	/**
	 * Construction leaves the new process running.
	 * Use {@link #waitFor()} to wait for completion, which is always required
	 * to get the stdout and stderr streams.
	 */
	private Process process;
	private Handler stderrHandler;
	private BufferedOutputStream stdin;
	private Handler stdoutHandler;
	private StreamThread stderr;
	private StreamThread stdout;
	private static final Handler DISCARD = new Handler() {
		public void next(String line) {
		}
	};
	
}
