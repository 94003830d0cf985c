/*
 * Holds the maximum and medium backup age limits, read from a properties file in the state
 * directory's etc folder and layered over defaults bundled as a resource. getInstance resolves the
 * file path once and copies the bundled defaults there if the file is missing. It also rebuilds
 * the singleton whenever the file changed after the last load. Each load reads the defaults, lays
 * the file over them and writes the limits into static fields shared by every instance.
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

@SuppressWarnings("javadoc")
public class BackupAgeConfiguration
{
  static final String COPYRIGHT = "Acme Confidential\n" +
  "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
  "(C) Copyright Acme Ltd. 2011, 2022";
  private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
  private static final String PROPS_FILE_NAME = "backupinfo.properties";
  private static final String DEFAULT_PROPS_FILE = "/etc/backupinfo.properties";
  private static final String MAX_BACKUP_AGE_LIMIT = "maxbackupagelimit";
  private static final String MEDIUM_BACKUP_AGE_LIMIT = "mediumbackupagelimit";

  private static BackupAgeConfiguration instance;
  /**
   * Both limits are -1 until a non-blank value is read. A reload whose value is blank keeps the
   * earlier number.
   */
  private static int maxBackupAge = -1;
  private static int mediumBackupAge = -1;

  /**
   * Time of the last load in milliseconds, compared with the file's modification time.
   */
  private long loaded;

  static private File propsFile;

  public static synchronized BackupAgeConfiguration getInstance() {
    if (propsFile == null) {
      IPath path = Activator.getStateDir()
                            .append("etc")
                            .append(PROPS_FILE_NAME);
      propsFile = path.toFile();
    }

    if (!propsFile.exists()) {
      if (logger.isDebugEnabled()) {
        logger.debug(NLS.bind(Messages.core_props_def_write, propsFile));
      }
      try {
        FileHelper.copy(propsFile, Activator.getResourceUrl(DEFAULT_PROPS_FILE));
      } catch (Exception e) {
        // A failed copy is only logged; loading then falls back to the bundled defaults.
        logger.error(NLS.bind(Messages.core_props_def_write_error, propsFile), e);
      }
    }

    // For example, if the instance loaded at time T and the file was saved after T, lastModified
    // exceeds T and a fresh instance reloads it.
    if (instance == null || instance.loaded < propsFile.lastModified()) {
      instance = new BackupAgeConfiguration();
      instance.load();
    }
    return instance;
  }

  /**
   * Returns the backup storage dir
   *
   * @return the backup storage dir
   */
  public File getStorageDir() {
    // Creates the tmp folder, with any parents, when it is absent.
    IPath path = Activator.getStateDir()
                          .append("tmp");
    File tempDir = path.toFile();

    if (!tempDir.exists()) {
      tempDir.mkdirs();
    }

    return tempDir;
  }

  /**
   * Forces the first load, including any default-file copy.
   */
  public static void init() {
    getInstance();
  }

  private void load() {
    // If the resource cannot be read, the defaults are null. If the file also fails, props is null
    // and the limits keep their previous values.
    Properties props = load(load(Activator.getResourceUrl(DEFAULT_PROPS_FILE)),
                            propsFile);
    this.loaded = System.currentTimeMillis();

    // load props
    if (props != null) {
      String maxBackuAgeLimit = props.getProperty(MAX_BACKUP_AGE_LIMIT);
      if (StringHelper.isNotBlank(maxBackuAgeLimit)) {
        // Non-numeric text throws NumberFormatException, which is not caught here and leaves
        // getInstance.
        maxBackupAge = new Integer(maxBackuAgeLimit);
      }
      String mediumBackuAgeLimit = props.getProperty(MEDIUM_BACKUP_AGE_LIMIT);
      if (StringHelper.isNotBlank(mediumBackuAgeLimit)) {
        mediumBackupAge = new Integer(mediumBackuAgeLimit);
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug(NLS.bind(Messages.core_props_loaded, this));
    }
  }

  private Properties load(Properties defProps, File file) {
    if (logger.isDebugEnabled()) {
      logger.debug(NLS.bind(Messages.core_props_loading, file));
    }

    try {
      FileReader fr = new FileReader(file);
      try {
        // Keys in the file override the defaults; absent keys fall back to them.
        Properties props = new Properties(defProps);
        props.load(fr);
        return props;
      } finally {
        try {
          fr.close();
        } catch (Exception e) {/* don't care */}
      }

    } catch (Exception e) {
      logger.error(NLS.bind(Messages.core_props_read_error, file), e);
      // On any read error the defaults are returned unchanged, which may be null.
      return defProps;
    }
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
        } catch (Exception e) {/* don't care */}
      }

    } catch (Exception e) {
      logger.error(NLS.bind(Messages.core_props_read_error, url), e);
      return null;
    }
  }

  public int getMaxBackupAgeLimit() {
    return maxBackupAge;
  }

  public int getMediumBackupAgeLimit() {
    return mediumBackupAge;
  }

}
