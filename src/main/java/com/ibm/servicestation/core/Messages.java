/*
 * Loads message text from two properties resources on the class path into this class's public
 * static String fields, matching each field to the key with exactly the same name. The static
 * initializer runs the load once when the class is first used, so the fields are filled before any
 * caller reads them. reloadMessages can be called again later, and it overwrites only fields whose
 * key is present. Other classes read the fields directly, often as patterns for NLS.bind.
 */
package com.ibm.servicestation.core;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	/**
	 * Package-private, so the public-only getFields scan in reloadMessages never sees or
	 * overwrites it.
	 */
	static final String COPYRIGHT =
		    "Acme Confidential\n" + //$NON-NLS-1$
		    "Technical Support Appliance " + //$NON-NLS-1$
		    "Version 2 Release 11 Modification 0\n"+ //$NON-NLS-1$
		    "(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	/**
	 * A class-loader resource path, so it has no leading slash; this bundle is loaded first.
	 */
	private static final String BUNDLE_NAME = "com/ibm/servicestation/core/messages.properties"; //$NON-NLS-1$
	/**
	 * Loaded second into the same Properties, so its value wins for any key that both bundles
	 * define.
	 */
	private static final String BUNDLE_NAME_LOG = "com/ibm/servicestation/core/messages_core.properties"; //$NON-NLS-1$

	static {
		// initialize resource bundles
		reloadMessages();
	}
	
	/**
	 * A key with no matching public field is ignored. A field with no key keeps its current value,
	 * which is null before the first load or the earlier value on a reload.
	 */
	public static void reloadMessages() {
		// A single Properties object is shared across both iterations. The second pass therefore
		// assigns the first bundle's keys again along with its own, and the later value is the one
		// left in the field.
		Properties p = new Properties();		
		for(String bundleName: new String[]{BUNDLE_NAME, BUNDLE_NAME_LOG}) {
			// Each bundle gets its own stream, and the finally block closes it whatever the
			// outcome.
			InputStream in = Messages.class.getClassLoader().getResourceAsStream(bundleName);
			try {
				p.load(in);
				// getFields returns only public fields, and every message field is public static,
				// so field name to key is the whole mapping.
				for(Field f: Messages.class.getFields()) {
					if(p.getProperty(f.getName()) != null) {
						// For a static field, Field.set ignores the object argument, so the name
						// passed there has no effect; p.get returns a String because
						// Properties.load stores string values.
						f.set(f.getName(), p.get(f.getName()));
					}
				}
			} catch (IOException e) {
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} finally {
				// in is null when getResourceAsStream finds no resource, and this check skips
				// close in that case.
				if(in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
	
	/**
	 * Like every field below, this is assigned only through reflection by key name, so renaming a
	 * field silently breaks its link to the properties file.
	 */
	public static String IBM;
	
	public static String xml_preamble_utf8;
	public static String xml_preamble_8859;
	
	/**
	 * Fields such as service_activate and core_props_def_write_error are used as NLS.bind
	 * patterns, so their text must keep the {n} placeholders that callers fill in.
	 */
	public static String no_service;
	public static String plugin_starting;
	public static String plugin_started;
	public static String plugin_stopping;
	public static String plugin_stopped;
	public static String no_model_api_found;
	public static String no_update_admin_found;
	public static String no_readme_available;
	public static String null_or_empty_reason;
	public static String null_reason;
	public static String system_not_enabled_reason;
	public static String service_updated;
	public static String service_activate;
	public static String service_deactivate;
	public static String job_created;
	public static String job_canceled;		
	public static String message_not_found;
	public static String no_config_admin_found;
	
	public static String discovery_unexpected_error;
	public static String discovery_run_part_comp_scopes;
	public static String discovery_run_name;
	
	public static String discovery_progress;
	public static String discovery_progress_waiting_complete;
	public static String discovery_progress_pre_discovery_tasks;
	public static String discovery_progress_scopes;
	public static String discovery_progress_scopes_single_discovery;
	
	public static String discovery_task;
	public static String discovery_no_providers_found;
	public static String discovery_unexpected_provider_error;
	public static String discovery_provider_found;
	
	public static String collection_no_reporter_found;
	public static String collection_unexpected_error;
	public static String collection_returned_nothing;
	public static String collection_ack_timeout;
	public static String collection_ack_failure;
	
	public static String collection_task;
	public static String collection_no_providers_found;
	public static String collection_unexpected_provider_error;
	public static String collection_provider_found;
	public static String collection_error_registration_needed;
	
	public static String poll_unexpected_error;
	public static String poll_no_status_returned;
	
	public static String health_ok;
	public static String health_not_configured;
	public static String health_has_errors;
	public static String health_suspended;
	public static String health_running;
	public static String health_registration_not_configured;
	public static String health_no_primary_system;
	public static String health_no_control_service;
	public static String health_not_embedded;
	public static String health_not_ready;
	public static String health_transmission_num_jobs;
	public static String health_transmission_schedule_disabled;
	public static String health_disco_num_jobs;
	public static String health_inventory_cleanup_num_jobs;
	public static String health_scheduled_restart_num_jobs;
	public static String health_disco_schedule_disabled;
	public static String health_inven_cleanup_schedule_disabled;
	public static String health_scheduled_restart_schedule_disabled;
	public static String health_schedule_name;
	public static String health_next_run;
	public static String health_runs_at;
	public static String health_last_result;
	public static String health_last_discovery_result;
	public static String health_last_inventory_cleanup_result;
	public static String health_last_scheduled_restart_result;
	public static String health_clock_not_configured;
	public static String health_connectivity_not_configured;
	public static String health_company;
	public static String health_contact;
	public static String health_restart_pending_sec;
	public static String health_restart_pending_min;
	public static String health_shutdown_pending;
	public static String health_user_restart_required;
	public static String health_backup_age;
	public static String health_backup_not_taken;
	
	public static String control_control_service_not_found;
	public static String control_shutdown_requested;
	public static String control_shutdown_linux;
	public static String control_shutdown_error;
	public static String control_restart_requested;
	public static String control_restart_linux;
	public static String control_restart_error;
	public static String control_restart_job;
	public static String control_shutdown_job;
	public static String control_unexpected_error;
	
	public static String enable_no_api_service_found;
	public static String enable_no_control_service_found;
	public static String enable_gained_enablement;
	public static String enable_lost_enablement;
	
	public static String job_history_ok;
	public static String job_history_canceled;
	public static String job_history_profile;
	
	public static String backup_begin;
	public static String backup_error;
	public static String backup_end;
	
	public static String backup_task;
	public static String backup_no_providers_found;
	
	public static String restore_job_begin;
	public static String restore_job_error;
	public static String restore_job_end;
	public static String restore_job_name;
	
	public static String restore_task;
	public static String restore_job_no_providers_found;
	public static String restore_job_prepare_task;
	public static String restore_job_prepare_ok;
	public static String restore_job_prepare_error;
	public static String restore_job_rollback_task;
	public static String restore_job_rollback_ok;
	public static String restore_job_rollback_error;
	public static String restore_job_commit_task;
	public static String restore_job_commit_ok;
	public static String restore_job_commit_error;
	public static String restore_job_restart_required;
	public static String restore_job_no_restart_required;
	
	public static String restore_prepare_begin;
	public static String restore_prepare_error;
	public static String restore_prepare_end;
	public static String restore_prepare_no_entry;
	public static String restore_prepare_nothing;
	
	public static String restore_commit_begin;
	public static String restore_commit_error;
	public static String restore_commit_end;
	public static String restore_commit_nothing;
	
	public static String restore_rollback_begin;
	public static String restore_rollback_error;
	public static String restore_rollback_end;
	
	public static String backup_record_begin;
	public static String backup_record_error;
	public static String backup_record_end;
	
	public static String log_download_begin;
	public static String log_download_end;
	public static String log_download_task;
	public static String log_download_no_providers_found;
	public static String log_download_unexpected_provider_error;
	
	/**
	 * PropertiesDocument binds core_props_def_write_error with the target File when seeding a
	 * missing file fails.
	 */
	public static String core_props_def_write;
	public static String core_props_def_write_error;
	public static String core_props_read_error;
	public static String core_props_loading;
	public static String core_props_loaded;

	public static String ica_friendly_names;
	
	public static String registration_error;
	public static String registration_submit_failed;
	
}
