package com.ibm.servicestation.utils;

import com.ibm.servicestation.logging.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.invoke.MethodHandles;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.output.FileWriterWithEncoding;

/**
 * Helper class to manage getting and setting properties from java.util.Properties.
 *
 */
public class PropertiesFileHelper {

	static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Properties.load(InputStream) reads this encoding, so the raw text edits use it too.
	 */
	private static final String ISO_8859_1 = "ISO-8859-1";
	private static final String NEW_LINE = "\n";
	
	private String propertiesFile_;
	private Properties props_;

	public PropertiesFileHelper(String propertiesFile) throws Exception {
		this.propertiesFile_ = propertiesFile;
		// Loaded once here. A missing file makes the constructor throw after logging.
		this.props_ = loadFile();
	}

	/**
	 * Returns a property value based on the key.
	 * 
	 * @param key
	 * @return
	 */
	public String getPropertyValue(String key) {
		return props_.getProperty(key);
	}

	/**
	 * Sets a property key-value pair and saves all properties to the file.
	 * 
	 * @param key
	 * @param value
	 * @throws Exception
	 */
	public void setPropertyValue(String key, String value) throws Exception {
		props_.setProperty(key, value);
		// store() rewrites the whole file, so comments and key order are lost, and an empty "#"
		// header and a date line are written.
		this.saveFile(props_);
	}
	
	/**
	 * Updates the value of a property key in the properties file
	 * 
	 * @param key
	 * @param oldValue
	 * @param newValue
	 * @throws Exception
	 */
	public void updatePropertyValue(String key, String oldValue, String newValue) throws Exception {
		this.updatePropertyValue(new String[] {key}, new String[] {oldValue}, new String[] {newValue});
	}
	
	/**
	 * Updates the values of the given properties
	 * 
	 * @param keys
	 * @param oldValues
	 * @param newValues
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	public void updatePropertyValue(String[] keys, String[] oldValues, String[] newValues) throws Exception {
		File file = new File(this.propertiesFile_);
		BufferedReader br = null;
		StringWriter sw = new StringWriter();
		try {
			br = new BufferedReader(new InputStreamReader(
					new FileInputStream(this.propertiesFile_), ISO_8859_1));
			// Get whole file in one string to easily replace content
			int c;
			while (((c = br.read()) != -1)) {
				// Carriage returns are dropped, so the file is written back with "\n" line endings
				// only.
				if (c == '\r') {
					// skip this char
				} else {
					sw.append((char) c);
				}
			}
			
			// oldValues and newValues must be at least as long as keys.
			String text = sw.toString();
			// Replace key-value pair here
			for (int i = 0; i < keys.length; i++) {
				// Only whole lines holding exactly this key and old value are replaced; spaces
				// around "=" are allowed. A null new value is written as "null".
				String oldValue = oldValues[i];
				if (oldValues[i] == null) {
					// With no old value a line with the key and an empty value is matched.
					oldValue = "";
				}
				Pattern oldLine = Pattern.compile("^([ \\t]*" + Pattern.quote(keys[i]) + "[ \\t]*=[ \\t]*)"
						+ Pattern.quote(oldValue) + "[ \\t]*$", Pattern.MULTILINE);
				text = oldLine.matcher(text).replaceAll("$1" + Matcher.quoteReplacement(String.valueOf(newValues[i])));
			}
			
			StringReader source = new StringReader(text);
			FileHelper.copy(file, source, ISO_8859_1);
			// Reloaded so getPropertyValue sees the rewritten file.
			props_ = this.loadFile();
		} catch (FileNotFoundException e) {
			logger.error("PropertiesFileHelper - Properties file not found: " + e);
			throw e;
		} catch (IOException e) {
			logger.error("PropertiesFileHelper - Error occurred in saving the file: " + e);
			throw e;
		} finally {
			if (br != null)
				br.close();
			if (sw != null)
				sw.close();
		}
	}
	
	/**
	 * Appends a new key-value pair to the properties file
	 * @param key
	 * @param value
	 * @param comment
	 * @throws Exception
	 */
	public void appendProperty(String key, String value, String comment) throws Exception {
		// An empty or blank key is only logged; nothing is written and no exception is thrown.
		if(key == null || key.trim().equals("")) {
			logger.error("PropertiesFileHelper - Either property key is null or empty");
			return;
		}
		
		this.appendProperty(new String[] {key}, new String[] {value}, new String[] {comment});
	}

	/**
	 * Appends new key-value pair(s) to the properties file 
	 * @param keys
	 * @param values
	 * @param comments
	 * @throws Exception
	 */
	public void appendProperty(String[] keys, String[] values, String[] comments) throws Exception {
		if(keys == null || keys.length == 0) {
			logger.error("PropertiesFileHelper - Either properties keys array is null or length zero");
			return;
		}
		
		// true to append mode
		BufferedWriter bufferWritter = null;
		try {
			// The true flag opens the file in append mode, leaving existing content as is.
			bufferWritter = new BufferedWriter(new FileWriterWithEncoding(this.propertiesFile_, ISO_8859_1, true));
			StringWriter sw = new StringWriter();

			for (int i = 0; i < keys.length; i++) {
				// Two newlines end any unterminated last line and leave a blank line before each
				// entry. The file then ends without a trailing newline.
				sw.append(NEW_LINE);
				sw.append(NEW_LINE);
				// comments and values must be at least as long as keys. A null value is written as
				// the text "null", and neither keys nor values are escaped.
				if(comments[i] != null && !comments[i].trim().equals("")) {
					// Each comment line gets its own "#": "a\nb" becomes "#a" and "#b" on separate
					// lines.
					String[] commentLines = comments[i].split(NEW_LINE);
					for(String currentLine : commentLines) {
						sw.append("#");
						sw.append(currentLine);
						sw.append(NEW_LINE);
					}
				}
				
				sw.append(keys[i]);
				sw.append("=");
				sw.append(values[i]);
			}
			
			bufferWritter.write(sw.toString());
			bufferWritter.flush();
			// Reloaded so the appended entries are visible to getPropertyValue.
			props_ = this.loadFile();
		} catch (FileNotFoundException e) {
			logger.error("PropertiesFileHelper - Properties file not found: " + e);
			throw e;
		} catch (IOException e) {
			logger.error("PropertiesFileHelper - Error occurred in saving the file: " + e);
			throw e;
		} finally {
			if (bufferWritter != null)
				bufferWritter.close();
		}
	}

	/**
	 * Saves properties to the file.
	 * 
	 * @param props
	 * @throws IOException
	 */
	private void saveFile(Properties props) throws IOException {
		File file = new File(this.propertiesFile_);
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			props.store(os, "");
		} catch (FileNotFoundException e) {
			logger.error("PropertiesFileHelper - Properties file not found: "+ e);
			throw e;
		} catch (IOException e) {
			logger.error("PropertiesFileHelper - Error occurred in saving the file: " + e);
			throw e;
		} finally {
			if (os != null)
				os.close();
		}

	}

	/**
	 * Loads the properties file and returns java.util.Properties.
	 * 
	 * @return Properties
	 * @throws IOException
	 */
	private Properties loadFile() throws IOException {
		Properties props = new Properties();
		File file = new File(this.propertiesFile_);
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			props.load(is);
		} catch (FileNotFoundException e) {
			logger.error("PropertiesFileHelper - Properties file not found: " + e);
			throw e;
		} catch (IOException e) {
			logger.error("PropertiesFileHelper - Error occurred in loading the file: " + e);
			throw e;
		} finally {
			if (is != null)
				is.close();
		}
		return props;
	}
}
