package com.ibm.servicestation.inventory;

import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.internal.inventory.ICAContentHandler;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.ZipUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.invoke.MethodHandles;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ICAProcessor {

	////////////////////////////////////////////////////////////
	// ****************** Constants and Fields
	////////////////////////////////////////////////////////////

	// The copyright
	public static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	// Logger for this class
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	// System-specific end-of-line property.
	private static final String EOL = System.getProperty("line.separator");

	// Date pattern used for <code>SimpleDateFormat</code> objects.
	public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm z";

	// Names of the file collecting Computer System information in JSON format.
	public static final String FILENAME_JSON_REPORT = "report.json";

	// Names of the file collecting Computer System information in CSV format.
	public static final String FILENAME_CSV_REPORT = "report.csv";

	// Names of the file collecting Computer System information in XML format.
	public static final String FILENAME_XML_REPORT = "report.xml";

	// Names of the file collecting Computer System multi-line information in TXT
	// format.
	public static final String FILENAME_TXT_SMALL_REPORT = "report.small.txt";

	// Names of the file collecting Computer System detailed multi-line
	// information in TXT format.
	public static final String FILENAME_TXT_LARGE_REPORT = "report.large.txt";

	// Name of the array containing Computer System properties in the
	// JSON-formatted report.
	public static final String JSON_REPORT_ARRAY_NAME = "report";

	// Name for objects containing Computer System property friendly names.
	public static final String JSON_FRIENDLY_NAMES = "friendlyNames";

	// Collections of escape sequences for strings requiring escaping.
	private static final Map<Character, String> jsonEscapeSeq = new HashMap<Character, String>();
	private static final Map<Character, String> csvEscapeSeq = new HashMap<Character, String>();
	private static final Map<Character, String> xmlEscapeSeq = new HashMap<Character, String>();

	// List and Map of properties common to most types of Computer Systems.
	private static final List<String> basicProperties = new ArrayList<String>();
	private static final Map<String, String> friendlyNames = new HashMap<String, String>();

	// Initialize all static collections.
	static {

		// Initialize the collection of strings requiring escaping in JSON,
		// mapping each one to its corresponding escape sequence.
		jsonEscapeSeq.put(Character.valueOf('\n'), "\\n");
		jsonEscapeSeq.put(Character.valueOf('\r'), "\\r");
		jsonEscapeSeq.put(Character.valueOf('\t'), "\\t");
		jsonEscapeSeq.put(Character.valueOf('\\'), "\\\\");
		jsonEscapeSeq.put(Character.valueOf('\''), "'");
		jsonEscapeSeq.put(Character.valueOf('\"'), "\\\"");

		// Initialize the collection of strings requiring escaping in CSV,
		// mapping each one to its corresponding escape sequence.
		csvEscapeSeq.put(Character.valueOf('\"'), "\"\"");

		// Initialize the collection of strings requiring escaping in XML,
		// mapping each one to its corresponding escape sequence.
		xmlEscapeSeq.put(Character.valueOf('\n'), "&#xA;");
		xmlEscapeSeq.put(Character.valueOf('\r'), "&#xD;");
		xmlEscapeSeq.put(Character.valueOf('\t'), "&#x9;");
		xmlEscapeSeq.put(Character.valueOf('\''), "&apos;");
		xmlEscapeSeq.put(Character.valueOf('\"'), "&quot;");
		xmlEscapeSeq.put(Character.valueOf('<'), "&lt;");
		xmlEscapeSeq.put(Character.valueOf('>'), "&gt;");
		xmlEscapeSeq.put(Character.valueOf('&'), "&amp;");

		// Initialize the list of strings pertaining to the property names of
		// those Computer System properties common to most Computer Systems.
		basicProperties.add("cleanedUp");
		basicProperties.add("lastModified");
		basicProperties.add("displayName");
		basicProperties.add("name");
		basicProperties.add("type");
		basicProperties.add("xsi:type");
		basicProperties.add("manufacturer");
		basicProperties.add("model");
		basicProperties.add("serialNumber");
		basicProperties.add("scope");
		basicProperties.add("contextIp");

		// Friendly names pair with basicProperties by position. With three names, only cleanedUp,
		// lastModified and displayName get one. Extra names beyond the eleven properties are
		// ignored.
		for( String friendlyName : Messages.ica_friendly_names.split("\\s*,\\s*") ) {
			if( friendlyNames.size() < basicProperties.size() ) {
				friendlyNames.put(basicProperties.get(friendlyNames.size()),friendlyName);
			}
		}
	}

	////////////////////////////////////////////////////////////
	// ****************** Methods
	////////////////////////////////////////////////////////////

	// Generates and returns an object containing property friendly names.
	public static String getJSONFriendlyNames() {

		StringBuffer json = new StringBuffer();

		// Friendly names are on an object (Map) whose keys and values are
		// property identifiers and their corresponding friendly names.

		json.append('{');

		// HashMap order is unspecified, so the key order of this object may vary.
		for( Map.Entry<String,String> entry : friendlyNames.entrySet() ) {

			// The buffer starts as "{", so a length above 1 means an entry was already written and
			// a comma is needed.
			if( json.length() > 1 ) {
				json.append(',');
			}
			json.append("\""+escapeString(entry.getKey(),jsonEscapeSeq)+"\":\""+
				escapeString(entry.getValue(),jsonEscapeSeq)+"\"");
		}
		json.append('}');

		return json.toString();
	}

	// Generates and returns the CSV formatted header using friendly names.
	public static String getCSVHeader() {

		StringBuffer result = new StringBuffer();
		boolean hasFriendlyName;

		for( String key : basicProperties ) {

			hasFriendlyName = friendlyNames.containsKey(key);

			// Each field adds at least two quote characters, so after the first field the length
			// always exceeds 1.
			if( result.length() > 1 ) {
				result.append(',');
			}

			result.append("\""+escapeString((hasFriendlyName?friendlyNames.get(key):""),csvEscapeSeq)+"\"");
		}
		result.append(EOL);

		return result.toString();
	}

	// Generates a JSON, a CSV, an XML, and a TXT file report for all the Computer
	// Systems present in the passed Inventory Cleanup Archive assumed to already
	// contain at least one XML file.
	//
	// The success of the generation of this report is returned as a boolean.
	//
	// No exceptions are expected to be thrown from this method, which deletes its
	// newly created report files if it returns <code>false</code>.
	//
	private static boolean generateReports(final File icaDir) {

		boolean success = true;

		success = (icaDir != null) && icaDir.exists() && icaDir.isDirectory();

		if( !success ) {
			logger.error("Cannot generate reports: Inventory Cleanup Archive is not a valid directory.");
		}

		if( success ) {

			long cleanedUpTime = 0;
			List<Map<String,String>> computerSystems = new ArrayList<Map<String,String>>();
			HashMap<String,Map<String,String>> computerSystemsByGUID = new HashMap<String,Map<String,String>>();
			String formattedCleanedUpTime = "";
			// The listing is taken before the report files are created, so a freshly written
			// report.xml is not parsed as input.
			File[] icaFiles = icaDir.listFiles();
			File jsonReport = new File(icaDir,FILENAME_JSON_REPORT);
			File csvReport = new File(icaDir,FILENAME_CSV_REPORT);
			File xmlReport = new File(icaDir,FILENAME_XML_REPORT);
			File txtSmallReport = new File(icaDir,FILENAME_TXT_SMALL_REPORT);
			File txtLargeReport = new File(icaDir,FILENAME_TXT_LARGE_REPORT);
			Set<File> reportFiles = new HashSet<File>();
			Map<File,OutputStreamWriter> reportWriters = new HashMap<File,OutputStreamWriter>();
			InputStreamReader inputStreamReader = null;
			SimpleDateFormat simpleDateFormatter = new SimpleDateFormat(DATE_PATTERN);
			String xmlRootTag = "InventoryCleanupArchive";

			// Add the report file names (paths) to the set.
			reportFiles.add(jsonReport);
			reportFiles.add(csvReport);
			reportFiles.add(xmlReport);
			reportFiles.add(txtSmallReport);
			reportFiles.add(txtLargeReport);

			// The folder name is expected to be the cleanup time in milliseconds.
			try {
				// A non-numeric folder name falls back to the current time, so the report
				// timestamp is then the generation time.
				cleanedUpTime = Long.parseLong(icaDir.getName());
			} catch( NumberFormatException nfe ) {
				cleanedUpTime = System.currentTimeMillis();
			}
			formattedCleanedUpTime = simpleDateFormatter.format(new Date(cleanedUpTime));

			// Any exception, including parse errors in a single XML file, fails the whole
			// generation.
			try {

				// Create the common output streams and writers.
				for( File reportFile : reportFiles ) {

					FileOutputStream fileOutputStream = new FileOutputStream(reportFile);
					BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
					OutputStreamWriter outputStreamWriter = new OutputStreamWriter(bufferedOutputStream,Charset.forName("UTF-8"));

					reportWriters.put(reportFile,outputStreamWriter);
				}

				// Write the initial content to the various streams.
				reportWriters.get(jsonReport).write("{\""+JSON_REPORT_ARRAY_NAME+"\":[");
				reportWriters.get(csvReport).write(getCSVHeader());
				reportWriters.get(xmlReport).write("<"+xmlRootTag+" cleanupTime=\""+formattedCleanedUpTime+"\">");

				// Read the contents of all XML files, collecting their Computer Systems.
				for( File icaFile : icaFiles ) {

					// The extension check is case-insensitive, so "DATA.XML" is parsed too.
					// Non-XML files are skipped but still end up in the zip.
					if( !icaFile.getName().toLowerCase().endsWith(".xml") ) {
						continue;
					}

					FileInputStream fileInputStream = null;
					BufferedInputStream bufferedInputStream = null;

					fileInputStream = new FileInputStream(icaFile);
					bufferedInputStream = new BufferedInputStream(fileInputStream);
					inputStreamReader = new InputStreamReader(bufferedInputStream,Charset.forName("UTF-8"));

					SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
					SAXParser saxParser = null;
					XMLReader xmlReader = null;
					InputSource inputSource = new InputSource(inputStreamReader);
					ICAContentHandler icaContentHandler = new ICAContentHandler(formattedCleanedUpTime);

					saxParserFactory.setNamespaceAware(true);
					// Do not resolve external entities or DTDs.
					saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities",false);
					saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
					saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
					saxParser = saxParserFactory.newSAXParser();
					xmlReader = saxParser.getXMLReader();
					xmlReader.setContentHandler(icaContentHandler);
					xmlReader.parse(inputSource);

					// Each reader is closed before the next file is opened. It is then nulled so
					// that finally only closes the one left open when a parse throws.
					inputStreamReader.close();
					inputStreamReader = null;

					// If Computer Systems are successfully parsed from a given
					// XML file, keep track of them for later use.
					if( icaContentHandler.getComputerSystemCount() > 0 ) {
						computerSystems.addAll(icaContentHandler.getComputerSystems());
					}
				}

				// When multiple Computer Systems share the same GUID property value,
				// combine them into a single Computer System.
				if( computerSystems.size() > 0 ) {

					for( Map<String,String> computerSystem : computerSystems ) {

						String guid = computerSystem.get("guid");

						// Computer Systems without a "guid" property are dropped here and appear
						// in none of the reports.
						if( guid != null ) {

							if( computerSystemsByGUID.containsKey(guid) ) {

								Map<String,String> existing = computerSystemsByGUID.get(guid);

								// The first Computer System seen for a GUID wins. Later ones only
								// fill properties that are absent, null (an empty element) or
								// empty there. For example, {model:""} merged with
								// {model:"X1", scope:"a"} gives {model:"X1", scope:"a"}. Which one
								// comes first depends on the file listing order and the parser's
								// order.
								for( String propertyName : computerSystem.keySet() ) {

									if( !existing.containsKey(propertyName) ||
										existing.get(propertyName) == null ||
										existing.get(propertyName).length() == 0 ) {

										existing.put(propertyName,computerSystem.get(propertyName));
									}
								}

							} else {
								computerSystemsByGUID.put(guid,computerSystem);
							}
						}
					}
				}

				// Persist all the adequately-formatted Computer System descriptions
				// to the various report streams/writers.
				reportWriters.get(jsonReport).write(serializedComputerSystems(computerSystemsByGUID,"json",false));
				reportWriters.get(csvReport).write(serializedComputerSystems(computerSystemsByGUID,"csv",false));
				reportWriters.get(xmlReport).write(serializedComputerSystems(computerSystemsByGUID,"xml",false));
				reportWriters.get(txtSmallReport).write(serializedComputerSystems(computerSystemsByGUID,"txt",false));
				reportWriters.get(txtLargeReport).write(serializedComputerSystems(computerSystemsByGUID,"txt",true));
				// Closing the array before appending the names gives
				// {"report":[{...},{...}],"friendlyNames":{...}}.
				reportWriters.get(jsonReport).write("],\""+JSON_FRIENDLY_NAMES+"\":"+getJSONFriendlyNames()+"}");
				reportWriters.get(xmlReport).write("</"+xmlRootTag+">");

				logger.debug("Inventory Cleanup Archive Report generation succeeded ("+computerSystemsByGUID.size()+" Computer Systems).");

			} catch( Exception e ) {
				logger.error("Reports generation failed due to exception: "+e.getClass().getSimpleName()+" ("+e.getMessage()+").",e);
				success = false;
			} finally {

				// Close all opened streams.
				if( inputStreamReader != null ) {
					try {
						inputStreamReader.close();
					} catch( Exception e ) {
						// Intentionally ignored.
					}
				}

				for( Map.Entry<File,OutputStreamWriter> entry : reportWriters.entrySet() ) {

					if( entry != null && entry.getValue() != null ) {
						// Flushing before closing pushes the buffered bytes through the writer and
						// both buffered streams.
						try {
							entry.getValue().flush();
							entry.getValue().close();
						} catch( Exception e ) {
							// A failed flush or close leaves the report incomplete.
							success = false;
						}
					}
				}

				// Delete report files when the operation has not been successful.
				if( !success ) {
					for( File reportFile : reportFiles ) {
						try {
							reportFile.delete();
						} catch( Exception e ) {
							// Intentionally ignored.
						}
					}
				}
			}
		}

		return success;
	}

	// Serializes all the passed Computer Systems in the given format.
	private static String serializedComputerSystems(final Map<String,Map<String,String>> computerSystems,
		String format, boolean detailed) {

		String result = null;
		boolean json = (format != null) && format.equals("json");
		boolean csv = (format != null) && format.equals("csv");
		boolean xml = (format != null) && format.equals("xml");

		// A null map yields an empty body for structured formats and a notice for TXT. Any
		// unrecognised format falls through to TXT in serializeComputerSystem.
		if( computerSystems == null ) {

			if( json ) {
				result = "";
			} else if( csv ) {
				result = "";
			} else if( xml ) {
				result = "";
			} else {
				result = "*** Inventory Cleanup Archive XML couldn't be parsed ***";
			}

		} else {

			// Concatenate the serialized Computer Systems; JSON objects are
			// comma-separated.

			StringBuilder serializedCompSystems = new StringBuilder();

			for( String guid : computerSystems.keySet() ) {
				Map<String,String> computerSystem = computerSystems.get(guid);
				// Each serialized object is at least "{}", so the length check adds commas only
				// between objects.
				if( json && serializedCompSystems.length() > 1 ) {
					serializedCompSystems.append(',');
				}
				serializedCompSystems.append(serializeComputerSystem(computerSystem,format,detailed));
			}
			result = serializedCompSystems.toString();
		}

		return result;
	}

	// Generates and returns a JSON, CSV, XML or TXT formatted string that represents the
	// passed Computer System property map.
	private static String serializeComputerSystem(final Map<String,String> compSysMap, String format, boolean detailed) {

		StringBuffer result = new StringBuffer();
		boolean json = (format != null) && format.equals("json");
		boolean csv = (format != null) && format.equals("csv");
		boolean xml = (format != null) && format.equals("xml");
		String tab = "  ";
		Set<String> sortedNames = new TreeSet<String>();
		String xmlRootTag = "ComputerSystem";

		sortedNames.addAll(compSysMap.keySet());

		if( json ) {

			result.append('{');
			// Keys come out alphabetically, not in basicProperties order. Without "detailed" only
			// basic properties are written, so "guid" is omitted.
			for( String key : sortedNames ) {

				if( !basicProperties.contains(key) && !detailed ) {
					continue;
				}

				if( result.length() > 1 ) {
					result.append(',');
				}

				result.append("\""+escapeString(key,jsonEscapeSeq)+"\":\""+
					escapeString(compSysMap.get(key),jsonEscapeSeq)+"\"");
			}
			result.append('}');

		} else if( csv ) {

			// CSV always uses basicProperties order so columns line up with getCSVHeader, whatever
			// "detailed" is. Missing or null values become "".
			for( String key : basicProperties ) {

				boolean hasProperty = compSysMap.containsKey(key) && compSysMap.get(key) != null;

				if( result.length() > 1 ) {
					result.append(',');
				}

				result.append("\""+escapeString((hasProperty?compSysMap.get(key):""),csvEscapeSeq)+"\"");
			}
			result.append(EOL);

		} else if( xml ) {

			result.append("<"+xmlRootTag+">");
			result.append(EOL);
			for( String key : sortedNames ) {

				// XML keeps "guid" even when not detailed, unlike the JSON and CSV outputs.
				if( basicProperties.contains(key) || ("guid".equals(key)) || detailed ) {
					result.append(tab);
					result.append("<property name=\""+escapeString(key,xmlEscapeSeq)+
						"\" value=\""+escapeString(compSysMap.get(key),xmlEscapeSeq)+"\"/>");
					result.append(EOL);
				}
			}
			result.append("</"+xmlRootTag+">");
			result.append(EOL);

		} else /*TXT*/ {

			int maxLength = 0;
			String formatArg = null;

			// The column width is the longest friendly name. With a longest name of 13 chars the
			// format is "%-13s : %s". Longer raw keys simply overflow the column.
			for( Map.Entry<String,String> entry : friendlyNames.entrySet() ) {

				if( maxLength < entry.getValue().length() ) {
					maxLength = entry.getValue().length();
				}
			}
			formatArg = "%-"+maxLength+"s : %s";
			result.append("============================================================"+EOL+
				compSysMap.get("name")+EOL+compSysMap.get("xsi:type")+EOL+
				"============================================================"+EOL+EOL);

			// Print popular Computer System properties first.
			for( int pass = 0; pass < 2; pass++ ) {

				boolean basic = pass == 0;

				// Pass 1, covering all remaining properties, runs only for the detailed report.
				if( (basic) || detailed ) {

					for( String key : (basic ? basicProperties : sortedNames) ) {

						String friendlyName = friendlyNames.get(key);
						boolean hasFriendlyName = friendlyName != null;
						String name = hasFriendlyName ? friendlyName : key;

						// Keys without a friendly name get a capitalised first letter, for example
						// "guid" becomes "Guid".
						if( !hasFriendlyName && name.length() > 0 && Character.isLowerCase(name.charAt(0)) ) {
							name = Character.toUpperCase(name.charAt(0))+(name.length()>1?name.substring(1):"");
						}

						result.append(tab);
						result.append(String.format(formatArg,
							name, compSysMap.get(key)));
						result.append(EOL);

						// Removing basic keys in pass 0 keeps pass 1 from listing them again. Only
						// this local sorted copy is changed.
						if( basic ) {
							sortedNames.remove(key);
						}
					}
					if( (basic) && (detailed) ) {
						result.append(EOL);
					}
				}
			}
			result.append(EOL);
		}

		return result.toString();
	}

	// Escapes the passed target String using the given collection of
	// escape sequences, and returns the escaped String. Other control
	// characters are dropped.
	private static String escapeString(String string, Map<Character,String> escapeSequences) {

		StringBuffer aStringBuffer = new StringBuffer();
		char c;

		if( (string != null) && (escapeSequences != null) ) {

			for( int i = 0; i < string.length(); i++ ) {

				c = string.charAt(i);

				// Characters below 32 that have no escape sequence are dropped. In CSV this
				// removes newlines and tabs. A null string yields "".
				if( escapeSequences.containsKey(c) ) {
					aStringBuffer.append(escapeSequences.get(Character.valueOf(c)));
				} else if( c >= 32 ) {
					aStringBuffer.append(c);
				}
			}
		}

		return aStringBuffer.toString();
	}

	// Processes the Inventory Cleanup Archive XML collection in the passed
	// icaDir folder: parse all XML data and create JSON, CSV, XML, and TXT
	// reports using this parsed data.
	//
	// Afterwards, compress the folder in a Zip file with the same name and
	// located in its same parent folder. After the successful creation of
	// the Zip file, delete the XML collection folder.
	//
	// Return the newly created Zip file, or null if the folder had no files.
	public static File postprocessInventoryCleanupArchive(File icaDir) {

		File icaZipFile = null; // The return value.

		logger.debug("Post-processing the Inventory Cleanup Archive XML collection (moving it to a zip file)...");
		if( icaDir != null ) {
			logger.debug("...collection folder: \""+icaDir.getPath()+"\";");
		} else {
			throw new NullPointerException("Expected: Inventory Cleanup Archive folder. Received: null.");
		}

		if( icaDir.exists() && icaDir.isDirectory() ) {

			logger.debug("...collection folder exists and is a directory;");

			// First of all, parse XML files and generate report files.
			boolean reportsOK = generateReports(icaDir);
			boolean deletionOK = true;
			File[] files = icaDir.listFiles(); // Includes the report files.

			if( !reportsOK ) {
				logger.error("...an error occurred during the generation of the reports!");
			}

			// The listing is taken after generateReports, so the zip includes any report files it
			// produced. On failure those were deleted, so the zip then holds only the input files.
			if( files.length > 0 ) {

				// The zip is a sibling of the folder. For example, "/x/1650000000000" becomes
				// "/x/1650000000000.zip".
				icaZipFile = new File(icaDir.getParentFile(),icaDir.getName()+".zip");

				try {
					logger.debug("...zip file will be created: \""+icaZipFile.getPath()+
						"\"; number of files to be added: "+files.length+";");

					ZipUtils.createArchive(icaZipFile,files);

					logger.debug("...zip file successfully created; the source collection folder will now be deleted;");

					// Delete files on the XML collection folder.
					for( File file : files ) {
						if( !file.delete() ) {
							deletionOK = false;
						}
					}
				} catch( IOException ioe ) {
					throw new RuntimeException("Inventory Cleanup Archive couldn't be compressed.",ioe);
				}

			} else {
				logger.debug("...zip file creation will be skipped: collection has no files;");
			}

			// Folder deletion is attempted only if every file was removed. It is also attempted
			// when the folder was empty, in which case null is returned.
			if( deletionOK ) {
				deletionOK = icaDir.delete();
			}

			if( deletionOK ) {
				logger.debug("...the source collection folder has been successfully deleted;");
			} else {
				logger.error("Inventory Cleanup Archive source folder could not be deleted after post-processing it ("+icaDir.getPath()+").");
			}

			logger.debug("...the Inventory Cleanup Archive XML collection has been successfully post-processed.");

		} else {
			throw new RuntimeException("Invalid Inventory Cleanup Archive folder received ("+icaDir+").");
		}

		return icaZipFile;
	}

	// This is the main method of the class, which analyses the received
	// argument.
	//
	// A valid path to an existing folder is expected as the only
	// argument. This folder is expected to be a TSA Inventory Cleanup
	// Archive. If this is the case, create a zip file containing all its
	// contents and then delete its folder.
	//
	// On success, the final Zip file path is printed on the system's
	// console; otherwise an error message is logged.
	//
	public static void main(String[] args) {

		if( args.length == 1 ) {

			String folderPath = args[0].trim();

			if( folderPath.length() > 0 ) {

				File icaDir = new File(folderPath);

				if( icaDir.exists() && icaDir.isDirectory() ) {

					File[] files = icaDir.listFiles();
					int fileCounter = 0;
					int dirCounter = 0;

					// Count the files and folders inside the received folder.
					for( File file : files ) {
						if( file.isDirectory() ) {
							dirCounter++;
						} else {
							fileCounter++;
						}
					}

					// At least one file guarantees a non-null zip path is printed.
					if( fileCounter > 0 ) {

						if( dirCounter == 0 ) {

							// Print the path of the created Zip file.
							System.out.println(postprocessInventoryCleanupArchive(icaDir));

						} else {
							logger.error("Inventory Cleanup Archive folder cannot contain subfolders.");
						}

					} else {
						logger.error("Inventory Cleanup Archive folder contains no files.");
					}

				} else {
					logger.error("Invalid argument: Inventory Cleanup Archive folder does not exist.");
				}

			} else {
				logger.error("Invalid argument: Inventory Cleanup Archive folder is blank.");
			}

		} else {
			logger.error("Missing argument: Inventory Cleanup Archive folder.");
		}
	}
}
