/*
 * An OSGi declarative-services component that serves one ISO-8859-1 properties file on disk as
 * editable text and as key lookups. activate resolves the configured path and seeds a missing file
 * from a copy packaged with the bundle. getText and setText read and replace the whole file under
 * the object's lock; setText validates the text, makes a backup and rewrites the file. getValue
 * parses the file once into a cached Properties, and reload parses it again when the file's
 * modification time is later than the load timestamp.
 */
package com.ibm.servicestation.core.text;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.text.IPropertiesDocument;
import com.ibm.servicestation.text.TextDocumentException;
import com.ibm.servicestation.utils.FileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.util.Dictionary;
import java.util.Properties;

import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;

public class PropertiesDocument implements IPropertiesDocument {

	  static final String COPYRIGHT =
		    "Acme Confidential\n" + //$NON-NLS-1$
		    "Technical Support Appliance " + //$NON-NLS-1$
		    "Version 2 Release 11 Modification 0\n"+ //$NON-NLS-1$
		    "(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	/**
	 * Keyed by the runtime lookup class, which here is PropertiesDocument itself.
	 */
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	
    /**
     * Used both for reading and writing, so each byte maps to exactly one char and round-trips
     * without change.
     */
    private static final String ISO_8859_1 = "ISO-8859-1"; //$NON-NLS-1$
	
	/**
	 * Component property key that supplies the file path, which may contain a $STATE_DIR token.
	 */
	private static final String PATH = "path"; //$NON-NLS-1$
	
	private String path;
	
	/**
	 * Set by activate and cleared by deactivate; in the code here it is only reported by toString.
	 */
	private boolean alive;
	private Long serviceId;
	/**
	 * Filled lazily by getValue and refreshed by reload; setText does not touch it.
	 */
	private Properties props; // cached parsed properties
	/**
	 * Milliseconds timestamp set only when getValue first parses the file; it stays 0 until then.
	 */
	private long loaded;
	
	/**
	 * With no path, the error is logged and no seeding happens; later reads then fail in
	 * openStream and surface as TextDocumentException.
	 */
	protected void activate(ComponentContext ctx) {
        alive = true;
        Dictionary props = ctx.getProperties();
        serviceId = (Long)props.get(org.osgi.framework.Constants.SERVICE_ID);
        path = (String)props.get(PATH);
        if(path == null) {
            logger.error("Path must be specified!"); //$NON-NLS-1$
        } else {
        	// Expands $STATE_DIR to the bundle's state directory, so a value like
        	// "$STATE_DIR/x.properties" becomes an absolute file under it.
        	path = path.replaceAll("\\$STATE_DIR", Activator.getStateDir().toPortableString()); //$NON-NLS-1$
        	// A missing file is seeded from the file of the same name in the bundle's /etc folder,
        	// when the bundle has one.
        	File file = new File(path);
        	// The lookup uses only the file name, so a path ending in "/a/b/x.properties" is
        	// seeded from "/etc/x.properties".
        	URL shipped = Activator.getResourceUrl("/etc/" + file.getName()); //$NON-NLS-1$
        	if (!file.exists() && shipped != null) {
        		try {
        			// Target file first, source second, the same argument order that setText uses
        			// for its backup copy.
        			FileHelper.copy(file, shipped);
        		} catch (IOException e) {
        			logger.error(NLS.bind(Messages.core_props_def_write_error, file), e);
        		}
        	}
        }		
        if(logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.service_activate, this, props)); 
        }
	}
	
	protected void deactivate(ComponentContext ctx) {
        if(logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.service_deactivate, this)); 
        }		
		alive = false;		
	}

	@Override
	public synchronized String getText() throws TextDocumentException {
	    StringWriter sw = new StringWriter();
	    BufferedReader br = null;
	    try {
	        br = new BufferedReader(new InputStreamReader(openStream(), ISO_8859_1));
	        int c;
	        while((c = br.read()) != -1) {
	            if(c != 0x0d) {
	                sw.append((char)c);
	            }
	        }
	    } catch(Exception e) {
	        throw new TextDocumentException("Error acquiring document", e); //$NON-NLS-1$
	    } finally {
	        if(br != null) { try { br.close(); } catch(Exception e) {} }
	    }
	    return sw.toString();
	}

	@Override
	public synchronized void setText(String text) throws TextDocumentException {

	    if(logger.isDebugEnabled()) {
	        logger.debug("Updating text: " + this); //$NON-NLS-1$
	    }

	    // strip any carriage returns
	    text = text.replaceAll("\\r", ""); //$NON-NLS-1$ //$NON-NLS-2$
	    
	    // validate properties
	    validate(text);
	    
	    // now write the backup
	    File original = new File(path);

	    try {
    	    if(original.exists()) {
	    	    File backup = null;
    	    	try {
    	    		// Only reached when the file exists, so a first write produces no backup.
    	    		backup = FileHelper.createNextBackupFile(original);
    	    	} catch (IOException e) {
        	        throw new TextDocumentException("Error creating backup file", e); //$NON-NLS-1$        	        
    	    	}
    	    	
    	        logger.debug("Writing backup file: " + backup); //$NON-NLS-1$
                try {
        	        FileHelper.copy(backup, original);
                } catch (Exception e) {
                    String msg = "Error writing backup file: " + backup; //$NON-NLS-1$
                    logger.debug(msg);
        	        throw new TextDocumentException(msg, e);
                }
            }
	        
	        // now rewrite orginal
	        logger.debug("Rewriting orginal file: " + original); //$NON-NLS-1$
	        StringReader source = new StringReader(text);
	        try {
    	        // Writes the carriage-return-free text, so files written here always use bare \n
    	        // line endings.
    	        FileHelper.copy(original, source, ISO_8859_1);
	        } catch (Exception e) {
                String msg = "Error rewriting orginal file: " + original; //$NON-NLS-1$
                logger.debug(msg);
                throw new TextDocumentException(msg, e);
            } finally {
	            source.close();
	        }
	        
	    } finally {
	    	// prune backup files
	    	FileHelper.pruneBackupFiles(original, 3);	    	
	    }
	    
	}

    private void validate(String text) throws TextDocumentException {
        // parse into Properties to check the format
        try {
            toProperties(text);
        } catch (Exception e) {
            throw new TextDocumentException("Doesn't appear to be properly formatted properties data", e); //$NON-NLS-1$
        }
    }

    private Properties toProperties(String text) throws IOException {
        Properties props = new Properties();
        StringReader reader = new StringReader(text);
        try {
            props.load(reader);
        } finally {
            try { reader.close(); } catch(Exception e) {}
        }
        return props;
    }
	
	public InputStream openStream() throws IOException {
		return new FileInputStream(path);
	}
	
	@Override
	public String toString() {
		return String.format("%s [alive=%s, serviceId=%s, path=%s]", //$NON-NLS-1$
			getClass().getSimpleName(), alive, serviceId, path);
	}
	
	@Override
	public String getValue(String key) {
		if(props == null) {
			try {
				props = toProperties(getText());
				loaded = System.currentTimeMillis();
			} catch (Exception e) {
				logger.error("Error reading property " + key + " from " + path, e); //$NON-NLS-1$ //$NON-NLS-2$
				return null;
			}
		}
		
		return (String) props.get(key);
	}
	
	@Override
	public void reload() {
		File userPropFile = new File(path);
		try {
			if (loaded < userPropFile.lastModified()) {
				props = toProperties(getText());
			}
		} catch (Exception e) {
			logger.error("Unable to reload the properties file", e); //$NON-NLS-1$
		}
	}
}
