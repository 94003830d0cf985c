package com.ibm.servicestation.security;

public interface ISecurityConstants {

    /**
     * All these fields are compile-time constants, so every class using one holds its own copy of
     * the value; after changing a value, all referencing classes must be recompiled.
     */
    static final String COPYRIGHT = "Sample Vendor Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n" + "(C) Copyright Sample Vendor Ltd. 2011, 2022";

    /**
     * Deprecated, yet still a compile-time constant, so uses compile with only a deprecation
     * warning. The value is a property key, not a user name.
     */
    @Deprecated
    static final String USERNAME_KEY = "com.ibm.servicestation.username";

    /**
     * Like USERNAME_KEY, this holds a property key string, not a password value.
     */
    @Deprecated
    static final String PASSWORD_KEY = "com.ibm.servicestation.password";

    /**
     * The name for the default administrator account.
     */
    static final String DEFAULT_USERNAME = "admin";

    /**
     * The password for the default administrator account.
     */
    static final String DEFAULT_PASSWORD = "<default-password>";

    /*
     * =========================================================================
     * Administration resources
     * =========================================================================
     */
    /**
     * The administration admin resource name: "/admin"
     */
    static final String ADMIN = "/admin";

    /**
     * The administration accounts resource name: "/admin/accounts"
     */
    static final String ACCOUNTS = ADMIN + "/accounts";

    /**
     * The administration license resource name: "/admin/license"
     */
    static final String LICENSE = ADMIN + "/license";

    /**
     * The administration license view resource name: "/admin/licenseview"
     */
    static final String LICENSE_VIEW = ADMIN + "/licenseview";

    /**
     * The administration update license resource name: "/admin/updatelicense"
     */
    static final String UPDATE_LICENSE = ADMIN + "/updatelicense";

    /**
     * The activitylog resource name: "/activitylog"
     */
    static final String ACTIVITYLOG = "/activitylog";

    /**
     * The activitylog download resource name: "/activitylog/download"
     */
    static final String ACTIVITYLOG_DOWNLOAD = ACTIVITYLOG + "/download";

    /**
     * The activitylog clear resource name: "/activitylog/clear"
     */
    static final String ACTIVITYLOG_CLEAR = ACTIVITYLOG + "/clear";

    /**
     * The backup resource name: "/admin/backup"
     */
    static final String BACKUP = ADMIN + "/backup";

    /**
     * The backup backup resource name: "/admin/backup/backup"
     */
    static final String BACKUP_BACKUP = BACKUP + "/backup";

    /**
     * The backup restore resource name: "/admin/backup/restore"
     */
    static final String BACKUP_RESTORE = BACKUP + "/restore";

    /**
     * The backup view resource name: "/admin/backup/view"
     */
    static final String BACKUP_VIEW = BACKUP + "/view";

    /**
     * The certificates resource name: "/admin/certificates"
     */
    static final String CERTIFICATES = ADMIN + "/certificates";

    /**
     * The certificate generate resource name: "/admin/certificates/generate"
     */
    static final String CERTIFICATE_GENERATE = CERTIFICATES + "/generate";

    /**
     * The certificate download resource name: "/admin/certificates/download"
     */
    static final String CERTIFICATE_DOWNLOAD = CERTIFICATES + "/download";

    /**
     * The administration clock resource name: "/admin/clock"
     */
    static final String CLOCK = ADMIN + "/clock";

    /**
     * The administration connectivity resource name: "/admin/connectivity"
     */
    static final String CONNECTIVITY = ADMIN + "/connectivity";

    /**
     * The administration debug resource name: "/debug"
     */
    static final String DEBUG = "/debug";

    /**
     * The debug console resource name: "/debug/console"
     */
    static final String DEBUG_CONSOLE = DEBUG + "/console";

    /**
     * The debug osgi resource name: "/debug/osgi"
     */
    static final String DEBUG_OSGI = DEBUG + "/osgi";

    /**
     * The debug firewall resource name: "/debug/firewall"
     */
    static final String DEBUG_FIREWALL = DEBUG + "/firewall";

    /**
     * The debug sensors resource name: "/debug/sensors"
     */
    static final String DEBUG_SENSORS = DEBUG + "/sensors";

    /**
     * The debug timeouts resource name: "/debug/timeouts"
     */
    static final String DEBUG_TIMEOUTS = DEBUG + "/timeouts";

    /**
     * The debug properties resource name: "/debug/properties"
     */
    static final String DEBUG_PROPERTIES = DEBUG + "/properties";

    /**
     * The debug jvm resource name: "/debug/jvm"
     */
    static final String DEBUG_JVM = DEBUG + "/jvm";

    /**
     * The debug sysfiles resource name: "/debug/sysfiles"
     */
    static final String DEBUG_SYSFILES = DEBUG + "/sysfiles";

    /**
     * The administration discovery resource name: "/admin/discovery"
     */
    static final String DISCOVERY = ADMIN + "/discovery";

    /**
     * The discovery history resource name: "/admin/discovery/history"
     */
    static final String DISCOVERY_HISTORY = DISCOVERY + "/history";

    /**
     * The discovery schedule resource name: "/admin/discovery/schedule"
     */
    static final String DISCOVERY_SCHEDULE = DISCOVERY + "/schedule";

    /**
     * The discovery credentials resource name: "/admin/discovery/credentials"
     */
    static final String DISCOVERY_CREDENTIALS = DISCOVERY + "/credentials";

    /**
     * The discovery scopes resource name: "/admin/discovery/scopes"
     */
    static final String DISCOVERY_SCOPES = DISCOVERY + "/scopes";

    /**
     * The discovery sensors wrapper resource name: "/admin/discovery/sensors"
     */
    static final String DISCOVERY_SENSORS = DISCOVERY + "/sensors";

    /**
     * The inventory summary resource name: "/inventorysummary"
     */
    static final String INVENTORY_SUMMARY = "/inventorysummary";

    /**
     * The inventory summary details resource name: "/inventorysummary/inventory"
     */
    static final String INVENTORY_SUMMARY_DETAILS = INVENTORY_SUMMARY + "/inventory";

    /**
     * The inventory cleanup resource name: "/admin/inventorycleanup"
     */
    static final String INVENTORY_CLEANUP = ADMIN + "/inventorycleanup";
    /**
     * The inventory cleanup schedule resource name: "/admin/inventorycleanup/schedule"
     */
    static final String INVENTORY_CLEANUP_SCHED = INVENTORY_CLEANUP + "/schedule";
    /**
     * The inventory network resource name: "/network"
     */
    static final String NETWORK = "/network";

    /**
     * The root resource name: "/tools"
     */
    static final String TOOLS = "/tools";

    /**
     * The dbtools resource name: "/tools/dbtools"
     */
    static final String TOOLS_DBTOOLS = TOOLS + "/dbtools";

    /**
     * The nettools resource name: "/tools/nettools"
     */
    static final String NETTOOLS = TOOLS + "/nettools";

    /**
     * The nettools ping resource name: "/tools/nettools/ping"
     */
    static final String NETTOOLS_PING = NETTOOLS + "/ping";

    /**
     * The nettools traceroute resource name: "/tools/nettools/traceroute"
     */
    static final String NETTOOLS_TRACEROUTE = NETTOOLS + "/traceroute";

    /**
     * The nettools testssh test resource name: "/tools/nettools/testssh"
     */
    static final String NETTOOLS_TESTSSH = NETTOOLS + "/testssh";

    /**
     * The nettools interfaces resource name: "/tools/nettools/interfaces"
     */
    static final String NETTOOLS_INTERFACES = NETTOOLS + "/interfaces";

    /**
     * The nettools ethernet resource name: "/tools/nettools/ethernet"
     */
    static final String NETTOOLS_ETHERNET = NETTOOLS + "/ethernet";

    /**
     * The nettools address resource name: "/tools/nettools/address"
     */
    static final String NETTOOLS_ADDRESS = NETTOOLS + "/address";

    /**
     * The nettools routes resource name: "/tools/nettools/routes"
     */
    static final String NETTOOLS_ROUTES = NETTOOLS + "/routes";

    /**
     * The nettools arp resource name: "/tools/nettools/arp"
     */
    static final String NETTOOLS_ARP = NETTOOLS + "/arp";

    /**
     * The nettools sockets resource name: "/tools/nettools/sockets"
     */
    static final String NETTOOLS_SOCKETS = NETTOOLS + "/sockets";

    /**
     * The nettools ips resource name: "/tools/nettools/ips"
     */
    static final String NETTOOLS_IPS = NETTOOLS + "/ips";

    /**
     * The administration notifications resource name: "/notifications"
     */
    static final String NOTIFICATIONS = "/notifications";

    /**
     * The authentication status resource name: "/tools/authenticationstatus"
     * 
     */
    static final String AUTHENTICATION_STATUS = "/tools/authenticationstatus";

    /**
     * The unknown devices resource name: "/tools/unknowndevices"
     * 
     */
    static final String UNKNOWN_DEVICES = TOOLS + "/unknowndevices";

    /**
     * The advanced storage resource name: "/tools/slimdevices"
     * 
     */
    static final String ADVANCED_STORAGE = TOOLS + "/slimdevices";

    /**
     * The setup wizard resource name: "/tools/setupwizard"
     * 
     */
    static final String SETUP_WIZARD = TOOLS + "/setupwizard";

    /**
     * Spelled as a literal instead of ADMIN + "/registration". It has the same value, but it will
     * not follow a change to ADMIN. Because it sits under "/admin", an "/admin/-" grant covers it.
     */
    static final String REGISTRATION = "/admin/registration";

    /**
     * The administration shutdown resource name: "/admin/shutdown"
     */
    static final String SHUTDOWN = ADMIN + "/shutdown";

    /**
     * The shutdown restart resource name: "/admin/shutdown/restart"
     */
    static final String SHUTDOWN_RESTART = SHUTDOWN + "/restart";

    /**
     * The shutdown resume resource name: "/admin/shutdown/resume"
     */
    static final String SHUTDOWN_RESUME = SHUTDOWN + "/resume";

    /**
     * The shutdown shutdown resource name: "/admin/shutdown/shutdown"
     */
    static final String SHUTDOWN_SHUTDOWN = SHUTDOWN + "/shutdown";

    /**
     * The shutdown suspend resource name: "/admin/shutdown/suspend"
     *
     */
    static final String SHUTDOWN_SUSPEND = SHUTDOWN + "/suspend";

    /**
     * The scheduled restart resource name: "/schedrestart"
     *
     */
    static final String SCHEDULED_RESTART = "/schedrestart";

    /**
     * The administration source resource name: "/admin/source"
     */
    static final String SOURCE = ADMIN + "/source";

    /**
     * The administration security resource name: "/security"
     */
    static final String SECURITY = "/security";

    /**
     * The administration SSH key resource name: "/admin/sshkey"
     */
    static final String SSHKEY = ADMIN + "/sshkey";

    /**
     * The SSH key generate resource name: "/admin/sshkey/generate"
     */
    static final String SSHKEY_GENERATE = SSHKEY + "/generate";

    /**
     * The SSH key download resource name: "/admin/sshkey/download"
     */
    static final String SSHKEY_DOWNLOAD = SSHKEY + "/download";

    /**
     * The administration Trace Level resource name: "/admin/tracelevel"
     */
    static final String TRACELEVEL = ADMIN + "/tracelevel";

    /**
     * The administration transmission resource name: "/transmission"
     */
    static final String TRANSMISSION = "/transmission";

    /**
     * The administration transmission schedule resource name: "/transmission/schedule"
     */
    static final String TRANSMISSION_SCHEDULE = TRANSMISSION + "/schedule";

    /**
     * The administration transmission download resource name: "/transmission/download"
     */
    static final String TRANSMISSION_DOWNLOAD = TRANSMISSION + "/download";

    /**
     * The administration data snapshot resource name: "/datasnapshot"
     */
    static final String DATASNAPSHOT = "/datasnapshot";

    /**
     * The administration data snapshot schedule resource name: "/datasnapshot/schedule"
     */
    static final String DATASNAPSHOT_SCHEDULE = DATASNAPSHOT + "/schedule";

    /**
     * The administration data snapshot download resource name: "/datasnapshot/download"
     */
    static final String DATASNAPSHOT_DOWNLOAD = DATASNAPSHOT + "/download";

    /**
     * The administration root user resource name: "/admin/user"
     */
    static final String USER = ADMIN + "/user";

    /**
     * The administration user account resource name: "/admin/user/accounts"
     */
    static final String USER_ACCOUNTS = USER + "/accounts";

    /**
     * The administration user group resource name: "/admin/user/groups"
     */
    static final String USER_GROUPS = USER + "/groups";

    /**
     * The recursive resource matcher: "-". This can be used in a {@link UserPermission} parameter to match a root resource including all its subresources.
     */
    static final String RECURSE = "-";

    /**
     * The element resource matcher: "?".
     */
    static final String ANY = "?";

    /**
     * The "all" resource matcher: "*". This can be used in a {@link UserPermission} parameter to match any single resource at the same hierarchy level.
     */
    static final String ALL = "*";

    /**
     * The well-known name of the administrator group.
     */
    static final String ADMIN_GROUP_NAME = "Administrator";

    /**
     * The well-known PID of the administrator group.
     */
    static final String ADMIN_GROUP_PID = "10";

    /**
     * The well-known PID of the administrator user.
     */
    static final String ADMIN_USER_PID = "00";
}
