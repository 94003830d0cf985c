package com.ibm.servicestation.model;

public interface IModelApiConstants {

	static final String COPYRIGHT = "Example Vendor Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Vendor Inc. 2011, 2022";

	/**
	 * The source keys share the "source." prefix. The two mode values are defined below.
	 */
	public static final String SOURCE_NAME = "source.name";

	public static final String SOURCE_HOST = "source.host";

	public static final String SOURCE_PORT = "source.port";

	public static final String SOURCE_USERID = "source.userid";

	public static final String SOURCE_PASSWORD = "source.password";

	public static final String SOURCE_TYPE = "source.type";

	public static final String SOURCE_MODE = "source.mode";

	/**
	 * The linked value is the mode that IModelApiAdmin's linked provider PID refers to.
	 */
	public static final String SOURCE_EMBEDDED_MODE = "embedded";
	public static final String SOURCE_LINKED_MODE = "linked";

	public static final String SOURCE_ENABLED = "source.enabled";

	/** Unknown error. */
	public static final int ERR_UNKNOWN = 0;

	/** No discovery scopes defined. */
	public static final int ERR_NO_DISCOVERY_SCOPES_DEFINED = 10;

	/** Access entry with that name already exists. */
	public static final int ERR_DUPLICATE_ACCESS_ENTRY = 11;

	/** Scope set with that name already exists. */
	public static final int ERR_DUPLICATE_SCOPE_SET = 12;

	/** Scope set element with that address already exists. */
	public static final int ERR_DUPLICATE_SCOPE = 13;

	/** Unknown Scope specified. */
	public static final int ERR_UNKNOWN_SCOPE = 17;

	/** Unknown Scope Set specified. */
	public static final int ERR_UNKNOWN_SCOPE_SET = 18;

	/** Discovery is running. */
	public static final int ERR_DISCOVERY_RUN_ACTIVE = 19;

	/** Not embedded. */
	public static final int ERR_NOT_EMBEDDED = 20;

	/** Unknown host. */
	public static final int ERR_UNKNOWN_HOST = 21;
	/*
	 * Discovery related constants. Display names of the built-in profiles, sensors, and agents.
	 */
	public static final String LEVEL1_DISCOVERY = "Level 1 Discovery";
	/**
	 * These are display names, so changing the text changes what is shown for the built-in items.
	 */
	public static final String LEVEL3_DISCOVERY = "Level 3 Discovery";

	public static final String CUSTOM_LEVEL3_GENERAL_DISCOVERY = "TSA Discovery";
	public static final String CUSTOM_LEVEL3_HMC_DYNAMIC_DISCOVERY = "TSA HMC Dynamic Discovery";

	/**
	 * Service sensor IDs for each specific agent type.
	 */
	public static final String CUSTOM_LEVEL3_HMC_DYNAMIC_AIX_LPAR_DISCOVERY = "TSA HMC Dynamic Discovery AIX LPAR";
	/**
	 * Each per-agent name is the HMC dynamic discovery name plus a suffix: "TSA HMC Dynamic
	 * Discovery" plus " AIX LPAR" gives the AIX sensor name.
	 */
	public static final String CUSTOM_LEVEL3_HMC_DYNAMIC_LINUX_LPAR_DISCOVERY = "TSA HMC Dynamic Discovery Linux LPAR";
	public static final String CUSTOM_LEVEL3_HMC_DYNAMIC_VIOS_LPAR_DISCOVERY = "TSA HMC Dynamic Discovery VIOS LPAR";

	/**
	 * The VMware names follow the same pattern, adding " Linux VM" or " Windows VM" to the base
	 * name.
	 */
	public static final String CUSTOM_LEVEL3_VMWARE_DYNAMIC_DISCOVERY = "TSA VMware Dynamic Discovery";
	public static final String CUSTOM_LEVEL3_VMWARE_DYNAMIC_LINUX_VM_DISCOVERY = "TSA VMware Dynamic Discovery Linux VM";
	public static final String CUSTOM_LEVEL3_VMWARE_DYNAMIC_WINDOWS_VM_DISCOVERY = "TSA VMware Dynamic Discovery Windows VM";

	/** Unknown run status. */
	public static final int UNKNOWN_STATUS = -1;
	/** Idle. */
	public static final int IDLE_STATUS = 0;
	/** Running. */
	public static final int RUNNING_STATUS = 1;
	/** In Waiting state */
	public static final int WAITING_STATUS = 2;
	/** Abort State */
	public static final int ABORTED_STATUS = 3;

	/** Address scope type. */
	public static final int ADDRESS_SCOPE = 0;
	/** Range scope type. */
	public static final int RANGE_SCOPE = 1;
	/** Domain or network scope type. */
	public static final int NETWORK_SCOPE = 2;

	/** Access entry sort order property. */
	public static final String PROPERTY_ORDER = "order";

	/**
	 * AccessEntry.getUserName reads this key only when the value is a String. Any other type gives
	 * null.
	 */
	public static final String PROPERTY_USERNAME = "username";

	public static final String PROPERTY_PASSWORD = "password";
}
