package com.ibm.servicestation.utils;

import com.ibm.servicestation.logging.Log;

import java.lang.invoke.MethodHandles;
import java.util.regex.Pattern;

/**
 * The iptables listing is read once, in the constructor. Rules changed by setPortFirewallStatus
 * are not seen until a new instance is created.
 */
public class IPTablesUtils {
    static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
    private String iptablesInfo_;

    public static final String PORT_ACCEPT = "ACCEPT";
    public static final String PORT_DROP = "DROP";

    public IPTablesUtils() {
        iptablesInfo_ = loadIPTables();
    }

    private String loadIPTables() {
        // iptables list
        String cmd = "sudo -u root iptables -L";
        NativeCommand nativeCommand = new NativeCommand();
        nativeCommand.exec(cmd);
        return nativeCommand.getCommandOutput();

    }

    public String getIPTablesInfo() {
        return iptablesInfo_;
    }

    /**
     * Uses the first line that holds the port as a whole word. Returns "" when no line
     * matches, when that line has another target, or when the listing is null.
     */
    public String getPortFirewallStatus(String port) {

        String status = "";
        String[] nOutputLines;

        if (iptablesInfo_ != null) {
            nOutputLines = iptablesInfo_.split("\n");
            Pattern portPattern = portPattern(port);

            for (int i = 0; i < nOutputLines.length; i++) {

                if (portPattern.matcher(nOutputLines[i]).find()) {
                    if (nOutputLines[i].startsWith(PORT_ACCEPT)) {
                        status = PORT_ACCEPT;
                    } else if (nOutputLines[i].startsWith(PORT_DROP)) {
                        status = PORT_DROP;
                    }

                    break;
                }
            }
        }

        return status;
    }

    public boolean setPortFirewallStatus(String port, String status) {

        boolean mBool = false;
        // Both arguments are checked before they are put into the shell command. status must equal
        // one of the two constants.
        if (!isValidPortArgument(port) || !(PORT_ACCEPT.equals(status) || PORT_DROP.equals(status))) {
            logger.error("IPTablesUtils - setPortFirewallStatus() Invalid port or status value");
            return mBool;
        }
        int position = getPortPositionInIPTables(port);

        // 0 means the port was not found; iptables rule numbers start at 1.
        if (position > 0) {
            // The result of exec is not checked, so true only means the command was issued.
            String cmd = "sudo -u root iptables -R INPUT " + position + " -p tcp -m tcp --dport " + port + " -j " + status;
            NativeCommand nativeCommand = new NativeCommand();
            nativeCommand.exec(cmd);
            mBool = true;

        } else {
            logger.error("IPTablesUtils - setPortFirewallStatus() Unable to find the specified port in iptables list");

        }
        return mBool;
    }

    /**
     * Accepts a non-empty string with no whitespace whose first character is not '-'.
     */
    private static boolean isValidPortArgument(String port) {
        return port != null && port.matches("[^\\s-]\\S*");
    }

    /**
     * Matches the port as a whole word, alone or after a colon as in "dpt:80".
     */
    private static Pattern portPattern(String port) {
        return Pattern.compile("(^|[\\s:])" + Pattern.quote(port) + "(\\s|$)");
    }

    /**
     * Counts lines after the first "target" header, so the first rule line is 1. If there is no
     * header, or no line after it in the same chain matches, the result is 0.
     */
    private int getPortPositionInIPTables(String port) {

        int pos = 0;
        String[] nOutputLines;

        if (iptablesInfo_ != null) {
            nOutputLines = iptablesInfo_.split("\n");
            int i = 0;
            for (i = 0; i < nOutputLines.length; i++) {
                if (nOutputLines[i].startsWith("target")) {
                    // Skips the header so the rule below it is numbered 1.
                    i++;
                    break;
                }
            }
            // rule number counted from the first line after the header
            int j = 0;
            Pattern portPattern = portPattern(port);
            for (; i < nOutputLines.length; i++) {
                if (nOutputLines[i].trim().isEmpty() || nOutputLines[i].startsWith("Chain")) {
                    break;
                }
                j++;
                if (portPattern.matcher(nOutputLines[i]).find()) {
                    pos = j;
                    break;
                }
            }
        }

        return pos;
    }

}
