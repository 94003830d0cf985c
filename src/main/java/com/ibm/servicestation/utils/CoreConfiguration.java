/*
 * Keeps a shared settings object read from config.properties in the state directory's etc folder,
 * layered over a default properties resource bundled with the plug-in. getInstance resolves the
 * file once, copies the bundled default into place when the file is absent, and builds a new
 * instance whenever the file's modification time is later than the last load. The zip password
 * lives in a static field, so each reload replaces it for every holder of an older instance.
 */
package com.ibm.servicestation.utils;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.osgi.util.NLS;

/**
 * Provides the global configuration attributes for the service_station package.
 *
 */
public class CoreConfiguration {

  static final String COPYRIGHT = "Northwind Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Northwind Ltd. 2011, 2022"; //$NON-NLS-1$

  private static Log  logger                    = Log.getLog(
      MethodHandles.lookup().lookupClass());

  private static final String PROPS_FILE_NAME = "config.properties";   //$NON-NLS-1$
  private static final String DEFAULT_PROPS_FILE = "/etc/config.properties"; //$NON-NLS-1$

  private static final String ZIP_PASSWORD_PROP = "zipFile.password"; //$NON-NLS-1$
  private static CoreConfiguration instance;

  private static String zipPassword;

  private long		loaded;

  private static File propsFile;

  /**
   * Synchronized so that concurrent callers share one file check and one reload.
   */
  public static synchronized CoreConfiguration getInstance() {
	  if (propsFile == null) {
		  final IPath path = Activator.getStateDir().append("etc").
		          append(PROPS_FILE_NAME);
		  propsFile = path.toFile();
	  }
    if (!propsFile.exists()) {
      if (logger.isDebugEnabled()) {
        logger.debug(NLS.bind(Messages.core_props_def_write, propsFile));
      }

      try {
        // A failed copy is only logged; loading then proceeds and falls back to the bundled
        // defaults.
        FileHelper.copy(propsFile, Activator.getResourceUrl(DEFAULT_PROPS_FILE));
      } catch (Exception e) {
        // Will ignore and continue
        logger.error(NLS.bind(Messages.core_props_def_write_error, propsFile), e);
      }
    }

    // Reload when the properties file changed since the last load
    if (instance == null || instance.loaded < propsFile.lastModified())
    {
    	// For example, with loaded at 1000 and lastModified at 1500 a new instance is built;
    	// lastModified gives 0 for a missing file, so an existing instance is kept.
    	instance = new CoreConfiguration();
    	instance.load();
    }

    return instance;
  }

  
  /**
   * Fetch the temp storage directory
   *
   * @return The directory to store the temp files. Defaulted to ${state_dir}/tmp 
   */
  public File getStorageDir() {
    IPath path = Activator.getStateDir().append("tmp"); //$NON-NLS-1$
    File tempDir = path.toFile();
    if (!tempDir.exists()) {
      tempDir.mkdirs();
    }

    return tempDir;
  }

  public static void init() {
    getInstance();
  }

  private void load() {
    // The bundled resource becomes the defaults of the file's Properties, so keys absent from the
    // file resolve to it; if both reads fail, props is null.
    Properties props = load(load(Activator.getResourceUrl(DEFAULT_PROPS_FILE)), propsFile);
    loaded = System.currentTimeMillis();

    if (props != null) {
      // When nothing could be read, the password from the previous load is left in place.
      zipPassword =  props.getProperty(ZIP_PASSWORD_PROP);
    }

    if (logger.isDebugEnabled()) {
      logger.debug(NLS.bind(Messages.core_props_loaded, this));
    }
  }

  /**
   * Any read failure returns defProps unchanged, which may itself be null.
   */
  private Properties load(Properties defProps, File file) {
    if (logger.isDebugEnabled()) {
      logger.debug(NLS.bind(Messages.core_props_loading, file));
    }

    try {
      FileReader fr = new FileReader(file);
      try {
        Properties props = new Properties(defProps);
        props.load(fr);
        return props;
      } finally {
        try {
          fr.close();
        } catch (Exception e) {
          // ignored
        }
      }
    } catch (Exception e) {
      logger.error(NLS.bind(Messages.core_props_read_error, file), e);
    }

    return defProps;
  }

  private Properties load(URL url) {

    if (logger.isDebugEnabled()) {
      logger.debug(NLS.bind(Messages.core_props_loading, url));
    }

    try {
      InputStream is = url.openStream();
      try {
        Properties props = new Properties();
        props.load(is);
        return props;
      } finally {
        try {
          is.close();
        } catch (Exception e) {
          // ignored
        }
      }

    } catch (Exception e) {
      // A missing resource makes openStream fail, and that exception is caught here too.
      logger.error(NLS.bind(Messages.core_props_read_error, url), e);
    }

    return null;
  }

  /**
   * Get the static zip file password.
   */
  public String getZipFilePassword()
  {
    // Null until a load found the property in the file or in the defaults.
    return zipPassword;
  }
}
