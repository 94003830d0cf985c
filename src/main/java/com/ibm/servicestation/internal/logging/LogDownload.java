package com.ibm.servicestation.internal.logging;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.logging.ILogDownload;
import com.ibm.servicestation.logging.ILogDownloadProvider;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.logging.LoggingException;
import com.ibm.servicestation.utils.FileExporter;
import com.ibm.servicestation.utils.Locations;
import com.ibm.servicestation.utils.Profile;
import com.ibm.servicestation.utils.Progress;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Default implementation for the <code>ILogDownload</code> interface that packs
 * the logs of all registered log download providers plus the service station
 * and Liberty server logs.
 */
public class LogDownload implements ILogDownload, ILogDownloadProvider {
	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022";
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Running total, in megabytes, of the files offered to the FFDC and state exporters. It is
	 * reset on each download(out); the state limit is checked only against the part added by the
	 * state exporter.
	 */
	private double fileSizeCount = 0;

	/**
	 * Set by activate and cleared by deactivate. checkAlive refuses downloads while this is false.
	 */
	private boolean alive;
	/**
	 * Progress units per provider. With 3 providers the task totals 3000.
	 */
	private static final int WORK = 1000;

	protected void activate(ComponentContext ctx) {

		alive = true;
		Dictionary<?, ?> props = ctx.getProperties();

		if (logger.isDebugEnabled())
			logger.debug(NLS.bind(Messages.service_activate, this, props));
	}

	protected final void checkAlive() {
		if (!alive) {
			throw new IllegalStateException(NLS.bind(Messages.no_service, this));
		}
	}

	protected void deactivate(ComponentContext ctx) {
		if (logger.isDebugEnabled())
			logger.debug(NLS.bind(Messages.service_deactivate, this));

		alive = false;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ibm.servicestation.logging.ILogDownload#downloadLogs(org.eclipse.
	 * core.runtime.IProgressMonitor, java.util.zip.ZipOutputStream)
	 */
	@Override
	public void downloadLogs(IProgressMonitor monitor, ZipOutputStream out)
			throws LoggingException, OperationCanceledException {
		checkAlive();
		if (logger.isDebugEnabled())
			logger.debug(Messages.log_download_begin);

		IProgressMonitor progress = Progress.monitorFor(monitor);
		Profile profile = new Profile();
		// The profile is always closed and the monitor always marked done, even on failure or
		// cancel. The end message is logged only when no exception escaped.
		try {
			profile.open();
			download(progress, out);
		} finally {
			profile.close();
			progress.done();
		}
		if (logger.isDebugEnabled())
			logger.debug(NLS.bind(Messages.log_download_end, profile));
	}

	@Override
	public void init() {
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ibm.servicestation.logging.ILogDownloadProvider#download(java.util.
	 * zip.ZipOutputStream)
	 */
	@Override
	public void download(ZipOutputStream out) throws IOException {
		// size limits apply to each download separately
		fileSizeCount = 0;

		// pack $SERVICE_STATION_HOME/logs folder
		File logs = Locations.getLogsDir();
		FileExporter exporter = new FileExporter(out, "logs", logs.getPath(), true); //$NON-NLS-1$
		exporter.export(logs);

		/*
		 * Pack Liberty server logs exclude rollover files messages_*.log or
		 * messages_*.txt
		 */
		Pattern roPattern = Pattern.compile("^(?!messages_)");
		File libertyLogs = Locations.getLibertyServerLogsDir();
		FileExporter libertyLogsExporter = new FileExporter(out, "logs/libertyserver/logs", libertyLogs.getPath(), //$NON-NLS-1$
				false) {
			@Override
			public boolean accept(File file) {
				String name = file.getName();
				Matcher matcher = roPattern.matcher(name);
				// find() matches anywhere in the name. Names with no match are treated as rollover
				// files and skipped.
				if (!matcher.find()) {
					if (logger.isDebugEnabled())
						logger.debug(NLS.bind("File: {0} excluded from download, rollover log", file));

					return false;
				}
				return super.accept(file);
			}
		};

		libertyLogsExporter.export(libertyLogs);

		File ffdcLibertyLogs = Locations.getLibertyServerFFDCLogsDir();
		FileExporter ffdcLibertyLogsExporter = new FileExporter(out, "logs/libertyserver/logs/ffdc", //$NON-NLS-1$
				ffdcLibertyLogs.getPath(), false) {
			@Override
			public boolean accept(File file) {

				// Sizes are counted in fractional megabytes. The total
				// grows even for rejected files and never shrinks, so after the limit every later
				// file is rejected.
				fileSizeCount += file.length() / (1024.0 * 1024);
				if (fileSizeCount <= 100) {
					return super.accept(file);
				} else {
					return false;
				}
			}
		};
		ffdcLibertyLogsExporter.export(ffdcLibertyLogs);
		final double ffdcSizeCount = fileSizeCount;

		File libertyServerStateLogs = Locations.getLibertyServerStateLogsDir();
		FileExporter libertyServerStateLogsExporter = new FileExporter(out, "logs/libertyserver/logs/state", //$NON-NLS-1$
				libertyServerStateLogs.getPath(), false) {
			@Override
			public boolean accept(File file) {

				fileSizeCount += file.length() / (1024.0 * 1024);
				// The FFDC files counted above are left out of this limit.
				if (fileSizeCount - ffdcSizeCount <= 20) {
					return super.accept(file);
				} else {
					return false;
				}

			}
		};
		libertyServerStateLogsExporter.export(libertyServerStateLogs);

	}

	private void download(IProgressMonitor progress, ZipOutputStream out)
			throws LoggingException, OperationCanceledException {
		// get log download providers
		ServiceTracker<ILogDownloadProvider, ILogDownloadProvider> st = new ServiceTracker<ILogDownloadProvider, ILogDownloadProvider>(
				Activator.context, ILogDownloadProvider.class.getName(), null);
		st.open();
		try {
			List<ILogDownloadProvider> providers = new ArrayList<ILogDownloadProvider>();
			Object[] services = st.getServices();
			if (services == null || services.length == 0) {
				logger.warn(Messages.log_download_no_providers_found);
			} else {
				for (Object service : services) {
					providers.add((ILogDownloadProvider) service);
				}
			}

			// This instance is added last, so its logs follow the other providers' logs. It is
			// added even when no other provider was found.
			providers.add(this);

			// for each provider get and add files into zip
			progress.beginTask(Messages.log_download_task, WORK * providers.size());
			for (ILogDownloadProvider provider : providers) {
				// Cancellation is checked only between providers. The exception still passes
				// through the finally blocks below.
				Progress.checkCanceled(progress);

				try {
					provider.download(out);
				} catch (Exception e) {
					logger.error(NLS.bind(Messages.log_download_unexpected_provider_error, e, provider));
				} finally {
					progress.worked(WORK);
				}
			}
		} finally {
			// The tracker is closed and the task ended however the loop exits.
			st.close();
			progress.done();
		}
	}
}
