/*
 * Loads sensor settings from a fixed defaults properties file and an optional overrides file, and
 * writes override values back to that overrides file. The constructor reads each file once into a
 * bundle, and a missing or unreadable file leaves its bundle null. Lookups take the override when
 * it exists and is not blank, unless defaults are forced; otherwise they take the default. Writes
 * change only the file, not the bundles this instance already holds, so a new value is seen only
 * by instances built afterwards. File ACLs are set once per process, guarded by a static flag.
 */
package com.ibm.servicestation.discovery;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.FileAccessControlList;
import com.ibm.servicestation.utils.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;

public class SensorProperties {
	
static final String COPYRIGHT = "Confidential\nExample Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
	
	/**
	 * The lookup class resolves to SensorProperties, so log entries are tagged with this class.
	 */
	private final static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	private final static String DEFAULT_PROPERTIES_FILE_PATH = 
					"/opt/ibm/taddm/dist/osgi/plugins/serviceStationSensor.properties";
	
	public final static File DEFAULT_PROPERTIES_FILE = new File(DEFAULT_PROPERTIES_FILE_PATH);
	
	public final static String OVERRIDDEN_PROPERTIES_FILE_PATH = 
										"/opt/ibm/servicestation/workspace/.metadata/.plugins/com.ibm.servicestation.taddm/overriddenServiceStationSensor.properties";
	
	public final static File OVERRIDDEN_PROPERTIES_FILE = new File(OVERRIDDEN_PROPERTIES_FILE_PATH);
	
	/**
	 * Null when the defaults file could not be read; getValueOf then returns null for every
	 * property, even ones that are overridden.
	 */
	private final PropertyResourceBundle defaultsBundle_;
	/**
	 * Null when the overrides file did not exist or could not be read when this instance was
	 * built.
	 */
	private final PropertyResourceBundle overridesBundle_;
	
	/**
	 * Each constant carries the key used to look it up in both the defaults and the overrides
	 * files.
	 */
	public enum SensorProperty {
		
		SLP_DISCOVERY("com.ibm.servicestation.taddm.sensors.slpDiscovery"),
		EMC_SMIS_HTTPS_PORTS("com.ibm.servicestation.taddm.sensors.emcSmisProvider.httpsPorts"),
		EMC_SMIS_HTTP_PORTS("com.ibm.servicestation.taddm.sensors.emcSmisProvider.httpPorts"),
		TELNET_PORT("com.ibm.servicestation.taddm.sensors.telnetPort"),
		DSXK_PORT("com.ibm.servicestation.taddm.sensors.dsPort"),
		HTTP_PORT("com.ibm.servicestation.taddm.sensors.httpPort"),
		HTTPS_PORT_10("com.ibm.servicestation.taddm.sensors.httpsPort10"),
		HTTPS_PORT_11("com.ibm.servicestation.taddm.sensors.httpsPort11"),
		HTTPS_PORT_12("com.ibm.servicestation.taddm.sensors.httpsPort12"),
		HTTPS_PORT_13("com.ibm.servicestation.taddm.sensors.httpsPort13"),
		SMB_PORT("com.ibm.servicestation.taddm.sensors.smbPort"),
		DSK_PORT("com.ibm.servicestation.taddm.sensors.smPort"),
		HTTP_CONNECTIONS_ONLY_PROPERTY("com.ibm.servicestation.taddm.sensors.HttpSession.httpConnectionsOnly");
		
		private final String key;
		
		private SensorProperty(String key) {
			
			this.key = key;
		}
		
		public String getKey() {
			
			return this.key;
		}
	}
	
	public SensorProperties() {
		
		// These temporaries let each final field be assigned exactly once, even when a read throws
		// before a bundle is built.
		PropertyResourceBundle tempDefaultsBundle = null;
		PropertyResourceBundle tempOverridesBundle = null;
		
		// ACLs are set only once per process
		if(!init) {
			
			// Any failure here is logged and swallowed, and init is still set afterwards, so the
			// ACL step is not retried by later instances.
			try {
				FileAccessControlList.set(DEFAULT_PROPERTIES_FILE_PATH, 
											"tsa", "rwx");
				if(SensorProperties.OVERRIDDEN_PROPERTIES_FILE.exists())
					FileAccessControlList.set(OVERRIDDEN_PROPERTIES_FILE_PATH, 
																	"tsa", "r");
			}
			catch(Throwable t) {
				logger.error("ctor() - Unable to set sensor properties ACLs", t);
			}	
			
			init = true;
		}
		
		try {
			
			try(FileInputStream fis = new FileInputStream(DEFAULT_PROPERTIES_FILE)) {
				
				tempDefaultsBundle = new PropertyResourceBundle(fis);
				logger.info("ctor() - Default properties initialized.");
			}
		}
		catch(IOException e) {
			
			logger.error("ctor() - Unable to retreive default properties: " + DEFAULT_PROPERTIES_FILE, e);
		}
		
		// The overrides file is optional, so its absence is only logged at info level.
		if(OVERRIDDEN_PROPERTIES_FILE.exists()) {
			
			try {
				
				try(FileInputStream fis = new FileInputStream(OVERRIDDEN_PROPERTIES_FILE)) {
					
					tempOverridesBundle = new PropertyResourceBundle(fis);
					logger.info("ctor() - Overridden properties initialized.");
				}
			}
			catch(IOException e) {
				
				logger.error("ctor() - Unable to retrieve overridden properties: " + OVERRIDDEN_PROPERTIES_FILE, e);
			}
		}
		else
			logger.info("ctor() - Overridden properties not found: " + OVERRIDDEN_PROPERTIES_FILE);

		defaultsBundle_ = tempDefaultsBundle;
		overridesBundle_ = tempOverridesBundle;
	}
	
	/**
	 * A key counts as overridden only if the overrides bundle has it with non-blank text; for
	 * example, a value of "  " trims to length 0 and gives false, and a missing key gives false
	 * through the caught exception.
	 */
	public boolean isValueOverriddenFor(SensorProperty sensorProperty) {
		
		boolean overridden = false;
		
		if(overridesBundle_ != null) {
			
			try {
				overridden = overridesBundle_.getString(sensorProperty.getKey()).trim().length() > 0;
			}
			catch (MissingResourceException me) {
				overridden = false;
			}
		}
		
		return overridden; 
	}
	
	public String getDefaultValueOf(SensorProperty sensorProperty) {
		
		return this.getValueOf(sensorProperty, true);
	}
	
	public String getValueOf(SensorProperty sensorProperty) {
		
		return this.getValueOf(sensorProperty, false);
	}
	
	/**
	 * The result is the trimmed value, or null when the defaults bundle is null or the chosen
	 * bundle lacks the key; forceDefault=true makes the lookup skip any override.
	 */
	public String getValueOf(SensorProperty sensorProperty, boolean forceDefault) {
		
		String value = null;
		
		if(sensorProperty == null)
			throw new NullPointerException("Sensor Property: null.");
		
		if(defaultsBundle_ != null) {
			
			final String key = sensorProperty.getKey();
			final boolean isOverridden = this.isValueOverriddenFor(sensorProperty);
			final PropertyResourceBundle bundle = (isOverridden && !forceDefault ? overridesBundle_ : defaultsBundle_);
			
			try {
				
				value = bundle.getString(key).trim();
				logger.info("getValueOf() - Value found for property \"" + key + "\": \"" + value + "\" " + 
							"(overridden: " + isOverridden + ").");
			}
			catch(MissingResourceException e) {
				
				logger.info("getValueOf() - No value found for property: \"" + key + "\".");
			}
		}
		
		return value; 
	}
	
	public void overrideValueOf(SensorProperty sensorProperty, String value) {
		
		if(sensorProperty == null)
			throw new NullPointerException("Sensor Property: null.");
		
		final String key = sensorProperty.getKey();
		final Properties properties = new Properties();
		final String addInfo = "\"" + key + "\" => " + (value != null ? "\"" + value + "\"" : "REMOVE");
		
		// The existing overrides are loaded first so that other keys survive the rewrite; a load
		// failure is logged and the write still goes ahead with whatever the Properties object
		// holds.
		if(OVERRIDDEN_PROPERTIES_FILE.exists()) {
			
			try {
				
				try(FileInputStream fis = new FileInputStream(OVERRIDDEN_PROPERTIES_FILE)) {
					
					properties.load(fis);
				}
			}
			catch(Exception e) {
				
				logger.error("overrideValueOf() - Failed (" + addInfo + ").", e);
			}
		}
		
		try {
			
			// Opening the stream truncates the file, and store then writes every remaining key; a
			// null value deletes the key instead of setting it.
			try(FileOutputStream fos = new FileOutputStream(OVERRIDDEN_PROPERTIES_FILE)) {
				
				if(value != null)
					properties.setProperty(key, value);
				else
					properties.remove(key);
				
				properties.store(fos, null);
				logger.info("overrideValueOf() - OK (" + addInfo + ").");
				
				// The mode is applied only after a successful store, inside the same try, so any
				// failure is logged by the catch below.
				FileHelper.chmod(OVERRIDDEN_PROPERTIES_FILE, "755");
			}
		}
		catch(Exception e) {
			
			logger.error("overrideValueOf() - Failed (" + addInfo + ").", e);
		}
	}
	
	/**
	 * Passing null makes overrideValueOf delete the key from the overrides file.
	 */
	public void removeOverriddenValueOf(SensorProperty sensorProperty) {
		
		this.overrideValueOf(sensorProperty, null);
	}
	
	/**
	 * This flag is static, so it is shared by every instance and makes the ACL block run only for
	 * the first constructor call.
	 */
	private static boolean init = false;
}
