/*
 * Represents one stored inventory cleanup archive, keyed by its cleanup time in milliseconds, and
 * reads the reports held inside its zip file. Setting the cleanup time also fixes the archive's
 * location, so setCleanupTime must be called before the file, size or any report is used. The pid
 * and display name are both derived from that time. The four public report getters all funnel
 * through one private reader, which picks a zip entry by format and returns its text, or an empty
 * string when it cannot.
 */
package com.ibm.servicestation.model;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.Locations;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class InventoryCleanupArchive extends ModelObjectBase
{
	public static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private final static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Sorts newest first because the arguments are swapped in Long.compare, so an archive with
	 * time 200 comes before one with time 100.
	 */
	public static Comparator<InventoryCleanupArchive> OrderByClanupTime =
				new Comparator<InventoryCleanupArchive>() {
					@Override
					public int compare(final InventoryCleanupArchive archive1, final InventoryCleanupArchive archive2) {
						final long time0 = archive1.cleanupTime;
						final long time1 = archive2.cleanupTime;
						return Long.compare(time1, time0);
					}
			};

	/**
	 * Milliseconds since the epoch; it is both the identity and, through setCleanupTime, the
	 * source of the file name.
	 */
	private long cleanupTime;
	private File file;

	public boolean doesFileExist() {
		return file != null && file.exists() && file.isFile();
	}

	public File getFile() {
		return file;
	}

	@Override
	public String getPid() {
		return String.valueOf( getCleanupTime() );
	}

	@Override
	public String getDisplayName() {
		// A new formatter is built on each call, and it formats in the JVM's default time zone.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm z");
		return sdf.format(new Date(getCleanupTime()));
	}

	public long getCleanupTime() {
		return cleanupTime;
	}

	public long getSize() {
		// A missing file or a path that is not a regular file reports 0 rather than failing.
		return doesFileExist() ? file.length() : 0;
	}

	public void setCleanupTime(final long cleanupTime) {
		// The path is derived from the time, e.g. 1650000000000 gives 1650000000000.zip in the
		// cleanup archive directory, so the file and the time cannot disagree.
		this.file = new File(Locations.getInventoryCleanupArchiveDir(), String.valueOf(cleanupTime) + ".zip");
		this.cleanupTime = cleanupTime;
	}

	public String getJSONReport() {
		return getReport("json", false);
	}

	public String getCSVReport() {
		return getReport("csv", false);
	}

	public String getXMLReport() {
		return getReport("xml", false);
	}

	public String getTextReport(final boolean detailed) {
		return getReport("txt", detailed);
	}

	private String getReport(final String format, final boolean detailed) {
		String report = null;
		ZipFile zipFile = null;
		try {
			// open the Zip archive
			zipFile = new ZipFile( getFile() );

			// process each entry in the Zip file
			final Enumeration<? extends ZipEntry> entries = zipFile.entries();
			// Scanning stops at the first entry whose name matches, since report is then no longer
			// null.
			while (entries.hasMoreElements() && report == null) {

				// Any format other than json, csv or xml falls through to a text report, small or
				// large according to detailed.
				final boolean json = format.equals("json");
				final boolean csv = format.equals("csv");
				final boolean xml = format.equals("xml");

				// get the zip entry
				final ZipEntry entry = entries.nextElement();

				// if this is the report that the caller wants
				if (entry.getName().equals(json ? "report.json" : csv ? "report.csv" : xml ? "report.xml" :
					detailed ? "report.large.txt" : "report.small.txt")) {

					// open, read, and close the entry
					final InputStream inputStream = zipFile.getInputStream( entry );
					final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
					final InputStreamReader inputStreamReader = new InputStreamReader( bufferedInputStream, Charset.forName("UTF-8") );
					final StringBuffer stringBuffer = new StringBuffer();
					final char[] charBuffer = new char[16384];
					int numberOfCharsRead = 0;
					// Reads UTF-8 text in chunks of 16384 chars until read returns -1.
					while ((numberOfCharsRead = inputStreamReader.read(charBuffer)) > 0) {
						stringBuffer.append(charBuffer, 0, numberOfCharsRead);
					}
					inputStream.close();

					// get the entire report as one string
					report = stringBuffer.toString();
				}
			}
		} catch (final Exception e) {
			// A missing or unreadable archive, including one whose file was never set, is only
			// logged here and turns into an empty string below.
			logger.error("Cannot get Inventory Cleanup Archive Report: exeption caught.", e);
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (final Exception e) {
				}
			}
		}
		// An archive with no matching entry also yields an empty string, so callers never receive
		// null.
		if (report == null) {
			report = "";
		}
		return report;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [pid=" + pid + ", displayName=" + displayName +
						", name=" + name + ", cleanupTime=" + cleanupTime + ", file=" +
						(file != null ? file.getPath() : "null") + "]";
	}
}
