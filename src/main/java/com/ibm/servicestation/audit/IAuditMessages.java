/*
 * Holds string constants, each spelled exactly as its own field name, grouped by activity:
 * restores, collection and discovery runs, transmissions, inventory cleanup, setup steps, user
 * management, lifecycle, updates, database control, restart, shutdown, key generation and
 * connection checks. The interface has no methods. Its fields are implicitly public, static and
 * final, and as compile-time constants they are copied into each class that reads them, so a
 * changed value reaches such a class only after it is recompiled. When adding a key, keep the
 * value equal to the field name as every key here does.
 */
package com.ibm.servicestation.audit;

/**
 * String constants used as keys for the editable audit messages.
 */
public interface IAuditMessages {
	/**
	 * Three literals joined by newline characters, so the text prints as three lines, and the
	 * concatenation is folded at compile time. This is the only field whose value differs from its
	 * name, so it is not one of the keys.
	 */
	public static final String COPYRIGHT = "IBM Confidential" +
	"\nTechnical Support Appliance Version 2 Release 6 Modification 1" +
	"\n(C) Copyright IBM Corp. 2011, 2020";

	/** System messages */
	public static final String system_is_on = "system_is_on";

	/** Restore messages */
	public static final String restore_initiated = "restore_initiated";
	/**
	 * The four suffixes success, cancel, errors and warnings give one key for each way a finished
	 * restore is reported. Collection, discovery, cleanup and scheduled restart reuse this set
	 * with small spelling changes.
	 */
	public static final String restore_complete_success = "restore_complete_success";
	public static final String restore_complete_cancel = "restore_complete_cancel";
	public static final String restore_complete_errors = "restore_complete_errors";
	public static final String restore_complete_warnings = "restore_complete_warnings";

	/** Collection run messages */
	public static final String collection_run_initiated = "collection_run_initiated";
	/**
	 * The by_system suffix adds a second initiation key beside the plain one. Discovery, inventory
	 * cleanup and scheduled restart repeat this pairing, and so do the restart and shutdown
	 * requests and cancels.
	 */
	public static final String collection_run_initiated_by_system = "collection_run_initiated_by_system";
	public static final String collection_run_complete_success = "collection_run_complete_success";
	public static final String collection_run_complete_cancel = "collection_run_complete_cancel";
	public static final String collection_run_complete_errors = "collection_run_complete_errors";
	/**
	 * Spelled with a singular warning, while restore, discovery and cleanup use warnings. Because
	 * a key must match character for character, referring to the constant rather than retyping the
	 * string avoids a mismatch.
	 */
	public static final String collection_run_complete_warning = "collection_run_complete_warning";
	/**
	 * Snapshot runs have no warnings key, and their error key is singular, unlike the collection
	 * run's errors.
	 */
	public static final String data_snapshot_run_initiated = "data_snapshot_run_initiated";
	public static final String data_snapshot_run_complete_success = "data_snapshot_run_complete_success";
	public static final String data_snapshot_run_complete_cancel = "data_snapshot_run_complete_cancel";
	public static final String data_snapshot_run_complete_error = "data_snapshot_run_complete_error";

	/** Transmission messages */
	public static final String transmission_complete_timeout = "transmission_complete_timeout";
	/**
	 * Transmission has completion keys only and no initiated key. Timeout and connection_error are
	 * separate failure kinds beside the general errors key.
	 */
	public static final String transmission_complete_success = "transmission_complete_success";
	public static final String transmission_complete_errors = "transmission_complete_errors";
	/**
	 * The declaration wraps onto a second line, but the value still equals the field name.
	 */
	public static final String transmission_complete_connection_error =
			"transmission_complete_connection_error";

	/** Discover Run messages */
	public static final String discovery_run_initiated = "discovery_run_initiated";
	public static final String discovery_run_initiated_by_system = "discovery_run_initiated_by_system";
	public static final String discovery_run_complete_success = "discovery_run_complete_success";
	public static final String discovery_run_complete_cancel = "discovery_run_complete_cancel";
	public static final String discovery_run_complete_errors = "discovery_run_complete_errors";
	public static final String discovery_run_complete_warnings = "discovery_run_complete_warnings";
	/**
	 * A completion outcome separate from discovery_run_complete_success. Its suffix is used
	 * exactly as written.
	 */
	public static final String discovery_run_part_comp_success = "discovery_run_part_comp_success";

	/** Inventory cleanup messages */
	public static final String inventory_cleanup_schedule_updated = "inventory_cleanup_schedule_updated";
	/**
	 * inventory_cleanup_schedule_updated stands outside the initiated and complete cycle. The
	 * complete keys are declared in a different order from restore's, which has no effect on their
	 * values.
	 */
	public static final String inventory_cleanup_initiated = "inventory_cleanup_initiated";
	public static final String inventory_cleanup_initiated_by_system = "inventory_cleanup_initiated_by_system";
	public static final String inventory_cleanup_complete_errors = "inventory_cleanup_complete_errors";
	public static final String inventory_cleanup_complete_warnings = "inventory_cleanup_complete_warnings";
	public static final String inventory_cleanup_complete_success = "inventory_cleanup_complete_success";
	public static final String inventory_cleanup_complete_cancel = "inventory_cleanup_complete_cancel";

	/** Wizard messages */
	public static final String license_accepted = "license_accepted";
	/**
	 * Setup steps each have one key and no outcome suffix; net routes alone have separate created
	 * and updated keys.
	 */
	public static final String registration_updated = "registration_updated";
	public static final String clock_updated = "clock_updated";
	public static final String netif_updated = "netif_updated";
	public static final String netroute_created = "netroute_created";
	public static final String netroute_updated = "netroute_updated";
	public static final String netglobal_updated = "netglobal_updated";
	public static final String netdns_updated = "netdns_updated";

	/** Connectivity setup */
	public static final String connectivity_updated = "connectivity_updated";
	/**
	 * Like the setup keys, these are single event keys with no initiated or outcome variants.
	 */
	public static final String props_updated = "props_updated";

	/** User management */
	public static final String useracct_created = "useracct_created";
	/**
	 * Accounts and groups each have a created and an updated key. Password changed and password
	 * reset are kept as two distinct keys.
	 */
	public static final String useracct_updated = "useracct_updated";
	public static final String usergrp_created = "usergrp_created";
	public static final String usergrp_updated = "usergrp_updated";
	public static final String password_changed = "password_changed";
	public static final String password_reset = "password_reset";

	/** Lifecycle */
	public static final String lifecycle_suspend = "lifecycle_suspend";
	/**
	 * Suspend and resume are single keys, while the scheduled restart below has the full
	 * initiated, by_system and four-outcome set.
	 */
	public static final String lifecycle_resume = "lifecycle_resume";
	public static final String scheduled_restart_initiated = "scheduled_restart_initiated";
	public static final String scheduled_restart_initiated_by_system = "scheduled_restart_initiated_by_system";
	public static final String scheduled_restart_complete_errors = "scheduled_restart_complete_errors";
	public static final String scheduled_restart_complete_warnings = "scheduled_restart_complete_warnings";
	public static final String scheduled_restart_complete_success = "scheduled_restart_complete_success";
	public static final String scheduled_restart_complete_cancel = "scheduled_restart_complete_cancel";

	/** Update Installer */
	public static final String update_initiated = "update_initiated";
	/**
	 * Install keys come in success and failed pairs per component rather than the errors and
	 * warnings suffixes used elsewhere. The component part of each name is used as it stands.
	 */
	public static final String update_install_app_success = "update_install_app_success";
	public static final String update_install_app_failed = "update_install_app_failed";
	public static final String update_install_mcp_success = "update_install_mcp_success";
	public static final String update_install_mcp_failed = "update_install_mcp_failed";
	public static final String update_install_sensor_success = "update_install_sensor_success";
	public static final String update_install_sensor_failed = "update_install_sensor_failed";
	public static final String update_install_smcli_success = "update_install_smcli_success";
	public static final String update_install_smcli_failed = "update_install_smcli_failed";

	/**
	 * Continues the same success and failed pairing, one pair per installable item, eleven pairs
	 * in all across both blocks.
	 */
	public static final String update_install_taddm_success = "update_install_taddm_success";
	public static final String update_install_taddm_failed = "update_install_taddm_failed";
	public static final String update_install_websphere_success = "update_install_websphere_success";
	public static final String update_install_websphere_failed = "update_install_websphere_failed";
	public static final String update_install_dscli_success = "update_install_dscli_success";
	public static final String update_install_dscli_failed = "update_install_dscli_failed";
	public static final String update_install_xcli_success = "update_install_xcli_success";
	public static final String update_install_xcli_failed = "update_install_xcli_failed";
	public static final String update_install_db2_success = "update_install_db2_success";
	public static final String update_install_db2_failed = "update_install_db2_failed";
	public static final String update_install_efix_success = "update_install_efix_success";
	public static final String update_install_efix_failed = "update_install_efix_failed";
	public static final String update_install_patch_success = "update_install_patch_success";
	public static final String update_install_patch_failed = "update_install_patch_failed";
	public static final String update_install_appliance_success = "update_install_appliance_success";
	public static final String update_install_appliance_failed = "update_install_appliance_failed";

	/**
	 * An update check has three outcomes: available, none available and failed, with no initiated
	 * key.
	 */
	public static final String update_check_available = "update_check_available";
	public static final String update_check_none_available = "update_check_none_available";
	public static final String update_check_failed = "update_check_failed";

	/** Control : Database recreation */
	public static final String db_recreate_success = "db_recreate_success";
	/**
	 * Besides success, failed and initiated, five keys ending in err name individual steps of the
	 * recreation, so a failure can be reported for the step where it happened.
	 */
	public static final String db_recreate_failed = "db_recreate_failed";
	public static final String db_recreate_initiated = "db_recreate_initiated";
	public static final String db_recreate_savecrederr = "db_recreate_savecrederr";
	public static final String db_recreate_stoptaddmerr = "db_recreate_stoptaddmerr";
	public static final String db_recreate_createdberr = "db_recreate_createdberr";
	public static final String db_recreate_starttaddmerr = "db_recreate_starttaddmerr";
	public static final String db_recreate_restorecrederr = "db_recreate_restorecrederr";

	/** Control : DB2 runstats */
	public static final String db_runstats_success = "db_runstats_success";
	/**
	 * Runstats and reorg each have the same three keys: success, failed and initiated.
	 */
	public static final String db_runstats_failed = "db_runstats_failed";
	public static final String db_runstats_initiated = "db_runstats_initiated";

	/** Control : DB2 reorg */
	public static final String db_reorg_success = "db_reorg_success";
	public static final String db_reorg_failed = "db_reorg_failed";
	public static final String db_reorg_initiated = "db_reorg_initiated";

	/** Control : Restart */
	public static final String control_restart_requested = "control_restart_requested";
	/**
	 * Restart has six keys: requested, error, cancel and initiated, with by_system variants of
	 * requested and cancel. Shutdown mirrors this set name for name, so a change to one group
	 * usually needs the matching change in the other.
	 */
	public static final String control_restart_requested_by_system = "control_restart_requested_by_system";
	public static final String control_restart_error = "control_restart_error";
	public static final String control_restart_cancel = "control_restart_cancel";
	public static final String control_restart_cancel_by_system = "control_restart_cancel_by_system";
	public static final String control_restart_initiated = "control_restart_initiated";

	/** Control : Shutdown */
	public static final String control_shutdown_requested = "control_shutdown_requested";
	public static final String control_shutdown_requested_by_system = "control_shutdown_requested_by_system";
	public static final String control_shutdown_error = "control_shutdown_error";
	public static final String control_shutdown_cancel = "control_shutdown_cancel";
	public static final String control_shutdown_cancel_by_system = "control_shutdown_cancel_by_system";
	public static final String control_shutdown_initiated = "control_shutdown_initiated";

	/** Control : SSH Server Key Generation */
	public static final String ssh_server_key_gen_success = "ssh_server_key_gen_success";
	/**
	 * The overwrite variant is a second success key, used in place of the plain one.
	 */
	public static final String ssh_server_key_gen_success_overwrite = "ssh_server_key_gen_success_overwrite";

	/** Connection Check */
	public static final String connection_check_initiated = "connection_check_initiated";
	public static final String connection_check_complete_errors = "connection_check_complete_errors";
	public static final String connection_check_complete_success = "connection_check_complete_success";
	/**
	 * Connection checks use partial where other groups use warnings, together with errors, success
	 * and cancel.
	 */
	public static final String connection_check_complete_partial = "connection_check_complete_partial";
	public static final String connection_check_complete_cancel = "connection_check_complete_cancel";
}
