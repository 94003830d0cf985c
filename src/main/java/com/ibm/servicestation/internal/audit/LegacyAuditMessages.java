/*
 * Maps legacy audit event codes to UI label keys. Each key is a lowercase, underscore-separated
 * event code and each value is a label key. For example, "discovery_run_initiated" maps to
 * "labelAuditDiscoveryRunInitiated": the "labelAudit" prefix followed by each underscore segment
 * capitalised. The class holds only static state, filled once during class initialisation and then
 * exposed read-only. Callers look up an event code and get back its label key, or null when the
 * code is not in the table.
 */
package com.ibm.servicestation.internal.audit;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Carries no instance state. Everything lives in the static map, so callers read the field
 * directly rather than creating an instance.
 */
public class LegacyAuditMessages {
	
	/**
	 * Package-private, so it is visible only inside this package. It is a compile-time constant,
	 * so the three literals are joined at compile time, and any reader in the package gets the
	 * value inlined.
	 */
	static final String COPYRIGHT = 
		"Northwind Confidential\n" +           
		"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
		"(C) Copyright Northwind Systems 2011, 2022";
	
	/**
	 * The final reference is assigned exactly once, in the static block below. The map behind it
	 * is an unmodifiable view, so put, remove or clear through this field throw
	 * UnsupportedOperationException. A get for an unknown code returns null, and callers must
	 * handle that.
	 */
	public static final Map<String,String> auditLegacyMessagesMap;
	
	/**
	 * Runs once, when the JVM first initialises the class. Class initialisation is synchronised by
	 * the JVM, so every thread that reads the field sees the fully populated map.
	 */
	static 
	{
		// Local builder map that never escapes this block except through the wrapper. A repeated
		// key would silently replace the earlier value, so a new code must not reuse an existing
		// one. HashMap iteration order is unrelated to the order of these puts.
		Map<String,String> auditMessages = new HashMap<String,String>();
		
		auditMessages.put("system_is_on","labelAuditSystemIsOn");
		// Discovery runs use a plain "initiated" code and a "by_system" variant to keep the two
		// start paths apart. Their outcomes are errors, warnings, success, cancel, plus
		// partial-completion success.
		auditMessages.put("discovery_run_initiated","labelAuditDiscoveryRunInitiated");
		auditMessages.put("discovery_run_initiated_by_system","labelAuditDiscoveryRunInitiatedBySystem");
		auditMessages.put("discovery_run_complete_errors","labelAuditDiscoveryRunCompleteErrors");
		auditMessages.put("discovery_run_complete_warnings","labelAuditDiscoveryRunCompleteWarnings");
		auditMessages.put("discovery_run_complete_success","labelAuditDiscoveryRunCompleteSuccess");
		auditMessages.put("discovery_run_complete_cancel","labelAuditDiscoveryRunCompleteCancel");
		auditMessages.put("discovery_run_part_comp_success", "labelAuditDiscoveryRunPartCompSuccess");
		// Collection uses the singular "warning" on its last entry, while discovery uses
		// "warnings". A lookup must use the exact spelling or it gets null.
		auditMessages.put("collection_run_initiated","labelAuditCollectionRunInitiated");
		auditMessages.put("collection_run_initiated_by_system","labelAuditCollectionRunInitiatedBySystem");
		auditMessages.put("collection_run_complete_errors","labelAuditCollectionRunCompleteErrors");
		auditMessages.put("collection_run_complete_success","labelAuditCollectionRunCompleteSuccess");
		auditMessages.put("collection_run_complete_cancel","labelAuditCollectionRunCompleteCancel");
		auditMessages.put("collection_run_complete_warning", "labelAuditCollectionRunCompleteWarning");
		// Snapshot outcomes use the singular "error", not "errors". Snapshots have no warnings
		// outcome and no "by_system" start code.
		auditMessages.put("data_snapshot_run_initiated","labelAuditDataSnapshotRunInitiated");
		auditMessages.put("data_snapshot_run_complete_success","labelAuditDataSnapshotRunCompleteSuccess");
		auditMessages.put("data_snapshot_run_complete_cancel","labelAuditDataSnapshotRunCompleteCancel");
		auditMessages.put("data_snapshot_run_complete_error","labelAuditDataSnapshotRunCompleteError");
		// Connection checks add a "partial" outcome alongside errors, success and cancel.
		auditMessages.put("connection_check_initiated","labelAuditConnectionCheckInitiated");
		auditMessages.put("connection_check_complete_errors","labelAuditConnectionCheckCompleteErrors");
		auditMessages.put("connection_check_complete_success","labelAuditConnectionCheckCompleteSuccess");
		auditMessages.put("connection_check_complete_partial","labelAuditConnectionCheckCompletePartial");
		auditMessages.put("connection_check_complete_cancel","labelAuditConnectionCheckCompleteCancel");
		// Inventory cleanup follows the discovery pattern and adds a schedule-update code ahead of
		// the start codes.
		auditMessages.put("inventory_cleanup_schedule_updated","labelAuditInventoryCleanupScheduleUpdated");
		auditMessages.put("inventory_cleanup_initiated","labelAuditInventoryCleanupInitiated");
		auditMessages.put("inventory_cleanup_initiated_by_system","labelAuditInventoryCleanupInitiatedBySystem");
		auditMessages.put("inventory_cleanup_complete_errors","labelAuditInventoryCleanupCompleteErrors");
		auditMessages.put("inventory_cleanup_complete_warnings","labelAuditInventoryCleanupCompleteWarnings");
		auditMessages.put("inventory_cleanup_complete_success","labelAuditInventoryCleanupCompleteSuccess");
		auditMessages.put("inventory_cleanup_complete_cancel","labelAuditInventoryCleanupCompleteCancel");
		// Transmission has only completion codes in this table, and it splits connection errors
		// from general errors and timeouts.
		auditMessages.put("transmission_complete_timeout","labelAuditTransmissionCompleteTimeout");
		auditMessages.put("transmission_complete_success","labelAuditTransmissionCompleteSuccess");
		auditMessages.put("transmission_complete_errors","labelAuditTransmissionCompleteErrors");
		auditMessages.put("transmission_complete_connection_error","labelAuditTransmissionCompleteConnectionError");
		// Restore follows the four-outcome pattern: errors, warnings, success, cancel.
		auditMessages.put("restore_initiated","labelAuditRestoreInitiated");
		auditMessages.put("restore_complete_errors","labelAuditRestoreCompleteErrors");
		auditMessages.put("restore_complete_warnings","labelAuditRestoreCompleteWarnings");
		auditMessages.put("restore_complete_success","labelAuditRestoreCompleteSuccess");
		auditMessages.put("restore_complete_cancel","labelAuditRestoreCompleteCancel");
		// Two codes that record which source was selected, embedded or external.
		auditMessages.put("source_embedded_set","labelAuditSourceEmbeddedSet");
		auditMessages.put("source_external_set","labelAuditSourceExternalSet");
		// Lifecycle codes have no outcome suffix. Each one records a single state change.
		auditMessages.put("lifecycle_suspend","labelAuditLifecycleSuspend");
		auditMessages.put("lifecycle_resume","labelAuditLifecycleResume");
		auditMessages.put("lifecycle_shutdown","labelAuditLifecycleShutdown");
		auditMessages.put("lifecycle_restart","labelAuditLifecycleRestart");
		// Scheduled restarts follow the inventory cleanup pattern: a schedule update, two start
		// codes, then four outcomes.
		auditMessages.put("scheduled_restart_schedule_updated","labelAuditScheduledRestartScheduleUpdated");
		auditMessages.put("scheduled_restart_initiated","labelAuditScheduledRestartInitiated");
		auditMessages.put("scheduled_restart_initiated_by_system","labelAuditScheduledRestartInitiatedBySystem");
		auditMessages.put("scheduled_restart_complete_errors","labelAuditScheduledRestartCompleteErrors");
		auditMessages.put("scheduled_restart_complete_warnings","labelAuditScheduledRestartCompleteWarnings");
		auditMessages.put("scheduled_restart_complete_success","labelAuditScheduledRestartCompleteSuccess");
		auditMessages.put("scheduled_restart_complete_cancel","labelAuditScheduledRestartCompleteCancel");
		// Restart control codes: only "requested" and "cancel" have "by_system" variants. "error"
		// and "initiated" each exist in a single form.
		auditMessages.put("control_restart_requested","labelAuditControlRestartRequested");
		auditMessages.put("control_restart_requested_by_system","labelAuditControlRestartRequestedBySystem");
		auditMessages.put("control_restart_cancel","labelAuditControlRestartCancel");
		auditMessages.put("control_restart_cancel_by_system","labelAuditControlRestartCancelBySystem");
		auditMessages.put("control_restart_error","labelAuditControlRestartError");
		auditMessages.put("control_restart_initiated","labelAuditControlRestartInitiated");
		// Shutdown control mirrors the restart control group above, entry for entry.
		auditMessages.put("control_shutdown_requested","labelAuditControlShutdownRequested");
		auditMessages.put("control_shutdown_requested_by_system","labelAuditControlShutdownRequestedBySystem");
		auditMessages.put("control_shutdown_cancel","labelAuditControlShutdownCancel");
		auditMessages.put("control_shutdown_cancel_by_system","labelAuditControlShutdownCancelBySystem");
		auditMessages.put("control_shutdown_error","labelAuditControlShutdownError");
		auditMessages.put("control_shutdown_initiated","labelAuditControlShutdownInitiated");
		auditMessages.put("password_changed","labelAuditPasswordChanged");
		auditMessages.put("password_reset","labelAuditPasswordReset");
		// Update installs come in success/failed pairs, one pair per installable component. A new
		// component needs both codes added to stay symmetrical.
		auditMessages.put("update_initiated","labelAuditUpdateInitiated");
		auditMessages.put("update_install_app_success","labelAuditUpdateInstallAppSuccess");
		auditMessages.put("update_install_app_failed","labelAuditUpdateInstallAppFailed");
		auditMessages.put("update_install_mcp_success","labelAuditUpdateInstallMcpSuccess");
		auditMessages.put("update_install_mcp_failed","labelAuditUpdateInstallMcpFailed");
		auditMessages.put("update_install_sensor_success","labelAuditUpdateInstallSensorSuccess");
		auditMessages.put("update_install_sensor_failed","labelAuditUpdateInstallSensorFailed");
		auditMessages.put("update_install_smcli_success","labelAuditUpdateInstallSmcliSuccess");
		auditMessages.put("update_install_smcli_failed","labelAuditUpdateInstallSmcliFailed");
		auditMessages.put("update_install_taddm_success","labelAuditUpdateInstallTaddmSuccess");
		auditMessages.put("update_install_taddm_failed","labelAuditUpdateInstallTaddmFailed");
		auditMessages.put("update_install_websphere_success","labelAuditUpdateInstallWebsphereSuccess");
		auditMessages.put("update_install_websphere_failed","labelAuditUpdateInstallWebsphereFailed");
		auditMessages.put("update_install_dscli_success","labelAuditUpdateInstallDscliSuccess");
		auditMessages.put("update_install_dscli_failed","labelAuditUpdateInstallDscliFailed");
		auditMessages.put("update_install_xcli_success","labelAuditUpdateInstallXcliSuccess");
		auditMessages.put("update_install_xcli_failed","labelAuditUpdateInstallXcliFailed");
		auditMessages.put("update_install_db2_success","labelAuditUpdateInstallDb2Success");
		auditMessages.put("update_install_db2_failed","labelAuditUpdateInstallDb2Failed");
		auditMessages.put("update_install_appliance_success","labelAuditUpdateInstallApplianceSuccess");
		auditMessages.put("update_install_appliance_failed","labelAuditUpdateInstallApplianceFailed");
		auditMessages.put("update_install_efix_success","labelAuditUpdateInstallEfixSuccess");
		auditMessages.put("update_install_efix_failed","labelAuditUpdateInstallEfixFailed");
		auditMessages.put("update_install_patch_success","labelAuditUpdateInstallPatchSuccess");
		auditMessages.put("update_install_patch_failed","labelAuditUpdateInstallPatchFailed");
		// Update-check results are three mutually distinct outcomes: available, none available,
		// failed.
		auditMessages.put("update_check_available","labelAuditUpdateCheckAvailable");
		auditMessages.put("update_check_none_available","labelAuditUpdateCheckNoneAvailable");
		auditMessages.put("update_check_failed","labelAuditUpdateCheckFailed");
		// Database recreation has overall success, failure and start codes, plus one error code
		// per step. The lowercase run-on words in these codes carry into the label keys only as a
		// single capitalised segment, e.g. "savecrederr" becomes "Savecrederr".
		auditMessages.put("db_recreate_success","labelAuditDbRecreateSuccess");
		auditMessages.put("db_recreate_failed","labelAuditDbRecreateFailed");
		auditMessages.put("db_recreate_initiated","labelAuditDbRecreateInitiated");
		auditMessages.put("db_recreate_savecrederr","labelAuditDbRecreateSavecrederr");
		auditMessages.put("db_recreate_stoptaddmerr","labelAuditDbRecreateStoptaddmerr");
		auditMessages.put("db_recreate_createdberr","labelAuditDbRecreateCreatedberr");
		auditMessages.put("db_recreate_starttaddmerr","labelAuditDbRecreateStarttaddmerr");
		auditMessages.put("db_recreate_restorecrederr","labelAuditDbRecreateRestorecrederr");
		// Runstats and reorg each use the three-code initiated/success/failed set.
		auditMessages.put("db_runstats_success","labelAuditDbRunstatsSuccess");
		auditMessages.put("db_runstats_failed","labelAuditDbRunstatsFailed");
		auditMessages.put("db_runstats_initiated","labelAuditDbRunstatsInitiated");
		auditMessages.put("db_reorg_success","labelAuditDbReorgSuccess");
		auditMessages.put("db_reorg_failed","labelAuditDbReorgFailed");
		auditMessages.put("db_reorg_initiated","labelAuditDbReorgInitiated");
		// Configuration-change codes use an "updated" or "created" suffix and have no failure
		// outcome.
		auditMessages.put("clock_updated","labelAuditClockUpdated");
		auditMessages.put("netif_updated","labelAuditNetifUpdated");
		auditMessages.put("netroute_updated","labelAuditNetrouteUpdated");
		auditMessages.put("netroute_created","labelAuditNetrouteCreated");
		auditMessages.put("netglobal_updated","labelAuditNetglobalUpdated");
		auditMessages.put("netdns_updated","labelAuditNetdnsUpdated");
		auditMessages.put("license_accepted","labelAuditLicenseAccepted");
		auditMessages.put("registration_updated","labelAuditRegistrationUpdated");
		auditMessages.put("connectivity_updated","labelAuditConnectivityUpdated");
		auditMessages.put("props_updated","labelAuditPropsUpdated");
		auditMessages.put("useracct_updated","labelAuditUseracctUpdated");
		auditMessages.put("useracct_created","labelAuditUseracctCreated");
		auditMessages.put("usergrp_updated","labelAuditUsergrpUpdated");
		auditMessages.put("usergrp_created","labelAuditUsergrpCreated");
		// The "overwrite" variant is a separate code, so the key is looked up as the full string
		// and not built from the plain success code.
		auditMessages.put("ssh_server_key_gen_success","labelAuditSshServerKeyGenSuccess");
		auditMessages.put("ssh_server_key_gen_success_overwrite","labelAuditSshServerKeyGenSuccessOverwrite");
		// Slim-device codes repeat the created/updated split, plus one global-settings update.
		auditMessages.put("slimdevice_updated","labelAuditSlimdeviceUpdated");
		auditMessages.put("slimdevice_created","labelAuditSlimdeviceCreated");
		auditMessages.put("slimglobal_updated","labelAuditSlimglobalUpdated");
		
		// Wraps the builder in an unmodifiable view. Only the wrapper is published and the local
		// reference goes out of scope, so the contents cannot change after initialisation.
		auditLegacyMessagesMap = Collections.unmodifiableMap(auditMessages);
	}
}
