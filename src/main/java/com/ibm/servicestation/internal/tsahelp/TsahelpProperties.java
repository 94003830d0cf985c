/*
 * Keeps the date of the last tsahelp password update in a properties file under the bundle's state
 * location. The getter returns the stored text, or an empty string when the file or key is missing
 * or the read fails. The updater creates the file if needed, loads the existing properties so
 * other keys are kept, sets the date and writes the whole set back. Errors are logged, never
 * thrown.
 */
package com.ibm.servicestation.internal.tsahelp;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;

/**
 * Properties to store the last date a tsahelp password was updated
 */
public class TsahelpProperties {
    static final String COPYRIGHT = 
    "Example Systems Confidential\n" + 
    "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
    "(C) Copyright Example Systems 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	
	private static final String LAST_PASSWORD_UPDATE_FILE = "/LastPasswordUpdate.properties";
	private static final String LAST_SUCCESSFUL_PASSWORD_UPDATE = "LAST_PASSWORD_UPDATE";
	
	/**
	 * Obtain the last time the password was successfully set for tsahelp
	 *
	 * @return Format must be MM/DD/YYYY
	 */
	public static String getLastPasswordUpdate()
	{
	    // The empty default is returned whenever no stored date can be read.
	    String date = "";
	    IPath path = Activator.getDefault().getStateLocation();
	    // The path is the state location's string form joined with the file name, which brings its
	    // own leading slash.
	    File propFile = new File(path + LAST_PASSWORD_UPDATE_FILE);

	    if (propFile.exists())
	    {
            FileInputStream in = null ;
	        Properties properties = new Properties();
	        
	        try {
	            in = new FileInputStream(propFile);
	            properties.load(in);
	            // A file without the key also yields an empty string.
	            date = properties.getProperty(LAST_SUCCESSFUL_PASSWORD_UPDATE, "");
	        
            } catch (IOException e) {
	            // After a read error the empty date is returned, which the job treats as a date
	            // not yet updated.
	            logger.error("TsahelpProperties.getLastPasswordUpdate() - Error loading LastPasswordUpdate.properties: " + e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex){}
                }
            }

	    }
	    
	    logger.debug("TsahelpProperties.getLastPasswordUpdate() - Last successful password update (MM/DD/YYYY): " + date);
	    
	    return date;
	}
	
	/**
	 * Update the time the password was last set for tsahelp to the specified date
	 *
	 * @param date new date (must be in the format MM/DD/YYYY) describing the date of the password was updated for tsahelp
	 */
	public static void updateLastPasswordUpdate(String date)
	{
        Properties props = new Properties();
        
        IPath path = Activator.getDefault().getStateLocation();
        File propFile = new File(path + LAST_PASSWORD_UPDATE_FILE);
        
        // An empty file is created so that the load below has something to read.
        if (!propFile.exists())
        {
            try
            {
                propFile.createNewFile();
                logger.debug("TsahelpProperties.updateLastPasswordUpdate() - Created file: " + propFile);
            }
            catch (IOException e)
            {
                logger.error("TsahelpProperties.updateLastPasswordUpdate() - Error creating file: " + e);
                // If the file cannot be created, nothing is written and the date stays unsaved.
                return;
            }
        }
        
        FileInputStream in  = null;
        FileOutputStream out = null;
        try
        {
            in = new FileInputStream(propFile);
            // Loading first keeps any other keys already in the file when it is rewritten.
            props.load(in);
            // Input is closed before the output stream opens the same file, because
            // FileOutputStream truncates it on open.
            in.close();

            props.setProperty(LAST_SUCCESSFUL_PASSWORD_UPDATE, date);
                
            out = new FileOutputStream(propFile);
            // With a null comment, store writes only its timestamp line and the properties.
            props.store(out, null);
            out.close();
        }
        catch (IOException e)
        {
            logger.error("TsahelpProperties.updateLastPasswordUpdate() - Error storing time: " + e);
        } finally {
            // Streams already closed above are closed again here, which has no effect; this covers
            // the case where an exception skipped the earlier close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex){}
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex){}
            }
        }
	}
}
