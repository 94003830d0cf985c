package com.ibm.servicestation.internal.audit;

import com.ibm.servicestation.audit.AuditLogRecord;
import com.ibm.servicestation.audit.IAuditLogConstants;
import com.ibm.servicestation.audit.IAuditLogEntry;
import com.ibm.servicestation.i18n.I18n;
import com.ibm.servicestation.utils.Guid;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleException;

/**
 * One audit entry: label, bindings, severity, creation time, optional throwable and nested child
 * entries. The natural order puts the newest entry first.
 */
public class AuditLogEntry implements IAuditLogEntry, IAuditLogConstants, Comparable<IAuditLogEntry> {
    final static String COPYRIGHT = 
    	    "Example Confidential\n" + 
    	    "Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
    	    "(C) Copyright Example Corp. 2011, 2022";
    private static final String NEWLINE = "\n";
    private String id;
    private String label;
    private Object[] bindings;
    private int severity;
    private long created = System.currentTimeMillis();
    private Throwable throwable;
    private AuditLogEntry[] children;
    private final ResourceBundle resourceBundle;

    /**
     * Binds the given arguments into a message pattern.
     */
    private static String bind(final String message, Object... bindings) {
        return NLS.bind(message, bindings);
    }

    /**
     * Descending by creation time, so sorting puts newer entries first. For example, created 2000
     * against 1000 gives -1, so the 2000 entry comes first. Equal times give 0.
     */
    public int compareTo(IAuditLogEntry log) {
        if (getCreated() < log.getCreated()) {
            return 1;
        } else if (getCreated() == log.getCreated()) {
            return 0;
        } else {
            // getCreated() > log.getCreated()
            return -1;
        }
    }

    /**
     * Normalize a string before writing it out.
     * 
     * @param s
     *            The string.
     * @return The normalized string.
     */
    private static String normalize(String s) {
        // A null string is written as an empty element, not as "null".
        if (s == null) {
            return "";
        }
        // Escapes the four XML special characters and passes all others, including single quotes,
        // unchanged. For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
        StringBuffer sb = new StringBuffer();
        char ch;
        int sz = s.length();
        for (int i = 0; i < sz; i++) {
            ch = s.charAt(i);

            switch (ch) {
            case '<':
                sb.append("&lt;");
                break;

            case '>':
                sb.append("&gt;");
                break;

            case '&':
                sb.append("&amp;");
                break;

            case '"':
                sb.append("&quot;");
                break;

            default:
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public AuditLogEntry(ResourceBundle rb) {
        resourceBundle = rb;
    }

    /**
     * Appends at the end and keeps the order. Each call copies the whole array. Any existing
     * bindings must be Strings, since they are copied into a String[].
     */
    protected void addBinding(String binding) {
        if (bindings == null)
            bindings = new String[] { binding };
        else {
            String[] ar = new String[bindings.length + 1];
            ar[bindings.length] = binding;
            System.arraycopy(bindings, 0, ar, 0, bindings.length);

            bindings = ar;
        }
    }

    public Object[] getBindings() {
        return bindings;
    }

    public IAuditLogEntry[] getChildren() {
        return children;
    }

    /**
     * Appends the child at the end. The children array stays null until the first child is added.
     */
    public void addAuditEntry(AuditLogEntry entry) {
        if (children == null)
            children = new AuditLogEntry[] { entry };
        else {
            AuditLogEntry[] ar = new AuditLogEntry[children.length + 1];
            ar[children.length] = entry;
            System.arraycopy(children, 0, ar, 0, children.length);

            children = ar;
        }
    }

    /**
     * The new entry shares this entry's resource bundle but is not added as a child.
     */
    public AuditLogEntry createAuditEntry() {
        return new AuditLogEntry(resourceBundle);
    }

    public long getCreated() {
        return created;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        // The log message is always generated in the US locale.
        return I18n.bind(Locale.US, label, bindings);
    }

    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    /**
     * Unwraps a BundleException's nested exception or an InvocationTargetException's target.
     * Returns null when t is neither type or wraps nothing. Unwrapping continues only while the
     * result is itself one of these two types. A null from a deeper level keeps the last non-null
     * result.
     */
    private static Throwable getRoot(Throwable t) {
        Throwable root = null;

        if (t instanceof BundleException) {
            root = ((BundleException) t).getNestedException();
        }

        if (t instanceof InvocationTargetException) {
            root = ((InvocationTargetException) t).getTargetException();
        }

        if (root instanceof InvocationTargetException || root instanceof BundleException) {
            // recursively "go deep" to find the root nested throwable ...
            Throwable deeplyNested = getRoot(root);
            if (deeplyNested != null) {
                root = deeplyNested;
            }
        }

        return root;
    }

    /**
     * @return Returns the severity.
     */
    public int getSeverity() {
        return severity;
    }

    /**
     * Creates a string representing a stack trace for an exception and its
     * root exception if applicable.
     */
    private static String getStackTrace(Throwable t) {
        // The root trace follows a "Root exception:" line only when getRoot finds a wrapped
        // throwable.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);

        Throwable root = getRoot(t);
        if (root != null) {
            pw.println("Root exception:");
            root.printStackTrace(pw);
        }

        return sw.toString();
    }

    /**
     * @return Returns the throwable.
     */
    public Throwable getThrowable() {
        return throwable;
    }

    public void setBindings(Object[] messageBindings) {
        bindings = messageBindings;
    }

    /**
     * @param created
     *            The created to set.
     */
    public void setCreated(long created) {
        this.created = created;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    
    /**
     * Sets the label unless one is already set, mapping legacy message keys
     * to their current labels.
     *  
     * @param label
     *            the label representing a message that would be translated
     */
    public void setMessage(String label) {
    	// The first call wins and later calls are ignored. setLabel, by contrast, always
    	// overwrites.
    	if (this.label == null) {
    		// A key found in the legacy map is replaced by its mapped label. Any other key is
    		// stored as given.
    		if (LegacyAuditMessages.auditLegacyMessagesMap.get(label) != null) {
    			this.label = LegacyAuditMessages.auditLegacyMessagesMap.get(label);
    		} else {
    			this.label = label;
    		}
    		
    	}
    }

    /**
     * @param severity
     *            The severity to set.
     */
    public void setSeverity(int severity) {
        this.severity = severity;
    }

    /**
     * @param throwable
     *            The throwable to set.
     */
    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    protected Throwable createThrowable() {
        return new FauxThrowable();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AuditLogEntry [id=");
        builder.append(id);
        builder.append(",children=");
        builder.append(Arrays.toString(children));
        builder.append(", created=");
        builder.append(created);
        builder.append(", message=");
        builder.append(getMessage());
        builder.append(", label=");
        builder.append(getLabel());
        builder.append(", bindings=");
        builder.append(Arrays.toString(bindings));
        builder.append(", severity=");
        builder.append(severity);
        builder.append(", throwable=");
        builder.append(throwable);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Write out the audit log entries using the standard XML format and return
     * the AuditLog GUID.
     * 
     * @param record
     *            The audit log entry.
     * @param indent
     *            Current indentation (blanks).
     * @param pw
     *            Print writer on which to write the log.
     */
    public static String write(AuditLogRecord record, String indent, PrintWriter pw) {
    	String guid = "";
    	// Holds the same lock as AuditLogModel.readRolling, so a whole entry tree is written
    	// without another writer or reader in between.
    	synchronized (AuditLogLock.INSTANCE) {
    		guid = write(record, indent, pw, null);
    	}
    	return guid;
    }

    /**
     * Write out the audit log entries using the standard XML format and return
     * the GUID generated for the entry.
     * 
     * @param record
     *            The audit log entry.
     * @param indent
     *            Current indentation (blanks).
     * @param pw
     *            Print writer on which to write the log.
     * @param builder
     *            A String builder. Initially null.
     */
    private static String write(AuditLogRecord record, String indent, PrintWriter pw, StringBuilder builder) {
        // A null builder marks the top-level call. Only that call prints, so nested children are
        // buffered and the tree reaches the writer in one piece.
        boolean firstCall = false;
        if (builder == null) {
            firstCall = true;
            builder = new StringBuilder();
        }

        builder.append(indent);
        // Every entry, child or not, gets its own new GUID. Only the top-level GUID reaches the
        // public caller.
        String guid = Guid.create();
        builder.append(NLS.bind("<auditEntry id=\"{0}\">", guid));
        builder.append(NEWLINE);
        String indent2 = indent + " ";

        builder.append(indent2);
        builder.append(bind("<created>{0}</created>", System.currentTimeMillis()));
        builder.append(NEWLINE);
        builder.append(indent2);
        builder.append(bind("<severity>{0}</severity>", record.getSeverity()));
        builder.append(NEWLINE);
        builder.append(indent2);
        builder.append(bind("<message>{0}</message>", normalize(record.getMessage())));
        builder.append(NEWLINE);
        builder.append(indent2);
        builder.append(bind("<label>{0}</label>", normalize(record.getLabel())));
        builder.append(NEWLINE);

        Object[] bindings = record.getBindings();
        // Each binding becomes its own element, in order. Non-null values are stringified and
        // escaped, and null values are passed to bind as they are.
        if (bindings != null) {
            for (Object binding : bindings) {
                if (binding != null) {
                    binding = normalize(binding.toString());
                }
                builder.append(indent2);
                builder.append(bind("<binding>{0}</binding>", binding));
                builder.append(NEWLINE);
            }
        }

        Throwable throwable = record.getThrowable();
        if (throwable != null) {
            String indent3 = indent2 + " ";
            builder.append(indent2);
            builder.append("<throwable>");
            builder.append(NEWLINE);
            builder.append(indent3);
            builder.append(bind("<className>{0}</className>", normalize(throwable.getClass().getName())));
            builder.append(NEWLINE);
            builder.append(indent3);
            builder.append(bind("<message>{0}</message>", normalize(throwable.getMessage())));
            builder.append(NEWLINE);
            builder.append(indent3);
            builder.append(bind("<stackTrace><![CDATA[{0}]]></stackTrace>", normalize(getStackTrace(throwable))));
            builder.append(NEWLINE);
            builder.append(indent2);
            builder.append("</throwable>");
            builder.append(NEWLINE);
        }

        // Children are written inside this element, before its closing tag, one space deeper.
        AuditLogRecord[] children = record.getChildren();
        if (children != null) {
            for (AuditLogRecord child : children) {
                write(child, indent2, pw, builder);
            }
        }

        builder.append(indent);
        builder.append("</auditEntry>");
        builder.append(NEWLINE);
        // Flushing here makes the complete tree visible as soon as the lock is released.
        if (firstCall) {
            pw.print(builder.toString());
            pw.flush();
        }
        return guid;
    }

    /**
	 * @return Returns the label.
	 */
	public String getLabel() {
		return label;
	}

}
