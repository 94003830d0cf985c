/*
 * Stand-in for the discovery manager's log download provider (registered with
 * service.identifier=TADDM): it keeps a small log of its own in its bundle's data area, to which
 * init() adds a line each time a full discovery starts, and adds that log to the download.
 */
package com.ibm.servicestation.stubs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.osgi.service.component.ComponentContext;

import com.ibm.servicestation.logging.ILogDownloadProvider;

public class LogDownloadProviderStub implements ILogDownloadProvider {

	static final String LOG_NAME = "discoverymanager.log";

	private File log;

	protected void activate(ComponentContext ctx) {
		log = ctx.getBundleContext().getDataFile(LOG_NAME);
	}

	@Override
	public void init() {
		try (FileWriter w = new FileWriter(log, true)) {
			w.write(new Date() + " full discovery started\n");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void download(ZipOutputStream out) throws IOException {
		if (!log.isFile())
			return;
		out.putNextEntry(new ZipEntry("taddm/" + LOG_NAME));
		Files.copy(log.toPath(), out);
		out.closeEntry();
	}
}
