/*
 * Loads audit log entries from a set of rolling XML files into this list, holding the audit lock
 * for the whole read. readRolling orders the files newest first, sets the insertion point before
 * each file and gives each stream to a BeanBuilder that builds into this model. addAuditEntry
 * either places entries at the insertion point or, when an id filter is set, appends only entries
 * with that id. A file that fails to parse is dumped to the debug log and reported as
 * AuditLogReadException.
 */
package com.ibm.servicestation.internal.audit;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogReadException;
import com.ibm.servicestation.audit.IAuditLogEntry;
import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.BeanBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.ResourceBundle;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AuditLogModel extends ArrayList<IAuditLogEntry> {
    final static String COPYRIGHT = 
    	    "Example Confidential\n" + 
    	    "Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
    	    "(C) Copyright Example Corp. 2011, 2022";
    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
    private final ResourceBundle resourceBundle_;
    /**
     * Index where entries from the file being read are inserted; reset to the list size before
     * each file.
     */
    private int insert_ = 0;
    /**
     * Optional entry id filter; null keeps every entry.
     */
    private String id_;

    public AuditLogModel(ResourceBundle rb) {
        resourceBundle_ = rb;
    }

    public AuditLogModel(ResourceBundle rb, String id) {
        resourceBundle_ = rb;
        id_ = id;
    }

    public void addAuditEntry(AuditLogEntry entry) {
        // Without a filter every entry of a file goes in at the same index, so that file's entries
        // end up in reverse of the order they are added, after all entries from files read
        // earlier; e.g. adding e1 then e2 at index 3 leaves e2 at 3 and e1 at 4.
        if (id_ == null)
            add(insert_, entry);
        else if (id_.equals(entry.getId()))
            add(entry);
    }

    public AuditLogEntry createAuditEntry() {
        return new AuditLogEntry(resourceBundle_);
    }

    public void readRolling(File[] files) throws IOException {
    	synchronized (AuditLogLock.INSTANCE) {
    		if (files == null)
    			throw new NullPointerException();
    		if (files.length == 0)
    			throw new IllegalArgumentException();

    		File[] order = getReadOrder(files);
    		for (File file : order) {
    			if (!file.exists())
    				continue;

    			setInsertionPoint();

    			InputStream is = null;

    			try {
    				is = new AuditLog.StreamWrapper(new FileInputStream(file));

    				BeanBuilder bb = new BeanBuilder(Activator.getDefault().getBundle(), new InputSource(is));

    				bb.buildBean(this);
    			} catch (SAXException e) {
   					/*
        			 * Dump the unparsable audit log and report the failure.
        			 */	
   					logger.debug("Unexpected SAX exception - clear audit logs",e);

					// The parser has already read from this stream, so it is closed and the file
					// reopened from the start to dump its full text.
					try {
						is.close();
					} catch (Exception closeError) {
					}

					is = new AuditLog.StreamWrapper(new FileInputStream(file));

					InputStreamReader isReader = new InputStreamReader(is);

					BufferedReader reader = new BufferedReader(isReader);

					StringBuilder sb = new StringBuilder();

					String str;

					while((str = reader.readLine())!= null){
						sb.append(str);
						sb.append("\n");
					}

					logger.debug(sb.toString());

					logger.debug("Done dumping bad audit log...");
					
					reader.close();
					isReader.close();
					
					/*
        			 * Report the failure to the callers.
        			 */
					throw new AuditLogReadException();   					
					
   				}	finally {
    				/*
    				 *  Close streams and readers.
    				 */
    				if (is != null)
    					try {
    						is.close();
    	
    					} catch (Exception ee) {
    					
    					}
    			}

    			// With an id filter, reading stops at the first file that left the list non-empty;
    			// without one, every file is read.
    			if (id_ == null || isEmpty())
    				continue;
    			else
    				break;
    		}
    	}
    }

    public void setInsertionPoint() {
        insert_ = size();
    }

    /**
     * Return the order to read the files so that the entries start at the
     * beginning.
     * 
     * @param files
     *            Files in any non-random order.
     * @return Files in appropriate read order.
     */
    private static File[] getReadOrder(File[] files) {
        File[] order = files;
        int index = getLastModified(files);

        // Example: four files with the newest at index 2 are read as 2, 1, 0, 3. Index -1, when no
        // file has a modification time above zero, leaves the given order as is. On equal times
        // the lower index wins because the test is strict.
        if (index != -1) {
            order = new File[files.length];
            order[0] = files[index];

            for (int i = 1; i < files.length; i++) {
                index--;

                if (index < 0)
                    index = files.length - 1;

                order[i] = files[index];
            }
        }
        return order;
    }

    /**
     * Return the index into the file array of the last modified file.
     * 
     * @param files
     *            Files.
     * @return Index of last modified file. -1 if none.
     */
    private static int getLastModified(File[] files) {
        long lastModifiedTime = 0;
        int index = -1;

        for (int i = 0; i < files.length; i++) {
            long temp = files[i].lastModified();

            if (temp > lastModifiedTime) {
                index = i;
                lastModifiedTime = temp;
            }
        }
        return index;
    }
}
